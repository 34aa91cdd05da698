/*
 * Launch tests. They cover the launcher screen with its three tabs and pages, an empty
 * benchmarkAlreadyStarted.xml marker that still lets the tabs open, and a signal-strength change
 * after the activity is destroyed. They also cover the permission path where write-settings is
 * granted in system settings but storage is refused, which closes the app without tabs.
 */
package com.peldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.peldevik.ui.FirstScreenFragment;
import com.peldevik.ui.PreviousResultsFragment;
import com.peldevik.ui.SystemInfoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LaunchTest extends AppTest {

    @Test
    public void launcherOpensTheThreeTabsOverTheHomeScreen() {
        PeldeVik peldeVik = phone.launch();

        ActionBar bar = peldeVik.getActionBar();
        // Three tabs before developer mode; HomeScreenTest shows a fourth appearing after it.
        assertEquals(3, bar.getTabCount());
        assertEquals("Home", bar.getTabAt(0).getText());
        assertEquals("Results", bar.getTabAt(1).getText());
        assertEquals("System Info", bar.getTabAt(2).getText());
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment page : peldeVik.getSupportFragmentManager().getFragments())
            pages.add(page.getClass());
        // containsAll is used because the fragment manager may hold other fragments besides these
        // pages.
        assertTrue(pages.containsAll(Arrays.asList(FirstScreenFragment.class, PreviousResultsFragment.class, SystemInfoFragment.class)));
        // The text reflects the Phone's battery at launch, full and unplugged.
        assertEquals("Battery 100% - Not charging", ((TextView) peldeVik.findViewById(R.id.battery_status)).getText().toString());
    }

    @Test
    public void anEmptyRunMarkerOpensTheTabs() throws Exception {
        File marker = appFile("results/benchmarkAlreadyStarted.xml");
        // A zero-byte marker file; the launch must still show the normal tabs.
        marker.getParentFile().mkdirs();
        marker.createNewFile();
        assertEquals(3, phone.launch().getActionBar().getTabCount());
    }

    @Test
    public void aSignalReadingAfterTheSystemInfoPageIsGoneIsIgnored() {
        PeldeVik peldeVik = phone.launch();
        TelephonyManager telephony = (TelephonyManager) peldeVik.getSystemService(Context.TELEPHONY_SERVICE);
        // The activity is finished and settled first, so the signal update arrives after the page
        // is gone; the test passes as long as no exception escapes.
        peldeVik.finish();
        phone.settle();
        shadowOf(telephony).setSignalStrength(Shadow.newInstanceOf(SignalStrength.class));
        assertTrue(peldeVik.isDestroyed());
    }

    @Test
    public void launchAsksForWriteSettingsThenStorageAndClosesWhenRefused() {
        AppOpsManager appOps = (AppOpsManager) phone.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes write-settings read as denied, and both storage permissions are
        // denied too, so the launch meets both refusals.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), phone.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(phone.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PeldeVik peldeVik = phone.launch();
        // The write-settings message is formatted with the app name.
        assertEquals(String.format(peldeVik.getString(R.string.write_settings_permission_required), "PeldeVik"), dialogMessage());
        // The neutral button opens the system settings screen, which the Phone records as the
        // first activity started for another app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        phone.settle();

        // the user allows it in the system settings and comes back
        ShadowActivity.IntentForResult settings = phone.otherApps.get(0);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Allowing the op and delivering RESULT_OK repeats the user's return from settings, after
        // which the app must request storage.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), phone.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(peldeVik).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(peldeVik).getLastRequestedPermission();
        assertTrue(Arrays.asList(storage.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // and refuses storage
        peldeVik.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        assertTrue(dialogMessage().startsWith("PeldeVik cannot run without access to storage"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        phone.settle();
        assertTrue(peldeVik.isFinishing());
        // No tabs were added, because the app closed before setting up its pages.
        assertEquals(0, peldeVik.getActionBar().getTabCount());
    }
}
