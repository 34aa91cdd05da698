/*
 * Loads a use-case configuration XML file from a local path into an array of UseCaseDetails
 * objects, each with optional UseCaseParameter entries. The constructor only stores the path;
 * parseXMLUseCases does everything in one pass: DOM parse, root attributes, the optional
 * DownloadInterval, the child elements of each Usecase, then repeating the block for the iteration
 * count and counting elastic use cases into buckets. Along the way it writes static settings
 * shared with PeldeVik and ActiveIdleService. Problems are tracked in a local flag, and any
 * recorded problem makes the whole result null.
 */
package com.peldevik.core;

import android.util.Log;

import com.peldevik.PeldeVik;
import com.peldevik.activeidle.ActiveIdleService;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is used for reading the UseCase configuration XML,
 * parsing it and making the details available in memory for using in the
 * PeldeVik app.
 *
 */

public class ReadConfigurationFromXML {

	/**
	 * Repeat count for the parsed use-case block. It is static, so every parse overwrites it for
	 * all readers. It comes from the root attribute unless PeldeVik.RUNDOWN_ITERATION_COUNT
	 * overrides it, and it stays 1 until a parse succeeds that far.
	 */
	public static int iterations = 1;
	/**
	 * Becomes true once any parsed use case has UseCaseEnabled true. It is only ever ORed, never
	 * reset, so a second parse on the same instance keeps a true from an earlier one.
	 */
	private boolean useCasesEnabled = false;

	private String xprtblConfigFile = null;
	/**
	 * Count of Usecase elements from the last parse. It is the stride for copying iterations and
	 * the range used for counting buckets.
	 */
	private int numberOfUseCases = 0;
	
	public ReadConfigurationFromXML(String xmlConfigFile) {
		xprtblConfigFile = xmlConfigFile;
	}


	/**
	 * Builds one UseCaseDetails per Usecase element and repeats the block `iterations` times. It
	 * returns null if any problem was recorded. It also overwrites the static iterations,
	 * PeldeVik.bucketDuration, PeldeVik.numBuckets and ActiveIdleService.SYNC_INTERVAL, and
	 * those may already be changed when null is returned.
	 */
	public UseCaseDetails[] parseXMLUseCases() { 
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
		DocumentBuilder db = null;
		Document doc = null;
		// Any recorded problem clears this flag, and the method then returns null at the end
		// instead of the array.
		boolean retValue = true; 
		// Collects one line per problem found; it is only appended to, never returned.
		String crumbs ="Parsing Error:";

		// Refuse DOCTYPE declarations so the config cannot pull in external entities
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Parser does not support the feature; keep its defaults
		}

		try{
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			Log.e("PeldeVik", "New document builder failed");
			e.printStackTrace();
			crumbs = crumbs + "\n- Document builder failed";
			db = null;
			retValue = false; 
		}

		try {
			URL theURL = new URL("file://" + xprtblConfigFile);
			try {
				// Try-with-resources closes the file stream as soon as parsing finishes, whether
				// or not parsing succeeds.
				try (InputStream configStream = theURL.openStream()) {
					doc = db.parse(new InputSource(configStream));
				}
			} catch (SAXException e) {
				e.printStackTrace();
				crumbs = crumbs + "\n- URL open stream failed";
				Log.e("PeldeVik", "URL open stream failed");
				doc = null; 
				retValue = false; 
			} catch (IOException e) {
				crumbs = crumbs + "\n- Parse failed : Invalid format";
				Log.e("PeldeVik", "Incorrect format");
				doc = null;
				retValue = false; 
			}

			// Both catches above leave doc null, so this returns before any static setting has
			// been changed.
			if (doc == null){
				crumbs = crumbs + "\n- Parse failed : Invalid format";
				retValue = false; 
				return null;
			} 

			Element rootElement = doc.getDocumentElement();
			// The root element must carry numeric iterations and bucketDuration attributes, or the
			// parse gives null.
			iterations = Integer.parseInt(rootElement.getAttribute("iterations").toString());
			// A value of -1 means no override; any other value replaces the XML iteration count.
			if (PeldeVik.RUNDOWN_ITERATION_COUNT != -1) {
				iterations = PeldeVik.RUNDOWN_ITERATION_COUNT;
			}
			// iterations is already set by this point, so a bad bucketDuration returns null with
			// iterations changed.
			PeldeVik.bucketDuration = Integer.parseInt(rootElement.getAttribute("bucketDuration").toString());
			System.out.println( "bucketDuration " + PeldeVik.bucketDuration + " iterations " + iterations );
			// Merges adjacent text nodes, so the item(0) text child read for each field below
			// holds the element's whole text.
			rootElement.normalize();
		} catch (NumberFormatException e) {
			crumbs = crumbs + "\n- Parse failed : iterations or bucketDuration is not a number";
			Log.e("PeldeVik", "iterations or bucketDuration is not a number");
			return null;
		} catch (MalformedURLException e) {
			crumbs = crumbs + "\n- Unable to open file " + xprtblConfigFile;
			Log.e("PeldeVik", "Unable to open file " + xprtblConfigFile);
			// doc stays null here, so the first doc call in the next block throws
			// NullPointerException, and the catch-all below turns that into a null result.
			doc = null; 
			retValue = false; 
		}

