/*
 * Runs the app's start-up flow: it gets the write-settings grant and the storage permissions, then
 * sets up folders and config files on external storage, and then opens either the tabbed main
 * screen or the results of an earlier run. The requestingPermissions flag links the permission
 * callbacks to onResume, and onResume starts SetupFolderStructure only once nothing is pending.
 * SetupFolderStructure copies the config XMLs from the assets and parses the use cases into static
 * fields off the UI thread. Back on the UI thread it checks the downloaded content, and if that
 * check fails it runs CopyCollateral. Both paths end in verifyScrollPerfInstallation, which checks
 * the companion test package and its granted permissions. Shared state is mostly static fields
 * (the config path, the parsed use cases, the mode flags) plus per-instance flags for the
 * companion app.
 */
package com.peldevik;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.peldevik.core.ReadConfigurationFromXML;
import com.peldevik.core.UseCaseDetails;
import com.peldevik.stats.StatsCollector;
import com.peldevik.ui.HelpWebPage;
import com.peldevik.ui.Results;
import com.peldevik.ui.SampleAdapter;
import com.peldevik.util.DownLoadUtil;
import com.peldevik.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the listener for every action bar tab, so choosing a tab moves the ViewPager to the page
 * whose index is stored in the tab's tag.
 */
public class PeldeVik extends FragmentActivity implements ActionBar.TabListener {

	public static final int BENCHMARK_BATTERY_THRESHOLD = 95;
	public static final int ERROR_CHARGER_CONNECTED=11001100;
	public static boolean startRunExtra = false;
	public static boolean developerModeActivated = false;
	public static boolean overrideBatteryStatus = false;
	public static int MAX_RUNDOWN_ITERATION_COUNT = 60;
	public static int RUNDOWN_ITERATION_COUNT = -1;
	public static int bucketDuration = -1;
	public static int numBuckets;
        
    /**
     * Chooses which config the no-argument parseXMLUseCases reads: true selects xprtbl_config.xml
     * and false selects xprtbl_wifi_config.xml. Both files are copied from the assets by
     * SetupFolderStructure.
     */
    public static boolean networkOff = true;
    /**
     * Starts out pointing at the offline config, and each call to parseXMLUseCases(boolean)
     * overwrites it, so it holds the path of the mode parsed most recently.
     */
    public static String xprtblConfigFile = Environment.getExternalStorageDirectory().getAbsolutePath().toString()
                                  + "/Android/data/com.peldevik/PeldeVik/config/"
                                  + "xprtbl_config.xml";

    /**
     * In this class it is assigned only by parseXMLUseCases, which replaces the whole array with
     * the result of ReadConfigurationFromXML on each call.
     */
    public static UseCaseDetails[] xprtblUseCaseList;

	/**
	 * Background task that runs when SetupFolderStructure finds the content out of date. It can
	 * restore PersonalMedia from the PersonalMediaOrig copy and then downloads the content, with a
	 * progress dialog on screen for the whole time.
	 */
	private class CopyCollateral extends AsyncTask<Void, Void, Void> {

		public ProgressDialog mProgressDialog = null;

		/**
		 * Used only as the maximum of the progress bar. Progress is reported through the dialog
		 * that is handed to DownLoadUtil.downloadFiles.
		 */
		private final int TOTAL_CONTENT_TO_DOWNLOAD = 492830720;
    
		@Override
		protected void onPreExecute() {
			System.out.println("CopyCollateral onPreExecute");
			super.onPreExecute();
			mProgressDialog = new ProgressDialog(PeldeVik.this);
			mProgressDialog.setMessage(getString(R.string.downloading_content)
					+ " ...");
			// The back key cannot close the dialog, so it stays up until onPostExecute dismisses
			// it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(TOTAL_CONTENT_TO_DOWNLOAD);
			// A null format hides the current/max counter text, so only the bar and its percentage
			// are shown.
			mProgressDialog.setProgressNumberFormat(null);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			System.out.println("CopyCollateral doInBackground");
            // The restore below goes ahead only when this check on the original copy returns true,
            // and only when the two folders also compare as different.
            boolean verifyOrig = new DownLoadUtil().verifyFilesinDirectory("content/PersonalMediaOrig/");
            // restore PersonalMedia from the original copy if it differs
		    boolean restoreNeeded = verifyOrig && (FileUtils.compareCollaterals(getPeldeVikRootDir()
	                                    + "content/PersonalMedia/", getPeldeVikRootDir()
	                                    + "content/PersonalMediaOrig/") == false);
	        // Deleting the whole folder first means that files found only in PersonalMedia do not
	        // survive the restore, so afterwards it mirrors PersonalMediaOrig.
	        if(restoreNeeded) {
	                System.out.println("checkForCollateral failed in PersonalMedia, deleting ...");
	                FileUtils.removeDirectoryRecursively(getPeldeVikRootDir() + "content/PersonalMedia");
	                FileUtils.copyFileOrDirRecursively(getPeldeVikRootDir()
	                                                   + "content/PersonalMediaOrig",
	                                                   getPeldeVikRootDir()
	                                                   + "content/PersonalMedia");
		
	        }                                
        // The download runs on this worker thread whether or not a restore happened.
        copyFilesToSdCard();
		return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            System.out.println("CopyCollateral onPostExecute");
            super.onPostExecute(result);
            // The dialog is dismissed before the checks. With true, reVerifyAndFixDownloadedFiles
            // only compares sizes and returns at the first mismatch. Its result is ignored here,
            // and the companion app check follows in either case.
            mProgressDialog.dismiss();
            reVerifyAndFixDownloadedFiles(true);
            verifyScrollPerfInstallation();
        }

