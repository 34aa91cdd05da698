/*
 * Shows a one-screen summary of the device's hardware, software, storage, sensors and connections,
 * split over eight text views. onAttach keeps the hosting PeldeVik activity, and onCreateView
 * needs it to reach system services. onCreateView first stores the CPU frequency and core count in
 * fields, then captureSystemProperties writes every section except communications. Battery and
 * signal data arrive later through a broadcast receiver and a phone-state listener. Each of those
 * two stops itself after its first delivery, so those sections show one snapshot. CPU governor,
 * frequency and memory values come from running /system/bin/cat on sysfs and /proc files and
 * reading its output.
 */
package com.peldevik.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldevik.PeldeVik;
import com.peldevik.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

public class SystemInfoFragment extends Fragment
{

	/**
	 * Held in MHz: getSystemInfoData divides the kHz reading by 1000, so 1728000 becomes 1728.
	 */
	private long cpuFrequency=0;
	private int numProcessors=0;
	/**
	 * Created in onCreateView and registered on mActivity; logBatteryParameters unregisters it
	 * from that same activity after the first broadcast.
	 */
	BroadcastReceiver batteryBroadcastReceiver;
	private TextView deviceInfo=null, displayInfo=null, cpuInfo=null, softwareInfo=null, memoryInfo=null, storageInfo=null, sensorInfo=null, commsInfo=null;
	/**
	 * Shared with MyPhoneStateListener, which uses tel and myListener to cancel its own updates.
	 */
	private TelephonyManager tel=null;
	private MyPhoneStateListener myListener=null;
	/**
	 * Set in onAttach and cleared in onDetach; every getSystemService call here goes through it,
	 * so those paths need the fragment attached.
	 */
	private PeldeVik mActivity=null;

	/**
	 * The parameter shadows the field of the same name, and the argument is what gets registered.
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery state
	 * soon after registering.
	 */
	private void setBatteryBroadcastReceiver(BroadcastReceiver batteryBroadcastReceiver, Context context)
	{
		context.registerReceiver(batteryBroadcastReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		View v=inflater.inflate(R.layout.system_info,container,false);
		deviceInfo=(TextView)v.findViewById(R.id.device_info);
		displayInfo=(TextView)v.findViewById(R.id.display_info);
		cpuInfo=(TextView)v.findViewById(R.id.cpu_info);
		softwareInfo=(TextView)v.findViewById(R.id.os_software_info);
		memoryInfo=(TextView)v.findViewById(R.id.memory_info);
		storageInfo=(TextView)v.findViewById(R.id.storage_info);
		sensorInfo=(TextView)v.findViewById(R.id.sensor_info);
		commsInfo=(TextView)v.findViewById(R.id.comms_info);

		batteryBroadcastReceiver=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context,Intent intent){
				if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
				{
					logBatteryParameters(intent);			
				}
			}
		};
		// mActivity is already set here because onAttach runs before onCreateView.
		myListener = new MyPhoneStateListener();
		tel = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		tel.listen(myListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		setBatteryBroadcastReceiver(batteryBroadcastReceiver,mActivity);
		// Must come before captureSystemProperties, which prints cpuFrequency and numProcessors.
		getSystemInfoData();
		captureSystemProperties();
		return v;
	}

	public void getSystemInfoData()
	{
		cpuFrequency = (long)getCpuFrequency()/1000;
		getNumProcessors();
	}

