/*
 * Sets up Fresco and OneSignal at process start. OneSignal shows in-focus pushes as system
 * notifications and unsubscribes when the user turns notifications off. When no language is saved,
 * it picks a default tag from the device locales. It stores that tag under the preference key
 * MainActivity reads to localize its context.
 */
package com.priteren.google.ffwallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.onesignal.OneSignal;
import com.outblaze.google.stargirlrun.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Application class.
 * Handles app-wide initialization, Android multidex and language config.
 */

public class MainApplication extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Secondary dex files are loaded here, before onCreate runs any library code.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);

        // OneSignal Initialization
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        // Set default language from locale config
        SharedPreferences preferences = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext());
        String languageStr = preferences.getString(getString(R.string.shared_pref_language_key),
                null);
        // Runs only while no language is stored. The value saved at the end keeps later launches
        // from repeating this.
        if (languageStr == null) {
            List<String> languageArr = Arrays.asList(getResources().getStringArray(R.array.pref_values_language));
            List<String> langCodeArr = new ArrayList<>();
            // Only the language part of each supported tag is compared: "zh-TW" becomes "zh".
            for (String language_code : languageArr) {
                // Java Locale uses language codes instead of the BCP47 tag
                langCodeArr.add(language_code.split("-", -1)[0]);
            }

            // Create a list of preferred device languages
            List<Locale> preferredDeviceLocales = new ArrayList<>();
            // From Nougat the full ordered list of device locales is checked. Older releases
            // expose only the primary locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList localeList = getResources().getConfiguration().getLocales();
                for (int i = 0; i < localeList.size(); i++) {
                    preferredDeviceLocales.add(localeList.get(i));
                }
            } else {
                preferredDeviceLocales.add(getResources().getConfiguration().locale);
            }

            // Find first match of supported language by iterating through locales on device
            languageStr = "en";
            // The first device locale whose language is supported decides, and the default stays
            // "en" when none matches.
            for (Locale preferredDeviceLocale: preferredDeviceLocales) {
                int langIndex = langCodeArr.indexOf(preferredDeviceLocale.getLanguage());
                if (langIndex != -1) {
                    // Chinese resolves by country to "zh-CN" or "zh-TW", and any other region
                    // gives "en". Other languages take the supported tag at the first matching
                    // index, so a French-Canadian device with "fr" supported gets "fr".
                    languageStr = (preferredDeviceLocale.getLanguage().equals("zh")) ?
                            ((preferredDeviceLocale.getCountry().equals("CN")) ? "zh-CN" :
                            ((preferredDeviceLocale.getCountry().equals("TW")) ? "zh-TW" : "en")) : languageArr.get(langIndex);
                    break;
                }
            }
            // apply writes asynchronously, but later reads in this process already see the new
            // value.
            preferences.edit().putString(getString(R.string.shared_pref_language_key), languageStr).apply();
        }
    }

}
