/*
 * Runs a scheduled sequence of use cases by reacting to alarm broadcasts. Each use case takes two
 * alarms: the first schedules its start delay, the second launches it as an activity or an
 * instrumentation and schedules another alarm for its duration plus end delay. Progress lives in
 * the controller's shared data object (ucIndex, numRemainingActivities, elasticBlockStartTime),
 * which this receiver advances. At each iteration boundary it generates results for the finished
 * iteration and creates the next per-iteration directory. Battery-change broadcasts are diverted
 * to battery logging, and the run finishes when no activities remain or an abort is flagged.
 */
package com.peldevik.core;

import android.app.AlarmManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.peldevik.PeldeVik;
import com.peldevik.R;
import com.peldevik.stats.StatsCollector;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Calendar;

public class AlarmBroadcastReceiver extends BroadcastReceiver{
	WorkloadController workloadController = null;
	private String TAG="PeldeVik";
	/**
	 * Guard time in seconds; the network receiver schedules its alarm at twice this, so 4 seconds.
	 */
	private int GUARDTIME=2;
    private WorkloadControllerState data=null;
    private NetworkStateReceiver wifiBroadcastReceiver;
    /**
     * Used only as a monitor: the network receiver calls notify on it once a network connects and
     * no activities remain.
     */
    Object wiFiEnabled;
    /**
     * Static, so it survives across broadcasts. launchActivity sets it when the launched class
     * name contains "Standby", and the next alarm checks and then clears it.
     */
    public static boolean startedStandBy=false;
	/**
	 * False means the next alarm schedules the start delay; true means the next alarm launches the
	 * use case. It toggles on every non-battery alarm that passes the remaining-activities check.
	 */
	private boolean startUseCaseFlag=false;
	boolean endDelaySleep = false;
    static Process mProcess;
    static DataOutputStream osStream;
	public AlarmBroadcastReceiver(WorkloadController workloadController) {
		this.workloadController = workloadController;
		// Held as a shared reference, so index and counter changes made here are seen by the
		// controller.
		data = workloadController.data;
		wiFiEnabled =	new Object();
	}
    
	@Override
	public void onReceive(Context context, Intent intent) {

		// broadcast received for battery charge state change.
		String action = intent.getAction();
		System.out.println("onReceive called for alarmBroadcastReceiver");
		// Returns early so battery updates never advance the use-case sequence.
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			System.out.println("action_battery_changed");
			setAndLogBatteryParams(intent);
			return;
		}

		System.out.println("data.xprtblUseCaseList.length = "+data.xprtblUseCaseList.length + " ucIndex = "+data.ucIndex);
		if(data.ucIndex < data.xprtblUseCaseList.length)
		{
			System.out.println("onReceive, Starting Next UseCase... " + data.ucIndex+" : "+data.xprtblUseCaseList[data.ucIndex].useCaseName +" startUseCase " + startUseCaseFlag);
		}
		// ucIndex was already incremented when the standby launched, so ucIndex-1 is that standby.
		// For example, with a duration of 1800 s and an alarm 2500 s after UCstartTime, 2500 >
		// 1800+600, so the run is flagged to abort.
		if(startedStandBy && data.ucIndex > 0)
		{
			int duration = data.xprtblUseCaseList[data.ucIndex - 1].durationSecs;
			int UCstartTime = (int) (data.UCstartTime);
			int diff = (int) (System.currentTimeMillis() / 1000 - UCstartTime);
			if(diff > duration + 600) {
				System.out.println("Workload took too long to complete : took "+diff+" in stead of "+duration);
				workloadController.abortWorkloadController = true;
			}
			else {
				System.out.println("time taken by prev workload was correct : took "+diff+" in stead of "+duration);
			}
		}
		// Cleared so the overrun check runs at most once per standby launch.
		startedStandBy = false;
		/* Mainline flow starts here.*/
		ensureDisplayIsTurnedOn(context);
		Display display = workloadController.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Use cases per iteration; for example, 12 entries over 3 iterations gives len 4. At
		// ucIndex 4 with the flag false, iter is 1: results are generated for directory ".../0/",
		// then ".../1/" is created. At ucIndex 0, no results are generated.
		int len = data.xprtblUseCaseList.length / ReadConfigurationFromXML.iterations;
		// Both alarms of a use case see the same ucIndex; only the first one, which schedules the
		// start delay, closes the finished iteration.
		if(data.ucIndex%len == 0 && !startUseCaseFlag) {
			System.out.println("generate mobilexprt_results");
			int iter = data.ucIndex / len;
			System.out.println("data.ucIndex = "+data.ucIndex+" iterationLength = "+len+" ReadConfigurationFromXML.iterations = "+ReadConfigurationFromXML.iterations);
			if(iter != 0) {
				GenerateResultsXML generateResultsXML = new GenerateResultsXML(workloadController.iteratedResultDirPath, workloadController.getApplicationContext(), size.x, size.y);
				generateResultsXML.generateResults();
			}
			// A new iteration directory is made only while use cases remain, so the final boundary
			// only produces results.
			if(data.numRemainingActivities != 0) {
				String newResultDirPath = workloadController.timestampedResultDir + "/" + iter + "/";
				System.out.println("newResultDirPath = "+newResultDirPath);
				workloadController.iteratedResultDirPath = newResultDirPath;
				if(!(new File(workloadController.iteratedResultDirPath).exists())) {
					new File(workloadController.iteratedResultDirPath).mkdirs();
				}
			}
		}
			
