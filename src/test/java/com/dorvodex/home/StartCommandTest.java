/*
 * Runs the app's start command with System.out captured as UTF-8 and the "screenshot" system
 * property naming a temporary PNG. It then checks that the printed text holds the home activity's
 * name and its labels, and that the image written there has the screen's size.
 */
package com.dorvodex.home;

import com.dorvodex.AppStart;
import com.dorvodex.AppTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * NATIVE mode draws real pixels, and the 360x640 dp screen at xhdpi, 2 pixels per dp, gives the
 * 720x1280 image checked below.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class StartCommandTest extends AppTestBase {
    // the start command resumes the launcher, prints its real texts and writes its screenshot
    @Test
    public void startCommandShowsHomeScreen() throws Exception {
        File png = File.createTempFile("screen", ".png");
        System.setProperty("screenshot", png.getPath());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            new AppStart().start();
        } finally {
            // Restoring System.out and clearing the property in finally also runs when start
            // throws, so later code neither prints into this buffer nor writes a screenshot.
            System.setOut(stdout);
            System.clearProperty("screenshot");
        }
        String text = out.toString("UTF-8");
        for (String shown : new String[]{"== com.dorvodex.activity.MainActivity2", "抢红包神器", "抢到红包(个)",
                "用户ID：", "开启抢红包", "手气最佳", "更多功能", "红包记录", "联系客服"}) {
            assertTrue(shown, text.contains(shown));
        }
        BufferedImage bitmap = ImageIO.read(png);
        assertEquals(720, bitmap.getWidth());
        assertEquals(1280, bitmap.getHeight());
    }
}
