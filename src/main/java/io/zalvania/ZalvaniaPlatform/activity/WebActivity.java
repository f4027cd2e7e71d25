/*
 * Loads the "link" page in a WebView with JavaScript on, under the title taken from the "title"
 * extra. When the screen closes, it tells the main screen what to refresh. The refresh is hooked
 * into finish(), so it runs both for the back key and for the toolbar arrow. It reaches
 * MainActivity through that class's static getContext() and calls its loadData and setUpPager
 * methods directly.
 */
package io.zalvania.ZalvaniaPlatform.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.theme.AppBar;

/**
 * Shows a web page inside the app. Extras: "title" (toolbar text), "link" (the page) and the
 * optional "onClose" ($reloadSidebar, $reloadFeed or $reloadAll), which is applied to the main
 * screen when this screen closes.
 */
public class WebActivity extends AppCompatActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        AppBar.changeToolBarColor(this, toolbar, getWindow());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        // A missing "title" extra gives null, which setText shows as an empty title.
        mTitle.setText(getIntent().getStringExtra("title"));

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Keeps the links that the page follows inside this screen.
        mWebView.setWebViewClient(new WebViewClient());
        String link = getIntent().getStringExtra("link");
        // Without a "link" extra the WebView stays blank.
        if (link != null)
            mWebView.loadUrl(link);
    }

    @Override
    public void finish() {
        // The refresh runs whenever this screen finishes, whatever closed it, and is driven by the
        // same intent's "onClose" extra.
        reloadMainScreen(getIntent().getStringExtra("onClose"));
        super.finish();
    }

    private void reloadMainScreen(String onClose) {
        if (onClose == null)
            return;
        Context mainContext = MainActivity.getContext();
        // Nothing is reloaded when getContext gives something other than a MainActivity or when
        // that activity is already finishing. instanceof is false for null, so a null context also
        // returns here.
        if (!(mainContext instanceof MainActivity) || ((MainActivity) mainContext).isFinishing())
            return;
        MainActivity mainActivity = (MainActivity) mainContext;
        // Values are matched ignoring case, so "$RELOADFEED" also reloads the feed, and any other
        // value does nothing. $reloadSidebar calls loadData, $reloadFeed calls setUpPager, and
        // $reloadAll calls both, in that order.
        if (onClose.equalsIgnoreCase("$reloadSidebar")) {
            mainActivity.loadData();
        } else if (onClose.equalsIgnoreCase("$reloadFeed")) {
            mainActivity.setUpPager();
        } else if (onClose.equalsIgnoreCase("$reloadAll")) {
            mainActivity.loadData();
            mainActivity.setUpPager();
        }
    }
}
