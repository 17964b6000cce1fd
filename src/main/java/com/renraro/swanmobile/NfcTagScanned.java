/*
 * Shows a full-screen status dialog after an NFC tag is read, even over the lock screen. It takes
 * the tag ID from the launching intent and asks for the current NFC connection status by
 * broadcasting NFC_GET_CONNECTION_STATUS. It then waits for an NFC_CONNECTION_STATUS reply. A true
 * reply switches the screen to OK and broadcasts NFC_SCANNED with the tag ID; a false or missing
 * reply shows ERROR. A handler timer moves WAIT to ERROR when no reply comes in time, and closes
 * the activity otherwise.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class NfcTagScanned extends Activity implements View.OnClickListener {

	/**
	 * Action and extra names shared with whatever component answers the status request and
	 * consumes the scanned tag ID.
	 */
	public static final String NFC_GET_CONNECTION_STATUS = "nfc_get_connection_status";
	public static final String NFC_CONNECTION_STATUS = "nfc_connection_status";
	public static final String NFC_CONNECTION = "nfc_connection";
	public static final String NFC_SCANNED = "nfc_scanned";
	public static final String NFC_UID = "nfc_uid";

	/**
	 * The current state picks the icon and text, and decides what the timer does when it fires.
	 */
	private enum State {
		WAIT, OK, ERROR;
	};

	private State mState;
	private SharedPreferences prefs;

	private Button btnaccept;
	private Button btnreject;
	private ImageView icon;
	private TextView tMessage;
	private Bundle extras;
	private Intent intent = new Intent();
	private Intent nfc_intent;
	private IntentFilter nfcIntentFilter;
	private BroadcastReceiver nfc_discovered_receiver;
	private String nfc_id;

	private View vbtnaccept;
	private View vbtnreject;
	private int showtime;
	private Vibrator pVibrator;
	private boolean accept_vibrate;
	private boolean reject_vibrate;
	private boolean hide_buttons;

	private Handler hShowtime = new Handler();
	/**
	 * Every inflateAcitivity call restarts this 3 s timer. With no reply, WAIT turns into ERROR,
	 * ERROR stays 3 s, and then the activity finishes, so it closes about 6 s after opening.
	 */
	private Runnable rShowTime = new Runnable() {
		public void run() {
			hShowtime.removeCallbacks(rShowTime);
			if (mState == State.WAIT) {
				inflateAcitivity(State.ERROR);
			} else {
				finish();
			}
		}
	};

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Defaults to true, so the screen is shown unless the preference was explicitly turned
		// off.
		boolean nfc_on = prefs.getBoolean("PREF_NFC_REQUIRED_CHK_BOX", true);

		if (!nfc_on) {
			finish();
			Log.i("SwanMobile", "onCreate");
			return;
		}

		// These flags let the dialog appear over the lock screen, wake the display and keep it on
		// while the timer runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.nfc_scanned);

		btnaccept = (Button) findViewById(R.id.alertbox_acceptbutton);
		btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept1, 0, 0, 0);
		vbtnaccept = findViewById(R.id.alertbox_acceptbutton);
		vbtnaccept.setOnClickListener(this);

		btnreject = (Button) findViewById(R.id.alertbox_rejectbutton);
		btnreject.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reject1, 0, 0, 0);
		vbtnreject = findViewById(R.id.alertbox_rejectbutton);
		vbtnreject.setOnClickListener(this);

		// The buttons are always hidden here, so in practice the timer is what closes the screen.
		hide_buttons = true;
		if (hide_buttons) {
			btnaccept.setVisibility(View.INVISIBLE);
			btnreject.setVisibility(View.INVISIBLE);
		}

		btnaccept.setText(getString(R.string.newalarm_alert_accept_btn_text));
		btnreject.setText(getString(R.string.newalarm_alert_reject_btn_text));

		accept_vibrate = false;
		reject_vibrate = false;

		pVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Order matters: WAIT starts the timer, onNewIntent sets nfc_id before any OK broadcast
		// can use it, and the receiver is registered before the status request is sent so that the
		// reply is not missed.
		inflateAcitivity(State.WAIT);
		onNewIntent(getIntent());
		prepareStatusReceiver();
		nfc_intent = new Intent();
		nfc_intent.setAction(NFC_GET_CONNECTION_STATUS);
		sendBroadcast(nfc_intent);

		Log.i("SwanMobile", "onCreate");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only a tech-discovered intent sets nfc_id; for any other action it keeps its old value,
		// which is null on first launch.
		if (intent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
			nfc_id = ByteArrayToHexString(intent.getByteArrayExtra(NfcAdapter.EXTRA_ID));
			if (LogService.LOG_DEBUG) {
				LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "NFC Tag discovered: " + nfc_id);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed, so the user cannot dismiss the dialog early.
		return;
	}

	@Override
	public void onDestroy() {
		// Stop "Times up" timer
		hShowtime.removeCallbacks(rShowTime);
		// The receiver is null when onCreate returned early because the preference was off.
		if (nfc_discovered_receiver != null) {
			unregisterReceiver(nfc_discovered_receiver);
		}
		super.onDestroy();
	}
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.alertbox_acceptbutton: {
			if (accept_vibrate) {
				pVibrator.vibrate(40);
			}
			// Stop "Times up" timer
			hShowtime.removeCallbacks(rShowTime);
			finish();
			break;
		}
		case R.id.alertbox_rejectbutton: {
			if (reject_vibrate) {
				pVibrator.vibrate(40);
			}
			// Stop "Times up" timer
			hShowtime.removeCallbacks(rShowTime);
			finish();
			break;
		}
		}

	}

	/**
	 * Produces two uppercase hex digits per byte, high nibble first, for example {0x04, 0xA1}
	 * gives "04A1".
	 */
	private String ByteArrayToHexString(byte[] inarray) {
		int i, j, in;
		String[] hex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
		String out = "";

		for (j = 0; j < inarray.length; ++j) {
			in = (int) inarray[j] & 0xff;
			i = (in >> 4) & 0x0f;
			out += hex[i];
			i = in & 0x0f;
			out += hex[i];
		}
		return out;
	}

	private void prepareStatusReceiver() {

		nfc_discovered_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent.getAction().equals(NfcTagScanned.NFC_CONNECTION_STATUS)) {
					// A reply without the boolean extra is treated the same as a false status.
					Boolean temp_status = (Boolean) intent.getSerializableExtra(NfcTagScanned.NFC_CONNECTION);
					// If we actually got the expected status
					if (temp_status != null) {
						// If NFC is connected
						if (temp_status) {
							inflateAcitivity(State.OK);
						} else {
							inflateAcitivity(State.ERROR);
						}
					} else {
						inflateAcitivity(State.ERROR);
					}

				}

			}
		};
		nfcIntentFilter = new IntentFilter();
		nfcIntentFilter.addAction(NFC_CONNECTION_STATUS);
		// From API 33 the receiver is registered as not exported, so only broadcasts from this app
		// reach it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
			registerReceiver(nfc_discovered_receiver, nfcIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(nfc_discovered_receiver, nfcIntentFilter);
	}

	private void inflateAcitivity(State mState) {
		// showtime is fixed at 3, so each state change removes the pending timer and posts a new
		// one 3000 ms later.
		showtime = 3;
		this.mState = mState;
		if (showtime != 0) {
			hShowtime.removeCallbacks(rShowTime);
			hShowtime.postDelayed(rShowTime, showtime * 1000);
		}
		switch (mState) {
		case OK: {
			icon = (ImageView) findViewById(R.id.alertbox_image);
			icon.setImageResource(R.drawable.ok);
			tMessage = (TextView) findViewById(R.id.alertbox_text_header);
			tMessage.setText(getString(R.string.nfc_registered_text));
			// Entering OK is what publishes the tag ID, so a repeated true status broadcasts it
			// again.
			nfc_intent = new Intent();
			nfc_intent.setAction(NFC_SCANNED);
			nfc_intent.putExtra(NFC_UID, nfc_id);
			sendBroadcast(nfc_intent);
			break;
		}
		case WAIT: {
			icon = (ImageView) findViewById(R.id.alertbox_image);
			icon.setImageResource(R.drawable.wait);
			tMessage = (TextView) findViewById(R.id.alertbox_text_header);
			tMessage.setText(getString(R.string.nfc_wait_text));
			break;
		}
		case ERROR: {
			icon = (ImageView) findViewById(R.id.alertbox_image);
			icon.setImageResource(R.drawable.error);
			tMessage = (TextView) findViewById(R.id.alertbox_text_header);
			tMessage.setText(getString(R.string.nfc_unregistered_text));
			break;
		}
		}
	}
}
