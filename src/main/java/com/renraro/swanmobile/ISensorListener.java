/*
 * Callbacks for proximity, light, temperature and battery level readings.
 */
package com.renraro.swanmobile;

public interface ISensorListener {
	void onProximityChanged(float value);
	void onLightChanged(float value);
	void onTemperatureChanged(float value);
	void onBatteryLevelChanged(int value, boolean onAC);
}
