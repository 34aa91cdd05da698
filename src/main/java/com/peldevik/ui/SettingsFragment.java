/*
 * Developer settings page showing screen brightness, music volume, and two shared static switches:
 * PeldeVik.overrideBatteryStatus and StatsCollector.memoryDebuggingEnabled. onCreateView only
 * finds the buttons. onResume re-reads system state through SystemCheckList and then sets each
 * label and listener, so a brightness change made in the Brightness activity shows on return. The
 * toggle buttons flip static flags that other code reads, so their effect outlasts this fragment.
 */
package com.peldevik.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.peldevik.PeldeVik;
import com.peldevik.R;
import com.peldevik.settings.Brightness;
import com.peldevik.stats.StatsCollector;

public class SettingsFragment extends Fragment {

	private Button brightnessButton, volumeButton, batteryStatusOverrideButton,
	memoryDebuggingButton;

	/**
	 * These are filled by SystemCheckList. brightness holds the system SCREEN_BRIGHTNESS value,
	 * which Android keeps in 0 to 255.
	 */
	private int brightnessMode, brightness, volume;

	public int originalIterationsFromXML = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View mView = inflater.inflate(R.layout.system_settings, container,
				false);

		brightnessButton=(Button) mView.findViewById(R.id.brightness_button);
		volumeButton=(Button) mView.findViewById(R.id.volume_button);
		batteryStatusOverrideButton=(Button) mView.findViewById(R.id.battery_status_override_button);
		memoryDebuggingButton=(Button) mView.findViewById(R.id.memory_debugging_button);

		return mView;
	}


	@Override
	public void onResume() {

		super.onResume();

		// Must run before the labels below, which show the values it fills in.
		SystemCheckList();

		brightnessButton.setText(""+brightness);
		brightnessButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				Intent changeBrightness = new Intent();
				changeBrightness.setClass(getActivity().getApplicationContext(), Brightness.class);
				startActivity(changeBrightness);
			}
		});

		volumeButton.setText("Set to "+volume);
		volumeButton.setTextColor(Color.GREEN);
		volumeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AudioManager audio = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
				volume= audio.getStreamVolume(AudioManager.STREAM_MUSIC);
				audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
				volumeButton.setText("Set to "+volume);
				volumeButton.setTextColor(Color.GREEN);
				volumeButton.setEnabled(true);							
			}
		});

		batteryStatusOverrideButton.setText(PeldeVik.overrideBatteryStatus ? "Yes" : "No");
		batteryStatusOverrideButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {

				// Flag and label are changed together on each tap, so the label always matches the
				// shared flag.
				if(!PeldeVik.overrideBatteryStatus)
				{
					batteryStatusOverrideButton.setText("Yes");
					PeldeVik.overrideBatteryStatus=true;
				}

				else
				{
					batteryStatusOverrideButton.setText("No");
					PeldeVik.overrideBatteryStatus=false;
				}	

			}
		});


		memoryDebuggingButton.setText(StatsCollector.memoryDebuggingEnabled ? "Yes" : "No");
		memoryDebuggingButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {

				// Same toggle pattern as the battery switch, applied to the memory debugging flag.
				if(!StatsCollector.memoryDebuggingEnabled)
				{
					memoryDebuggingButton.setText("Yes");
					StatsCollector.memoryDebuggingEnabled=true;
				}

				else
				{
					memoryDebuggingButton.setText("No");
					StatsCollector.memoryDebuggingEnabled=false;
				}	

			}
		});


	}	

	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * Reads the music stream volume, then the brightness mode, switching automatic brightness to
	 * manual, which writes a system setting. It then reads the brightness level. If a setting is
	 * not found, the exception is printed and the earlier field values remain, 0 on first use.
	 */
	public void SystemCheckList()
	{		

		AudioManager audio = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
		volume= audio.getStreamVolume(AudioManager.STREAM_MUSIC);

		try
		{
			// Automatic brightness is switched to manual before the level is read.
			brightnessMode = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);

			//If mode is in automatic change to manual
			if(brightnessMode==Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
			{
				Settings.System.putInt(getActivity().getContentResolver() , Settings.System.SCREEN_BRIGHTNESS_MODE , Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				Log.d("PeldeVik", " Brightness in Automatic Mode");
			}
			brightness = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

		}
		catch (Settings.SettingNotFoundException e1) 
		{
			e1.printStackTrace();
		}	
	}

}