	/**
	 * Rebuilds the whole device section: manufacturer and model, plus the new battery readings.
	 * Missing extras fall back to -1.
	 */
	public void logBatteryParameters(Intent intent)
	{
		Log.e("","In LogBatteryparameters");
		mBatteryParams = new BatteryParameters();
		// The extra is in tenths of a degree, so 315 becomes 31.5 Deg. C.
		mBatteryParams.batteryTemperature = (intent.getIntExtra("temperature", -1))/10.0;
		// The extra is in millivolts, so 4123 becomes 4.123 V.
		mBatteryParams.batteryVoltage = (intent.getIntExtra("voltage", -1))/1000.0;
		// Level and scale are shown as a fraction, for example 85/100.
		mBatteryParams.batteryLevel = intent.getIntExtra("level", -1);
		mBatteryParams.batteryScale = intent.getIntExtra("scale", -1);
		mBatteryParams.health = intent.getIntExtra("health", -1);
		mBatteryParams.timeStampInSeconds = System.currentTimeMillis()/1000;
		String deviceInfoString=getString(R.string.manufacturer_name)+": "+Build.MANUFACTURER+"\n"
								+getString(R.string.model_number)+": "+Build.MODEL+"\n";
		if(mBatteryParams!=null)
		{
			deviceInfoString+=getString(R.string.battery_level)+": "+mBatteryParams.batteryLevel+"/"+mBatteryParams.batteryScale+"\n"
							 +getString(R.string.battery_voltage)+": "+mBatteryParams.batteryVoltage+"V \n"
							 +getString(R.string.battery_temperature)+": "+mBatteryParams.batteryTemperature+" Deg. C\n";
		}
		deviceInfo.setText(deviceInfoString);
		deviceInfo.invalidate();
		if(mActivity!=null)
		{
			// Unregistering after one delivery freezes the section at this reading.
			mActivity.unregisterReceiver(batteryBroadcastReceiver);
		}
	}

	/**
	 * One battery reading, filled only by logBatteryParameters.
	 */
	public class BatteryParameters
	{
		int batteryLevel, batteryScale, health;
		double batteryVoltage, batteryTemperature;
		long timeStampInSeconds;
	}
	/**
	 * Stays null until the first battery broadcast arrives.
	 */
	BatteryParameters mBatteryParams=null;
	
	/**
	 * Fills every section except communications. If no battery broadcast has arrived yet, the
	 * device section holds only manufacturer and model until logBatteryParameters rewrites it.
	 */
	private void captureSystemProperties()
	{
		String deviceInfoString="";
		Log.e("","in captureSystemProperties");
		deviceInfoString=getString(R.string.manufacturer_name)+": "+Build.MANUFACTURER+"\n"
							+getString(R.string.model_number)+": "+Build.MODEL+"\n";
		if(mBatteryParams!=null)
		{
			
			deviceInfoString+=getString(R.string.battery_level)+": "+mBatteryParams.batteryLevel+"/"+mBatteryParams.batteryScale+"\n"
				 				+getString(R.string.battery_voltage)+": "+mBatteryParams.batteryVoltage+"V \n";

		}
		else
		{
			Log.e("","mBatteryParams = null");
		}
		deviceInfo.setText(deviceInfoString);
		displayInfo.setText(getDisplayProperties());
		cpuInfo.setText(getString(R.string.cpu_frequency)+"= "+cpuFrequency+" MHz\n"+
					    getString(R.string.number_of_processors)+": "+numProcessors+"\n"+
					    getString(R.string.frequency_governer)+": "+getGovernorDetails()+"\n"+
					    getString(R.string.available_frequencies)+": "+getAvailableFrequencies());
		softwareInfo.setText(getString(R.string.build_id)+": "+android.os.Build.ID+"\n"+
							 getString(R.string.linux_kernel_version)+":\t"+System.getProperty("os.version")+"\n"+
							 getString(R.string.android_version)+": "+Build.VERSION.RELEASE+"\n"+
							 getString(R.string.abi)+": "+Build.CPU_ABI+"\n"+
							 getString(R.string.abi2)+" :"+Build.CPU_ABI2);
		memoryInfo.setText(getRAMDetails());
		storageInfo.setText(getStorageDetails());
		sensorInfo.setText(getSensorDetails());
	}

	private String getSensorDetails(){
		String sensorString="";
		SensorManager sensorManager = (SensorManager)mActivity.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
		for(Sensor s:sensors)
		{
			// Sensor.getPower reports current draw in mA, one line per sensor.
			sensorString+=s.getName()+": "+s.getPower()+" mA\n";
		}
		return sensorString;
	}

