/*
 * Shows a disconnect warning whose icon, texts and vibration timings come from the
 * disconnectMessage bundle of the launching intent. A looping vibration starts in onCreate and is
 * cancelled in onDestroy. The screen closes when the user taps OK or when a
 * DISCONNECT_EVENT_STATUS broadcast reports CONNECTED; the back key is ignored.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Disconnectbox extends Activity implements View.OnClickListener {
	private Button btnOK;
	private TextView tMessage;
	private ImageView icon;
	private Vibrator pVibrator;
	private Bundle extras;
	private boolean mVibrateOnButton;
	private long vibrateOn;
	private long vibrateOff;
	private long vibrateSleep;
	/**
	 * Shared by all instances and fixed at 0: the pattern has no initial delay, and repeat index 0
	 * loops it from its start until cancel.
	 */
	private static long delay = 0;
	private static int repeat = 0;
	private int icon_res;
	private View vbtOK;
	private Intent intent = new Intent();
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() { 
		   @Override
		   public void onReceive(Context arg0, Intent arg1) { 
			   Bundle extras = arg1.getExtras();
				if (extras != null) {
					String conStatus = extras.getString("Connection_Update");
					if (conStatus != null){
						// Only a CONNECTED status closes the warning; any other status leaves it
						// open.
						if (conStatus.equals(ctClientSwanMobileService.ConnectionStatus.CONNECTED.toString())){
							finish();
						}
						if (conStatus.equals(ctClientSwanMobileService.ConnectionStatus.DISCONNECTED.toString())){
						}
						if (conStatus.equals(ctClientSwanMobileService.ConnectionStatus.UNKNOWN.toString())){
						}
					}
				}
		     } 
		}; 

	@Override
	 public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    setContentView(R.layout.warning_disconnect);
		    // The launching intent must carry this bundle, otherwise the getInt below throws;
		    // missing numeric keys read as 0.
		    extras = getIntent().getBundleExtra("disconnectMessage");
		    
		    btnOK = (Button)findViewById(R.id.disconnect_ok_button);
		    btnOK.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
		    vbtOK = findViewById(R.id.disconnect_ok_button);
		    vbtOK.setOnClickListener(this);
		    
		    icon_res = extras.getInt("Disconnect_Icon");
		    icon = (ImageView)findViewById(R.id.disconnect_image);
		    icon.setImageResource(icon_res);
		    
		    tMessage = (TextView)findViewById(R.id.warning_disconnect_text_header);
		    tMessage.setText(extras.getCharSequence("Disconnect_Text"));
		    btnOK.setText(extras.getCharSequence("Disconnect_OK_Button_Text"));
		    
		    vibrateOn = extras.getInt("Disconnect_Vibrate_On");
		    vibrateOff = extras.getInt("Disconnect_Vibrate_Off");
		    vibrateSleep = extras.getInt("Disconnect_Vibrate_Sleep");
		    mVibrateOnButton = extras.getBoolean("Disconnect_Vibrate_OK_Button");
		    pVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		    
		    IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.renraro.swanmobile.DISCONNECT_EVENT_STATUS");
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
				registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			else
				registerReceiver(broadcastReceiver, intentFilter);
		    // Three pulses separated by vibrateOff, then a vibrateSleep pause. For example, on
		    // 500, off 200 and sleep 2000 give three half-second buzzes per 3900 ms cycle,
		    // repeated.
		    long[] pattern = {delay,vibrateOn,vibrateOff,vibrateOn,vibrateOff,vibrateOn,vibrateSleep};
		    pVibrator.vibrate(pattern, repeat);
	}
	
	@Override
	public void onBackPressed(){
		//do nothing!!
	}
	
	@Override
	public void onDestroy(){
		// Ends the looping pattern started in onCreate.
		pVibrator.cancel();
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.disconnect_ok_button){
			if (mVibrateOnButton){
				// Short feedback buzz before closing; onDestroy then cancels all vibration.
				pVibrator.vibrate(40);
			}
			finish();
		}
	}
}
