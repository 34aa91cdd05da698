/*
 * Reads a play time and file path from the launching intent and passes both to MusicService
 * through startService. It then reports RESULT_OK and finishes at once, so playback runs in the
 * service.
 */
package com.peldevik.video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceView;

import com.peldevik.R;

public class MusicPlayerActivity extends Activity {
		
	VideoControllerView controller;
	MediaPlayer player;
	SurfaceView videoSurface;
	private int videoPlayBackTime = 0;
	private String filepath = null;
	int DELAY = 5;
	
	int defTimeOut = 0;
	boolean isAudio = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);		
		
		System.out.println("MusicPlayerActivity oncreate");
				
		// A missing PLAYTIME extra reads as 20, so it is copied; an explicit 0 leaves
		// videoPlayBackTime at 0.
		if(getIntent().getIntExtra("PLAYTIME", 20)!=0)
		{
			videoPlayBackTime = getIntent().getIntExtra("PLAYTIME", 20);
		}
		
		if(getIntent().getStringExtra("FILE_PATH")!=null)
		{
			filepath = getIntent().getStringExtra("FILE_PATH");
			// The check is case-sensitive, so "song.MP3" gives false.
			isAudio = filepath.endsWith(".mp3");
			System.out.println("filepath = " + filepath + " isAudio? " + isAudio);
		}
		
		// playback itself is handed over to MusicService
		Intent myIntent = new Intent(); 
		myIntent.setClass(this, MusicService.class); 
		myIntent.putExtra("PLAYTIME", videoPlayBackTime); 
    	// Without a FILE_PATH extra, filepath stays null and null is forwarded.
    	myIntent.putExtra("FILE_PATH", filepath); 
    	startService(myIntent);
    	
		setResult(RESULT_OK);
	    finish();
	}
}
