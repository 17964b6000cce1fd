/*
 * Shows one of three stored alarm lists (accepted, cancelled or timed out), chosen by the enum
 * name under "List" in the "AlarmList" bundle extra that AlarmDetailsMain sends. onCreate sets the
 * header text and icon for that list and wires up row taps. Each onResume calls getAlarms, which
 * empties the adapter and refills it from the matching database table. AlarmAdapter draws each row
 * with an icon picked by list type and the alarm's Flags[2], then fills in name, address, received
 * time and ID. Tapping a row passes that alarm to New_Alarm.
 */
package com.renraro.swanmobile;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AlarmDetailsList extends ListActivity 
{
	private ListView lv;
	/**
	 * Parsed once in onCreate and read later by getAlarms and by every getView call.
	 */
	private AlarmDetailsMain.ALARMLIST listtype;
	private ImageView icon_alarmitem;
	private ImageView icon;
	private TextView theader;
	private Bundle extras;
	/**
	 * Holds whatever getAlarms last fetched; after the first fetch it is no longer the list the
	 * adapter was built on, so rows reach the screen only through the adapter's add.
	 */
	private ArrayList<Alarm_Message> m_alarms = null;
	private AlarmAdapter m_adapter;
	
    public void onCreate(Bundle savedinstanceState)
    {
    	super.onCreate(savedinstanceState);
    	setContentView(R.layout.alarmdetails_list);
      
    	
    	m_alarms = new ArrayList<Alarm_Message>();
    	this.m_adapter = new AlarmAdapter(this,R.layout.alarmitem, m_alarms);
    	setListAdapter(this.m_adapter);

        extras = getIntent().getBundleExtra("AlarmList");
        // Enum valueOf throws IllegalArgumentException for any name other than ACCEPTED, CANCELLED
        // or TIMEDOUT.
        listtype = AlarmDetailsMain.ALARMLIST.valueOf(extras.getString("List"));
        icon = (ImageView)findViewById(R.id.alamrdetails_list_image);
        theader = (TextView)findViewById(R.id.alamrdetails_list_header);
        
        if (listtype != null)
        {
    	    switch (listtype)
    	    {
    	    case ACCEPTED:
    	    	theader.setText(getResources().getString(R.string.alarmdetails_list_accepted_title));
    	    	icon.setImageResource(R.drawable.alarmdetail_accept);
    	    	break;
    	    case CANCELLED:
    	    	theader.setText(getResources().getString(R.string.alarmdetails_list_cancelled_title));
    	    	icon.setImageResource(R.drawable.alarmdetail_cancel);
    	    	break;
    	    case TIMEDOUT:
    	     	theader.setText(getResources().getString(R.string.alarmdetails_list_timedout_title));
    	     	icon.setImageResource(R.drawable.alarmdetail_timeout);
	    	}
        }

    	// Now Set up Listener
        lv = getListView();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{	
        		Alarm_Message tempalarm = (Alarm_Message) lv.getItemAtPosition(position);
        		SendNewAlarm(tempalarm);
        	}
        });
    }
    
    /**
     * Reloading on resume rather than once in onCreate lets the list pick up database changes made
     * while another activity was in front, such as clearing the tables from AlarmDetailsMain's
     * menu.
     */
    public void onResume()
    {
    	super.onResume();
    	
    	// Fill the list view with data from the specified query
    	getAlarms(listtype);
    }
    
    private class AlarmAdapter extends ArrayAdapter<Alarm_Message>
    {
    	/**
    	 * Same list object that is handed to the superclass, so the adapter's clear and add calls
    	 * change what getView reads here.
    	 */
    	private ArrayList<Alarm_Message> items;
    	
    	public AlarmAdapter(Context context, int textviewresourceid, ArrayList<Alarm_Message> items)
    	{
    		super(context, textviewresourceid, items);
    		this.items = items;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    		View v = convertView;
    		Alarm_Message alarm = items.get(position);
    		
    		// A recycled row view is reused; a new alarmitem row is inflated only when none is
    		// offered.
    		if (v ==  null)
    		{
    			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			v = vi.inflate(R.layout.alarmitem, null);
    		}

            icon_alarmitem = (ImageView)v.findViewById(R.id.alarmitem_icon);
            
            // Flags[2] picks the "call" or "nocall" icon for the current list; for example, a true
            // flag in the cancelled list shows cancel_call.
            switch (listtype)
            {
            case ACCEPTED:
            	if (alarm.Flags[2] == true)
            	{
            		icon_alarmitem.setImageResource(R.drawable.accept_call);
            	}
            	else
            	{
            		icon_alarmitem.setImageResource(R.drawable.accept_nocall);
            	}
            	break;

            case CANCELLED:
            	if (alarm.Flags[2] == true)
            	{
            		icon_alarmitem.setImageResource(R.drawable.cancel_call);
            	}
            	else
            	{
            		icon_alarmitem.setImageResource(R.drawable.cancel_nocall);
            	}
            	break;
            	
            case TIMEDOUT:
            	if (alarm.Flags[2] == true)
            	{
            		icon_alarmitem.setImageResource(R.drawable.timedout_call);
            	}
            	else
            	{
            		icon_alarmitem.setImageResource(R.drawable.timedout_nocall);
            	}
            	break; 
            }
           
            if (alarm != null)
            {
            	// The null checks let the row layout leave out any of the four text views; the
            	// last one reads e.g. "ID: 42" for Alarm_ID 42.
            	TextView toptext = (TextView)v.findViewById(R.id.toptext);
            	TextView topmiddletext = (TextView)v.findViewById(R.id.topmiddletext);
            	TextView bottommiddletext = (TextView)v.findViewById(R.id.bottommiddletext);
            	TextView bottommosttext = (TextView)v.findViewById(R.id.bottomtext);
            	
            	if (toptext != null) { toptext.setText(alarm.Name); }
            	if (topmiddletext != null) { topmiddletext.setText(alarm.Address); }
            	if (bottommiddletext != null) {bottommiddletext.setText(Alarm_Message.DateFormat.format(alarm.ReceivedTime)); }
            	if (bottommosttext != null) { bottommosttext.setText("ID: " + Integer.toString(alarm.Alarm_ID)); }
            }
    		
    		return v;
    	}
    }
    
    /**
     * Empties the adapter, then opens the database, fetches every record from the table that
     * matches the listtype field, closes the database and adds each record to the adapter. Any
     * exception is logged by its message, and only a non-empty fetched list is copied in.
     */
    private void getAlarms(AlarmDetailsMain.ALARMLIST listtype)
    {
    	this.m_alarms = null;
    	this.m_adapter.clear();
    	
    	try
    	{
    		switch (this.listtype)
    		{
    		case ACCEPTED:
    			AlarmDbService.AlarmDatabase.open();
    			this.m_alarms = AlarmDbService.AlarmDatabase.fetchtAll("acceptedtable");
    			AlarmDbService.AlarmDatabase.close();
    			break;
    			
    		case CANCELLED:
    			AlarmDbService.AlarmDatabase.open();
    			this.m_alarms = AlarmDbService.AlarmDatabase.fetchtAll("cancelledtable");
    			AlarmDbService.AlarmDatabase.close();
    			break;
    			
    		case TIMEDOUT:
    			AlarmDbService.AlarmDatabase.open();
    			this.m_alarms = AlarmDbService.AlarmDatabase.fetchtAll("timedouttable");
    			AlarmDbService.AlarmDatabase.close();
    			break;
    		}
    	}
    	catch (Exception e)
    	{
    		LogService.getInstance().writeToLog("ERROR", "SwanMobile", e.getMessage());
    	}
    	
    	if (m_alarms != null && m_alarms.size() > 0)
    	{
    		this.m_adapter.notifyDataSetChanged();
    		
    		for(int i = 0; i < this.m_alarms.size(); i++)
    		{
    			this.m_adapter.add(m_alarms.get(i));
    		}
    	}
    	
    	// Notifying after the adds refreshes the view even when nothing was fetched, so an emptied
    	// table shows an empty list.
    	this.m_adapter.notifyDataSetChanged();
    }
    
    /**
     * Starts New_Alarm in a new task with the handler action, passing the chosen alarm under
     * "AlarmHandler_NewAlarm".
     */
    private void SendNewAlarm(Alarm_Message m)
    {
    	Intent outgoingIntent = new Intent(this, New_Alarm.class);
    	outgoingIntent.setAction("com.renraro.swanmobile.ALARMHANDLER_NEWALARM");
    	outgoingIntent.putExtra("AlarmHandler_NewAlarm", m);
    	outgoingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	this.startActivity(outgoingIntent);
    }
}
