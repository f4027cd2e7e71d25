/*
 * Lets the user sign in with email and password. Input is checked on the client first, then
 * doLogin posts the credentials with device details. When the response's meta code is 200, it
 * stores the session in shared preferences and opens MainActivity. The login button carries the
 * state of the request: it is disabled and shows progress while the call runs, and on failure
 * loginAgain puts it in an error state and restores it after three seconds. The screen also offers
 * a support link and a tappable email address.
 */
package io.zalvania.ZalvaniaPlatform.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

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
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;
import io.zalvania.ZalvaniaPlatform.util.Util;
import io.zalvania.ZalvaniaPlatform.util.Validator;

import org.json.JSONObject;

public class LoginActivity extends Activity {

    // Debugging
    private static final String TAG = "LoginActivity";
    private MaterialEditText edtEmail, edtPassword;
    private ActionProcessButton btnLogin;
    private TextView txtEmail;
    private TextView txtSupport;
    private ImageView imgLogo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android throws; the flags
        // then make the window full screen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        edtEmail = (MaterialEditText) findViewById(R.id.edtEmail);
        edtPassword = (MaterialEditText) findViewById(R.id.edtPassword);
        btnLogin = (ActionProcessButton) findViewById(R.id.btnLogin);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtSupport = (TextView) findViewById(R.id.txtSupport);
        imgLogo = (ImageView)findViewById(R.id.imgLogo);
        // Any exception from loading the logo is swallowed, so the form still appears without the
        // logo.
        try {
            Picasso.with(LoginActivity.this).load(AppLogo.getAppLogo(LoginActivity.this)).into(imgLogo);
        } catch(Exception ex) {}

        txtSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the support page in whichever app handles a view intent for it.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://support.example/support"));
                startActivity(i);
            }
        });

        SpannableString s2 = new SpannableString("if you need help, contact us at hello@mail.example");
        ClickableSpan span2 = new ClickableSpan() {

            @Override
            public void onClick(View textView) {
                // The mail intent goes through a chooser so the user picks which email app to use.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "hello@mail.example", null));
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the address clickable but drops the default link underline.
                ds.setUnderlineText(false);

            }
        };
        // The span covers offsets 32 to 50, which is the address at the end of the text, because
        // the prefix "if you need help, contact us at " is 32 characters long. Changing the text
        // means updating these offsets.
        s2.setSpan(span2, 32,50,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txtEmail.setText(s2);
        // A ClickableSpan only receives taps when its TextView uses LinkMovementMethod.
        txtEmail.setMovementMethod(LinkMovementMethod.getInstance());
        setLoginButtonClick();

    }

    private void setLoginButtonClick() {
        btnLogin.setOnClickNormalState(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Util.hideKeyboard(LoginActivity.this, v);
                // The checks run in order and stop at the first problem: blank email, then blank
                // password, then email format. A blank email therefore never reaches the format
                // check, and doLogin runs only when all three pass.
                if (edtEmail.getText().toString().trim().length() == 0) {
                    edtEmail.setError("Please enter valid email");
                } else if (edtPassword.getText().toString().trim().length() == 0) {
                    edtPassword.setError("Please enter valid password");
                } else if (!Validator.isValidEmail(edtEmail.getText()
                        .toString())) {
                    edtEmail.setError("Please enter valid email");
                } else {
                    doLogin();
                }
            }

        }).build();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide-down replaces the default exit animation.
        overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
    }

    /***
     *
     * Sends the login request together with the device details
     */
    public void doLogin() {

        if (!Util.isOnline(LoginActivity.this)) {
            Util.showMessage(LoginActivity.this, getString(R.string.error_internet));
        } else {

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Resolution is sent as width, capital X, height, e.g. 1080X1920.
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            RequestParams params = new RequestParams();
            params.put("email", edtEmail.getText());
            params.put("password", edtPassword.getText());
            params.put("dmake", android.os.Build.MANUFACTURER);
            params.put("dmodel", android.os.Build.MODEL);
            params.put("dos", "Android");
            params.put("dosv", android.os.Build.VERSION.RELEASE);
            params.put("dres", width + "X" + height);
            // ANDROID_ID is sent as the device identifier, along with the push token saved under
            // PUSH_TOKEN.
            params.put("did", Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID));
            params.put("dpushtoken", SharedPrefsUtils.getStringPreference(LoginActivity.this,"PUSH_TOKEN"));

            // Device type is reported as tablet or smartphone, depending on Util.isTablet.
            if (Util.isTablet(LoginActivity.this)) {
                params.put("dtype", "tablet");
            } else {
                params.put("dtype", "smartphone");
            }
            // Disabling the button and setting progress 1 blocks repeat taps while the request is
            // in flight; the failure paths below re-enable it through loginAgain.
            btnLogin.setEnabled(false);
            btnLogin.setProgress(1);
            WebService.post("/users/me/login", params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            Log.v(TAG, "onSuccess");
                            if(responseBody != null) {
                                // The body carries the auth token, so only its size is logged
                                Log.v("onSuccess", "response length: " + responseBody.length);
                            }
                            // An upgrade response is handed to AppUpgrade, and the login result is
                            // not processed.
                            if(responseBody != null && AppUpgrade.isAppUpgrade(LoginActivity.this,new String(responseBody))) {
                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject(
                                            new String(responseBody));
                                    // Success is judged by meta.code equal to the string "200",
                                    // not by the HTTP status. A non-JSON body, a missing meta
                                    // object or a failed read below throws into the catch, which
                                    // resets the button.
                                    if (jsonObject.getJSONObject("meta")
                                            .getString("code").equals("200")) {
                                        btnLogin.setProgress(100);
                                        // The full response, both form values and data.token are
                                        // kept in shared preferences, and IS_LOGIN is set to true.
                                        // AUTH_TOKEN is the value FilterCardActivity sends with
                                        // its feed requests.
                                        SharedPrefsUtils.setStringPreference(
                                                LoginActivity.this, "LOGIN_USER",
                                                new String(responseBody));
                                        SharedPrefsUtils.setStringPreference(
                                                LoginActivity.this, "LOGIN_USER_EMAIL",
                                                edtEmail.getText().toString());
                                        SharedPrefsUtils.setStringPreference(
                                                LoginActivity.this, "LOGIN_USER_PASSWORD",
                                                edtPassword.getText().toString());
                                        SharedPrefsUtils.setStringPreference(
                                                LoginActivity.this, "AUTH_TOKEN",
                                                jsonObject.optJSONObject("data").optString("token"));
                                        SharedPrefsUtils.setBooleanPreference(
                                                LoginActivity.this, "IS_LOGIN", true);

                                        Intent mIntent = new Intent(LoginActivity.this,
                                                MainActivity.class);
                                        startActivity(mIntent);
                                        // finishAffinity closes this activity and those below it
                                        // in the task, so Back from MainActivity does not return
                                        // to the login form.
                                        finishAffinity();

                                    } else {
                                        Util.showMessage(
                                                LoginActivity.this,
                                                jsonObject.getJSONObject("meta")
                                                        .getString("error_message"));
                                        // A rejection from the server shows the server's message
                                        // and then resets the button.
                                        loginAgain();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    loginAgain();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            Log.v(TAG, "onFailure");
                            if (error != null) {
                                error.printStackTrace();
                            }
                            if (responseBody != null) {
                                Log.v("onFailure",new String(responseBody));
                            }
                            // A JSON body supplies meta.error_message; without a body, the
                            // throwable's message is shown instead.
                            if (responseBody != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(
                                            new String(responseBody));
                                    Util.showMessage(
                                            LoginActivity.this,
                                            jsonObject.getJSONObject("meta")
                                                    .getString("error_message"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (error != null) {
                                try {
                                    Util.showMessage(LoginActivity.this,
                                            error.getMessage());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Runs after every network failure, so the button always comes back.
                            loginAgain();
                        }

                        // Shows the error state, then restores the login button after a delay
                        public void loginAgain() {
                            // Progress -1 is the button's error state, shown until the delayed
                            // reset.
                            btnLogin.setProgress(-1);
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // After 3000 ms the label, colour and enabled state are
                                    // restored, and setLoginButtonClick attaches the click
                                    // listener again, ready for another attempt.
                                    btnLogin.setText("Login");
                                    btnLogin.setBackgroundColor(Color.parseColor("#4385f5"));
                                    btnLogin.setEnabled(true);
                                    setLoginButtonClick();
                                }
                            }, 3000);
                        }
                    });
        }
    }

}
