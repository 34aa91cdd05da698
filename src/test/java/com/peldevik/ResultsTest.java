/*
 * Checks the results screen against run folders written to storage: each test launches the app,
 * makes a run with given iteration runtimes, battery drops, performance scores and a use-case
 * summary, opens Results on it through Phone.open, and reads the shown values and the Results.xml
 * and ResultsDetailed.html found in the folder afterwards. Further tests cover reopening from
 * recorded results, the detailed web page and its link, and the home screen's results tab.
 */
package com.peldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldevik.ui.PreviousResultsFragment;
import com.peldevik.ui.Results;
import com.peldevik.ui.ResultsWebView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class ResultsTest extends AppTest {

    /**
     * Passes the folder path with a trailing slash in RESULT_FOLDER_PATH.
     */
    private Results open(File run) {
        return (Results) phone.open(new Intent(phone.app, Results.class).putExtra("RESULT_FOLDER_PATH", run.getPath() + "/"));
    }

    /**
     * Text of the TextView with that id on the results screen.
     */
    private static String text(Results results, int id) {
        return ((TextView) results.findViewById(id)).getText().toString();
    }

    /**
     * One summary line per use case, all complete.
     */
    private static final String COMPLETE = "Video Playback,Complete\nAudio Playback,Complete\nStandby,Complete\n";
    /**
     * Seconds per iteration, summing to 14,400 s, four hours.
     */
    private static final long[] EIGHT_RUNTIMES = { 1800, 1810, 1790, 1800, 1800, 1805, 1795, 1800 };
    /**
     * Battery points lost per iteration, summing to 28.
     */
    private static final int[] EIGHT_DROPS = { 3, 4, 3, 4, 3, 4, 3, 4 };

    @Test
    public void resultsShowAndRecordTheBatteryLifeItsVariationAndThePerformanceScore() throws Exception {
        phone.launch();
        File run = makeRun("2026Dec18_080000", EIGHT_RUNTIMES, EIGHT_DROPS, new int[] { 100, 104, 96, 100, 102, 98, 100, 100 }, COMPLETE);
        Results results = open(run);

        // 4 hours over 28 points of battery; the drops vary by +/- 0.5 around 3.5 over 8 iterations
        assertEquals("14.3 hours", text(results, R.id.batteryScoreTextView));
        assertEquals("+/- 1.7", text(results, R.id.batteryVariationTextView));
        // The scores average 800 / 8 = 100.
        assertEquals("100", text(results, R.id.perfScoreTextView));
        assertEquals("Airplane", text(results, R.id.tvNetworkMode));
        // tvInfo stays hidden when the run passed.
        assertEquals(View.GONE, results.findViewById(R.id.tvInfo).getVisibility());
        String xml = read(new File(run, "Results.xml"));
        assertTrue(xml, xml.contains("<BatteryLife>14.2857"));
        assertTrue(xml, xml.contains("<BatteryLifeVariation>1.706"));
        assertTrue(xml, xml.contains("<BatteryTestStatus>passed</BatteryTestStatus>"));
        assertTrue(xml, xml.contains("<PerformanceScore>100.0</PerformanceScore>"));
        // 8 iterations times the 3 use cases in COMPLETE give 24 entries; split yields one more
        // piece than there are matches, hence the minus one.
        assertEquals(24, xml.split("<usecase>").length - 1);
    }

    @Test
    public void anIterationWhoseScoreCannotBeReadStillCounts() throws Exception {
        phone.launch();
        File run = makeRun("2026Dec18_080000", EIGHT_RUNTIMES, EIGHT_DROPS, new int[] { 100, 104, 96, 100, 102, 98, 100, 100 }, COMPLETE);
        // Iteration 2's score file is cut off mid-element; a battery life of 14.3 hours shows its
        // runtime and drop still count.
        Files.write(new File(run, "2/mobilexprt_results.xml").toPath(), "<results><test>".getBytes());
        Results results = open(run);
        assertEquals("14.3 hours", text(results, R.id.batteryScoreTextView));
        assertEquals("100", text(results, R.id.perfScoreTextView));
    }

    @Test
    public void iterationsOutOfTheExpectedRuntimeAndOutlyingScoresAreLeftOut() throws Exception {
        phone.launch();
        // the ninth iteration ran 1500 s, under 90% of the 1800 s bucket; one score is far out
        long[] runtimes = Arrays.copyOf(EIGHT_RUNTIMES, 9);
        runtimes[8] = 1500;
        int[] drops = Arrays.copyOf(EIGHT_DROPS, 9);
        drops[8] = 20;
        // Without the 900, the scores average 100 whether or not the ninth's 100 is kept: 800 / 8
        // or 700 / 7.
        File run = makeRun("2026Dec18_080000", runtimes, drops, new int[] { 100, 104, 96, 100, 102, 98, 100, 900, 100 }, COMPLETE);
        Results results = open(run);

        assertEquals("14.3 hours", text(results, R.id.batteryScoreTextView));
        assertEquals("+/- 1.7", text(results, R.id.batteryVariationTextView));
        assertEquals("100", text(results, R.id.perfScoreTextView));
    }

    @Test
    public void tooFewIterationsOrAFailedWorkloadFailTheBatteryTest() throws Exception {
        phone.launch();
        // Four iterations and an incomplete Standby; the test checks the failed status, the mark
        // on the score and the info line.
        File run = makeRun("2026Dec18_080000", new long[] { 1800, 1800, 1800, 1800 }, new int[] { 3, 3, 3, 3 }, new int[] { 100, 100, 100, 100 },
                "Video Playback,Complete\nAudio Playback,Complete\nStandby,Incomplete,Screen stayed on\nERROR=11001100\n");
        Results results = open(run);

        assertTrue(text(results, R.id.batteryScoreTextView).contains("\u2020"));
        assertEquals(View.VISIBLE, results.findViewById(R.id.tvInfo).getVisibility());
        assertTrue(read(new File(run, "Results.xml")).contains("<BatteryTestStatus>failed</BatteryTestStatus>"));
        assertTrue(read(new File(run, "ResultsDetailed.html")).contains("Failed workloads: Standby (Screen stayed on)"));

        // Two iterations with zero scores and the same ERROR line that
        // aConnectedChargerAbortsTheRun finds in Results.txt.
        File charged = makeRun("2026Dec18_100000", new long[] { 1800, 1800 }, new int[] { 3, 3 }, new int[2], "ERROR=11001100\n");
        results = open(charged);
        // With all scores zero, no performance score is shown.
        assertEquals("N/A", text(results, R.id.perfScoreTextView));
        String html = read(new File(charged, "ResultsDetailed.html"));
        assertTrue(html.contains(results.getString(R.string.device_was_connected_to_power_message)));
        assertTrue(html.contains(results.getString(R.string.limited_iteration_results)));
    }

    @Test
    public void aSecondOpeningReadsTheRecordedResults() throws Exception {
        phone.launch();
        File run = makeRun("2026Dec18_080000", EIGHT_RUNTIMES, EIGHT_DROPS, new int[] { 100, 100, 100, 100, 100, 100, 100, 100 }, COMPLETE);
        // The first opening records Results.xml; finishing and settling lets Phone remove that
        // screen from the stack.
        open(run).finish();
        phone.settle();
        // With TimeSpec.txt gone, the second opening can only show the run from what the first
        // recorded.
        new File(run, "TimeSpec.txt").delete();
        Results results = open(run);
        assertEquals("14.3 hours", text(results, R.id.batteryScoreTextView));
        assertEquals("100", text(results, R.id.perfScoreTextView));
    }

    @Test
    public void viewDetailsShowsTheDetailedResultsAndTheirWorkloadLink() throws Exception {
        phone.launch();
        File run = makeRun("2026Dec18_080000", EIGHT_RUNTIMES, EIGHT_DROPS, new int[8], COMPLETE);
        // The details button opens the detailed results page on top.
        open(run).findViewById(R.id.result_details).performClick();
        phone.settle();

        ResultsWebView details = (ResultsWebView) phone.top();
        WebView web = details.findViewById(R.id.webkit);
        assertEquals("file://" + new File(run, "ResultsDetailed.html").getPath(), shadowOf(web).getLastLoadedUrl());
        // The run path with a doubled slash, as the link appears in the HTML.
        String link = run.getPath() + "//UseCaseDetails.html";
        assertTrue(read(new File(run, "ResultsDetailed.html")).contains("<a href=\"" + link + "\">"));
        assertTrue(read(new File(link)).contains("<td class=\"usecasename\"> Standby</td>"));
        // Following the link through the page's WebViewClient loads the use-case page in the same
        // view.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file://" + link);
        assertEquals("file://" + link, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theResultsTabListsRunsNewestFirstAndOpensTheOneTapped() throws Exception {
        PeldeVik peldeVik = phone.launch();
        PreviousResultsFragment tab = page(peldeVik, PreviousResultsFragment.class);
        // Before any run folder exists, the list's empty view shows the no-results text.
        assertEquals(peldeVik.getString(R.string.no_results), ((TextView) tab.getListView().getEmptyView()).getText().toString());
        makeRun("2026Nov30_090000", EIGHT_RUNTIMES, EIGHT_DROPS, new int[8], COMPLETE);
        File newest = makeRun("2026Dec02_070000", EIGHT_RUNTIMES, EIGHT_DROPS, new int[8], COMPLETE);
        // Switching to tab 1 after the folders exist makes the list show them.
        peldeVik.getActionBar().setSelectedNavigationItem(1);
        phone.settle();

        ListView list = tab.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: Dec 02 above Nov 30.
        assertEquals("2026Dec02_070000", list.getAdapter().getItem(0));
        assertEquals("2026Nov30_090000", list.getAdapter().getItem(1));

        // Tapping the first row opens Results on that run's folder.
        shadowOf(list).performItemClick(0);
        phone.settle();
        Results results = (Results) phone.top();
        assertEquals(newest.getPath() + "/", results.getIntent().getStringExtra("RESULT_FOLDER_PATH"));
        assertFalse(text(results, R.id.batteryScoreTextView).isEmpty());
    }
}
