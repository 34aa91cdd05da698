package com.peldevik.video;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peldevik.R;
import com.peldevik.core.WorkloadController;
import com.peldevik.stats.StatsCollector;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Plays a local file or URL on a SurfaceView. When destroyed, it writes the percentage played to
 * RESULTS_FILE as an XML test entry.
 */
public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback, 
VideoControllerView.MediaPlayerControl {

	// minimum percentage of the video that must have played back when an error occurs
	protected static final int MINIMUM_PERCENT_REQ = 50;
	
	VideoControllerView controller;
	MediaPlayer player;
	SurfaceView videoSurface;
	private int videoPlayBackTime = 0;
	private String filepath = null;
	int DELAY = 5;
	
	int defTimeOut = 0;
	
	// the following will be used to record how much of the video played before an error
	private int currentPlaybackPosition = 0;
	private int videoLength = 0;
	private String resultsFile = null; // results will be written to this file
	
	// we will calculate how long it takes for the video to start playing.
	private long startTimeInMillis = 0; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		
		// keep the screen turned on during the entire video playback, not just when it's playing.
		Window w = getWindow();  
        w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		
		System.out.println("videoPlayerActivity oncreate");

		((TextView)findViewById(R.id.app_title)).setText(getString(R.string.app_name) + " | " + getString(R.string.video_playback));
		
		// A missing PLAYTIME extra yields 20 seconds. An explicit 0 keeps 0, which skips the stop
		// timer below.
		if(getIntent().getIntExtra("PLAYTIME", 20)!=0)
		{
			videoPlayBackTime = getIntent().getIntExtra("PLAYTIME", 20);
		}
		
		if(getIntent().getStringExtra("FILE_PATH")!=null)
		{
			filepath = getIntent().getStringExtra("FILE_PATH");

			// The scheme makes Uri.parse treat a bare path as a local file.
			filepath = "file://" + filepath;
			System.out.println("filepath = " + filepath);
		}
		
        // This is read after FILE_PATH, so a URL wins when both extras are present.
        if(getIntent().getStringExtra("URL")!=null)
        {
                filepath = getIntent().getStringExtra("URL");
                System.out.println("url = " + filepath);
        }

        // file name to put the results
        if(resultsFile == null)
        {
			resultsFile = getIntent().getStringExtra("RESULTS_FILE");
		}
		
		
		videoSurface = (SurfaceView)findViewById(R.id.videoSurface);
		SurfaceHolder videoHolder = videoSurface.getHolder();
		// Preparation waits for surfaceCreated so that the display is attached before the video is
		// prepared.
		videoHolder.addCallback(this);
		player = new MediaPlayer();
		controller = new VideoControllerView(this);
		
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(this, Uri.parse(filepath));
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mediaPlayer) {
					System.out.println("starting player");
					// we want to calculate how long it takes for the video to start playing,
					// so this is where we start the timer.
					startTimeInMillis = System.currentTimeMillis();
					controller.setMediaPlayer(VideoPlayerActivity.this);
					controller.setAnchorView((FrameLayout)findViewById(R.id.videoSurfaceContainer));
					player.start();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mediaPlayer) {
					System.out.println("mediaplayer onCompletion");
					
					controller.release();
					player.release();			
					player = null;
										
					setResult(RESULT_OK);
	                finish();
				}
			});
			
			player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer mp, int what, int extra) {
		     		    System.out.println("inside onErrorListuener, what " + what + " extra " + extra);
		     		    	
		     		    	// Against the fixed length of 120000 ms, a position of 60000 gives 50,
		     		    	// which meets MINIMUM_PERCENT_REQ and sets result 222. A position of
		     		    	// 30000 gives 25 and sets result 111.
		     		    	int percentAtCompletion = (int)((double)currentPlaybackPosition / videoLength * 100);
		     		    	if(percentAtCompletion >= MINIMUM_PERCENT_REQ)
		     		    	{
		     		    		setResult(222);
		     		    	}
		     		    	else
		     		    	{
		     		    		StatsCollector.getInstance().collectErrorStats("Video playback failed due to insufficient buffering");
		     		    		setResult(111);
		     		    	}
		     		    	
							// This stat is recorded in addition to the result chosen above.
							if (extra == MediaPlayer.MEDIA_ERROR_IO) // file or network related error
								{
									WorkloadController.workloadErrorDescription = "File or network related error";
									StatsCollector.getInstance().collectErrorStats("Video playback failed due to file or network related error");
								}
		     		    	
		                    finish();
      		    	// Returning true tells MediaPlayer the error was handled, so the completion
      		    	// listener does not replace the result set above with RESULT_OK.
      		    	return true;
                    }
			});
			player.setLooping(false);
			
			player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

				@Override
				public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
						// store currently played position so that we can determine how much of the video was played before an error
						currentPlaybackPosition = player.getCurrentPosition();
						System.out.println("onBufferingUpdate, percent = " + percent + ", currentPlaybackPosition = " + currentPlaybackPosition);
						// startTimeInMillis is nonzero only from onPrepared until the first update
						// with a positive position, so the startup time is printed once.
						if(currentPlaybackPosition > 0 && startTimeInMillis != 0)
						{
							// get the curernt time
							long currentTimeInMillis = System.currentTimeMillis();
							
							// video playback has started, so
							// calculate time it takes from the start of the timer to start playing
							long total = currentTimeInMillis - startTimeInMillis; 
							// set the start time to 0 to indicate we have stopped logging the playback time
							startTimeInMillis = 0;
							System.out.println("Playback started after " + total/1000.0 + " seconds");
						}
				}
			});
			
			// Percentages are always measured against this fixed two-minute length, not the
			// player's reported duration.
			videoLength = 120 * 1000;
			if(videoPlayBackTime > 0)
			{
				Handler delayhandler = new Handler();
				delayhandler.postDelayed(new Runnable(){
					
					@Override
					public void run()
					{
						System.out.println("mediaplayer after " + videoPlayBackTime);
						// The completion listener may already have released and cleared the
						// player.
						if (player != null)
						{
							if(player.isPlaying())
							{
								player.pause();
								player.stop();
							}
						}
						setResult(RESULT_OK);
		                finish();
					}
				}, videoPlayBackTime*1000);
			}						
		} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
			// A source that cannot be opened fails the use case; the player is never prepared.
			e.printStackTrace();
			setResult(111);
			finish();
		}
		
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		System.out.println("VideoPlayerActivity onStop");
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		System.out.println("VideoPlayerActivity onStart");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		System.out.println("VideoPlayerActivity onDestroy");
		System.out.println("mediaplayer stop");
		// player is null when onCompletion has already released both it and the controller.
		if (player != null)
		{
				controller.release();
				player.release();			
				player = null;
		}
		
		//write the results out if videoLength is not 0.
		if(videoLength != 0)
		{
			// percentAtCompletion will contain how much (in percent) of the video played before it ended
			int percentAtCompletion = (int)((double)currentPlaybackPosition / videoLength * 100);
			// The score uses the position from the last buffering update, so playback after that
			// update is not counted.
			System.out.println("percentAtCompletion " + percentAtCompletion + " (okay in airplane mode, but not in connected)");
		
			// write the results
			String resultsAsXml = "\n<test>\n\t" +
					"<name>Video Playback</name>\n\t" +
					"<score>" + percentAtCompletion + "</score>\n\t" +
					"<units>Percent</units>\n" +
					"</test>";
			
		    try {
	            // FileWriter replaces any existing content of resultsFile with this single entry.
	            Writer output = new BufferedWriter(new FileWriter(resultsFile));
	            output.write(resultsAsXml);
	            output.flush();
	            output.close();
	        } catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event) { 
		controller.show(); 
		// Returning false leaves the touch unconsumed after the controls are shown.
		return false; 
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		player.setDisplay(surfaceholder);
		System.out.println("surfaceCreated");
		// prepareAsync returns immediately, and onPrepared starts playback once the player is
		// ready.
		player.prepareAsync();
		System.out.println("after prepareAsync");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public void pause() {
		System.out.println("mediaplayer paused");
		player.pause();
	}

	@Override
	public void seekTo(int i) {
		System.out.println("mediaplayer seek");
		player.seekTo(i);
	}

	@Override
	public void start() {	
		player.start();
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		// This always reports 0 to the controller, whatever the buffering listener receives.
		return 0;
	}

	@Override
	public boolean isFullScreen() {
		return false;
	}

	@Override
	public void toggleFullScreen() {
		
	}
	
}
