/*
 * Builds the final benchmark results file by merging per-test result files into a results
 * template, turning raw subtest scores into calibrated group scores, writing the document out,
 * then stamping the app version into the written file. generateResults drives the whole flow.
 * Initialize parses the template into resultsFileDoc, the state the later steps share. AddFromFile
 * copies each listed file's score into it, CalculateScoresFromCalibration rewrites the group
 * scores, and Finalize serializes it. updateVersionName reads the file that Finalize wrote, so it
 * must run after Finalize.
 */
package com.peldevik.core;

import android.content.Context;
import android.util.Log;

import com.peldevik.PeldeVik;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class is responsible for compiling all the results XML files into a single
 * final results XML file.
 */
public class GenerateResultsXML {
    String xmlPath;
    String filePath;
    String resultsXMLFile;
    String calibrationXMLFile;
    Context context;
    int displayWidth;
    int displayHeight;
    /**
     * Template document shared by the private steps: set by Initialize, edited in place by
     * AddFromFile and CalculateScoresFromCalibration, and written to disk by Finalize.
     */
    Document resultsFileDoc;
    public static final int PERFORMANCE_TESTS_INDEX = 1;
    public static final int UX_TESTS_INDEX = 3;

    /**
     * Only stores paths and the context; no file is read until generateResults runs.
     */
    public GenerateResultsXML(String filePath, Context context, int displayWidth, int displayHeight) {
        this.xmlPath = "file://" + PeldeVik.getPeldeVikRootDir() + "config/";
        this.resultsXMLFile = "mobilexprt_results.xml";
        this.calibrationXMLFile = "calibration.xml";
        this.filePath = filePath;
        this.context = context;
        this.displayHeight = displayHeight;
        this.displayWidth = displayWidth;
    }

    /**
     * Multiplies all values, then takes the n-th root, e.g. {2, 8} gives product 16 and 16^(1/2) =
     * 4. An empty array returns 0. The product is a float, so many large values can overflow it to
     * infinity, and an odd count of negatives makes pow return NaN.
     */
    public static float geometricMean(float[] inputNums) {
        //Guard against empty inputNums
        if (inputNums.length == 0)
            return 0;

        //calculate the product
        float product = inputNums[0];
        for (int i = 1; i < inputNums.length; ++i) {
            product *= inputNums[i];
        }

        //return the nth root of the product of the inputs
        return (float) Math.pow(product, 1.0 / inputNums.length);
    }

    /**
     * Same computation as the array overload; inside this class it receives per-group ratio lists
     * from which zero, infinite and NaN entries have already been removed.
     */
    public static float geometricMean(List<Float> inputNums) {
        //Guard against empty inputNums
        if (inputNums.size() == 0)
            return 0;

        //calculate the product
        float product = inputNums.get(0);
        for (int i = 1; i < inputNums.size(); ++i) {
            product *= inputNums.get(i);

        }

        //return the nth root of the product of the inputs
        return (float) Math.pow(product, 1.0 / inputNums.size());
    }

    /**
     * Parses the results template from the config directory into resultsFileDoc; any exception is
     * logged and yields false, leaving resultsFileDoc unparsed.
     */
    private boolean Initialize() {
        boolean status = false;
        try {
            URL url = new URL(xmlPath + resultsXMLFile);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream inputStream = url.openStream();
            resultsFileDoc = docBuilder.parse(inputStream);
            inputStream.close();
            // Normalizing merges adjacent text nodes so that later getTextContent and
            // setTextContent calls act on a single text value per element.
            resultsFileDoc.getDocumentElement().normalize();
            status = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MobileXPRT", "Failure in initializing results xml file");
        }
        return status;
    }

    /**
     * Serializes resultsFileDoc with a default (identity) Transformer into
     * filePath/mobilexprt_results.xml, replacing any existing file.
     */
    private boolean Finalize() {
        try {
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            final File file = new File(this.filePath + "/" + resultsXMLFile);
            final StreamResult streamResult = new StreamResult(file);

            DOMSource source = new DOMSource(resultsFileDoc);
            Log.i("MobileXPRT", file.toString());
            transformer.transform(source, streamResult);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MobileXPRT", "Writing back to Results xml file failed");
            return false;
        }
    }

