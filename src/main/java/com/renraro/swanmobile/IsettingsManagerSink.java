/*
 * Callback asking for the setup of the given user id.
 */
package com.renraro.swanmobile;

public interface IsettingsManagerSink {
	void onSetupRequest(String userid);
}
