/*
 * Tests of the content download at launch. A first launch must leave files the same size as those
 * StubServers serves and then show the UX-tests prompt, and a second launch must not rewrite them.
 * With the server down, the app must show a no-internet dialog whose OK closes it, or send the
 * user back to the installer when that package is installed.
 */
package com.peldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.peldevik.stubs.StubServers;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContentTest extends AppTest {

    @Test
    public void firstLaunchDownloadsTheContentAndSecondFindsItInPlace() {
        PeldeVik peldeVik = phone.launch();
        for (String path : new String[] { "content/Video/peldevik_video.mp4", "content/Audio/peldevik_audio.mp3",
                "content/PersonalMedia/peldevik_photo.jpg", "content/PersonalMediaOrig/peldevik_photo.jpg" }) {
            // The PersonalMediaOrig copy is checked against the same served PersonalMedia photo.
            String served = path.replace("PersonalMediaOrig", "PersonalMedia");
            // Only lengths are compared; the path serves as the failure message.
            assertEquals(path, new File(StubServers.STUBS, "files/" + served).length(), appFile(path).length());
        }
        assertEquals(peldeVik.getString(R.string.ux_tests_prompt_msg), dialogMessage());

        File video = appFile("content/Video/peldevik_video.mp4");
        // A modification time of 0 marks the file, so the check after the second launch shows it
        // was left untouched.
        video.setLastModified(0);
        phone.launch();
        assertEquals(0, video.lastModified());
    }

    private static List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        return messages;
    }

    @Test
    public void launchWithTheServerDownShowsNoInternetAndClosesOnOk() throws Exception {
        StubServers.stop();
        try {
            PeldeVik peldeVik = phone.launch();
            // The no-internet dialog is picked by its message among all shown dialogs, since
            // others may have been shown before it.
            AlertDialog noInternet = (AlertDialog) ShadowDialog.getShownDialogs()
                    .get(shownMessages().indexOf(peldeVik.getString(R.string.no_internet_connection_msg)));
            noInternet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            phone.settle();
            assertTrue(peldeVik.isFinishing());

            // with the installer app on the phone, the message sends the user back to it
            PackageInfo installer = new PackageInfo();
            installer.packageName = "com.peldevik.batteryxprtinstaller";
            installer.applicationInfo = new ApplicationInfo();
            installer.applicationInfo.packageName = installer.packageName;
            shadowOf(phone.app.getPackageManager()).installPackage(installer);
            peldeVik = phone.launch();
            assertTrue(shownMessages().contains(peldeVik.getString(R.string.run_installer_again_msg)));
        } finally {
            // Restarted in finally so that a failure here does not leave the servers down for
            // later tests.
            StubServers.start();
        }
    }
}
