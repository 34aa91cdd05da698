/*
 * Abstract Robolectric base for the app tests. Before each test it starts StubServers and builds a
 * new Phone on a target folder at the fixed START clock. makeRun writes a results folder in the
 * layout the app reads, and the static helpers find dialogs, views, pages and files under the
 * app's root directory.
 */
package com.peldevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.peldevik.stubs.StubServers;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A fresh phone for each test, with the stand-in servers up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** 2026-12-18 08:00 UTC */
    protected static final long START = 1797580800000L;
    /**
     * Rebuilt in bootPhone, so no state carries over between tests through this field.
     */
    protected Phone phone;

    @Before
    public void bootPhone() throws Exception {
        StubServers.start();
        phone = new Phone(new File("target/test-phone"), true, START);
    }

    /**
     * START in whole seconds, the unit of the timestamps written to TimeSpec.txt.
     */
    private static final long RUN_START = START / 1000;

    /**
     * Writes a run folder as WorkloadController leaves it: per iteration its runtime in seconds,
     * battery drop in points and performance score.
     */
    protected File makeRun(String name, long[] runtimes, int[] drops, int[] perfScores, String summary) throws Exception {
        File run = appFile("results/" + name);
        // Header lines: the run start, two fixed lines, then the iteration count; runtimes of
        // length 3 writes iterations=3.
        StringBuilder timeSpec = new StringBuilder(RUN_START + "\nBattery optimized\nAirplane\niterations=" + runtimes.length + "\n");
        long start = RUN_START + 15;
        int level = 100;
        String template = read(appFile("config/mobilexprt_results.xml"));
        // Each iteration writes three lines of name, start, end, start level and end level, and
        // only Standby drains the battery. For example, runtimes {600} and drops {5} give Video
        // Playback at +15..+315, Audio Playback at +320..+325 and Standby at +330..+615, going
        // from 100 to 95.
        for (int i = 0; i < runtimes.length; i++) {
            timeSpec.append("Video Playback," + start + "," + (start + 300) + "," + level + "," + level + "\n\n");
            timeSpec.append("Audio Playback," + (start + 305) + "," + (start + 310) + "," + level + "," + level + "\n\n");
            timeSpec.append("Standby," + (start + 315) + "," + (start + runtimes[i]) + "," + level + "," + (level - drops[i]) + "\n\n");
            level -= drops[i];
            // The next iteration starts 10 s after this one's runtime, and the level carries over,
            // so drops add up across iterations.
            start += runtimes[i] + 10;
            File iteration = new File(run, String.valueOf(i));
            iteration.mkdirs();
            Files.write(new File(iteration, "mobilexprt_results.xml").toPath(),
                    template.replaceFirst("<score>0</score>", "<score>" + perfScores[i] + "</score>").getBytes());
        }
        Files.write(new File(run, "TimeSpec.txt").toPath(), timeSpec.toString().getBytes());
        Files.write(new File(run, "Results.txt").toPath(), summary.getBytes());
        return run;
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The views of a type below root, depth first in the order they were added. */
    protected static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /** Five quick taps on a view, as a person turning on developer mode. */
    protected static void tapFiveTimes(View view) {
        for (int i = 0; i < 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /** The main screen's page of a type. */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(PeldeVik peldeVik, Class<T> type) {
        for (Fragment f : peldeVik.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return (T) f;
        // Null when no page of that type is in the fragment manager.
        return null;
    }

    protected static File appFile(String path) {
        // path is appended as given, so it is written without a leading slash, as in "results/"
        // and "config/".
        return new File(PeldeVik.getPeldeVikRootDir() + path);
    }

    protected static String read(File file) throws IOException {
        // Decodes as UTF-8 whatever the platform default is.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
