/*
 * Turns a finished battery-and-performance run, stored as text and XML files in a result folder,
 * into on-screen scores, two HTML reports and a Results.xml summary. onCreate rebuilds the folder
 * paths from the launching intent and reads TimeSpec for the network mode and iteration count. It
 * then either reloads the scores from an existing Results.xml or computes them fresh. The fresh
 * path reads Results.txt for workload status and error codes, groups TimeSpec rows into
 * iterations, and reads each iteration's mobilexprt_results.xml for a performance score. It drops
 * iterations whose runtime is out of range, then outliers by the 1.5×IQR rule, and takes medians
 * and a t-based interval. Many fields are shared state between these steps: XML fragments are
 * appended to by several methods and joined in onCreate, and useCaseDetailsList is cleared and
 * refilled by each TimeSpec pass.
 */
package com.peldevik.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldevik.PeldeVik;
import com.peldevik.R;
import com.peldevik.core.ReadConfigurationFromXML;
import com.peldevik.stats.StatsCollector;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Screen whose fields are filled in the order onCreate calls its helpers, so reordering those
 * calls changes which values reach the HTML and XML output.
 */
public class Results extends Activity {
	private String resultFolderName = null;
	/**
	 * These initializers only give defaults; getInputs reassigns resultFolderPath and every path
	 * derived from it from the intent extra before onCreate opens any file.
	 */
	private String resultFolderPath = Environment.getExternalStorageDirectory().toString() + "/Android/data/com.peldevik/" + resultFolderName;
	private String TimeSpecFilePath = resultFolderPath + "/TimeSpec.txt";
	private String resultsFilePath = resultFolderPath + "/Results.txt";
	private String resultsDetailedinHtmlFilePath = resultFolderPath + "/ResultsDetailed.html";
	private String useCaseDetailsinHtmlFilePath = resultFolderPath + "/UseCaseDetails.html";
	private String xmlFileName = resultFolderPath +"/Results.xml";
	/**
	 * An iteration's runtime is kept when it lies within 90% to 110% of the expected runtime, e.g.
	 * 3240 to 3960 seconds for an expected 3600.
	 */
	private static final double RUNTIME_LOW_THRESHOLD_FACTOR = 0.9;
	private static final double RUNTIME_HIGH_THRESHOLD_FACTOR = 1.1;
	/**
	 * Compared against the variation as a whole percentage of battery life, so 15 means more than
	 * 15% triggers the double-dagger warning.
	 */
	private static final double BATTERY_LIFE_VARIATION_THRESHOLD_RATIO = 15;

	/**
	 * Written with the fixed key "UseCaseName", so it holds just the most recent HTML row
	 * rendered.
	 */
	private LinkedHashMap<String,String> UseCaseDetails = new LinkedHashMap<String,String>();
	/**
	 * Maps each workload name from Results.txt to its raw status text, e.g. "complete" or
	 * "incomplete".
	 */
	private LinkedHashMap<String, String> UseCaseResultStatus = new LinkedHashMap<String, String>();
	/**
	 * Filled by initializeData with lowercase keys, matching the lowercasing done in
	 * getUseCaseResultStatus.
	 */
	private LinkedHashMap<String, String> ResultStatusAbstractList = new LinkedHashMap<String, String>();
	/**
	 * Raw TimeSpec rows with at least five comma fields in file order; row iterationLength*iter is
	 * the first row of iteration iter.
	 */
	List <String> useCaseDetailsList = new ArrayList<String>();
	private double performanceScore = 0;
	private double expectedBatteryLife = 0;
	private double batteryLifeVariation = 0;
	private String startTime = "";
	private String endTime = "";
	/**
	 * Rounded whole-number text of the level known at startup; setRunDetails replaces both levels
	 * with TimeSpec values as rows are read.
	 */
	private String BatteryLevelonStart = new DecimalFormat("#").format(FirstScreenFragment.batteryPercentage);
	private String BatteryLevelonEnd = new DecimalFormat("#").format(FirstScreenFragment.batteryPercentage);
	private int numberofscenarios = 0;
	private int iterationLength = 0;
	/**
	 * Starts from the configuration and is replaced by the "iterations=" line of TimeSpec if one
	 * is found.
	 */
	private int iterationsUserSelected = ReadConfigurationFromXML.iterations;
	/**
	 * The iteration and workload fragments are opened here and closed in onCreate before all three
	 * are joined into Results.xml.
	 */
	private String xmlSummaryData ="";
	private String xmlIterationData = "\n<iterations>";
	private String xmlWorkloadData = "\n<workloads>";
	String iterationSummaryErrorMsg = "";
	String TAG = "Results";
	/**
	 * Kept as "Airplane" when TimeSpec has no recognised mode line.
	 */
	private String networkMode = "Airplane";
	private String  batteryOptimizedStatus = "Battery optimization unknown";
	/**
	 * Starts true and is cleared by an incomplete workload in Results.txt, by a failed iteration
	 * summary, or by getUseCaseFailureStatus; once false it stays false.
	 */
	private boolean batteryTestPassed = true;
	/**
	 * parseMobileXPRTResults requires this value minus two, i.e. 5, iterations to survive the
	 * runtime filter.
	 */
	private int MINIMUM_ITERATIONS_REQUIRED = 7;
	/**
	 * Replaced by the device locale in onCreate before getInputs, which uses it to choose the HTML
	 * file names.
	 */
	private Locale locale = Locale.ENGLISH;
	/**
	 * Codes from "ERROR=" lines of Results.txt; the first entry picks the failure message.
	 */
	private List<Integer> errorCodesDuringRun = new ArrayList<Integer>();
	/* Version name and version code of the app.
	 */
	int versionCode = 0;
	/**
	 * Set as a side effect of generateResultsTitle; htmlHeader calls it during fresh generation,
	 * so these are filled before onCreate writes them into the XML.
	 */
	String versionName = null;
	/**
	 * Sorted set and map, so failed workloads appear alphabetically and a workload listed twice
	 * appears once, with its last reason.
	 */
	Set<String> failedUseCases = new TreeSet<String>();
	Map<String, String> failReason = new TreeMap<String, String>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Memory stats are taken here and again at the end so the two samples bracket the report
		// work.
		StatsCollector.getInstance().collectMemStats();
		System.out.println("inside results activity oncreate");
		setContentView(R.layout.results);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		locale = getResources().getConfiguration().locale;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int h = size.y;
		int w = size.x;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// Shrinks the usable height by half an inch of pixels, e.g. 200 px when ydpi is 400; the
		// view offsets below are fractions of this h.
		h = h - (int)(displayMetrics.ydpi * 0.5);
		System.out.println("inside results activity oncreate, h = " + h + " size.y = " + size.y);


		// Paths must be rebuilt from the intent before TimeSpec is read.
		// findNetworkModeAndIterations() also calls PeldeVik.parseXMLUseCases before the use
		// case list length is read on the next line.
		getInputs();
		findNetworkModeAndIterations();
		// Entries per iteration, from the configured count rather than the TimeSpec value, e.g. 70
		// parsed use cases over 7 iterations gives 10; integer division drops any remainder.
		iterationLength = PeldeVik.xprtblUseCaseList.length/ReadConfigurationFromXML.iterations;
		// Both Results.xml and the detailed HTML must exist to reuse a run; then only the scores
		// are read back and no report file is rewritten.
		if(new File(xmlFileName).exists() && new File(resultsDetailedinHtmlFilePath).exists()) {
			System.out.println("Results already generated before");
			readXMLResults(xmlFileName);	
		}else {
			// Must run before parsing so Results.txt statuses can map to Y/N in the workload
			// table.
			initializeData();
			// getRunDetailsandResultsSummary appends the battery and performance values into this
			// scores element before the version and mode fields are added below.
			xmlSummaryData = "<root>\n <scores>";
			String resultsDetailedinHTML = "";
			// htmlHeader calls generateResultsTitle, which sets versionName and versionCode used a
			// few lines below.
			resultsDetailedinHTML += htmlHeader();
			resultsDetailedinHTML += getRunDetailsandResultsSummary();
			resultsDetailedinHTML += htmlFooter();
			generateHTML(resultsDetailedinHTML);
			xmlSummaryData += "\t<VersionName>" + versionName + "</VersionName>"
					+ "\t<VersionCode>" + versionCode + "</VersionCode>"
					+ "\t<NetworkMode>" + networkMode + "</NetworkMode>"
					+ "\t<BatteryOptimization>" + batteryOptimizedStatus + "</BatteryOptimization>    "
					+ "<IterationsUserSelected>" + iterationsUserSelected + "</IterationsUserSelected>";
			xmlSummaryData += "\n</scores>";
			// startTime holds epoch seconds taken from TimeSpec by getUseCaseDetailsTableContent,
			// which ran inside the summary step above.
			xmlSummaryData += "<testStartTime>" + 
					returnDateTime(startTime) + "</testStartTime>";
			xmlSummaryData += getSystemInfo();
			xmlIterationData += "\n</iterations>";
			xmlWorkloadData += "\n</workloads>";
			xmlSummaryData += xmlIterationData + xmlWorkloadData;
			xmlSummaryData += "\n</root>";
			// The same re-indenter used for HTML formats the XML, one tag per line.
			writeTextToFile(reIndentXMLText(xmlSummaryData), xmlFileName);
		}

