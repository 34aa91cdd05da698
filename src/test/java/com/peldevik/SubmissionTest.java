/*
 * Drives a result submission from the results screen through the submission form to the HTTPS
 * server in `StubServers`, which records each accepted JSON in `submissions`. `openSubmission`
 * builds a run folder, opens its results and presses submit. `submit` fills the form and sends it.
 * One test follows an accepted submission to the server and the saved `Results.json`. Another
 * walks through each refusal the form makes before sending anything. The last makes the server
 * answer with an error.
 */
package com.peldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.peldevik.stubs.StubServers;
import com.peldevik.ui.Results;
import com.peldevik.ui.ResultsSubmissionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class SubmissionTest extends AppTest {

    /**
     * The run folder made by `openSubmission`, read later to find `Results.xml` and
     * `Results.json`.
     */
    private File run;

    private ResultsSubmissionActivity openSubmission() throws Exception {
        // Wi-Fi must be on before launch so the form sees a network; the refusal test later turns
        // it off.
        phone.wifi();
        phone.launch();
        // Five parallel per-workload arrays plus one status line make a completed run that the
        // results screen can score.
        run = makeRun("2026Dec18_080000", new long[] { 1800, 1800, 1800, 1800, 1800 }, new int[] { 3, 4, 3, 4, 3 }, new int[5],
                "Video Playback,Complete\n");
        // The folder path ends in a slash, as the results screen expects.
        Results results = (Results) phone.open(new Intent(phone.app, Results.class).putExtra("RESULT_FOLDER_PATH", run.getPath() + "/"));
        results.findViewById(R.id.submit_results).performClick();
        phone.settle();
        return (ResultsSubmissionActivity) phone.top();
    }

    private void submit(ResultsSubmissionActivity form, String name, String email) {
        ((EditText) form.findViewById(R.id.editName)).setText(name);
        ((EditText) form.findViewById(R.id.editEmail)).setText(email);
        ((EditText) form.findViewById(R.id.editAddress)).setText("1 Main St");
        ((EditText) form.findViewById(R.id.editComments)).setText("first run & 100% + caf\u00e9");
        // The comment text holds `&`, `%`, `+` and a non-ASCII letter, all of which must survive
        // form encoding for the equality checks on `Comments` to hold.
        form.findViewById(R.id.btnSubmit).performClick();
        phone.settle();
    }

    @Test
    public void submittedResultsReachTheServerAndTheScreenCloses() throws Exception {
        ResultsSubmissionActivity form = openSubmission();
        // Wrapping both paths in `File` makes the comparison ignore a doubled separator left by
        // the folder's trailing slash.
        assertEquals(new File(run, "Results.xml").getPath(), new File(form.getIntent().getStringExtra("RESULTS_FILE_PATH")).getPath());
        // Taking the list size first means the new submission is read at index `before`, even if
        // earlier tests added others.
        int before = StubServers.submissions.size();
        submit(form, "Ada Lovelace", "ada@example.com");

        assertEquals(form.getString(R.string.results_submitted_successfully), ShadowToast.getTextOfLatestToast());
        String received = StubServers.submissions.get(before);
        // `Results.json` holds the posted body with the field name in front and the JSON
        // unencoded.
        assertEquals("json=" + received, new String(Files.readAllBytes(new File(run, "Results.json").toPath())));
        JSONObject json = new JSONObject(received);
        assertEquals("Ada Lovelace", json.getString("Submitter"));
        assertEquals("first run & 100% + caf\u00e9", json.getString("Comments"));
        assertEquals("PeldeVik", json.getString("Benchmark"));
        assertEquals("Android", json.getJSONObject("systeminfo").getString("OS"));
        // Per-workload details are left out of the sent JSON, while the scores are kept.
        assertFalse(json.has("workloads"));
        assertTrue(json.getJSONObject("scores").has("BatteryLife"));
        // Two seconds later the form has closed itself after the success message.
        phone.advance(Duration.ofSeconds(2));
        assertTrue(form.isFinishing());
    }

    @Test
    public void theFormRefusesWithoutNetworkNameOrAValidEmail() throws Exception {
        ResultsSubmissionActivity form = openSubmission();
        submit(form, "", "ada@example.com");
        // Each refusal shows a dialog instead of sending, checked in order: empty name, empty
        // email, email without `@`, no network.
        assertEquals(form.getString(R.string.submitter_name_cannot_be_empty), dialogMessage());
        submit(form, "Ada", "");
        assertEquals(form.getString(R.string.submitter_email_cannot_be_empty), dialogMessage());
        submit(form, "Ada", "ada.example.com");
        assertEquals(form.getString(R.string.email_address_not_valid), dialogMessage());
        phone.airplaneMode();
        submit(form, "Ada", "ada@example.com");
        assertEquals(form.getString(R.string.check_your_network_message), dialogMessage());
        // None of the refused attempts wrote `Results.json`.
        assertFalse(new File(run, "Results.json").exists());
    }

    @Test
    public void aReplyWithoutSuccessShowsTheError() throws Exception {
        ResultsSubmissionActivity form = openSubmission();
        // results without their scores: the server answers with an error
        Files.write(new File(run, "Results.xml").toPath(), "<root><scores><VersionName>1.0</VersionName></scores><systeminfo><Model>x</Model></systeminfo></root>".getBytes());
        submit(form, "Ada", "ada@example.com");
        assertEquals(form.getString(R.string.results_submission_error), ShadowToast.getTextOfLatestToast());
        phone.advance(Duration.ofSeconds(2));
        // After an error the form stays open, so the user can retry.
        assertFalse(form.isFinishing());
    }
}
