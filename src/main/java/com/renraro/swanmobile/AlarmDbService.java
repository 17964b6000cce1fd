/*
 * Keeps a process-wide AlarmDbAdapter in a static field, created when the service is created.
 * START_STICKY asks the system to recreate the service after it is killed. onBind returns null, so
 * clients start it rather than bind.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AlarmDbService extends Service
{
	/**
	 * Not opened here; users must call open before querying.
	 */
	public static AlarmDbAdapter AlarmDatabase = null;
	
	@Override
	public void onCreate()
	{
		AlarmDatabase = new AlarmDbAdapter(this);
		
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmDbService created");
	}
	
	@Override
	public void onDestroy()
	{
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmDbService stopped");
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		if (LogService.LOG_DEBUG)
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "AlarmDbService started/restarted");
		
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
