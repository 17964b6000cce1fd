/*
 * Shows the camera links attached to an alarm, which arrives as the "NewAlarm" parcelable. Its
 * CameraInfo string of "$"-separated caption and URL pairs becomes one radio button per pair.
 * Checking a button loads the matching URL into a WebView with JavaScript enabled. A load error
 * shows a toast, blanks the page and unchecks the group. The activity vibrates briefly on every
 * resume and ignores the back key.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

public class AlarmHistoryTab extends Activity
{
	private WebView webView;
	private RadioGroup radiogroup;
	private Vibrator pVibrator;
	private Alarm_Message amsg;
	private ArrayList<URL_Record> url_records;
	
	@Override
	public void onCreate(Bundle savedinstancestate)
	{
		super.onCreate(savedinstancestate);
		
		setContentView(R.layout.new_alarm_camera);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		this.amsg = (Alarm_Message)extras.getParcelable("NewAlarm");
		radiogroup = (RadioGroup)findViewById(R.id.caption_url);
		
		// Fill the camera tab with URLs
		if (!amsg.CameraInfo.equals(""))
		{
			// Fill out the button listing
			amsg.CameraInfo = amsg.CameraInfo + "$";
			
			// The "$" appended above ends the last URL, so every record has the form
			// "caption$url$".
			try
			{
				
				// First attach the listener to the radio group
				this.activateRadioGroupListener();

				// See how many URL / Description records there are present in the URL field of this message
				Integer URLCount = 0;
				
				// Counts complete pairs: each pass needs two "$" to add one, so a trailing caption
				// with no closing "$" is not counted. For "Front$u1$", "$" is found at 5 and 8,
				// URLCount becomes 1, testindex reaches 9 (the string length) and the loop ends.
				if (!amsg.CameraInfo .equals(""))
				{
					Integer testindex = 0;
					
					while (true)
					{
						testindex = amsg.CameraInfo.indexOf("$", testindex);
						
						if (testindex == -1)
						{
							break;
						}
						else
						{
							// Move forward and find the next in the chain
							testindex++;
							
							testindex = amsg.CameraInfo.indexOf("$", testindex);
							
							if (testindex == -1)
							{
								break;
							}
							else
							{
								URLCount++;
								testindex++;
							}
						}
						
						if (testindex >= amsg.CameraInfo.length())
						{
							break;
						}
					}
				}
				
				url_records = new ArrayList<URL_Record>(URLCount);

				String Desc = "";
				String URL = "";
				Integer temp1 = 0;
				Integer iRecord = 0;
				Integer LastPoint = 0;

				// Walks the same pairs from LastPoint, taking the text up to the next "$" as the
				// caption and the text up to the following one as the URL; "Front$u1$" gives
				// Caption "Front" and URL "u1", with Index 0.
				while (iRecord < URLCount)
				{
					temp1 = amsg.CameraInfo.indexOf("$", LastPoint);
					if (temp1 == -1) { break;}
					
					Desc = amsg.CameraInfo.substring(LastPoint, temp1);
					LastPoint = temp1 + 1;
					temp1 = amsg.CameraInfo.indexOf("$", LastPoint);
					if (temp1 == -1){ break;}
					URL = amsg.CameraInfo.substring(LastPoint, temp1);
					LastPoint = temp1+1;
					
					URL_Record url_record = new URL_Record();
					url_record.Index = iRecord;
					url_record.Caption = Desc;
					url_record.URL = URL;
					
					url_records.add(url_record);
					
					iRecord++;  // Move to the next Record
				}
				
				for (int i = 0; i < URLCount; i++)
				{	
					// Inflate the RadioButton
					View minflater = View.inflate(this, R.layout.radiobutton, null);
					// The button's id below is the record's Index, which equals its position in
					// url_records, so the listener can pass checkedId straight to url_records.get.
					RadioButton radiobutton1 = (RadioButton)minflater.findViewById(R.id.radioButtonURLCaption);
					
					// Set the index for the URL_Record ArrayList to use
					radiobutton1.setId(url_records.get(i).Index);
					
					// Set the caption
					radiobutton1.setText(url_records.get(i).Caption);
					
					// Add the RadioButton to the Radio Group
					ViewGroup parent = (ViewGroup)radiobutton1.getParent();
					// A view that already has a parent cannot be added to another group, so the
					// button is first detached from its inflated layout.
					parent.removeView(radiobutton1);
					radiogroup.addView(radiobutton1);
				}
			}
			catch (Exception e)
			{
				LogService.getInstance().writeToLog("ERROR","SwanMobile","Error parsing URL information in Alarm History Tab: " + e.getMessage());
			}
		
		
			// Setup webview
			webView = (WebView)findViewById(R.id.webViewCamera);
			webView.setWebChromeClient(new WebChromeClient());
			webView.getSettings().setJavaScriptEnabled(true);
			final Activity activity = this;
			webView.setWebViewClient(new WebViewClient() 
				{					
					@Override
					public void onPageStarted(WebView view, java.lang.String url, android.graphics.Bitmap favicon)
					{
						
					}
					
					@Override
					public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
					{
						// Inform the user that an error has occured
						Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
						
						// Display blank screen
						webView.loadUrl("about:blank");
						
						// Removing the listener before clearCheck keeps the uncheck event, which
						// reports id -1, from reaching the url_records lookup; the listener is
						// attached again afterwards.
						radiogroup.setOnCheckedChangeListener(null);
						radiogroup.clearCheck();

						activateRadioGroupListener();
					}
					
					@Override
					public void onLoadResource (WebView view, java.lang.String url){}
				});
		}
	}
			
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Sound a vibration
		pVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		pVibrator.vibrate(40);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (webView != null)
		{
			// Loads a blank page so the current page stops before the WebView is destroyed.
			webView.loadUrl("about:blank");
			webView.destroy();
		}
	}
	
	/**
	 * One caption and URL pair parsed from CameraInfo; Index is its position in url_records and
	 * also serves as its radio button's id.
	 */
	private class URL_Record
	{
		public int Index = 0;
		public String Caption = "";
		public String URL;
	}

	private void activateRadioGroupListener()
	{
		// Attach an event handler to the Radio Group
		try
  	  	{
			radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
  			{
  				public void onCheckedChanged(RadioGroup group , int checkedId)
  				{
  					RadioButton temp = (RadioButton)radiogroup.findViewById(checkedId);
  								
	  				webView.loadUrl(url_records.get(checkedId).URL);
  				}
  			});	
  	  	}
		catch (Exception e)
		{
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error in webView/Radiobutton activation in Alarm History Tab: " + e.getMessage());
		}
	}
	
	/**
	 * Overriding without calling super makes the back key do nothing on this screen.
	 */
	@Override
	public void onBackPressed()
	{
		// Disable the back button
	}
}
