/*
 * Runs a repeating download loop: a one-shot wake-up alarm broadcasts ACTION_NAME, the registered
 * receiver appends the pending status text to downloadResults.txt, then starts a setAlarmTask that
 * holds a partial wake lock, fetches the next URL into resultDir, records the outcome and
 * schedules the next alarm. onStartCommand must run first because it creates the log file, the
 * wake lock and the receiver registration that the alarm path uses. Each alarm logs the status of
 * the download before it, since writing happens before the new download starts. onDestroy
 * unregisters the receiver.
 */
package com.peldevik.activeidle;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Calendar;

import org.apache.http.conn.ConnectTimeoutException;

public class ActiveIdleService extends Service
{
	public String		TAG						= "ActiveIdle";
	public Writer		fileWriter;
	public File			resFile;
	public File			resLogFile;
	public PendingIntent	pendingIntent;
	PowerManager.WakeLock	partialWakeLock;
	PowerManager.WakeLock	fullwakeLock;
	/**
	 * Referring to ACTION_NAME before its declaration compiles because it is a static final string
	 * constant.
	 */
	public IntentFilter	Filter					= new IntentFilter(ACTION_NAME);
	public static final String	ACTION_NAME				= "com.peldevik.activeidle.WAKEUP";
	public boolean		download_enabled		= true;
	/**
	 * Delay in milliseconds between alarms, 60 * 1000 = 60000; it is static, so all instances
	 * share it.
	 */
	public static int	SYNC_INTERVAL			= 60 * 1000;									// 60s
	/**
	 * Once set false by any failed download, it stays false until the next onStartCommand resets
	 * it.
	 */
	public static boolean	DownloadSuccess			= true;
	public String		EXTERNAL_STORAGE_DOWNLOAD_FILE_NAME	= "/down.dat";
	/**
	 * Default output directory, replaced when the start intent carries a WKLD_RESULTS extra.
	 */
	String				resultDir				= Environment.getExternalStorageDirectory()
														+ "/Android/data/com.peldevik/";

	/**
	 * Static, so it tracks the registration across service instances and stops a restart from
	 * registering the receiver twice.
	 */
	public static volatile boolean receiverRegistered = false;

	/**
	 * Collects download lines between alarms; writetoResFile empties it after appending it to the
	 * log.
	 */
	public String DownLoadStatusMessage = "";

	public int TOTAL_DOWNLOADS = 0;
	public long StartTime = 0;
	public long CurrentTime = 0;
	public long TimeElapsed = 0;

	// URLs to download
	public String[] downloadFileURLs =
		{
				"http://content.example/blog/bas_2_ict.html",
				"http://content.example/blog/bas_2_ict_images/bas_2_ict_photo1.jpg"
		};

	/**
	 * Parallel to downloadFileURLs: the same index gives a URL and the name it is saved under.
	 */
	public String[] downloadedFileNames =
		{
				"bas_2_ict.html",
				"bas_2_ict_photo1.jpg"
		};

	/**
	 * Position of the next download, wrapped by the array length after each one.
	 */
	public int downloadIndex = 0;

	// Broadcast receiver - called by the alarm manager
	BroadcastReceiver	alarmReceiver	= new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				CurrentTime = System.currentTimeMillis();
				TimeElapsed = CurrentTime - StartTime;

				System.out.println("download alarm onreceive, sync_interval = " + SYNC_INTERVAL);

				try
				{
					// write to results file
					writetoResFile();
				}
				catch(Exception e)
				{
					Log.e(TAG, "Result Can not write to file at end of run !");
				}
				