	private String getStorageDetails(){
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Before API 18 the getters return int, so each factor is cast to long before multiplying.
		// For example, 4096 × 3,000,000 blocks is 12,288,000,000, which would overflow an int.
		long bytesAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
				stat.getBlockSizeLong() * stat.getAvailableBlocksLong() : (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		long totalSpace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
				stat.getBlockSizeLong() * stat.getBlockCountLong() : (long)stat.getBlockSize() * (long)stat.getBlockCount();
		// Dividing by 2^30 gives GiB. %.3g keeps three significant digits, so 12,288,000,000 bytes
		// prints as 11.4.
		double gbAvailable = bytesAvailable / (double)(1024 * 1024 * 1024);
		double gbTotal = totalSpace / (double)(1024 * 1024 * 1024);
		return getString(R.string.available_storage)+": "+String.format("%.3g",gbAvailable)+" GB\n"+getString(R.string.total_storage)+
				": "+String.format("%.3g",gbTotal)+" GB";
	}

	/**
	 * Counts entries named cpu plus exactly one digit, so cpufreq and cpuidle are skipped; the
	 * pattern matches only cpu0 to cpu9.
	 */
	private void getNumProcessors()
	{
		//Get directory containing CPU info
		File dir = new File("/sys/devices/system/cpu/");
		numProcessors = 0;
		File[] files = dir.listFiles();
		//Count entries named "cpu" followed by a single digit
		for (int i = files.length; i > 0; i--)
		{
			if(files[i-1].getName().matches("cpu[0-9]"))
				numProcessors++;
		}
	}

	/**
	 * Reads cpu0's scaling governor with one read of at most 100 bytes. Empty output gives "0",
	 * and an IOException gives null, which prints as "null".
	 */
	private String getGovernorDetails()
	{
		InputStream is=null;
		Process process=null;
		String[] commandArgs=new String[2];
		commandArgs[0]="/system/bin/cat";
		commandArgs[1]="/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
		try{
			process=new ProcessBuilder(commandArgs).start();
			is=process.getInputStream();
			byte[] buffer=new byte[100];
			String ret="";
			int length=is.read(buffer);
			if(length==-1)
			{
				ret="0";
			}
			else
			{
				ret=new String(buffer,0,length);
			}
			//Destroy the process.
			process.destroy();
			is.close();
			// Removes the line break that ends the sysfs output.
			return ret.replaceAll("\\r|\\n", "");
		}catch(IOException ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns cpu0's current frequency in kHz, or 0 on empty output or IOException.
	 */
	private double getCpuFrequency(){
		InputStream is=null;
		Process process=null;
		String[] commandArgs=new String[2];
		commandArgs[0]="/system/bin/cat";
		commandArgs[1]="/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
		try{
			process=new ProcessBuilder(commandArgs).start();
			is=process.getInputStream();
			byte[] buffer=new byte[1024];
			String ret="";
			if(is.read(buffer)==-1)
			{
				ret="0";
			}
			else
			{
				// All 1024 bytes are decoded, including trailing zero bytes.
				ret=new String(buffer);
			}
			//Destroy the process.
			process.destroy();
			is.close();
			// parseDouble trims as String.trim does, removing characters up to U+0020, so the
			// trailing newline and zero bytes are dropped.
			return Double.parseDouble(ret);
		}catch(IOException ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Turns cpu0's space-separated kHz list into whole MHz values. For example, "300000 600000
	 * 1200000" becomes "300 600 1200 " with a trailing space.
	 */
	private String getAvailableFrequencies(){
		InputStream is=null;
		Process process=null;
		String[] commandArgs=new String[2];
		commandArgs[0]="/system/bin/cat";
		commandArgs[1]="/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";
		try{
			process=new ProcessBuilder(commandArgs).start();
			is=process.getInputStream();
			byte[] buffer=new byte[1024];
			String ret="";
			if(is.read(buffer)==-1)
			{
				ret="0";
			}
			else
			{
				ret=new String(buffer);
			}
			//Destroy the process.
			process.destroy();
			is.close();
			// Trimming first drops the newline and the zero bytes at the end of the buffer, so
			// every token is a number.
			String[] splits=ret.trim().split(" ");
			for(int i=0;i<splits.length;i++)
			{
				Log.e("","splits["+i+"]="+splits[i]);
			}
			ret="";
			for(int i=0;i<splits.length;i++)
			{
				// Integer division by cast truncates, so 1094400 kHz gives 1094.
				ret+=String.format("%d", (int)(Double.valueOf(splits[i].trim()).doubleValue()/1000))+" ";
			}
			return ret;
		}catch(IOException ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	private String getDisplayProperties(){
		Display dis=mActivity.getWindowManager().getDefaultDisplay();
		Point size=new Point();
		// getRealSize and getRealMetrics report the full display, including areas taken by system
		// bars.
		dis.getRealSize(size);
		String displayInfoString=getString(R.string.resolution)+": "+"x = "+size.x+" y = "+size.y+"\n"+
								getString(R.string.refresh_rate)+" = "+dis.getRefreshRate()+" Hz\n";
		DisplayMetrics metrics=new DisplayMetrics();
		dis.getRealMetrics(metrics);
		// xdpi and ydpi are physical pixels per inch along each axis.
		displayInfoString+="xdpi = "+metrics.xdpi+", ydpi = "+metrics.ydpi;
		return displayInfoString;
	}

	/**
	 * Keeps only the MemTotal and MemFree lines of /proc/meminfo, unchanged with their kB units.
	 * On IOException it returns whatever was gathered so far.
	 */
	private String getRAMDetails()
	{
		InputStream is=null;
		Process process=null;
		String[] commandArgs=new String[2];
		commandArgs[0]="/system/bin/cat";
		commandArgs[1]="/proc/meminfo";
		String ret="";
		try{
			process=new ProcessBuilder(commandArgs).start();
			is=process.getInputStream();
			BufferedReader br=new BufferedReader(new InputStreamReader(is));
			String line="";
			while ((line = br.readLine()) != null)
			{			 
				// Upper-casing with Locale.US keeps the match independent of the device locale,
				// for example Turkish dotted and dotless i.
				if(line.toUpperCase(Locale.US).contains("MEMTOTAL"))
				{
					ret+=line+"\n";
				}
				if(line.toUpperCase(Locale.US).contains("MEMFREE"))
				{
					ret+=line+"\n";
				}
			}
			process.destroy();
			is.close();
			return ret;
		}catch(IOException ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Hosts other than PeldeVik throw ClassCastException here.
		mActivity=(PeldeVik)activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// No signal callback is wanted once the fragment is detached.
		if (tel != null)
			tel.listen(myListener, PhoneStateListener.LISTEN_NONE);
		// The listener checks for null here before touching the UI.
		mActivity = null;  
	}
	
	/**
	 * One-shot listener that fills the communications section from the first signal-strength
	 * update.
	 */
	class MyPhoneStateListener extends PhoneStateListener
	{
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) 
		{
			super.onSignalStrengthsChanged(signalStrength);
			// Cancelled before the attach check, so no further callbacks come even if the fragment
			// is gone.
			tel.listen(myListener,PhoneStateListener.LISTEN_NONE);
			// A fragment already detached has no screen to fill.
			if (mActivity == null)
				return;
			// Converts GSM ASU to dBm as -113 + 2 × ASU, so 15 ASU gives -83 dBm.
			int dBm = -113+(2*signalStrength.getGsmSignalStrength());
			String netStrength=""+dBm+" dBm "+signalStrength.getGsmSignalStrength()+" asu";
			ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            
			String commsInfoString=getString(R.string.network_signal_strength)+": "+netStrength+"\n";
			WifiManager wifiManager = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
            commsInfoString+=getString(R.string.wifi_state)+": "+(wifiManager.isWifiEnabled()?getString(R.string.enabled):getString(R.string.disabled))+"\n";
            commsInfoString+=getString(R.string.wifi)+": "+(mWifi.isConnected()?getString(R.string.connected):getString(R.string.not_connected))+"\n";
            // The RSSI of the current Wi-Fi connection, in dBm.
            commsInfoString+=getString(R.string.wifi_signal_strength)+": "+wifiManager.getConnectionInfo().getRssi()+" dBm\n";
            
			commsInfo.setText(commsInfoString);
			// Invalidates the activity's root content view so the new text is redrawn.
			mActivity.findViewById(android.R.id.content).invalidate();
			}
    };
}
