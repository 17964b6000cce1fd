/*
 * Registers three notification channels on Android 8.0 and later: a low-importance connection
 * channel and two high-importance alarm channels. Each alarm channel plays its own raw sound
 * resource with alarm usage, vibrates and shows a red light. Creating an instance is enough, since
 * the constructor registers the channels.
 */
package com.renraro.swanmobile;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

public class NotificationUtils extends ContextWrapper {
	public NotificationUtils(Context base) {
		super(base);
		setChannels(base);
	}

	public void setChannels(Context mContext) {
		// Channels only exist from API 26; on older systems nothing is created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel ConnectionChannel = new NotificationChannel("SWANMOBILE_CONNECTION_CHANNEL_ID",
					mContext.getString(R.string.connection_channel_name), NotificationManager.IMPORTANCE_LOW);
			ConnectionChannel.setShowBadge(false);
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(ConnectionChannel);

			// The sound is addressed through an android.resource URI built from the package name
			// and the raw resource ID.
			Uri SoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);
			NotificationChannel AlarmChannel = new NotificationChannel("SWANMOBILE_ALARM_CHANNEL_ID",
					mContext.getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH);
			AlarmChannel.setShowBadge(false);
			AlarmChannel.enableVibration(true);
			AlarmChannel.enableLights(true);
			AlarmChannel.setLightColor(Color.RED);

			// Alarm usage routes the sound through the alarm audio stream rather than the
			// notification stream.
			AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
			AlarmChannel.setSound(SoundUri, attributes);
			manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(AlarmChannel);
			
			// The same settings are reused for the high alarm channel, with a different sound and
			// channel ID. Android keeps the sound of a channel that already exists, so a changed
			// sound needs a new ID.
			SoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.major_alarm);
			AlarmChannel = new NotificationChannel("SWANMOBILE_HIGH_ALARM_CHANNEL_ID",
					mContext.getString(R.string.high_alarm_channel_name), NotificationManager.IMPORTANCE_HIGH);
			AlarmChannel.setShowBadge(false);
			AlarmChannel.enableVibration(true);
			AlarmChannel.enableLights(true);
			AlarmChannel.setLightColor(Color.RED);

			attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
					.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
			
			AlarmChannel.setSound(SoundUri, attributes);
			manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(AlarmChannel);
		}
	}

}
