/*
 * Runs the app's startup gate. If the main screen is already open, it sends that screen a local
 * broadcast and closes. Otherwise it fetches the app configuration from the server and, on the
 * first launch, downloads the intro video and copies it into private storage. It then plays the
 * stored video for a fixed delay and routes to the main screen, the registration screen, or an
 * automatic login. The registration request built from an invitation deep link is shared between
 * the invitation callback and that timed routing step. Network, parse and copy failures lead to a
 * retry dialog that restarts from the configuration fetch or kills the process.
 */
package io.zalvania.ZalvaniaPlatform.activity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.leo.simplearcloader.SimpleArcDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.app_upgrade.AppUpgrade;
import io.zalvania.ZalvaniaPlatform.classes.RegisterRequest;
import io.zalvania.ZalvaniaPlatform.network.WebService;
import io.zalvania.ZalvaniaPlatform.notification.GCMRegistrationIntentService;
import io.zalvania.ZalvaniaPlatform.theme.AppLogo;
import io.zalvania.ZalvaniaPlatform.util.SharedPrefsUtils;
import io.zalvania.ZalvaniaPlatform.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because enableAutoManage in onCreate needs one; connection
 * failures reach the empty onConnectionFailed below and are ignored.
 */
public class SplashActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "SplashActivity";
    private VideoView mVideoView;
    private ImageView imgLogo;
    private GoogleApiClient mGoogleApiClient;
    private SweetAlertDialog pDialog;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Holds the whole configuration JSON when the server asks for a logout; the routing step in
     * init passes it to RegisterActivity as the "UpgradeAvailable" extra.
     */
    private String upgradeResponse;
    /**
     * Becomes true only in loadData's logout branch and is read once by the delayed routing step
     * in init.
     */
    private Boolean appUpdateAvailable = false;
    /**
     * Filled by the invitation callback through init(deepLink), tested with hasRequest() when
     * routing, and cleared with reset() after each login attempt.
     */
    private RegisterRequest registerRequest = new RegisterRequest();

    // Splash screen time out
    private static int SPLASH_TIME_OUT = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A static flag from MainActivity. When it is set, the broadcast alerts the running main
        // screen and the splash builds no UI. Calling finish() inside onCreate makes the system
        // skip onStart and onResume, so onResume never touches the null mVideoView.
        if(MainActivity.isAppOpened){
            Intent intent = new Intent("io.zalvania.ZalvaniaPlatform.broadcast");
            LocalBroadcastManager.getInstance(SplashActivity.this).sendBroadcast(intent);
            finish();
        }else {

            // requestWindowFeature must come before setContentView, or the framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_splash);
            getWindow().setFormat(PixelFormat.TRANSLUCENT);

            imgLogo = (ImageView) findViewById(R.id.imgLogo);
            mVideoView = (VideoView) findViewById(R.id.videoView);

            // Creates the receiver that onResume registers, so it has to run before onResume.
            initGCM();
            loadData();

            pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

            // enableAutoManage connects and disconnects the client with the activity's lifecycle,
            // so no manual connect call is needed before getInvitation.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                    .addApi(AppInvite.API)
                    .build();

            // Called only for its side effect of initialising analytics; the returned instance is
            // discarded.
            FirebaseAnalytics.getInstance(this);

            // False means the deep link is only read and stored, never launched by the library
            // itself.
            boolean autoLaunchDeepLink = false;
            AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, this, autoLaunchDeepLink)
                    .setResultCallback(
                            new ResultCallbacks<AppInviteInvitationResult>() {
                                @Override
                                public void onSuccess(@NonNull AppInviteInvitationResult appInviteInvitationResult) {
                                    Intent intent = appInviteInvitationResult.getInvitationIntent();
                                    final String deepLink = AppInviteReferral.getDeepLink(intent);
                                    // Posting to the UI thread keeps registerRequest on the same
                                    // thread as the delayed routing step. A link that arrives
                                    // after routing has run no longer changes where the user goes.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.v("Dynamic Link :",deepLink);
                                            registerRequest.init(deepLink);
                                        }
                                    });
                                }

                                // With no invitation, registerRequest stays empty, and routing
                                // falls back to the plain login or registration path.
                                @Override
                                public void onFailure(@NonNull Status status) {
                                }
                            }
                    );
        }
    }


    /**
     * Offline, it shows a toast and the retry dialog without sending a request. Online, it blocks
     * the screen with a non-cancelable spinner and GETs the configuration, sending the platform
     * version and OS as query parameters.
     */
    private void loadData(){
        if (!Util.isOnline(SplashActivity.this)){
            Util.showToast(SplashActivity.this,getString(R.string.error_internet));
            retryLoading();

        }else {
            final SimpleArcDialog mDialog = new SimpleArcDialog(this);
            mDialog.setConfiguration(Util.getArcConfiguration(SplashActivity.this));
            mDialog.setCancelable(false);
            mDialog.show();
            AsyncHttpClient client = new AsyncHttpClient();
            // The timeout is in milliseconds: 100 * 1000 = 100000 ms, which is 100 seconds.
            client.setTimeout(100 * 1000);
            RequestParams params = new RequestParams();
            params.put("pver", "1.0");
            params.put("dos", "android");
            Log.v(TAG, "https://api.platform.example/api/v1/orgs/code/0grlyg");
            client.get("https://api.platform.example/api/v1/orgs/code/0grlyg", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The spinner is dismissed first so that every exit path below leaves it
                    // closed.
                    mDialog.dismiss();
                    Log.v(TAG, "onSuccess");
                    if (responseBody != null)
                        Log.v("onSuccess", new String(responseBody));
                    try {
                        // A null body makes new String throw a NullPointerException, which is
                        // caught below and ends in retryLoading.
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        // The raw configuration is stored as APP_CONFIG before meta.code is
                        // checked, so error replies overwrite it too. WelcomeScreenActivity later
                        // reads data.style.welcome from this value.
                        SharedPrefsUtils.setStringPreference(SplashActivity.this,"APP_CONFIG",jsonObject.toString());
                        // A missing meta object or code throws a JSONException here, which also
                        // leads to the retry dialog.
                        if (jsonObject.getJSONObject("meta").getString("code").equals("200")) {

                            // A logout action that carries a message with a title and a text
                            // forces IS_LOGIN to false. The routing step then skips the main
                            // screen and takes the appUpdateAvailable branch.
                            if (jsonObject.has("meta")&&jsonObject.getJSONObject("meta").getString("code").equals("200")
                                    &&jsonObject.getJSONObject("meta").has("action")
                                    &&jsonObject.getJSONObject("meta").getString("action").equals("logout")
                                    &&jsonObject.getJSONObject("meta").has("message")
                                    &&jsonObject.getJSONObject("meta").getJSONObject("message").has("title")
                                    &&jsonObject.getJSONObject("meta").getJSONObject("message").has("text")){
                                SharedPrefsUtils.setBooleanPreference(SplashActivity.this, "IS_LOGIN", false);
                                upgradeResponse = jsonObject.toString();
                                appUpdateAvailable = true;
                                Log.v("appUpdateAvailable", String.valueOf(appUpdateAvailable));
                            }

                            // IS_OPEN_APP_FIRST_TIME stays null until saveVideo stores the video.
                            // Null means there is no local copy yet, so data.intro_video is
                            // downloaded first; otherwise the stored copy is played.
                            if (SharedPrefsUtils.getStringPreference(SplashActivity.this,"IS_OPEN_APP_FIRST_TIME") == null){
                                loadVideo(jsonObject.getJSONObject("data").getString("intro_video"));
                                // Both returns skip the retryLoading call at the end. Only non-200
                                // codes and exceptions reach it.
                                return;
                            }else {
                                init();
                                return;
                            }

                        } else {
                            // The server's meta.error_message is shown, then control falls through
                            // to the retry dialog.
                            Util.showToast(SplashActivity.this,jsonObject.getJSONObject("meta").getString("error_message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    retryLoading();
                }

                // Handles transport errors and non-2xx statuses. If the body parses and carries
                // meta.code "404", the first launch ends in a fatal dialog, while later launches
                // go on with the stored video. Any other outcome ends in the retry dialog.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mDialog.dismiss();
                    Log.v(TAG, "onFailure");
                    if (error != null)
                        error.printStackTrace();
                    if (responseBody != null) {
                        Log.v("onFailure", new String(responseBody));
                        try {
                            JSONObject jsonObject = new JSONObject(new String(responseBody));
                            if (jsonObject.getJSONObject("meta").getString("code").equals("404")) {
                                if (SharedPrefsUtils.getStringPreference(SplashActivity.this,"IS_OPEN_APP_FIRST_TIME") == null){
                                    SweetAlertDialog alertDialog = new SweetAlertDialog(SplashActivity.this, SweetAlertDialog.ERROR_TYPE)
                                            .setTitleText(getResources().getString(R.string.app_name))
                                            .setContentText(jsonObject.getJSONObject("meta").getString("error_message"))
                                            .setConfirmText("ok")
                                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                @Override
                                                public void onClick(SweetAlertDialog sDialog) {
                                                    sDialog.dismissWithAnimation();
                                                    // Killing the process ends the whole app, not just
                                                    // this activity.
                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                }
                                            });
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();
                                    return;
                                }else {
                                    init();
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    retryLoading();
                }
            });
        }
    }

    /**
     * Downloads the intro video into a temporary file. On success, saveVideo copies it only while
     * IS_OPEN_APP_FIRST_TIME is still unset, and saveVideo then starts playback. A failure opens
     * the retry dialog, whose Retry button restarts at loadData.
     */
    private void loadVideo(String Url){
        if (!Util.isOnline(SplashActivity.this)){
            Util.showToast(SplashActivity.this,getString(R.string.error_internet));
            retryLoading();

        }else {
            final SimpleArcDialog mDialog = new SimpleArcDialog(this);
            mDialog.setConfiguration(Util.getArcConfiguration(SplashActivity.this));
            mDialog.setCancelable(false);
            mDialog.show();
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(100 * 1000);
            RequestParams params = new RequestParams();
            params.put("pver", "1.0");
            params.put("dos", "android");
            Log.v(TAG, Url);
            // FileAsyncHttpResponseHandler writes the response body into a temporary file created
            // with this context and passes that File to onSuccess.
            client.get(Url, params, new FileAsyncHttpResponseHandler(this) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, File response) {
                    mDialog.dismiss();
                    Log.v(TAG, "onSuccess");
                    if (SharedPrefsUtils.getStringPreference(SplashActivity.this,"IS_OPEN_APP_FIRST_TIME") == null){
                        saveVideo(response);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                    mDialog.dismiss();
                    Log.v(TAG, "onFailure");
                    if (error != null)
                        error.printStackTrace();
                    retryLoading();
                }
            });
        }
    }

    /**
     * Shows the splash logo, plays the stored intro video, and schedules the routing decision
     * SPLASH_TIME_OUT (5000 ms) later, however long the video runs.
     */
    private void init(){

        // Logo errors are swallowed so that video playback and routing still go ahead.
        try {
            Picasso.with(SplashActivity.this).load(AppLogo.getAppSplashLogo(SplashActivity.this)).into(imgLogo);
        }catch (Exception e){

        }

        ContextWrapper cw = new ContextWrapper(this);
        // getDir creates the private directory if it is missing. The path matches the one
        // saveVideo writes, so both agree on where the video lives.
        File directory = cw.getDir("vidDir", Context.MODE_PRIVATE);
        File mypath = new File(directory,"intro_video.mp4");
        Uri video = Uri.fromFile(mypath);
        MediaController mediaController = new MediaController(SplashActivity.this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setVideoURI(video);
        mVideoView.requestFocus();
        // The URI loads asynchronously, so playback starts only once the player reports it is
        // prepared.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoView.start();
            }
        });
        // This detaches the controller attached above, so playback shows no on-screen controls.
        mVideoView.setMediaController(null);

        // A Handler created on the main thread runs the routing step 5000 ms after init.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mVideoView.stopPlayback();
                // The checks run in priority order. A logged-in user goes to MainActivity. Next
                // comes the logout or upgrade flag, then a pending invitation that triggers
                // auto-registration. Anyone else goes to RegisterActivity.
                if (SharedPrefsUtils.getBooleanPreference(SplashActivity.this, "IS_LOGIN",false)){
                    Intent i = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(i);

                    // With a pending invitation, the same broadcast used in onCreate is sent 2000
                    // ms after MainActivity is started.
                    if (registerRequest.hasRequest()){
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent("io.zalvania.ZalvaniaPlatform.broadcast");
                                LocalBroadcastManager.getInstance(SplashActivity.this).sendBroadcast(intent);
                            }
                        }, 2000);
                    }
                }else if(appUpdateAvailable) {
                    // All of the app's notifications are cleared before the registration screen
                    // opens with the upgrade payload.
                    NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancelAll();
                    Intent mIntent = new Intent(SplashActivity.this,RegisterActivity.class);
                    mIntent.putExtra("UpgradeAvailable",upgradeResponse);
                    startActivity(mIntent);
                }else {
                    if(registerRequest.hasRequest()){
                        // This already runs on the main thread through the Handler, so
                        // autoRegistration runs right away.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                autoRegistration();
                            }
                        });
                        // The return skips finish(), so the splash stays up behind the progress
                        // dialog. doRegister's callbacks then decide where to go.
                        return;
                    }
                    Intent i = new Intent(SplashActivity.this, RegisterActivity.class);
                    startActivity(i);
                }
                finish();
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        }, SPLASH_TIME_OUT);

    }

    /**
     * Shows the shared non-cancelable progress dialog, then starts the login request.
     */
    private void autoRegistration() {
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText("Registering Your Account...");
        pDialog.setCancelable(false);
        pDialog.show();
        doRegister();
    }

    /**
     * Offline, it only closes the dialog and shows a message, and the user stays on the splash.
     * Online, it posts the invitation credentials and device details to the login endpoint through
     * WebService.
     */
    public void doRegister() {
        if (!Util.isOnline(SplashActivity.this)){
            pDialog.dismiss();
            Util.showMessage(SplashActivity.this, getString(R.string.error_internet));
        }else {

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // The password must be generated before it is read into the params below.
            registerRequest.generatePassword();

            RequestParams params = new RequestParams();
            params.put("email", registerRequest.email);
            params.put("password", registerRequest.password);
            params.put("token", registerRequest.token);
            params.put("dmake", Build.MANUFACTURER);
            params.put("dmodel", Build.MODEL);
            params.put("dos", "Android");
            params.put("dosv", Build.VERSION.RELEASE);
            // The resolution is sent as width, "X" and height, for example 1080 and 1920 become
            // "1080X1920".
            params.put("dres", width + "X" + height);
            params.put("did", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            // This is the token stored by the GCM receiver, so it may still be missing if
            // registration has not finished yet.
            params.put("dpushtoken", SharedPrefsUtils.getStringPreference(SplashActivity.this, "PUSH_TOKEN"));

            if (Util.isTablet(SplashActivity.this)) {
                params.put("dtype", "tablet");
            } else {
                params.put("dtype", "smartphone");
            }

            WebService.post("/users/me/login", params, new AsyncHttpResponseHandler() {

                // A response that AppUpgrade reports as an upgrade stops here. A 200 response
                // stores the session and opens MainActivity. Any other code shows the server's
                // message and stays on the splash. Parse errors open RegisterActivity.
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    pDialog.dismiss();
                    Log.v(TAG, "onSuccess");

                    // Check app is upgrade or not
                    if (responseBody != null && AppUpgrade.isAppUpgrade(SplashActivity.this, new String(responseBody))) {
                        return;
                    }

                    try {
                        // A null body throws here and lands in the catch, which opens
                        // RegisterActivity.
                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                        if (jsonObject.getJSONObject("meta").getString("code").equals("200")) {

                            // Save data to SharedPreferences
                            SharedPrefsUtils.setStringPreference(SplashActivity.this, "LOGIN_USER", new String(responseBody));
                            SharedPrefsUtils.setStringPreference(SplashActivity.this, "LOGIN_USER_EMAIL", registerRequest.email);
                            SharedPrefsUtils.setStringPreference(SplashActivity.this, "LOGIN_USER_PASSWORD", registerRequest.password);
                            // If data is missing, optJSONObject returns null and the optString
                            // call throws, which routes to RegisterActivity.
                            SharedPrefsUtils.setStringPreference(SplashActivity.this, "AUTH_TOKEN", jsonObject.optJSONObject("data").optString("token"));
                            // With IS_LOGIN set, the next launch routes straight to MainActivity.
                            SharedPrefsUtils.setBooleanPreference(SplashActivity.this, "IS_LOGIN", true);
                            // Clearing the request stops the same invitation from triggering
                            // another auto-registration.
                            registerRequest.reset();

                            Intent mIntent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(mIntent);
                            // finishAffinity closes the splash and every activity below it in the
                            // task, leaving MainActivity as the root.
                            finishAffinity();

                        } else {
                            Util.showMessage(SplashActivity.this,jsonObject.getJSONObject("meta").getString("error_message"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        startActivity(new Intent(SplashActivity.this, RegisterActivity.class));
                    }
                }

                // Every failure resets the request and opens RegisterActivity without finishing
                // the splash. The error body, if any, is saved as URL_REGISTERED_USER.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.v(TAG, "onFailure");
                    pDialog.dismiss();
                    registerRequest.reset();
                    // Blanking the value first means a failure without a body does not leave an
                    // older body behind.
                    SharedPrefsUtils.setStringPreference(SplashActivity.this,"URL_REGISTERED_USER","");
                    if (error != null)
                        error.printStackTrace();
                    if (responseBody != null) {
                        Log.v("onFailure", new String(responseBody));
                    }
                    if (responseBody != null){
                        try {
                            SharedPrefsUtils.setStringPreference(SplashActivity.this,"URL_REGISTERED_USER",new String(responseBody));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    Intent i = new Intent(SplashActivity.this, RegisterActivity.class);
                    startActivity(i);

                }
            });
        }

    }

    /**
     * Builds the receiver that stores the push token. It then starts GCMRegistrationIntentService
     * only when Play Services is available; otherwise it shows a toast, plus a system notification
     * when the error can be resolved.
     */
    private void initGCM() {
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("RegistrationSuccess")) {
                    String token = intent.getStringExtra("token");
                    Log.e("Registration token", "tocken: " + token);
                    // doRegister later sends this stored value as dpushtoken.
                    SharedPrefsUtils.setStringPreference(SplashActivity.this,"PUSH_TOKEN",token);
                } else if (intent.getAction().equals("RegistrationError")) {
                    Log.e("Registration token", "GCM registration error!");
                } else {
                    Log.e("Registration token", "Error occurred");
                }
            }
        };

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Toast.makeText(getApplicationContext(), "Google Play Service is not install/enabled in this device!", Toast.LENGTH_LONG).show();
                GooglePlayServicesUtil.showErrorNotification(resultCode, getApplicationContext());
            } else {
                Toast.makeText(getApplicationContext(), "This device does not support for Google Play Service!", Toast.LENGTH_LONG).show();
            }
        } else {
            Intent intent = new Intent(this, GCMRegistrationIntentService.class);
            startService(intent);
        }
    }

    /**
     * Resumes the video if it was interrupted. The same receiver is registered under two filters
     * so that it gets both the success and the error actions.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(!mVideoView.isPlaying())
            mVideoView.start();
        Log.w(TAG, "onResume");
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,new IntentFilter("RegistrationSuccess"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("RegistrationError"));
    }

    /**
     * Unregistering the receiver removes both filters, so token broadcasts sent while paused are
     * not delivered to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.w(TAG, "onPause");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Copies the downloaded temporary file into the private intro_video.mp4 in 1024-byte chunks.
     * Only a completed copy sets the first-launch flag and starts playback; any exception opens
     * the retry dialog instead.
     */
    public void saveVideo(File file){
        ContextWrapper cw = new ContextWrapper(this);
        File directory = cw.getDir("vidDir", Context.MODE_PRIVATE);
        File mypath = new File(directory,"intro_video.mp4");

        try(FileOutputStream newFile = new FileOutputStream(mypath);
            FileInputStream oldFile = new FileInputStream(file)){
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which stops the loop. Each chunk writes
            // only the len bytes actually read.
            while ((len = oldFile.read(buf)) > 0){
                newFile.write(buf, 0, len);
            }
            newFile.flush();
        }
        catch (Exception e){
            e.printStackTrace();
            retryLoading();
            return;
        }
        // The flag is written only after the copy completes, so an interrupted copy leaves it null
        // and the video is downloaded again.
        SharedPrefsUtils.setStringPreference(SplashActivity.this,"IS_OPEN_APP_FIRST_TIME","false");
        init();

    }

    /**
     * Retry restarts from loadData, which means the configuration is fetched again and not just
     * the video. Cancel kills the process. The dialog is not cancelable, so the back button cannot
     * dismiss it.
     */
    public void retryLoading(){
        SweetAlertDialog alertDialog = new SweetAlertDialog(SplashActivity.this, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(getResources().getString(R.string.app_name))
                .setContentText(getString(R.string.error_loading_splash_video))
                .setConfirmText("Retry")
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        loadData();
                    }
                })
                .setCancelText("Cancel")
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}
