/*
 * Asks the user for a PIN and returns it to the calling activity in the "PIN" extra of the result
 * intent. OK returns RESULT_OK only for non-empty input. Back works only when the caller set
 * "Allow" in the "BackPressed" bundle, and then returns RESULT_CANCELED.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class PIN extends Activity implements View.OnClickListener {

	private Button btn_ok;

	private TextView tv;
	private EditText et;
	private Intent intent = new Intent();
	private String pin;
	private Boolean back_allowed;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin);

		et = (EditText) findViewById(R.id.pin_text);

		tv = (TextView) findViewById(R.id.pin_label);
		tv.setText(getResources().getString(R.string.pin_header));

		btn_ok = (Button) findViewById(R.id.pin_ok);
		btn_ok.setOnClickListener(this);

        Bundle extras;
		// The caller must supply the "BackPressed" bundle; a missing "Allow" key reads as false.
		extras = getIntent().getBundleExtra("BackPressed");
		back_allowed = extras.getBoolean("Allow");

	}

	public void onResume() {
		super.onResume();
	}

	public void onBackPressed() {

		// pin is set only in ReturnPIN, and a non-empty entry finishes there, so here it is either
		// null or empty.
		if (back_allowed) {
			intent.putExtra("PIN", pin);
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pin_ok: {
			ReturnPIN();
			break;
		}
		}

	}

	private void ReturnPIN() {

		pin = et.getText().toString();
		// An empty entry does nothing, which keeps the screen open.
		if (!pin.equals("")) {
			intent.putExtra("PIN", pin);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
