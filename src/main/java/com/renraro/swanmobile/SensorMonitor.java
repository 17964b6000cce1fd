package com.renraro.swanmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;

/**
 * Reports proximity, light and temperature from the sensor service and the battery level (in
 * percent) with its charging state from the battery broadcast to an ISensorListener.
 */
public class SensorMonitor implements SensorEventListener {
	private static final String LOG_TAG = "SensorMonitor";

	private Context mcontext;
	private ISensorListener sListener;
	private SensorManager mSensorMgr;
	private boolean mBatteryRegistered;

	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
				int percent = (scale > 0) ? (level * 100) / scale : level;
				sListener.onBatteryLevelChanged(percent, plugged != 0);
			} catch (Exception e) {
				LogService.getInstance().writeToLog("ERROR", LOG_TAG, "Battery level change failed: " + e.getMessage());
			}
		}
	};

	public SensorMonitor(Context context, ISensorListener sensorITF) {
		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Sensor Monitor created");
		}
		mcontext = context;
		mSensorMgr = (SensorManager) mcontext.getSystemService(Context.SENSOR_SERVICE);
		sListener = sensorITF;
	}

	public void start() {
		if (mSensorMgr != null) {
			int[] types = { Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT, Sensor.TYPE_AMBIENT_TEMPERATURE };
			for (int type : types) {
				Sensor sensor = mSensorMgr.getDefaultSensor(type);
				if (sensor != null)
					mSensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
		if (!mBatteryRegistered) {
			// ACTION_BATTERY_CHANGED is sticky: the current level is delivered at once.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				mcontext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
			else
				mcontext.registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			mBatteryRegistered = true;
		}
	}

	public void stop() {
		if (mSensorMgr != null)
			mSensorMgr.unregisterListener(this);
		if (mBatteryRegistered) {
			mcontext.unregisterReceiver(mBatteryReceiver);
			mBatteryRegistered = false;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_PROXIMITY:
			sListener.onProximityChanged(event.values[0]);
			break;
		case Sensor.TYPE_LIGHT:
			sListener.onLightChanged(event.values[0]);
			break;
		case Sensor.TYPE_AMBIENT_TEMPERATURE:
			sListener.onTemperatureChanged(event.values[0]);
			break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
