/*
 * Builds the benchmark home screen: a battery status line fed by a broadcast receiver, a two-way
 * choice between airplane and network test modes, a seek bar that picks the run's iteration count,
 * and a run button that checks preconditions before starting WorkloadController. onCreateView
 * registers the receiver and calls createMidFrame, which places every widget at fractions of the
 * usable screen height and width. onResume then wires the run button and, when the launching
 * intent carries a RUN extra, schedules automated taps. The user's choices go into static fields
 * on PeldeVik (networkOff, RUNDOWN_ITERATION_COUNT), which the run-button checks read back.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevik.PeldeVik;
import com.peldevik.R;
import com.peldevik.core.DataBaseHelper;
import com.peldevik.core.WorkloadController;
import com.peldevik.stats.StatsCollector;

import java.util.ArrayList;
import java.util.List;

public class FirstScreenFragment extends Fragment {
	private ImageButton btnNetwork;
	private ImageButton btnAirplane;
	/**
	 * Longest span in milliseconds allowed between the first and fifth tap for developer mode to
	 * turn on.
	 */
	private final long TAP_SEQUENCE_INTERVAL = 1000;
	private TextView tvBatteryStatus;
	private DataBaseHelper dbHelper = null;
	private SQLiteDatabase dbRetrieve = null;
	private String TAG = "FirstScreenFragment";
	/**
	 * Timestamps of recent taps on the root view; the touch listener never lets it grow past five
	 * entries.
	 */
	private List<Long> clickTimes = new ArrayList<Long>();
	private BroadcastReceiver mReceiver = null;
	private ImageButton startBenchmark;

	/**
	 * Static, so the last reading is shared by every instance; compared with
	 * BENCHMARK_BATTERY_THRESHOLD before a run is allowed.
	 */
	public static float batteryPercentage;
	/**
	 * Starts false and changes only when a broadcast carries EXTRA_PLUGGED.
	 */
	boolean isCharging;
	/**
	 * Becomes true once automatedTestSelect finds a RUN extra, so later onResume calls do not
	 * schedule the automated taps a second time.
	 */
	private boolean automationMode = false;

	private SeekBar seekBar;
	/**
	 * Seek bar position i selects element i, so the bar's max is length - 1 = 7;
	 * convertIterCountToProgress relies on the values being in ascending order.
	 */
	private int[] userSelectableIterations = new int[] { 7, 10, 14, 20, 27, 34, 40, 60 };
	/**
	 * Previous seek bar position, kept so a move away from the last (largest) entry can be
	 * detected.
	 */
	private int currentSeekBarProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before any view exists; getActivity is usable here because onCreate follows
		// attachment to the activity.
		getIPaddressAndPhoneNumber();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Resets the shared reading so the status shows 0 until the receiver gets its first
		// battery broadcast.
		batteryPercentage = 0;
		System.out.println("onCreateView of FirstScreenFragment, before inflate");
		StatsCollector.getInstance().collectMemStats();
		View myView = inflater.inflate(R.layout.benchmark_home_screen, null);
		System.out.println("onCreateView of FirstScreenFragment, after inflate");
		StatsCollector.getInstance().collectMemStats();

		tvBatteryStatus = (TextView) myView.findViewById(R.id.battery_status);

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
		// right after registration; it stays registered until onDestroy.
		IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		mReceiver = new PowerConnectionReceiver();
		this.getActivity().registerReceiver(mReceiver, filter);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int h = size.y;
		int w = size.x;

		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Estimates the action bar as three quarters of an inch from the vertical dpi, e.g. ydpi
		// 320 gives 240 px, which is subtracted so the layout fractions apply to the space below
		// it.
		int actionBarHeight = (int) (metrics.ydpi * .75);

		System.out.println("view h = " + h + " display.y = " + size.y + " w = " + w + " density = " + metrics.density + " actionBarHeight = " + actionBarHeight);

		createMidFrame(myView, h - actionBarHeight, w);

		// five quick taps enable developer mode
		myView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Long clickTime = System.currentTimeMillis();
				if (clickTimes.size() < 5)
					clickTimes.add(clickTime);

				System.out.println("clickTimes : " + clickTimes.toString());
				// The list holds at most 5 tap times. While the span from first to latest tap
				// stays under TAP_SEQUENCE_INTERVAL (1000 ms), the fifth tap activates developer
				// mode and clears the list. Once the span reaches the interval, the list restarts
				// from the current tap.
				if (clickTimes.get(clickTimes.size() - 1) - clickTimes.get(0) < TAP_SEQUENCE_INTERVAL) {
					if (clickTimes.size() == 5) {
						System.out.println("Developer mode activated");
						Toast.makeText(getActivity(), getString(R.string.developer_mode_activated), Toast.LENGTH_SHORT).show();
						PeldeVik.developerModeActivated = true;
						clickTimes.clear();
						// Adds the fourth tab only while the bar has exactly three, so repeated
						// activation adds no duplicates; the cast requires the hosting activity to
						// be an ActionBar.TabListener, and notifying the pager adapter makes the
						// new page reachable.
						if (getActivity().getActionBar().getTabCount() == 3) {
							getActivity().getActionBar().addTab(getActivity().getActionBar().newTab().setText(R.string.tab_4).setTabListener((ActionBar.TabListener) getActivity()).setTag(3));
							((ViewPager) getActivity().findViewById(R.id.pager)).getAdapter().notifyDataSetChanged();
						}
					}
				} else {
					if (clickTimes.size() > 1) {
						clickTimes.clear();
						clickTimes.add(clickTime);
					}
				}
				// Returning false leaves the touch unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}

		});

		return myView;
	}

	/**
	 * Lays out the top and middle frames of myView using h as the usable height and w as the
	 * width, for instance w = 1080 puts the airplane button at x = 324 and the network button at x
	 * = 648; it also attaches all button and seek bar listeners.
	 */
	public void createMidFrame(View myView, final int h, final int w) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final float lineWidth = (float) (2.5 * metrics.density);
		System.out.println("createMidFrame : h = " + h + " w = " + w);
		StatsCollector.getInstance().collectMemStats();
		final int color = Color.parseColor("#0489B1");
		Paint pnt = new Paint() {
			{
				setDither(true);
				setStyle(Paint.Style.STROKE);
				setStrokeCap(Paint.Cap.ROUND);
				setStrokeJoin(Paint.Join.ROUND);
				setColor(Color.RED);
				setStrokeWidth(lineWidth);
				setAntiAlias(true);
			}
		};
		RelativeLayout topFrame = (RelativeLayout) myView.findViewById(R.id.top_frame);
		ImageView topFrameImage = new ImageView(getActivity());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;
		// setBackground exists only from API 16, so newer devices get the battery bitmap decoded
		// at a quarter of its size and older ones the top-frame resource.
		if (Build.VERSION.SDK_INT >= 16) {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), scaleBitmapResource(R.drawable.battery, 4));
			topFrameImage.setBackground(bitmapDrawable);
		} else {
			topFrameImage.setBackgroundResource(R.drawable.peldevik_top_frame);
		}

		System.out.println("after peldevik_top_frame scaled bitmap creation");
		StatsCollector.getInstance().collectMemStats();

		topFrame.addView(topFrameImage);
		// Both sides derive from the width, keeping the image's proportions fixed whatever the
		// height; w = 1080 gives about 118 x 243 px.
		topFrameImage.setLayoutParams(new RelativeLayout.LayoutParams((int) (0.11 * w), (int) (0.225 * w)));
		topFrameImage.setScaleType(ScaleType.FIT_XY);
		topFrameImage.setX((float) (0.2 * w));
		topFrameImage.setY((float) (0.1 * h));

		TextView bxprt = new TextView(getActivity());
		SpannableString spnstr = new SpannableString("PeldeVik\nfor Android");
		// The span offsets are the string lengths 7, 8, 9 and 20; AbsoluteSizeSpan takes pixels,
		// so with h = 1600 the first line is 96 px and the second 72 px.
		spnstr.setSpan(new StyleSpan(Typeface.ITALIC), 0, "Battery".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spnstr.setSpan(new StyleSpan(Typeface.BOLD), "Battery".length(), ("PeldeVik").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spnstr.setSpan(new StyleSpan(Typeface.ITALIC), "PeldeVik\n".length(), "PeldeVik\nfor Android".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spnstr.setSpan(new AbsoluteSizeSpan((int) (0.06 * h)), 0, "PeldeVik\n".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spnstr.setSpan(new AbsoluteSizeSpan((int) (0.045 * h)), "PeldeVik\n".length(), "PeldeVik\nfor Android".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		bxprt.setText(spnstr);
		bxprt.setX((float) (0.35 * w));
		bxprt.setY((float) (0.12 * h));
		topFrame.addView(bxprt);

		RelativeLayout midFrame = (RelativeLayout) myView.findViewById(R.id.mid_frame);
		RelativeLayout mRelativeLayout1 = new RelativeLayout(getActivity());
		mRelativeLayout1.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		btnAirplane = new ImageButton(getActivity());
		// Side of each square button; h = 1600 gives 160 px.
		int size = h / 10;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
		btnAirplane.setX((int) (0.3 * w));
		btnAirplane.setScaleType(ScaleType.CENTER_INSIDE);
		btnAirplane.setLayoutParams(params);
		BitmapDrawable bitmapDrawable;

		// Icons are chosen from the stored networkOff flag so a recreated view shows the previous
		// selection; sample size 2 halves each bitmap dimension.
		bitmapDrawable = new BitmapDrawable(getResources(), scaleBitmapResource(PeldeVik.networkOff ? R.drawable.airplane_mode_enabled : R.drawable.airplane_mode_disabled, 2));
		btnAirplane.setBackgroundDrawable(bitmapDrawable);

		mRelativeLayout1.addView(btnAirplane);

		btnNetwork = new ImageButton(getActivity());
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(size, size);
		btnNetwork.setX((int) (0.6 * w));

		btnNetwork.setScaleType(ScaleType.CENTER_INSIDE);
		btnNetwork.setLayoutParams(params1);

		bitmapDrawable = new BitmapDrawable(getResources(), scaleBitmapResource(PeldeVik.networkOff ? R.drawable.network_mode_disabled : R.drawable.network_mode_enabled, 2));
		btnNetwork.setBackgroundDrawable(bitmapDrawable);

		RelativeLayout mRelativeLayout2 = new RelativeLayout(getActivity());
		mRelativeLayout2.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		final TextView tvAirplane = new TextView(getActivity());
		tvAirplane.setText(R.string.airplane);
		// Label width is the button size plus 0.1w and its x sits 0.05w left of the button, so its
		// centre 0.25w + (size + 0.1w)/2 equals the button centre 0.3w + size/2.
		int width = (int) (size + 0.1 * w);
		tvAirplane.setLayoutParams(new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
		tvAirplane.setGravity(Gravity.CENTER_HORIZONTAL);
		tvAirplane.setX((int) (0.25 * w));

		mRelativeLayout2.addView(tvAirplane);

		final TextView tvNetwork = new TextView(getActivity());
		tvNetwork.setText(R.string.wifi_cellular);
		tvNetwork.setLayoutParams(new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
		tvNetwork.setGravity(Gravity.CENTER_HORIZONTAL);
		tvNetwork.setX((int) (0.55 * w));

		mRelativeLayout2.addView(tvNetwork);

		TextView tvDuration = new TextView(getActivity());
		tvDuration.setText(R.string.select_test_duration);
		// Spans from 0.3w to 0.6w + size, the left edge of the airplane button to the right edge
		// of the network button.
		int seekBarWidth = (int) (size + 0.3 * w);
		tvDuration.setLayoutParams(new RelativeLayout.LayoutParams(seekBarWidth, LayoutParams.WRAP_CONTENT));
		tvDuration.setGravity(Gravity.CENTER_HORIZONTAL);
		tvDuration.setX((int) (0.3 * w));
		tvDuration.setY((int) (0.24 * h));
		midFrame.addView(tvDuration);

		// Creating Seekbar
		final TextView tvSeekBar = new TextView(getActivity());
		float seekBarHeight = (float) (0.25 * h);

		seekBar = new SeekBar(getActivity());
		RelativeLayout.LayoutParams seekBarLayoutParams = new RelativeLayout.LayoutParams(seekBarWidth, LayoutParams.WRAP_CONTENT);
		seekBarLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		Drawable slider = getResources().getDrawable(R.drawable.slider);
		Bitmap sliderBmp = BitmapFactory.decodeResource(getResources(), R.drawable.slider);
		// The thumb is scaled to a square of h/20, half a button's side.
		int sliderSize = h / 20;
		sliderBmp = Bitmap.createScaledBitmap(sliderBmp, sliderSize, sliderSize, false);
		slider = new BitmapDrawable(getResources(), sliderBmp);
		seekBar.setThumb(slider);
		System.out.println("minwidth " + slider.getMinimumWidth() + " intrinsic " + slider.getIntrinsicWidth());
		seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
		seekBar.setLayoutParams(seekBarLayoutParams);
		seekBar.setMinimumHeight((int) (0.05 * h));
		seekBar.setX((float) (0.3 * w));
		// With max 7, each progress value is directly an index into userSelectableIterations.
		seekBar.setMax(userSelectableIterations.length - 1);
		seekBar.setPadding(0, 0, 0, 0);
		seekBar.setThumbOffset(0);
		RelativeLayout seekBarRL = new RelativeLayout(getActivity());
		seekBarRL.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, size));
		// Vertical order in the middle frame: buttons at 0, labels at 0.11h, seek bar at 0.25h,
		// its text at 0.36h and the run button at 0.45h.
		seekBarRL.setY(seekBarHeight);
		seekBarRL.addView(seekBar);
		mRelativeLayout1.setY(0);
		mRelativeLayout2.setY((float) (0.11 * h));
		midFrame.addView(mRelativeLayout1);
		midFrame.addView(mRelativeLayout2);
		midFrame.addView(seekBarRL);

		tvSeekBar.setText(R.string.default_test_duration_text);
		tvSeekBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tvSeekBar.setY((float) (seekBarHeight + (0.11 * h)));
		tvSeekBar.setGravity(Gravity.CENTER_HORIZONTAL);
		if (Build.VERSION.SDK_INT >= 17) tvSeekBar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		midFrame.addView(tvSeekBar);

		mRelativeLayout1.addView(btnNetwork);

		// Draws the connector line and arcs around the two mode buttons; it needs the width,
		// height and density passed through setParams.
		CustomView mView = new CustomView(getActivity());
		mView.setParams(w, h, metrics.density);
		mRelativeLayout1.addView(mView);

		startBenchmark = new ImageButton(getActivity());
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(size, size);
		params3.addRule(RelativeLayout.CENTER_HORIZONTAL);
		startBenchmark.setY((float) (0.45 * h));
		startBenchmark.setScaleType(ScaleType.CENTER_INSIDE);
		startBenchmark.setLayoutParams(params3);
		bitmapDrawable = new BitmapDrawable(getResources(), scaleBitmapResource(R.drawable.peldevik_run_button, 2));
		startBenchmark.setBackgroundDrawable(bitmapDrawable);
		midFrame.addView(startBenchmark);

		RelativeLayout botFrame = (RelativeLayout) myView.findViewById(R.id.bot_frame);

		System.out.println("airplane : width " + btnAirplane.getWidth() + " y: " + btnAirplane.getY());

		// Highlights the label of the active mode in the accent colour; the other keeps the
		// default colour until the first toggle turns it gray.
		if (PeldeVik.networkOff)
			tvAirplane.setTextColor(color);
		else tvNetwork.setTextColor(color);

		// Acts only when switching from network mode, so tapping the already-active button does
		// nothing; both icons and both label colours are swapped together to stay in step with
		// networkOff.
		btnAirplane.setOnClickListener(new View.OnClickListener() {

			public void onClick(View txt) {
				System.out.println("networkOff : " + PeldeVik.networkOff);
				if (!PeldeVik.networkOff) {
					PeldeVik.networkOff = true;

					btnAirplane.setBackgroundDrawable(new BitmapDrawable(getResources(), scaleBitmapResource(
							R.drawable.airplane_mode_enabled, 2)));
					btnNetwork.setBackgroundDrawable(new BitmapDrawable(getResources(), scaleBitmapResource(R.drawable.network_mode_disabled, 2)));

					tvAirplane.setTextColor(color);
					tvNetwork.setTextColor(Color.GRAY);
				}
			}
		});

		// Mirror of the airplane listener, acting only when switching back from airplane mode.
		btnNetwork.setOnClickListener(new View.OnClickListener() {
			public void onClick(View txt) {
				System.out.println("networkOff : " + PeldeVik.networkOff);
				if (PeldeVik.networkOff) {
					PeldeVik.networkOff = false;
					btnAirplane.setBackgroundDrawable(new BitmapDrawable(getResources(), scaleBitmapResource(
							R.drawable.airplane_mode_disabled, 2)));
					btnNetwork.setBackgroundDrawable(new BitmapDrawable(getResources(), scaleBitmapResource(R.drawable.network_mode_enabled, 2)));

					tvNetwork.setTextColor(color);
					tvAirplane.setTextColor(Color.GRAY);
				}
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// On release, the secondary progress is set to the thumb position.
				arg0.setSecondaryProgress(arg0.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
				// Positions beyond the array's end fall back to the last entry.
				int iter;
				if (pos < userSelectableIterations.length)
					iter = userSelectableIterations[pos];
				else iter = userSelectableIterations[userSelectableIterations.length - 1];

				// Converts iterations to hours through bucketDuration divided by 3600; if
				// bucketDuration were 900, iter 10 gives 2.5 hours, hh 2 and mm 30, shown as 2:30.
				double hours = iter * ((double) PeldeVik.bucketDuration / 3600);
				int hh = (int) Math.floor(hours);
				int mm = (int) ((hours - Math.floor(hours)) * 60);

				String msg = getString(R.string.test_duration) + ": " + hh + ":" + ((mm == 0) ? "00" : mm) + " " + getString(R.string.hours);
				// Position 0 shows the default duration text instead of the computed value.
				if (pos == 0) msg = getString(R.string.default_test_duration_text);

				tvSeekBar.setText(msg);

				// Stores the choice globally and re-parses the use cases so they reflect the new
				// count.
				PeldeVik.RUNDOWN_ITERATION_COUNT = iter;
				System.out.println("progress " + pos + " hrs " + hours + " hh " + hh + " mm " + mm + " RUNDOWN_ITERATION_COUNT = " + PeldeVik.RUNDOWN_ITERATION_COUNT);
				PeldeVik.parseXMLUseCases();

				// Warns only when leaving the last position for a smaller one; since the position
				// is then saved, further moves among smaller values raise no warning.
				if (currentSeekBarProgress == userSelectableIterations.length - 1) {
					if (pos < userSelectableIterations.length - 1) {
						String warningMessage = getString(R.string.caution_limited_iterations);
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getActivity().getString(R.string.app_name));
						builder.setMessage(warningMessage);
						builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).show();
					}
				}
				currentSeekBarProgress = pos;
			} // end of onProgressChanged
		});

		// Setting currentSeekBarProgress first means the programmatic move from 0 to 7 fires
		// onProgressChanged without a warning and sets RUNDOWN_ITERATION_COUNT to 60.
		currentSeekBarProgress = userSelectableIterations.length - 1;
		seekBar.setProgress(currentSeekBarProgress);

	} // createMidFrame

	/**
	 * Draws a line at y = 0.05h from the airplane button's right edge (0.3w + h/10) to the network
	 * button's left edge (0.6w), plus a left half circle around the airplane button and a right
	 * half circle around the network button, each 0.25h across.
	 */
	public class CustomView extends View {

		float density;
		Drawable shape;
		int width;
		int height;

		public CustomView(Context context) {
			super(context);

		}

		/**
		 * Must be called before the first draw; until then all three fields are zero and every
		 * shape collapses to the origin.
		 */
		public void setParams(int width, int height, float density) {
			this.width = width;
			this.height = height;
			this.density = density;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			final float lineWidth = (float) (2.5 * density);
			System.out.println("canvas w = " + width + " h = " + height + " density = " + density);
			final int color = Color.parseColor("#0489B1");
			// Red rounded stroke 2.5 dp wide, e.g. 7.5 px at density 3.
			Paint pnt = new Paint() {
				{
					setDither(true);
					setStyle(Paint.Style.STROKE);
					setStrokeCap(Paint.Cap.ROUND);
					setStrokeJoin(Paint.Join.ROUND);
					setColor(Color.RED);
					setStrokeWidth(lineWidth);
					setAntiAlias(true);
				}
			};

			float j = .25f;
			float x = (float) (0.05 * height);
			canvas.drawLine((float) (0.3 * width + height / 10), (float) (0.05 * height), (float) (0.6 * width), (float) (0.05 * height), pnt);
			float leftCurveRadius = x + height * j;
			// leftCurveRadius minus x is 0.25h, so each arc radius is 0.125h; with h = 1600 the
			// arcs have radius 200 and run from y = 80 to y = 480.
			float oneArcRadius = (leftCurveRadius - x) / 2;

			float rightCurveRadius = (x + height * j) - x;
			float rightArcRadius = (rightCurveRadius) / 2;

			RectF rectF1 = new RectF((float) (0.3 * width - oneArcRadius), x, (float) (0.3 * width + oneArcRadius), x + height * j);
			// Start 90 and sweep 180 trace the left half from bottom to top; the right arc below
			// starts at 270 for the right half.
			canvas.drawArc(rectF1, 90, 180, false, pnt);

			RectF rectF2 = new RectF((float) (0.6 * width + height / 10 - rightArcRadius), x, (float) (0.6 * width + height / 10 + rightArcRadius),
					height * j + x);
			canvas.drawArc(rectF2, 270, 180, false, pnt);
		}
	}

	/**
	 * Decodes at 1/sampleSize of each dimension, so a 400 x 400 resource with sampleSize 2 becomes
	 * 200 x 200.
	 */
	public Bitmap scaleBitmapResource(int resourceId, int sampleSize) {
		BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
		bitmapFatoryOptions.inSampleSize = sampleSize;
		return BitmapFactory.decodeResource(getResources(), resourceId, bitmapFatoryOptions);
	}

	/**
	 * Counts entries strictly smaller than iterCount, which is the index of the first entry at
	 * least as large: 14 gives 2, 15 gives 3 (the entry 20), and anything above 60 gives 8, one
	 * past the bar's max.
	 */
	public int convertIterCountToProgress(int iterCount) {
		int progress = 0;
		for (int i = 0; i < userSelectableIterations.length; i++)
			if (iterCount > userSelectableIterations[i]) progress++;
		System.out.println("convertIterCountToProgress, iterCount = " + iterCount + " progress = " + progress);
		return progress;
	}

	// receiver to listen to change in battery status (charging/charged/rundown)
	class PowerConnectionReceiver extends BroadcastReceiver {
		/**
		 * The two power actions are only logged; the values below come from extras on battery
		 * broadcasts, and when an extra is missing its -1 default leaves the stored field
		 * unchanged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			System.out.println("in PowerConnectionReceiver, intent : " + intent.getAction());
			if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
				System.out.println("power connected");
			}
			if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
				System.out.println("power disconnected");
			}

			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			// EXTRA_PLUGGED 0 means running on battery; any other value names a plug type.
			if (chargePlug != -1) isCharging = chargePlug != 0;
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// The zero check avoids dividing by a zero scale; level 45 with scale 50 gives 90%.
			if (level != -1 && scale != -1 && scale != 0) batteryPercentage = ((level / (float) scale) * 100);
			System.out.println("level = " + level + " scale = " + scale + " percent " + batteryPercentage + " chargePlug= " + chargePlug + " status= " + status + " isCharging? "
					+ isCharging);
			// The cast truncates, so 89.9% is shown as 89%.
			tvBatteryStatus.setText(getString(R.string.battery) + " " + (int) batteryPercentage + "% - " +
					(isCharging ? getString(R.string.charging) : getString(R.string.not_charging)));
		}
	}// end of PowerConnectionReceiver

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters from the activity that registered the receiver in onCreateView.
		if (mReceiver != null) this.getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Shows the stored reading in a different format until the next broadcast replaces it.
		tvBatteryStatus.setText("Battery = " + (int) batteryPercentage + "%, Charging = " + isCharging);

		StatsCollector.getInstance().collectMemStats();
		// Replaced on every resume. Checks run in order: charger and battery threshold (skipped
		// when overrideBatteryStatus is set), then a live connection for network mode, then
		// airplane mode on with no connection for airplane mode; any failure shows a dialog and
		// returns without starting a run.
		startBenchmark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!PeldeVik.overrideBatteryStatus) if (isCharging || batteryPercentage < PeldeVik.BENCHMARK_BATTERY_THRESHOLD) {
					String msg = isCharging ? getString(R.string.unplug_charger_message) :
							getString(R.string.charge_device_message) + " " + PeldeVik.BENCHMARK_BATTERY_THRESHOLD + "%";

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getActivity().getString(R.string.app_name));
					builder.setMessage(msg);
					builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					})
							.show();
					return;
				}

				// Use cases are re-parsed with the current iteration count before the checks.
				PeldeVik.parseXMLUseCases();
				if (!PeldeVik.networkOff && !PeldeVik.networkOff && !FirstScreenFragment.this.isNetworkConnected()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getActivity().getString(R.string.app_name));
					String msg = getString(R.string.check_your_network_message);
					builder.setMessage(msg);
					builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
					return;
				}

				if (PeldeVik.networkOff) {
					if (!FirstScreenFragment.this.isAirplaneMode()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getActivity().getString(R.string.app_name));
						String msg = getString(R.string.turn_on_airplane_mode_message);
						builder.setMessage(msg);
						builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).show();
						return;
					}
					else if (FirstScreenFragment.this.isNetworkConnected()) {

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getActivity().getString(R.string.app_name));
						String msg = getString(R.string.turn_off_wifi_message);
						builder.setMessage(msg);
						builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).show();
						return;

					}
				}

				Log.v(TAG, "starting startWorkloadController");
				Intent i = new Intent();
				i.setClass(getActivity(), WorkloadController.class);
				startActivity(i);
			} // end of onclick
		});// end of setOnClickListener

		// Looks at the launching intent until it once finds a RUN extra.
		if (!automationMode) automationMode = automatedTestSelect();

	}// end of onResume

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		boolean ret = activeNetworkInfo != null && activeNetworkInfo.isConnected();
		if (ret) System.out.println("network connected");
		else System.out.println("network not connected");
		return ret;
	}

	/**
	 * From API 17 the airplane setting lives in Settings.Global; a missing value defaults to 0,
	 * read as off.
	 */
	public boolean isAirplaneMode() {
		int airplaneMode;
		if (Build.VERSION.SDK_INT >= 17) airplaneMode = Settings.Global.getInt(getActivity().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		else airplaneMode = Settings.System.getInt(getActivity().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

		return airplaneMode != 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 111 replays a tap on the run button, so every precondition check runs again.
		if (resultCode == 111) {
			startBenchmark.performClick();
		}
	}

	/**
	 * Opens the database and queries the ServerIP table; the finally block closes the database on
	 * every path, and an SQLException is only logged.
	 */
	private void getIPaddressAndPhoneNumber() {
		dbHelper = new DataBaseHelper(getActivity().getApplicationContext());
		Cursor cursor;
		try {
			dbRetrieve = dbHelper.getReadableDatabase();
			cursor = dbRetrieve.query("ServerIP", // The table to query
					(new String[] { "_id", "PhoneNumber", "IPAddress" }), // The columns to return
					null, // The columns for the where clause
					null, // The values for the where clause
					null, null, null);
			if (cursor.moveToLast()) {
				dbRetrieve.close();
			}
			cursor.close();
		}
		catch (SQLException e) {
			Log.e("PeldeVik", "Caught exception");
		}
		finally {
			if (dbRetrieve != null)
				dbRetrieve.close();
		}
	}

	/**
	 * Drives the screen from intent extras: MODE taps a mode button after 2 s, ITER sets the count
	 * after 4 s, and the run button is tapped after 30 s; each delayed step acts only while the
	 * first_screen view is shown. Returns true whenever RUN is present, even without MODE or ITER.
	 */
	private boolean automatedTestSelect() {
		Log.i("PeldeVik", "Automation mode");
		final String run = this.getActivity().getIntent().getStringExtra("RUN");
		final View firstScreen = this.getActivity().findViewById(R.id.first_screen);
		if (run == null) {
			Log.i("PeldeVik", "Automation mode disabled " + run);
			return false;
		}

		String mode = this.getActivity().getIntent().getStringExtra("MODE");
		if (mode != null) {
			if (mode.equalsIgnoreCase("Airplane")) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (firstScreen.isShown()) btnAirplane.performClick();
						System.out.println("airplane mode clicked");
					}
				}, 2 * 1000);
			}
			else if (mode.equalsIgnoreCase("Network")) {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (firstScreen.isShown()) btnNetwork.performClick();
						System.out.println("network mode clicked");
					}
				}, 2 * 1000);
			}
		}

		final String iter = this.getActivity().getIntent().getStringExtra("ITER");
		System.out.println("iter " + iter);
		if (iter != null) {
			// A non-numeric ITER makes parseInt throw NumberFormatException.
			final int iterCount = Integer.parseInt(iter);
			new Handler().postDelayed(new Runnable() {
				public void run() {

					// When the mapped position differs from the current one, onProgressChanged
					// then replaces the count with that entry's value; ITER 15 maps to position 3,
					// so the count becomes 20.
					PeldeVik.RUNDOWN_ITERATION_COUNT = iterCount;
					PeldeVik.parseXMLUseCases();
					System.out.println("seekbar clicked for iter " + iterCount);
					if (firstScreen.isShown()) seekBar.setProgress(convertIterCountToProgress(iterCount));
				}
			}, 4 * 1000);
		}

		new Handler().postDelayed(new Runnable() {
			public void run() {
				// The automated tap goes through the same precondition checks as a manual one.
				if (firstScreen.isShown()) startBenchmark.performClick();
			}
		}, 30 * 1000);

		return true;
	}

}// end of FirstScreenFragment class
