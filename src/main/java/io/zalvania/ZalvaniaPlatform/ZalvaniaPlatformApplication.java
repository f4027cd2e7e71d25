package io.zalvania.ZalvaniaPlatform;

import android.app.Application;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

/**
 * Registers the icon font once per process, before any screen draws an icon.
 */
public class ZalvaniaPlatformApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The "{fa-...}" icons of the drawer and the cards are drawn by Iconify's FontAwesome module.
        Iconify.with(new FontAwesomeModule());
    }
}
