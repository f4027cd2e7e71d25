package io.zalvania.ZalvaniaPlatform;

import android.app.Activity;
import android.content.Intent;

import io.zalvania.ZalvaniaPlatform.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.PlatformServer;

/**
 * The start command (see README): Robolectric hosts the app. Starts the platform stand-in, launches
 * SplashActivity, idles the main looper through its delays, starts each activity the app starts and
 * saves a screenshot of each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() {
        PlatformServer.start();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        int shown = 0;
        // Bounded at 30 one-second idles and 10 screens, so a run still ends when the app starts
        // nothing more or keeps switching screens.
        for (int step = 0; step < 30 && shown < 10; step++) {
            Host.runServices();
            Host.idle(1000);
            Intent next = Host.nextStarted();
            if (next != null && next.getComponent() != null) {
                // The current screen is saved before the next one is launched, so each image shows
                // the screen that started the next.
                Host.screenshot(screen, "start-" + shown + "-" + screen.getClass().getSimpleName());
                System.out.println("app started " + next.getComponent().getClassName());
                screen = Host.launch(next);
                shown++;
            }
        }
        // The last screen started nothing, so it is saved here under the next number.
        Host.screenshot(screen, "start-" + shown + "-" + screen.getClass().getSimpleName());
    }
}
