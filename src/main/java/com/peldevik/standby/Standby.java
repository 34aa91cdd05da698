/*
 * Runs a standby step: it shortens the system screen-off timeout to DELAY so the screen turns off,
 * then waits for the screen to come back on. onCreate reads the intent extras, makes sure the
 * result file exists and registers ScreenReceiver. onResume saves the old timeout and installs
 * DELAY, or finishes at once when AlarmBroadcastReceiver.startedStandBy is false. On screen off
 * the receiver restores the saved timeout; on screen on it restores it again, appends
 * "TAG,complete" to the result file and finishes with result code 222.
 */
package com.peldevik.standby;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.peldevik.core.AlarmBroadcastReceiver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class Standby extends Activity {
    /**
     * Screen-off timeout to install, in milliseconds; 15000 unless the intent's DELAY extra gives
     * another.
     */
    int DELAY = 0;
    /**
     * Static, so a TAG extra given to one instance stays in effect for later instances that pass
     * none.
     */
    private static String TAG = "Standby";
    private BroadcastReceiver mReceiver;
    /**
     * Saved system timeout; 0 means not saved yet, which onResume tests before reading the
     * setting.
     */
    int defTimeOut = 0;
    private static Writer fileWriter;
    private static File resFile;
    private String resultDir = "";
    /**
     * Static like resFile, so a launch without a RESULTS_FILE extra reuses the last path.
     */
    private static String resFilename;
    /**
     * Each instance's own receiver; onResume and onDestroy check it so the receiver is not
     * registered or unregistered twice.
     */
    private boolean receiverRegistered;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("standby activity oncreate");
        DELAY = getIntent().getIntExtra("DELAY", 15000);
        if (getIntent().getStringExtra("TAG") != null)
            TAG = getIntent().getStringExtra("TAG");
        if (getIntent().getStringExtra("RESULTS_FILE") != null)
            resFilename = getIntent().getStringExtra("RESULTS_FILE");
        resultDir = resFilename;
        // Keeps everything before the last slash, so "a/b/res.txt" gives "a/b".
        resultDir = resultDir.substring(0, resFilename.lastIndexOf("/"));
        resFile = new File(resFilename);

        if (!resFile.exists()) {
            try {
                resFile.createNewFile();
            } catch (IOException e) {
                Toast.makeText(Standby.this, "Result file not created", Toast.LENGTH_LONG).show();
                Log.e(TAG, "Result file not created");
            }
        }
        // Removes the title bar and makes the window full screen; requestFeature has to run before
        // any content is added to the window.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        mReceiver = new ScreenReceiver();
        // Screen on and off broadcasts reach only receivers registered in code, so the receiver is
        // registered here rather than declared statically.
        registerReceiver(mReceiver, screenStateFilter);

        receiverRegistered = true;
        System.out.println("registered ScreenReceiver");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.println("Standby onDestroy");
        if (receiverRegistered) {
            System.out.println("receiver unregistered");
            this.unregisterReceiver(mReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("standby onresume");
        // Registers a fresh receiver only when the flag shows none is registered, so a resume
        // never adds a second one.
        if (!receiverRegistered) {
            IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            mReceiver = new ScreenReceiver();
            registerReceiver(mReceiver, screenStateFilter);
            receiverRegistered = true;
            System.out.println("registered ScreenReceiver from onresume");
        }


        // If standby is no longer expected, restore the timeout and finish.
        if (!AlarmBroadcastReceiver.startedStandBy) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defTimeOut);
            System.out.println("kill standby forcefully");
            // 222 is the same result code the receiver sets when the screen comes back on.
            setResult(222);
            Standby.this.finish();
        } else {
            // The current value must be read before it is overwritten with DELAY, or the saved
            // value would be DELAY itself: only the first resume saves it. Falls back to DELAY if
            // the setting is unset.
            if (defTimeOut == 0)
                defTimeOut = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, DELAY);
            System.out.println("Settings.System.SCREEN_OFF_TIMEOUT " + defTimeOut + " and DELAY = " + DELAY);

            // Only logged; the run goes on and DELAY is still installed.
            if (defTimeOut == DELAY) {
                System.out.println("defTimeOut should never be equal to DELAY, system should have a default");
            }
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, DELAY);
            System.out.println("screen_off_timeout now is " + Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -2));
        }
    }

    /**
     * Opens the result file in append mode for each call and closes it again, so every call adds
     * one line after the existing ones and nothing stays buffered between calls.
     */
    public void writetoResFile(String toWrite) {
        try {
            fileWriter = new BufferedWriter(new FileWriter(resFile, true));
            fileWriter.write(toWrite + "\n");
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("in ScreenReceiver");
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                // Restore the saved screen-off timeout
                System.out.println("received Intent.ACTION_SCREEN_OFF");
                // Restores the saved timeout as soon as the screen is off, so the short DELAY does
                // not stay in force; the value is then read back into defTimeOut, falling back to
                // DELAY if the setting is missing.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defTimeOut);
                defTimeOut = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, DELAY);
                System.out.println("Set SCREEN_OFF_TIMEOUT to " + defTimeOut);
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                System.out.println("received Intent.ACTION_SCREEN_ON and also setting to " + defTimeOut);
                // Writes the saved timeout once more before recording completion, so the system
                // keeps its earlier timeout after the activity finishes.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, defTimeOut);
                writetoResFile(TAG + "," + "complete");
                Standby.this.setResult(222);
                Standby.this.finish();
            }
        }
    }

}
