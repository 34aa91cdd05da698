/*
 * Runs a benchmark as a sequence of use-case activities, writing results, timing lines and logcat
 * dumps into a timestamped folder on external storage. onCreate loads the use-case list and
 * registers the alarm receiver, but only while the ForegroundService flag is unset. Unless the
 * start-run extra is set, it then calls initialSetup, which creates the folder, starts the
 * chronometer and services, schedules the first one-shot and writes the spec header. onResume
 * redraws the next scenario, and onActivityResult records each use case as Complete or Incomplete
 * and schedules the next one-shot. Shared progress lives in the WorkloadControllerState held in
 * data, and file output goes through background tasks that each append one line.
 */
package com.peldevik.core;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevik.PeldeVik;
import com.peldevik.R;
import com.peldevik.activeidle.ActiveIdleService;
import com.peldevik.stats.StatsCollector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The Core of the Battery XPRT Benchmark which invokes all the use cases. It shows
 * a screen with the scenario that is about to run.
 */
public class WorkloadController extends Activity {

    // External Directory
	public String resultsDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/com.peldevik/PeldeVik/results/";
	/**
	 * Starts null, is set to resultsDir in onCreate, and then gets a timestamp (year, US month
	 * abbreviation, day, underscore, hours, minutes, seconds) appended directly, since resultsDir
	 * already ends in a slash.
	 */
	public String resultDirPath = null;
    /**
     * Both are set to the same timestamped folder path when checkAndCreateResultDirectory first
     * runs.
     */
    public String iteratedResultDirPath = null, timestampedResultDir = null;
    private File logFile = null;
    private Writer fileWriter = null;
    /**
     * Static, so it is shared by every controller instance; onActivityResult appends it to an
     * Incomplete line only when it is non-empty.
     */
    public static String workloadErrorDescription = "";


    /**
     * Created in onCreate only on the path where the service flag was unset, and
     * logBatteryParameters needs it to exist first.
     */
    ArrayList<BatteryParameters> batteryDropList; //to check if battery event happens

    public WorkloadControllerState data; //holds all the states of the workloadController
	
    // Is SPM currently running workload
	private boolean workloadInProgress = false;
    /**
     * Set to true by a charger check in onResume or by a failed non-standby use case, and reset to
     * false at the end of initialSetup.
     */
    public boolean abortWorkloadController ;
	private boolean resultFolderCreated = false;
	/**
	 * Recounted both in onCreate and in updateLayout; for example, five list entries with three
	 * enabled give 3.
	 */
	public int numEnabledScenarios = 0;
	/**
	 * Static, so any activity passed to startChronometer counts from the same moment; initialSetup
	 * resets it when a run starts.
	 */
	static public Long chronometerBase = SystemClock.elapsedRealtime();
    public final int GET_ACTIVITY_RESULT = 111; // request code of the use case activities started by the workload controller
    /**
     * Set only by initializeAlarmForActivities, so it stays null when onCreate finds the service
     * already running.
     */
    public AlarmBroadcastReceiver broadcastReceiver;
    // for battery parameters
    private int batteryLevel;
    private int batteryScale;
    private double batteryTemperature;
    private double batteryVoltage;
    /**
     * The same action string is used for the PendingIntent and for the receiver's filter, which is
     * how alarm broadcasts reach broadcastReceiver.
     */
    private final String ALARM_REFRESH_ACTION = "com.peldevik.ALARM_REFRESH_ACTION";

   public boolean isWorkloadInProgress(){
        return workloadInProgress;
    }
    public void setBatteryLevel(int level){
        batteryLevel = level;
    }
    public void setBatteryScale(int scale){
        batteryScale = scale;
    }
    public void setBatteryTemperature(double temp){
        batteryTemperature = temp;
    }
    public void setBatteryVoltage(double volt){
        batteryVoltage = volt;
    }
    /**
     * Static, so other activities whose layout has chronometer1 can show the run's elapsed time;
     * layouts without that view are skipped.
     */
    public static void startChronometer(Activity activity){
        Chronometer chronometer = (Chronometer) activity.findViewById(R.id.chronometer1);
        if(chronometer!=null){
            chronometer.setBase(chronometerBase);
            chronometer.start();
        }
    }

