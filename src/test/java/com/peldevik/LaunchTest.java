package com.peldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.peldevik.ui.FirstScreenFragment;
import com.peldevik.ui.PreviousResultsFragment;
import com.peldevik.ui.SystemInfoFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LaunchTest extends AppTest {

    @Test
    public void launcherOpensTheThreeTabsOverTheHomeScreen() {
        PeldeVik peldeVik = phone.launch();

        ActionBar bar = peldeVik.getActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Home", bar.getTabAt(0).getText());
        assertEquals("Results", bar.getTabAt(1).getText());
        assertEquals("System Info", bar.getTabAt(2).getText());
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment page : peldeVik.getSupportFragmentManager().getFragments())
            pages.add(page.getClass());
        assertTrue(pages.containsAll(Arrays.asList(FirstScreenFragment.class, PreviousResultsFragment.class, SystemInfoFragment.class)));
        assertEquals("Battery 100% - Not charging", ((TextView) peldeVik.findViewById(R.id.battery_status)).getText().toString());
    }
}