		TextView batteryScoreTextView = (TextView) findViewById(R.id.batteryScoreTextView);
		TextView batteryVariationTextView = (TextView) findViewById(R.id.batteryVariationTextView);
		TextView perfScoreTextView = (TextView) findViewById(R.id.perfScoreTextView);

		batteryScoreTextView.setTranslationY((float) (-h * 0.025));
		batteryVariationTextView.setTranslationY((float) (h * 0.014));
		perfScoreTextView.setY((float) (h * 0.76));
		batteryScoreTextView.setText(new DecimalFormat("#.#").format(expectedBatteryLife) + " " + getString(R.string.hours)); //Overall Battery Score
		batteryVariationTextView.setText("+/- " + new DecimalFormat("#.#").format(batteryLifeVariation)); //Battery life variation
		perfScoreTextView.setText(new DecimalFormat("#").format(performanceScore)); //Overall Perf Score

		// Zero stands for a score that could not be computed, so the screen shows N/A instead of
		// 0.
		if(expectedBatteryLife == 0) {
			batteryScoreTextView.setText("N/A");
		}
		if(performanceScore == 0) {
			perfScoreTextView.setText("N/A");
		}
		if(!batteryTestPassed) {
			System.out.println("batteryTestPassed false");
			// Html.fromHtml renders the small superscript dagger that points to the footnote set
			// on tvInfo below.
			batteryScoreTextView.setText(Html.fromHtml(batteryScoreTextView.getText().toString() + "<sup><small> " + "\u2020" + "</small></sup>")); 
		} 
		

		// Same ratio as in the summary, e.g. 1.8 hours of variation on 10 hours of life gives 18,
		// above 15; when both are zero, 0/0 is NaN and the int cast gives 0, so no marker.
		int percentVariation = (int)(batteryLifeVariation/expectedBatteryLife * 100);
		System.out.println("percentVariation " + percentVariation);
		boolean batteryLifeVariationTooHigh = ((percentVariation > BATTERY_LIFE_VARIATION_THRESHOLD_RATIO) ? true : false);
		if(batteryLifeVariationTooHigh) {
			System.out.println("batteryLifeVariationTooHigh");
			// The double dagger is appended after any dagger, so both markers can show together.
			batteryScoreTextView.setText(Html.fromHtml(batteryScoreTextView.getText().toString()  + "<sup><small> \u2021 </small></sup>"));
		}

