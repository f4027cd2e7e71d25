package io.zalvania.ZalvaniaPlatform;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.squareup.picasso.Picasso;

import io.zalvania.ZalvaniaPlatform.activity.LoginActivity;
import io.zalvania.ZalvaniaPlatform.activity.MainActivity;
import io.zalvania.ZalvaniaPlatform.activity.RegisterActivity;
import io.zalvania.ZalvaniaPlatform.activity.SplashActivity;
import io.zalvania.ZalvaniaPlatform.fragment.ArchiveFragment;
import io.zalvania.ZalvaniaPlatform.fragment.FavoritesFragment;
import io.zalvania.ZalvaniaPlatform.fragment.NewsFeedFragment;
import io.zalvania.ZalvaniaPlatform.network.WebService;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.PlatformServer;

/** Runs the app's own code against the platform stand-in, the way a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;

    @Before
    public void startPlatform() {
        // The server is started and then reset before every test, so requests() and loginRequest()
        // never see what an earlier test sent.
        PlatformServer.start();
        PlatformServer.reset();
        app = RuntimeEnvironment.getApplication();
        // Each test is a new start of the app's process: its static state starts over.
        MainActivity.isAppOpened = false;
        // The field name is "m" plus the simple class name, for example mNewsFeedFragment.
        // Renaming either the class or the field makes field() throw IllegalStateException.
        for (Class<?> tab : new Class<?>[]{NewsFeedFragment.class, FavoritesFragment.class, ArchiveFragment.class}) {
            field(tab, null, "m" + tab.getSimpleName(), true);
        }
        // Glide's too: Robolectric empties its threads' queues at the end of a test, so a load still
        // running then would never finish, and a later load of the same image would wait on it.
        field(Glide.class, null, "glide", true);
        // Receivers registered with the old singleton by an earlier test's screens are no longer
        // reached once it is cleared.
        field(LocalBroadcastManager.class, null, "mInstance", true);
    }

    /** A test's screens outlive it: the answers and images still on their way to them would make them load more in the next test. */
    @After
    public void stopLoading() {
        AsyncHttpClient client = (AsyncHttpClient) field(WebService.class, null, "client", false);
        // Passing true interrupts requests that are already running, not just queued ones.
        client.cancelAllRequests(true);
        // loopj cancels only the requests sent with a context. The answers to the others are handled here:
        // in the next test, closing this test's progress dialog would fail, since the looper's reset has
        // dropped the sync barrier of the dialog's pending layout.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) client.getThreadPool();
        // Both conditions are needed. A finished request thread may still have posted its answer
        // to the main looper, and that answer must be handled in this test.
        Host.waitFor(() -> requests.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        // Clearing the singleton lets the next test build a new Picasso. It is null when no image
        // loaded since the last clear.
        Picasso picasso = (Picasso) field(Picasso.class, null, "singleton", true);
        if (picasso != null) {
            // The old dispatcher thread is quit so it stops handling this test's image loads.
            Object dispatcher = field(Picasso.class, picasso, "dispatcher", false);
            ((HandlerThread) field(dispatcher.getClass(), dispatcher, "dispatcherThread", false)).quit();
        }
    }

    /** The owner's field (a static one when owner is null); with clear, the field is set to null as well. */
    private static Object field(Class<?> type, Object owner, String name, boolean clear) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(owner);
            if (clear) {
                field.set(owner, null);
            }
            return value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The latest login request for that user; screens left over from an earlier test may log their own user in meanwhile. */
    protected static PlatformServer.Request loginRequest(String email) {
        // Keeps the last matching request, or returns null when that user never logged in.
        return PlatformServer.requests().stream()
                .filter(r -> r.path.endsWith("/users/me/login") && email.equals(r.param("email")))
                .reduce((first, second) -> second).orElse(null);
    }

    protected String pref(String key) {
        return SharedPrefsUtils.getStringPreference(app, key);
    }

    protected void goOffline() {
        // A null active network makes the app see no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Lets the main looper's delayed tasks (splash delay, button resets) run. */
    protected static void passTime(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The activity of that class that the app starts next (waiting for the server's answer); others started meanwhile are passed over. */
    protected static Intent expectStarted(Class<? extends Activity> type) {
        // This is a one-element array so the lambda can hand the matched intent out.
        Intent[] next = new Intent[1];
        assertTrue(type.getSimpleName() + " not started", Host.waitFor(() -> {
            next[0] = Host.nextStarted();
            // Each poll consumes a started intent. Implicit intents have no component and never
            // match.
            return next[0] != null && next[0].getComponent() != null && type.getName().equals(next[0].getComponent().getClassName());
        }));
        return next[0];
    }

    /** The text that the latest dialog (SweetAlert or AlertDialog) shows. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        // SweetAlert's text view is tried first, then the platform AlertDialog's message. If
        // neither exists, this throws NullPointerException.
        TextView text = dialog.findViewById(cn.pedant.SweetAlert.R.id.content_text);
        if (text == null) {
            text = dialog.findViewById(android.R.id.message);
        }
        return text.getText().toString();
    }

    /** A launch before signing in: the splash stores the org's configuration, then opens RegisterActivity. */
    protected void loadConfig() {
        SharedPrefsUtils.setStringPreference(app, "IS_OPEN_APP_FIRST_TIME", "false");
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(Host.waitFor(() -> pref("APP_CONFIG") != null));
        // Five seconds of looper time let the splash's delayed start of the next screen run.
        passTime(5000);
        expectStarted(RegisterActivity.class);
    }

    /** Ana, with the org's configuration and past her first run, signs in: the main screen opens on the news feed. */
    protected MainActivity openMain() {
        loadConfig();
        // The first-run flag is per user: its key is the email followed by "_IS_FIRST_TIME".
        SharedPrefsUtils.setBooleanPreference(app, "ana@example.com_IS_FIRST_TIME", false);
        return signIn("ana@example.com", "ana12345");
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Logs in through LoginActivity, as a user does, and opens the main screen. */
    protected MainActivity signIn(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.edtEmail)).setText(email);
        ((TextView) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return (MainActivity) Host.launch(expectStarted(MainActivity.class));
    }
}
