/*
 * Checks the developer settings page and the screens it opens, each test driving the app on a
 * simulated phone from the shared `phone` fixture of `AppTest`. `settingsTab` launches the app,
 * unlocks and selects the settings page, and stores the launched activity in `peldeVik`, which
 * `pressStart` then reuses, so `pressStart` must come after `settingsTab`. The tests cover the
 * battery override and memory statistics toggles, the brightness screen reading and writing the
 * system brightness, the system info page, and the help and about pages from the options menu.
 */
package com.peldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.peldevik.core.WorkloadController;
import com.peldevik.settings.Brightness;
import com.peldevik.stats.StatsCollector;
import com.peldevik.ui.HelpWebPage;
import com.peldevik.ui.SettingsFragment;
import com.peldevik.ui.SystemInfoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class SettingsTest extends AppTest {

    /**
     * Set by `settingsTab` or by a test's own launch; null until then.
     */
    private PeldeVik peldeVik;

    /** Launches, turns on developer mode with five taps and shows the Settings tab. */
    private View settingsTab() {
        peldeVik = phone.launch();
        View home = peldeVik.findViewById(R.id.first_screen);
        tapFiveTimes(home);
        // The settings page is the fourth navigation item, counted from zero.
        peldeVik.getActionBar().setSelectedNavigationItem(3);
        phone.settle();
        return page(peldeVik, SettingsFragment.class).getView();
    }

    private void pressStart() {
        peldeVik.getActionBar().setSelectedNavigationItem(0);
        phone.settle();
        // The start control is the third `ImageButton` found under the first screen; reordering
        // its buttons would make this click something else.
        views(peldeVik.findViewById(R.id.first_screen), ImageButton.class).get(2).performClick();
        phone.settle();
    }

    @Test
    public void batteryOverrideLetsARunStartOnALowBattery() {
        Button override = settingsTab().findViewById(R.id.battery_status_override_button);
        // The override starts off, so the run below starts only because of the click.
        assertEquals("No", override.getText().toString());
        override.performClick();
        assertEquals("Yes", override.getText().toString());

        // A 40 level is treated as a low battery here, so without the override no
        // `WorkloadController` would come to the top.
        phone.setBattery(40, true);
        pressStart();
        assertTrue(phone.top() instanceof WorkloadController);
    }

    @Test
    public void memoryStatisticsAreCollectedOnceEnabled() throws Exception {
        Button memory = settingsTab().findViewById(R.id.memory_debugging_button);
        File stats = appFile("runtime_stats.txt");
        // Precondition: the stats file is either absent or holds no `startIdx` yet, so a later
        // match can only come from this run.
        assertFalse(stats.exists() && read(stats).contains("startIdx"));
        memory.performClick();
        assertEquals("Yes", memory.getText().toString());

        pressStart();
        // Twenty simulated seconds give the run time to write its first memory record.
        phone.advance(Duration.ofSeconds(20));
        assertTrue(StatsCollector.memoryDebuggingEnabled);
        assertTrue(read(stats).contains("startIdx"));
    }

    @Test
    public void brightnessSetWritesTheSystemBrightness() {
        View settings = settingsTab();
        // The button shows the system brightness on the 0 to 255 scale, 128 here.
        assertEquals("128", ((Button) settings.findViewById(R.id.brightness_button)).getText().toString());
        settings.findViewById(R.id.brightness_button).performClick();
        phone.settle();

        Brightness brightness = (Brightness) phone.top();
        brightness.findViewById(R.id.buttonPlus).performClick();
        // One press of plus gives 0.51 of full window brightness; the value written below, 130,
        // agrees with it: 130 / 255 ≈ 0.5098, which shows as 51 percent.
        assertEquals(0.51f, brightness.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(" 51 ", ((TextView) brightness.findViewById(R.id.Tbupdate)).getText().toString());
        brightness.findViewById(R.id.buttonSet).performClick();
        assertEquals(130, Settings.System.getInt(brightness.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals("Brightness Set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brightnessAtItsLowestCanBeSetAsItIs() {
        View settings = settingsTab();
        // Forces the system brightness to its floor before the brightness screen reads it.
        Settings.System.putInt(phone.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
        settings.findViewById(R.id.brightness_button).performClick();
        phone.settle();

        Brightness brightness = (Brightness) phone.top();
        brightness.findViewById(R.id.buttonSet).performClick();
        // Setting an untouched zero still stores 25, not 0.
        assertEquals(25, Settings.System.getInt(brightness.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }

    @Test
    public void systemInfoShowsTheBatteryReadingAndTheDisplay() {
        peldeVik = phone.launch();
        View info = page(peldeVik, SystemInfoFragment.class).getView();
        String device = ((TextView) info.findViewById(R.id.device_info)).getText().toString();
        // 100/100 and 3.9V are the battery values the simulated phone reports by default.
        assertTrue(device, device.contains("Battery level: 100/100"));
        assertTrue(device, device.contains("Battery voltage: 3.9V"));
        DisplayMetrics metrics = new DisplayMetrics();
        peldeVik.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        String display = ((TextView) info.findViewById(R.id.display_info)).getText().toString();
        // The expected resolution comes from the display's real metrics, so the check holds on any
        // configured screen size.
        assertTrue(display, display.startsWith("Resolution: x = " + metrics.widthPixels + " y = " + metrics.heightPixels));
    }

    @Test
    public void helpAndAboutShowTheirPages() {
        peldeVik = phone.launch();
        shadowOf(peldeVik).clickMenuItem(R.id.help);
        phone.settle();
        HelpWebPage help = (HelpWebPage) phone.top();
        assertEquals("PeldeVik 1.0 | Help", help.getTitle().toString());
        assertEquals("file:///android_asset/user_manual.html", shadowOf((WebView) help.findViewById(R.id.webkit)).getLastLoadedUrl());
        // Closing the help page first makes `phone.top()` return the about page afterwards instead
        // of the stale help page.
        help.finish();
        phone.settle();

        shadowOf(peldeVik).clickMenuItem(R.id.about);
        phone.settle();
        HelpWebPage about = (HelpWebPage) phone.top();
        assertEquals("PeldeVik 1.0 | About", about.getTitle().toString());
        assertEquals("file:///android_asset/about.html", shadowOf((WebView) about.findViewById(R.id.webkit)).getLastLoadedUrl());
    }
}
