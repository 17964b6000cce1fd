/*
 * Full-screen alert that shows over the lock screen, wakes the display and closes with a result
 * code taken from ReturnCode. All its settings come from the "alertMessage" bundle read in
 * onCreate. The accept and reject buttons, or the optional rShowTime timeout, each set a result
 * and finish. A blinking "pending alarm" label, with an optional sound, is started or stopped
 * first by the Alert_NewAlarm value and later by PENDING_NEWALARM_STATUS broadcasts. The label and
 * sound share the hShowNewAlarm handler, the inverse flag and pMediaPlayerPending.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Alertbox extends Activity implements View.OnClickListener 
{
	/**
	 * Empty intent sent with every setResult; the outcome travels only in the result code.
	 */
	private Intent i = new Intent();
	
	private View vbtnaccept,vbtnreject;
	private Button btnaccept,btnreject;
	
	private TextView tMessage;
 	private Bundle extras;
 	private int showtime;
 	private int icon_res; 
 	/**
 	 * Which colour scheme the pending label shows next; rShowNewAlarm flips it on each tick.
 	 */
 	private boolean inverse;
 	private TextView newalarm;
 	private boolean hide_buttons;
 	private ImageView icon;
 	private boolean accept_vibrate;
 	private boolean reject_vibrate;

    private Vibrator pVibrator;

    /**
     * Null while no sound is playing; both PlayNewAlarmNotification and StopMedeiaPlayer release
     * and null it, so at most one player exists at a time.
     */
    private MediaPlayer pMediaPlayerPending = null;

 	private Handler hShowtime = new Handler();
 	private Handler hShowNewAlarm = new Handler();
 	
 	/**
 	 * The ordinals (ACCEPTED 0, REJECTED 1, TIMEDOUT 2) are used as the activity result code, so
 	 * the order of the constants must not change.
 	 */
 	public enum ReturnCode
 	{
 		ACCEPTED,
 		REJECTED,
 		TIMEDOUT
 	}
 	
 	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        // These flags let the alert appear above the lock screen, turn the screen on and keep it
        // on while the alert is shown.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
 	    setContentView(R.layout.alertbox);
        // Precondition: the starter must supply this bundle, because every later setting is read
        // from extras.
        extras = getIntent().getBundleExtra("alertMessage");
    	
    	IntentFilter intentFilter = new IntentFilter();
    	intentFilter.addAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS");
    	// From API 33, receivers registered at runtime must declare whether they are exported;
    	// RECEIVER_NOT_EXPORTED limits this one to broadcasts from the app itself.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
    		registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    	else
    		registerReceiver(broadcastReceiver, intentFilter);
 	    
 	    // The value is in seconds, and 0 (also returned for a missing key) means no timeout; for
 	    // example, 30 posts rShowTime after 30000 ms, which then reports TIMEDOUT.
 	    showtime = extras.getInt("Alert_ShowTime");
        if (showtime != 0)
        {
       	 hShowtime.removeCallbacks(rShowTime);
       	 hShowtime.postDelayed(rShowTime,showtime * 1000);
        }
        
        newalarm = (TextView)findViewById(R.id.alertbox_pendingalarm_text);
        inverse = false;
        // Alert_NewAlarm 2 starts the blink only, 1 starts it with sound and 0 hides it and stops
        // the sound; any other value leaves the label as the layout sets it. removeCallbacks
        // before each post keeps only one blink loop running, and the 10 ms delay starts it almost
        // at once.
        if (extras.getInt("Alert_NewAlarm") == 2)
        {
       	    hShowNewAlarm.removeCallbacks(rShowNewAlarm);
       	 	hShowNewAlarm.postDelayed(rShowNewAlarm,10);
       	 	newalarm.setVisibility(View.VISIBLE);
        }
        if (extras.getInt("Alert_NewAlarm") == 1)
        {
            hShowNewAlarm.removeCallbacks(rShowNewAlarm);
            hShowNewAlarm.postDelayed(rShowNewAlarm,10);
            newalarm.setVisibility(View.VISIBLE);
            PlayNewAlarmNotification();
        }
        if (extras.getInt("Alert_NewAlarm") == 0)
        {
            hShowNewAlarm.removeCallbacks(rShowNewAlarm);
            newalarm.setVisibility(View.INVISIBLE);
            StopMedeiaPlayer();
        }

        btnaccept = (Button)findViewById(R.id.alertbox_acceptbutton);
        btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept1,0,0, 0);
        vbtnaccept = findViewById(R.id.alertbox_acceptbutton);
        vbtnaccept.setOnClickListener(this);
        btnreject = (Button)findViewById(R.id.alertbox_rejectbutton);
        btnreject.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reject1,0,0, 0);
        vbtnreject = findViewById(R.id.alertbox_rejectbutton);
        vbtnreject.setOnClickListener(this);

        // Hidden buttons are INVISIBLE, so they still take up space; with back ignored, rShowTime
        // is then the only path in this class that finishes the alert.
        hide_buttons = extras.getBoolean("Alert_HideButtons");
        if (hide_buttons)
        {
            btnaccept.setVisibility(View.INVISIBLE);
            btnreject.setVisibility(View.INVISIBLE);
        }

        icon_res = extras.getInt("Alert_Icon");
        icon = (ImageView)findViewById(R.id.alertbox_image);
        icon.setImageResource(icon_res);
        tMessage = (TextView)findViewById(R.id.alertbox_text_header);
        tMessage.setText(extras.getCharSequence("Alert_Text"));
        btnaccept.setText(extras.getCharSequence("Alert_Accept_Button_Text"));
        btnreject.setText(extras.getCharSequence("Alert_Reject_Button_Text"));

        accept_vibrate = extras.getBoolean("Alert_Accept_Vibrate");
        reject_vibrate = extras.getBoolean("Alert_Reject_Vibrate");
        pVibrator = (Vibrator) this.getSystemService(android.content.Context.VIBRATOR_SERVICE);
    }
	
	public void onDestroy() 
	{
		// Both loops are cancelled here; without this they would keep posting to a destroyed
		// activity. Unregistering pairs with the registration in onCreate.
		hShowtime.removeCallbacks(rShowTime);
		hShowNewAlarm.removeCallbacks(rShowNewAlarm);
        StopMedeiaPlayer();
        unregisterReceiver(broadcastReceiver);
    	super.onDestroy();
	}

	/**
	 * Ignoring back means the alert cannot close without one of the three result codes.
	 */
	@Override
	public void onBackPressed() 
	{
		//Nothing do do
	}

	public void onClick(View v)
	{
		switch (v.getId()) 
		{
			case R.id.alertbox_acceptbutton:

				if(accept_vibrate)
				{
					pVibrator.vibrate(40);
				}

				setResult(ReturnCode.ACCEPTED.ordinal(), i);
				// Cancelling the timeout keeps rShowTime from later overwriting ACCEPTED with
				// TIMEDOUT.
				hShowtime.removeCallbacks(rShowTime);
				this.finish();

				break;

			case R.id.alertbox_rejectbutton:

				if(reject_vibrate)
				{
					pVibrator.vibrate(40);
				}

				setResult(ReturnCode.REJECTED.ordinal(), i);
				hShowtime.removeCallbacks(rShowTime);
				this.finish();
				break;
		}
	}
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Alarm_Update is matched against the AlarmVisibility names and drives the same three
			// cases as Alert_NewAlarm 2, 1 and 0 in onCreate.
			Bundle bundle = intent.getExtras();
			
			if (bundle != null)
		    {
			    String visible = bundle.getString("Alarm_Update");
			    if (visible != null)
			    {
					if (visible.equals(AlarmHandler.AlarmVisibility.SHOW_PENDING.toString()))
					{
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						hShowNewAlarm.postDelayed(rShowNewAlarm,10);
						newalarm.setVisibility(View.VISIBLE);
					}
					if (visible.equals(AlarmHandler.AlarmVisibility.SHOW_PENDING_WITHSOUND.toString()))
					{
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						hShowNewAlarm.postDelayed(rShowNewAlarm,10);
						newalarm.setVisibility(View.VISIBLE);
						PlayNewAlarmNotification();
					}
					if (visible.equals(AlarmHandler.AlarmVisibility.REMOVE_PENDING.toString()))
					{
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						newalarm.setVisibility(View.INVISIBLE);
						StopMedeiaPlayer();
					}
			    }
			}
		}
	};
	
	private void PlayNewAlarmNotification() 
	{
		try
		{
			// Any earlier player is released first, so repeated sound requests restart the sound
			// rather than overlap.
			if (pMediaPlayerPending != null)
			{
				pMediaPlayerPending.release();
				pMediaPlayerPending = null;
			}

			pMediaPlayerPending = MediaPlayer.create(this, R.raw.alarm2);
			pMediaPlayerPending.setLooping(false);
			// While the alert is in front, the volume keys adjust the music stream.
			Alertbox.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			pMediaPlayerPending.start();
		}
		catch (Exception e)
		{
			// Failures are only logged, so the alert stays usable without sound.
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: " + e.getMessage());
		}
	}
	
	private void StopMedeiaPlayer()
	{
		if(pMediaPlayerPending != null)
		{
			try
			{
				// The player is stopped and released, then nulled so later calls see that no
				// player exists.
				pMediaPlayerPending.stop();
				pMediaPlayerPending.release();
				pMediaPlayerPending = null;
			}
			catch (Exception e)
			{
				LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error stopping MediaPlayer: " + e.getMessage());
			}
		}
	}

    private Runnable rShowNewAlarm = new Runnable()
    {
	   	public void run () 
	   	{
	   		// Each tick swaps the text and background colours and reposts itself after 750 ms, so
	   		// one full blink cycle takes 1.5 s; the loop ends only through removeCallbacks.
	   		if (!inverse)
	   		{
	   			inverse = true;
	   			newalarm.setTextColor(getResources().getColor(R.color.stt_focus));
	   			newalarm.setBackgroundColor(getResources().getColor(R.color.transparent));
	   		}
	   		else
	   		{
	   			inverse = false;
	   			newalarm.setTextColor(getResources().getColor(R.color.white1));
	   			newalarm.setBackgroundColor(getResources().getColor(R.color.stt_focus));
	   		}
            hShowNewAlarm.postDelayed(this,750);
	    }
    };

    private Runnable rShowTime = new Runnable()
    {
		public void run () 
		{
			// Runs showtime seconds after onCreate unless a button press has already cancelled it.
			setResult(ReturnCode.TIMEDOUT.ordinal(), i);
			hShowtime.removeCallbacks(rShowTime);
			Alertbox.this.finish();
	    }
    };
}
