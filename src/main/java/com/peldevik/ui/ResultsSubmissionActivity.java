/*
 * Sends a finished run's results file to a remote form endpoint. onCreate takes the results file
 * path from the intent, derives its folder and wires up the submit button. A click copies the four
 * form fields into activity fields, checks the network, name and email, and starts SubmitResults
 * when there are no errors. That background task turns the XML file into JSON with
 * convertXMLToJSON, adds the submitter fields and posts it with submitJSON, which also writes a
 * Results.json copy into the same folder. onPostExecute shows the outcome and closes the screen
 * two seconds after a success.
 */
package com.peldevik.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.peldevik.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

public class ResultsSubmissionActivity extends Activity {
	
	/**
	 * resultFolderPath stays "" when the intent carries no path, so the JSON copy is then written
	 * to "/Results.json".
	 */
	private String xmlFileName = "", resultFolderPath = "";
	private String name="", email="", address="", comments="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.results_submission);
		
		xmlFileName = getIntent().getStringExtra("RESULTS_FILE_PATH");
		
        // The folder is everything before the last slash, so "/sdcard/run/results.xml" gives
        // "/sdcard/run".
        if(xmlFileName!=null)
        resultFolderPath = xmlFileName.substring(0, xmlFileName.lastIndexOf("/"));
        
        setTitle(generateResultsTitle());	
        
        final EditText editName = (EditText)findViewById(R.id.editName);
        final EditText editEmail = (EditText)findViewById(R.id.editEmail);
        final EditText editAddress = (EditText)findViewById(R.id.editAddress);
        final EditText editComments = (EditText)findViewById(R.id.editComments);
        
        final ImageButton btnSubmit = (ImageButton)findViewById(R.id.btnSubmit);
        
        final Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenHeight = size.y;
		int screenWidth = size.x;
		  
		// The submit button is made one fifth of the screen width, e.g. 1080 px wide gives 216 px,
		// and its height follows its content.
		final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnSubmit.getLayoutParams();
		params.width = screenWidth/5;
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		btnSubmit.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		btnSubmit.setLayoutParams(params);
		
		btnSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				name = editName.getText().toString();
				email = editEmail.getText().toString();
				address = editAddress.getText().toString();
				comments = editComments.getText().toString();

				// Each failing check overwrites the message, so only the last one is shown. An
				// empty email is reported as empty, not as "not valid".
				String errorMessage = null;

				if (!isNetworkConnected())
					errorMessage = getString(R.string.check_your_network_message);

				if (name.trim().isEmpty())
					errorMessage = getString(R.string.submitter_name_cannot_be_empty);

				if (email.trim().isEmpty())
					errorMessage = getString(R.string.submitter_email_cannot_be_empty);

				else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
					errorMessage = getString(R.string.email_address_not_valid);

