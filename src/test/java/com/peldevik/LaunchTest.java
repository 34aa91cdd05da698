package com.peldevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.ActionBar;
import android.widget.TextView;

import com.peldevik.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        phone = new Phone(new File("target/test-phone"), true, 1797580800000L);
    }

    @Test
    public void launcherOpensTheThreeTabsOverTheHomeScreen() {
        PeldeVik peldeVik = phone.launch();

        ActionBar bar = peldeVik.getActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Home", bar.getTabAt(0).getText());
        assertEquals("Results", bar.getTabAt(1).getText());
        assertEquals("System Info", bar.getTabAt(2).getText());
        TextView status = peldeVik.findViewById(R.id.battery_status);
        assertNotNull(status);
        assertEquals("Battery 100% - Not charging", status.getText().toString());
    }
}
