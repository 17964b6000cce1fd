/*
 * Callbacks for connection changes and battery updates from the client service.
 */
package com.renraro.swanmobile;

public interface IctClientSwanMobileService {
	void onConnected(); 
	void onDisconnected();
	void onBatteryChanged(int batteryLevel, boolean onAC);
}