				if (errorMessage != null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(ResultsSubmissionActivity.this);
					builder.setTitle(getString(R.string.app_name)).setMessage(errorMessage)
							.setPositiveButton("OK", new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
								}
							}).show();
				}
				
				else
				{
					SubmitResults submitResults = new SubmitResults();
					submitResults.execute();									
				}				
			}
		});		
	}
	
	 /**
	  * Returns true only when an active network exists and reports itself connected. No active
	  * network gives false.
	  */
	 public boolean isNetworkConnected() {
		    boolean return_value = false;
		    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
		        return_value = true;
		        System.out.println("network connected");
		    } else {
		      System.out.println("network not connected");
		    }
		    return return_value;
		  }
	
	/**
	 * Gives "app name version | submit label", or just the app name when the package lookup fails.
	 */
	public String generateResultsTitle() {
		String title = null;
		PackageInfo mPackageInfo = null;
		PackageManager mPackageManager = this.getPackageManager();
		try {
			mPackageInfo = mPackageManager.getPackageInfo(this.getPackageName(), 0);
			title = this.getString(R.string.app_name) + " " + mPackageInfo.versionName + " | " + this.getString(R.string.submit_results);
			
		} catch (PackageManager.NameNotFoundException e) {
			title = this.getString(R.string.app_name);						
		}
		return title;
	}
	
	 /**
	  * successfullySubmitted is set in doInBackground and read in onPostExecute, which AsyncTask
	  * runs on the UI thread after the background work ends.
	  */
	 public class SubmitResults extends AsyncTask<Void, Void, Void>
	 {
		boolean successfullySubmitted = false;
		 
		@Override
		protected Void doInBackground(Void... params) {
			JSONObject json = convertXMLToJSON();
			// results file could not be read or parsed
			if (json == null) {
				successfullySubmitted = false;
				return null;
			}
			try {
				// The converted XML's "root" element becomes the posted object. Its "workloads"
				// child is dropped, the fixed fields and the four form values are added, and
				// "systeminfo" gets OS "Android". A JSONException, e.g. no "root" or "systeminfo"
				// key, is only printed, and whatever object json refers to at that point is still
				// posted.
				json = json.getJSONObject("root");
				json.remove("workloads");
				json.put("Key", "YOUR_SUBMISSION_KEY");
				json.put("Benchmark", "PeldeVik");
				json.put("Submitter", name);
				json.put("Email", email);
				json.put("Address", address);
				json.put("Comments", comments);
				json.getJSONObject("systeminfo").put("OS", "Android");
				System.out.println("JSON data : " + json.toString(2));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The network call happens here, on the background thread, because Android refuses
			// network I/O on the UI thread.
			successfullySubmitted = submitJSON(json);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			String message = successfullySubmitted ? getString(R.string.results_submitted_successfully) : getString(R.string.results_submission_error);
			Toast t = Toast.makeText(ResultsSubmissionActivity.this, message, Toast.LENGTH_SHORT);
			t.show();
			if(successfullySubmitted)
			{
				// The Handler is created on the UI thread, so finish() runs there after 2000 ms,
				// giving the toast time to show.
				Handler delayFinish = new Handler();
				delayFinish.postDelayed(new Runnable(){
					@Override
					public void run() {
						finish();
					}
				}, 2000);
			}			
		}
	 }
	
	/**
	 * Returns true only when the server's JSON reply has a "returnCode" equal to "success",
	 * ignoring case and surrounding spaces. A malformed URL, an I/O failure, a reply that is not
	 * JSON, or one with no returnCode all give false.
	 */
	public boolean submitJSON(JSONObject json)
	{
		System.out.println("Starting submission");
		try{
			String data = "json=" + json.toString(2);
			// A copy of the form data is saved beside the results before sending, whether or not
			// the post succeeds. The body sends it URL-encoded, its length counted in bytes.
			writeToFile(data, resultFolderPath+"/Results.json");
			byte[] body = ("json=" + URLEncoder.encode(json.toString(2), "UTF-8")).getBytes("UTF-8");
			URL url = new URL("https://submit.example/benchmarkxprt/api/submit.php");
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Length", ""+body.length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Writing and closing the body sends the request, and getInputStream then blocks until
			// the server replies.
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			
			/* receive response */
			BufferedReader in = new BufferedReader(
				    new InputStreamReader(conn.getInputStream()));

			// Reply lines are joined without their line breaks, which does not affect JSON
			// parsing.
			StringBuffer sb = new StringBuffer();
			String line = in.readLine();
			while(line != null) {         
				sb.append(line);
				line = in.readLine();
			}
			in.close();
						
			String responseString = sb.toString();
			System.out.println("responseString : "+responseString);
			JSONTokener parser = new JSONTokener(responseString);

			JSONObject responseJSON = new JSONObject(parser);
			System.out.println("response json : "+responseJSON);
			if(responseJSON.getString("returnCode").trim().equalsIgnoreCase("success"))
				return true;

			return false;

		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;

		} catch (IOException e) {
			e.printStackTrace();
			return false;

		} catch (JSONException e) {
			e.printStackTrace();
			return false;

		}
	}
	
	
	/**
	 * Reads the whole results file, joining lines with no separator, and converts the XML text to
	 * JSON. Any failure, such as a null or missing path, an unreadable file or invalid XML, is
	 * printed and returns null, which doInBackground treats as a failed submission.
	 */
	public JSONObject convertXMLToJSON()
	{
		String xmlText="";
		JSONObject xmlJSONObj=null;
		System.out.println("reading xml to JSON");
		try (BufferedReader br = new BufferedReader(new FileReader(new File(xmlFileName)))) {
			String line;     
			while ((line = br.readLine()) != null) {
				xmlText = xmlText + line;
			}
			br.close();
			System.out.println("xmlText "+xmlText);
			xmlJSONObj = XML.toJSONObject(xmlText);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return xmlJSONObj;
	}
	
	/**
	 * Replaces any existing file at that path. I/O errors are only printed, so the submission goes
	 * ahead even if the copy is not written.
	 */
	public void writeToFile(String data, String fileName) {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File(fileName)))) {
			bw.write(data);
			bw.close();			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
