/*
 * Builds a context whose configuration carries one chosen locale, so resources loaded through it
 * resolve in that language; it also changes the default locale for the whole process.
 */
package com.priteren.google.ffwallet;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Gives a context whose resources are in the chosen language.
 */
public class LocaleHelper {

    public static Context wrap(Context context, Locale locale) {
        // The process default also drives locale-aware formatting elsewhere, such as
        // NumberFormat.getNumberInstance.
        Locale.setDefault(locale);
        // The configuration is copied so the resources of the context passed in stay unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 a one-entry LocaleList replaces the whole locale preference list; older
            // releases take a single locale.
            config.setLocales(new LocaleList(locale));
        } else {
            config.setLocale(locale);
        }
        // The context passed in keeps its own locale, so callers must use the returned context.
        return context.createConfigurationContext(config);
    }
}
