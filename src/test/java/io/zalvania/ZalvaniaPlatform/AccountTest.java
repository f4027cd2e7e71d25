/*
 * Robolectric tests of sign-up and sign-in against a test platform server. They cover registering
 * with an email and an invitation token followed by a password dialog, password login, codes
 * passed to ScanCodeActivity, login deep links, and what happens when the stored token expires or
 * the server forces a logout. Each test drives activities through their views, then checks the
 * activity started next, the values saved in shared preferences and the requests the server
 * received. Helpers such as pref, signIn, passTime, loginRequest, dialogText and expectStarted are
 * inherited from AppTest.
 */
package io.zalvania.ZalvaniaPlatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import io.zalvania.ZalvaniaPlatform.activity.LoginActivity;
import io.zalvania.ZalvaniaPlatform.activity.MainActivity;
import io.zalvania.ZalvaniaPlatform.activity.RegisterActivity;
import io.zalvania.ZalvaniaPlatform.activity.ScanCodeActivity;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.PlatformServer;

public class AccountTest extends AppTest {

    private RegisterActivity register;

    /**
     * Builds a fresh RegisterActivity on each call and keeps it in register, so error() reads the
     * latest screen. The second field takes the invitation token even though its id is
     * edtPassword. The click goes to btnLogin, the screen's Register button.
     */
    private void fillRegister(String email, String token) {
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) register.findViewById(R.id.edtPassword)).setText(token);
        register.findViewById(R.id.btnLogin).performClick();
    }

    /** Types into the password dialog that is showing and presses Register. */
    private static void enterPassword(String password, String confirm) {
        // Assumes the password dialog is the latest dialog shown, so this must follow a
        // fillRegister whose fields passed the checks.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        EditText confirmField = dialog.findViewById(R.id.passwordConfirm);
        // A null confirm leaves the confirmation field as it is; the scanned-code test passes null
        // and still registers.
        if (confirm != null) {
            confirmField.setText(confirm);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        passTime(0);
    }

    private static CharSequence error(android.app.Activity activity, int field) {
        return ((EditText) activity.findViewById(field)).getError();
    }

    @Test
    public void registerWithInvitationTokenOpensMain() {
        // On the success path, matching passwords start MainActivity. The email, the password, an
        // auth token and the user JSON holding the name from the server are all stored. The
        // invitation token travels as the "token" parameter of the login request.
        fillRegister("bruno@example.com", "7Q2K9");
        enterPassword("secret1", "secret1");
        expectStarted(MainActivity.class);
        assertEquals("bruno@example.com", pref("LOGIN_USER_EMAIL"));
        assertEquals("secret1", pref("LOGIN_USER_PASSWORD"));
        assertEquals("7Q2K9", loginRequest("bruno@example.com").param("token"));
        assertNotNull(pref("AUTH_TOKEN"));
        assertTrue(pref("LOGIN_USER").contains("Bruno Alves"));
    }

    @Test
    public void registerChecksFieldsAndPasswords() {
        // Each bad input puts its error on the field: an empty email, a token of one space (so
        // whitespace counts as empty), and an email with nothing after @. In the dialog, an empty
        // password and a mismatch each show a toast, and no login request is sent.
        fillRegister("", "7Q2K9");
        assertEquals("Please enter valid email", error(register, R.id.edtEmail));
        fillRegister("bruno@example.com", " ");
        assertEquals("Please enter valid token", error(register, R.id.edtPassword));
        fillRegister("bruno@", "7Q2K9");
        assertEquals("Please enter valid email", error(register, R.id.edtEmail));

        fillRegister("bruno@example.com", "7Q2K9");
        enterPassword("", "");
        assertEquals("Please enter valid password", ShadowToast.getTextOfLatestToast());
        enterPassword("secret1", "other");
        assertEquals("Your passwords do not match", ShadowToast.getTextOfLatestToast());
        assertNull(loginRequest("bruno@example.com"));
    }

    @Test
    public void refusedTokenShowsTheServersMessageAndResetsTheButton() {
        fillRegister("bruno@example.com", "WRONG");
        enterPassword("secret1", "secret1");
        // The server answers asynchronously, so the test waits for both the request and the
        // SweetAlert error dialog before reading the dialog's text.
        assertTrue(Host.waitFor(() -> loginRequest("bruno@example.com") != null && ShadowDialog.getLatestDialog() instanceof cn.pedant.SweetAlert.SweetAlertDialog));
        assertEquals("Invalid invitation token", dialogText());
        // After passTime(3000), the button must read "Register" again and be enabled, and no
        // activity may have been started.
        passTime(3000);
        Button button = register.findViewById(R.id.btnLogin);
        assertEquals("Register", button.getText().toString());
        assertTrue(button.isEnabled());
        assertNull(Host.nextStarted());
    }

    @Test
    public void loginDeepLinkAndLoginLinkLeaveRegister() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zalvania://login?id=1&token=abcd&ref=mail"));
        Robolectric.buildActivity(RegisterActivity.class, link).setup();
        expectStarted(MainActivity.class);

        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView login = register.findViewById(R.id.txtLogin);
        ((Spannable) login.getText()).getSpans(0, login.length(), ClickableSpan.class)[0].onClick(login);
        expectStarted(LoginActivity.class);
    }

    @Test
    public void loginWithPasswordOpensMain() {
        // signIn must leave IS_LOGIN true as well as store the email.
        signIn("eva@example.com", "eva12345");
        assertEquals("eva@example.com", pref("LOGIN_USER_EMAIL"));
        assertTrue(SharedPrefsUtils.getBooleanPreference(app, "IS_LOGIN", false));
    }

    @Test
    public void loginChecksFieldsAndShowsRefusal() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.edtEmail);
        EditText password = login.findViewById(R.id.edtPassword);
        Button button = login.findViewById(R.id.btnLogin);
        email.setText("eva@example.com");
        // The email is well formed here, so the error lands on the empty password. The next click
        // uses an email with no @ and a non-empty password, and the error moves to the email
        // field.
        button.performClick();
        assertEquals("Please enter valid password", password.getError());
        email.setText("eva");
        password.setText("wrong");
        button.performClick();
        assertEquals("Please enter valid email", email.getError());

        email.setText("eva@example.com");
        // A well-formed but wrong pair reaches the server, and its refusal text is shown in a
        // SweetAlert dialog; the button text returns to "Login" afterwards.
        button.performClick();
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof cn.pedant.SweetAlert.SweetAlertDialog));
        assertEquals("Invalid email or password", dialogText());
        passTime(3000);
        assertEquals("Login", button.getText().toString());
        assertNull(Host.nextStarted());
    }

    @Test
    public void scannedRegisterCodeRegistersAndTheMainScreenCanUseTheSession() {
        ScanCodeActivity scan = Robolectric.buildActivity(ScanCodeActivity.class).setup().get();
        // A register code carries the email, token and ref. Scanning it opens the password dialog
        // without the form, and its ref reaches the login request.
        scan.handleResult(new Result("zalvania://register?email=carla@example.com&token=X4M8P&ref=qr", null, null, BarcodeFormat.QR_CODE));
        enterPassword("carla123", null);
        expectStarted(MainActivity.class);
        assertEquals("qr", loginRequest("carla@example.com").param("ref"));
        // what the main screen and the background login read
        assertEquals("carla@example.com", pref("LOGIN_USER_EMAIL"));
        assertEquals("carla123", pref("LOGIN_USER_PASSWORD"));
        // Launching MainActivity afterwards must call /sidebar with the saved token as a Bearer
        // header, which shows the stored session is usable.
        Host.launch(new Intent(app, MainActivity.class));
        assertTrue(Host.waitFor(() -> PlatformServer.lastRequest("/sidebar") != null));
        assertEquals("Bearer " + pref("AUTH_TOKEN"), PlatformServer.lastRequest("/sidebar").header("authorization"));
    }

    @Test
    public void scannedLoginCodeOpensMainAndOtherCodesAreRefused() {
        ScanCodeActivity scan = Robolectric.buildActivity(ScanCodeActivity.class).setup().get();
        // Text that is not a zalvania link shows "Bad params" and starts nothing, and the same
        // activity then still accepts a valid login code.
        scan.handleResult(new Result("https://example.com/x", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Bad params", dialogText());
        assertNull(Host.nextStarted());
        scan.handleResult(new Result("zalvania://login?id=1&token=abcd&ref=qr", null, null, BarcodeFormat.QR_CODE));
        expectStarted(MainActivity.class);
    }

    @Test
    public void expiredTokenLogsInAgainInTheBackgroundAndRetries() {
        signIn("ana@example.com", "ana12345");
        String expired = "Bearer " + pref("AUTH_TOKEN");
        // Once the server rejects the stored token, MainActivity must log in again in the
        // background with the saved email and password. It then retries /sidebar with a different
        // header, and the drawer fills with the 10 groups from the retried answer.
        PlatformServer.expireTokens();
        MainActivity main = (MainActivity) Host.launch(new Intent(app, MainActivity.class));
        ExpandableListView drawer = main.findViewById(R.id.navdrawer);
        // The feed logs in again too, so the token stored last need not be the one the sidebar was retried with.
        assertTrue(Host.waitFor(() -> PlatformServer.lastRequest("/sidebar") != null
                && !expired.equals(PlatformServer.lastRequest("/sidebar").header("authorization"))
                && drawer.getExpandableListAdapter() != null && drawer.getExpandableListAdapter().getGroupCount() == 10));
    }

    @Test
    public void refusedBackgroundLoginLogsOut() {
        signIn("ana@example.com", "ana12345");
        PlatformServer.expireTokens();
        // With the token expired and the password changed, the background login is refused. The
        // app must then open RegisterActivity and set IS_LOGIN to false.
        PlatformServer.setPassword("ana@example.com", "changed");
        Host.launch(new Intent(app, MainActivity.class));
        expectStarted(RegisterActivity.class);
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "IS_LOGIN", true));
    }

    @Test
    public void forcedLogoutShowsTheUpgradeDialogOnRegister() {
        signIn("ana@example.com", "ana12345");
        // A forced logout sends the user to RegisterActivity with an "UpgradeAvailable" extra and
        // clears IS_LOGIN. Launching that intent shows a SweetAlert dialog whose confirm button
        // reads "Upgrade".
        PlatformServer.forceLogout();
        Host.launch(new Intent(app, MainActivity.class));
        Intent next = expectStarted(RegisterActivity.class);
        assertNotNull(next.getStringExtra("UpgradeAvailable"));
        assertFalse(SharedPrefsUtils.getBooleanPreference(app, "IS_LOGIN", true));
        Host.launch(next);
        assertEquals("Upgrade", ((Button) ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button)).getText().toString());
    }
}
