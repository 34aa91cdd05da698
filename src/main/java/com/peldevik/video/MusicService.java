/*
 * Started service that plays one audio file on the music stream, looping. It stops itself after
 * the requested number of seconds, or at once if the player cannot be set up. Each new start
 * replaces the previous player and cancels that player's pending stop.
 */
package com.peldevik.video;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays FILE_PATH, looping, for PLAYTIME seconds, then stops itself and releases the player.
 */
public class MusicService extends Service {

	private MediaPlayer player;
	private final Handler handler = new Handler();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int playTime = intent.getIntExtra("PLAYTIME", 0);
		String filePath = intent.getStringExtra("FILE_PATH");
		System.out.println("MusicService playing " + filePath + " for " + playTime + " s");
		// Releasing first also removes the earlier start's delayed stop, so only the newest
		// request's timer can end the service.
		releasePlayer();
		player = new MediaPlayer();
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(filePath);
			player.setLooping(true);
			player.prepare();
			player.start();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			stopSelf();
			return START_NOT_STICKY;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				System.out.println("MusicService played " + filePath);
				stopSelf();
			}
		}, playTime * 1000L);
		return START_NOT_STICKY;
	}

	private void releasePlayer() {
		handler.removeCallbacksAndMessages(null);
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releasePlayer();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
