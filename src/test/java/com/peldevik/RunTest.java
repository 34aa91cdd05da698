/*
 * Drives whole runs in simulated time: startRun launches the app with the extras automation
 * passes, waits for the workload controller and keeps its result folder in runDir, and the tests
 * then let hours pass through Phone.runUntil until Results is on top. Along the way they check
 * what the run writes per iteration and in TimeSpec.txt and Results.txt, and bring in a charger,
 * failing media, network downloads, a screen overlay and back presses to see how the run ends.
 */
package com.peldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.peldevik.activeidle.ActiveIdleService;
import com.peldevik.core.ForegroundService;
import com.peldevik.core.WorkloadController;
import com.peldevik.standby.Standby;
import com.peldevik.stubs.StubServers;
import com.peldevik.ui.HelpWebPage;
import com.peldevik.ui.Results;
import com.peldevik.video.MusicService;
import com.peldevik.video.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class RunTest extends AppTest {

    /**
     * Result folder of the run startRun began; useCaseRows and the file checks read under it.
     */
    private File runDir;

    /** Starts a run of seven iterations as automation does, from the launched home screen. */
    private WorkloadController startRun(String mode) {
        // RUN=1, the mode and seven iterations go in as string extras through Phone.launch.
        phone.launch("RUN", "1", "MODE", mode, "ITER", "7");
        assertTrue(phone.runUntil(() -> phone.top() instanceof WorkloadController, Duration.ofMinutes(1)));
        WorkloadController controller = (WorkloadController) phone.top();
        runDir = new File(controller.resultDirPath);
        return controller;
    }

    private Results runToResults() {
        // Seven iterations of an 1800 s bucket take 12,600 s, 3.5 hours, inside the 5-hour limit.
        assertTrue(phone.runUntil(() -> phone.top() instanceof Results, Duration.ofHours(5)));
        return (Results) phone.top();
    }

    /**
     * Only lines with five or more comma fields count as use-case rows; lines such as the
     * "TimeStamp,Battery Level" header have fewer.
     */
    private List<String[]> useCaseRows() throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(runDir, "TimeSpec.txt").toPath()))
            if (line.split(",").length >= 5)
                rows.add(line.split(","));
        return rows;
    }

    @Test
    public void aRunDrivesTheUseCasesOverItsIterationsAndEndsOnResults() throws Exception {
        startRun("Airplane");
        Notification notification = shadowOf(phone.service(ForegroundService.class)).getLastForegroundNotification();
        assertEquals("PeldeVik run", notification.extras.getString(Notification.EXTRA_TITLE));
        // the audio plays in the background for its 300 s, then the service stops
        assertTrue(phone.runUntil(() -> phone.service(MusicService.class) != null, Duration.ofHours(1)));
        long audioStart = phone.now();
        assertTrue(phone.runUntil(() -> phone.service(MusicService.class) == null, Duration.ofHours(1)));
        assertEquals(300, (phone.now() - audioStart) / 1000);
        // Once the audio service has stopped, a Standby screen is on the stack.
        assertTrue(phone.find(Standby.class) != null);
        assertTrue(ForegroundService.serviceStarted);

        Results results = runToResults();
        // Compared with a trailing slash on both sides, so a path with or without one matches.
        assertEquals(runDir.getPath() + "/", new File(results.getIntent().getStringExtra("RESULT_FOLDER_PATH")).getPath() + "/");
        assertFalse(ForegroundService.serviceStarted);
        // benchmarkAlreadyStarted.xml beside the run folder is gone once the run ends.
        assertFalse(new File(runDir.getParentFile(), "benchmarkAlreadyStarted.xml").exists());

        List<String> timeSpec = Files.readAllLines(new File(runDir, "TimeSpec.txt").toPath());
        assertEquals("Airplane", timeSpec.get(2));
        assertEquals("iterations=7", timeSpec.get(3));
        assertTrue(timeSpec.contains("TimeStamp,Battery Level"));
        List<String[]> rows = useCaseRows();
        // Seven iterations of three use cases each.
        assertEquals(21, rows.size());
        for (int iter = 0; iter < 7; iter++) {
            assertEquals("Video Playback", rows.get(3 * iter)[0]);
            assertEquals("Audio Playback", rows.get(3 * iter + 1)[0]);
            assertEquals("Standby", rows.get(3 * iter + 2)[0]);
            // the elastic standby fills the iteration to its bucket of 1800 s
            long runtime = Long.parseLong(rows.get(3 * iter + 2)[2]) - Long.parseLong(rows.get(3 * iter)[1]);
            assertTrue("iteration " + iter + " took " + runtime, runtime > 1790 && runtime < 1830);
            File iteration = new File(runDir, String.valueOf(iter));
            assertTrue(read(new File(iteration, "mobilexprt_results.xml")).contains("<name>Performance Tests</name>"));
            assertTrue(read(new File(iteration, "video_playback.xml")).contains("<name>Video Playback</name>"));
            assertEquals("Standby,complete\n", read(new File(iteration, "standby.txt")));
        }
        String summary = read(new File(runDir, "Results.txt"));
        assertFalse(summary.contains("Incomplete"));
        // One summary line per use case, 21 in all, none incomplete.
        assertEquals(21, summary.split("\n").length);

        String batteryLife = ((TextView) results.findViewById(R.id.batteryScoreTextView)).getText().toString();
        // Losing one point per 540 s, the full 100 points last about 15 hours, inside the 10 to 19
        // hours the pattern allows.
        assertTrue(batteryLife, batteryLife.matches("1[0-9](\\.[0-9])? hours"));
    }

    @Test
    public void anIterationGetsItsResultsOnlyOnceItHasRun() {
        startRun("Airplane");
        File second = new File(runDir, "1");
        // Waits for iteration 1's folder, then for the video player that follows it.
        assertTrue(phone.runUntil(second::exists, Duration.ofHours(1)));
        assertTrue(phone.runUntil(() -> phone.top() instanceof VideoPlayerActivity, Duration.ofMinutes(5)));
        assertTrue(new File(runDir, "0/mobilexprt_results.xml").exists());
        // At that point iteration 0 has its performance results and iteration 1 does not.
        assertFalse(new File(second, "mobilexprt_results.xml").exists());
    }

    @Test
    public void aControllerOpenedWhileTheRunGoesOnClosesCleanly() {
        startRun("Airplane");
        // Built outside Phone, so the stack does not track it and its whole lifecycle runs here.
        ActivityController<WorkloadController> second = Robolectric.buildActivity(WorkloadController.class).setup();
        second.pause().stop().destroy();
        assertTrue(second.get().isDestroyed());
    }

    @Test
    public void anOverlayOnStandbyKeepsTheTimeoutItRestores() {
        startRun("Airplane");
        assertTrue(phone.runUntil(() -> phone.top() instanceof Standby, Duration.ofHours(1)));
        // A help page opened over Standby and finished at once.
        phone.open(new Intent(phone.app, HelpWebPage.class).putExtra("HELP_OR_ABOUT", "help")).finish();
        phone.settle();
        // Phone turns the screen off only once screenOffAt has passed, using the timeout the
        // settings hold at that moment.
        assertTrue(phone.runUntil(() -> !phone.screenOn, Duration.ofMinutes(1)));
        // the hour that the run set before the standby's 15 s
        assertEquals(60 * 60 * 1000, Settings.System.getInt(phone.app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
    }

    @Test
    public void aVideoThatCannotBeOpenedFailsTheRun() throws Exception {
        startRun("Airplane");
        // From now on no source has media info, so the video player cannot open its file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        runToResults();
        // Only the video's line: the run ends after the failed use case.
        assertEquals("Video Playback,Incomplete\n", read(new File(runDir, "Results.txt")));
    }

    @Test
    public void videoControlsShowOnATouchAndPauseThePlayer() {
        startRun("Airplane");
        assertTrue(phone.runUntil(() -> phone.top() instanceof VideoPlayerActivity, Duration.ofMinutes(1)));
        VideoPlayerActivity video = (VideoPlayerActivity) phone.top();
        FrameLayout anchor = video.findViewById(R.id.videoSurfaceContainer);
        // The controls are absent until a touch.
        assertNull(anchor.findViewById(R.id.pause));

        // A touch down at (160, 300) brings up the controls.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 300, 0));
        ImageButton pause = anchor.findViewById(R.id.pause);
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.ic_media_pause, shadowOf(pause.getDrawable()).getCreatedFromResId());
        pause.performClick();
        assertFalse(video.isPlaying());
        assertEquals(R.drawable.ic_media_play, shadowOf(pause.getDrawable()).getCreatedFromResId());

        // Four seconds without a touch hide the controls again.
        phone.advance(Duration.ofSeconds(4));
        assertNull(anchor.findViewById(R.id.pause));
    }

    @Test
    public void networkModeStreamsTheVideoAndDownloadsThePagesEachInterval() throws Exception {
        // Wi-Fi connects before launch, so the run sees a network.
        phone.wifi();
        startRun("Network");
        assertTrue(phone.runUntil(() -> phone.top() instanceof VideoPlayerActivity, Duration.ofMinutes(1)));
        assertEquals("http://content.example/video/peldevik_video.mp4", phone.top().getIntent().getStringExtra("URL"));
        // Ten minutes give the interval downloads time to run.
        phone.advance(Duration.ofMinutes(10));

        assertEquals("Network-WiFi", Files.readAllLines(new File(runDir, "TimeSpec.txt").toPath()).get(2));
        String log = read(new File(runDir, "downloadResults.txt"));
        assertTrue(log, log.contains("Download complete"));
        assertFalse(log, log.contains("Download timeout"));
        // The saved page and image have the same lengths as the stub files.
        assertEquals(new File(StubServers.STUBS, "pages/blog/bas_2_ict.html").length(), new File(runDir, "bas_2_ict.html").length());
        assertEquals(new File(StubServers.STUBS, "pages/blog/bas_2_ict_images/bas_2_ict_photo1.jpg").length(), new File(runDir, "bas_2_ict_photo1.jpg").length());
    }

    @Test
    public void aPageThatCannotBeSavedIsLoggedAsFailedAndASecondStartKeepsOneAlarm() throws Exception {
        phone.wifi();
        startRun("Network");
        // A directory where the page file goes, so saving it fails.
        new File(runDir, "bas_2_ict.html").mkdirs();
        // A second start of the running service with the results path.
        phone.app.startService(new Intent(phone.app, ActiveIdleService.class).putExtra("WKLD_RESULTS", runDir.getPath() + "/"));
        phone.advance(Duration.ofMinutes(4));

        String log = read(new File(runDir, "downloadResults.txt"));
        assertTrue(log, log.contains("Download timeout StatusCode: -3"));
        assertTrue(log, log.contains("Download complete"));
        // After both starts only one receiver for ActiveIdleService.ACTION_NAME is registered.
        long alarmReceivers = shadowOf(phone.app).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(ActiveIdleService.ACTION_NAME)).count();
        assertEquals(1, alarmReceivers);
    }

    @Test
    public void aConnectedChargerAbortsTheRun() throws Exception {
        startRun("Airplane");
        assertTrue(phone.runUntil(() -> phone.top() instanceof VideoPlayerActivity, Duration.ofMinutes(1)));
        // Keeps the level but plugs in, which the broadcast reports as AC charging.
        phone.setBattery(phone.batteryLevel, true);

        Results results = runToResults();
        assertTrue(read(new File(runDir, "Results.txt")).contains("ERROR=11001100"));
        assertEquals(results.getString(R.string.charger_connected_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, results.findViewById(R.id.tvInfo).getVisibility());
        assertTrue(read(new File(runDir, "ResultsDetailed.html")).contains(results.getString(R.string.device_was_connected_to_power_message)));
        assertEquals(1, useCaseRows().size()); // the video's row, then the run stopped
    }

    @Test
    public void anElasticStandbyThatCannotFitItsBucketAbortsTheRun() throws Exception {
        phone.launch("RUN", "1", "MODE", "Airplane", "ITER", "7");
        // Edited after launch and before time passes toward the controller.
        File config = appFile("config/xprtbl_config.xml");
        // the video and audio alone take longer than 110% of a 250 s bucket
        Files.write(config.toPath(), read(config).replace("bucketDuration=\"1800\"", "bucketDuration=\"250\"").getBytes());
        assertTrue(phone.runUntil(() -> phone.top() instanceof WorkloadController, Duration.ofMinutes(1)));
        runDir = new File(((WorkloadController) phone.top()).resultDirPath);

        runToResults();
        String summary = read(new File(runDir, "Results.txt"));
        // No Standby line follows the video and audio.
        assertEquals("Video Playback,Complete\nAudio Playback,Complete\n", summary);
        assertNull(phone.find(Standby.class));
    }

    @Test
    public void aFailedUseCaseAbortsTheRun() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the test can reach the one playing the video.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startRun("Airplane");
        assertTrue(phone.runUntil(() -> phone.top() instanceof VideoPlayerActivity, Duration.ofMinutes(1)));
        // Thirty seconds into the video.
        phone.advance(Duration.ofSeconds(30));
        // the stream breaks off early: an I/O error
        shadowOf(players.get(players.size() - 1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);

        Results results = runToResults();
        assertEquals("Video Playback,Incomplete,File or network related error\n", read(new File(runDir, "Results.txt")));
        // A failed use case marks the battery score.
        assertTrue(((TextView) results.findViewById(R.id.batteryScoreTextView)).getText().toString().contains("\u2020"));
    }

    @Test
    public void backTwiceWithinFiveSecondsQuitsTheRun() {
        WorkloadController controller = startRun("Airplane");
        // The first press only warns with a toast.
        controller.onBackPressed();
        assertEquals(controller.getString(R.string.run_in_progress_press_back_button_again_to_quit), ShadowToast.getTextOfLatestToast());
        // Six seconds pass, beyond the five-second window, so the next press counts as a first
        // press again.
        phone.advance(Duration.ofSeconds(6));
        // Waits up to ten minutes for the controller to be the top screen again.
        assertTrue(phone.runUntil(() -> phone.top() == controller, Duration.ofMinutes(10)));
        controller.onBackPressed();
        // One press after the window does not finish the controller.
        assertFalse(controller.isFinishing());
        controller.onBackPressed();
        // The second press within the window finishes it; settle removes it from the stack and
        // brings up Results.
        phone.settle();

        assertTrue(controller.isFinishing());
        assertNull(phone.find(WorkloadController.class));
        assertFalse(ForegroundService.serviceStarted);
        assertTrue(phone.top() instanceof Results);
    }
}