		//collect memory statistics	after a workload
		StatsCollector.getInstance().collectMemStats();
		
		// only start the use case, when there are activities remaining to start.
		if((data.numRemainingActivities != 0) && !workloadController.abortWorkloadController) {
			if( data.numRemainingActivities>0 ) {
				// Start the use case only after its start delay has elapsed.
				if(startUseCaseFlag == true ) {
					// log the current status of the usecase.
					workloadController.logToTimeSpecFile();
					// startUseCase returns false only when an elastic standby has overrun its
					// bucket. In that case battery data is written and the controller finishes
					// immediately.
					boolean ret = startUseCase();
					// Reset so that the alarm set for duration plus end delay schedules the next
					// use case's start delay instead of launching it.
					startUseCaseFlag = false;
					if ( ret == false) {
						writeTimeAndBatteryLevel();
						workloadController.logToTimeSpecFile();
						workloadController.finish();
						return;
					}
				} else {
					System.out.println("startoneshot will be called again for startdelaysecs");
					startUseCaseFlag=true;
					data.skipStartUseCase=false;
					// When this alarm fires the flag is true, so the use case at the same ucIndex
					// is launched.
					startOneShot(data.xprtblUseCaseList[data.ucIndex].startDelaySecs);
					Toast.makeText(workloadController.getApplicationContext(), workloadController.getString(R.string.starting_next_use_case)+"..."+PeldeVik.getTranslationForResourceValue(data.xprtblUseCaseList[data.ucIndex].useCaseName, workloadController),Toast.LENGTH_LONG).show();
				}
			}
		} else {
			System.out.println("numRemainingActivities = 0");
			writeTimeAndBatteryLevel();
			if(!workloadController.abortWorkloadController) {
				// Uses currentUCIndex, the last launched use case, because ucIndex has already
				// moved past the end.
				new WorkloadController.WriteFileTask(workloadController.resultDirPath + "/Results.txt", data.xprtblUseCaseList[data.currentUCIndex].useCaseName + ",Complete").execute();
			}
			workloadController.logToTimeSpecFile();
			workloadController.finish();
		}
	}
	
	/**
	 * Builds a CSV with a header line and one "seconds,level" row per battery drop entry, then
	 * writes it asynchronously.
	 */
	private void writeTimeAndBatteryLevel() {
		String timeSpecValues = "";
		timeSpecValues += "TimeStamp,Battery Level\n";
		for (int i = 0; i < workloadController.batteryDropList.size(); i++)
			timeSpecValues += workloadController.batteryDropList.get(i).timeStampInSeconds
				+ "," + workloadController.batteryDropList.get(i).batteryLevel
				+ "\n";
		writetoResFile(workloadController.resultDirPath + "/" + data.timeSpecFilename, timeSpecValues);
	}

	/**
	 * Temperature arrives in tenths of a degree and voltage in millivolts, hence the divisions.
	 * Missing extras default to -1, which becomes -0.1 and -0.001.
	 */
	private void setAndLogBatteryParams(Intent batt) {
		workloadController.setBatteryLevel(batt.getIntExtra("level", -1));
		workloadController.setBatteryScale(batt.getIntExtra("scale", -1));
		workloadController.setBatteryTemperature(batt.getIntExtra("temperature", -1)/10.0);
		workloadController.setBatteryVoltage(batt.getIntExtra("voltage",-1)/1000.0);
		workloadController.logBatteryParameters(batt);
	}
	
	/**
	 * Ensure that the screen is turned on
	 * @param context
	 */
	private void ensureDisplayIsTurnedOn(Context context) {
		// ensure the screen is turned on for a few seconds
		PowerManager mPowerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
		// ON_AFTER_RELEASE keeps it on briefly after the release.
		final PowerManager.WakeLock afterStandyWakeLock = mPowerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "POWER_SERVICE");
		afterStandyWakeLock.acquire();
		// Releases the lock after 3000 ms on the looper of the calling thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				afterStandyWakeLock.release();
			}
		}, 3000);
	}

	public boolean startUseCase() {

		workloadController.setPreUseCaseBatteryParameters(data.xprtblUseCaseList[data.ucIndex]);
		
		boolean startStandByFound = false;

		// Standby is detected by a substring match on activityName.
		if (data.xprtblUseCaseList[data.ucIndex].activityName.contains("Standby")) {
			startStandByFound = true;
		}

		System.out.println("starting" + data.xprtblUseCaseList[data.ucIndex].activityName);

		if (data.numRemainingActivities > 0) {
			Log.d(data.TAG, "In startUseCase IF...." + data.ucIndex + " "+ data.numRemainingActivities);

			boolean elasticRet = false;
			// for an activity launch
			if (data.xprtblUseCaseList[data.ucIndex].launchType == UseCaseDetails.ACTIVITY_LAUNCH) {
				System.out.println("starting " + data.xprtblUseCaseList[data.ucIndex].activityName);
				// if durationSecs isn't INDEFINITE_TIME, setup an alarm for
				// duration+endDelay
				if (data.xprtblUseCaseList[data.ucIndex].durationSecs != data.INDEFINITE_TIME) {
					System.out.println("INDEFINITE_TIME false, starting  " + data.xprtblUseCaseList[data.ucIndex].activityName);
					
					 /* This is the part where the multiple standby
					 * sleeps are accumulated and one single alarm is set
					 * rather than adding alarms for each standby block
					 * separately.
					 */

					if (startStandByFound == true) {
						// An elastic standby shrinks its duration to fill what is left of the
						// bucket since the block started. For example, with a 3600 s bucket and
						// 1000 s elapsed, the duration becomes 2600.
						if ((data.xprtblUseCaseList[data.ucIndex].elastic)
								&& (PeldeVik.bucketDuration != -1)
								&& (data.elasticBlockStartTime != -1)) {
							System.out.println("elastic standby found");
							long elapsedTime = (System.currentTimeMillis() - data.elasticBlockStartTime);
							data.xprtblUseCaseList[data.ucIndex].durationSecs =
									PeldeVik.bucketDuration - (int)(elapsedTime/1000);
							System.out.println("elasticBlockStartTime = "+data.elasticBlockStartTime+ " new duration = "+ data.xprtblUseCaseList[data.ucIndex].durationSecs+" elapsed "+(int)(elapsedTime/1000));
							// Closes the block; the next launch that is not an elastic standby
							// starts timing a new one.
							data.elasticBlockStartTime = -1;
							elasticRet = true;
							// Tolerates overrun up to 10% of the bucket. With a 3600 s bucket, a
							// duration of -300 continues but -400 aborts. Returning here skips the
							// index increment.
							if(data.xprtblUseCaseList[data.ucIndex].durationSecs < -PeldeVik.bucketDuration*0.1) {
								workloadController.abortWorkloadController = true;
								return false;
							}
						} else {
							System.out.println("non elastic standby found");
						}
					}
					// When this alarm fires, startUseCaseFlag is false, so the following use
					// case's start delay is scheduled.
					startOneShot(data.xprtblUseCaseList[data.ucIndex].durationSecs
							+ data.xprtblUseCaseList[data.ucIndex].endDelaySecs);
				}
				if (data.xprtblUseCaseList[data.ucIndex].numParameters == 0) {
					// unflattenFromString splits at the slash into package and class; a class
					// beginning with "." is taken relative to the package.
					launchActivity(data.xprtblUseCaseList[data.ucIndex].className
							+ "/"
							+ data.xprtblUseCaseList[data.ucIndex].activityName,
							((UseCaseParameter[]) null));
				} else {
					launchActivity(
							data.xprtblUseCaseList[data.ucIndex].className
									+ "/"
									+ data.xprtblUseCaseList[data.ucIndex].activityName,
							data.xprtblUseCaseList[data.ucIndex].useCaseParameters);
				}
			} else {

				// for an instrumentation launch
				if (data.xprtblUseCaseList[data.ucIndex].launchType == UseCaseDetails.INSTRUMENTATION_LAUNCH) {
					// setup an alarm for duration+endDelay

					if (data.xprtblUseCaseList[data.ucIndex].numParameters == 0) {
						// The instrumentation class name is className and activityName joined with
						// no separator.
						launchInstrumentation(
								data.xprtblUseCaseList[data.ucIndex].className,
								data.xprtblUseCaseList[data.ucIndex].className
										+ data.xprtblUseCaseList[data.ucIndex].activityName,
								((UseCaseParameter[]) null));
					} else {
						launchInstrumentation(
								data.xprtblUseCaseList[data.ucIndex].className,
								data.xprtblUseCaseList[data.ucIndex].className
										+ data.xprtblUseCaseList[data.ucIndex].activityName,
								data.xprtblUseCaseList[data.ucIndex].useCaseParameters);
					}
					// For instrumentation, the alarm is set after launching and regardless of
					// INDEFINITE_TIME.
					startOneShot(data.xprtblUseCaseList[data.ucIndex].durationSecs
							+ data.xprtblUseCaseList[data.ucIndex].endDelaySecs);
				}
			}

			// currentUCIndex keeps the launched index for the completion line, while ucIndex moves
			// on to the next entry.
			data.currentUCIndex = data.ucIndex;
			data.numRemainingActivities = data.numRemainingActivities - 1;
			System.out.println("startUseCase incrementing ucIndex from "+data.ucIndex);
			data.ucIndex++;
			data.currentUCIndexForScenariosEnabled = data.currentUCIndexForScenariosEnabled+1;
			System.out.println("startUseCase end body");
			// A new elastic block starts timing at the first launch after the previous block was
			// closed, or at the very first launch while the value is still -1.
			if(!elasticRet 
					&& data.elasticBlockStartTime == -1)
			{
				data.elasticBlockStartTime = System.currentTimeMillis();
				System.out.println("elasticBlockStartTime set");
			}
		}
		return true;
	}

	// this function is used to setup an alarm with AlarmManager service
	public void startOneShot(int delaySeconds) {
		Log.d(data.TAG, "startoneshot " + delaySeconds);

		// Converts the relative delay into an absolute wall-clock time. A zero or negative delay
		// yields a time not in the future, which AlarmManager fires at once.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.MILLISECOND, delaySeconds * 1000);
		// From API 19, set() may be batched and inexact, so setExact is used to keep the schedule
		// precise.
		if(Build.VERSION.SDK_INT >= 19) {
			//Use exact version for API 19 and above
			data.alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), data.pendingIntent);
		} else {
			data.alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), data.pendingIntent);
		}
	}

	public void launchActivity(String intentComponent,
			UseCaseParameter... useCaseParameters) {

		Intent i = new Intent(Intent.ACTION_MAIN);
		ComponentName cName = ComponentName.unflattenFromString(intentComponent);
		i.setComponent(cName);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		System.out.println(i.getComponent().getClassName());
		boolean startStandByFound=false;
		// Standby detection here uses the component class name and only marks an activity launch.
		if(i.getComponent().getClassName().contains("Standby"))
		{
			startStandByFound=true;
		}
		// add extra parameter(s) here
		if (useCaseParameters != null){
			System.out.println("params length "+useCaseParameters.length);
			if( useCaseParameters.length > 0 ) {
				for( UseCaseParameter p : useCaseParameters ) {
					// The type is matched case-insensitively and unknown types are skipped.
					// Malformed int or double values throw NumberFormatException. parseBoolean
					// yields true only for "true" in any case.
					String paramType = p.parameterType.toLowerCase();
					if(paramType.equals("string")
							|| paramType.equals("int")
							|| paramType.equals("boolean")
							|| paramType.equals("double")) {
						
						if( paramType.equals("string")) {
							System.out.println("param "+ p.parameterName + " " + p.parameterValue);
							
							// Result paths are rewritten to sit inside the current iteration's
							// directory.
							if(p.parameterName.equals("WKLD_RESULTS") || p.parameterName.equals("RESULTS_FILE")) {
								String newParamVal = workloadController.iteratedResultDirPath+"/"+p.parameterValue;
								i.putExtra( p.parameterName, newParamVal);
							}
							else {
								i.putExtra( p.parameterName, p.parameterValue);	
							}
							
						} else if( paramType.equals("int")) {
							i.putExtra( p.parameterName, Integer.parseInt(p.parameterValue));
						} else if( paramType.equals("boolean")) {
							i.putExtra( p.parameterName, Boolean.parseBoolean(p.parameterValue));
						} else if( paramType.equals("double")) {
							i.putExtra( p.parameterName, Double.parseDouble(p.parameterValue));
						}
					}
				}
			}
		}
		try {
			// Assigned before the launch attempt, so it stays set even if no activity is found.
			startedStandBy = startStandByFound;
			// Start time is kept in seconds; the overrun check on the next alarm compares against
			// it.
			data.UCstartTime = System.currentTimeMillis() / 1000;
			Log.d(data.TAG, "WorkloadController is starting activity "+ i.getComponent().toString());
			workloadController.dumpLogcatAndClear();
			workloadController.startActivityForResult(i, workloadController.GET_ACTIVITY_RESULT);
		} catch (ActivityNotFoundException e) {
			Log.d(data.TAG, "Error in Starting activity " + intentComponent);
			Toast.makeText(workloadController.getApplicationContext(), "Error in Sending "+intentComponent, Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		System.out.println("end of launchActivity");
	}

	public void launchInstrumentation(String packageName,
			String instrumentationClass, UseCaseParameter... useCaseParameters) {
		// Package and instrumentation class form the component; the arguments bundle carries the
		// converted parameters.
		ComponentName cName = new ComponentName(packageName,instrumentationClass);
		Bundle arguments = new Bundle();
		// add extra parameter(s) here
		if (useCaseParameters != null) {
			Log.d(data.TAG, "launchintent()-- no.of params= "+ useCaseParameters.length);
			if( useCaseParameters.length > 0 ) {
				for( UseCaseParameter p : useCaseParameters ) {
					String paramType = p.parameterType.toLowerCase();
					if(paramType.equals("string")
							|| paramType.equals("int")
							|| paramType.equals("boolean")
							|| paramType.equals("double")) {
						
						if( paramType.equals("string")) {
							String paramVal = p.parameterValue;
							
							if(p.parameterName.equals("WKLD_RESULTS") || p.parameterName.equals("RESULTS_FILE")) {
								paramVal = workloadController.iteratedResultDirPath+"/"+p.parameterValue;
							}
							
							arguments.putString( p.parameterName, paramVal);
						} else if( paramType.equals("int")) {
							arguments.putInt( p.parameterName, Integer.parseInt(p.parameterValue));
						} else if( paramType.equals("boolean")) {
							arguments.putBoolean( p.parameterName, Boolean.parseBoolean(p.parameterValue));
						} else if( paramType.equals("double")) {
							arguments.putDouble( p.parameterName, Double.parseDouble(p.parameterValue));
						}
					}
				}
			}
		}
		// The instrumentation path sets UCstartTime but never sets startedStandBy.
		data.UCstartTime = System.currentTimeMillis() / 1000;
		Log.e(data.TAG, "WorkloadController is starting instrumentation " + instrumentationClass.toString());
		workloadController.dumpLogcatAndClear();
		workloadController.startInstrumentation(cName, null, arguments);
	}

    /**
     * Writes asynchronously through the controller's task, so the call returns before the file is
     * written.
     */
    public static void writetoResFile(String path, String content) {
		new WorkloadController.WriteFileTask(path, content).execute();
    }
    
	// a network broadcast receiver class.
	public class NetworkStateReceiver extends BroadcastReceiver {
		ConnectivityManager cm;

		// broadcast receiver on receiving a connectivity change event:
		// once a network is connected, unregister and either wake up the
		// waiting thread or schedule the next alarm;
		// otherwise log there's no network connectivity
		@Override
		public void onReceive(final Context context, final Intent intent) {

			Log.d(TAG, "Network connectivity change");
			if (intent.getExtras() != null) {
				final ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo ni = connectivityManager
						.getActiveNetworkInfo();
				// Acts only on an active network in CONNECTED state.
				if (ni != null
						&& ni.getState() == NetworkInfo.State.CONNECTED) {
					Log.i(TAG, "Network " + ni.getTypeName() + " connected");
					// Unregisters itself first, so only the first connected event wakes the waiter
					// or schedules an alarm.
					workloadController.unregisterReceiver(wifiBroadcastReceiver);
					if(data.numRemainingActivities == 0) {
						synchronized(wiFiEnabled) {
							wiFiEnabled.notify();
						}
					} else {
						// Resumes the sequence through the normal alarm path 4 seconds later.
						startOneShot(GUARDTIME * 2);
					}
				}
			}
			// Only logs; a lost connection changes no state.
			if (intent.getExtras() != null && intent.getExtras().getBoolean(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
				Log.d(TAG, "There's no network connectivity");
			}
		}
	}

    public void registerWiFiBroadcastReceiver() {
		// registering a receiver for network connectivity
		wifiBroadcastReceiver = new NetworkStateReceiver();
		// This action string is the platform's connectivity-change broadcast.
		IntentFilter networkStateFilter = new IntentFilter(	"android.net.conn.CONNECTIVITY_CHANGE");
		workloadController.registerReceiver(wifiBroadcastReceiver, networkStateFilter);
		
    }

}
