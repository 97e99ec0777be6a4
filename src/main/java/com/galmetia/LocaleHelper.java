/*
 * Builds a Locale from the saved language code and makes it the default. It also writes that
 * locale into the activity's resource configuration, so later string and format lookups use it.
 */
package com.galmetia;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.galmetia.managers.LanguageManager;

import java.util.Locale;

/**
 * Applies the saved language to an activity's resources and to the default locale.
 */
class LocaleHelper {

    @SuppressWarnings("deprecation")
    static void applyLocale(Activity activity) {
        Locale locale = new Locale(LanguageManager.getSavedLanguage(activity));
        Locale.setDefault(locale);
        Resources res = activity.getResources();
        Configuration configuration = res.getConfiguration();
        configuration.setLocale(locale);
        // This call is deprecated, hence the suppression on the method.
        res.updateConfiguration(configuration, res.getDisplayMetrics());
    }
}
