/*
 * Wraps a Context so its resources resolve in a chosen Locale, taking the path that the running
 * Android version supports.
 */
package com.galmetia;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class LocaleContextWrapper extends ContextWrapper {

    private LocaleContextWrapper(Context base) {
        super(base);
    }

    public static LocaleContextWrapper wrapContext(Context context, Locale newLocale) {
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // From Android N the locale list is set on the configuration and also made the process
            // default, then a new context is built from it.
            configuration.setLocale(newLocale);
            LocaleList localeList = new LocaleList(newLocale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);

            context = context.createConfigurationContext(configuration);

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {

            // Before API 17 createConfigurationContext is unavailable, so the configuration of the
            // existing Resources is updated in place instead.
            configuration.locale = newLocale;
            res.updateConfiguration(configuration, res.getDisplayMetrics());

        } else {
            configuration.setLocale(newLocale);
            context = context.createConfigurationContext(configuration);

        }

        return new LocaleContextWrapper(context);
    }
}
