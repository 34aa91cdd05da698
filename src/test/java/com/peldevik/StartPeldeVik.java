package com.peldevik;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.peldevik.stubs.StubServers;
import com.peldevik.ui.Results;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;

/**
 * The start command (see README): PeldeVik on a phone whose storage is target/phone and stays
 * from one start to the next. -Dextras="KEY=VALUE ..." are the launch extras, as am start -e
 * gives them; with RUN the phone lets the run go on until its results show. The phone is in
 * airplane mode, or on Wi-Fi for MODE=Network. The screen is left in target/peldevik-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPeldeVik {

    @Test
    public void start() throws Exception {
        StubServers.start();
        Phone phone = new Phone(new File("target/phone"), false, Instant.now().toEpochMilli());
        String[] extras = System.getProperty("extras", "").trim().isEmpty() ? new String[0]
                : System.getProperty("extras").trim().split("[\\s,=]+");
        if (System.getProperty("extras", "").contains("MODE=Network"))
            phone.wifi();
        phone.launch(extras);
        if (System.getProperty("extras", "").contains("RUN=")) {
            boolean done = phone.runUntil(() -> phone.top() instanceof Results, Duration.ofHours(40));
            System.out.println(done ? "The run ended on its results." : "No results after 40 hours.");
        }
        Activity top = phone.top();
        View screen = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/peldevik-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(top.getTitle() + ": " + png);
    }
}
