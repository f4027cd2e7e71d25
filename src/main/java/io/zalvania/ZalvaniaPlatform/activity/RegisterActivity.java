/*
 * Registers a user who has an email and a token: once both fields pass their checks, a dialog
 * collects a password twice, and doRegister posts it with device details to the login endpoint. On
 * success the response, credentials and auth token are stored in shared preferences, and the main
 * screen opens while this and the activities below it with the same affinity are closed. On
 * failure the server's message is shown and the button is re-armed after three seconds. mPassword
 * carries the confirmed password from the dialog to the request and is cleared on cancel and after
 * a failed attempt. onCreate also handles a login deep link, a stored registration response and an
 * upgrade prompt passed in the intent.
 */
package io.zalvania.ZalvaniaPlatform.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.hkm.ui.processbutton.iml.ActionProcessButton;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.app_upgrade.AppUpgrade;
import io.zalvania.ZalvaniaPlatform.network.WebService;
import io.zalvania.ZalvaniaPlatform.theme.AppLogo;
import io.zalvania.ZalvaniaPlatform.util.ProgressGenerator;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;
import io.zalvania.ZalvaniaPlatform.util.Util;
import io.zalvania.ZalvaniaPlatform.util.Validator;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
    private static final String TAG = "RegisterActivity";
    private TextView txtLogin, txtEmail, txtSupport;
    private ImageView imgLogo;
    private MaterialEditText edtEmail, edtToken;

    private ProgressGenerator progressGeneratorRegister, progressGeneratorScanCode;
    private ActionProcessButton btnRegister, btnScanCode;
    /**
     * Last confirmed password. The dialog's Register button sets it, doRegister reads it, a
     * successful response stores it, and it prefills the dialog. It is reset to an empty string
     * when the dialog is cancelled or a request fails.
     */
    private String mPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A true launchRegisterActivity extra starts a new instance of this screen and closes the
        // activities sharing its affinity; this instance still runs the rest of onCreate.
        if (getIntent().hasExtra("launchRegisterActivity")) {
            if (getIntent().getBooleanExtra("launchRegisterActivity", false)) {
                Intent mIntent = new Intent(RegisterActivity.this, RegisterActivity.class);
                startActivity(mIntent);
                finishAffinity();
            }
        }

        setContentView(R.layout.activity_register);
        // Passing the launch intent through onNewIntent gives a deep link that starts this
        // activity the same handling as one delivered to an existing instance.
        onNewIntent(getIntent());

        txtLogin = (TextView) findViewById(R.id.txtLogin);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtSupport = (TextView) findViewById(R.id.txtSupport);

        imgLogo = (ImageView) findViewById(R.id.imgLogo);

        edtEmail = (MaterialEditText) findViewById(R.id.edtEmail);
        edtToken = (MaterialEditText) findViewById(R.id.edtPassword);

        // Any failure while loading the logo is ignored, which leaves the image view as the layout
        // defines it.
        try {
            Picasso.with(this)
                    .load(AppLogo.getAppLogo(this))
                    .into(imgLogo);
        } catch (Exception e) {
        }

        SpannableString s1 = new SpannableString("if you have an account, you may LOGIN");
        ClickableSpan span1 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent mIntent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivity(mIntent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // Characters 32 to 37 are the word LOGIN: the 32-character prefix "if you have an account,
        // you may " comes first, and the end index is exclusive.
        s1.setSpan(span1, 32, 37, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtLogin.setText(s1);
        txtLogin.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString s2 = new SpannableString("if you need help, contact us at hello@mail.example");
        ClickableSpan span2 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // A mailto intent sent through a chooser lets the user pick any installed mail
                // app.
                Intent emailIntent = new Intent(
                        Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "hello@mail.example", null));

                startActivity(Intent
                        .createChooser(emailIntent, "Send Email"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The span covers indices 32 to 50, which are the 18 characters of the address after the
        // 32-character prefix ending in "at ". Changing this text means recomputing both indices.
        s2.setSpan(span2, 32, 50, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtEmail.setText(s2);
        txtEmail.setMovementMethod(LinkMovementMethod.getInstance());

        progressGeneratorRegister = new ProgressGenerator(new ProgressGenerator.OnCompleteListener() {
            @Override
            public void onComplete() {
            }
        });
        progressGeneratorScanCode = new ProgressGenerator(new ProgressGenerator.OnCompleteListener() {
            @Override
            public void onComplete() {
            }
        });

        // The support page opens in whatever app handles view intents for that URI.
        txtSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://platform.example/support"));
                startActivity(i);
            }
        });

        btnRegister = (ActionProcessButton) findViewById(R.id.btnLogin);
        btnRegister.setMode(ActionProcessButton.Mode.ENDLESS);
        // Checks run in order and stop at the first failure: blank email, then blank token, then
        // email format. The password dialog opens only when all three pass. The isEmpty and length
        // tests check the same thing on the trimmed text.
        btnRegister.setOnClickNormalState(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Util.hideKeyboard(RegisterActivity.this, v);

                if (edtEmail.getText().toString().trim().isEmpty() || edtEmail.getText().toString().trim().length() == 0) {
                    edtEmail.setError("Please enter valid email");
                } else if (edtToken.getText().toString().trim().isEmpty() || edtToken.getText().toString().trim().length() == 0) {
                    edtToken.setError("Please enter valid token");
                } else if (!Validator.isValidEmail(edtEmail.getText().toString())) {
                    edtEmail.setError("Please enter valid email");
                } else {
                    getPassword();
                }
            }
        }).build();

        btnScanCode = (ActionProcessButton) findViewById(R.id.btnScanCode);

        btnScanCode.setMode(ActionProcessButton.Mode.ENDLESS);
        btnScanCode.setOnClickNormalState(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Util.hideKeyboard(RegisterActivity.this, v);

                // This screen is not finished here, so returning from the scanner comes back to
                // it.
                Intent mIntent = new Intent(RegisterActivity.this, ScanCodeActivity.class);
                startActivity(mIntent);
            }
        }).build();

        // This runs on every creation. The upgrade prompt appears only when the intent carries an
        // UpgradeAvailable extra.
        checkURLRegistration();
        if (getIntent().hasExtra("UpgradeAvailable")) {
            showUpgrade();
        }
    }

    /**
     * Sends the registration request built from the email and token fields, mPassword and device
     * details. mPassword must already hold the confirmed password, as getPassword ensures before
     * calling.
     */
    public void doRegister() {

        // Returning here, before the button is disabled, leaves it clickable so the user can retry
        // once online.
        if (!Util.isOnline(RegisterActivity.this)) {
            String message = getString(R.string.error_internet);
            Util.showMessage(RegisterActivity.this, message);
            return;
        }
        // The size is sent as dres in WIDTHXHEIGHT pixel form, for example 1080X1920, read from
        // the default display's metrics.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;

        int height = metrics.heightPixels;
        RequestParams params = new RequestParams();

        params.put("email", edtEmail.getText());
        params.put("password", mPassword);
        params.put("token", edtToken.getText());
        params.put("dmake", Build.MANUFACTURER);
        params.put("dmodel", Build.MODEL);
        params.put("dos", "Android");
        params.put("dosv", Build.VERSION.RELEASE);
        params.put("dres", width + "X" + height);
        // did is the device's Settings.Secure ANDROID_ID, and dpushtoken is whatever the
        // PUSH_TOKEN preference currently holds.
        params.put("did", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        params.put("dpushtoken", SharedPrefsUtils.getStringPreference(RegisterActivity.this, "PUSH_TOKEN"));

        if (Util.isTablet(this))
            params.put("dtype", "tablet");
        else
            params.put("dtype", "smartphone");

        // Disabling the button and setting progress 1 blocks repeat taps while the request is in
        // flight; registerAgain undoes both on every outcome other than success.
        btnRegister.setEnabled(false);
        btnRegister.setProgress(1);
        WebService.post("/users/me/login", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.v(TAG, "onSuccess");
                // When AppUpgrade.isAppUpgrade treats the body as an upgrade response, the handler
                // returns at once, so neither the login steps nor registerAgain run.
                if (responseBody != null && AppUpgrade.isAppUpgrade(RegisterActivity.this, new String(responseBody)))
                    return;
                try {
                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                    // Success requires meta.code to read as "200". A missing meta object or code
                    // throws and is caught below, which also leads to registerAgain.
                    if (jsonObject.getJSONObject("meta").getString("code").equals("200")) {
                        btnRegister.setProgress(100);
                        // The full response, email, password and auth token are saved. optString
                        // yields an empty token if data has no token field, while a missing data
                        // object throws and ends in registerAgain.
                        SharedPrefsUtils.setStringPreference(RegisterActivity.this, "LOGIN_USER", new String(responseBody));
                        SharedPrefsUtils.setStringPreference(RegisterActivity.this, "LOGIN_USER_EMAIL", edtEmail.getText().toString());
                        SharedPrefsUtils.setStringPreference(RegisterActivity.this, "LOGIN_USER_PASSWORD", mPassword);
                        SharedPrefsUtils.setStringPreference(RegisterActivity.this, "AUTH_TOKEN", jsonObject.optJSONObject("data").optString("token"));
                        SharedPrefsUtils.setBooleanPreference(RegisterActivity.this, "IS_LOGIN", true);

                        Intent mIntent = new Intent(RegisterActivity.this, MainActivity.class);
                        startActivity(mIntent);
                        // finishAffinity closes this screen and the activities below it with the
                        // same affinity, so Back from the main screen does not return here. The
                        // return skips registerAgain.
                        finishAffinity();
                        return;
                    } else {
                        // A non-200 code shows meta.error_message and falls through to
                        // registerAgain, as does any parsing exception.
                        String message = jsonObject.getJSONObject("meta").getString("error_message");
                        Util.showMessage(RegisterActivity.this, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                registerAgain();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.v(TAG, "onFailure");
                if (error != null)
                    error.printStackTrace();
                if (responseBody != null)
                    Log.v("onFailure", new String(responseBody));
                // The body's meta.error_message is shown when possible; with no body, the
                // throwable's message is shown, and with neither, nothing is shown. A body that is
                // not the expected JSON only logs a stack trace.
                try {
                    if (responseBody != null) {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        String message = jsonObject.getJSONObject("meta").getString("error_message");
                        Util.showMessage(RegisterActivity.this, message);
                    } else if (error != null) {
                        Util.showMessage(RegisterActivity.this, error.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                registerAgain();
            }

            // Sets progress -1 to show the button's error state. After 3000 ms it restores the
            // label and colour, enables the button, reattaches the validating click listener and
            // clears mPassword, so the next dialog opens with empty password fields.
            public void registerAgain() {
                btnRegister.setProgress(-1);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnRegister.setText("Register");
                        btnRegister.setBackgroundColor(Color.parseColor("#4385f5"));
                        btnRegister.setEnabled(true);
                        setRegisterButtonClick();
                        mPassword = "";
                    }
                }, 3000);
            }
        });
    }

    /**
     * Reattaches the same listener as in onCreate: blank email, then blank token, then email
     * format, with the password dialog opened only when all pass.
     */
    private void setRegisterButtonClick() {
        btnRegister.setOnClickNormalState(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.hideKeyboard(RegisterActivity.this, v);
                if (edtEmail.getText().toString().trim().isEmpty() || edtEmail.getText().toString().trim().length() == 0) {
                    edtEmail.setError("Please enter valid email");
                } else if (edtToken.getText().toString().trim().isEmpty() || edtToken.getText().toString().trim().length() == 0) {
                    edtToken.setError("Please enter valid token");
                } else if (!Validator.isValidEmail(edtEmail.getText().toString())) {
                    edtEmail.setError("Please enter valid email");
                } else {
                    getPassword();
                }
            }
        }).build();
    }

    /**
     * Shows a dialog with the email read-only and both password fields prefilled from mPassword.
     * Register dismisses it and checks in order for a blank password, a blank confirmation and a
     * mismatch. Each failure shows a toast and opens a fresh dialog, so the user loops until the
     * input passes or Cancel is pressed.
     */
    public void getPassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_signin, null);
        final EditText username = (EditText) mView.findViewById(R.id.username);
        final EditText password = (EditText) mView.findViewById(R.id.password);
        final EditText passwordConfirm = (EditText) mView.findViewById(R.id.passwordConfirm);
        username.setEnabled(false);
        username.setText(edtEmail.getText());
        password.setText(mPassword);
        passwordConfirm.setText(mPassword);
        password.requestFocus();
        builder.setView(mView)

                .setPositiveButton("Register", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (password.getText().toString().trim().isEmpty() || password.getText().toString().trim().length() == 0) {
                            Util.showToast(RegisterActivity.this, "Please enter valid password");
                            getPassword();
                        } else if (passwordConfirm.getText().toString().trim().isEmpty() || passwordConfirm.getText().toString().trim().length() == 0) {
                            Util.showToast(RegisterActivity.this, "Please enter valid confirm password");
                            getPassword();
                        } else if (!password.getText().toString().equals(passwordConfirm.getText().toString())) {
                            Util.showToast(RegisterActivity.this, "Your passwords do not match");
                            getPassword();
                        } else {
                            mPassword = password.getText().toString();
                            doRegister();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Cancelling drops any confirmed password, so no later request can reuse
                        // it.
                        mPassword = "";
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Hides the keyboard for whichever view has focus when the dialog closes,
                        // whichever button closed it.
                        Util.hideKeyboard(RegisterActivity.this, getCurrentFocus());
                    }
                });
        final AlertDialog dialog = builder.create();
        // The dialog is not cancelable, so Back and outside taps do not close it; only its two
        // buttons do.
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Shows, once, the outcome of a registration stored under URL_REGISTERED_USER. The preference
     * is emptied before parsing, so even a response that fails to parse is not shown again. A 401
     * with the already-active message offers a dialog leading to the login screen; any other code
     * shows error_message. Missing meta fields are ignored silently.
     */
    private void checkURLRegistration() {
        String response = SharedPrefsUtils.getStringPreference(RegisterActivity.this, "URL_REGISTERED_USER");
        if (response != null && response.length() > 0) {
            SharedPrefsUtils.setStringPreference(RegisterActivity.this, "URL_REGISTERED_USER", "");
            try {
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.getJSONObject("meta").getInt("code");
                String error_message = jsonObject.getJSONObject("meta").getString("error_message");
                if (code == 401) {

                    // The exact server text is compared, so any change in its wording sends this
                    // case to the generic message branch below.
                    if (error_message.equals("User is already an active user. Please use password instead of token to login.")) {
                        AlertDialog dialog = new AlertDialog.Builder(RegisterActivity.this)
                                .setMessage("Your account has already been registered so you may login")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        Intent mIntent = new Intent(RegisterActivity.this, LoginActivity.class);
                                        startActivity(mIntent);
                                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                                    }
                                })
                                .create();
                        dialog.show();
                    } else {
                        Util.showMessage(RegisterActivity.this, error_message);
                    }

                } else {
                    Util.showMessage(RegisterActivity.this, error_message);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the presence of the id, token and ref parameters is checked; their values are not
        // read here.
        Uri data = intent.getData();
        // A login deep link carrying id, token and ref goes straight to the main screen
        if (data != null && data.getScheme() != null && data.getHost() != null
                && data.getScheme().equals("zalvania") && data.getHost().equals("login")
                && data.getQueryParameterNames().contains("id") && data.getQueryParameterNames().contains("token")
                && data.getQueryParameterNames().contains("ref")) {
            Intent mIntent = new Intent(RegisterActivity.this, MainActivity.class);
            startActivity(mIntent);
            finishAffinity();
        }
    }

    /**
     * Builds the upgrade prompt from the UpgradeAvailable extra, using meta.message title and
     * text. If the extra is missing or any key is absent, the exception is logged and no dialog
     * appears.
     */
    private void showUpgrade() {
        try {
            final JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("UpgradeAvailable"));
            SweetAlertDialog pDialog = new SweetAlertDialog(RegisterActivity.this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(jsonObject.getJSONObject("meta").getJSONObject("message").getString("title"))
                    .setContentText(jsonObject.getJSONObject("meta").getJSONObject("message").getString("text"))
                    .setConfirmText("Upgrade")
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // The link is read from meta.message.link only when Upgrade is tapped.
                            // If it is missing, the tap only logs a stack trace.
                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(jsonObject.getJSONObject("meta").getJSONObject("message").getString("link")));
                                startActivity(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            pDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