		UseCaseDetails[] useCases = null; 
		try {
			// Optional. getElementsByTagName searches the whole document, so the first
			// DownloadInterval anywhere counts. Its value is in seconds and stored in
			// milliseconds, so "30" becomes 30000. Non-numeric text throws out to the catch-all.
			NodeList node = doc.getElementsByTagName("DownloadInterval");
			if (node.getLength() >= 1 ) {
				String sSync = node.item(0).getTextContent().trim();
				ActiveIdleService.SYNC_INTERVAL = Integer.parseInt(sSync) * 1000;
			}

			NodeList useCaseTypeNodeList = doc.getElementsByTagName("Usecase");
			numberOfUseCases = useCaseTypeNodeList.getLength();

			// Slots for every iteration: 3 use cases with iterations 2 gives 6. With iterations 0
			// the array is empty and the first store below throws. A negative count throws
			// NegativeArraySizeException. Both end in a null result.
			useCases = new UseCaseDetails[useCaseTypeNodeList.getLength()*iterations];

		    for (int i = 0; i< useCaseTypeNodeList.getLength() ; i++){

				useCases[i] = new UseCaseDetails();

				// Fetch each usecase
				NodeList childnodes;
				Element thisUseCase = (Element)useCaseTypeNodeList.item(i);

		    	// A missing element makes item(0) null, so cn.getChildNodes throws, the catch-all
		    	// handles it, and the whole parse returns null. An empty element does the same
		    	// through childArray.item(0).
		    	childnodes = thisUseCase.getElementsByTagName("DisplayName");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Parse failed : DisplayName mismatch";
					retValue = false;
				}
				Element cn = (Element) childnodes.item(0);
				NodeList childArray = cn.getChildNodes();
				// The first child node of the element is its text, so this is the element's text
				// content.
				useCases[i].useCaseName = childArray.item(0).getNodeValue();

				childnodes = thisUseCase.getElementsByTagName("ShortDescription");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Parse failed : ShortDecription mismatch";
					retValue = false;
				}
				cn = (Element) childnodes.item(0);
				childArray = cn.getChildNodes();
				useCases[i].shortDescription = childArray.item(0).getNodeValue();

