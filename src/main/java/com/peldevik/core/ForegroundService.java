/*
 * Service that, on each start, moves itself to the foreground with a low-importance notification
 * and sets a static flag that onDestroy clears again. From API 26 the notification builder needs a
 * channel, so one is created first; older releases use the builder without a channel.
 */
package com.peldevik.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.peldevik.R;

/**
 * Keeps the app in the foreground, with a notification, while a run lasts. WorkloadController
 * starts and stops it and reads serviceStarted to tell whether a run is already going on.
 */
public class ForegroundService extends Service {

	/**
	 * Static, so callers read it without binding. It is true from the first start until onDestroy,
	 * and it resets whenever the process is recreated.
	 */
	public static boolean serviceStarted = false;
	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "com.peldevik.FOREGROUND";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceStarted = true;
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.foreground_service_label), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setContentTitle(getString(R.string.foreground_service_label))
				.setContentText(getString(R.string.foreground_service_started))
				.setSmallIcon(R.drawable.ic_launcher);
		startForeground(NOTIFICATION_ID, builder.build());
		// START_STICKY asks the system to recreate the service after it is killed. onStartCommand
		// then runs again and sets the flag back; the intent is not read, so its value does not
		// matter.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		serviceStarted = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
