/*
 * Entry screen for alarm history. Three buttons each open AlarmDetailsList for one list, and the
 * options menu wipes the stored alarm tables. onCreate also starts AlarmDbService with the
 * ALARMDB_CONTROL action; the lists and the clear action both use that database.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class AlarmDetailsMain extends Activity implements View.OnClickListener
{
	private Intent intent;
	private Bundle bundle;
	private Button btn_alarmdetails_accepted;
	private Button btn_alarmdetails_cancelled;
	private Button btn_alarmdetails_timedout;
	
	/**
	 * A constant's name() travels as a string in the "List" extra and is turned back into the
	 * constant with valueOf in AlarmDetailsList, so the sender and the receiver must share this
	 * enum.
	 */
	public enum ALARMLIST
	{
		ACCEPTED,
		CANCELLED,
		TIMEDOUT
	}
	
	public void onCreate(Bundle savedinstancestate)
	{
		super.onCreate(savedinstancestate);
		
		setContentView(R.layout.alarmdetail_main);
		
		btn_alarmdetails_accepted = (Button)findViewById(R.id.alarmdetail_accept);
		btn_alarmdetails_accepted.setOnClickListener(this);
		btn_alarmdetails_cancelled = (Button)findViewById(R.id.alarmdetails_cancel);
		btn_alarmdetails_cancelled.setOnClickListener(this);
		btn_alarmdetails_timedout = (Button)findViewById(R.id.alarmdetail_timeout);
		btn_alarmdetails_timedout.setOnClickListener(this);
		
		// Start the service
        Intent dbservice_intent = new Intent(this, AlarmDbService.class);
        dbservice_intent.setAction("com.renraro.swanmobile.ALARMDB_CONTROL");
        startService(dbservice_intent);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
	}
	
	/**
	 * Each button builds a fresh Bundle that holds the list name under "List" and nests it under
	 * "AlarmList", the two keys AlarmDetailsList reads back. The intent and bundle fields are
	 * overwritten on every click.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.alarmdetail_accept:
			intent = new Intent (this, AlarmDetailsList.class);
			bundle = new Bundle();
			bundle.putString("List", ALARMLIST.ACCEPTED.name());
			intent.putExtra("AlarmList", bundle);
			startActivity(intent);
			break;
			
		case R.id.alarmdetails_cancel:
			intent = new Intent (this, AlarmDetailsList.class);
			bundle = new Bundle();
			bundle.putString("List", ALARMLIST.CANCELLED.name());
			intent.putExtra("AlarmList", bundle);
			startActivity(intent);
			break;
			
		case R.id.alarmdetail_timeout:
			intent = new Intent (this, AlarmDetailsList.class);
			bundle = new Bundle();
			bundle.putString("List", ALARMLIST.TIMEDOUT.name());
			intent.putExtra("AlarmList", bundle);
			startActivity(intent);
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.alarmlist_options, menu);
		// The clear item also carries an intent for this same activity.
		menu.findItem(R.id.alarmlist_clear_list).setIntent(new Intent(this,AlarmDetailsMain.class));
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Deletes every row from the accepted, cancelled and timed-out tables and also from
		// "remoteacceptedtable", which none of the three lists shows. The database is opened
		// before the deletes and closed after them, and every item is reported as handled.
		super.onOptionsItemSelected(item);
		
		if (item.getItemId() == R.id.alarmlist_clear_list)
		{
			// Clear all message history
			
			// Open the Alarm Database
			AlarmDbService.AlarmDatabase.open();
			
			// Clear all of the message databases
			AlarmDbService.AlarmDatabase.deleteAllAlarm_Messages("acceptedtable");
			AlarmDbService.AlarmDatabase.deleteAllAlarm_Messages("cancelledtable");
			AlarmDbService.AlarmDatabase.deleteAllAlarm_Messages("timedouttable");
			AlarmDbService.AlarmDatabase.deleteAllAlarm_Messages("remoteacceptedtable");
			
			// CLOSE the Alarm Database
			AlarmDbService.AlarmDatabase.close();
		}
			
		return true;
	}
}
