/*
 * Home screen tests that drive the first_screen views. They cover the battery text, the airplane
 * and network mode buttons and the config file each selects, the duration seek bar and its
 * iteration counts, and the start checks on charger, battery level and network. They also cover
 * developer mode and the automation extras that start a run without a tap. launch finds the three
 * image buttons by their position in the view tree, so every test depends on that order.
 */
package com.peldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.peldevik.core.ReadConfigurationFromXML;
import com.peldevik.core.WorkloadController;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

public class HomeScreenTest extends AppTest {

    /**
     * Set by launch, which each test calls first.
     */
    private PeldeVik peldeVik;
    private View home;
    private ImageButton airplane, network, start;

    private void launch(String... extras) {
        peldeVik = phone.launch(extras);
        home = peldeVik.findViewById(R.id.first_screen);
        List<ImageButton> buttons = views(home, ImageButton.class);
        // Depth-first order puts airplane first, then network, then start.
        airplane = buttons.get(0);
        network = buttons.get(1);
        start = buttons.get(2);
    }

    private static int image(ImageButton button) {
        // Reads back the drawable resource that the background bitmap was decoded from, which
        // identifies the image shown.
        return shadowOf(((BitmapDrawable) button.getBackground()).getBitmap()).getCreatedFromResId();
    }

    private TextView label(int text) {
        // Null when no TextView under home shows that string.
        return findText(peldeVik.getString(text));
    }

    @Test
    public void batteryStatusFollowsTheBatteryBroadcast() {
        launch();
        // Set after launch, so the label shown comes from the broadcast rather than from the state
        // at startup.
        phone.setBattery(80, true);
        assertEquals("Battery 80% - Charging", ((TextView) home.findViewById(R.id.battery_status)).getText().toString());
    }

    @Test
    public void modeButtonsSwapImagesAndChooseTheUseCaseFile() {
        launch();
        assertEquals(R.drawable.airplane_mode_enabled, image(airplane));
        assertEquals(R.drawable.network_mode_disabled, image(network));

        network.performClick();
        assertFalse(PeldeVik.networkOff);
        assertEquals(R.drawable.airplane_mode_disabled, image(airplane));
        assertEquals(R.drawable.network_mode_enabled, image(network));
        // Checks only that the two labels differ in colour, not which colours they are.
        assertTrue(label(R.string.airplane).getCurrentTextColor() != label(R.string.wifi_cellular).getCurrentTextColor());
        PeldeVik.parseXMLUseCases();
        assertTrue(PeldeVik.xprtblConfigFile.endsWith("config/xprtbl_wifi_config.xml"));

        airplane.performClick();
        assertTrue(PeldeVik.networkOff);
        assertEquals(R.drawable.airplane_mode_enabled, image(airplane));
        PeldeVik.parseXMLUseCases();
        assertTrue(PeldeVik.xprtblConfigFile.endsWith("config/xprtbl_config.xml"));
    }

