/*
 * Overlay view that inflates a control bar, attaches itself to the bottom of an anchor ViewGroup
 * when shown, and detaches after DEFAULT_TIMEOUT without input. All timing goes through one
 * Handler: FADE_OUT hides the bar, and SHOW_PROGRESS refreshes the seek bar and times on each
 * second of playback while the bar is shown, playing and not being dragged. The buttons exist only
 * after setAnchorView, show does nothing until both an anchor and a player are set, and release
 * makes every later show and message a no-op.
 */
package com.peldevik.video;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldevik.R;

import java.util.Locale;

/**
 * Playback controls shown over the anchor view for a few seconds: play/pause, rewind, fast
 * forward, full screen and a progress bar with the times. It drives the player through
 * MediaPlayerControl.
 */
public class VideoControllerView extends FrameLayout {

	private static final int DEFAULT_TIMEOUT = 3000;
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	private static final int REWIND_MS = 5000;
	private static final int FAST_FORWARD_MS = 15000;

	private MediaPlayerControl player;
	private ViewGroup anchor;
	private ImageButton pauseButton, fullscreenButton;
	private SeekBar progress;
	private TextView endTime, currentTime;
	/**
	 * showing tells whether this view is inside the anchor, dragging pauses refreshes while the
	 * user moves the thumb, and released blocks all further work.
	 */
	private boolean showing, dragging, released;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages queued before release, or before a player is set, are dropped here.
			if (released || player == null)
				return;
			if (msg.what == FADE_OUT) {
				hide();
			} else if (msg.what == SHOW_PROGRESS) {
				int position = setProgress();
				if (!dragging && showing && player.isPlaying())
					sendEmptyMessageDelayed(SHOW_PROGRESS, 1000 - (position % 1000));
			}
		}
	};

	public VideoControllerView(Context context) {
		super(context);
	}

	public void setMediaPlayer(MediaPlayerControl player) {
		this.player = player;
		updatePausePlay();
		updateFullScreen();
	}

	public void setAnchorView(ViewGroup view) {
		anchor = view;
		// Existing children are removed first, so calling setAnchorView again does not stack a
		// second control bar.
		removeAllViews();
		View root = LayoutInflater.from(getContext()).inflate(R.layout.media_controller, this, false);
		addView(root);

		pauseButton = (ImageButton) root.findViewById(R.id.pause);
		pauseButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (player.isPlaying())
					player.pause();
				else
					player.start();
				updatePausePlay();
				show();
			}
		});
		fullscreenButton = (ImageButton) root.findViewById(R.id.fullscreen);
		fullscreenButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				player.toggleFullScreen();
				updateFullScreen();
				show();
			}
		});
		root.findViewById(R.id.rew).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (player.canSeekBackward())
					player.seekTo(Math.max(player.getCurrentPosition() - REWIND_MS, 0));
				setProgress();
				show();
			}
		});
		root.findViewById(R.id.ffwd).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (player.canSeekForward())
					player.seekTo(Math.min(player.getCurrentPosition() + FAST_FORWARD_MS, player.getDuration()));
				setProgress();
				show();
			}
		});
		progress = (SeekBar) root.findViewById(R.id.mediacontroller_progress);
		// The bar runs from 0 to 1000, so progress is in thousandths of the duration whatever the
		// clip's length.
		progress.setMax(1000);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar bar) {
				dragging = true;
				handler.removeMessages(SHOW_PROGRESS);
			}

			public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
				if (fromUser) {
					// Long arithmetic avoids int overflow on long clips; for example, value 250 on
					// a 200000 ms clip seeks to 50000 ms.
					int position = (int) ((long) player.getDuration() * value / 1000);
					player.seekTo(position);
					currentTime.setText(stringForTime(position));
				}
			}

			public void onStopTrackingTouch(SeekBar bar) {
				dragging = false;
				// show restarts the SHOW_PROGRESS loop that onStartTrackingTouch removed, and
				// moves the fade out by another DEFAULT_TIMEOUT.
				show();
			}
		});
		currentTime = (TextView) root.findViewById(R.id.time_current);
		endTime = (TextView) root.findViewById(R.id.time);
		updatePausePlay();
		updateFullScreen();
	}

	public void show() {
		if (released || anchor == null || player == null)
			return;
		if (!showing) {
			// Added only once while the bar is shown, because adding a view that already has a
			// parent throws an exception.
			anchor.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
			showing = true;
		}
		setProgress();
		updatePausePlay();
		updateFullScreen();
		handler.sendEmptyMessage(SHOW_PROGRESS);
		// Removing before sending replaces any pending fade, so each show call restarts the full
		// timeout.
		handler.removeMessages(FADE_OUT);
		handler.sendEmptyMessageDelayed(FADE_OUT, DEFAULT_TIMEOUT);
	}

	private void hide() {
		if (showing && anchor != null)
			anchor.removeView(this);
		showing = false;
		handler.removeMessages(SHOW_PROGRESS);
	}

	/**
	 * Hides the controls and stops every pending update; the controller does nothing afterwards.
	 */
	public void release() {
		hide();
		released = true;
		handler.removeCallbacksAndMessages(null);
	}

	private int setProgress() {
		// While dragging, the user owns the thumb and the time text, so nothing is overwritten.
		if (player == null || progress == null || dragging)
			return 0;
		int position = player.getCurrentPosition();
		int duration = player.getDuration();
		// A duration of 0 or less leaves the thumb where it is and avoids a division by zero; for
		// example, 30000 of 120000 ms gives 250.
		if (duration > 0)
			progress.setProgress((int) (1000L * position / duration));
		// A buffer percentage from 0 to 100, times 10, fits the 0 to 1000 scale.
		progress.setSecondaryProgress(player.getBufferPercentage() * 10);
		endTime.setText(stringForTime(duration));
		currentTime.setText(stringForTime(position));
		return position;
	}

	/**
	 * Truncates to whole seconds and shows hours only from one hour up: 3725000 ms gives 1:02:05,
	 * and 65000 ms gives 01:05.
	 */
	private static String stringForTime(int ms) {
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	private void updatePausePlay() {
		if (pauseButton != null && player != null)
			pauseButton.setImageResource(player.isPlaying() ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
	}

	private void updateFullScreen() {
		if (fullscreenButton != null && player != null)
			fullscreenButton.setImageResource(player.isFullScreen() ? R.drawable.ic_media_fullscreen_shrink
					: R.drawable.ic_media_fullscreen_stretch);
	}

	/**
	 * Operations the controller calls on the player; positions and durations are in milliseconds.
	 */
	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		boolean isFullScreen();

		void toggleFullScreen();
	}
}
