/*
 * Runs as a started service that counts down named timers and, when one expires, sets its boolean
 * preference to false and broadcasts it. Callers start the service with a Timer_Message in the
 * startTimer extra. onStartCommand adds the timer, replaces one with the same Identifier, or
 * cancels it when Timeout is zero. Meanwhile rTimerCheck reruns itself on hTimer every 100 ms and
 * decrements every pending entry.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Timer_Control extends Service
{

	private Handler hTimer = new Handler();
	private ArrayList<Timer_Message> pTimer_Message_Array = new ArrayList<Timer_Message>();
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;


	@Override
	public void onCreate() 
	{
	
    	        hTimer.removeCallbacks(rTimerCheck);
	        // Any earlier callback is cleared so only one tick chain runs; the first tick comes
	        // after 100 ms.
	        hTimer.postDelayed(rTimerCheck, 1000/10);
	}

	@Override
	public void onDestroy() 
	{
	        super.onDestroy();
        		hTimer.removeCallbacks(rTimerCheck);
	}

	//------------------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent apIntent, int apInt, int apInt2) 
	{
		try
		{
			Bundle vBundle = apIntent.getExtras();
			Timer_Message vTimer_Message = vBundle.getParcelable("startTimer");	
		

			if(!pTimer_Message_Array.isEmpty())
			{
				boolean vbAdd = true;

				for(int vI = 0; vI < pTimer_Message_Array.size(); vI++)
				{
					// A match is always removed first. A zero Timeout means cancel, so the entry
					// is not added back.
					if(pTimer_Message_Array.get(vI).Identifier.equals(vTimer_Message.Identifier))
					{
						pTimer_Message_Array.remove(vI);
						vbAdd = false;
						if(vTimer_Message.Timeout != 0)
						{
							// Converts the timeout into 100 ms ticks, so a Timeout of 5 becomes 50
							// ticks, about five seconds.
							vTimer_Message.Timeout *= 10;
							pTimer_Message_Array.add(vTimer_Message);
						}
						break;
					}
				}

				if(vbAdd == true)
				{
					// An unknown identifier is added even with a zero Timeout; it then expires on
					// the next tick.
					vTimer_Message.Timeout *= 10;
					pTimer_Message_Array.add(vTimer_Message);
				}
			}
			else
			{
				vTimer_Message.Timeout *= 10;
				pTimer_Message_Array.add(vTimer_Message);
			}
		}
		catch(Exception err)
		{
			 // A null intent, as a sticky restart delivers, also ends up here and is only logged.
			 LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Timer Control service: " +  err.getMessage());
		}



	    return (Service.START_STICKY);
	}

	@Override
	public IBinder onBind(Intent apIntent) 
	{
	        return null;
	}

	//------------------------------------------------------------------------------------------------
	// Basic Alarm hTimer
	//------------------------------------------------------------------------------------------------
	private Runnable rTimerCheck = new Runnable()
	{	
		Timer_Message pTimer_Message;
		
	public void run()
	 {
		if(!pTimer_Message_Array.isEmpty())
		{
			for(int vI = 0; vI < pTimer_Message_Array.size(); vI++)
			{
				pTimer_Message = pTimer_Message_Array.get(vI);
				pTimer_Message.Timeout--;
				
				// At or below zero the timer's preference is cleared and the same message is
				// broadcast back under stopTimer.
				if(pTimer_Message.Timeout <= 0)
				{

				     prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				     editor = prefs.edit();
				     editor.putBoolean(pTimer_Message.Preference, false);
			    	     editor.commit();
				    
				     Intent intent = new Intent();
				     intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
				     intent.putExtra("stopTimer", pTimer_Message);
				     sendBroadcast(intent);
				    
				     pTimer_Message_Array.remove(vI);
				
					// Only one timer expires per tick. Breaking after removal means later entries
					// skip their decrement this tick, which keeps the indices valid.
					break;
				}
			}

		}
		hTimer.postDelayed(this, 1000/10);
	 }

	};
}