    @Test
    public void durationBarSelectsIterationsAndCautionsOffTheFullRun() {
        launch();
        SeekBar bar = views(home, SeekBar.class).get(0);
        assertNull(label(R.string.default_test_duration_text)); // the bar starts on the full run
        assertEquals(60, ReadConfigurationFromXML.iterations);

        bar.setProgress(3);
        // Progress 3 selects 20 iterations, while the parsed use-case list keeps 60 entries.
        assertEquals(20, ReadConfigurationFromXML.iterations);
        assertEquals(60, PeldeVik.xprtblUseCaseList.length);
        assertNotNull(findText("Test duration: 10:00 hours"));
        assertEquals(peldeVik.getString(R.string.caution_limited_iterations), dialogMessage());

        // Reset so the later null check sees only dialogs shown after this point.
        ShadowAlertDialog.reset();
        bar.setProgress(0);
        // At 0 the bar gives 7 iterations and, unlike progress 3, shows no caution dialog.
        assertEquals(7, ReadConfigurationFromXML.iterations);
        assertNotNull(label(R.string.default_test_duration_text));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private TextView findText(String text) {
        for (TextView view : views(home, TextView.class))
            if (view.getText().toString().equals(text))
                return view;
        return null;
    }

    @Test
    public void startRefusesUntilTheBatteryAndNetworkAllowARun() {
        // Each step fixes only the condition the last dialog named, which shows the checks come in
        // order: charger, battery level, network, airplane mode, then WiFi.
        launch();
        phone.setBattery(100, true);
        start.performClick();
        assertEquals(peldeVik.getString(R.string.unplug_charger_message), dialogMessage());

        phone.setBattery(90, false);
        start.performClick();
        // The required level is appended to the message after a space.
        assertEquals(peldeVik.getString(R.string.charge_device_message) + " 95%", dialogMessage());

        phone.setBattery(100, false);
        // Network mode is selected before any connection is set up.
        network.performClick();
        start.performClick();
        assertEquals(peldeVik.getString(R.string.check_your_network_message), dialogMessage());

        airplane.performClick();
        phone.wifi();
        start.performClick();
        assertEquals(peldeVik.getString(R.string.turn_on_airplane_mode_message), dialogMessage());

        // Airplane mode is turned on in settings while WiFi stays connected, and start still
        // refuses.
        android.provider.Settings.Global.putInt(peldeVik.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 1);
        start.performClick();
        assertEquals(peldeVik.getString(R.string.turn_off_wifi_message), dialogMessage());
        // None of the refused attempts started a WorkloadController.
        assertNull(phone.find(WorkloadController.class));

        // settle lets the activity start finish before top is read.
        phone.airplaneMode();
        start.performClick();
        phone.settle();
        assertTrue(phone.top() instanceof WorkloadController);
    }

    @Test
    public void aConfigWithoutANumericIterationCountGivesNoUseCases() throws Exception {
        launch();
        File config = appFile("config/xprtbl_config.xml");
        // Renaming the iterations attribute to runs removes the count that the parser looks for.
        Files.write(config.toPath(), read(config).replace("iterations=\"", "runs=\"").getBytes());
        PeldeVik.parseXMLUseCases();
        // The list is null, not empty, when the count is missing.
        assertNull(PeldeVik.xprtblUseCaseList);
    }

    @Test
    public void aNetworkRunOnEthernetWithoutACellularRadioStarts() throws Exception {
        // Airplane mode is off, the Phone has no network of its own, Ethernet is the active
        // connection and there is no mobile network info: a wired device without a cellular radio.
        Settings.Global.putInt(phone.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        phone.setNetwork(null);
        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // Extras come in key and value pairs: RUN 1 starts a run, MODE picks Network and ITER
        // gives the iteration count.
        launch("RUN", "1", "MODE", "Network", "ITER", "7");
        // Polls for up to one minute until the run screen is on top.
        assertTrue(phone.runUntil(() -> phone.top() instanceof WorkloadController, Duration.ofMinutes(1)));
        String timeSpec = read(new File(phone.find(WorkloadController.class).resultDirPath, "TimeSpec.txt"));
        // The third line of TimeSpec.txt names the connection, and Ethernet is written as Unknown.
        assertTrue(timeSpec, timeSpec.contains("\nUnknown\niterations=7\n"));
    }

    @Test
    public void fiveQuickTapsTurnOnDeveloperModeOnce() {
        launch();
        // Two rounds of five taps show that the mode turns on only once and its tab is added only
        // once, giving four tabs, not five.
        tapFiveTimes(home);
        tapFiveTimes(home);
        assertTrue(PeldeVik.developerModeActivated);
        assertEquals(peldeVik.getString(R.string.developer_mode_activated), ShadowToast.getTextOfLatestToast());
        // The three launch tabs plus Settings.
        assertEquals(4, peldeVik.getActionBar().getTabCount());
        assertEquals("Settings", peldeVik.getActionBar().getTabAt(3).getText());
        peldeVik.getActionBar().setSelectedNavigationItem(3);
        // settle lets the Settings page be created before its button is looked up.
        phone.settle();
        assertNotNull(peldeVik.findViewById(R.id.battery_status_override_button));
    }

    @Test
    public void automationExtrasChooseModeAndIterationsAndPressStart() throws Exception {
        // WiFi is connected before launch, so the automated start passes the network check.
        phone.wifi();
        launch("RUN", "1", "MODE", "Network", "ITER", "14");
        assertTrue(phone.runUntil(() -> phone.top() instanceof WorkloadController, Duration.ofMinutes(1)));
        assertFalse(PeldeVik.networkOff);
        String timeSpec = read(new File(phone.find(WorkloadController.class).resultDirPath, "TimeSpec.txt"));
        // Network mode on WiFi is written as Network-WiFi, followed by the count taken from ITER.
        assertTrue(timeSpec, timeSpec.contains("\nNetwork-WiFi\niterations=14\n"));
    }
}
