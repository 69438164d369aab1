package com.privenex.antivirus;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.privenex.antivirus.prefs.SettingsHelper;
import com.privenex.antivirus.pro.ProHelper;

import java.util.Locale;

/**
 * Gives the whole app its context, settings and pro state. The first run stores the default
 * settings.
 */
public class App extends Application {
    private static App sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        if (settings().getFirstTime())
            settings().loadDefaultPrefs();
        ProHelper.applyProState(settings().getIsAppUpgraded());
    }

    public static Context getContext() {
        return sInstance;
    }

    /**
     * A context whose resources follow the language chosen in the settings.
     */
    public static Context getLocalizedContext() {
        Configuration config = new Configuration(sInstance.getResources().getConfiguration());
        config.setLocale(new Locale(settings().getLanguage()));
        return sInstance.createConfigurationContext(config);
    }

    public static SettingsHelper settings() {
        return SettingsHelper.i();
    }

    public static boolean isPro() {
        return settings().getIsAppUpgraded();
    }
}
