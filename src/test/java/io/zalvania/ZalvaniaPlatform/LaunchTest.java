/*
 * Robolectric tests of the launch path through SplashActivity. They cover a first run that stores
 * the org config and saves the intro video, a later run that skips the download, offline and
 * unknown-org errors, a forced upgrade, the push token sent at login, and invitation links. Each
 * test builds the splash, optionally with a VIEW intent, and waits for the preferences it writes.
 * Then passTime(5000) lets the splash hand over, and the test checks which activity was started.
 */
package io.zalvania.ZalvaniaPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.pedant.SweetAlert.SweetAlertDialog;

import io.zalvania.ZalvaniaPlatform.activity.MainActivity;
import io.zalvania.ZalvaniaPlatform.activity.RegisterActivity;
import io.zalvania.ZalvaniaPlatform.activity.SplashActivity;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PlatformServer;

public class LaunchTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume, so its network work has begun
     * when this returns.
     */
    private SplashActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /**
     * getDir creates the app-private "vidDir" directory if it does not exist yet. The intro video
     * is expected in that directory under this file name.
     */
    private File introVideo() {
        return new File(app.getDir("vidDir", Context.MODE_PRIVATE), "intro_video.mp4");
    }

    @Test
    public void firstLaunchStoresConfigSavesVideoThenOpensRegister() throws Exception {
        SplashActivity splash = launch(null);
        // The first-run flag is stored as the string "false", not as a boolean, so the wait
        // compares strings.
        assertTrue(Host.waitFor(() -> "false".equals(pref("IS_OPEN_APP_FIRST_TIME"))));
        assertEquals("/api/v1/orgs/code/0grlyg", PlatformServer.lastRequest("/api/v1/orgs/code/").path);
        // A non-empty file shows the intro video was downloaded and written.
        assertTrue(introVideo().length() > 0);
        JSONObject config = new JSONObject(pref("APP_CONFIG"));
        assertTrue(config.getJSONObject("data").getString("intro_video").startsWith("https://"));
        Host.screenshot(splash, "splash");

        // Nothing may start before the splash's delay has run out.
        assertNull(Host.nextStarted());
        passTime(5000);
        // Not logged in, so the splash hands over to registration rather than the main screen.
        expectStarted(RegisterActivity.class);
    }

    @Test
    public void laterLaunchSkipsTheDownloadAndOpensMainWhenLoggedIn() {
        SharedPrefsUtils.setStringPreference(app, "IS_OPEN_APP_FIRST_TIME", "false");
        SharedPrefsUtils.setBooleanPreference(app, "IS_LOGIN", true);
        launch(null);
        // Waits for the config even on a later run, since the app still fetches it from the
        // server.
        assertTrue(Host.waitFor(() -> pref("APP_CONFIG") != null));
        passTime(5000);
        expectStarted(MainActivity.class);
        // No request for an .mp4 file means the video was not downloaded again.
        for (PlatformServer.Request request : PlatformServer.requests()) {
            assertFalse(request.path, request.path.endsWith(".mp4"));
        }
    }

    @Test
    public void offlineLaunchOffersRetry() {
        goOffline();
        launch(null);
        // Both messages are checked right after setup without waiting, so the offline case is
        // handled before any request goes out.
        assertEquals(app.getString(R.string.error_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.error_loading_splash_video), dialogText());
    }

    @Test
    public void unknownOrganisationShowsTheServersError() {
        PlatformServer.removeOrg("0grlyg");
        launch(null);
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog));
        // The dialog shows the server's own error text, not a string from the app's resources.
        assertEquals("Organization not found", dialogText());
    }

    @Test
    public void oldVersionLogsOutAndShowsTheUpgradeDialog() {
        // With the server's minimum version raised, a logged-in user is logged out and sent to
        // registration.
        PlatformServer.setMinVersion("2.0");
        SharedPrefsUtils.setStringPreference(app, "IS_OPEN_APP_FIRST_TIME", "false");
        SharedPrefsUtils.setBooleanPreference(app, "IS_LOGIN", true);
        launch(null);
        assertTrue(Host.waitFor(() -> pref("APP_CONFIG") != null));
        passTime(5000);
        Intent register = expectStarted(RegisterActivity.class);
        // Default true, so the assertion needs an explicit false in the preferences.
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "IS_LOGIN", true));
        Host.launch(register);
        // Registration, once launched with the intent it was started with, shows a dialog; only
        // its presence is checked.
        assertNotNull(dialogText());
    }

    @Test
    public void pushTokenFromTheRegistrationServiceIsSentAtLogin() {
        launch(null);
        // Runs the intent services the splash started. This is where the push token gets stored.
        Host.runServices();
        assertTrue(Host.waitFor(() -> pref("PUSH_TOKEN") != null));
        signIn("ana@example.com", "ana12345");
        // The login request's dpushtoken parameter must equal the stored push token.
        assertEquals(pref("PUSH_TOKEN"), loginRequest("ana@example.com").param("dpushtoken"));
    }

    @Test
    public void invitationLinkRegistersAutomatically() {
        // The invitation link carries an email and a token, and the app registers with them
        // without any input.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://platform.example/invite?email=bruno@example.com&token=7Q2K9")));
        assertTrue(Host.waitFor(() -> "false".equals(pref("IS_OPEN_APP_FIRST_TIME"))));
        passTime(5000);
        expectStarted(MainActivity.class);
        // The email from the link becomes the logged-in user's email, and a token is stored.
        assertEquals("bruno@example.com", pref("LOGIN_USER_EMAIL"));
        assertNotNull(pref("AUTH_TOKEN"));
    }

    @Test
    public void invitationLinkOfAnActiveUserEndsOnRegisterWithLoginAdvice() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://platform.example/invite?email=ana@example.com&token=AN4C0")));
        assertTrue(Host.waitFor(() -> "false".equals(pref("IS_OPEN_APP_FIRST_TIME"))));
        passTime(5000);
        // For a user who is already active, the flow ends on registration, which explains with a
        // dialog that the account can log in.
        Host.launch(expectStarted(RegisterActivity.class));
        assertEquals("Your account has already been registered so you may login", dialogText());
    }
}
