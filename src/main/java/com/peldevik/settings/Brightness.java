/*
 * Lets the user set screen brightness with a seek bar and plus/minus buttons. onCreate switches
 * automatic brightness to manual, reads the system value and maps it to the 0–100 bar. Each
 * progress change goes through changeBrightness, which clamps it and applies it to this window
 * only. The system setting is written only when the Set button calls setBrightness, which reads
 * the window attributes lp kept by the last changeBrightness call.
 */
package com.peldevik.settings;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldevik.R;

public class Brightness extends Activity implements View.OnClickListener {
    private SeekBar sb;
    /**
     * Percent value, 50 until the system setting is read, then the last clamped value between 10
     * and 100.
     */
    private int brightness = 50;
    private WindowManager.LayoutParams lp;
    private TextView Tbupdate;
    /**
     * Static, so the last bar position is shared by every instance of this activity and survives
     * onDestroy; the plus and minus buttons step from it.
     */
    private static int gprogress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brightness);

        sb = (SeekBar) findViewById(R.id.seekBar1);
        Tbupdate = (TextView) findViewById(R.id.Tbupdate);
        int curBrightnessValue = 0;
        try {
            checkBrightnessMode();
            curBrightnessValue = android.provider.Settings.System.getInt(
                    getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
            // The system setting runs from 0 to 255, so dividing by 2.55 gives a percentage: 128
            // becomes 50.2, rounded to 50. If either settings read throws, brightness stays at 50.
            brightness = (int) Math.round(curBrightnessValue / 2.55);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                changeBrightness(progress);
                gprogress = progress;
                // Pads with three spaces below 9 and one otherwise, so the label keeps about the
                // same width as the number grows.
                if (progress < 9)
                    Tbupdate.setText("   " + progress + " ");
                else Tbupdate.setText(" " + progress + " ");
                Tbupdate.setTextSize(25);
            }
        });
        // setProgress fires onProgressChanged only when the value differs from the bar's current
        // progress. That callback sets gprogress and lp, and setBrightness reads lp; at 0 it does
        // not fire, so lp is set here.
        sb.setProgress(brightness);
        if (lp == null)
            changeBrightness(brightness);
        Button bSet = (Button) findViewById(R.id.buttonSet);
        bSet.setOnClickListener(this);
        Button bPlus = (Button) findViewById(R.id.buttonPlus);
        bPlus.setOnClickListener(this);
        Button bMinus = (Button) findViewById(R.id.buttonMinus);
        bMinus.setOnClickListener(this);
    }

    /**
     * Switches the system to manual brightness mode when it is automatic and leaves a manual mode
     * as it is; throws if the mode setting is absent, which onCreate catches.
     */
    private void checkBrightnessMode() throws Settings.SettingNotFoundException {
        int brightnessMode = android.provider.Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE);
        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            android.provider.Settings.System
                    .putInt(getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
    }

    /**
     * Values below 10 are raised to 10, so the window brightness never drops below 0.1, and values
     * above 100 are cut to 100; 50 becomes a screenBrightness of 0.5. The flag also keeps the
     * screen on while this window is shown.
     */
    private void changeBrightness(int b) {
        if (b < 10) {
            b = 10;
        } else if (b > 100) {
            b = 100;
        }
        brightness = b;
        lp = getWindow().getAttributes();
        lp.screenBrightness = b / (float) 100;
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(lp);
    }

    private void setBrightness() {
        // Converts the window fraction back to the 0–255 system scale, truncating: 0.5 gives 127.
        // Because lp comes from changeBrightness, a bar at 5 still writes the clamped 0.1, which
        // gives 25.
        int val = (int) (lp.screenBrightness * 255.0f);
        android.provider.Settings.System.putInt(getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS, val);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sb = null;
        brightness = 0;
        lp = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSet:
                setBrightness();
                Toast.makeText(this, "Brightness Set", Toast.LENGTH_LONG).show();
                break;
            case R.id.buttonPlus:
                // Bounded by the bar's maximum going up and by 0 going down; setProgress then
                // fires onProgressChanged, which applies the value, unless the bar is already at
                // that bound.
                gprogress = Math.min(gprogress + 1, sb.getMax());
                sb.setProgress(gprogress);
                break;
            case R.id.buttonMinus:
                gprogress = Math.max(gprogress - 1, 0);
                sb.setProgress(gprogress);
                break;
        }
    }

}
