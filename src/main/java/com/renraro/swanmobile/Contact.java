/*
 * Screen for starting and stopping a contact session run by the Contact_Manager service. Start
 * first opens the PIN activity under request code 1236; a non-empty PIN returned from it is saved
 * under CONTACT_PIN, then CONTACT_START is sent. Stop sends CONTACT_STOP directly. Button states
 * come from the CONTACT_NAME preference, and a waiting dialog appears while CONTACT_PENDING is
 * true. CONTACT_CONTROL broadcasts carrying CshowDialog refresh the buttons and show or dismiss
 * that dialog.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class Contact extends Activity implements View.OnClickListener 
{
	private Intent ci,intent;
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	private ProgressDialog wait_dialog;
	private Resources res;
	private IntentFilter intentFilter;
	private BroadcastReceiver contact_receiver;
	private Button btn_contact_start, btn_contact_stop;
	/**
	 * Preference keys: CONTACT_PENDING controls the waiting dialog, CONTACT_NAME controls the
	 * buttons, and CONTACT_PIN receives the entered PIN.
	 */
	public static final String CONTACT_PENDING = "CONTACT_PENDING";
	public static final String CONTACT_NAME = "CONTACT_NAME";
	public static final String CONTACT_PIN = "CONTACT_PIN";
	
	public enum DialogStatus
	{
		SHOW_GETCONTACT,
		HIDE_GETCONTACT;
	}
	
	public enum COMMAND
	{
		CONTACT_START,
		CONTACT_STOP;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.contact);

	    btn_contact_start = (Button)findViewById(R.id.contact_start);
	    btn_contact_start.setOnClickListener(this);
	    btn_contact_stop = (Button)findViewById(R.id.contact_stop);
	    btn_contact_stop.setOnClickListener(this);

	    contact_receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{		
				// Broadcasts without this extra are ignored.
				DialogStatus cshowDialog = (DialogStatus) intent.getSerializableExtra("CshowDialog");
			
				if (cshowDialog != null)
				{
					switch(cshowDialog)
					{
						case SHOW_GETCONTACT:
							UpdateButtons();
							ShowContactDialog();
							break;
						case HIDE_GETCONTACT:
							if (wait_dialog != null)
							{
								wait_dialog.dismiss();
							}
							UpdateButtons();
							break;
					}
				}
			}
		};
		
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.CONTACT_CONTROL");
		// From API 33, RECEIVER_NOT_EXPORTED limits this receiver to broadcasts from the app
		// itself.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			registerReceiver(contact_receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(contact_receiver, intentFilter);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// prefs and res are set here, and both ShowContactDialog and UpdateButtons read them.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		res = getResources();
		ShowContactDialog();
		UpdateButtons();
	}
	
	private void endActivity()
	{
		// Closes the PIN activity if it is still open, then this screen.
		finishActivity(1236);
		this.finish();
	}
	
	@Override
	public void onDestroy() 
	{
		unregisterReceiver(contact_receiver);
		super.onDestroy();
	}
	
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.contact_start:
	            // The PIN activity's answer arrives in onActivityResult under request code 1236.
	            intent = new Intent(Contact.this, PIN.class);
	            Bundle bundle = new Bundle();
	            bundle.putBoolean("Allow", true);
	            intent.putExtra("BackPressed", bundle);
	            startActivityForResult(intent,1236);
				break;
			case R.id.contact_stop:
                ci = new Intent(Contact.this, Contact_Manager.class);
				ci.putExtra("cmdContact",COMMAND.CONTACT_STOP.name());
				ci.setAction("com.renraro.swanmobile.CONTACTMANAGER_CONTROL");
				startService(ci);
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		ci = new Intent(Contact.this, Contact_Manager.class);
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for this request is handled; an empty PIN stores nothing and starts
		// nothing.
		if (resultCode == RESULT_OK && requestCode == 1236)
		{
			String pin = data.getStringExtra("PIN");
			if(!pin.equals(""))
			{
				editor = prefs.edit();
				editor.putString(CONTACT_PIN,pin);
				// commit writes the PIN synchronously before the service is started.
				editor.commit();
				ci.putExtra("cmdContact",COMMAND.CONTACT_START.name());
				ci.setAction("com.renraro.swanmobile.CONTACTMANAGER_CONTROL");
				startService(ci);
			}

		}
	}
	
	private boolean ShowContactDialog()
	{
		// The dialog is reused across calls; cancelling it closes this screen through endActivity.
		if (prefs.getBoolean(CONTACT_PENDING, false) == true)
		{
			if (wait_dialog == null)
			{
				wait_dialog = new ProgressDialog(this);
			}	
			wait_dialog.setMessage(getString(R.string.contact_get_person));
			wait_dialog.setIndeterminate(false);
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(this);
			wait_dialog.show();
			wait_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    	{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					endActivity();
				}
	    	});
			return true;
		}
		return false;
	}
	
	private void UpdateButtons()
	{
		// Idle means CONTACT_NAME is absent or equal to the contact_person_idle string; then only
		// start is enabled, otherwise only stop. Each disabled button gets the icon variant ending
		// in 1 and the unfocused text colour.
		if(prefs.getString(CONTACT_NAME, res.getString(R.string.contact_person_idle)).equals(res.getString(R.string.contact_person_idle)))
		{
			btn_contact_start.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.contact_start,0, 0);
			btn_contact_start.setEnabled(true);
			btn_contact_start.setTextColor(getResources().getColor(R.color.stt_focus));
			btn_contact_stop.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.contact_stop1,0, 0);
			btn_contact_stop.setEnabled(false);
			btn_contact_stop.setTextColor(getResources().getColor(R.color.stt_unfocus));
		}
		else
		{
			btn_contact_start.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.contact_start1,0, 0);
			btn_contact_start.setEnabled(false);
			btn_contact_start.setTextColor(getResources().getColor(R.color.stt_unfocus));
			btn_contact_stop.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.contact_stop,0, 0);
			btn_contact_stop.setEnabled(true);
			btn_contact_stop.setTextColor(getResources().getColor(R.color.stt_focus));
		}
	}
}
