/*
 * Scans QR codes full-screen and turns a registration link into a sign-in request. handleResult
 * sorts each scan: a login link opens MainActivity and clears the task, while a register link's
 * email, token and optional ref go into fields before getPassword asks for a password. doRegister
 * then posts those fields with device details and, on a success code, saves the credentials and
 * opens MainActivity. The fields are the shared state between these steps, so they must be filled
 * before getPassword runs. Most paths that stay on this screen end with resumeCameraPreview so the
 * scanner takes the next code.
 */
package io.zalvania.ZalvaniaPlatform.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.leo.simplearcloader.SimpleArcDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.app_upgrade.AppUpgrade;
import io.zalvania.ZalvaniaPlatform.network.WebService;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;
import io.zalvania.ZalvaniaPlatform.util.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class ScanCodeActivity extends Activity implements ZXingScannerView.ResultHandler {
    private static final String TAG = "ScanCodeActivity";
    private ZXingScannerView mScannerView;
    /**
     * Values parsed from the last register link, plus the password typed for it; handleResult
     * resets them on each register scan, so nothing from an earlier scan carries over.
     */
    private String mEmail = "";
    private String mPassword = "";
    private String mToken = "";
    private String mRef = "";

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result result) {
        Log.v(TAG, result.getBarcodeFormat().toString()); // Prints the scan format (qrcode, pdf417 etc.)

        if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE && result.getText().startsWith("zalvania://login?") && result.getText().contains("id") && result.getText().contains("token") && result.getText().contains("ref")) {
            Intent mIntent = new Intent(ScanCodeActivity.this, MainActivity.class);
            startActivity(mIntent);
            // finishAffinity closes this activity and the ones below it in the task, so Back from
            // MainActivity cannot return to the scanner.
            finishAffinity();
        } else if (result.getBarcodeFormat() == BarcodeFormat.QR_CODE && result.getText().startsWith("zalvania://register?") && result.getText().contains("email") && result.getText().contains("token")) {
            try {
                // Each call parses the URL again into a fresh map; a key that appears only as a
                // substring elsewhere (for example "email" inside another value) yields null here.
                mEmail = extractParamsFromURL(result.getText()).get("email");
                mToken = extractParamsFromURL(result.getText()).get("token");
                // Cleared so the password dialog opens empty for every new registration.
                mPassword = "";
                if (result.getText().contains("ref")) {
                    mRef = extractParamsFromURL(result.getText()).get("ref");
                } else {
                    mRef = "";
                }
                getPassword();
            } catch (URISyntaxException e) {
                mScannerView.resumeCameraPreview(this);
                e.printStackTrace();
            }
        } else {
            Util.showMessage(ScanCodeActivity.this, "Bad params");
            mScannerView.resumeCameraPreview(this);
        }

    }

    private Map<String, String> extractParamsFromURL(final String url)
            throws URISyntaxException {
        return new HashMap<String, String>() {
            {
                for (NameValuePair nameValuePair : URLEncodedUtils
                        .parse(new URI(url), "UTF-8")) {
                    put(nameValuePair.getName(), nameValuePair.getValue());
                }
            }
        };
    }

    /**
     * Shows a dialog with the email locked and the password field focused. Register with an empty
     * or whitespace-only password reopens the dialog; otherwise the untrimmed text is kept and
     * doRegister runs. Cancel clears the password and resumes scanning.
     */
    public void getPassword() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanCodeActivity.this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_signin, null);
        final EditText username = (EditText) mView.findViewById(R.id.username);
        final EditText password = (EditText) mView.findViewById(R.id.password);
        username.setEnabled(false);
        username.setText(mEmail);
        password.setText(mPassword);
        password.requestFocus();
        builder.setView(mView).setPositiveButton("Register", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (password.getText().toString().trim().length() == 0) {
                    Util.showToast(ScanCodeActivity.this, "Please enter valid password");
                    getPassword();
                } else {
                    mPassword = password.getText().toString();
                    doRegister();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                mScannerView.resumeCameraPreview(ScanCodeActivity.this);
                mPassword = "";
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs after every dismissal, from either button, to close the soft keyboard left
                // by the password field.
                if (getCurrentFocus() != null)
                    Util.hideKeyboard(ScanCodeActivity.this, getCurrentFocus());
            }
        });
        AlertDialog dialog = builder.create();
        // Back and outside taps cannot close the dialog, so one of the two buttons always decides
        // whether scanning resumes or registration proceeds.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Posts the registration fields plus device details to "/users/me/login" while a blocking
     * progress dialog shows; when offline it only shows an error and resumes scanning.
     */
    public void doRegister() {
        if (!Util.isOnline(ScanCodeActivity.this)) {
            Util.showMessage(ScanCodeActivity.this, getString(R.string.error_internet));
            mScannerView.resumeCameraPreview(this);
        } else {

            DisplayMetrics metrics = new DisplayMetrics();
            ScanCodeActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;

            RequestParams params = new RequestParams();
            params.put("email", mEmail);
            params.put("password", mPassword);
            params.put("token", mToken);
            params.put("ref", mRef);
            params.put("dmake", android.os.Build.MANUFACTURER);
            params.put("dmodel", android.os.Build.MODEL);
            params.put("dos", "Android");
            params.put("dosv", android.os.Build.VERSION.RELEASE);
            // Screen size as width, "X", height, for example "1080X1920" on a 1080 by 1920
            // display.
            params.put("dres", width + "X" + height);
            params.put("did", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("dpushtoken", SharedPrefsUtils.getStringPreference(ScanCodeActivity.this, "PUSH_TOKEN"));
            if (Util.isTablet(ScanCodeActivity.this)) {
                params.put("dtype", "tablet");
            } else {
                params.put("dtype", "smartphone");
            }
            // Not cancelable, so the user waits for the request; both callbacks dismiss it first.
            final SimpleArcDialog mDialog = new SimpleArcDialog(ScanCodeActivity.this);
            mDialog.setConfiguration(Util.getArcConfiguration(ScanCodeActivity.this));
            mDialog.setCancelable(false);
            mDialog.show();

            WebService.post("/users/me/login", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    mDialog.dismiss();
                    Log.v(TAG, "onSuccess");
                    // When AppUpgrade handles the body, the handler returns at once and leaves the
                    // scanner paused.
                    if (responseBody != null && AppUpgrade.isAppUpgrade(ScanCodeActivity.this, new String(responseBody))) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        // The raw body is saved under LOGIN_USER before meta.code is checked, so
                        // an error response also replaces the stored value.
                        SharedPrefsUtils.setStringPreference(ScanCodeActivity.this, "LOGIN_USER", new String(responseBody));
                        // The code is compared as the string "200"; a body without meta throws, is
                        // caught below, and scanning resumes.
                        if (jsonObject.getJSONObject("meta").getString("code").equals("200")) {
                            SharedPrefsUtils.setStringPreference(ScanCodeActivity.this, "LOGIN_USER_EMAIL", mEmail);
                            SharedPrefsUtils.setStringPreference(ScanCodeActivity.this, "LOGIN_USER_PASSWORD", mPassword);
                            SharedPrefsUtils.setStringPreference(ScanCodeActivity.this, "AUTH_TOKEN", jsonObject.optJSONObject("data").optString("token"));
                            SharedPrefsUtils.setBooleanPreference(ScanCodeActivity.this, "IS_LOGIN", true);
                            Intent mIntent = new Intent(ScanCodeActivity.this, MainActivity.class);
                            startActivity(mIntent);
                            finishAffinity();
                            return;
                        } else {
                            Util.showMessage(ScanCodeActivity.this, jsonObject.getJSONObject("meta").getString("error_message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached on a non-200 code or any exception above, so the user can scan
                    // again.
                    mScannerView.resumeCameraPreview(ScanCodeActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mDialog.dismiss();
                    Log.v(TAG, "onFailure");
                    if (error != null)
                        error.printStackTrace();
                    if (responseBody != null)
                        Log.v("onFailure", new String(responseBody));
                    try {
                        if (responseBody != null) {
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                            // A body that is not JSON, or that lacks meta.error_message, is caught
                            // below, which shows the error's own message.
                            Util.showMessage(ScanCodeActivity.this, jsonObject.getJSONObject("meta").getString("error_message"));
                        } else if (error != null) {
                            Util.showMessage(ScanCodeActivity.this, error.getMessage());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (error != null)
                            Util.showMessage(ScanCodeActivity.this, error.getMessage());
                    }
                    mScannerView.resumeCameraPreview(ScanCodeActivity.this);
                }
            });
        }
    }
}
