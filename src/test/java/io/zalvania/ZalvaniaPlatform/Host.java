package io.zalvania.ZalvaniaPlatform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part of a run under Robolectric: idling the main looper, starting the activities the app asks for, screenshots. */
public final class Host {

    /**
     * Static helpers only.
     */
    private Host() {
    }

    /** Runs the main looper (and its delayed tasks up to the given time) while loopj's threads answer. */
    public static void idle(long millis) {
        // Wall-clock time, not looper time, because loopj answers on its own threads.
        long end = System.currentTimeMillis() + millis;
        do {
            // Each round moves the looper clock 50 ms and runs what falls due. The real 10 ms
            // sleep lets network threads post their results. Because this is a do-while, even
            // idle(0) runs one round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Idles until the condition holds, 10 s at most; returns whether it held. */
    public static boolean waitFor(BooleanSupplier condition) {
        // Wall-clock limit, so a condition that never holds fails after about 10 s.
        long end = System.currentTimeMillis() + 10_000;
        // Checked before idling, so a condition already true returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Runs only tasks already due. It does not move the looper clock.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        return true;
    }

    /** The next activity intent that the app started, or null. */
    public static Intent nextStarted() {
        // Each call removes the intent it returns.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the intent services that the app started, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Intent service;
        // Polls until no started service is left, so services started by a running one run too.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(service.getComponent().getClassName());
                // Runs the service's work on this thread before the loop goes on.
                Robolectric.buildIntentService(type, service).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Creates, starts and resumes the activity that the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        try {
            // The intent must name its component. An implicit one throws NullPointerException
            // here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the activity's window into target/NAME.png. */
    public static void screenshot(Activity activity, String name) {
        View v = activity.getWindow().getDecorView();
        // A window not laid out yet has no size, and createBitmap throws on a zero dimension.
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            return;
        }
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bmp));
        // The shot.dir property picks the folder, target by default. The folder must already
        // exist.
        String out = System.getProperty("shot.dir", "target") + "/" + name + ".png";
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("screenshot " + out);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for callers. The wait loops go on.
            Thread.currentThread().interrupt();
        }
    }
}
