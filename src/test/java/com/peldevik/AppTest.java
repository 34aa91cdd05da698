package com.peldevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
    protected Phone phone;

    @Before
    public void bootPhone() throws Exception {
        StubServers.start();
        phone = new Phone(new File("target/test-phone"), true, START);
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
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

    protected static File appFile(String path) {
        return new File(PeldeVik.getPeldeVikRootDir() + path);
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
