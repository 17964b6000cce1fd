/*
 * Shows agent details taken from the launching intent's extras: version, license, IMSI, IP and a
 * connection flag. It keeps the connection line and IP current while the screen is open. onCreate
 * fills the views once, then registers two receivers. One closes the screen when a HIDE_SETUP
 * status arrives on the settings-control action; the other rewrites the connection text and IP on
 * each connection update. Both receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

// About Settings dialog box when selected
// Displays useful information about the mobile agent
public class About extends Activity implements android.view.View.OnClickListener {

	/**
	 * Closes this activity when a settings-control broadcast carries HIDE_SETUP; registered in
	 * onCreate, unregistered in onDestroy.
	 */
	private BroadcastReceiver status_receiver;
	private IntentFilter intentFilter;			// Intent Filter for interfacing with main CT Intent Service

	/**
	 * Updates tCT and tIP from connection broadcasts while the screen is open; paired with the
	 * unregister call in onDestroy.
	 */
	private BroadcastReceiver connection_receiver;
	private IntentFilter intentFilterConn;

	private TextView tVersion, tLicense, tIMSI, tIP, tCT, tPolicy; 
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        // The launching intent must carry extras including an IMSI string, since both are
        // dereferenced below; a missing CT flag reads as false.
        Bundle extras = getIntent().getExtras();
        
		tVersion = (TextView)findViewById(R.id.about_version_text); // Version text view	
		tLicense = (TextView)findViewById(R.id.about_license_text); // License text view
		
		tIMSI = (TextView)findViewById(R.id.about_imsi_text); // IMSI text view
		tIP = (TextView)findViewById(R.id.about_ip_text); // IP text view
		tCT = (TextView)findViewById(R.id.about_ct_text); // Connection text view
		
		tPolicy = (TextView)findViewById(R.id.about_private_policy);
		
		tVersion.setText(extras.getString("Version"));
		tLicense.setText(extras.getString("License"));
		
		// Lets links in the privacy policy text respond to taps.
		tPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		
		// The value "n/a" marks an unavailable IMSI and is replaced with the localized error
		// string.
		if (!extras.getString("IMSI").equals("n/a"))
			tIMSI.setText(extras.getString("IMSI"));
		else
			tIMSI.setText(R.string.about_imsi_error);
		
		tIP.setText(extras.getString("IP"));
		
		if (extras.getBoolean("CT"))
			tCT.setText(R.string.about_ct_connected);
		else
			tCT.setText(R.string.about_ct_disconnected);
		
		status_receiver = new BroadcastReceiver() { // Receive control status changes
			
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			
    			Settings.DialogStatus status;
    			// The status travels as a serialized Settings.DialogStatus enum under the
    			// "SshowDialog" key; other statuses and a missing extra leave the screen open.
    			status = (Settings.DialogStatus)intent.getSerializableExtra("SshowDialog");
    				
    			if (status != null) 
    			{
    					switch (status)
    					{
    						case HIDE_SETUP:
    						{	
    							finish();
    							break;
    						}
    						default:
    							break;
    					}
    			}
    		}
    	};    
        
    	intentFilter = new IntentFilter();
        intentFilter.addAction("com.renraro.swanmobile.SETTINGS_CONTROL");
        // From API 33 a dynamically registered receiver must declare its export state;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app and the system.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
        	registerReceiver(status_receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
        	registerReceiver(status_receiver, intentFilter);
        
        /****************Get CT Connection Status Update****************/
        
    	connection_receiver = new BroadcastReceiver() { // Receive CT connection status update
    		
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			
    			Bundle bundle = intent.getExtras();
    			if (bundle != null)
    			{
	    			String update = bundle.getString("Connection_Update");
	    			String ip = bundle.getString("IP_Addr");
	    			
	    			if (update != null)
	    			{
		    			// Matches on the enum's string form; for both CONNECTED and DISCONNECTED
		    			// the IP view is overwritten with the IP_Addr extra as sent.
		    			if (update.equals(ctClientSwanMobileService.ConnectionStatus.CONNECTED.toString())) 
		    			{
		    				tCT.setText(R.string.about_ct_connected);
		        			tIP.setText(ip);
		    			}
		    			if (update.equals(ctClientSwanMobileService.ConnectionStatus.DISCONNECTED.toString())) 
		    			{
		        			tCT.setText(R.string.about_ct_disconnected);
		        			tIP.setText(ip);
		    			}
		    			// An UNKNOWN update leaves both views as they are.
		    			if (update.equals(ctClientSwanMobileService.ConnectionStatus.UNKNOWN.toString())) 
		    			{
		    			}
	    			}
    			}
    		}
    	};
    	
    	intentFilterConn = new IntentFilter();
    	intentFilterConn.addAction("com.renraro.swanmobile.DISCONNECT_EVENT_STATUS");
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
    		registerReceiver(connection_receiver, intentFilterConn, Context.RECEIVER_NOT_EXPORTED);
    	else
    		registerReceiver(connection_receiver, intentFilterConn);
	}
	
	@Override
    public void onBackPressed() {
		
		finish();
	}

	@Override
	public void onDestroy() {
		
		// Each receiver was registered once in onCreate, so both unregister calls are matched.
		unregisterReceiver(status_receiver);
		unregisterReceiver(connection_receiver);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		
		final int id = v.getId();
		
		switch (id)
    	{
	    }
	}
}