    /**
     * Builds a sample from a battery-changed intent, stamped in epoch seconds, and keeps it only
     * when its level differs from the last stored sample. For example, readings of 80, 80 and 79
     * store two entries. A missing extra defaults to -1, which becomes -0.1 for temperature and
     * -0.001 for voltage.
     */
    public void logBatteryParameters(Intent batteryIntent) {
        BatteryParameters currentBatteryInstance = new BatteryParameters();
        // Tenths of a degree and millivolts: a raw 315 becomes 31.5 and a raw 4123 becomes 4.123.
        currentBatteryInstance.batteryTemperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) / 10.0;
        // Millivolts are divided by 1000.0, so the result is stored in volts.
        currentBatteryInstance.batteryVoltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) / 1000.0;
        currentBatteryInstance.batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        currentBatteryInstance.batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        currentBatteryInstance.timeStampInSeconds = System.currentTimeMillis() / 1000;

        // The first sample has nothing to compare with, so it is always kept.
        if (batteryDropList.size() == 0) {
            batteryDropList.add(currentBatteryInstance);
        } else {
            if (currentBatteryInstance.batteryLevel != batteryDropList.get(batteryDropList.size() - 1).batteryLevel) //only add is current battery level is not equal to the last
                batteryDropList.add(currentBatteryInstance);
        }

    }
    /**
     * Non-static inner class, so each instance belongs to a controller; it holds one stored
     * battery sample.
     */
    public class BatteryParameters{
        int batteryLevel;
        int batteryScale;
        double batteryVoltage;
        double batteryTemperature;
        long timeStampInSeconds;
    }
    public int getBatteryLevel(){
        return batteryLevel;
    }
    public int getBatteryScale(){
        return batteryScale;
    }
    public double getBatteryTemperature(){
        return batteryTemperature;
    }
    public double getBatteryVoltage(){
        return batteryVoltage;

    }
    /**
     * Builds the shared state with fixed configuration values, including the TimeSpec.txt and
     * Log.txt file names that later writes resolve against resultDirPath.
     */
    public WorkloadController(){
        data = new WorkloadControllerState("PeldeVik", -1,0,0,0,0,-1, 5, 5, "TimeSpec.txt", "Log.txt", "com.peldevik.settings/.WIFIConnection");
        batteryLevel = -1;
        batteryScale = -1;
        batteryTemperature = 0.0;
        batteryVoltage = 0.0;
        abortWorkloadController = false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Forces landscape before the layout is inflated, and builds the title from the app name
        // plus versionName, falling back to the name alone if the package lookup fails.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.workload_runner);
        // set title according to version
        String version;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(this.getPackageName(), 0);
            version = this.getString(R.string.app_name) + " " + pInfo.versionName;
        } catch (NameNotFoundException e) {
            version = this.getString(R.string.app_name);
        }
        setTitle(version);
        //start Service only if not started
        if (!hasServiceStarted()) {
            disableKeyguardLock();// dismiss the keyguard
            // The list is shared with PeldeVik's static field, so both refer to the same array.
            data.xprtblUseCaseList = PeldeVik.xprtblUseCaseList;
            resultDirPath = resultsDir;
            // Counts every entry, disabled ones included; updateIndexes later decrements this
            // count for each disabled entry it skips.
            data.numRemainingActivities = data.xprtblUseCaseList.length;
            // Must come before the next registration, because this is where broadcastReceiver is
            // created; the alarm receiver is also registered for battery-changed broadcasts there.
            initializeAlarmForActivities();
            batteryDropList = new ArrayList<BatteryParameters>();
            setBatteryBroadcastReceiver(broadcastReceiver, this); //settings for broadcast receiver, unregistered with the alarm action in onDestroy
            data.backButtonCounter = 0;

            // When the start-run extra is set, this instance resets no indexes and calls no
            // initialSetup.
            if (!PeldeVik.startRunExtra) {
                System.out.println("setting workloadInProgress to true");
                workloadInProgress = true;
                data.currentUCIndex = 0;
                data.ucIndex = 0;
                data.numRemainingActivities = data.xprtblUseCaseList.length;
                numEnabledScenarios = 0;
                for (int i = 0; i < data.xprtblUseCaseList.length; i++) {
                    if (data.xprtblUseCaseList[i].useCaseEnabled) {
                        numEnabledScenarios++;
                    }
                }
                // The result folder does not exist yet, so this call only reaches the
                // StatsCollector clear, and logcat written before the run starts is discarded
                // rather than saved.
                dumpLogcatAndClear();
                initialSetup();
            }
        }else{
            System.out.println("service has already started");
        }

        System.out.println("End of onCreate WorkloadController" );
    }
    /**
     * Records which run folder belongs to the current run by writing the last path segment of
     * resultDirPath, the timestamped folder name, into benchmarkAlreadyStarted.xml under
     * resultsDir. FileWriter without the append flag overwrites, so the file only ever holds the
     * latest name. Errors are printed and otherwise ignored.
     */
    private void logBenchmarkAlreadyStarted() {
        File benchmarkAlreadyStartedFile;
        System.out.println("log benchmark state: started");
        dumpLogcatAndClear();
        benchmarkAlreadyStartedFile = new File(resultsDir + "/" + "benchmarkAlreadyStarted.xml");
        try {
            benchmarkAlreadyStartedFile.createNewFile();
            Writer fileWriter = new BufferedWriter(new FileWriter(benchmarkAlreadyStartedFile));
            String[] resultDirSplitted = resultDirPath.split("/");
            fileWriter.write(resultDirSplitted[resultDirSplitted.length - 1]);
            fileWriter.flush();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void startForegroundService() {
        System.out.println("starting foreground service");
        Intent service = new Intent("com.peldevik.FOREGROUND");
        service.setClass(this, ForegroundService.class);
        // ContextCompat uses startForegroundService on API 26 and above and startService below
        // that.
        ContextCompat.startForegroundService(this,service);
    }
    private void stopForegroundService() {
        System.out.println("stopping foreground service" );
        Intent service = new Intent("com.peldevik.FOREGROUND");
        // Stopping matches the service by its component class, so the application context works as
        // well as the activity.
        service.setClass(getApplicationContext(), ForegroundService.class);
        this.stopService(service);
    }

    private void setBatteryBroadcastReceiver(BroadcastReceiver batteryBroadcastReceiver, Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver also gets the current battery state
        // right away.
        context.registerReceiver(batteryBroadcastReceiver, intentFilter);

    }

    @Override
    protected void onResume() { // this will be implicitly called whenever a activity resumes his control
        super.onResume();
        System.out.println("onResume WorkloadController" );

        // Runs on every resume, including each return from a use-case activity, so the displayed
        // next scenario follows the indexes in data.
        updateLayout();

        // The charger check is skipped when overrideBatteryStatus is set. When it triggers, it
        // records an ERROR line and sets the abort flag but does not stop the run here.
        if (PeldeVik.overrideBatteryStatus == false && isChargingConnected()) {
            System.out.println("Charger connected, aborting ...");
            Toast.makeText(getApplicationContext(), getString(R.string.charger_connected_message), Toast.LENGTH_LONG).show();
            new WriteFileTask(resultDirPath + "/" + "Results.txt", "ERROR=" + PeldeVik.ERROR_CHARGER_CONNECTED).execute();
            abortWorkloadController = true;
        }

        dumpLogcatAndClear();
    }
    /**
     * Keeps the screen timeout at one hour while a run is in progress, then skips over disabled
     * entries. After that it either recounts the enabled scenarios (index 0, idle), shows the
     * first scenario name translated (index 0, running), ends the run when nothing remains, or
     * shows the raw name of the next scenario.
     */
    private void updateLayout() {

        TextView nextScenarioTv = (TextView) findViewById(R.id.tv_next_scenario);
        if (workloadInProgress) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60 * 60 * 1000);
        }
        updateIndexes();
        System.out.println("ucIndex " + data.ucIndex + " workloadInProgress " + workloadInProgress);
        if (data.ucIndex == 0 && workloadInProgress == false) {
            numEnabledScenarios = 0;
            if (data.xprtblUseCaseList != null) {
                for (int i = 0; i < data.xprtblUseCaseList.length; i++) {
                    if (data.xprtblUseCaseList[i].useCaseEnabled) {
                        numEnabledScenarios++;
                    }
                }
            }

        } else if (data.ucIndex == 0 && workloadInProgress == true) {
            System.out.println("ucIndex " + data.ucIndex + " workloadInProgress " + workloadInProgress);
            nextScenarioTv.setText(PeldeVik.getTranslationForResourceValue(data.xprtblUseCaseList[data.ucIndex].useCaseName, this) + " " + getString(R.string.starting) + "....");
        } else {
            // Zero remaining means every entry was run or skipped, so the foreground service is
            // stopped and the run is marked finished.
            if (data.numRemainingActivities == 0) {
                System.out.println("ucIndex " + data.ucIndex + " workloadInProgress " + workloadInProgress);
                stopForegroundService();
                workloadInProgress = false;
            } else {
                System.out.println("ucIndex " + data.ucIndex + " workloadInProgress " + workloadInProgress);
                nextScenarioTv.setText(data.xprtblUseCaseList[data.ucIndex].useCaseName + " Starting....");
            }
        }
    }

    /**
     * Moves ucIndex forward past disabled entries, lowering numRemainingActivities once per skip,
     * and stops at an enabled entry or when the count reaches zero. For example, with ucIndex 1,
     * four remaining, entries 1 and 2 disabled and entry 3 enabled, it ends at ucIndex 3 with two
     * remaining. Reading past the end of the array is caught and logged.
     */
    private void updateIndexes() {
        if (data.numRemainingActivities != 0 && workloadInProgress) {
            try {
                while (true) {
                    if (data.xprtblUseCaseList[data.ucIndex].useCaseEnabled) {
                        break;
                    } else {
                        System.out.println("use case not enabled, so incrementing ucIndex from " + data.ucIndex);
                        data.ucIndex++;
                        data.numRemainingActivities--;
                        if (data.numRemainingActivities == 0) { //reached end of loop  no more times to try
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("PeldeVik", "Error updating Layout");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("WorkloadController OnActivityResult , resultcode = " + resultCode);
        // The next one-shot is scheduled before the outcome is recorded, and the logcat dump runs
        // off the main thread.
        broadcastReceiver.startOneShot(this.data.GUARDTIME);
        new WriteLogcatTask().execute();
        if (requestCode == GET_ACTIVITY_RESULT) {
            // Both 222 and RESULT_OK count as Complete. Any other code is recorded
            // as Incomplete, with workloadErrorDescription appended only when it is non-empty.
            if (resultCode == 222 || resultCode == RESULT_OK) {
                Log.d("PeldeVik", "XPRT_RES_OK got called");
                new WriteFileTask(resultDirPath + "/Results.txt", this.data.xprtblUseCaseList[this.data.currentUCIndex].useCaseName + ",Complete").execute();
            } else {
                Log.d("PeldeVik", "XPRT_RES_CANCEL got called");
                new WriteFileTask(resultDirPath + "/Results.txt", this.data.xprtblUseCaseList[this.data.currentUCIndex].useCaseName + ",Incomplete" + (workloadErrorDescription.equals("") ? "" : "," + workloadErrorDescription)).execute();
                // A failed standby use case is recorded as Incomplete but does not abort the run.
                if (!this.data.xprtblUseCaseList[this.data.currentUCIndex].useCaseName.equalsIgnoreCase("standby")) {
                    System.out.println(this.data.xprtblUseCaseList[this.data.currentUCIndex].useCaseName + " failed, aborting workloadcontroller ...");
                    abortWorkloadController = true;
                }
            }

        }
    }

    private boolean isChargingConnected() {
        // Passing a null receiver registers nothing and just returns the current sticky battery
        // intent.
        Intent intent = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        boolean isFull = status == BatteryManager.BATTERY_STATUS_FULL;
        System.out.println("usb? " + usbCharge + " ac? " + acCharge + " chargeplug= " + chargePlug + " charging? " + isCharging + " full? " + isFull);

        // Only the plug type decides the result; for example, a USB plug with status full still
        // returns true. The charging and full checks are used only for the log line.
        return (chargePlug != 0);
    }


    /*	Used to disable the keyguard if it is on, so that the device stays unlocked and
        new use case activities can be launched while the workload runs. */
    private void disableKeyguardLock() {

        // Failure, such as a SecurityException, is only logged, so setup goes on with the keyguard
        // still active.
        try {
            final KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            final KeyguardLock kl = km.newKeyguardLock("keyguard");
            kl.disableKeyguard();
        } catch (Exception e) {
            System.out.println("Security exception in disable keyguard");
            e.printStackTrace();
        }
    }

    public void writetoSpecFile(String message) {
        // Each call appends one line to the TimeSpec file in the current result folder; execute()
        // queues tasks on AsyncTask's serial executor, so the lines land in call order.
        new WriteFileTask(resultDirPath + '/' + data.timeSpecFilename, message).execute();
    }

    @Override
    protected void onDestroy() {
        // Resets the run flags so a later instance creates a new result folder.
        super.onDestroy();
        System.out.println("onDestroy WorkloadController" );
        workloadInProgress = false;
        resultFolderCreated = false;
        logFile = null;
        // A controller created while the run's service was already going registered nothing.
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);
        // The foreground service is stopped only when its flag says it is running, but the
        // download service is always asked to stop.
        if (hasServiceStarted()) {
            stopForegroundService();
        }
        stopDownloadService();
        finish();


    }

    /**
     * While a run is in progress, quitting needs two presses no more than five seconds apart. For
     * example, a press at t=100 resets the counter to 1 and shows the toast, leaving the counter
     * at 2; a press at t=103 then stops the service and finishes. A press at t=108 instead counts
     * as a new first press.
     */
    @Override
    public void onBackPressed() {
        // when workload in progress back must be pressed twice to quit
        if (!workloadInProgress) {
            super.onBackPressed();
            return;
        }
        int seconds = (int) (System.currentTimeMillis() / 1000);
        if (seconds - data.prevClickTime > 5) { //interval
            data.backButtonCounter = 1;
        }
        if (data.backButtonCounter == 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.run_in_progress_press_back_button_again_to_quit), Toast.LENGTH_LONG).show();
        } else {
            stopForegroundService();
            super.onBackPressed();
            finish();
        }
        data.backButtonCounter++;
        data.prevClickTime = seconds;


    }
    public void initializeAlarmForActivities() {
        data.alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_REFRESH_ACTION); // initialize intent to this action
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this action, so only the one
        // stored in data stays valid.
        data.pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT); //pending intent executes the alarm broadcast/service at that time
        // The receiver gets a reference to this controller, and startOneShot is called on it after
        // setup and after each result.
        broadcastReceiver = new AlarmBroadcastReceiver(this);
        IntentFilter intentFilter = new IntentFilter(ALARM_REFRESH_ACTION);
        intentFilter.addAction(ALARM_REFRESH_ACTION);
        registerReceiver(broadcastReceiver, intentFilter); //linking with the broadcast Receiver

    }
    private boolean hasServiceStarted() {
        // Reads a static flag on ForegroundService, so the answer is the same for every controller
        // instance in the process.
        return ForegroundService.serviceStarted;
    }

    /**
     * Order matters here: the result folder must exist before the spec lines and the
     * benchmarkAlreadyStarted record are written, because both use resultDirPath. The spec file
     * gets four header lines: the start time in epoch seconds, the battery optimization mode, the
     * network mode and the iteration count.
     */
    private void initialSetup() {
        new UpdateScreenTimeout().execute();
        dumpLogcatAndClear();
        checkAndCreateResultDirectory();// set the directory where all results of workload should be stored
        chronometerBase = SystemClock.elapsedRealtime();
        System.out.println("WorkloadController.chronometerBase " + chronometerBase );
        startChronometer(this);// display the time progress
        workloadInProgress = true;
        updateLayout();// show the scenario that is about to start

        // The download service starts only when the network is not switched off.
        if (!hasServiceStarted()) { //avoid starting when service is already going on
            startForegroundService();
            if(PeldeVik.networkOff == false)
                startDownloadService();
        }

        // The first one-shot waits twice the guard time, while later ones from onActivityResult
        // wait one guard time.
        broadcastReceiver.startOneShot(data.GUARDTIME * 2);
        writetoSpecFile("" + System.currentTimeMillis() / 1000);
        String BatteryMode = "Battery not optimized";
        // isIgnoringBatteryOptimizations exists from API 23, so older devices always report
        // "Battery not optimized".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            PowerManager myPM = (PowerManager) this.getSystemService(POWER_SERVICE);
            if (myPM != null) {
                if (!myPM.isIgnoringBatteryOptimizations(this.getPackageName())) {
                    BatteryMode = "Battery optimized";
                }
            }
        }
        writetoSpecFile("" + BatteryMode);
        writetoSpecFile("" + (PeldeVik.networkOff ? "Airplane" : findNetworkMode()));
        writetoSpecFile("iterations=" + ReadConfigurationFromXML.iterations);
        logBenchmarkAlreadyStarted();
        // Clears the receiver's static standby flag and the abort flag so a new run does not
        // inherit them.
        AlarmBroadcastReceiver.startedStandBy = false;
        abortWorkloadController = false;
    }
    /**
     * Checks in priority order: connected WiFi, then connected cellular, then the airplane-mode
     * setting, and returns "Unknown" otherwise. The airplane setting moved to Settings.Global in
     * API 17, which is why the read depends on the SDK level.
     */
    private String findNetworkMode() {
        int airplaneModeOn = 0;
        if( android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1){
            airplaneModeOn = Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        }else{
            airplaneModeOn = Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

        }

        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork.isConnected()) {
            return "Network-WiFi";
        }else if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return "Network-Cellular";
        }else {
            return (airplaneModeOn != 0) ? "Airplane" : "Unknown";
        }
    }
    private void startDownloadService() {
        System.out.println("starting downloadservice" );
        Intent service = new Intent(getApplicationContext(), ActiveIdleService.class);
        // The results path extra is added only when a path has been set, so the service can put
        // its output in the same run folder.
        if (resultDirPath != null) {
            service.putExtra("WKLD_RESULTS", resultDirPath);
        }
        this.startService(service);

    }
    private void stopDownloadService() {
        Intent service = new Intent(ActiveIdleService.ACTION_NAME);
        service.setClass(getApplicationContext(), ActiveIdleService.class);
        this.stopService(service);
    }

    /**
     * Runs once per controller instance; the flag is cleared in onDestroy. Because resultDirPath
     * is replaced in place, a second run would otherwise stack a second timestamp onto the first.
     */
    private void checkAndCreateResultDirectory() {

        if (!resultFolderCreated) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMMdd_HHmmss", Locale.US);
            resultDirPath = resultDirPath + df.format(c.getTime());
            Log.d("PeldeVik", "Result folder is " + resultDirPath);
            File dirs = new File(resultDirPath);
            // The boolean result of mkdirs is ignored, so a failure only shows up later when files
            // cannot be created.
            dirs.mkdirs();
            timestampedResultDir = resultDirPath;
            iteratedResultDirPath = resultDirPath;
            resultFolderCreated = true;
        }
    }

    /**
     * Returns true only when WiFi is enabled and the supplicant state is COMPLETED, meaning it is
     * associated with an access point; otherwise it logs which condition failed.
     */
    public boolean checkWiFi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        SupplicantState wifiState = wifiManager.getConnectionInfo().getSupplicantState();
        if (!wifiManager.isWifiEnabled()) {
            Log.e("PeldeVik", "WiFi needed to run SPM with Auto Trigger");
            return (false);
        }
        if (!wifiState.equals(SupplicantState.COMPLETED)) {
            Log.e("PeldeVik", "WiFi needs to be associated to an Access Point, to run SPM with Auto Trigger");
            return (false);
        }
        return (true);
    }

    /**
     * Runs the logcat dump in the background, because reading the whole logcat output is too slow
     * for the main thread.
     */
    private class WriteLogcatTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {
            dumpLogcatAndClear();
            return null;
        }
    }

    /**
     * Logcat goes to the run's log file only after the result folder exists, but the
     * StatsCollector clear runs on every call; the dump happens before the clear, so the dumped
     * lines are saved first.
     */
    public void dumpLogcatAndClear() {
        //dont dump logcat if resultdirectory is not created
        if (resultFolderCreated) {
            dumpLogcatToLogFile(resultDirPath + '/' + data.logFileName);
        }
        StatsCollector.getInstance().dumpLogcatAndClear(true);
    }

    /**
     * Appends a one-shot logcat dump with timestamps to the given file; the -d option makes logcat
     * print its buffer and exit instead of streaming. If the writer cannot be opened, it returns
     * before printing memory stats.
     */
    public void dumpLogcatToLogFile(String _logFileName) {
        logFile = new File(_logFileName);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                Log.e("PeldeVik", "logFile file not created");
            }
        }
        BufferedWriter out;
        try {
            out = new BufferedWriter(new FileWriter(logFile, true));
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            java.lang.Process process = Runtime.getRuntime().exec("logcat -v time -d");

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                out.append(line + "\n");
            }
            bufferedReader.close();
            process.destroy();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        StatsCollector.getInstance().printMemStats();
    }

    /**
     * Static, so a queued write holds no reference to the activity. Each task appends its message
     * plus a newline, creating the file first if needed.
     */
    public static class WriteFileTask extends AsyncTask<Void, Void, Void> {
        String writeFileName;
        String message;

        public WriteFileTask(String writeFileName, String message) {
            this.writeFileName = writeFileName;
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File timeSpecFile = new File(writeFileName);
            if (!timeSpecFile.exists()) {
                try {
                    timeSpecFile.createNewFile();
                } catch (IOException e) {
                    Log.e("SPMController", writeFileName + ":file not created");
                }
            }
            BufferedWriter out;
            try {
                out = new BufferedWriter(new FileWriter(timeSpecFile, true));
                out.write(message + "\n");
                out.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return null;
        }
    }
    /**
     * Records post-use-case battery values, then logs timing only if the skip flag is unset,
     * ucIndex is past 0 and the current use case is enabled. The end time removes endDelaySecs;
     * for example, at 1000 s with a 10 s delay it becomes 990.
     */
    public void logToTimeSpecFile() { //write logs to Time Spec file when useCase finishes
        if (data.skipStartUseCase == false) {
            setPostUseCaseBatteryParameters(data.xprtblUseCaseList[data.currentUCIndex]);
            if (data.ucIndex != 0) {
                if (data.xprtblUseCaseList[data.currentUCIndex].useCaseEnabled) {
                    data.UCendTime = System.currentTimeMillis() / 1000 - data.xprtblUseCaseList[data.currentUCIndex].endDelaySecs;
                    // Packs end time, start time, current index and ucIndex for the background
                    // task, which reads only the first three.
                    long loggerinput[] = new long[4];
                    loggerinput[0] = data.UCendTime;
                    loggerinput[1] = data.UCstartTime;
                    loggerinput[2] = data.currentUCIndex;
                    loggerinput[3] = data.ucIndex;
                    new LogResultsToFile().execute(loggerinput);

                }
            }
        }

    }

    /**
     * Writes one line per use case: name, start, end, and the battery level before and after. When
     * the duration exceeds POWERGUARDTIME, half of it is trimmed from each end; for example, with
     * POWERGUARDTIME 60, a run from 1000 to 1600 is logged as 1030 to 1570. The message already
     * ends in a newline, so WriteFileTask leaves a blank line after it.
     */
    private class LogResultsToFile extends AsyncTask<long[], Void, Boolean> {

        @Override
        protected Boolean doInBackground(long[]... loggerinput) {
            final long UCEndTime = loggerinput[0][0];
            final long UCStartTime = loggerinput[0][1];
            final long currentUCIndex = loggerinput[0][2];
            String toWrite;
            if (data.xprtblUseCaseList[(int) currentUCIndex].durationSecs > data.POWERGUARDTIME) { //writes logs with guard time
                toWrite = data.xprtblUseCaseList[(int) currentUCIndex].useCaseName + "," + (UCStartTime + data.POWERGUARDTIME / 2) + "," + (UCEndTime - data.POWERGUARDTIME / 2);
                toWrite += "," + data.xprtblUseCaseList[(int) currentUCIndex].preUseCaseBatteryLevel + "," + data.xprtblUseCaseList[(int) currentUCIndex].postUseCaseBatteryLevel + "\n";
                writetoSpecFile(toWrite);
            } else {
                toWrite = data.xprtblUseCaseList[(int) currentUCIndex].useCaseName + "," + UCStartTime + "," + UCEndTime;
                toWrite += "," + data.xprtblUseCaseList[(int) currentUCIndex].preUseCaseBatteryLevel + "," + data.xprtblUseCaseList[(int) currentUCIndex].postUseCaseBatteryLevel + "\n";
                writetoSpecFile(toWrite);
            }

            System.out.println("\n-----" + data.xprtblUseCaseList[(int) currentUCIndex].useCaseName + " END---------" + '\n' + '\n');
            // Dumps the log so each use case's logcat lands in the log file right after its timing
            // line.
            dumpLogcatAndClear();
            return true;
        }

    }

    private class UpdateScreenTimeout extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            // 60 × 60 × 1000 gives 3,600,000 ms.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60 * 60 * 1000); // 1 hour
            return null;
        }
    }

    /**
     * Copies the latest values from the setters into the use case as primitives, so later battery
     * updates leave this before-run record unchanged.
     */
    public void setPreUseCaseBatteryParameters(UseCaseDetails usecase) {
        usecase.preUseCaseBatteryLevel = WorkloadController.this.getBatteryLevel();
        usecase.preUseCaseBatteryScale = WorkloadController.this.getBatteryScale();
        usecase.preUseCaseBatteryTemperature = WorkloadController.this.getBatteryTemperature();
        usecase.preUseCasebatteryVoltage = WorkloadController.this.getBatteryVoltage();
    }

    /**
     * Called from logToTimeSpecFile, so the post values are captured when the use case's timing is
     * logged.
     */
    public void setPostUseCaseBatteryParameters(UseCaseDetails usecase) {
        usecase.postUseCaseBatteryLevel = WorkloadController.this.getBatteryLevel();
        usecase.postUseCaseBatteryScale = WorkloadController.this.getBatteryScale();
        usecase.postUseCaseBatteryTemperature = WorkloadController.this.getBatteryTemperature();
        usecase.postUseCasebatteryVoltage = WorkloadController.this.getBatteryVoltage();
    }
}
