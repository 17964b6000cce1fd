/*
 * Watches telephony state through TelephonyManager and forwards it to an IPhoneStateListener.
 * Service-state changes are passed on as the raw state code, signal strength as an RSSI string in
 * dBm, and the cell location as decimal CID and LAC strings, with debug logging along the way.
 * Call start to begin listening and stop to end it; start does nothing without the coarse location
 * permission. Each callback catches its own exceptions and logs them, so a failure never reaches
 * the telephony framework.
 */
package com.renraro.swanmobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

public class PhoneStateMonitor extends PhoneStateListener {
	private static final String LOG_TAG = "PhoneStateMonitor";

	private TelephonyManager mTelephonyMgr;

	private Context mcontext;
	private IPhoneStateListener psListener;

	/**
	 * This inner listener is the one registered with TelephonyManager; the callbacks below run
	 * through it.
	 */
	private PhoneStateListener mPhoneListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			try {
				switch (serviceState.getState()) {
				case ServiceState.STATE_EMERGENCY_ONLY: {
					if (LogService.LOG_DEBUG) {
						LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Phone state service is: Emergency only");
					}
					break;
				}
				case ServiceState.STATE_IN_SERVICE: {
					if (LogService.LOG_DEBUG) {
						LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Phone state service is: In Service");
					}
					break;
				}
				case ServiceState.STATE_OUT_OF_SERVICE: {
					if (LogService.LOG_DEBUG) {
						LogService.getInstance().writeToLog("DEBUG", LOG_TAG,
								"Phone state service is: Out of Service");
					}

					break;
				}
				case ServiceState.STATE_POWER_OFF: {
					if (LogService.LOG_DEBUG) {
						LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Phone state service is: Power off");
					}

					break;
				}
				}
				// Every state is forwarded, including codes not covered by the switch above.
				psListener.onServiceStateChanged(serviceState.getState());
			} catch (Exception e) {
				LogService.getInstance().writeToLog("ERROR", LOG_TAG, "Phone state service failed: " + e.getMessage());
			}
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			try {
				// The GSM ASU value maps linearly to dBm: for example ASU 10 gives -113 + 20 =
				// -93.
				int asu = signalStrength.getGsmSignalStrength();

				String rssi;
				if ((asu < 0) && (asu >= 31)) {
					rssi = "Undefined RSSI";
				} else {
					rssi = Integer.toString((-113) + (2 * asu), 10);
				}
				// ASU 99 is reported as unknown instead of the computed value (-113 + 198 = 85).
				if (asu == 99) {
					rssi = "Unknown RSSI";
				}
				psListener.onRSSIChanged(rssi);

				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "New GSM RSSI value delivered: " + Integer.toString(asu, 10) + " = " + rssi);
				}

			} catch (Exception e) {
				LogService.getInstance().writeToLog("ERROR", LOG_TAG, "GSM RSSI value change failed: " + e.getMessage());
			}

		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);
			try {
				// A location that is not a GsmCellLocation throws ClassCastException, which is
				// only logged, so the listener gets no update.
				GsmCellLocation l = (GsmCellLocation) location;
				int cid = l.getCid();
				int lac = l.getLac();
				// The listener gets decimal strings, while the debug log below prints the same
				// values in hex.
				psListener.onLocationChanged(Integer.toString(cid), Integer.toString(lac));
				if (LogService.LOG_DEBUG) {
					LogService.getInstance().writeToLog("DEBUG", LOG_TAG,
							"Cell location changed: CID = " + Integer.toString(cid, 16) + "  LAC = " + Integer.toString(lac, 16));
				}
			} catch (Exception e) {
				LogService.getInstance().writeToLog("ERROR", LOG_TAG, "Cell location changed failed: " + e.getMessage());
			}

		}
	};

	public PhoneStateMonitor(Context context, IPhoneStateListener phoneStateITF) {

		if (LogService.LOG_DEBUG) {
			LogService.getInstance().writeToLog("DEBUG", LOG_TAG, "Phone State Monitor created");
		}
		mcontext = context;
		mTelephonyMgr = (TelephonyManager) mcontext.getSystemService(Context.TELEPHONY_SERVICE);
		psListener = phoneStateITF;

	}

	public void start() {
		// Without ACCESS_COARSE_LOCATION no listener is registered and no callbacks arrive.
		if (ContextCompat.checkSelfPermission(mcontext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_CELL_LOCATION);
	}

	public void stop() {
		// LISTEN_NONE removes every subscription made by start.
		mTelephonyMgr.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
	}

}