    /**
     * Takes the first name, score and units from one per-test file and writes them into every
     * element named test in resultsFileDoc whose first name descendant matches case-insensitively.
     * Because getElementsByTagName searches all descendants, nested subtests match as well as
     * top-level tests.
     */
    private boolean AddFromFile(String filename) {
        try {
            File file = new File(this.filePath + "/" + filename);
            // A missing file returns false before any parsing; a parse error, a missing element or
            // a non-numeric score is caught below and logged as "not found".
            if (!file.exists()) return false;
            URL url = new URL("file://" + this.filePath + "/" + filename);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream input = url.openStream();
            InputSource source = new InputSource(input);
            Document doc = docBuilder.parse(source);
            input.close();

            doc.getDocumentElement().normalize();

            //Read Each test content in the source results xml file
            String name = doc.getElementsByTagName("name").item(0).getTextContent();
            String score = doc.getElementsByTagName("score").item(0).getTextContent();
            String units = doc.getElementsByTagName("units").item(0).getTextContent();

            //Sync with target results xml file and update content
            NodeList nodeList = resultsFileDoc.getElementsByTagName("test");
            // If no test matches, the document is left unchanged but the method still reports
            // true.
            for (int i = 0; i < nodeList.getLength(); ++i) {
                Element test = (Element) nodeList.item(i);
                String tesName = test.getElementsByTagName("name").item(0).getTextContent();
                if (tesName.equalsIgnoreCase(name)) {
                    Node scoreNode = test.getElementsByTagName("score").item(0);
                    // The score is re-rendered with two decimals using Locale.US so the separator
                    // is a dot, e.g. "12.3456" becomes "12.35".
                    float score_float = Float.parseFloat(score);
                    scoreNode.setTextContent(String.format(Locale.US, "%.2f", score_float));
                    Node unit = test.getElementsByTagName("units").item(0);
                    unit.setTextContent(units.toLowerCase(Locale.US));
                }
            }

            return true;
        } catch (Exception e) {
            Log.e("MobileXPRT", filename + " not found");
        }
        return false;
    }

