package com.peldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.peldevik.stubs.StubServers;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class ContentTest extends AppTest {

    @Test
    public void firstLaunchDownloadsTheContentAndSecondFindsItInPlace() {
        PeldeVik peldeVik = phone.launch();
        for (String path : new String[] { "content/Video/peldevik_video.mp4", "content/Audio/peldevik_audio.mp3",
                "content/PersonalMedia/peldevik_photo.jpg", "content/PersonalMediaOrig/peldevik_photo.jpg" }) {
            String served = path.replace("PersonalMediaOrig", "PersonalMedia");
            assertEquals(path, new File(StubServers.STUBS, "files/" + served).length(), appFile(path).length());
        }
        assertEquals(peldeVik.getString(R.string.ux_tests_prompt_msg), dialogMessage());

        File video = appFile("content/Video/peldevik_video.mp4");
        video.setLastModified(0);
        phone.launch();
        assertEquals(0, video.lastModified());
    }

    @Test
    public void launchWithTheServerDownShowsNoInternetAndClosesOnOk() throws Exception {
        StubServers.stop();
        try {
            PeldeVik peldeVik = phone.launch();
            AlertDialog noInternet = null;
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (shadowOf((AlertDialog) dialog).getMessage().toString().equals(peldeVik.getString(R.string.no_internet_connection_msg)))
                    noInternet = (AlertDialog) dialog;
            noInternet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            phone.settle();
            assertTrue(peldeVik.isFinishing());
        } finally {
            StubServers.start();
        }
    }
}