				// The integer passed in is not read by doInBackground.
				new setAlarmTask().execute(SYNC_INTERVAL);
			}
		};
		
	/**
	 * The delay always comes from SYNC_INTERVAL; the argument is not used.
	 */
	private void setAlarm(long i)
	{
		Intent intent = new Intent(ACTION_NAME);
		pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT); // create the pending intent

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MILLISECOND, SYNC_INTERVAL);

		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time and wakes the device if it sleeps.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Unregisters the receiver and cancels the last scheduled alarm, clearing the flag so a later
	 * start registers again.
	 */
	public void clearAlarm()
	{
		unregisterReceiver(alarmReceiver);
		receiverRegistered = false;
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Returns the HTTP status code, or -1 on a socket timeout, -2 on a connect timeout and -3 on
	 * any other error, including a failed file write, which the inner catch rethrows.
	 */
	private int downloadFile(String url, String outputFileName)
	{
		System.out.println("downloading " + url);
		InputStream downloadStream = null;
		FileOutputStream fos = null;
		HttpURLConnection con = null;
		int response = 0;
		try
		{
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			response = con.getResponseCode();

			try
			{
				downloadStream = con.getInputStream();
				// The file is opened before the status check, so a non-200 response that does not
				// throw leaves an empty file.
				fos = new FileOutputStream(resultDir + "/" + outputFileName);
				int numRead;
				byte[] buffer = new byte[1024 * 1024]; // buffer of 1MB
				if(response == HttpURLConnection.HTTP_OK)
				{
					while((numRead = downloadStream.read(buffer)) != -1)
					{
						fos.write(buffer, 0, numRead);
					}
				}
				fos.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.e(TAG, "Can not write to result file !");
				// a partial or missing file is a failed download
				throw e;
			}
		}
		catch(SocketTimeoutException e)
		{
			e.printStackTrace();
			return -1;
		}
		catch(ConnectTimeoutException e)
		{
			e.printStackTrace();
			e.printStackTrace();
			return -2;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return -3;
		}
		finally
		{
			// Releases the stream, file and connection on every path; closing fos again after the
			// normal close is harmless.
			try
			{
				if(fos != null)
				{
					fos.close();
				}
				if(downloadStream != null)
				{
					downloadStream.close();
				}
				if(con != null)
				{
					con.disconnect();
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "ConnectionManager can not shutdown !");
			}

		}
		return response;
	}

	/**
	 * Wraps one download so the network work runs off the main thread while the wake lock keeps
	 * the CPU running.
	 */
	private class setAlarmTask extends AsyncTask<Integer, String, Integer>
	{
		int	download_result	= 0;
		int	download_time	= 0;
		long time1			= 0; 

		/**
		 * Acquiring here, on the main thread before doInBackground, means the CPU cannot sleep
		 * mid-download.
		 */
		@Override
		protected void onPreExecute()
		{
			// do on main thread
			partialWakeLock.acquire(); 
		}

		// actual download on separate thread
		@Override
		protected Integer doInBackground(Integer... seconds)
		{
			time1 = System.currentTimeMillis();
			System.out.println("download: setAlarmTask : doInBackground");
			if(download_enabled)
			{
				download_result = downloadFile(downloadFileURLs[downloadIndex], downloadedFileNames[downloadIndex]);
			}

			// Elapsed time includes connect, read and file write, in milliseconds.
			download_time = (int) (System.currentTimeMillis() - time1);
			return 0;
		}

		// done on main thread
		@Override
		protected void onPostExecute(Integer result)
		{
			// Only code 200 counts; negative error codes and other statuses go to the failure
			// branch.
			if(download_result == HttpURLConnection.HTTP_OK)
			{
				Log.v(TAG, "Download complete " + download_time + " ms.");
				// writetoResFile clears DownLoadStatusMessage once it is written to the log file.
				DownLoadStatusMessage = (DownLoadStatusMessage + "Download complete " + download_time + "ms.\n");
				TOTAL_DOWNLOADS++;
			}
			else
			{
				Log.v(TAG, "Download Failed, StatusCode: " + download_result);
				DownLoadStatusMessage = (DownLoadStatusMessage + "Download timeout StatusCode: " + download_result + "\n");
				DownloadSuccess = false;
			}

			// The next alarm is set before the lock is released so the loop continues; then
			// downloadIndex advances, with two URLs going 0, 1, 0.
			setAlarm(SYNC_INTERVAL); // set next alarm
			partialWakeLock.release(); 

			// increment download index
			downloadIndex = downloadIndex + 1;
			
			// loop back to start
			downloadIndex = downloadIndex % downloadFileURLs.length; 
		}
	}

	public void writetoResFile()
	{
		try
		{
			// Opens in append mode so each alarm adds to the log rather than replacing it.
			fileWriter = new BufferedWriter(new FileWriter(resLogFile, true));
			String report = DownLoadStatusMessage;
			fileWriter.write(report + "\n");
			fileWriter.close();
			// Cleared only after a successful write, so failed writes keep the text for the next
			// attempt.
			DownLoadStatusMessage = "";
		}
		catch(Exception e)
		{
			Log.e(TAG, "Can not write SPM result values to result directory !");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int ID)
	{
		super.onStartCommand(intent, flags, ID);
		System.out.println("onstart download service, sync_interval = " + SYNC_INTERVAL );

		// reset values
		DownloadSuccess = true;

		// START_REDELIVER_INTENT makes the system resend this intent after a restart, so the extra
		// is read again.
		if(intent.getStringExtra("WKLD_RESULTS") != null)
    	{
    		resultDir = intent.getStringExtra("WKLD_RESULTS");
    	}
		
		String resLogFileName = resultDir + "/downloadResults.txt";
		System.out.println("resLogFileName = " + resLogFileName); 

		// setup result logfile
		resLogFile = new File(resLogFileName);
		// The wake lock is created only once, so a download holding it is released on the same
		// object it acquired.
		PowerManager pwrMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// we want the cpu to stay on; a second start keeps the lock that a download may hold
		if(partialWakeLock == null)
			partialWakeLock = pwrMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ActiveIdle");

		// setup to catch alarm timer, once
		if(!receiverRegistered)
			registerReceiver(alarmReceiver, Filter);
		receiverRegistered = true;

		// Starts the first cycle; the first download happens one interval from now.
		setAlarm(SYNC_INTERVAL);
		StartTime = System.currentTimeMillis(); 

	    return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Guarded by the flag so that unregistering is only attempted while the receiver is
		// registered.
		if(receiverRegistered)
		{
			unregisterReceiver(alarmReceiver);
			receiverRegistered = false;
		}
		System.out.println("DownloadService onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null, so clients cannot bind; the service is only started.
		return null;
	}
}
