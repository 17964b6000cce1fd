/*
 * At application start-up, creates NotificationUtils, registers the lifecycle callback and gives
 * LogService its context before the first log write.
 */
package com.renraro.swanmobile;

import android.app.Application;

public class App extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();

		//Init instance
		new NotificationUtils(this);

		registerActivityLifecycleCallbacks( new SwanMobileActivityLifeCycleCallback());

		LogService.getInstance().LogServiceSetContext(this);

		if(LogService.LOG_DEBUG)
		{
			LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Application started");
		}
	}
}