				childnodes = thisUseCase.getElementsByTagName("DetailedDescription");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Parse failed : DetailedDecription mismatch";
					retValue = false;
				}
				cn = (Element) childnodes.item(0);
				childArray = cn.getChildNodes();
				useCases[i].detailedDescription = childArray.item(0).getNodeValue();

				childnodes = thisUseCase.getElementsByTagName("StartDelay");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Parse failed : StartTime mismatch";
					retValue = false;
				}
				cn = (Element) childnodes.item(0);
				childArray = cn.getChildNodes();

				// Failures here are recorded but do not stop the loop, so the later fields are
				// still parsed. There is no trim, so " 5" fails with NumberFormatException, while
				// an empty element lands in the NullPointerException catch.
				try {
					String startTimeString = childArray.item(0).getNodeValue();
					useCases[i].startDelaySecs = Integer.parseInt(startTimeString);
				} catch (NumberFormatException nfe) {
					crumbs = crumbs + "\n- Incorrect number for StartTime for \"" + useCases[i].useCaseName + "\"";
					Log.e("PeldeVik", "Incorrect number for StartTime");
					retValue = false;
				}catch (DOMException e) {
					Log.e("PeldeVik", "DOMException", e);
					crumbs = crumbs + "\n- DOMException for  " + useCases[i].useCaseName;
					retValue = false;
				}
				catch (NullPointerException npe) {
					crumbs = crumbs + "\n- StartTime value is blank for \"" + useCases[i].useCaseName + "\"";
					Log.e("PeldeVik", "StartTime value is blank for"+ useCases[i].useCaseName);
					retValue = false;
				}

				
				childnodes = thisUseCase.getElementsByTagName("Duration");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Parse failed :Duration mismatch";
					retValue = false;
				}
				cn = (Element) childnodes.item(0);
				childArray = cn.getChildNodes();
				try {
					String durationString = childArray.item(0).getNodeValue();
					useCases[i].durationSecs = Integer.parseInt(durationString);
				} catch (NumberFormatException nfe) {
					crumbs = crumbs + "\n- Incorrect number format for Duration for \"" + useCases[i].useCaseName + "\"";
					Log.e("PeldeVik", "Incorrect number for StartTime");
					retValue = false;
				} catch (DOMException e) {
					crumbs = crumbs + "\n- DOMException for Duration";
					Log.e("PeldeVik", "DOMException for StartTime ");
					retValue = false;
				}  catch (NullPointerException npe) {
					crumbs = crumbs + "\n- Duration value is blank for \"" + useCases[i].useCaseName + "\"";
					Log.e("PeldeVik", "Null value in Duration for " + useCases[i].useCaseName);
					retValue = false;
				}

				childnodes = thisUseCase.getElementsByTagName("EndDelay");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Parse Failed: Duration mismatch";
					retValue = false;
				}
				cn = (Element) childnodes.item(0);
				// Recording the problem does not skip the next line, so a missing EndDelay still
				// throws at cn.getChildNodes and goes to the catch-all.
				if (null == cn) {
					crumbs = crumbs + "\n- Incorrect number format for EndDelay for \"" + useCases[i].useCaseName + "\"";
					Log.e("PeldeVik", "Incorrect number format for EndDelay");
					retValue = false;
				}

				childArray = cn.getChildNodes();
				try {
					String endTimeString = childArray.item(0).getNodeValue();
					useCases[i].endDelaySecs = Integer.parseInt(endTimeString);
				} catch (NumberFormatException nfe) {
					crumbs = crumbs + "\n- Incorrect number format for EndDelay \"" + useCases[i].useCaseName + "\"";
					Log.e("PeldeVik", "Incorrect number for StartTime");
					retValue = false;
				} catch (DOMException e) {
					crumbs = crumbs + "\n- Incorrect number format for EndDelay \"" + useCases[i].useCaseName + "\"";
					Log.e("PeldeVik", "Incorrect number for StartTime");
					retValue = false;
				} catch (NullPointerException npe) {
					crumbs = crumbs + "\n- EndTime value is blank for \"" + useCases[i].useCaseName + "\"";
					Log.e("PeldeVik", "Null value in EndTime for " + useCases[i].useCaseName);
					retValue = false;
				}

				// Elastic is optional: if it is missing, elastic keeps its default of false.
				// Boolean.parseBoolean is true only for "true" in any case, and any other text
				// gives false. An empty Elastic element throws NullPointerException, which only
				// the catch-all handles.
				childnodes = thisUseCase.getElementsByTagName("Elastic");
				if (null != childnodes) {
					cn = (Element) childnodes.item(0);
					if (null != cn) {
						childArray = cn.getChildNodes();
						try {
							String elasticString = childArray.item(0).getNodeValue();
							useCases[i].elastic = Boolean.parseBoolean(elasticString);
						} catch (DOMException e) {
							crumbs = crumbs + "\n- Incorrect format for Elastic \"" + useCases[i].useCaseName + "\"";
							Log.e("PeldeVik", "Incorrect number for Elastic");
							retValue = false;
						} 
					}
				}

				childnodes = thisUseCase.getElementsByTagName("UseCaseEnabled");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Parse failed :\"Enabled\" mismatch";
					retValue = false;
				}
				cn = (Element) childnodes.item(0);
				childArray = cn.getChildNodes();
				try {
					String usecaseEnabledString = childArray.item(0).getNodeValue();
					useCases[i].useCaseEnabled = Boolean.parseBoolean(usecaseEnabledString);
					// Accumulates across all use cases and across calls into the instance flag.
					useCasesEnabled = useCasesEnabled || useCases[i].useCaseEnabled;
				} catch (DOMException e) {
					crumbs = crumbs + "\n- Incorrect value for enabled \"" + useCases[i].useCaseName + "\"";
					Log.e("PeldeVik", "Incorrect value for enabled" + useCases[i].useCaseName);
					retValue = false;
				}

				childnodes = thisUseCase.getElementsByTagName("ScalingFactor");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Parse failed :\"Scaling Factor\" mismatch";
					retValue = false;
				}
				cn = (Element) childnodes.item(0);
				childArray = cn.getChildNodes();
				try {
					String scalingFactorString = childArray.item(0).getNodeValue();
					// Double.parseDouble ignores leading and trailing whitespace, unlike the
					// Integer.parseInt calls for the delay fields.
					useCases[i].scalingFactor = Double.parseDouble(scalingFactorString);
				} catch (NumberFormatException nfe) {
					crumbs = crumbs + "\n- Parse failed :\"Scaling Factor\" mismatch";
					Log.e("PeldeVik", "Parse failed for scaling factor", nfe);
					retValue = false;
				} catch (DOMException e) {
					crumbs = crumbs + "\n- Parse failed :\"Scaling Factor\" mismatch";
					Log.e("PeldeVik", "Parse failed for scaling factor", e);
					retValue = false;
				}

				childnodes = thisUseCase.getElementsByTagName("NeedsWiFi");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Unrecognized NeedsWiFi ";
					Log.d("PeldeVik", "Did not find \"NeedsWiFi\"");
					retValue = false;
				}
				cn = (Element) childnodes.item(0);
				childArray = cn.getChildNodes();
				try {
					String needsWiFiString = childArray.item(0).getNodeValue();
					useCases[i].needsWiFi = Boolean.parseBoolean(needsWiFiString);
				} catch (DOMException e) {
					crumbs = crumbs + "\n- Issue with parsing value for \"Needs WiFi\"";
					Log.e("PeldeVik", "Issue with parsing value for \"Needs WiFi\"");
					retValue = false;
				}

				// Fetch launch information
				childnodes = thisUseCase.getElementsByTagName("ClassName");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Parse failed :\"Class Name\" mismatch";
					retValue = false;
				}
				cn = (Element) childnodes.item(0);
				childArray = cn.getChildNodes();
				useCases[i].className = childArray.item(0).getNodeValue();
				
				childnodes = thisUseCase.getElementsByTagName("LaunchType");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Parse failed :\"Launch Type\" mismatch";
					retValue = false;
				}
				cn = (Element) childnodes.item(0);
				childArray = cn.getChildNodes();
				String launchType = childArray.item(0).getNodeValue();
				// The match is exact and case-sensitive, so "activity" is rejected as an
				// unrecognized launch type.
				if (launchType.contentEquals("Activity")) {
					useCases[i].launchType = UseCaseDetails.ACTIVITY_LAUNCH;
				} else if (launchType.contentEquals("Instrumentation")) {
					useCases[i].launchType = UseCaseDetails.INSTRUMENTATION_LAUNCH;
				} else {
					crumbs = crumbs + "\n- Unrecognized launch type " + launchType;
					Log.e("PeldeVik", "Unrecognized launch type " + launchType);
					retValue = false;
				}

				childnodes = thisUseCase.getElementsByTagName("LaunchActivity");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Unrecognized launch activity ";
					Log.e("PeldeVik", "Unrecognized launch type " + launchType);
					retValue = false;
				}
				cn = (Element) childnodes.item(0);
				childArray = cn.getChildNodes();
				useCases[i].activityName = childArray.item(0).getNodeValue();

				childnodes = thisUseCase.getElementsByTagName("NumberParameters");
				if (null == childnodes) {
					crumbs = crumbs + "\n- Issue with parsing \"NumberParameters\"";
					Log.e("PeldeVik", "Issue with parsing \"NumberParameters\"" + launchType);
					retValue = false;
				}
				cn = (Element) childnodes.item(0);
				childArray = cn.getChildNodes();
				try {
					// If this is zero or negative, the block below is skipped and
					// useCaseParameters stays null.
					useCases[i].numParameters = Integer.parseInt(childArray.item(0).getNodeValue());
				} catch (NumberFormatException nfe) {
					crumbs = crumbs + "\n- Parse failed for value of \"NumberParameters\" mismatch";
					Log.e("PeldeVik", "Parse failed for value of \"NumberParameters\" mismatch", nfe);
					retValue = false;
				} catch (DOMException e) {
					crumbs = crumbs + "\n Parse failed for value of \"NumberParameters\" mismatch";
					Log.e("PeldeVik", "Parse failed for value of \"NumberParameters\" mismatch", e);
					retValue = false;
				}

				// Parse all the parameters
				if (useCases[i].numParameters > 0) {
					useCases[i].useCaseParameters = new UseCaseParameter[useCases[i].numParameters]; 
					childnodes = thisUseCase.getElementsByTagName("Parameter");
					if (null == childnodes) {
						crumbs = crumbs + "\n- Issue with parsing \"Parameter\"";
						Log.e("PeldeVik", "Issue with parsing \"Parameter\"" + launchType);
						retValue = false;
					}
					// Parameter is searched among all descendants of this Usecase. If there are
					// more matches than declared, the loop below writes past the array and throws
					// into the catch-all. If there are fewer, the trailing slots stay null. Either
					// way the result is null.
					if (childnodes.getLength() != useCases[i].numParameters) {
						crumbs = crumbs + "\n- No. of params greater than specified for " + useCases[i].useCaseName;
						Log.e("PeldeVik", "No. of params greater than specified");
						retValue = false;
					}

					for (int parameterCount = 0; parameterCount < childnodes.getLength() ; parameterCount++) {
						useCases[i].useCaseParameters[parameterCount] = new UseCaseParameter();
						Element childElement = (Element) childnodes.item(parameterCount); 
						Element cn1;

						// Get the parameter name
						NodeList functionChildNodes = childElement.getElementsByTagName("ParameterName");
						if (null == functionChildNodes) {
							crumbs = crumbs + "\n- Issue with parsing \"Parameter Name\"";
							Log.e("PeldeVik", "Issue with parsing \"Parameter Name\"" + launchType);
							retValue = false;
						}
						cn1 = (Element) functionChildNodes.item(0);
						childArray = cn1.getChildNodes();
						useCases[i].useCaseParameters[parameterCount].parameterName = childArray.item(0).getNodeValue();

						// Get the parameter type
						functionChildNodes = childElement.getElementsByTagName("Type");
						if (null == functionChildNodes) {
							crumbs = crumbs + "\n- Issue with parsing \"Parameter Type\"";
							Log.e("PeldeVik", "Issue with parsing Parameter:\"Type\"" + launchType);
							retValue = false;
						}
						cn1 = (Element) functionChildNodes.item(0);
						childArray = cn1.getChildNodes();
						useCases[i].useCaseParameters[parameterCount].parameterType = childArray.item(0).getNodeValue();

						// Get the parameter value
						functionChildNodes = childElement.getElementsByTagName("Value");
						if (null == functionChildNodes) {
							crumbs = crumbs + "\n- Issue with parsing Parameter:\"Value\"";
							Log.e("PeldeVik", "Issue with parsing Parameter:\"Value\"" + launchType);
							retValue = false;
						}
						cn1 = (Element) functionChildNodes.item(0);
						childArray = cn1.getChildNodes();
						useCases[i].useCaseParameters[parameterCount].parameterValue = childArray.item(0).getNodeValue();
					}
				}
		    }

			// Fills later blocks with references to the first block. For 3 use cases and
			// iterations 2, j=1 copies slots 0..2 into 3..5. Repeated slots share the same object,
			// so a battery field written through one slot shows in all its copies.
			for (int j = 1; j < iterations; j++) {
				for (int k = (numberOfUseCases*j), m = 0; k <= ((numberOfUseCases*(j+1))-1); k++, m++ ) {
					useCases[k] = useCases[m];
				}
			}

			// extract number of buckets here
			PeldeVik.numBuckets = 0;
			for (int j = 0; j < numberOfUseCases; j++) {
				if (useCases[j].elastic) {
					PeldeVik.numBuckets++;
				}
			}
			if (PeldeVik.numBuckets == 0) {
				PeldeVik.numBuckets = 1;
			}
		} catch (Exception e) {
			crumbs = crumbs +  "\n....parsing usecase failed";
			Log.e("PeldeVik", "Parsing usecase failed");
			e.printStackTrace();
			retValue = false; 
		}
		// Even when retValue is false, the statics written above stay changed.
		if (retValue) {
			return useCases;
		} else {
			return null;
		}
	}
}