		//Button is added from xml itself
		ImageButton result_details = (ImageButton) findViewById(R.id.result_details);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) result_details.getLayoutParams();
		// Buttons are sized from screen width, e.g. 54 by 216 px on a 1080 px wide screen.
		params.height = w/20;
		params.width = w/5;
		params.setMargins(0, 0, 0, (int) (h * 0.04));
		result_details.setScaleType(ImageView.ScaleType.FIT_XY);
		result_details.setLayoutParams(params);
		result_details.setBackgroundResource(R.drawable.view_details_button);
		result_details.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				openBrowser(new File(resultsDetailedinHtmlFilePath));

			}
		});

		ImageButton submit_details = (ImageButton) findViewById(R.id.submit_results);

		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) submit_details.getLayoutParams();
		params1.height = w/20;
		params1.width = w/5;
		params1.setMargins(0, 0, 0, (int) (h * 0.04));
		submit_details.setScaleType(ImageView.ScaleType.FIT_XY);
		submit_details.setLayoutParams(params1);
		submit_details.setBackgroundResource(R.drawable.view_details_button);

		// On a 1080 px screen the buttons start at 270 and 594 px; the first ends at 486, leaving
		// 108 px between them.
		result_details.setX((float)(1.25 * w /5.0)); //To increase gap between two buttons
		submit_details.setX((float)(2.75 * w /5.0)); 

		submit_details.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Results.this, ResultsSubmissionActivity.class);
				// The submission screen receives the Results.xml path, not the HTML report.
				intent.putExtra("RESULTS_FILE_PATH", xmlFileName);
				startActivity(intent);
			}
		});
		if(!batteryTestPassed || batteryLifeVariationTooHigh) {
			TextView tvInfo = (TextView) findViewById(R.id.tvInfo);
			tvInfo.setText("\u2020 Click view details for more information");
			// When both conditions hold, the double-dagger note replaces the dagger note, so one
			// footnote is shown.
			if(batteryLifeVariationTooHigh)
				tvInfo.setText("\u2021 Click view details for more information");
			tvInfo.setVisibility(View.VISIBLE);
		}
		String networkModeString = findNetworkModeDisplayText(networkMode); 
		TextView tvNetworkMode = (TextView) findViewById(R.id.tvNetworkMode);
		// The prefix is stripped before translation, so the lookup uses values such as "WiFi"
		// rather than "Network-WiFi".
		networkModeString = PeldeVik.getTranslationForResourceValue(networkModeString, Results.this);
		tvNetworkMode.setText(new SpannableString(networkModeString));
		tvNetworkMode.setTranslationY((float) (-h * 0.09));
		tvNetworkMode.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				(float) (h * 0.027));
		// Also refreshes versionName and versionCode on the reload path, where htmlHeader is not
		// called.
		setTitle(generateResultsTitle());
		System.out.println("end of results activity oncreate");
		StatsCollector.getInstance().collectMemStats();
		StatsCollector.getInstance().printMemStats();
		StatsCollector.getInstance().printErrorStats();
	}

	/**
	 * Removes the "Network-" prefix, e.g. "Network-WiFi" becomes "WiFi"; "Airplane" and "Unknown"
	 * pass through unchanged.
	 */
	public String findNetworkModeDisplayText(String networkModeString) {
		if(networkModeString.contains("Network-")) {
			String[] tokens = networkModeString.split("Network-");
			System.out.println("networkMode " + Arrays.toString(tokens));
			networkModeString = tokens[1];
		}
		return networkModeString;
	}
	
	/**
	 * Collects each run of digits as a number; the pattern has no decimal point, so "12.5 and 3"
	 * gives [12.0, 5.0, 3.0].
	 */
	public List<Double> getNumbers(String str) 
	{ 
		Pattern p1 = Pattern.compile("[0-9]+");
		Matcher m = p1.matcher(str);
		List <Double> nums = new ArrayList <Double>();
		while (m.find()) { 
			System.out.println("group 0 : " + m.group(0));
			nums.add(Double.parseDouble(m.group(0)));
		} 
		return nums;
	}
	
	/**
	 * Returns 0.0 for an empty list, where Collections.max would throw.
	 */
	public Double getMax(List <Double> nums) {
		double max = 0.0;
		if(nums.isEmpty())
			return max;
		return Collections.max(nums);
		
	}

	/**
	 * FileWriter replaces any existing content; an IOException is printed and the method returns
	 * normally.
	 */
	public void writeToFile(String message, String fileName) {
		Writer writer = null;

		try {
			File file = new File(fileName);
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(message);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		// The action-bar up arrow closes this screen, and the event is reported as handled.
		case android.R.id.home: finish(); break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Besides building the title, stores the package version fields; if the package lookup fails,
	 * the title is just the app name and the version fields keep their previous values.
	 */
	public String generateResultsTitle() {

		String title = "";

		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			String name = getString(R.string.app_name);
			title = name + " " + info.versionName + " | " + getString(R.string.tab_2);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			title = getString(R.string.app_name);
		}

		return title;
	}

	private void initializeData() {
		ResultStatusAbstractList.put("complete", "Y");
		ResultStatusAbstractList.put("incomplete", "N");
	}

	private void getInputs() {
		Intent intent = getIntent();
		// Every path below is rebuilt from this extra, so the field defaults are never used for
		// file access.
		resultFolderPath = intent.getStringExtra("RESULT_FOLDER_PATH");
		TimeSpecFilePath = resultFolderPath + "/TimeSpec.txt";
		resultsFilePath = resultFolderPath + "/Results.txt";
		resultsDetailedinHtmlFilePath = resultFolderPath + "/ResultsDetailed.html";
		useCaseDetailsinHtmlFilePath = resultFolderPath + "/UseCaseDetails.html";
		// For Simplified Chinese the two HTML names get the locale suffix, e.g.
		// ResultsDetailed.html becomes ResultsDetailed_zh_CN.html; the XML and text files keep
		// their names.
		if(locale.equals(Locale.SIMPLIFIED_CHINESE)) {
			System.out.println("locale simplified chinese");
			resultsDetailedinHtmlFilePath = resultsDetailedinHtmlFilePath.replace(".html","_" + locale + ".html");
			useCaseDetailsinHtmlFilePath = useCaseDetailsinHtmlFilePath.replace(".html","_" + locale + ".html");
		}
		xmlFileName = resultFolderPath +"/Results.xml";					
	}

	/**
	 * Opens body before the style block; htmlFooter closes body and html, so the two must wrap any
	 * content.
	 */
	private String htmlHeader() {
		String str="";
		str += "<html>";
		str += "<head>";
		str += "<meta charset=\"UTF-8\"/>";
		str += "<title>"+ generateResultsTitle() +" </title>";
		str += "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" />";
		str += "</head>";
		str += "<body>";
		str +="<style>body{font-size:20px}.usecasename{background-color:#3570AC; color:#FFFFFF; padding:4px; text-align:center;}table{table-layout:fixed}table tr td{border:2px solid SteelBlue ;text-align:center;}.tbl_header{background-color:#3570AC; color:#FFFFFF; padding:4px; font-size:25;}h1{color:#119; font-weight:bold;font-size:35px;}h2{color:SteelBlue; font-weight:bold;font-size:35px;}h3{color:#119; font-weight:bold;font-size:25px;}.batterydrop{font-size:30px;text-decoration:underline;}.rundetails{font-weight:bold;}.sp_subheader{background-color:#119; color:#FFFFFF; padding:4px;text-align:center;}.sp_left_header{background-color:#119; color:#FFFFFF; padding:4px;text-align:left;}td {font-size:25;font-weight:bold}.subscript {font-size:30;vertical-align:middle;}#sum table, #sum td, #sum th{font-size:25px;border:1px solid SteelBlue;text-align:left;}#sum th\t{background-color:#3570AC; color:white;}</style>";
		return str;
	}

	/**
	 * Order matters: Results.txt is parsed first so workload statuses and failures exist before
	 * TimeSpec rows are rendered, and scores are computed before being formatted. Any exception
	 * discards the whole summary, leaving the report as header and footer only.
	 */
	private String getRunDetailsandResultsSummary() {
		String content = "";
		//Summary
		StringBuilder summary = new StringBuilder();

		try {
			parseResultsFile();
			StringBuilder iterationSummary = new StringBuilder(); 
			// Fills iterationSummary with the per-iteration table and sets the score fields used
			// below.
			boolean summarySuccess = parseMobileXPRTResults(iterationSummary );
			batteryTestPassed &= summarySuccess;
			String xprtblUseCases = "";
			// Second TimeSpec pass; it clears and refills useCaseDetailsList and resets
			// xmlWorkloadData, so the workload XML is not doubled.
			xprtblUseCases = parseTimeSpec();
			xprtblUseCases = htmlHeader() + getHeader(getString(R.string.workload_details)) + xprtblUseCases + htmlFooter();
			xprtblUseCases = reIndentXMLText(xprtblUseCases);
			writeTextToFile(xprtblUseCases,useCaseDetailsinHtmlFilePath);
			summary.append(getHeader(getString(R.string.results_summary)));
			// Warns whenever the chosen iteration count differs from the full rundown count.
			if(iterationsUserSelected != PeldeVik.MAX_RUNDOWN_ITERATION_COUNT) {
				summary.append("<h3>&#9888; <font color=\"red\">" + getString(R.string.limited_iteration_results) + "</font></h3>");
			}
			int percentVariation = (int)(batteryLifeVariation/expectedBatteryLife * 100);
			if(percentVariation > BATTERY_LIFE_VARIATION_THRESHOLD_RATIO) {
				summary.append("<h3>&Dagger; <font color=\"red\">" + getString(R.string.battery_life_variation_is_too_high_msg) + "</font></h3>");
			}
			// Must come before the BatteryTestStatus line below, because this call can clear
			// batteryTestPassed.
			summary.append(getSubHeader(getUseCaseFailureStatus()));
			content += summary.toString();
			
			String batteryDrop = "<td class=\"tbl_header\">" + getString(R.string.results_total_battery_drop) +"<br>(" + getString(R.string.lower_is_better) + ")" + "</td><td>" + getBatteryDrop() + "</td>";
			String perfScore = "<td class=\"tbl_header\">" + getString(R.string.results_perf_score) + "<br>(" + getString(R.string.higher_is_better) + ")" +"</td><td>" + new DecimalFormat("#").format(performanceScore) + "</td>";
			String batteryLifeScore = "<td class=\"tbl_header\">" + getString(R.string.results_estimated_battery_life) + "<br>(" + getString(R.string.higher_is_better) + ")" + "</td><td>" + getBatteryLifeEstimate() + " +/- " +  new DecimalFormat("#").format(percentVariation) + "%" + "</td>";
			// Intended time is iterations times the bucket length in hours, e.g. 7 iterations of
			// 3600 s gives 7.0 hours.
			String duration = "<td class=\"tbl_header\">" + getString(R.string.results_intended_test_duration) + "</td><td>" + iterationsUserSelected * (PeldeVik.bucketDuration/3600.0) + " " + getString(R.string.hours) + " (" + iterationsUserSelected + " " + getString(R.string.iterations) + ")" + "</td>";
			Double hoursSpent = 0.0;
			try {
				// Both times are epoch seconds, e.g. a difference of 25200 gives 7.0 hours; a
				// parse failure leaves 0.
				hoursSpent = (Long.parseLong(endTime) - Long.parseLong(startTime))/3600.0;
			}catch (Exception e){
				e.printStackTrace();
			}
			String actualduration = "<td class=\"tbl_header\">" + getString(R.string.results_actual_test_duration) + "</td><td>" + new DecimalFormat("#.##").format(hoursSpent) + " " + getString(R.string.hours) + " (" + BatteryLevelonStart +"% to "+ BatteryLevelonEnd + "% battery)" + "</td>";
			// The local networkMode holds the HTML cell; this.networkMode is the raw mode field.
			String networkMode = "<td class=\"tbl_header\">" + getString(R.string.test_mode) + "</td><td>" + PeldeVik.getTranslationForResourceValue(findNetworkModeDisplayText(this.networkMode), this) + "</td>";
			System.out.println("batteryTestPassed = " + batteryTestPassed);
			xmlSummaryData += "\n<BatteryLife>" + expectedBatteryLife + "</BatteryLife>";
			xmlSummaryData += "\n<BatteryLifeVariation>" + batteryLifeVariation + "</BatteryLifeVariation>";
			xmlSummaryData += "\n<BatteryTestStatus>" + (batteryTestPassed?"passed":"failed")+ "</BatteryTestStatus>";
			xmlSummaryData += "\n<PerformanceScore>" + performanceScore + "</PerformanceScore>";
			content += "<table id=\"sum\" width=\"100%\">";
			content += "<tr>" + networkMode + "</tr>";
			content += "<tr>" + batteryLifeScore + "</tr>";
			content += "<tr>" + perfScore + "</tr>";
			content += "<tr>" + duration + "</tr>";
			content += "<tr>" + actualduration + "</tr>";
			content += "<tr>" + batteryDrop + "</tr>";
			content += "</table>";
			content += getHeader(getString(R.string.iteration_details));
			content += iterationSummary.toString();
			// Links the separate workload page written above by its absolute file path.
			content += "<a href=\"" + useCaseDetailsinHtmlFilePath + "\">" + "<h3><i>" + getString(R.string.workload_details) + "</i></h3></a>";


		} catch (Exception e) {
			System.out.println("exception " + e.getMessage());
			e.printStackTrace();
			content = "";
		}
		return content;
	}

	/**
	 * Builds "A, B (reason)" from the sorted failed workloads and marks the test failed when any
	 * exist. With no failed workloads but a failed test, it shows the known description of the
	 * first error code, or a rerun message. It returns an empty string when nothing failed.
	 */
	private String getUseCaseFailureStatus() {
		String failedUseCaseString = "";
		System.out.println("inside usecasefailurestatus " + UseCaseResultStatus.size());
		boolean firstItem = true;
		for(String useCase : failedUseCases) {
			if(!firstItem) {
				failedUseCaseString += ", ";
			}else {
				firstItem = false;
			}
			failedUseCaseString += useCase;
			if(failReason.containsKey(useCase)) {
				failedUseCaseString += " (" + failReason.get(useCase) +")";
			}
		}
		if(!failedUseCases.isEmpty()) {
			failedUseCaseString = "&dagger; <font color=\"red\">Failed workloads: " + failedUseCaseString + "</font>";
			batteryTestPassed = false;
		}else if(!batteryTestPassed){
			// An error code with no description gets the rerun message.
			if(!errorCodesDuringRun.isEmpty() && getDescriptionForErrorCode(errorCodesDuringRun.get(0)) != null) {
				int errorCode = errorCodesDuringRun.get(0);
				failedUseCaseString = "&dagger; <font color=\"red\">" + getDescriptionForErrorCode(errorCode) + "</font>";
			}else {
				failedUseCaseString = "&dagger; <font color=\"red\">Battery life test didn't complete, please rerun benchmark</font>";
			}
		}
		return failedUseCaseString;
	}
	/**
	 * Returns false, with a message in iterationSummaryErrorMsg, when no iterations were grouped
	 * or fewer than five survive the runtime filter; otherwise it sets performanceScore,
	 * expectedBatteryLife and batteryLifeVariation.
	 */
	private boolean  parseMobileXPRTResults(StringBuilder content) {
		// Re-reads the TimeSpec file, which refills useCaseDetailsList
		parseTimeSpec();
		
		content.append("<table width=\"100%\">");
		content.append("<tr>" + "<td class=\"tbl_header\" width=\"25%\">"+ getString(R.string.iteration) + "</td><td class=\"tbl_header\" width=\"25%\">"+ getString(R.string.start_battery_level) + "</td><td class=\"tbl_header\" width=\"25%\">"+ getString(R.string.end_battery_level) + "</td><td class=\"tbl_header\" width=\"25%\">"+ getString(R.string.performance_score) + "</td></tr>");
		Map<Integer, Double> perfScoreList = new HashMap<Integer, Double>();
		List <Double> perfScores = new ArrayList <Double>();
		List <Double> batteryUsedList = new ArrayList <Double>();
		List <Long> iterRuntimeList = new ArrayList <Long>();
		// Counts full iterations from the TimeSpec rows, e.g. 68 rows at 10 per iteration gives 6;
		// iterationLength must be above zero.
		int iterations =  useCaseDetailsList.size()/iterationLength;
		// Expected iteration runtime in seconds, compared with TimeSpec end minus start for each
		// iteration.
		Long expectedRuntime = (long) (PeldeVik.bucketDuration) * PeldeVik.numBuckets;

		String mobilexprt_results = "";
		String runStartTime = "";
		String runEndTime = "";
		for(int iter=0;iter<iterations ; iter++) {
			// Each iteration's results sit in a subfolder named by its zero-based index.
			mobilexprt_results =  resultFolderPath + "/" + iter + "/mobilexprt_results.xml";
			//Reading XML

			File xml = new File(mobilexprt_results);
			// Iterations without a results file get no table row and no runtime or battery entry,
			// so the three lists below hold only iterations that have a file.
			if (xml.exists()) {
				System.out.println("Reading " + mobilexprt_results);
				// A file that holds no readable score counts as 0.
				perfScoreList.put(iter, 0.0);
				try {

					URL url = new URL("file://" + xml.getAbsolutePath());
					DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();	        			
					DocumentBuilder builder = builderFactory.newDocumentBuilder();
					Document doc = builder.parse(new InputSource(url.openStream()));

					doc.getDocumentElement().normalize();


					NodeList test_nodes = doc.getElementsByTagName("test");

					//Test list NODE
					for (int count = 0; count < test_nodes.getLength(); count++) {
						Element test_node_element = (Element) test_nodes.item(count);
						//Test NAME
						Node test_nd = test_node_element.getElementsByTagName("name").item(0);

						String testName = test_nd.getTextContent().trim();

						// The name match ignores case; if several tests share this name, the last
						// score wins.
						if (testName.equalsIgnoreCase("performance tests")) {


							//Test SCORE
							Node test_score_nd = test_node_element.getElementsByTagName("score").item(0);
							String test_score_string = test_score_nd.getTextContent();

							double  test_score = Double.parseDouble(test_score_string);
							perfScoreList.put(iter, test_score);
						}
					}



				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// One score per iteration keeps perfScores index-aligned with iterRuntimeList and
				// batteryUsedList. The loop below pairs the three lists by index.
				perfScores.add(perfScoreList.get(iter));


			//Get the first and last lines of timespec for the battery levels and times of that iteration 
			System.out.println("useCaseDetailsList.size " + useCaseDetailsList.size() + " iterations " + iterations  +  " iterationLength " + iterationLength);
			// TimeSpec row fields are name, start seconds, end seconds, start battery, end
			// battery; with length 10, iteration 2 spans rows 20 to 29.
			String line = useCaseDetailsList.get(iterationLength*iter);

			String[] iterStartLineContents = line.split(",");
			String iterStartBatteryLevel = iterStartLineContents[3];
			String iterStartTime = iterStartLineContents[1];
			if(iter==0) 
				runStartTime = iterStartLineContents[1];

			String[] iterEndLineContents = useCaseDetailsList.get(iterationLength*iter + iterationLength - 1).split(",");
			String iterEndBatteryLevel = iterEndLineContents[4];
			String iterEndTime = iterEndLineContents[2];
			if(iter==iterations-1) 
				runEndTime = iterEndLineContents[2];
			// Battery percent used in the iteration, e.g. 95 - 88 = 7.
			batteryUsedList.add(Double.parseDouble(iterStartBatteryLevel) - Double.parseDouble(iterEndBatteryLevel));
			iterRuntimeList.add(Long.parseLong(iterEndTime) - Long.parseLong(iterStartTime));

			System.out.println("useCaseDetailsList.size " + useCaseDetailsList.size() + " iterations " + iterations  +  " iterationLength " + iterationLength);
			System.out.println("iter " + iter + " iterStartTime " + iterStartTime + " iterStartBatteryLevel " + iterStartBatteryLevel + " iterEndTime " + iterEndTime + " iterEndBatteryLevel " + iterEndBatteryLevel );

			content.append("<tr >"
					+ "<td class=\"iteration\"> " + (iter+1) + "</td>" 
					+ "<td class=\"batterystartlevel\"> " + iterStartBatteryLevel+ "</td>" 
					+ "<td class=\"batteryendlevel\"> " +  iterEndBatteryLevel + "</td>" 
					+ "<td class=\"perfScore\"> " + new DecimalFormat("#").format(perfScoreList.get(iter)) + "</td>"
					+ "</tr>");
			xmlIterationData += "\n<iteration><iter>" + (iter+1) + "</iter>"
					+ "<batterystartlevel>" + iterStartBatteryLevel + "</batterystartlevel>" 
					+ "<batteryendlevel>" + iterEndBatteryLevel + "</batteryendlevel>" 
					+ "<perfScore>" + new DecimalFormat("#").format(perfScoreList.get(iter)) + "</perfScore></iteration>" ;
			}
		}
		content.append("</table>");
		System.out.println(content.toString());

		System.out.println("PeldeVik.numBuckets " + PeldeVik.numBuckets);
		List <Double> batteryUsedListAfterRefining = new ArrayList <Double>();
		List <Long> iterRuntimeListAfterRefining = new ArrayList <Long>();
		List <Double> perfScoreListAfterRefining = new ArrayList <Double>();
		// Checked after the loop because with zero iterations the loop body never ran and the
		// lists are empty.
		if(iterations == 0) {
			iterationSummaryErrorMsg = "No successful iterations";
			Log.e(TAG,iterationSummaryErrorMsg);
			return false;
		}
		System.out.println("runEndTime " + returnDateTime(runEndTime) + " runStartTime " + returnDateTime(runStartTime));
		Long totalRuntimeAfterOutliers = 0L;
		Double totalBatteryUsedAfterOutliers = 0.0;
		for(int i=0; i< iterRuntimeList.size(); i++) {
			Long runtime = iterRuntimeList.get(i);
			Double perfScore = perfScores.get(i);
			// The checks are strict less-than and greater-than, so runtimes exactly at 90% or 110%
			// of the expected value are kept.
			if(runtime < expectedRuntime*RUNTIME_LOW_THRESHOLD_FACTOR || runtime > expectedRuntime*RUNTIME_HIGH_THRESHOLD_FACTOR) {
				Log.e("PeldeVik", "Discarding iteration " + i + " Runtime (" + runtime + ")" + " too high or too low than expected " + expectedRuntime);
				continue;
			}else {
				Log.e("PeldeVik","Iteration " + i + " Runtime (" + runtime + ")" + " is within range");
			}
			totalRuntimeAfterOutliers +=  iterRuntimeList.get(i);
			totalBatteryUsedAfterOutliers += batteryUsedList.get(i);
			iterRuntimeListAfterRefining.add(iterRuntimeList.get(i));
			batteryUsedListAfterRefining.add(batteryUsedList.get(i));
			perfScoreListAfterRefining.add(perfScore);
		}
		// The size-zero test is already covered by the minimum of five.
		if(batteryUsedListAfterRefining.size() == 0 || batteryUsedListAfterRefining.size() < MINIMUM_ITERATIONS_REQUIRED-2) {
			iterationSummaryErrorMsg = "At least " + (MINIMUM_ITERATIONS_REQUIRED-2) + " iterations are required, currently there are " + batteryUsedListAfterRefining.size() + " successful iterations";
			Log.e(TAG, iterationSummaryErrorMsg);
			return false;
		}
		System.out.println("perfScoreListAfterRefining : " + perfScoreListAfterRefining.toString());
		// Outlier removal and median apply to scores of iterations that passed the runtime filter.
		perfScoreListAfterRefining = refineListForOutliers(perfScoreListAfterRefining);
		this.performanceScore = findMedian(perfScoreListAfterRefining);
		System.out.println("batteryScoreListAfterRefining : " + batteryUsedListAfterRefining.toString());
		System.out.println("iterRuntimeListAfterRefining : " + iterRuntimeListAfterRefining.toString());
		System.out.println("perfScoreListAfterRefining : " + perfScoreListAfterRefining.toString());
		System.out.println("totalRuntimeAfterOutliers " +  totalRuntimeAfterOutliers);
		Double hoursSpent = totalRuntimeAfterOutliers/3600.0;
		System.out.println("hoursSpent " + hoursSpent);
		System.out.println("batteryUsed " + totalBatteryUsedAfterOutliers);
		if(totalBatteryUsedAfterOutliers != 0) {
			// Life in hours equals hours run per percent used times 100, e.g. 7 hours using 56%
			// gives 12.5 hours. The total uses all kept iterations, while the variation uses the
			// IQR-refined battery list.
			expectedBatteryLife = (double)hoursSpent/totalBatteryUsedAfterOutliers*100;
			batteryLifeVariation = findBatteryLifeVariation(refineListForOutliers(batteryUsedListAfterRefining));
		}else {
			this.expectedBatteryLife = 0;
			this.batteryLifeVariation = 0;
		}
		System.out.println("expected battery life " + expectedBatteryLife + " variation: " + batteryLifeVariation);
		return true;

	}
	
	/**
	 * Sorts the caller's list in place. Quartiles are medians of the lower and upper halves,
	 * leaving out the middle value for odd sizes. For [10,11,12,13,14,40], Q1 is 11 and Q3 is 14,
	 * so the fences are 6.5 and 18.5 and 40 is dropped. Lists of size 0 or 1 are returned as
	 * given.
	 */
	private List<Double> refineListForOutliers(List<Double> inputList){
		if(inputList.size()<=1) {
			return inputList;
		}
		List<Double> outputList = new ArrayList<Double>();
		Collections.sort(inputList);
		Double median = findMedian(inputList);
		List<Double> firstHalf = new ArrayList<Double>();
		List<Double> secondHalf = new ArrayList<Double>();
		for(int i=0; i< inputList.size()/2; i++)
			firstHalf.add(inputList.get(i));
		int j=0;
		if(inputList.size()%2 == 0)
			j = inputList.size()/2;
		else 
			j = inputList.size()/2 + 1;
		for(; j < inputList.size(); j++)
			secondHalf.add(inputList.get(j));
		Double firstHalfMedian = findMedian(firstHalf);
		Double secondHalfMedian = findMedian(secondHalf);

		// 1.5 times the interquartile range
		Double iqr = 1.5*(secondHalfMedian - firstHalfMedian);
		double lowerFence = firstHalfMedian - iqr;
		double upperFence = secondHalfMedian + iqr;
		System.out.println("Q1 = " + firstHalfMedian + " Q3 = " + secondHalfMedian + " lq = " + lowerFence + " hq = " + upperFence + " median = " + median);
		for(double d: inputList) {
			if(d < lowerFence || d > upperFence) {
				System.out.println("discarding " + d);
				continue;
			}
			outputList.add(d);
		}
		return outputList;
	}
	
	private double findConfidenceIntervalDelta(List<Double> iterCollection) {
		double T[] = {0.0,12.706,4.303,3.182,2.776,2.571,2.447,2.365,2.306,2.262,2.228,2.201,2.179,2.160,2.145,2.131,2.120,2.110,2.101,2.093,2.086,2.080,2.074,2.069,2.064,2.060,2.056,2.052,2.048,2.045,2.042}; //Two-sided 95% Student's t values by degrees of freedom
		double m = average(iterCollection);
		double stdDev = stdDeviation(iterCollection);
		double t;
		// Index size-1 is the degrees of freedom; a single value picks 0.0 and gives delta 0, and
		// more than 31 values reuse the last entry.
		if(iterCollection.size() >= 1 && iterCollection.size() <= T.length) {
			t = T[iterCollection.size()-1];
		}else {
			t = T[T.length-1];
		}
		// Half-width of the interval, e.g. five values with standard deviation 1 give 2.776/√5 ≈
		// 1.24.
		double delta = t * stdDev/Math.sqrt(iterCollection.size());
		System.out.println("delta = " + delta +  " mean = " + m + " stdDev = " + stdDev + " t = " + t );
		return delta;
	}

	private double findBatteryLifeVariation(List<Double> batteryUsedCollection) {
		double delta = findConfidenceIntervalDelta(batteryUsedCollection);
		double m = average(batteryUsedCollection);
		// Scales the battery-used interval into hours of life, e.g. a 3600 s bucket, delta 0.5 and
		// mean 8 give 100·1·0.5/64 ≈ 0.78 hours.
		return 100*(PeldeVik.bucketDuration/3600.0)*delta/(m*m);
	}

	/**
	 * Sorts the given list in place and needs at least one element; even sizes average the two
	 * middle values, e.g. [2,4,6,8] gives 5.
	 */
	private double findMedian(List<Double> m) {
		Collections.sort(m);
		double median;
		if (m.size() % 2 == 0)
			median = (m.get(m.size()/2 - 1) + m.get(m.size()/2)) / 2.0;
		else
			median = m.get(m.size()/2);
		return median;
	}

	private double stdDeviation(List<Double> m) {
		double m1 = average(m);
		double sum = 0;
		for(int i=0; i<m.size(); i++) {
			sum += Math.pow(m.get(i) - m1,2);
		}
		// Divides by n, not n-1, so this is the population standard deviation.
		double stdDev = Math.sqrt(sum/m.size());
		return stdDev;
	}

	private double average(List<Double> m) {
		double sum = 0;
		for(int i=0;i<m.size();i++){
			sum+=m.get(i);
		}
		// An empty list gives 0.0/0, which is NaN for doubles rather than an exception.
		return sum/m.size();
	}

	private String getBatteryDrop() {

		try {
			// Both levels must be whole numbers once any % is removed, e.g. "95" and "40" give
			// "55%"; a value such as "95.5" fails to parse and gives "0%".
			int startval = Integer.parseInt(BatteryLevelonStart.replace("%","").trim());
			int endval = Integer.parseInt(BatteryLevelonEnd.replace("%","").trim());
			int resultval =  startval - endval;
			return String.valueOf(resultval) + "%";
		} catch (Exception e) {
			e.printStackTrace();
			return "0%";
		}

	}
	private String getBatteryLifeEstimate() {

		return new DecimalFormat("#.#").format(expectedBatteryLife) + " " + getString(R.string.hours);

	}
	private void parseResultsFile() {
		System.out.println("parsing " + resultsFilePath);
		File file = new File(resultsFilePath);
		BufferedReader br;
		try {
			// A missing Results.txt throws FileNotFoundException, an IOException, which is
			// ignored, so the status maps and failure list stay empty.
			br = new BufferedReader(new FileReader(file));
			convertResultDataToList(br);
			br.close();
		} catch (IOException e) {
		}
	}
	/**
	 * Returns the workload table HTML; if reading fails, the table header is returned alone.
	 */
	private String parseTimeSpec() {
		System.out.println("parsing timespec file");
		String str = "";
		try { 
			str = "";

			str += getUseCaseDetailTableHeader();
			str += getUseCaseDetailsTableContent();
			
			str += "</table>";
		} catch (IOException e) {
		}
		return str;
	}

	private String getHeader(String text) {
		return "<h2>" + text + "</h2>";
	}
	private String getSubHeader(String text) {
		return "<h3>" + text + "</h3>";
	}
	/**
	 * Stops after two recognised lines, a mode line and an iterations line, or at end of file; a
	 * "Battery " line after both is not read. A mode line also loads the use-case list for
	 * airplane or network mode, which onCreate then uses to compute iterationLength.
	 */
	private String findNetworkModeAndIterations() {
		File TimeSpec_file = new File(TimeSpecFilePath);
		useCaseDetailsList.clear();
		if (TimeSpec_file.exists()) {
			BufferedReader buf_reader;
			try {
				buf_reader = new BufferedReader(new FileReader(TimeSpec_file));
				String line = "";
				int cnt=0;
				while( (line = buf_reader.readLine()) != null && cnt!=2 ) {
					if (line.trim().contains("Battery ")) {
						System.out.println("battery optimization status");
						batteryOptimizedStatus = line.trim();
					}
					
					if(line.trim().equalsIgnoreCase("Airplane") || line.trim().equalsIgnoreCase("Network-WiFi") || line.trim().equalsIgnoreCase("Network-Cellular")
							|| line.trim().equalsIgnoreCase("Unknown")) {
						System.out.println("network mode");
						networkMode = line.trim();
						PeldeVik.parseXMLUseCases(networkMode.equalsIgnoreCase("Airplane")?true:false);
						cnt++;
					}
					if(line.trim().contains("iterations=")) {
						String iterationString = line.trim();
						System.out.println("extracting iterations from timespec ");
						iterationsUserSelected = Integer.parseInt(iterationString.replace("iterations=", "").trim());
						cnt++;
					}					
				}
				buf_reader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return networkMode;
	}
	/**
	 * Besides returning table rows, refills useCaseDetailsList, rebuilds xmlWorkloadData through
	 * convertTimeSpectoHTML, and takes startTime from the first non-empty line that has no comma.
	 */
	private String getUseCaseDetailsTableContent() throws IOException {
		File TimeSpec_file = new File(TimeSpecFilePath);
		String records = "";
		useCaseDetailsList.clear();
		// refilled with the rows below, as useCaseDetailsList is
		xmlWorkloadData = "\n<workloads>";
		List <String> useCaseList = new ArrayList<String>();
		if (TimeSpec_file.exists()) {

			BufferedReader buf_reader;

			buf_reader = new BufferedReader(new FileReader(TimeSpec_file));

			String line = "";
			boolean firstLine = true;
			int cnt = 0; 

			while ((line = buf_reader.readLine()) != null) {

				if (line.contains(",")) {
					String[] linecontents = line.split(",");


					// Rows with a comma but fewer than five fields are neither stored nor
					// rendered, since convertTimeSpectoList returns an empty string for them.
					if(linecontents.length>=5) {
						useCaseDetailsList.add(line);
						useCaseList.add(linecontents[0].trim());
						cnt++;
					}
					records += convertTimeSpectoList(linecontents);
					// Adds a dark separator row after every full iteration, e.g. after rows 10,
					// 20, 30 when iterationLength is 10.
					if(cnt % iterationLength == 0 && linecontents.length>=5)
					records += "<tr bgcolor=\"#000000\"> <td class=\"usecasename\">  </td><td class=\"starttime\">  </td><td class=\"endtime\">  </td><td class=\"batterystartlevel\"> %</td><td class=\"batteryendlevel\"> </td></tr>";
				} else if (firstLine && !line.isEmpty()) {

					firstLine = false;

					startTime = line.trim();

				}
			}

			buf_reader.close();

		}
		return records;
	}

	private String convertTimeSpectoList(String[] linecontents) {

		String record = "";

		String resultstatus = "N";

		if (linecontents.length >= 5) {

				String scenario = linecontents[0];
				resultstatus = getUseCaseResultStatus(scenario);
				record = convertTimeSpectoHTML(linecontents, scenario, resultstatus);
				// Each row overwrites the same key, so the map ends up holding the last record.
				UseCaseDetails.put("UseCaseName", record);
		}

		return record;

	}

	/**
	 * A workload absent from Results.txt gives "N"; a status other than complete or incomplete
	 * finds no map entry and gives null.
	 */
	private String getUseCaseResultStatus(String scenario) {
		String resultstatus = "N";
		String scenario_resultstatus = "";

		if (UseCaseResultStatus.containsKey(scenario)) {
			scenario_resultstatus = UseCaseResultStatus.get(scenario);
			resultstatus = ResultStatusAbstractList.get(scenario_resultstatus.trim().toLowerCase());
		}

		return resultstatus;
	}

	private String convertTimeSpectoHTML(String[] linecontents, String scenario, String resultstatus) {
		String record;

		// Times are rendered as HH:mm:ss in the device time zone, or null when the field is not a
		// number.
		String starttime = returnTime(linecontents[1]);
		String endtime = returnTime(linecontents[2]);
		// Called once per rendered row, so the run's end time and end battery follow the latest
		// row.
		setRunDetails(linecontents);
		record = "<tr> <td class=\"usecasename\"> " + PeldeVik.getTranslationForResourceValue(scenario, Results.this) + "</td>" + "<td class=\"starttime\"> " + starttime + "</td>" + "<td class=\"endtime\"> " + endtime + "</td>" + "<td class=\"batterystartlevel\"> " + linecontents[3] + "%</td>" + "<td class=\"batteryendlevel\"> " + linecontents[4] + "%</td></tr>";
		xmlWorkloadData += "\n<usecase><usecasename>" + scenario  + "</usecasename><starttime>" 
						+ starttime + "</starttime><endtime>" 
						+ endtime + "</endtime><batterystartlevel>" 
						+ linecontents[3] + "</batterystartlevel><batteryendlevel>" 
						+ linecontents[4] + "</batteryendlevel></usecase>" ;
		return record;
	}

	private String getUseCaseDetailTableHeader() {
		String str = "";

		str += "<table><tr>"
				+ "<td class=\"tbl_header\" width=\"25%\">" + getString(R.string.workload) + "</td>"
				+ "<td class=\"tbl_header\" width=\"15%\">" + getString(R.string.start_time) + "</td>"
				+ "<td class=\"tbl_header\" width=\"15%\">"+ getString(R.string.end_time) + "</td>"
				+ "<td class=\"tbl_header\" width=\"15%\">" + getString(R.string.start_battery_level) + "</td>"
				+ "<td class=\"tbl_header\" width=\"15%\">" + getString(R.string.end_battery_level) + "</td>" + "</tr>";

		return str;
	}

	/**
	 * Status lines look like name,status[,reason]; an "incomplete" status records the workload,
	 * its optional reason, and a failed test. "ERROR=" lines add the number after the first '=',
	 * e.g. "ERROR=3" adds 3; such a line has no comma and is skipped by the status branch.
	 */
	private void convertResultDataToList(BufferedReader buf_reader)
			throws IOException {

		String line = "";

		while ((line = buf_reader.readLine()) != null) {

			String[] linecontents = line.split(",");

			if (linecontents.length >= 2) {
				UseCaseResultStatus.put(linecontents[0], linecontents[1]);
				if(linecontents[1].equalsIgnoreCase("incomplete")) {
					failedUseCases.add(linecontents[0]);
					if(linecontents.length > 2)
						failReason.put(linecontents[0], linecontents[2]);
					batteryTestPassed = false;
				}
			}
			if(line.contains("ERROR=")) {
				String error = line.substring(line.indexOf("=")+1);
				System.out.println("errorCode " + error);
				int errorCode = Integer.parseInt(error.trim());
				errorCodesDuringRun.add(errorCode);
			}
		}
	}
	/**
	 * Only the charger-connected code has a description; any other code returns null, which
	 * selects the rerun message.
	 */
	private String getDescriptionForErrorCode(int errorCode) {
		if(errorCode == PeldeVik.ERROR_CHARGER_CONNECTED) {
			return getString(R.string.device_was_connected_to_power_message);
		}
		return null;
	}
	private void setRunDetails(String[] linecontent) {
		// The counter is never reset, so the start level comes from the very first row read, even
		// across repeated TimeSpec passes.
		if (numberofscenarios == 0) {
			BatteryLevelonStart = linecontent[3];

		}
		// Empty end fields keep the previous value, so the last non-empty end time and level win.
		if (!linecontent[2].isEmpty()) {
			endTime = linecontent[2];
		}
		if (!linecontent[4].isEmpty()) {
			BatteryLevelonEnd = linecontent[4];
		}

		numberofscenarios++;
	}
	/**
	 * Creates the file if needed, then FileWriter overwrites any existing content.
	 */
	private void writeTextToFile(String message, String fileToSave) {
		Writer writer = null;
		File file = new File(fileToSave);
		try {
			file.createNewFile();
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(message);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads back the four scores written by a previous fresh run. Missing BatteryLife or
	 * BatteryTestStatus returns early, leaving later fields at their defaults, e.g. the
	 * performance score stays 0 and shows N/A. A non-numeric value resets all three numbers to
	 * zero.
	 */
	private void readXMLResults(String filepath) {
		try {
			URL url = new URL("file://" + filepath);
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();            
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(new InputSource(url.openStream()));

			doc.getDocumentElement().normalize();

			NodeList batterylife_nodes = doc.getElementsByTagName("BatteryLife");
			if(batterylife_nodes.getLength() == 0) {
				return;
			}
			expectedBatteryLife = Double.parseDouble(batterylife_nodes.item(0).getTextContent());

			//Reading battery life variation
			NodeList batterylife_variation_nodes = doc.getElementsByTagName("BatteryLifeVariation");
			this.batteryLifeVariation = Double.parseDouble(batterylife_variation_nodes.item(0).getTextContent());

			//Reading battery status
			NodeList batteryStatus_nodes = doc.getElementsByTagName("BatteryTestStatus");

			if(batteryStatus_nodes.getLength() == 0) {
				return;
			}

			batteryTestPassed = batteryStatus_nodes.item(0).getTextContent().equalsIgnoreCase("passed")?true:false;


			//Reading perf score
			NodeList perfscore_nodes = doc.getElementsByTagName("PerformanceScore");
			this.performanceScore = Double.parseDouble(perfscore_nodes.item(0).getTextContent());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e){
			expectedBatteryLife = 0.0;
			batteryLifeVariation = 0.0;
			performanceScore = 0.0;
			System.out.println("Catch NumberFormatException");
			e.printStackTrace();
		}
	}

	/**
	 * Removes whitespace between tags, then copies characters and starts a new line at each "><",
	 * indented two spaces per open level. Tracing "<a><b>x</b></a>" gives "<a>", then "  <b>x</b>"
	 * on the next line, then "</a>". The last four characters are copied after the loop unchecked;
	 * input shorter than four characters throws and falls back to the stripped text.
	 */
	private String reIndentXMLText(String xmlText) {
		StringBuilder sb = new StringBuilder();
		String xmlStr = xmlText.replaceAll(">[\\s\\t\\n]*<", "><");
		int i = 0, depth = 0, indent = 0;
		try {
			for(i = 0; i < xmlStr.length()-4; i++) {
				sb.append(xmlStr.charAt(i));
				// A "<br>" tag opens no element, so it is copied without raising the depth.
				if(xmlStr.substring(i,i+4).equalsIgnoreCase("<br>")) {
					continue;
				}
				if(xmlStr.charAt(i) == '<' && xmlStr.charAt(i+1) != '/') {
					depth++;
				}
				// Depth drops at a self-closing "/>" or when a closing tag starts next, so the
				// closing line is indented one level less.
				if(xmlStr.substring(i, i+2).equals("/>") || xmlStr.substring(i+1, i+3).equals("</")) {
					depth--;
				}
				if(xmlStr.charAt(i) == '>' && xmlStr.charAt(i+1) == '<') {
					sb.append("\n");
					if(depth > 0) {
						indent = depth * 2;
						char[] ch = new char[indent];
						Arrays.fill(ch, ' ');
						sb.append(ch);
					}
				}
			}
			sb.append(xmlStr.substring(xmlStr.length()-4));
		} catch(Exception e) {
			System.out.println("error in parsing html string");
			e.printStackTrace();
			sb = new StringBuilder(xmlStr);
		}
		return sb.toString();
	} //End of reIndentXMLText

	private void generateHTML(String htmlString) {
		htmlString = reIndentXMLText(htmlString);

		File resultFile= new File(resultsDetailedinHtmlFilePath);

		try {

			resultFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(resultFile);

			// getBytes uses the platform default charset, while htmlHeader declares UTF-8 in the
			// page.
			fOut.write(htmlString.getBytes());
			fOut.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	} //End of generateHTML

	private void openBrowser(File resultFile) {
		Intent browserIntent = new Intent(this, ResultsWebView.class);
		browserIntent.putExtra("fileUrl", "file://" + resultFile.getAbsolutePath());
		startActivity(browserIntent);
	} //End of openBrowser

	/**
	 * Takes epoch seconds as text and formats them in the default time zone, e.g. "3600" gives
	 * 01:00:00 in UTC; any failure returns null.
	 */
	public String returnTime(String seconds) {
		String Time = "";

		try{
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

			Calendar cal = Calendar.getInstance();
			String s = seconds.trim();
			cal.setTimeInMillis( Long.parseLong(s)*1000);

			Time = dateFormat.format(cal.getTime());
		}catch(Exception e){
			Log.i("TimeError", e.toString());
			Time = null;
		}
		return Time;
	}

	/**
	 * Same as returnTime but with the date appended, in the pattern HH:mm:ss MM-dd-yyyy.
	 */
	public String returnDateTime(String seconds) {
		String Time = null;

		try{
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss MM-dd-yyyy");

			Calendar cal = Calendar.getInstance();
			String str = seconds.trim();
			cal.setTimeInMillis( Long.parseLong(str)*1000);

			Time = dateFormat.format(cal.getTime());

		}catch(Exception e){
			Log.e("DateTimeError", e.toString());
			Time = null;
		}
		return Time;
	}


	private String convertSystemPropertiesSubheadertoHtml(String sp_sub_header) {
		String record = "";

		// Removes every hyphen from the subheader text, e.g. "--CPU--" becomes "CPU".
		record  = "<tr><td colspan=\"2\" class=\"sp_subheader\">" + sp_sub_header.replace("-", "") + "</td></tr>";

		return record;
	}

	private String convertSystemPropertiestoHtml(String[] sp_set) {
		String record = "";

		// The array must have at least two entries: a name and a value.
		record = "<tr><td class=\"sp_left_header\">" + sp_set[0].trim() + "</td><td>" + sp_set[1].trim() + "</td></tr>";

		return record;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	private String getSystemInfo() {
		String collectorString = "";
		int h,w;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// getRealSize includes system bar areas, unlike the getSize call in onCreate, so the
		// recorded resolution is the full panel size.
		display.getRealSize(size);
		h = size.y;
		w = size.x;
		collectorString = "\n<systeminfo>";
		collectorString += "\n<Manufacturer>" 
				+ Build.MANUFACTURER
				+ "</Manufacturer>";
		collectorString += "\n<Model>" + Build.MODEL + "</Model>";
		
		collectorString += "\n<DisplayResolution>" + w + " x " + h + "</DisplayResolution>";
		
		collectorString += "\n<CpuFrequency>" + getCpuFrequency() + "</CpuFrequency>";
		
		collectorString += "\n<AvailableFrequencies>" + getAvailableFrequencies() + "</AvailableFrequencies>";
		
		collectorString += "\n<Cpus>" + Integer.toString(getNumProcessors()) + "</Cpus>";
		
		collectorString +="\n<BuildID>"
						+Build.ID +
						"</BuildID>";

		collectorString +="\n<LinuxKernel>"
						+ System.getProperty("os.version") +
						"</LinuxKernel>";
		
		collectorString +="\n<OSVersion>"
						+Build.VERSION.RELEASE+
						"</OSVersion>";
		
		collectorString += "\n<Ram>" +
						getRAMSize() +
						"</Ram>";
		collectorString += "\n<Storage>" +
				getStorageDetails() +
				"</Storage>";
		collectorString += "\n<Brightness>" +
				getBrightness() +
				"</Brightness>";
		collectorString += "\n<Volume>" +
				getVolume() +
				"</Volume>";
		collectorString += "\n</systeminfo>\n";
		return collectorString;
	}
	private int getVolume() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Reports the current music-stream volume index, not a percentage.
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return currentVolume;
	}

	private int getBrightness() {
		int currentBrightness = 0;
		try {
			// Raw brightness setting value; if the setting is missing, 0 is reported.
			currentBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return currentBrightness;
	}

	private double getCpuFrequency() {
		double cpuFreq = 0;

		try {
			//Read frequency
			String[] cpuStats = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };
			ProcessBuilder pb = new ProcessBuilder(cpuStats);
			Process process = pb.start();
			InputStream is = process.getInputStream();
			byte[] buffer = new byte[1024];
			int length = is.read(buffer);
			String result = "0";

			if (length != -1) {
				// The whole 1024-byte buffer is converted; the trailing zero characters are
				// removed because parseDouble trims characters up to space.
				result = new String(buffer);
			}

			process.destroy();//Destroy process
			is.close();//Close stream
			cpuFreq = Double.parseDouble(result); //Parse string to double.
		} catch (IOException e) {
			e.printStackTrace();
		}

		return cpuFreq;
	}

	private String getAvailableFrequencies() {
		try{
			//Get available frequencies
			String[] cpuAvailableFrequencies = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies"};
			File fileFreq = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies");

			if (fileFreq.exists())
			{
				ProcessBuilder ppb = new ProcessBuilder(cpuAvailableFrequencies);
				Process pprocess = ppb.start();
				InputStream is = pprocess.getInputStream();
				byte[] buffer = new byte[1024];
				int length = is.read(buffer);
				String result = "0";

				if (length != -1) {
					result = new String(buffer);
				}

				pprocess.destroy();
				is.close();

				//Convert the frequencies from kHz to MHz
				String[] frequencies = result.trim().split(" ");
				String frequencyString = "";
				for(int idx = 0; idx < frequencies.length; idx++) {
					frequencyString += String.format("%d", (int)(Double.valueOf(frequencies[idx].trim())/1000)) + " ";
				}
				return frequencyString.trim();
			} else //if scaling_available_frequencies file doesn't exist
			{
				// Without a list of available frequencies, reports the min and max limits instead,
				// e.g. "Max Freq: 1800 MHz ,Min Freq:300 MHz".
				String[] cpuMinFreq = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq" };
				String[] cpuMaxFreq = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };

				ProcessBuilder ppb = new ProcessBuilder(cpuMinFreq);
				Process pprocess = ppb.start();
				InputStream is = pprocess.getInputStream();
				byte[] buffer = new byte[1024];
				int length = is.read(buffer);
				String result = "0";

				if (length != -1) {
					result = new String(buffer);
				}

				pprocess.destroy();//Destroy process
				is.close();//close input stream

				ppb = new ProcessBuilder(cpuMaxFreq);
				pprocess = ppb.start();
				is = pprocess.getInputStream();
				buffer = new byte[1024];
				length = is.read(buffer);
				String resultMax = "0";

				if (length != -1) {
					resultMax = new String(buffer);
				}

				pprocess.destroy();//Destroy process
				is.close();//Close input stream

				int min = (int) (Double.valueOf(result) / 1000); //in MHz
				int max = (int) (Double.valueOf(resultMax) / 1000); //in MHz

				return "Max Freq: " + String.format("%d", max) + " MHz ,Min Freq:" + String.format("%d", min) + " MHz";
			}
		} catch(IOException e){
			e.printStackTrace();
		}

		return null;
	}

	private int getNumProcessors() {
		int processorCount = 0;
		File fileProcCount = new File("/sys/devices/system/cpu");

		File[] files = fileProcCount.listFiles();

		int filesDirLength = files.length;

		for (filesDirLength = files.length; filesDirLength > 0; filesDirLength--)
		{
			// Counts entries named "cpu" plus a single digit, so cpu0 to cpu9 match while cpufreq,
			// cpuidle and cpu10 do not.
			if(files[filesDirLength - 1].getName().matches("cpu[0-9]"))
			{
				processorCount++;
			}
		}

		return processorCount;
	}

	public int getRAMSize(){
		int ramSize = 0;
		
		// Keeps the last digit run found in the MemTotal line, e.g. "MemTotal: 3800000 kB" gives
		// 3800000.
		String rawTextRAM = getRAMDetails();
		Pattern ramPattern = Pattern.compile("[0-9]+");
		Matcher matchRAM = ramPattern.matcher( rawTextRAM );
		while( matchRAM.find() )
		{
			ramSize = Integer.parseInt( matchRAM.group( 0 ) );
		}
			
		return ramSize;//in KB
		
	}
	private String getRAMDetails(){
		String metaInfo = "";
		String[] processInfo = {"/system/bin/cat", "/proc/meminfo"};
		try{
			ProcessBuilder ppb = new ProcessBuilder(processInfo);
			Process pprocess = ppb.start();
			InputStream is = pprocess.getInputStream();
			BufferedReader buf_reader = new BufferedReader(new InputStreamReader(is));
			String line = "";
			while ((line = buf_reader.readLine()) != null) {
				// The upper-casing uses a fixed locale, so the match works on any device language.
				if(line.toUpperCase(Locale.US).contains("MEMTOTAL")) {
					metaInfo += line;
				}
			}
			pprocess.destroy();//Destroy process
			is.close();//Close input stream
		}catch(IOException e){
			e.printStackTrace();
		}

		return metaInfo;
	}

	private String getStorageDetails() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The long getters exist from API 18; older devices fall back to the int ones, cast to
		// long before multiplying.
		long blockSize = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
				? stat.getBlockSizeLong()
						: (long)stat.getBlockSize();
		long availableBlocks = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
				? stat.getAvailableBlocksLong()
						: (long)stat.getAvailableBlocks();
				long totalBlocks = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
						? stat.getBlockCountLong()
								: (long)stat.getBlockCount();

						double storageSize = availableBlocks*blockSize/(1024.0 *1024 * 1024);
						double totalSize = totalBlocks*blockSize/(1024.0 *1024 * 1024);             
						// Sizes in units of 1024³ bytes with three significant digits, e.g.
						// 12.3456 becomes "12.3".
						return "Available: " + String.format("%.3g", storageSize) + " GB, Total: " + String.format("%.3g", totalSize) + " GB";
	}
	private String htmlFooter() {
		String str = "";
		str += "</body></html>";
		return str;
	}
}
