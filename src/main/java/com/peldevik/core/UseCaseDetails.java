package com.peldevik.core;

/** 
 * This class hold the details of a use case such as its name
 * indicating whether enabled or disabled and its time slot
 *
 */
public class UseCaseDetails {
	public static final int ACTIVITY_LAUNCH = 1;
	public static final int INSTRUMENTATION_LAUNCH = 2; 

	public static int numUseCases = 0;
	
	public String useCaseName;
	public String shortDescription;
	public String detailedDescription;
	public String className;
	public String activityName;
	
	/**
	 * ACTIVITY_LAUNCH or INSTRUMENTATION_LAUNCH, or 0 if LaunchType matched neither.
	 */
	public int launchType;
	public int startDelaySecs = 0;
	public int endDelaySecs = 0;
	public int durationSecs = 0;
	public boolean useCaseEnabled = false;	
	public double scalingFactor = 0;
	public boolean needsWiFi = false;
	public boolean elastic = false;
	public int numParameters = 0;
	
	/**
	 * The XML parser never sets these battery fields; they keep these defaults until written
	 * elsewhere.
	 */
	public int preUseCaseBatteryLevel = -1;
	public int preUseCaseBatteryScale = -1;
	public double preUseCaseBatteryTemperature = 0;
	public double preUseCasebatteryVoltage = 0;

	public int postUseCaseBatteryLevel = -1;
	public int postUseCaseBatteryScale = -1;
	public double postUseCaseBatteryTemperature = 0;
	public double postUseCasebatteryVoltage = 0;
	
	/**
	 * Null when NumberParameters is zero or less.
	 */
	UseCaseParameter[] useCaseParameters;
}
