/*
 * Builds the benchmark home screen: a logo and title, two buttons for choosing airplane or network
 * mode, a seek bar for test length and a start button, all laid out in code from the display size.
 * It also shows battery level and charging state, fed by a broadcast receiver. Choices are kept in
 * static fields of PeldeVik (networkOff, RUNDOWN_ITERATION_COUNT), and the start button's handler
 * reads them with the battery fields. onCreateView builds the views and registers the receiver.
 * Each onResume then attaches the start handler, which checks battery, network or airplane state
 * before launching WorkloadController. Intent extras can drive the screen by posting delayed
 * clicks.
 */
package com.peldevik.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevik.PeldeVik;
import com.peldevik.R;
import com.peldevik.core.DataBaseHelper;
import com.peldevik.core.WorkloadController;
import com.peldevik.stats.StatsCollector;

import java.util.ArrayList;
import java.util.List;

public class FirstScreenFragment_lightUI extends Fragment {

	private ImageButton btnAirplane;
	private ImageButton btnNetwork;
	/**
	 * Longest span, in milliseconds, allowed between the first and the last tap of the
	 * developer-mode tap sequence.
	 */
	private final long TAP_SEQUENCE_INTERVAL = 1000;//millisecond
	private SeekBar seekBar;
	private DataBaseHelper dbHelper = null;
	private SQLiteDatabase dbRetrieve = null;
	/**
	 * Written by PowerConnectionReceiver and read by the start check and onResume. It is reset to
	 * 0 in each onCreateView, so until a battery broadcast arrives it reads 0, which is below any
	 * positive threshold.
	 */
	public static float batteryPercentage;
	private String TAG = "FirstScreenFragment";
	private ImageButton startBenchmark;
	private TextView tvBatteryStatus;
	/**
	 * Timestamps of the current tap run. The touch listener never appends beyond five entries.
	 */
	private List<Long> clickTimes = new ArrayList<Long>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any view exists, but needs an attached activity because it takes the
		// application context from getActivity().
		getIPaddressAndPhoneNumber();
	}

	/**
	 * Created and registered in onCreateView and unregistered in onDestroy. The null check there
	 * covers a fragment destroyed before its view was ever built.
	 */
	private BroadcastReceiver mReceiver = null;
	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		batteryPercentage = 0;
		System.out.println("onCreateView of FirstScreenFragment, before inflate");
		// Memory is sampled just before and just after inflation, so the two samples bracket the
		// cost of inflating the layout.
		StatsCollector.getInstance().collectMemStats();
		
		final View mView = inflater.inflate(R.layout.benchmark_home_screen, null);
		System.out.println("onCreateView of FirstScreenFragment, after inflate");
		StatsCollector.getInstance().collectMemStats();
		
		tvBatteryStatus = (TextView) mView.findViewById(R.id.battery_status);

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering for it makes the receiver
		// get the current battery state soon after registration rather than only at the next
		// change.
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		
		mReceiver = new PowerConnectionReceiver();
		getActivity().registerReceiver(mReceiver, ifilter);
		
		Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		// Full display height in pixels, including areas the app does not draw in; the action-bar
		// allowance below is taken off before layout.
		int h = displaySize.y;
		
		int w = displaySize.x;
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(mDisplayMetrics);
		
		//reduce height by 0.75 inch
		int actionBarHeight = (int)(0.75 * mDisplayMetrics.ydpi);
		
		System.out.println("view h = " + h + " display.y = " + displaySize.y + " w = " + w + " density = " + mDisplayMetrics.density + " actionBarHeight = " + actionBarHeight);
		// Usable height is the display height minus 0.75 inch, converted to pixels with the
		// vertical dpi. For example, h = 1920 and ydpi = 320 give actionBarHeight = 240, so
		// createMidFrame gets h = 1680.
		createMidFrame(mView, h - actionBarHeight, w);

		//five taps within a second anywhere on the screen enable the secret developer mode.
		mView.setOnTouchListener(new OnTouchListener() {
           
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every MotionEvent that reaches this listener counts as a tap, whatever its
                // action.
                int REQUIRED_TAP_COUNT = 5;
           
                Long thisClick = System.currentTimeMillis();
           
                // A full list is never appended to, but it never stays full, because a fifth entry
                // inside the interval clears it below. Taps at 0, 200, 400, 600 and 800 ms fill it
                // with a span of 800 ms and activate the mode.
                if (clickTimes.size() < REQUIRED_TAP_COUNT) {
                    clickTimes.add(thisClick);
                }
               
                System.out.println("clickTimes : " + clickTimes.toString());
            	// Newest minus oldest timestamp. A lone first tap has a span of 0, passes this
            	// test and simply waits for more taps.
            	if (clickTimes.get(clickTimes.size() - 1) - clickTimes.get(0) < TAP_SEQUENCE_INTERVAL) {
                    if (clickTimes.size() == REQUIRED_TAP_COUNT) {
                    	 System.out.println("Developer mode activated");
                         Toast.makeText(getActivity(), getString(R.string.developer_mode_activated), Toast.LENGTH_SHORT).show();
                         // Global flag shared through PeldeVik. Nothing on this screen resets it.
                         PeldeVik.developerModeActivated = true;  
                         
                        // Clearing starts a fresh run. The developer tab is added only when the
                        // action bar holds exactly three tabs, so activating again never adds a
                        // second one. The cast requires the hosting activity to implement
                        // ActionBar.TabListener.
                        clickTimes.clear();
                        //add the developer tab if it is not shown yet
                    	if (getActivity().getActionBar().getTabCount() == 3)
                    		getActivity().getActionBar().addTab(
                    				getActivity().getActionBar().newTab().setText(R.string.tab_4)
                    				.setTabListener(((ActionBar.TabListener) getActivity()))
                    				.setTag(3));                   
                    }
            	} else if (clickTimes.size() > 1) {
            		// The run took too long, for example taps at 0, 300, 700 and 1100 ms. The span
            		// reaches 1100, so the list restarts as [1100].
            		clickTimes.clear();
            		clickTimes.add(thisClick); //start the tap sequence again, this tap being the 1st one
            	}
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
	     
		return mView;
	}

	/**
	 * Creates the top and middle portions of the home screen.
	 * 
	 * @param v
	 *            view
	 * @param h
	 *            the usable height of the screen.
	 * @param w
	 *            the width of the application window.
	 */

	public void createMidFrame(final View v, int h,
			int w) {
		DisplayMetrics mDisplayMetrics2 = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(mDisplayMetrics2);
		
		// Stroke width of 2.5 dp in pixels; density 2.0 gives 5 px.
		final float lineWidth = (float) (2.5*mDisplayMetrics2.density);
		System.out.println("createMidFrame : h = " + h + " w = " + w);
		StatsCollector.getInstance().collectMemStats();
		// Highlight colour for the label of the selected mode. The other label is set to grey when
		// the mode changes.
		final int color = Color.parseColor("#0489B1");
		final Paint paint = new Paint() {
			{
				setDither(true); // set the dither to true
				setStyle(Paint.Style.STROKE); // set to STROKE
				setStrokeCap(Paint.Cap.ROUND); // set the paint cap to
																// round, end of the line.

				setStrokeJoin(Paint.Join.ROUND); // set the join to round
																	// join

				setColor(Color.RED);
				setStrokeWidth(lineWidth); // set the width
				setAntiAlias(true); // remove the aliases
			}
		};
		RelativeLayout rl = (RelativeLayout) v
				.findViewById(R.id.top_frame);

		final ImageView watch = new ImageView(getActivity());
		// The logo is sized from the width alone. With w = 1080 it is 118 px wide and 243 px tall.
		RelativeLayout.LayoutParams LogoLayoutParam = new RelativeLayout.LayoutParams(
				(int) (w * .11), (int) (w*0.225));
		watch.setLayoutParams(LogoLayoutParam);
		watch.setScaleType(ScaleType.FIT_XY);
		watch.setX((float) (w * 0.2));
		watch.setY((float) (h * 0.1));
		
		// View.setBackground exists only from API 16. Older devices take the background by
		// resource id, with a different drawable and no downsampling.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			watch.setBackground(new BitmapDrawable(getResources(), scaleBitmapResource(R.drawable.battery, 2)));
		}
		else {
			watch.setBackgroundResource(R.drawable.peldevik_top_frame);
		}
	
		
		System.out.println("after peldevik_top_frame scaled bitmap creation");
		StatsCollector.getInstance().collectMemStats();
		rl.addView(watch);

		final TextView appName = new TextView(getActivity());
		String appNameString = "PeldeVik\nfor Android";
		appName.setText(appNameString);
		appName.setTextSize(30);
		appName.setX((float) (w * .35));
		appName.setY((float) (h * .1));

		rl.addView(appName);
		// From here on, rl is the middle frame. ll1 will hold the mode buttons and the connector
		// drawing, and ll2 will hold their labels.
		rl = (RelativeLayout) v.findViewById(R.id.mid_frame);
		RelativeLayout ll1 = new RelativeLayout(getActivity());
		LayoutParams rrl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ll1.setLayoutParams(rrl);

		btnAirplane = new ImageButton(getActivity());
		LinearLayout.LayoutParams
				LV1 = new LinearLayout.LayoutParams(
						h / 10, h / 10);
		btnAirplane.setX((int) (w * .3));
		btnAirplane.setScaleType(ScaleType.CENTER_INSIDE);
		btnAirplane.setLayoutParams(LV1);
		// The initial icons follow the current PeldeVik.networkOff, so a rebuilt screen shows the
		// mode already chosen.
		BitmapDrawable drawable = (new BitmapDrawable(getResources(), scaleBitmapResource(PeldeVik.networkOff ? R.drawable.airplane_mode_enabled : R.drawable.airplane_mode_disabled, 2)));
		btnAirplane.setBackgroundDrawable(drawable);

		ll1.addView(btnAirplane);
		
		btnNetwork = new ImageButton(getActivity());
		LinearLayout.LayoutParams
				LV2 = new LinearLayout.LayoutParams(
						h / 10, h / 10);
		btnNetwork.setX((int) (w * .6));
		btnNetwork.setScaleType(ScaleType.CENTER_INSIDE);
		btnNetwork.setLayoutParams(LV2);

		drawable = (new BitmapDrawable(getResources(), scaleBitmapResource(PeldeVik.networkOff ? R.drawable.network_mode_disabled : R.drawable.network_mode_enabled, 2)));
		btnNetwork.setBackgroundDrawable(drawable);
		
		RelativeLayout ll2 = new RelativeLayout(getActivity());
		rrl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ll2.setLayoutParams(rrl);

		TextView airplaneText = new TextView(getActivity());
		airplaneText.setText(R.string.airplane);
		RelativeLayout.LayoutParams
				LV3 = new RelativeLayout.LayoutParams(
						(int) (w * .1 + h / 10), LayoutParams.WRAP_CONTENT);
		airplaneText.setLayoutParams(LV3);
		airplaneText.setGravity(Gravity.CENTER_HORIZONTAL);
		airplaneText.setX((int) (w * .25));
		ll2.addView(airplaneText);

		TextView networkText = new TextView(getActivity());
		networkText.setText(R.string.wifi_cellular);
		RelativeLayout.LayoutParams
		LV4 = new RelativeLayout.LayoutParams(
				(int) (w * .1 + h / 10), LayoutParams.WRAP_CONTENT);
		networkText.setLayoutParams(LV4);
		networkText.setGravity(Gravity.CENTER_HORIZONTAL);
		// Uses the same offset as the airplane label: 0.05w left of the network button at 0.6w.
		networkText.setX((int) (w * .55));
		ll2.addView(networkText);

		TextView tvDurationSelect = new TextView(getActivity());
		tvDurationSelect.setText(R.string.select_test_duration);
		RelativeLayout.LayoutParams
		LV5 = new RelativeLayout.LayoutParams(
				(int) (w * .3 + h / 10), LayoutParams.WRAP_CONTENT);
		tvDurationSelect.setLayoutParams(LV5);
		tvDurationSelect.setGravity(Gravity.CENTER_HORIZONTAL);
		tvDurationSelect.setX((int) (w * .3));
		tvDurationSelect.setY((int) (h * 0.24));

		rl.addView(tvDurationSelect);
		
		// Shared vertical anchor. The seek bar container sits at seekY, the value text 0.11h below
		// it, and CustomView uses the same 0.25h for its arcs.
		final float seekY = (float) (h * 0.25);
		
		seekBar = new SeekBar(getActivity());
		RelativeLayout.LayoutParams llSeekBar = new RelativeLayout.LayoutParams(
				(int) (w * .3 + h / 10), LayoutParams.WRAP_CONTENT);
		llSeekBar.addRule(RelativeLayout.CENTER_VERTICAL);
		Drawable thumb = getResources().getDrawable(R.drawable.slider);
		Bitmap originalBitmapR = BitmapFactory.decodeResource(getResources(), R.drawable.slider);
		// The slider drawable is decoded again and scaled to a square thumb h/20 on a side (84 px
		// for h = 1680). It replaces the drawable loaded on the line before.
		Bitmap thumbBitmap = Bitmap.createScaledBitmap(originalBitmapR, h / 20, h / 20, false);
		thumb = new BitmapDrawable(getResources(), thumbBitmap);
		seekBar.setThumb(thumb);
		System.out.println("minwidth " + thumb.getMinimumWidth() + " intrinsic " + thumb.getIntrinsicWidth());		
		Drawable progressDrawable = getResources().getDrawable(R.drawable.progress);
		seekBar.setProgressDrawable(progressDrawable);
		seekBar.setLayoutParams(llSeekBar);
		seekBar.setMinimumHeight((int) (h * .05));
		seekBar.setX((float) (w * .3));
		// Progress runs from 0 to 6, one step per entry of userSelectableIterations, so progress
		// is used directly as an index.
		seekBar.setMax(userSelectableIterations.length - 1);
		seekBar.setPadding(0, 0, 0, 0);

		seekBar.setThumbOffset(0);

		RelativeLayout llsb = new RelativeLayout(getActivity());
		rrl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, h / 10);

		llsb.setLayoutParams(rrl);

		llsb.setY(seekY);

		llsb.addView(seekBar);

		
		
		ll1.setY(0);
		
		// The buttons are h/10 tall and start at y = 0, so labels placed at 0.11h leave a gap of
		// 0.01h below them.
		ll2.setY((float) (h * .11));

		rl.addView(ll1);

		rl.addView(ll2);

		rl.addView(llsb);
		final TextView tvSeekValue = new TextView(getActivity());
		tvSeekValue.setText(R.string.default_test_duration_text);
		tvSeekValue.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tvSeekValue.setY((float) (seekY + 0.11*h));
		tvSeekValue.setGravity(Gravity.CENTER_HORIZONTAL);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    // text alignment is available from API 17 on
			tvSeekValue.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		  }
		rl.addView(tvSeekValue);
		
		ll1.addView(btnNetwork);
		
		CustomView t = new CustomView(getActivity());
		// CustomView receives the same w, h and density, so its lines line up with the button
		// positions computed here.
		t.setParams(w, h, mDisplayMetrics2.density);

		ll1.addView(t);

		startBenchmark = new ImageButton(getActivity());
		RelativeLayout.LayoutParams startBenchmarkLayoutParam = new RelativeLayout.LayoutParams(
				h / 10, h / 10);		
		startBenchmarkLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		startBenchmark.setY((float) (h * 0.45));
		startBenchmark.setScaleType(ScaleType.CENTER_INSIDE);

		startBenchmark.setLayoutParams(startBenchmarkLayoutParam);
		startBenchmark.setBackgroundDrawable(new BitmapDrawable(getResources(), scaleBitmapResource(R.drawable.peldevik_run_button, 2)));
		rl.addView(startBenchmark);

		rl = (RelativeLayout) v.findViewById(R.id.bot_frame);

		/**
		 * highlight the text of the currently selected mode, network or airplane.
		 */
		System.out.println("airplane : width " + btnAirplane.getWidth() + " y: " + btnAirplane.getY());

		// Highlights the label of the mode that is current when the screen is built.
		if (PeldeVik.networkOff)
			airplaneText.setTextColor(color);
		else
			networkText.setTextColor(color);
		/**
		 * Set onClickListener on the airplane mode button.
		 */
		btnAirplane.setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {
				System.out.println("networkOff : " + PeldeVik.networkOff);
				// Acts only on a change of mode; tapping the mode already selected does nothing.
				// These handlers set icons by resource id, without the downsampling used when the
				// screen is built.
				if (!PeldeVik.networkOff) {
					PeldeVik.networkOff = true;
					btnAirplane.setBackgroundResource(R.drawable.airplane_mode_enabled);
					btnNetwork.setBackgroundResource(R.drawable.network_mode_disabled);
					airplaneText.setTextColor(color);
					networkText.setTextColor(Color.GRAY);
				}
			}
		});
		/**
		 * Set onClickListener on the network mode button.
		 */
		btnNetwork.setOnClickListener(new OnClickListener() {
			public void onClick(View paramView) {
				System.out.println("networkOff : " + PeldeVik.networkOff);
				if (PeldeVik.networkOff) {
					PeldeVik.networkOff = false;
					btnAirplane.setBackgroundResource(R.drawable.airplane_mode_disabled);
					btnNetwork.setBackgroundResource(R.drawable.network_mode_enabled);
					networkText.setTextColor(color);
					airplaneText.setTextColor(Color.GRAY);
				}
			}
		});
		
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The secondary progress marks the position where the user last released the
				// thumb.
				seekBar.setSecondaryProgress(seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Keeps the index within the array even if progress exceeds its last index.
				int iterCount = userSelectableIterations[progress < userSelectableIterations.length ? progress : userSelectableIterations.length - 1];
				// Duration in hours is iterations times bucketDuration seconds divided by 3600. If
				// bucketDuration were 900, then 10 iterations would give 2.5 h, so hh = 2, mm = 30
				// and the text reads "2:30".
				double hrs = (iterCount * (PeldeVik.bucketDuration / 3600.0));
				int hh = (int) Math.floor(hrs);
				int mm = (int) ((hrs - Math.floor(hrs)) * 60);
				
				String time = getString(R.string.test_duration) + ": " + hh + ":" + (mm == 0 ? "00" :  mm) + " " + getString(R.string.hours);
				// At progress 0 the default text is shown, but the iteration count is still set
				// from the first entry (7).
				if (progress == 0)
					time = getString(R.string.default_test_duration_text);
				//test duration : hh:mm hrs
				tvSeekValue.setText(time);
				PeldeVik.RUNDOWN_ITERATION_COUNT = iterCount;
				System.out.println("progress " + progress + " hrs " + hrs + " hh " + hh + " mm " + mm + " RUNDOWN_ITERATION_COUNT = " + PeldeVik.RUNDOWN_ITERATION_COUNT);
				
				// Called after every progress change, including a change made by the setProgress
				// call at the end of this method or by automation.
				PeldeVik.parseXMLUseCases();

			}
		});
		
		// -1 means no count has been chosen. SeekBar notifies its listener only when the progress
		// actually changes, so setting 0 on a new bar leaves the count at -1 and the default text
		// in place.
		seekBar.setProgress(PeldeVik.RUNDOWN_ITERATION_COUNT == -1 ? 0 : convertIterCountToProgress(PeldeVik.RUNDOWN_ITERATION_COUNT));
	}

	public Bitmap scaleBitmapResource(int resourceId, int sampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inSampleSize 2 halves each dimension, so the bitmap holds a quarter of the pixels; the
		// layout params then stretch it to size.
		opts.inSampleSize = sampleSize;
		Bitmap image = BitmapFactory.decodeResource(getResources(), resourceId, opts);
		
		return image;
	}
	/**
	 * Selectable test lengths in iterations, in ascending order; the seek bar progress is the
	 * index into this array.
	 */
	private int[] userSelectableIterations = {7, 10, 14, 20, 27, 34, 40};
	/**
	 * Counts the entries strictly below iterCount, which gives the index of the first entry >=
	 * iterCount. For example, 20 gives 3, 15 also gives 3 (mapping to 20), and 5 gives 0. Values
	 * above 40 give 7, beyond the bar's max of 6, and SeekBar clamps that to 6.
	 */
	public int convertIterCountToProgress(int iterCount) {
		int progress = 0;
		for (int i = 0 ; i < userSelectableIterations.length ; i++) {
			if (iterCount > userSelectableIterations[i])
				progress++;
		}
		System.out.println("convertIterCountToProgress, iterCount = " + iterCount +" progress = " + progress);
		return progress;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered in onDestroy rather than when the view goes away, so it
		// stays live for as long as the fragment exists.
		if (mReceiver != null)
			getActivity().unregisterReceiver(mReceiver);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Looked up only to log its height. At this point in onResume the view may not have been
		// measured yet.
		View v = getActivity().findViewById(R.id.first_screen);
		Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		Point displaySize = new Point();
		display.getSize(displaySize);
		int h = displaySize.y;
		
		int w = displaySize.x;
		
		System.out.println("onResume FirstScreenFragment, view h = " + v.getHeight());
		tvBatteryStatus.setText("Battery = " + (int) batteryPercentage + "%, Charging = " + isCharging);
		StatsCollector.getInstance().collectMemStats();
		// Takes one more memory sample five seconds later, once the screen has settled.
		new Handler().postDelayed(new Runnable(){
			
			@Override
			public void run() {
				System.out.println("after 5 seconds : ");
				StatsCollector.getInstance().collectMemStats();
			}
		}, 5000);
		// Attached again on each resume, replacing the earlier listener. startBenchmark exists
		// only after onCreateView has run createMidFrame.
		startBenchmark.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Checks run in order. The battery check comes first and is skipped when
				// overrideBatteryStatus is set; it blocks while charging or below the threshold.
				// Network mode then needs a connected network, and airplane mode needs the system
				// setting to be on.
				if (!PeldeVik.overrideBatteryStatus && (isCharging || batteryPercentage < PeldeVik.BENCHMARK_BATTERY_THRESHOLD)) {
					// When charging, the message asks to unplug; otherwise it asks to charge and
					// states the threshold percentage.
					String createMessage = (isCharging) ? getString(R.string.unplug_charger_message) : getString(R.string.charge_device_message) + " " + PeldeVik.BENCHMARK_BATTERY_THRESHOLD + "%";
					AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
					alertbox.setTitle(getActivity().getString(R.string.app_name));

					alertbox.setMessage(createMessage);
					alertbox.setNeutralButton("Ok",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
								}
							})
							.show();
				} else {
					// The use cases are parsed once the battery check passes, before the network
					// and airplane checks and whether or not they then show a dialog.
					PeldeVik.parseXMLUseCases();
					if (!PeldeVik.networkOff && !isNetworkConnected()) {
						AlertDialog.Builder alertbox = new AlertDialog.Builder(
								getActivity());
						alertbox.setTitle(getActivity().getString(R.string.app_name));

						alertbox.setMessage(getString(R.string.check_your_network_message));
						alertbox.setNeutralButton("Ok",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										arg0.dismiss();
									}
								}).show();
					} else if (PeldeVik.networkOff && !isAirplaneMode()) {
						AlertDialog.Builder alertbox = new AlertDialog.Builder(
								getActivity());
						alertbox.setTitle(getActivity().getString(R.string.app_name));
						alertbox.setMessage(getString(R.string.turn_on_airplane_mode_message));
						alertbox.setNeutralButton("Ok",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										arg0.dismiss();
									}
								}).show();
					} else {
						Log.v(TAG, "starting startWorkloadController");

							Intent startWorkloadController = new Intent();
							startWorkloadController
									.setClass(getActivity(), WorkloadController.class);
							// The host activity is finished once the controller starts, so Back
							// does not return to this screen.
							startActivity(startWorkloadController);
							getActivity().finish();
					}
				}
			}

		});
		
		// Automation is tried on each resume until it succeeds once. After that the flag stays
		// true, so the delayed clicks are not scheduled again.
		if (!automationMode)
			automationMode = automatedTestSelect();
	}

	/**
	 * To find out whether network connection exists on the device or not.
	 * 
	 * @return true if network connection exists. false if network connection is
	 *         not existing on the device.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as not
		// connected here.
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
			System.out.println("network connected");
			return true;
		} else {
			System.out.println("network not connected");
			return false;
		}

	}

	/**
	 * Helper Function to check whether airplane mode is enabled or not.
	 * 
	 * @return true if airplane mode is on, false otherwise.
	 */
	@SuppressWarnings("deprecation")
	public boolean isAirplaneMode() {
		boolean enabled = false;
		int modeOn = 0;
		// From API 17 the airplane setting lives in Settings.Global, and before that in
		// Settings.System. A missing value defaults to 0, meaning off.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			modeOn = Settings.Global.getInt(getActivity()
					.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON,
					0);
		} else {
			modeOn = Settings.System.getInt(getActivity()
					.getContentResolver(), Settings.System.AIRPLANE_MODE_ON,
					0);
		}
		enabled = (modeOn != 0);
		return enabled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 111 from a launched activity runs the start handler as if the button
		// were tapped, checks included.
		if(resultCode == 111) {
			startBenchmark.performClick();
		}
	}

	class PowerConnectionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("in PowerConnectionReceiver, intent : " + intent.getAction());
			if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
				System.out.println("power connected");
			}
			if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
				System.out.println("power disconnected");
			}

			// Status is read only for the log line.
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

			int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

			// Power connected and disconnected intents carry no plug extra, so they yield -1 and
			// leave isCharging unchanged. Only battery-changed intents update it: 0 means
			// unplugged and any other plug type means charging.
			if (chargePlug != -1) //any non-zero plug type means charging
				isCharging = (chargePlug == 0 ? false : true);

			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// Percentage is level divided by scale times 100. Level 45 of 100 gives 45.0, and
			// level 3 of 5 gives 60.0.
			if (level != -1 && scale != -1 && scale != 0) { //avoid Divide by Zero
				batteryPercentage = (((float) level / (float) scale) * 100.0f);
			}

			System.out.println("level = " + level + " scale = " + scale + " percent " + batteryPercentage + " chargePlug= " + chargePlug + " status= " + status + " isCharging? " + isCharging);
			// The cast drops the fraction, so 59.9 is shown as 59.
			tvBatteryStatus.setText(getString(R.string.battery) + " " + (int) batteryPercentage + "% - " + (isCharging ? getString(R.string.charging) : getString(R.string.not_charging)));
		}

	}
	/**
	 * False until a broadcast carrying the plug extra arrives.
	 */
	boolean isCharging;

	/**
	 * Reads the last stored server entry from the local database.
	 */
	private void getIPaddressAndPhoneNumber() {
		// Opens the local database and queries the ServerIP table for its id, phone number and IP
		// columns, then closes the cursor. No cursor value is read, and the finally block closes
		// the database on every path.
		dbHelper = new DataBaseHelper(this.getActivity()
				.getApplicationContext());
		try {
			dbRetrieve = dbHelper.getReadableDatabase();
			Cursor cursor = dbRetrieve.query("ServerIP", new String[] { "_id",
					"PhoneNumber", "IPAddress" }, null, null, null, null, null);
			if (cursor.moveToLast()) {
				dbRetrieve.close();
			}
			cursor.close();
		} catch (SQLException E) {
			Log.e("PeldeVik", "Caught exception");
		} finally {
			if (dbRetrieve != null)
				dbRetrieve.close();
		}
	}
	private boolean automationMode = false;
	/**
	 * Driven by the launching intent's RUN, MODE and ITER string extras; RUN alone turns
	 * automation on.
	 */
	private boolean automatedTestSelect() {
		Log.i("PeldeVik", "Automation mode");
		String r = getActivity().getIntent().getStringExtra("RUN");
		
		final View v = getActivity().findViewById(R.id.first_screen);
		// Without RUN, false is returned and the check runs again on the next resume.
		if (r == null) {
			Log.i("PeldeVik", "Automation mode disabled " + r);
			return false;
		}
		else {
			String s = getActivity().getIntent().getStringExtra("MODE");
			if (s != null) {				
				// MODE is compared without regard to case; values other than Airplane or Network
				// schedule nothing. Each click waits two seconds and happens only if the screen
				// view is still shown.
				if (s.equalsIgnoreCase("Airplane"))
					new Handler().postDelayed(new Runnable() {              
						@Override      
						public void run() {
							if (v.isShown()) {
								btnAirplane.performClick();
							}
							System.out.println("airplane mode clicked");
						}      
					},2000);
				else if (s.equalsIgnoreCase("Network"))
					new Handler().postDelayed(new Runnable() {              
						@Override      
						public void run() {
							if (v.isShown()) {
								btnNetwork.performClick();
							}
							System.out.println("network mode clicked");
						}      
					},2000);
			}
			
			 String iterStr = getActivity().getIntent().getStringExtra("ITER");
			 System.out.println("iter "+iterStr);
			 if (iterStr != null) {
				 final int iter = Integer.parseInt(iterStr);
				 // After four seconds this sets the count, reparses the use cases, and moves the
				 // seek bar to the matching index if the screen is shown. Moving the bar fires
				 // onProgressChanged, which may overwrite the count with the chosen array entry.
				 new Handler().postDelayed(new Runnable() {              
						@Override      
						public void run() {
							PeldeVik.RUNDOWN_ITERATION_COUNT = iter;
							PeldeVik.parseXMLUseCases();
							System.out.println("seekbar clicked for iter " + iter);
							if (v.isShown()) {
								seekBar.setProgress(convertIterCountToProgress(iter));
							}
						}      
					},4000);
			 }
	        // The start press comes 30 seconds in, after the mode click (2 s) and iteration
	        // setting (4 s), and goes through the same battery and network checks as a manual tap.
	        new Handler().postDelayed(new Runnable() {              
				@Override      
				public void run() {
					if (v.isShown()) {
						startBenchmark.performClick();
					}
				}      
			},30000);
	        
	        // Returns true whenever RUN is present, even if MODE and ITER are absent, so the start
	        // press is still scheduled.
	        return true;
		}
	}
	
	/**
	 * Draws the connector around the mode buttons: a line between them and a half circle on each
	 * outer side, reaching down toward the seek bar.
	 */
	public class CustomView extends View {

	      int w, h;
	      float density;
	      public CustomView(Context context) {
	         super(context);
	      }
	      
	      Drawable shape;
	      
	      public void setParams(int w, int h, float density) {
	    	  this.w = w; 
	    	  this.h = h;
	    	  this.density = density;
	      }
	      @Override
	      protected void onDraw(Canvas canvas) {
	         super.onDraw(canvas);
	         final float lineWidth = (float) (2.5*density);
	         System.out.println("canvas w = " + w + " h = " + h + " density = " + density);
	         int color = Color.parseColor("#0489B1");
	 		final Paint myPaint = new Paint() {
	 			{
	 				setDither(true); // set the dither to true
	 				setStyle(Paint.Style.STROKE); // set to STROKE
	 				setStrokeCap(Paint.Cap.ROUND); // set the paint cap to
	 																// round, end of the line.

	 				setStrokeJoin(Paint.Join.ROUND); // set the join to round
	 																	// join

	 				setColor(Color.RED);
	 				setStrokeWidth(lineWidth); // set the width
	 				setAntiAlias(true); // remove the aliases
	 			}
	 		};
	 		float radius = 0;
	 		// The two 0.05h terms cancel, so radius is seekY / 2. With h = 1680, seekY = 420 and
	 		// radius = 210.
	 		float seekY = (float) (h * 0.25);
	 		// Horizontal line at y = 0.05h, from the right edge of the airplane button (0.3w +
	 		// h/10) to the left edge of the network button (0.6w).
	 		canvas.drawLine((float)(w * 0.30 + h / 10), (float)(h * 0.05), (float)(w * 0.6), (float)(h * 0.05), myPaint);
	 		radius = (seekY + (float)(h * 0.05) - (float)(h * 0.05))/2;
		    final RectF oval = new RectF((float)(w * 0.3 - radius), (float)(h * 0.05), (float)(w * 0.3 + radius), (float)(h * 0.05) + seekY);
		    // The oval is 2 × radius wide and seekY tall, so it is a circle. Starting at 90
		    // degrees (bottom) and sweeping 180 degrees clockwise through the left side draws its
		    // left half, centred on the airplane button's left edge.
		    canvas.drawArc(oval, 90, 180, false, myPaint);
		    
		    final RectF oval1 = new RectF((float)(w * 0.6 + h / 10 - radius), (float)(h * 0.05), (float)(w * 0.6  + h / 10 + radius), (float)(h * 0.05) + seekY);
		    // Starting at 270 degrees (top) and sweeping through the right side draws the right
		    // half circle, centred on the network button's right edge (0.6w + h/10).
		    canvas.drawArc(oval1, 270, 180, false, myPaint);
		   
	      }
	   }

}