        /**
         * Runs on the AsyncTask worker. When downloadFiles returns false it sets
         * noInternetConnection and posts an alert to the UI thread, because dialogs cannot be
         * built on the worker. The alert's only button finishes the activity.
         */
        private void copyFilesToSdCard() {

            System.out.println("copyFilesToSdCard");
            long start = System.currentTimeMillis();
            boolean success = new DownLoadUtil().downloadFiles(mProgressDialog);
            if (!success) {
                noInternetConnection = true;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String message = getString(R.string.no_internet_connection_msg);
                        // When the installer package is on the device, the message asks the user
                        // to run it again instead of blaming the network.
                        if (installerExists()) {
                            message = getString(R.string.run_installer_again_msg);
                        }
                        new AlertDialog.Builder(PeldeVik.this)
                                .setTitle(R.string.app_name)
                                .setMessage(message)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                finish();
                                            }
                                        }).show();
                    }
                });
            }
            long stop = System.currentTimeMillis();
            // Integer division truncates the time, so 2999 ms is reported as 2 seconds.
            long diff = ((stop - start) / 1000);
            System.out.println("content creation time " + diff + " seconds");
        }

    }

	/**
	 * Package name of the companion test app. It is looked up in verifyScrollPerfInstallation and
	 * promptInstall and used in the store link in AlertToInstall.
	 */
	private String scrollPerfPackage = "com.peldevik.scrollperf";
	/**
	 * scrollPerfPermissionsRequested records that the companion app has already been launched once
	 * to ask for its permissions. If the grants are still missing at a later check, the finishing
	 * alert is shown instead of launching it again.
	 */
	private boolean scrollPerfInstallStatus = false, scrollPerfPermissionsRequested = false,
	                scrollPerfPermissionsGranted = false;

    /**
     * Package that installerExists looks for, which decides the wording of the download-failure
     * alerts.
     */
    private String installerPackageName = "com.peldevik.batteryxprtinstaller";
    
	/**
	 * The same results folder that SetupFolderStructure creates. The run-progress marker file sits
	 * directly inside it.
	 */
	private final String PeldeVik_RESULT_DIR = Environment
			.getExternalStorageDirectory().getAbsolutePath().toString()
			+ "/Android/data/com.peldevik/PeldeVik/results";
        
    /**
     * Captured when the class loads, before onCreate installs its own handler. The wrapper
     * therefore always passes crashes to the handler that was in place at load time, even if the
     * activity is created again.
     */
    public static final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        
	/**
	 * Shows the initialize layout, trims the log, installs the crash handler and starts the
	 * permission flow. Folder setup waits for onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.benchmark_initialize);
		System.out.println("oncreate PeldeVik");
		setTitle(getAppNameAndVersionTitle());
		System.out.println("Locale : "
				+ getResources().getConfiguration().locale);

		File logFile = new File(StatsCollector.getInstance().getLogFileName());
		if (logFile.length() > 100 * 1024 * 1024) // if the logfile size gets
											// bigger that 100 MB, delete it
			StatsCollector.getInstance().removeLogFile();

		StatsCollector.getInstance().collectMemStats();
		StatsCollector.getInstance().collectMemStats();
                
		// Logcat is dumped before the handler delegates, so the crash context reaches the log
		// file. Delegating to defaultUEH keeps the platform's normal crash handling after the
		// dump.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        System.out.println("*****PeldeVik, Caught the Exception*****");
                        e.printStackTrace();
                        StatsCollector.getInstance().dumpLogcatAndClear(true); //dump current logcat contents
                        defaultUEH.uncaughtException(t, e);
                    }
                });
		requestPermissions();
	}

	/**
	 * True while a permission dialog or the settings screen is pending. Those screens pause and
	 * resume the activity, and onResume skips setup while this flag is set.
	 */
	private boolean requestingPermissions = false;

	/**
	 * On API 23 and later the write-settings grant is handled first, and the storage permissions
	 * are asked for only once it is held. Below 23, RequestMultiplePermission finds nothing to ask
	 * for and clears the flag, so onResume goes straight to setup.
	 */
	private void requestPermissions() {
		if (Build.VERSION.SDK_INT >= 23)
			if (!Settings.System.canWrite(this)){
				// Set before the alert is shown, so the onResume that follows does not start setup
				// while the user is still in the settings screen.
				requestingPermissions = true;
				showWriteSettingsPermissionsRequiredinformationAlert();
			}
			else
				RequestMultiplePermission();
		else
			RequestMultiplePermission();
	}

	/**
	 * Called only on API 23 and later, to match the annotation, because canWrite and
	 * ACTION_MANAGE_WRITE_SETTINGS exist only from M.
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	private void showWriteSettingsPermissionsRequiredinformationAlert() {
        final String packageName = getPackageName();
		final AlertDialog.Builder builder = new AlertDialog.Builder(PeldeVik.this);
		builder.setCancelable(false);
		// The title format takes the app name and a suffix. The suffix is empty here, and
		// showPermissionsRequiredAlert passes "Tests" when the alert is about the companion app.
		builder.setTitle(String.format(getString(R.string.permission_required_title), getString(R.string.app_name), ""));

		builder.setMessage(String.format(getString(R.string.write_settings_permission_required), getString(R.string.app_name)));

		builder.setNeutralButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + packageName));
						// onActivityResult matches request code 200 to check canWrite again when
						// the user returns from the settings screen.
						startActivityForResult(intent, 200);
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						PeldeVik.this.finish();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * onActivityResult runs before the onResume that follows it. If the grant is now held and no
	 * storage permission is missing, RequestMultiplePermission clears requestingPermissions, and
	 * that onResume goes on to start setup.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (Build.VERSION.SDK_INT >= 23)
			if (requestCode == 200) {
				if (Settings.System.canWrite(this))
					RequestMultiplePermission();
				else{
					// The write-settings grant is still missing, so the alert shown here ends the
					// activity through its only button.
					showPermissionsRequiredAlert(false);
				}
			}
	}

	/**
	 * With testsMsg true, "Tests" is added after both app-name slots of the title and message,
	 * which points the user at the companion app's grants. With false the text refers to this app.
	 * The only button finishes the activity.
	 */
	private void showPermissionsRequiredAlert(boolean testsMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PeldeVik.this);
		builder.setCancelable(false);
		String testsText = "";
		if(testsMsg)
			testsText = "Tests";
		builder.setTitle(String.format(getString(R.string.permission_required_title), getString(R.string.app_name), testsText));
		builder.setMessage(String.format(getString(R.string.permission_required), getString(R.string.app_name), testsText, getString(R.string.app_name), testsText));
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				PeldeVik.this.finish();
			}
		});
		builder.create().show();
	}

	/**
	 * The code that onRequestPermissionsResult matches for the storage permission request.
	 */
	private static final int PERMISSION_REQUEST_CODE = 1001;

	/**
	 * Collects only the storage permissions that are not yet granted. With none missing it clears
	 * requestingPermissions so onResume can go on. Otherwise it asks the system and leaves the
	 * flag set until onRequestPermissionsResult.
	 */
	private void RequestMultiplePermission() {
		List<String> permissions = new ArrayList<String>();
		if (Build.VERSION.SDK_INT >= 23)
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		
		if (Build.VERSION.SDK_INT >= 23)
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		

		if (permissions.size() == 0) {
				requestingPermissions = false;
		} else {
				if (Build.VERSION.SDK_INT >= 23) {
						// toArray(new String[0]) sizes the array to fit the list, so it has two
						// entries when both read and write are missing.
						requestPermissions(permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
						requestingPermissions = true;
				}
		}
	}
	
	/**
	 * An empty grantResults, which the system passes when the request is interrupted, counts as a
	 * denial and leads to the finishing alert. A grant only clears the flag, and the onResume that
	 * follows the system dialog starts setup.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == (PackageManager.PERMISSION_GRANTED)) {
						requestingPermissions = false;
				} else {
						showPermissionsRequiredAlert(false);
				}
				break;
		}
	}

	/**
	 * Joins the app name and the package's versionName with one space, so a name N and version V
	 * give "N V". If the package lookup fails, the bare app name is returned.
	 */
	public String getAppNameAndVersionTitle() {
		PackageManager packageManager = getPackageManager();
		String title = "";
		String versionName = "";
		try {
			PackageInfo pInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionName  = pInfo.versionName;
			title = getString(R.string.app_name) + " " + versionName; 
		} catch (PackageManager.NameNotFoundException e) {
			title = getString(R.string.app_name);
		}
		return title;
	}
    
	/**
	 * While a request is pending, only the superclass method runs. Otherwise the permissions are
	 * checked again, and only when nothing is pending is logcat dumped and SetupFolderStructure
	 * started. This happens on every resume, so folder setup, config copying and the content
	 * checks run each time the activity comes back to the front.
	 */
	@Override
	protected void onResume() {
		System.out.println("onResume PeldeVik");
		if (requestingPermissions)
			super.onResume();
		else {
			requestPermissions();
			if(!requestingPermissions) {
				StatsCollector.getInstance().dumpLogcatAndClear(true);
				super.onResume();               
				new SetupFolderStructure().execute();
			}
		}
	}
    

        @Override        
        public boolean onCreateOptionsMenu(Menu menu) {

            MenuInflater inflater = getMenuInflater();

            inflater.inflate(R.menu.benchmark_menu, menu);

            return true;
        }    

        /**
         * Help and About open the same HelpWebPage, which tells them apart by the HELP_OR_ABOUT
         * extra.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            Intent intent = null;
            switch (item.getItemId()) {
                    case R.id.help: 
                            intent = new Intent(this, HelpWebPage.class);
                                    intent.putExtra("HELP_OR_ABOUT","help");
                                    startActivity(intent);
                            return true;
                    case R.id.about:
                            intent = new Intent(this, HelpWebPage.class);
                                    intent.putExtra("HELP_OR_ABOUT","about");
                                    startActivity(intent);
                            return true;
                    default: 
                            return super.onOptionsItemSelected(item);
            }
        }

	/**
	 * Creates the app's folders on external storage, copies the config files from the assets and
	 * parses the use cases, all on the worker thread. On the UI thread it then picks the next
	 * screen and the content step.
	 */
	private class SetupFolderStructure extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			System.out.println("SetupFolderStructure doInBackground");
			File benchmarkFolder = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath().toString()
					+ "/Android/data/com.peldevik/PeldeVik");
			if (!benchmarkFolder.exists()) {
				benchmarkFolder.mkdirs();
			}
			File configFolder = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath().toString()
					+ "/Android/data/com.peldevik/PeldeVik/config");
			if (!configFolder.exists()) {
				configFolder.mkdirs();
			}

			// Each name must be present in the APK's assets. A missing one throws an IOException
			// from open, which is logged, and the loop goes on with the next file. The files are
			// copied on every run and replace any copy already on storage.
			String[] configFileNames = { "calibration.xml",
					"mobilexprt_results.xml",
					"result_file_names.xml",
					"content_file_names.xml",
                    "xprtbl_config.xml",
                    "xprtbl_wifi_config.xml" };

			for (String configFileName : configFileNames) {
					File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath().toString()
									+ "/Android/data/com.peldevik/PeldeVik/config/"
									+ configFileName);
					try {
							createFileOnStorage(configFileName, file.getAbsolutePath());
					} catch (IOException e) {
							Log.e("PeldeVik", "Could not write to file " + configFileName);
							e.printStackTrace();
					}
			}

			File benchmarkResultDir = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath().toString()
					+ "/Android/data/com.peldevik/PeldeVik/results");
			if (!benchmarkResultDir.exists()) {
					benchmarkResultDir.mkdirs();
			}

			// Creates the content folder, which is the parent of PersonalMedia and
			// PersonalMediaOrig that onPostExecute compares.
			File scrollPerfFolder = new File(Environment
					.getExternalStorageDirectory().getAbsolutePath().toString()
					+ "/Android/data/com.peldevik/PeldeVik/content");
			if (!scrollPerfFolder.exists()) {
					scrollPerfFolder.mkdirs();
			}
                        // Parsing happens after the config files have been rewritten, so the use
                        // cases come from the freshly copied XML for the current networkOff mode.
                        parseXMLUseCases();
			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
            System.out.println("SetupFolderStructure onPostExecute");
            super.onPostExecute(result);
            // The screen is chosen before the content check, so the tabs or the results appear
            // even when content still has to be fetched.
            launchTabbedViewOrResultsActivityAsNeeded();
            // Because && short-circuits, the size check runs only when the two folders compare as
            // equal. If either check fails, CopyCollateral runs, and its onPostExecute also ends
            // in verifyScrollPerfInstallation.
            if(FileUtils.compareCollaterals(getPeldeVikRootDir() + "content/PersonalMedia/",
            						getPeldeVikRootDir() + "content/PersonalMediaOrig/")
                    && reVerifyAndFixDownloadedFiles(true)) {
				verifyScrollPerfInstallation();
            } else {
                new CopyCollateral().execute();
            }
        }
            

	}
        
	public static void parseXMLUseCases() {
            parseXMLUseCases(networkOff);
        }
        
	/**
	 * Rewrites the shared xprtblConfigFile and replaces xprtblUseCaseList on whatever thread calls
	 * it. When it is reached through SetupFolderStructure, that is the worker thread.
	 */
	public static void parseXMLUseCases(boolean offlineMode) {
            if(offlineMode)
                xprtblConfigFile = Environment.getExternalStorageDirectory().getAbsolutePath().toString()
                                    + "/Android/data/com.peldevik/PeldeVik/config/"
                                    + "xprtbl_config.xml";
            else
                xprtblConfigFile = Environment.getExternalStorageDirectory().getAbsolutePath().toString()
                                    + "/Android/data/com.peldevik/PeldeVik/config/"
                                    + "xprtbl_wifi_config.xml";
            ReadConfigurationFromXML configReader = new ReadConfigurationFromXML(xprtblConfigFile);
            xprtblUseCaseList = configReader.parseXMLUseCases();             
	}
	
	/**
	 * The returned path ends with a slash, so callers append relative paths such as
	 * content/PersonalMedia directly.
	 */
	public static String getPeldeVikRootDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				.toString()
				+ "/Android/data/com.peldevik/PeldeVik/";
	}

	/**
	 * Does nothing when the companion package is installed, because getPackageInfo then returns
	 * without throwing. The NameNotFoundException is the not-installed signal. If an APK exists at
	 * path, the system installer opens; otherwise AlertToInstall offers the store page.
	 */
	private void promptInstall(String path) {
			PackageManager manager = getPackageManager();
		try {
			manager.getPackageInfo(scrollPerfPackage, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
				File file = new File(path);
				if (file.exists()) {
						Intent promptInstall = new Intent(Intent.ACTION_VIEW);
						// A file Uri with the package-archive MIME type hands the APK to the
						// system installer.
						promptInstall.setDataAndType(Uri.fromFile(file),
										"application/vnd.android.package-archive");
						startActivity(promptInstall);
				} else // else prompt to download it from market.
				{
					AlertToInstall();
				}
		}
	}
	
	/**
	 * Cancel only closes the dialog. The companion check runs again on the next resume, through
	 * SetupFolderStructure and verifyScrollPerfInstallation.
	 */
	public void AlertToInstall(){
		AlertDialog.Builder builder = new AlertDialog.Builder(PeldeVik.this);
		builder.setTitle(R.string.ux_tests_prompt_title);
		builder.setMessage(R.string.ux_tests_prompt_msg);

		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() 
		{
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The market scheme opens the store app's detail page for scrollPerfPackage.
					intent.setData(Uri.parse("market://details?id=" + scrollPerfPackage));
					startActivity(intent);
				}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
				public void onClick(DialogInterface dialog, int which) {
				}
		});

		builder.show();
	}

	/**
	 * Deletes depth first: the children go before their directory, because File.delete fails on a
	 * directory that is not empty. If listFiles returns null, for example on an I/O error, only
	 * the final delete of the directory itself is tried.
	 */
	public void removeDirectoryRecursively(String path) {
		File file = new File(path);
		if (!file.exists())
			return;
		if (!file.isDirectory()) {
			file.delete();
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				removeDirectoryRecursively(children[i].getAbsolutePath());
			}
		}
		if (file.exists())
			file.delete();
	}

	/**
	 * AssetManager.list returns an empty array for a file path, and that is how files are told
	 * apart from folders here. Paths map under Android/data/com.peldevik/. For example, the asset
	 * folder PeldeVik/config creates .../com.peldevik/PeldeVik/config and then recurses with
	 * PeldeVik/config/ plus each child's name.
	 */
	public static void copyFileOrDirFromAssets(AssetManager assetManager,
			String path) {
		try {
			System.out.println("copyFileOrDirFromAssets path = " + path);
			String assets[] = assetManager.list(path);

			if (assets.length == 0) {
				System.out.println("length 0");
				// It's a file
				copyFileFromAssets(assetManager, path);
			} else {
				String fullPath = Environment.getExternalStorageDirectory()
						.toString() + "/Android/data/com.peldevik/" + path;
				Log.i("tag", "path = " + fullPath);
				File dir = new File(fullPath);
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						Log.i("tag", "could not create dir " + fullPath);
					}
				} else {
					Log.i("tag", "dir already exists");
				}
				for (int i = 0; i < assets.length; ++i) {
					String p;
					// Children of the asset root "" are passed as bare names, so they do not get a
					// leading separator.
					if (path.equals(""))
						p = "";
					else
						p = path + File.separator;
					copyFileOrDirFromAssets(assetManager, p + assets[i]);
				}
			}
		} catch (IOException ex) {
			Log.e("tag", "I/O Exception", ex);
		}
	}

	/**
	 * A destination that already exists is left untouched, so only missing files are filled in.
	 * The parent folder must already exist, which the folder branch of copyFileOrDirFromAssets
	 * creates before it recurses.
	 */
	public static void copyFileFromAssets(AssetManager assetManager,
			String filename) {
		String newFileName = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			System.out.println("opened the assets");
			newFileName = Environment.getExternalStorageDirectory().toString()
                    + "/Android/data/com.peldevik/" + filename;
			File newFile = new File(newFileName);
			if (!newFile.exists()) {
				out = new FileOutputStream(newFileName);
				in = assetManager.open(filename);
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			}
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of " + newFileName);
			Log.e("tag", "Exception in copyFile() " + e.toString());
			e.printStackTrace();
		} finally {
			// left open only when the copy failed
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike copyFileFromAssets, it always overwrites toPath, and it lets the IOException from
	 * open, read or write reach the caller, which is the config loop in SetupFolderStructure.
	 */
	private void createFileOnStorage(String file, String toPath)
			throws IOException {
		InputStream in = getAssets().open(file);
		OutputStream out = new FileOutputStream(new File(toPath));

		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		in = null;
		out.flush();
		out.close();
		out = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("onDestroy PeldeVik");
		// Logcat is dumped here as well, so the log file also covers sessions that end normally.
		StatsCollector.getInstance().dumpLogcatAndClear(true);
		
	}

	/**
	 * A marker with content means an earlier run left the name of its result folder on the first
	 * line. The marker is then deleted and Results opens for that folder. File.length returns 0
	 * for a missing file, so a missing marker and an empty one both lead to the tabbed screen,
	 * which is built only once.
	 */
	public void launchTabbedViewOrResultsActivityAsNeeded() {
		File runProgressFile = new File(PeldeVik_RESULT_DIR + "/benchmarkAlreadyStarted.xml");
		// An empty marker names no run folder, so the tabs show instead of its results.
		if (runProgressFile.length() > 0) {
			String resultFolderPath = null;
			try {
				BufferedReader br = new BufferedReader(
						new FileReader(runProgressFile));
				// The first line is trimmed, so " run_1 " becomes RESULT_FOLDER_PATH
				// .../results/run_1/.
				resultFolderPath = br.readLine().trim();
				br.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("benchmarkRunStarted exists : "
					+ resultFolderPath);
			// The marker is deleted before Results starts, so the next resume goes on to the tabs
			// instead of opening Results again.
			runProgressFile.delete();
			Intent i = new Intent(getApplicationContext(), Results.class);
			i.putExtra("RESULT_FOLDER_PATH", PeldeVik_RESULT_DIR + "/"
					+ resultFolderPath + "/");
			// start the activity from the context of the current activity.
			startActivity(i);
		} else {
			System.out.println("benchmarkRunStarted doesn't exist");
			// If tabs from an earlier call are still there, the layout and pager are already in
			// place, so this guard stops each resume from adding the tabs again.
			if (getActionBar() != null && getActionBar().getTabCount() > 0) {
				System.out
						.println("return since everything is already added");
				return;
			}
			// The layout is swapped before the pager is looked up, because findViewById searches
			// the content view that is set here.
			setContentView(R.layout.benchmark_main_screen);

			final ActionBar bar = getActionBar();
			bar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);
			// Each tab's tag is its page index. onTabSelected casts it back to int to move the
			// pager, so the order of the tabs must match the adapter's pages.
			bar.addTab(bar.newTab().setText(R.string.tab_1)
					.setTabListener(this).setTag(0));

			bar.addTab(bar.newTab().setText(R.string.tab_2)
					.setTabListener(this).setTag(1));

			bar.addTab(bar.newTab().setText(R.string.tab_3)
					.setTabListener(this).setTag(2));
                        
                        // The fourth tab appears only if developerModeActivated was already true
                        // when the tabs were first built. Later changes are stopped by the guard
                        // above.
                        if(developerModeActivated)
                            getActionBar().addTab(
                                        getActionBar().newTab().setText(R.string.tab_4)
                                                        .setTabListener(this).setTag(3));

			pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(new SampleAdapter(getApplicationContext(),
					getSupportFragmentManager()));

			// Swiping selects the matching tab, which calls onTabSelected. That in turn calls
			// setCurrentItem for the page that is already showing.
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                                @Override
                                public void onPageScrollStateChanged(int state) {}

                                @Override
                                public void onPageScrolled(int position, float positionOffset,
                                                int positionOffsetPixels) {}

                                @Override
                                public void onPageSelected(int position) {
                                        System.out.println("onPageSelected with position " + position);
                                        if (position == 1)
                                                ((SampleAdapter) pager
                                                                .getAdapter())
                                                                .notifyDataSetChanged();
                                        getActionBar().setSelectedNavigationItem(position);
                                }
			});
			System.out.println("offscreenpagelimit = "+ pager.getOffscreenPageLimit());
			// A limit of 3 pages on each side keeps all of the up to four pages alive, so
			// switching tabs does not destroy their fragments.
			pager.setOffscreenPageLimit(3);
		}
	}

        /**
         * Stays null until the tabbed screen is built. Adding the first tab selects it and calls
         * onTabSelected before the pager is assigned, which is why that method checks for null.
         */
        private ViewPager pager = null;
	@Override
	public void onTabReselected(android.app.ActionBar.Tab tab,
			FragmentTransaction arg1) {
		System.out.println("onTabReSelected # "
				+ (int) tab.getTag());
	}

	@Override
	public void onTabSelected(android.app.ActionBar.Tab tab,
			FragmentTransaction arg1) {
		if(pager != null)
			pager.setCurrentItem((int) tab.getTag(), true);
                	
		System.out.println("onTabSelected # "
				+ (int) tab.getTag());
	}

	@Override
	public void onTabUnselected(android.app.ActionBar.Tab tab,
			FragmentTransaction arg1) {
		System.out.println("onTabUnSelected # "
				+ (int) tab.getTag());
	}
    
	/**
	 * Scans the installed apps for the companion package and, on API 23 and later, checks the
	 * granted flag of each permission it requests. The result leads to one of four outcomes. A
	 * repeat check that still finds missing grants ends the activity through the alert. An app
	 * that is not installed leads to the install prompt. An app that is installed but lacks grants
	 * is launched once. Otherwise nothing happens.
	 */
	private void verifyScrollPerfInstallation() {
		List<ApplicationInfo> packages;
		packages = getPackageManager().getInstalledApplications(
				PackageManager.GET_META_DATA);
		scrollPerfInstallStatus = false;
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equalsIgnoreCase(scrollPerfPackage)) {
				scrollPerfInstallStatus = true;
				try {
					PackageInfo pinfo = getPackageManager().getPackageInfo(
							packageInfo.packageName,
							PackageManager.GET_PERMISSIONS);
					// The granted flag is assigned only inside this try. Below M no per-permission
					// check runs, so an installed app counts as fully granted.
					scrollPerfPermissionsGranted = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						for (int i = 0; i < pinfo.requestedPermissions.length; i++) {
							if ((pinfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0) {
								scrollPerfPermissionsGranted = false;
							}
						}
					}
				} catch (Exception e) {
					// do nothing
				}
				break;
			}
		}
		
		// This is the check after the companion app has been launched: if its grants are still
		// missing, the finishing alert ends the activity.
		if(scrollPerfPermissionsRequested && !scrollPerfPermissionsGranted){
			showPermissionsRequiredAlert(true);
			return;
		}
		
		if (!scrollPerfInstallStatus) {
			// The APK is expected directly under the root folder, at
			// .../PeldeVik/PeldeVikTests.apk.
			promptInstall(getPeldeVikRootDir() + "PeldeVikTests.apk");
		}
		else if(!scrollPerfPermissionsGranted)
		{
			scrollPerfPermissionsRequested = true;
			ComponentName toLaunch = ComponentName
					.unflattenFromString("com.peldevik.scrollperf/com.peldevik.scrollperf.ScrollPerf");

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(toLaunch);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// onActivityResult does not handle request code 0. The check happens again when this
			// activity resumes and the SetupFolderStructure chain reaches this method.
			startActivityForResult(intent, 0);
		}
	}
	
	/**
	 * Scans every installed app and compares package names without regard to case, stopping at the
	 * first match.
	 */
	public boolean installerExists(){
		  List<ApplicationInfo> packages;
		  packages = getPackageManager().getInstalledApplications(
		          PackageManager.GET_META_DATA);
		  boolean installerExists = false;
		  for (ApplicationInfo packageInfo : packages) {
		      if (packageInfo.packageName.equalsIgnoreCase(installerPackageName)) {
		    	  installerExists = true;
		    	  break;
		    	  }
		  }
		  System.out.println("installer exists? "+installerExists);
		  return installerExists;
	}
	
	/**
	 * Checks each file listed by parseContentFileNames against its expected byte size, and for
	 * PersonalMedia entries also checks the matching file in PersonalMediaOrig. With stopOnFAilure
	 * true it returns false at the first file that is missing or the wrong size. With false it
	 * downloads each bad file again and carries on to the end. A failed download there sets
	 * noInternetConnection and shows the finishing alert, and true is still returned.
	 */
	protected boolean reVerifyAndFixDownloadedFiles(boolean stopOnFAilure) {
		System.out.println("reVerifyAndFixDownloadedFiles");
		DownLoadUtil du = new DownLoadUtil();
		Map<String, Long> fileNameAndSizeMap = du.parseContentFileNames();
		Set<String> paths = fileNameAndSizeMap.keySet();
		Iterator<String> iterator = paths.iterator();
		while(iterator.hasNext()) {
			String path = iterator.next();
			Long size = fileNameAndSizeMap.get(path);
            List<String> pathList = new ArrayList<String>();
            pathList.add(path);
            if(path.contains("/PersonalMedia/")){
                // For example, x/PersonalMedia/a.jpg also checks x/PersonalMediaOrig/a.jpg against
                // the same expected size.
                path = path.replace("/PersonalMedia/", "/PersonalMediaOrig/");
                pathList.add(path);
            }
            for(String name: pathList){
                File file = new File(getPeldeVikRootDir()+name);
                // exists() is checked as well because length() of a missing file is 0, which would
                // match a listed size of 0.
                if(!(file.exists() && file.length() == size.longValue())){
                    System.out.println(file+" wasn't downloaded correctly, length "+file.length());
                    if(stopOnFAilure)
                        return false;
                    // No progress dialog is passed here, so a repair download shows no progress.
                    boolean success = new DownLoadUtil().downloadFile(null, name, size);
                    if (!success) {
                        noInternetConnection = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = getString(R.string.no_internet_connection_msg);
                                if(installerExists())
                                    message = getString(R.string.run_installer_again_msg);
                                new AlertDialog.Builder(PeldeVik.this)
                                .setTitle(R.string.app_name)
                                .setMessage(message)
                                .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                                finish();
                                            }
                                        }).show();
                            }
                        });
                    }
                }
            }
		}
		return true;
	}
	
	/**
	 * Set to true by a failed download in copyFilesToSdCard or in reVerifyAndFixDownloadedFiles.
	 */
	boolean noInternetConnection = false;
	
	/**
	 * Compares only the names of the entries directly inside path with a string-array resource.
	 * Order and file contents are ignored, and both sides are sorted so that equal sets line up
	 * index by index. For example, the resource {b, a} and a folder holding a and b give true. A
	 * path that does not exist gives false.
	 */
	protected boolean compareFileNames(String path, int resourceId) {		
		boolean isSame = true;
		if(!new File(path).exists())
			return false;
		Comparator< File> fileComparator = new Comparator< File>() {
            @Override
            public int compare(File f1, File f2) {
                return String.valueOf(f1.getName()).compareTo(f2.getName()); 
            }
        };
		
		String[] fileNames = getResources().getStringArray(resourceId);
		File[] array1 = new File[fileNames.length];
		for(int i= 0; i<fileNames.length;i++) {
			 // The names are wrapped as File only so they can share the name comparator. getName
			 // keeps only the last segment, so the entry sub/a.jpg is compared as a.jpg.
			 array1[i] = new File(fileNames[i]);
		}
		File f = new File(path);
		File [] files = f.listFiles();
		File [] array2 = new File[files.length]; 
		for(int i= 0; i<array2.length;i++)
			array2[i] = new File(files[i].getName());
		Arrays.sort(array1, fileComparator);
		Arrays.sort(array2, fileComparator);
		// A different count returns false straight away. This also covers a duplicate in the
		// resource, because a folder cannot hold two entries with the same name.
		isSame = array1.length == array2.length; // sizes are equal
		if(!isSame)
			return isSame;
		// check if files in the two arrays are same 
		for(int i= 0; i<array1.length;i++) {
			if(!array1[i].getName().equals(array2[i].getName()))
			{
				isSame = false;
				break;
			}
		}
		return isSame;
	}

	/**
	 * Trims the value and matches it, ignoring case, against known English labels to pick a string
	 * resource name, which is looked up in the caller's package. For example, " grid scroll " maps
	 * to grid_scroll, and the resource's text in the current locale is returned.
	 */
	public static String getTranslationForResourceValue(String value, Activity activity) {
		String trimmedValue = value.trim();
		String resourceName = "";
		if (trimmedValue.equalsIgnoreCase("List Scroll"))
			resourceName = "list_scroll";
		else if (trimmedValue.equalsIgnoreCase("Grid Scroll"))
			resourceName = "grid_scroll";
		else if (trimmedValue.equalsIgnoreCase("Gallery Scroll"))
			resourceName = "gallery_scroll";
		else if (trimmedValue.equalsIgnoreCase("Browser Scroll"))
			resourceName = "browser_scroll";
		else if (trimmedValue.equalsIgnoreCase("Zoom and Pinch"))
			resourceName = "zoom_and_pinch";
		else if (trimmedValue.equalsIgnoreCase("Apply Photo Effects"))
			resourceName = "apply_photo_effects";
		else if (trimmedValue.equalsIgnoreCase("Create Photo Collages"))
			resourceName = "create_photo_collages";
		else if (trimmedValue.equalsIgnoreCase("Encrypt Personal Content"))
			resourceName = "encrypt_personal_content";
		else if (trimmedValue.equalsIgnoreCase("Create Slideshow"))
			resourceName = "create_slideshow";
		else if (trimmedValue.equalsIgnoreCase("Detect Faces to Organize Photos"))
			resourceName = "detect_faces_to_organize_photos";
		else if (trimmedValue.equalsIgnoreCase("Audio Playback"))
			resourceName = "audio_playback";
		else if (trimmedValue.equalsIgnoreCase("Video Playback"))
			resourceName = "video_playback";
		else if (trimmedValue.equalsIgnoreCase("Standby"))
			resourceName = "standby";
		else if (trimmedValue.equalsIgnoreCase("Performance Tests"))
			resourceName = "performance_tests";
		else if (trimmedValue.equalsIgnoreCase("UX Tests"))
			resourceName = "ux_tests";
		else if (trimmedValue.equalsIgnoreCase("User Experience Tests"))
			resourceName = "user_experience_tests";
		else if (trimmedValue.equalsIgnoreCase("Sepia"))
			resourceName = "sepia";
		else if (trimmedValue.equalsIgnoreCase("Vintage"))
			resourceName = "vintage";
		else if (trimmedValue.equalsIgnoreCase("Vignette"))
			resourceName = "vignette";
		else if (trimmedValue.equalsIgnoreCase("Sharpen"))
			resourceName = "sharpen";
		else if (trimmedValue.equalsIgnoreCase("Grayscale"))
			resourceName = "grayscale";
		else if (trimmedValue.equalsIgnoreCase("Invert"))
			resourceName = "invert";
		else if (trimmedValue.equalsIgnoreCase("Snow"))
			resourceName = "snow";
		else if (trimmedValue.equalsIgnoreCase("Tint Brightness"))
			resourceName = "tint_brightness";
		else if (trimmedValue.equalsIgnoreCase("Rotation"))
			resourceName = "rotation";
		else if (trimmedValue.equalsIgnoreCase("Collage"))
			resourceName = "collage";
		else if (trimmedValue.equalsIgnoreCase("Invalid"))
			resourceName = "invalid";
		else if (trimmedValue.equalsIgnoreCase("Airplane mode"))
			resourceName = "airplane_mode";
		else if (trimmedValue.equalsIgnoreCase("Airplane"))
			resourceName = "airplane";
		else if (trimmedValue.equalsIgnoreCase("Network mode"))
			resourceName = "network_mode";
		else if (trimmedValue.equalsIgnoreCase("Network-WiFi mode"))
			resourceName = "network_wifi_mode";
		else if (trimmedValue.equalsIgnoreCase("Network-Cellular mode"))
			resourceName = "network_cellular_mode";
		else if (trimmedValue.equalsIgnoreCase("WiFi"))
			resourceName = "wifi";
		else if (trimmedValue.equalsIgnoreCase("Cellular"))
			resourceName = "cellular";
		else if (trimmedValue.equalsIgnoreCase("Unknown"))
			resourceName = "unknown";
		// fall back to the untranslated value when no string resource matches
		int identifier = activity.getResources().getIdentifier(resourceName, "string", activity.getPackageName());
		return identifier != 0 ? activity.getString(identifier) : trimmedValue;
	}
}
