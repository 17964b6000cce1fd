/*
 * Callbacks for location, service state and signal strength changes.
 */
package com.renraro.swanmobile;

public interface IPhoneStateListener {
	void onLocationChanged(String latitude, String longitude);
	void onServiceStateChanged(int state);
	void onRSSIChanged(String rssi);
}
