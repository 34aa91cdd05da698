/*
 * Builds the benchmark home screen and gates the start of a run. onCreateView registers a battery
 * and power receiver, then calls createMidFrame, which places the logo, the airplane/network
 * toggle buttons, the duration slider, the decorative outline and the start button at positions
 * computed from the screen size. The toggles and slider write straight into static PeldeVik fields
 * (networkOff, RUNDOWN_ITERATION_COUNT), which the start button reads later. onResume attaches the
 * start handler, which checks battery, charging and network state before launching
 * WorkloadController. When the launching intent carries a RUN extra, onResume also schedules timed
 * clicks to drive the screen without a user.
 */
package com.peldevik.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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
import android.os.Build;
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class FirstScreenFragment_96 extends Fragment {
	/**
	 * Updated only by PowerConnectionReceiver; a broadcast without a plug extra leaves the last
	 * known value in place.
	 */
	boolean isCharging;
	private ImageButton btnAirplane, btnNetwork;
	private ImageButton startBenchmark;
	private SeekBar seekBar;
	private TextView tvBatteryStatus;
	
	/**
	 * Maximum span in milliseconds between the first and last of the developer-mode taps.
	 */
	private final long TAP_SEQUENCE_INTERVAL = 1000;
	
	private DataBaseHelper dbHelper = null;
	private SQLiteDatabase dbRetrieve = null;
	
	/**
	 * Static so other code can read the last reading; onCreateView resets it to 0 until the first
	 * battery broadcast arrives.
	 */
	public static float batteryPercentage;
	private String TAG ="FirstScreenFragment";
	
	/**
	 * Timestamps of recent taps on the root view, capped at REQUIRED_TAP_COUNT entries by the
	 * touch listener.
	 */
	private List<Long> clickTimes = new ArrayList<Long>();
	
	/**
	 * Registered in onCreateView and unregistered in onDestroy when non-null.
	 */
	private BroadcastReceiver mReceiver = null;
	
	/**
	 * Set once automatedTestSelect has scheduled the automation clicks, so later resumes do not
	 * schedule them again.
	 */
	private boolean automationMode = false;
	
	public FirstScreenFragment_96(){}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		getIPaddressAndPhoneNumber();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		batteryPercentage = 0;
		System.out.println("onCreateView of FirstScreenFragment, before inflate");
		StatsCollector.getInstance().collectMemStats();	
		
		View view = inflater.inflate(R.layout.benchmark_home_screen, null);
		System.out.println("onCreateView of FirstScreenFragment, after inflate");
		StatsCollector.getInstance().collectMemStats();	
		
		tvBatteryStatus = (TextView) view.findViewById(R.id.battery_status);
		// Power connect/disconnect intents carry no battery extras, while ACTION_BATTERY_CHANGED
		// does; the receiver keeps earlier values when extras are missing.
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        mReceiver = new PowerConnectionReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state right after registration and the label fills in without waiting for a change.
        getActivity().registerReceiver(mReceiver, ifilter);
        
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int h = size.y;
        int w = size.x;
        DisplayMetrics metrics1 = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics1);
        // approximate action bar height from the vertical dpi
        int actionBarHeight = (int) (0.75*metrics1.ydpi);
        System.out.println("view h = "+h+" display.y = "+size.y+" w = "+w+" density = "+metrics1.density+" actionBarHeight = "+actionBarHeight); 
		// Layout uses the screen height minus the estimated bar height; with ydpi 320 the bar
		// estimate is 240 px, so a 1920 px screen lays out against 1680 px.
		createMidFrame(view, h-actionBarHeight, w);
		
		// Every touch, not only taps, adds a timestamp, because the listener does not check the
		// event action.
		view.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int REQUIRED_TAP_COUNT = 5;
				Long thisClick = System.currentTimeMillis();
				// Once five stamps are held, later touches are not recorded until the list is
				// cleared or reset below.
				if(clickTimes.size() < REQUIRED_TAP_COUNT){
					clickTimes.add(thisClick);
				}
				System.out.println("clickTimes : "+clickTimes.toString());
				
				// The list holds at most five timestamps; developer mode turns on only when all
				// five fit inside TAP_SEQUENCE_INTERVAL (1000 ms) from first to last. For example,
				// taps at 0, 200, 400, 600 and 800 ms activate it.
				if((clickTimes.get(clickTimes.size()-1)-clickTimes.get(0)) < TAP_SEQUENCE_INTERVAL ){
					if(clickTimes.size() == REQUIRED_TAP_COUNT ){
						//developer mode activation
						System.out.println("Developer mode activated");
						Toast.makeText(getActivity(), getString(R.string.developer_mode_activated), Toast.LENGTH_SHORT).show();
						PeldeVik.developerModeActivated = true;
						// Clearing means another five quick taps are needed to trigger the block
						// again.
						clickTimes.clear();
						
						//get tabcount and add tab, if tab not present
						if(getActivity().getActionBar().getTabCount() == 3){
							getActivity().getActionBar().addTab(getActivity().getActionBar().newTab().setText(R.string.tab_4).setTabListener((ActionBar.TabListener) getActivity()).setTag(3));
						}
					}
				} else {
					// A slow tap restarts the sequence with itself as the first stamp; a single
					// stamp is kept as is, since its span is 0.
					if(clickTimes.size() > 1 ){
						clickTimes.clear();
						clickTimes.add(thisClick);
					}
				}
				// Returning false leaves the touch unconsumed.
				return false;
			}
			
		});
        return view;
	}
	
	
	/**
	 * Positions are fractions of w and h, with buttons sized h/10 square; h and w are pixels.
	 * Views go into three layout containers (top_frame, mid_frame, bot_frame), and controls are
	 * added to their rows before the listeners that reference them are attached.
	 */
	public void createMidFrame(View viewTop, final int h, final int w){
		DisplayMetrics metrics1 = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics1);
        // Stroke width in pixels for 2.5 dp, e.g. 5 px at density 2.
        final float lineWidth = (float) (2.5*metrics1.density);
        
		System.out.println("createMidFrame : h = "+h+" w = "+w);
		StatsCollector.getInstance().collectMemStats();	
		int color = Color.parseColor("#0489B1");
		final Paint paint = new Paint() {{
		    setDither(true);
		    setStyle(Paint.Style.STROKE);
		    setStrokeCap(Paint.Cap.ROUND);
		    setStrokeJoin(Paint.Join.ROUND);
		    setColor(Color.RED);
		    setStrokeWidth(lineWidth);
		    setAntiAlias(true);
		}};
		RelativeLayout topFrame = (RelativeLayout) viewTop.findViewById(R.id.top_frame);
		ImageView logo = new ImageView(getActivity());
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// A sample size of 2 decodes the bitmap at half its width and height before scaling.
		opt.inSampleSize = 2;
		
		int sdk = android.os.Build.VERSION.SDK_INT;
		// setBackground exists from API 16; older devices get the unscaled resource instead.
		if(sdk >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			logo.setBackground(new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.peldevik_top_frame,opt),(int) (w*0.6), (int)(w*0.225), false)));
		else
			logo.setBackgroundResource(R.drawable.peldevik_top_frame);
			
		System.out.println("after peldevik_top_frame scaled bitmap creation");
		StatsCollector.getInstance().collectMemStats();	
		
		// The logo is 0.6w by 0.225w (8:3) and placed at x = 0.2w, so it is centred horizontally;
		// on a 1080 px wide screen it is 648 by 243 at x 216.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)(w*0.6), (int)(w*0.225));
		logo.setLayoutParams(rlp);
		logo.setScaleType(ImageView.ScaleType.FIT_XY);
		logo.setX((float)(w*0.2));
		logo.setY((float)(h*0.1));
		topFrame.addView(logo);
		
		RelativeLayout midFrame = (RelativeLayout) viewTop.findViewById(R.id.mid_frame);
		RelativeLayout midFrameBtnRow = new RelativeLayout(getActivity());
		midFrameBtnRow.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		btnAirplane = new ImageButton(getActivity());
		// The airplane button sits at x = 0.3w and the network button at x = 0.6w, both h/10
		// square.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(h/10, h/10);
		btnAirplane.setX((int)(w*0.3));
		btnAirplane.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		btnAirplane.setLayoutParams(llp);
		
		// The initial images follow PeldeVik.networkOff; the click handlers later swap them with
		// full-size resources.
		btnAirplane.setBackgroundDrawable(new BitmapDrawable(getResources(), scaleBitmapResource(getResources(), (PeldeVik.networkOff?R.drawable.airplane_mode_enabled:R.drawable.airplane_mode_disabled))));
		midFrameBtnRow.addView(btnAirplane);
				
		btnNetwork = new ImageButton(getActivity());
		LinearLayout.LayoutParams llpNetwork = new LinearLayout.LayoutParams(h/10, h/10);
	    btnNetwork.setX((int)(w*0.6));
	    btnNetwork.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		btnNetwork.setLayoutParams(llpNetwork);
		
		btnNetwork.setBackgroundDrawable(new BitmapDrawable(getResources(), scaleBitmapResource(getResources(), (PeldeVik.networkOff?R.drawable.network_mode_disabled:R.drawable.network_mode_enabled))));
		
		
		RelativeLayout midFrameTextRow = new RelativeLayout(getActivity());
		midFrameTextRow.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		final TextView tvAirplane = new TextView(getActivity());
		tvAirplane.setText(R.string.airplane);
		// A label width of 0.1w + h/10 starting at 0.25w centres it under the button: its centre
		// is 0.25w + 0.05w + h/20 = 0.3w + h/20, the airplane button's centre. The network label
		// at 0.55w lines up with the button at 0.6w in the same way.
		RelativeLayout.LayoutParams tvlp = new RelativeLayout.LayoutParams((int)(w*0.1+h/10), LinearLayout.LayoutParams.WRAP_CONTENT);
		tvAirplane.setLayoutParams(tvlp);
		tvAirplane.setGravity(Gravity.CENTER_HORIZONTAL);
		tvAirplane.setX((int)(w*0.25));
		
		midFrameTextRow.addView(tvAirplane);
		
		final TextView tvNetwork = new TextView(getActivity());
		tvNetwork.setText(R.string.wifi_cellular);
		RelativeLayout.LayoutParams tvlpNetwork = new RelativeLayout.LayoutParams((int)(w*0.1+h/10), LinearLayout.LayoutParams.WRAP_CONTENT);
		tvNetwork.setLayoutParams(tvlpNetwork);
		tvNetwork.setGravity(Gravity.CENTER_HORIZONTAL);
		
		tvNetwork.setX((int)(w*0.55));
		midFrameTextRow.addView(tvNetwork);
		
		
		
		TextView tvSelectDuration = new TextView(getActivity());
		tvSelectDuration.setText(R.string.select_test_duration);
		RelativeLayout.LayoutParams tvlpNum = new RelativeLayout.LayoutParams((int)(0.3*w+h/10), LinearLayout.LayoutParams.WRAP_CONTENT);
		tvSelectDuration.setLayoutParams(tvlpNum);
		tvSelectDuration.setGravity(Gravity.CENTER_HORIZONTAL);
		
		tvSelectDuration.setX((int)(w*0.3));
		tvSelectDuration.setY((int)(h*0.24));
		midFrame.addView(tvSelectDuration);
		// seekY is also the outline height used by CustomView, which repeats this formula.
		final float seekY = (float) (h*0.25);
		seekBar = new SeekBar(getActivity());
		RelativeLayout.LayoutParams llpSeek = new RelativeLayout.LayoutParams((int)(0.3*w+h/10), RelativeLayout.LayoutParams.WRAP_CONTENT);
		llpSeek.addRule(RelativeLayout.CENTER_VERTICAL);
		
		Drawable d = getResources().getDrawable(R.drawable.slider);
		Bitmap initial = BitmapFactory.decodeResource(getResources(), R.drawable.slider);
		// The slider thumb is rescaled to h/20 square so it matches the slider height band.
		Bitmap b = Bitmap.createScaledBitmap(initial, h/20, h/20, false);
		d = new BitmapDrawable(getResources(), b);
		seekBar.setThumb(d);
		System.out.println("minwidth "+d.getMinimumWidth()+ " intrinsic "+d.getIntrinsicWidth());
		seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
		seekBar.setLayoutParams(llpSeek);
		seekBar.setMinimumHeight((int) (h*0.05));
		seekBar.setX((float)(w*0.3));
		// The slider position is an index into userSelectableIterations, so its range is 0 to
		// length-1 (0..6).
		seekBar.setMax(userSelectableIterations.length-1);
		
		seekBar.setPadding(0, 0, 0, 0);
		seekBar.setThumbOffset(0);
		
		// The slider is wrapped in a row h/10 tall at y = seekY so CENTER_VERTICAL centres it
		// inside that band.
		RelativeLayout llsb = new RelativeLayout(getActivity());
		RelativeLayout.LayoutParams rlpSb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h/10);
		llsb.setLayoutParams(rlpSb);
		llsb.setY(seekY);
		llsb.addView(seekBar);
		
		
		midFrameBtnRow.setY(0);
		midFrameTextRow.setY((float)(h*0.11));
		
		midFrame.addView(midFrameBtnRow);
		midFrame.addView(midFrameTextRow);
		midFrame.addView(llsb);
		
		final TextView tvSeekBar = new TextView(getActivity());
		tvSeekBar.setText(R.string.default_test_duration_text);
		
		tvSeekBar.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT	));
		// The duration text sits 0.11h below the slider row.
		tvSeekBar.setY((float)(seekY+0.11*h));
		tvSeekBar.setGravity(Gravity.CENTER_HORIZONTAL);
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			tvSeekBar.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		
		midFrame.addView(tvSeekBar);
		
		midFrameBtnRow.addView(btnNetwork);
		
		// CustomView needs w, h and density set before it is drawn, since onDraw computes every
		// coordinate from them.
		CustomView shapeView = new CustomView(getActivity());
		shapeView.setParams(w, h, metrics1.density);
		midFrameBtnRow.addView(shapeView);
		
		startBenchmark = new ImageButton(getActivity());
		RelativeLayout.LayoutParams  sblp = new RelativeLayout.LayoutParams(h/10, h/10);
		sblp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		startBenchmark.setY((float)(h*0.45));
		startBenchmark.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		startBenchmark.setLayoutParams(sblp);
		startBenchmark.setBackgroundDrawable(new BitmapDrawable(getResources(), scaleBitmapResource(getResources(), R.drawable.peldevik_run_button)));
		midFrame.addView(startBenchmark);
		
		RelativeLayout layout = (RelativeLayout) viewTop.findViewById(R.id.bot_frame);
		
		System.out.println("airplane : width "+btnAirplane.getWidth()+" y: "+btnAirplane.getY());
		
		
		// The highlight colour marks the label of the currently selected mode.
		if(PeldeVik.networkOff)
			tvAirplane.setTextColor(color);
		else
			tvNetwork.setTextColor(color);
		// The two buttons act as a radio pair over the shared PeldeVik.networkOff flag; tapping
		// the already selected one does nothing.
		btnAirplane.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
            	
            	System.out.println("networkOff : "+PeldeVik.networkOff);
            	// Only the switch from network to airplane mode is handled here; the network
            	// button handles the reverse.
            	if(!PeldeVik.networkOff){
	            	PeldeVik.networkOff = true;
	            	btnAirplane.setBackgroundResource(R.drawable.airplane_mode_enabled);
	            	btnNetwork.setBackgroundResource(R.drawable.network_mode_disabled);
	            	tvAirplane.setTextColor(color);
	            	tvNetwork.setTextColor(Color.GRAY);
            	}
            }
		});
		
		
		btnNetwork.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {

            	System.out.println("networkOff : "+PeldeVik.networkOff);
            	// Mirror of the airplane handler: acts only when airplane mode is currently
            	// selected.
            	if(PeldeVik.networkOff){
	            	PeldeVik.networkOff = false;
	            	btnAirplane.setBackgroundResource(R.drawable.airplane_mode_disabled);
	            	btnNetwork.setBackgroundResource(R.drawable.network_mode_enabled);
	            	tvNetwork.setTextColor(color);
	            	tvAirplane.setTextColor(Color.GRAY);
	            	
            	}
            }
		});
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar sBar) {
				// The secondary progress follows the thumb when the drag ends.
				sBar.setSecondaryProgress(sBar.getProgress());
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// The index is clamped to the last entry so a progress beyond the table cannot
				// overrun it.
				int iterCount = userSelectableIterations[progress<userSelectableIterations.length?progress:userSelectableIterations.length-1];
				
				// Total run time is iterations times PeldeVik.bucketDuration seconds; for example,
				// with a bucketDuration of 1800, index 2 gives 14 iterations, 7.0 hours, hh 7, mm
				// 0, shown as 7:00.
				double hrs = iterCount*(PeldeVik.bucketDuration/3600.0);
				int hh = (int) Math.floor(hrs);
				int mm = (int)((hrs - Math.floor(hrs))*60);
				String str = getString(R.string.test_duration)+": "+hh+":"+(mm==0?"00":mm)+" "+getString(R.string.hours);
				// Position 0 shows the default text, yet still sets the count to the first entry.
				if(progress == 0)
					str = getString(R.string.default_test_duration_text);
				tvSeekBar.setText(str);
				// The selected count is stored in the shared static, so the start button and the
				// automation path read the same value.
				PeldeVik.RUNDOWN_ITERATION_COUNT = iterCount;
				System.out.println("progress "+progress+ " hrs "+ hrs+" hh "+hh+" mm "+mm+" RUNDOWN_ITERATION_COUNT = "+PeldeVik.RUNDOWN_ITERATION_COUNT);
				// The use-case parse is rerun on every slider change so it reflects the new count.
				PeldeVik.parseXMLUseCases();
			}
			
		});
        // An unset count (-1) maps to position 0; any other count is converted to the nearest
        // table position.
        seekBar.setProgress(PeldeVik.RUNDOWN_ITERATION_COUNT == -1?0:convertIterCountToProgress(PeldeVik.RUNDOWN_ITERATION_COUNT));
	}

	/**
	 * Decodes at inSampleSize 2, so a 200x200 image becomes 100x100, a quarter of the pixels.
	 */
	public Bitmap scaleBitmapResource(Resources res, int resId){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 2;
		Bitmap b = BitmapFactory.decodeResource(res, resId,opts);
		return b;
	}
	
	/**
	 * Counts table entries strictly below the given count, which yields the index of the first
	 * entry greater than or equal to it. For example, 20 gives 3 (7, 10 and 14 are smaller) and 15
	 * also gives 3, rounding up to 20; 5 gives 0, and 50 gives 7, which setProgress clamps to the
	 * maximum of 6.
	 */
	public int convertIterCountToProgress(int iterCount_){
		int iterCount = 0;
		for(int lop = 0; lop < userSelectableIterations.length; ++lop)
			if(iterCount_ > userSelectableIterations[lop])
					++iterCount;
						
		System.out.println("convertIterCountToProgress, iterCount = "+iterCount_+" progress = "+iterCount);
		return iterCount;
	}
	
	
	/**
	 * Selectable iteration counts in ascending order; convertIterCountToProgress depends on this
	 * order.
	 */
	private int[] userSelectableIterations = {7,10,14,20,27,34,40};
	
	/**
	 * Draws the outline around the toggle row: a horizontal line between the two buttons plus a
	 * left and a right half-circle.
	 */
	public class CustomView extends View {
		int w, h;
		float density;
		Drawable shape;
		public CustomView(Context context) {
			super(context);
			
		}
		
		/**
		 * Must be called before the first draw; until then w and h are 0 and everything collapses
		 * to the origin.
		 */
		public void setParams(int width, int height, float density_){
			w = width;
			h = height;
			density = density_;
		}
		
		@Override
		protected void onDraw(Canvas canvas){
			super.onDraw(canvas);
			final float lineWidth = (float) (2.5*density);
        
			System.out.println("canvas w = "+w+" h = "+h+" density = "+density);
			int color = Color.parseColor("#0489B1");
			final Paint paint = new Paint() {{
				setDither(true);
			    setStyle(Paint.Style.STROKE);
			    setStrokeCap(Paint.Cap.ROUND);
			    setStrokeJoin(Paint.Join.ROUND);
			    setColor(Color.RED);
			    setStrokeWidth(lineWidth);
			    setAntiAlias(true);
			}};
			
			// Same formula as seekY in createMidFrame, so the outline height matches the slider
			// offset.
			final float seekY = (float) (h*0.25);
			// The line runs at y = 0.05h from the right edge of the airplane button (0.3w + h/10)
			// to the left edge of the network button (0.6w); with w 600 and h 1000 that is x 280
			// to 360 at y 50.
			canvas.drawLine((float)(w*0.3+h/10), (float) (h*0.05), (float) (w*0.6), (float) (h*0.05), paint);
			// The radius reduces to seekY / 2, i.e. 0.125h; 125 px for h 1000.
			float r = ((( float )(h*0.05)+seekY)-(float) (h*0.05))/2;
			RectF oval = new RectF((float) (w*0.3 - r), (float) (h*0.05), (float) (w*0.3 +r), (float)(h*0.05) + seekY);
			// A 180-degree sweep starting at 90 degrees traces the left half of the circle centred
			// at x = 0.3w; for w 600, h 1000 the oval spans x 55 to 305 and y 50 to 300.
			canvas.drawArc(oval, 90, 180, false, paint);
			RectF oval1 = new RectF((float) (w*0.6+h/10 - r), (float) (h*0.05), (float) (w*0.6 +h/10+ r), (float)(h*0.05) + seekY);
			// Starting at 270 degrees gives the right half, centred at 0.6w + h/10 (460 for w 600,
			// h 1000).
			canvas.drawArc(oval1, 270, 180, false, paint);
		}
		
		
		
		
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// The receiver is registered in onCreateView, so this pairs that registration with its
		// removal.
		if (mReceiver!=null){
			getActivity().unregisterReceiver(mReceiver);
		}
	}
	
	/**
	 * Turns each power or battery broadcast into the battery label text, updating isCharging and
	 * batteryPercentage only from the extras the intent actually carries.
	 */
	class PowerConnectionReceiver extends BroadcastReceiver {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    System.out.println("in PowerConnectionReceiver, intent : "+intent.getAction());
		    if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED))
		    	System.out.println("power connected");
		    if(intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED))
		    	System.out.println("power disconnected");
		    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

		    // Determine how are we charging?
		    int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		    // EXTRA_PLUGGED is 0 when running on battery and a non-zero plug type otherwise; -1
		    // means the extra was absent.
		    if(chargePlug == -1)
		    		isCharging = isCharging;
		    else
		    		isCharging = chargePlug == 0?false:true;

		 // Battery percentage
		    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		    int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		    // Skipping a missing level or a zero scale avoids dividing by zero. Otherwise, for
		    // example, level 47 with scale 50 gives 94%.
		    if(level == -1 || scale == -1 || scale == 0)
		    		batteryPercentage = batteryPercentage;
		    else
		    		batteryPercentage = ((float)level / (float)scale) * 100.0f; 
		    
		    System.out.println("level = "+level+" scale = "+scale+" percent "+batteryPercentage+" chargePlug= "+chargePlug+" status= "+status+" isCharging? "+isCharging);
		    // The label shows the percentage truncated to an integer.
		    tvBatteryStatus.setText(getString(R.string.battery)+" "+(int)batteryPercentage+"%"+" - "+(isCharging?getString(R.string.charging):getString(R.string.not_charging)));
		    
		    
		  }
		}
	@Override
	public void onResume(){
		super.onResume();
		View view = getActivity().findViewById(R.id.first_screen);
        
		Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int h = size.y;
        int w = size.x;
        
        
        System.out.println("onResume FirstScreenFragment, view h = "+view.getHeight());
		// A placeholder label shown until the next battery broadcast replaces it.
		tvBatteryStatus.setText("Battery = "+(int)batteryPercentage+"%"+", Charging = "+isCharging);
		
		StatsCollector.getInstance().collectMemStats();	
        // Takes a second memory snapshot five seconds after resuming.
        final Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {

			@Override
			public void run() {
				System.out.println("after 5 seconds : ");
				StatsCollector.getInstance().collectMemStats();	

			}
		}, 5000);
		
		//start the benchmark by clicking startBenchmark
		startBenchmark.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The battery check is skipped entirely when PeldeVik.overrideBatteryStatus is
				// set; otherwise charging is reported ahead of low charge.
				if (!PeldeVik.overrideBatteryStatus && 
						(isCharging || (batteryPercentage < PeldeVik.BENCHMARK_BATTERY_THRESHOLD) ) ) { //battery must be at least 95% and not charging to start the test
					String chargeStatusMsg =null;
					if(isCharging)
						chargeStatusMsg = getString(R.string.unplug_charger_message);
					else
						chargeStatusMsg = getString(R.string.charge_device_message)+" "+PeldeVik.BENCHMARK_BATTERY_THRESHOLD+"%";
					AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
				    alertbox.setTitle(getActivity().getString(R.string.app_name));
				    alertbox.setMessage(chargeStatusMsg);
				    alertbox.setNeutralButton("Ok" , 
				    	new DialogInterface.OnClickListener() {

				        	public void onClick(DialogInterface arg0, int arg1) {
				        		arg0.dismiss();
				        	}
				    	}).show();
				} else {
						
					// Use cases are parsed again so the launch uses the current
					// RUNDOWN_ITERATION_COUNT.
					PeldeVik.parseXMLUseCases();
					// Network mode needs an active connection, and airplane mode needs the system
					// airplane setting on; either mismatch stops the launch.
					if(!PeldeVik.networkOff && !isNetworkConnected()){
							//show error message and do not start benchmark
							AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
						    alertbox.setTitle(getActivity().getString(R.string.app_name));
						    alertbox.setMessage(getString(R.string.check_your_network_message));
						    alertbox.setNeutralButton("Ok" , 
						    	new DialogInterface.OnClickListener() {

						        	public void onClick(DialogInterface arg0, int arg1) {
						        		arg0.dismiss();
						        	}
						    	}).show();
					} else if(PeldeVik.networkOff && !isAirplaneMode()){
						//show error message and do not start benchmark
						AlertDialog.Builder alertbox = new AlertDialog.Builder(getActivity());
					    alertbox.setTitle(getActivity().getString(R.string.app_name));
					    alertbox.setMessage(getString(R.string.turn_on_airplane_mode_message));
					    alertbox.setNeutralButton("Ok" , 
					    	new DialogInterface.OnClickListener() {

					        	public void onClick(DialogInterface arg0, int arg1) {
					        		arg0.dismiss();
					        	}
					    	}).show();
					} else {
						// Control passes to WorkloadController, and this activity finishes so back
						// navigation does not return to the home screen.
						Log.v(TAG,"starting startWorkloadController");
						Intent startWorkloadController = new Intent();
						startWorkloadController.setClass(getActivity(), WorkloadController.class);
						startActivity(startWorkloadController);
						getActivity().finish();
					}
		        			
				}
		    }

		            
		});


		//start automated test
		if(!automationMode)
			automationMode = automatedTestSelect();
	}
		
	
	/**
	 * getActiveNetworkInfo returns null when no network is active, which counts as not connected.
	 */
	public boolean isNetworkConnected(){
		final ConnectivityManager connectivityManager = (ConnectivityManager) 
				getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = false;
		if(activeNetwork != null && activeNetwork.isConnected()){
			isConnected = true;
			System.out.println("network connected");
		} else 
			System.out.println("network not connected");
		return isConnected;
	}
	
	/**
	 * From API 17 the airplane setting lives in Settings.Global; earlier releases keep it in
	 * Settings.System. A missing value defaults to 0, meaning off.
	 */
	public boolean isAirplaneMode(){
		int airplaneMode = 0;
		if(Build.VERSION.SDK_INT >= 17)
			airplaneMode = Settings.Global.getInt(getActivity().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		else 
			airplaneMode = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
		return (airplaneMode != 0);
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 111 replays the start button, running the same battery and network checks as
		// a manual tap.
		if(resultCode == 111)
			startBenchmark.performClick();
	}
	
	
	
	/**
	 * Automation is driven by intent extras: RUN enables it, MODE picks a network button, ITER
	 * picks the count, and the start button is clicked last. Returns true only when RUN is
	 * present.
	 */
	private boolean automatedTestSelect(){
		//	get automatedTestName
		boolean automationMode = true;
		String automatedTestName = null;
		automatedTestName = getActivity().getIntent().getStringExtra("RUN");
		Log.i("PeldeVik", "Automation mode");
		final View view = getActivity().findViewById(R.id.first_screen);
		
		if(automatedTestName == null){
			Log.i("PeldeVik", "Automation mode disabled "+automatedTestName);
			automationMode = false;
		} else {
			
            String networkMode = getActivity().getIntent().getStringExtra("MODE");
            // MODE is matched ignoring case; any value other than Airplane or Network leaves the
            // toggles untouched.
            if(networkMode != null){
            	if(networkMode.equalsIgnoreCase("Airplane")){
            		// The two-second delay gives the layout time to be shown before the simulated
            		// click.
            		new Handler().postDelayed(new Runnable(){
            			@Override
            			public void run(){
            				// Clicks are simulated only while the home screen is visible, so a
            				// timer firing after navigation does nothing.
            				if(view.isShown())
            					btnAirplane.performClick();
            				System.out.println("airplane mode clicked");
            			}
            		}, 2000);
            	} else if(networkMode.equalsIgnoreCase("Network")){
            		new Handler().postDelayed(new Runnable(){
            			@Override
            			public void run(){
            				if(view.isShown())
            					btnNetwork.performClick();
            				System.out.println("network mode clicked");
            			}
            		}, 2000);
            	}
            }
            
            String iterStr = getActivity().getIntent().getStringExtra("ITER");
            System.out.println("iter "+iterStr);
            if(iterStr!=null){
            	// ITER must be a decimal integer string; Integer.parseInt throws
            	// NumberFormatException otherwise.
            	final int iter = Integer.parseInt(iterStr);
	            //change seekbar
            	new Handler().postDelayed(new Runnable(){
        			@Override
        			public void run(){
        				// The shared count is set directly, so it takes effect even if the slider
        				// is hidden; moving the slider then maps it to the nearest table entry.
        				PeldeVik.RUNDOWN_ITERATION_COUNT = iter;
        				PeldeVik.parseXMLUseCases();
        				System.out.println("seekbar clicked for iter "+iter);
        				if(view.isShown())
        					seekBar.setProgress(convertIterCountToProgress(iter));
        			}
        		}, 4000);
            	
            }
            
            //click on startBenchmark button
            new Handler().postDelayed(new Runnable(){
    			@Override
    			public void run(){
    				// After 30 seconds the start button is clicked, leaving time for the earlier 2
    				// s and 4 s changes to apply.
    				if(view.isShown())
    					startBenchmark.performClick();
    			}
    			
    		}, 30000);
			
			
		}
	return automationMode;
	}

	
	/**
	 * Opens the readable database and queries the ServerIP table; an SQLException is only logged.
	 */
	private void getIPaddressAndPhoneNumber(){
		dbHelper = new DataBaseHelper(getActivity().getApplicationContext());
		try {
			dbRetrieve = dbHelper.getReadableDatabase(); 
			Cursor c = dbRetrieve.query(
						"ServerIP", // The table to query
						new String[] { "_id", "PhoneNumber", "IPAddress" }, // The columns to return
					    null, // The columns for the WHERE clause
					    null, // The values for the WHERE clause
					    null, // don't group the rows
					    null, // don't filter by row groups
					    null // The sort order
			);
		
			if (c.moveToLast()) {
				dbRetrieve.close();
			}
			c.close();
			} catch (SQLException e) {
					Log.e("PeldeVik", "Caught exception");
			} finally {
				// The finally block closes the database whether or not the query succeeded.
				if (dbRetrieve != null)
					dbRetrieve.close();  
			}
		}
}