    /**
     * Walks the first top-level test of calibration.xml and of resultsFileDoc in parallel, down
     * the path test > subtests > group > subtests > test. For each group it turns every subtest
     * into a ratio against calibration, takes their geometric mean and multiplies it by the
     * group's calibration score. Any structural or name mismatch returns false, but groups handled
     * before it keep their rewritten scores.
     */
    private boolean CalculateScoresFromCalibration() {
        try {
            URL url = new URL(xmlPath + calibrationXMLFile);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream inputStream = url.openStream();
            Document doc = docBuilder.parse(inputStream);
            inputStream.close();
            doc.getDocumentElement().normalize();

            //Only the first top-level test of each file is used
            Element calibrationTest = (Element) doc.getElementsByTagName("test").item(0);
            Element resultsTest = (Element) resultsFileDoc.getElementsByTagName("test").item(0);

            boolean sameGroup;

            Element testCalibrationSubTests = ((Element) calibrationTest.getElementsByTagName("subtests").item(0));
            NodeList testCalibrationSubs = testCalibrationSubTests.getChildNodes();
            int testCalibrationCount = testCalibrationSubs.getLength();

            Element testResultsSubTests = ((Element) resultsTest.getElementsByTagName("subtests").item(0));
            NodeList testResultsSubs = testResultsSubTests.getChildNodes();
            int testResultsCount = testResultsSubs.getLength();

            // These counts include whitespace text nodes, and children are paired by index below,
            // so both files need the same node layout, not just the same number of groups.
            if (testCalibrationCount != testResultsCount) {
                Log.e("MobileXPRT", "Calibration file and results file have different number of tests, testCalibrationCount = " + testCalibrationCount + " testResultsCount = " + testResultsCount);
                return false;
            }

            //This arraylist tracks the geometric mean (per test group) for the final scores
            List<Float> testGeoMeanArr = new ArrayList<>();


            // For each subgroup test...
            for (int i = 0; i < testResultsCount; ++i) {
                // Only the calibration node's type is checked; the results node at the same index
                // is cast directly, so a text node there throws and the catch below returns false.
                if (testCalibrationSubs.item(i).getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element testCalibrationSub = (Element) testCalibrationSubs.item(i);
                Element testResultsSub = (Element) testResultsSubs.item(i);

                //Count how many Tests are there in the calibration testgroup
                NodeList calibrationNodeList = ((Element) testCalibrationSub.getElementsByTagName("subtests").item(0)).getChildNodes();
                int calibrationSubtestCount = 0;
                // Unlike the outer count, this one counts only children named test, so whitespace
                // text nodes are ignored here.
                for (int j = 0; j < calibrationNodeList.getLength(); j++) {
                    if (calibrationNodeList.item(j).getNodeName().equalsIgnoreCase("test")) {
                        calibrationSubtestCount++;
                    }
                }

                //Count how many Tests are there in the results testgroup
                NodeList resultsNodeList = ((Element) testResultsSub.getElementsByTagName("subtests").item(0)).getChildNodes();
                int resultsSubtestCount = 0;
                for (int j = 0; j < resultsNodeList.getLength(); j++) {
                    if (resultsNodeList.item(j).getNodeName().equalsIgnoreCase("test")) {
                        resultsSubtestCount++;
                    }
                }

                //Comparing between caliberation and results testgroup subtests
                if (calibrationSubtestCount != resultsSubtestCount) {
                    Log.e("MobileXPRT", "Different number of sub tests in caliberation file and results file");
                    return false;
                }

                //Setup array of subtest ratios
                List<Float> scores = new ArrayList<Float>();

                //For each test within the subgroup...
                for (int j = 0; j < resultsNodeList.getLength(); ++j) {
                    //Have our subtest results and calibration results:
                    if (calibrationNodeList.item(j).getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    Element calibrationSubtest = (Element) calibrationNodeList.item(j);
                    Element resultsSubtest = (Element) resultsNodeList.item(j);

                    String testCalibrationName = calibrationSubtest.getElementsByTagName("name").item(0).getTextContent();
                    String testResultsName = resultsSubtest.getElementsByTagName("name").item(0).getTextContent();

                    sameGroup = testCalibrationName.equalsIgnoreCase(testResultsName);
                    if (!sameGroup) {
                        Log.e("MobileXPRT", String.format("names from calibration file (%s) did not match results file (%s)", testCalibrationName, testResultsName));
                        return false;
                    }

                    String testCalibrationUnits = calibrationSubtest.getElementsByTagName("units").item(0).getTextContent();
                    String testResultsUnits = resultsSubtest.getElementsByTagName("units").item(0).getTextContent();

                    // Trimming lets surrounding whitespace in the XML pass both the unit
                    // comparison and the FPS/ratio check below.
                    testCalibrationUnits = testCalibrationUnits.trim();
                    testResultsUnits = testResultsUnits.trim();

                    sameGroup = testCalibrationUnits.equalsIgnoreCase(testResultsUnits);
                    if (!sameGroup) {
                        Log.e("MobileXPRT", String.format("Calibration file units for this test (%s) are different from that in the results file (%s) for test (%s)", testCalibrationUnits, testResultsUnits, testResultsName));
                        return false;
                    }
                    String testCalibrationScore = calibrationSubtest.getElementsByTagName("score").item(0).getTextContent();
                    String testResultsScore = resultsSubtest.getElementsByTagName("score").item(0).getTextContent();

                    float testCalibrationScoreFloat = Float.parseFloat(testCalibrationScore);
                    float testResultsScoreFloat = Float.parseFloat(testResultsScore);
                    // Ratios are oriented so that larger means better. For FPS or ratio units it
                    // is result over calibration, e.g. 60 against 30 gives 2.0; any other unit
                    // uses calibration over result, e.g. 2.0 against 4.0 gives 0.5.
                    if (testResultsUnits.equalsIgnoreCase("FPS") || testResultsUnits.equalsIgnoreCase("ratio")) {
                        scores.add(testResultsScoreFloat / testCalibrationScoreFloat);
                    } else {
                        scores.add(testCalibrationScoreFloat / testResultsScoreFloat);
                    }
                }

                // Group names are compared only after all of the group's subtests have been
                // processed.
                String testCalibrationName = testCalibrationSub.getElementsByTagName("name").item(0).getTextContent();
                String testResultsName = testResultsSub.getElementsByTagName("name").item(0).getTextContent();

                sameGroup = testCalibrationName.equalsIgnoreCase(testResultsName);
                if (!sameGroup) {
                    Log.e("MobileXPRT", String.format("Test name in calibration file (%s) does not match that in the results file (%s)", testCalibrationName, testResultsName));
                    return false;
                }

                // Remove nan, inf, or 0 values before calling geometricMean()
                Iterator<Float> it = scores.iterator();
                while (it.hasNext()) {
                    float val = it.next();
                    if (val == 0 || Float.isInfinite(val) || Float.isNaN(val)) {
                        it.remove();
                    }
                }

                float geoMeanScore = geometricMean(scores);

                // Handle cases where there were errors (zero results in geometric mean.)
                // Set the (float) geoMeanScore to 0 rather then the score that was the source of the problem.
                if (calibrationSubtestCount != scores.size()) {
                    geoMeanScore = 0;
                }

                String strCalibrationScore = testCalibrationSub.getElementsByTagName("score").item(0).getTextContent();
                float testCalibrationScoreFloat = Float.parseFloat(strCalibrationScore);
                Node resultScoreNode = testResultsSub.getElementsByTagName("score").item(0);
                // Group score is the mean ratio times the group calibration score, e.g. ratios 0.5
                // and 2.0 give mean 1.0, and with calibration 100 the score is 100.
                float scoreCalculated = geoMeanScore * testCalibrationScoreFloat;
                if (geoMeanScore == Float.NaN || Float.isInfinite(geoMeanScore)) {
                    scoreCalculated = 0;
                }
                // Math.round on a float returns an int, so the group score is stored as a whole
                // number, unlike the two-decimal subtest scores written by AddFromFile.
                resultScoreNode.setTextContent(String.format(Locale.US, "%d", Math.round(scoreCalculated)));
                Log.i("Values of geoMeanScore, testCalibrationScoreFloat: ", geoMeanScore + ", " + testCalibrationScoreFloat);
                if (geoMeanScore != Float.NaN && !Float.isInfinite(geoMeanScore)) {
                    testGeoMeanArr.add(geoMeanScore);
                }
            }

            // The top-level names are compared last, so a mismatch here returns false after every
            // group score has already been rewritten.
            sameGroup = calibrationTest.getElementsByTagName("name").item(0).getTextContent()
                    .equalsIgnoreCase(resultsTest.getElementsByTagName("name").item(0).getTextContent());
            if (!sameGroup) {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Reads the output file rather than resultsFileDoc, sets the first version element under the
     * first test to versionName + "." + versionCode (e.g. "1.2" and 5 give "1.2.5"), then
     * overwrites the file. Any failure returns false and leaves the file as Finalize wrote it.
     */
    private boolean updateVersionName() {
        Document document;
        try {
            URL url = new URL("file://" + this.filePath + "/" + resultsXMLFile);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            InputStream stream = url.openStream();
            InputSource source = new InputSource(stream);
            document = docBuilder.parse(source);
            stream.close();
            document.getDocumentElement().normalize();

            Element mobileApp = (Element) document.getElementsByTagName("test").item(0);
            mobileApp.getElementsByTagName("version").item(0).setTextContent(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName + "." + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource domSource = new DOMSource(document);
            StreamResult result = new StreamResult(new File(filePath + "/" + resultsXMLFile));
            transformer.transform(domSource, result);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false only when the template cannot be loaded or the output cannot be written;
     * failures in reading the name list, merging files, calibrating or stamping the version are
     * logged, and the method still returns true.
     */
    public boolean generateResults() {
        System.out.println("inside generate results");
        try {
            if (!Initialize()) {
                Log.e("MobileXPRT", "Error in fetching mobilexprt_results.xml file");
                return false;
            }
            List<String> filenames = new ArrayList<String>();

            // If the name list cannot be read, filenames stays empty and the template keeps its
            // own scores, but calibration and writing still run.
            try {
                URL url = new URL(xmlPath + "result_file_names.xml");
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                InputStream namesStream = url.openStream();
                Document doc = docBuilder.parse(new InputSource(namesStream));
                namesStream.close();
                doc.getDocumentElement().normalize();

                NodeList filesList = doc.getElementsByTagName("filename");
                //list all the files from which results that are supposed to be added to the final results.xml
                //this list is present in config/result_file_names.xml
                for (int i = 0; i < filesList.getLength(); ++i) {
                    String filename = filesList.item(i).getTextContent();
                    filenames.add(filename);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i = 0; i < filenames.size(); ++i) {
                String filename = filenames.get(i);
                // Each file is merged independently, so one missing or malformed file does not
                // stop the rest.
                if (!AddFromFile(filename)) {
                    Log.e("MobileXPRT", "Reading failed from " + filename);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when some files failed to merge; the template's original scores are then used
        // for those subtests.
        if (!CalculateScoresFromCalibration()) {
            Log.e("MobileXPRT", "Reading from Calibration.xml failed");
        }

        if (!Finalize()) {
            Log.e("MobileXPRT", "Finalizing failed");
            return false;
        }

        if (!updateVersionName()) {
            Log.e("MobileXPRT", "Updating App Version name failed");
        }

        return true;
    }
}
