/*
 * Stores user settings in private SharedPreferences files, grouped into static nested classes by
 * area. Each getter reads one key and returns a fixed default when that key has never been
 * written. Each setter writes through an Editor with apply(), which updates the in-memory values
 * at once and writes to disk in the background. Some settings share a file, such as the period
 * code and both dates, while others, such as the first-run flag, live in a file of their own.
 * Nothing is cached in this class, so every call fetches the preferences through the passed
 * Context.
 */
package com.galmetia.managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

public class Preferences {

    /**
     * Keeps a period code plus a start and an end date, stored as epoch milliseconds, all in
     * "TimePeriodPref".
     */
    public static class TimePeriodPrefs {
        public static int getTimePeriodCode(Context context) {
            final String PREF_NAME = "TimePeriodPref", PREF_KEY = "timePeriodCode";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Returns 1 when no code has been saved.
            return pref.getInt(PREF_KEY, 1);
        }

        public static void setTimePeriodCode(Context context, int timePeriodCode) {
            final String PREF_NAME = "TimePeriodPref", PREF_KEY = "timePeriodCode";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PREF_KEY, timePeriodCode);
            editor.apply();
        }

        public static void setStartDate(Context context, Date startDate) {
            final String PREF_NAME = "TimePeriodPref", PREF_KEY = "startDate";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Saves milliseconds since the epoch; a null startDate throws NullPointerException
            // here before anything is written.
            editor.putLong(PREF_KEY, startDate.getTime());
            editor.apply();
        }

        /**
         * When nothing is stored, returns day 1 of the current month with the current time of day
         * kept, e.g. called on the 17th at 14:05 it yields the 1st at 14:05.
         */
        public static Date getStartDate(Context context) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DATE, 1);
            final String PREF_NAME = "TimePeriodPref", PREF_KEY = "startDate";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // -1 marks "not stored", so a saved date of exactly one millisecond before the epoch
            // would read back as the default.
            long dateInMillis = pref.getLong(PREF_KEY, -1);

            return dateInMillis == -1 ? calendar.getTime() : new Date(dateInMillis);
        }

        public static void setEndDate(Context context, Date endDate) {
            final String PREF_NAME = "TimePeriodPref", PREF_KEY = "endDate";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong(PREF_KEY, endDate.getTime());
            editor.apply();
        }

        /**
         * The default end is the last day of the current month: day 1, plus one month, minus one
         * day. In a leap-year February this gives the 1st, then March 1st, then February 29th,
         * with the current time of day kept.
         */
        public static Date getEndDate(Context context) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DATE, 1);
            calendar.add(Calendar.MONTH, 1);
            calendar.add(Calendar.DATE, -1);
            final String PREF_NAME = "TimePeriodPref", PREF_KEY = "endDate";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            long dateInMillis = pref.getLong(PREF_KEY, -1);

            return dateInMillis == -1 ? calendar.getTime() : new Date(dateInMillis);
        }
    }

    /**
     * Single boolean in "CarryForwardPref" that defaults to true until it is set.
     */
    public static class CarryForwardPrefs {
        public static void setShowCarryForward(Context context, boolean state) {
            final String PREF_NAME = "CarryForwardPref", PREF_KEY = "isShowCarryForward";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(PREF_KEY, state);
            editor.apply();
        }

        public static boolean isShowCarryForward(Context context) {
            final String PREF_NAME = "CarryForwardPref", PREF_KEY = "isShowCarryForward";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getBoolean(PREF_KEY, true);
        }
    }

    /**
     * Package-private, so only classes in com.galmetia.managers can use it. Its four keys in
     * "currencyPref" are written together by setCurrencyFormat and read back one at a time.
     */
    static class CurrencyPrefs {
        static String getCurrencySymbol(Context context) {
            final String PREF_NAME = "currencyPref", PREF_KEY = "currencySymbol";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getString(PREF_KEY, "\u20B9"); // rupee sign
        }

        /**
         * All four values go through one editor and one apply(), so they are stored as a set. What
         * the integer codes for side and separators mean is left to the callers.
         */
        static void setCurrencyFormat(Context context,
                                      String currencySymbol,
                                      int currencySymbolSide,
                                      int decimalSeparator,
                                      int thousandSeparator) {
            final String PREF_NAME = "currencyPref";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("currencySymbol", currencySymbol);
            editor.putInt("symbolSide", currencySymbolSide);
            editor.putInt("decimalSeparator", decimalSeparator);
            editor.putInt("thousandSeparator", thousandSeparator);
            editor.apply();
        }

        static int getSymbolSide(Context context) {
            final String PREF_NAME = "currencyPref", PREF_KEY = "symbolSide";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Defaults are 0 for symbol side, 0 for decimal separator and 1 for thousand separator
            // until setCurrencyFormat has run.
            return pref.getInt(PREF_KEY, 0);
        }

        static int getDecimalSeparator(Context context) {
            final String PREF_NAME = "currencyPref", PREF_KEY = "decimalSeparator";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getInt(PREF_KEY, 0);
        }

        static int getThousandSeparator(Context context) {
            final String PREF_NAME = "currencyPref", PREF_KEY = "thousandSeparator";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getInt(PREF_KEY, 1);
        }
    }

    /**
     * Both flags share "securityPref": hide-content defaults to true, and screen-lock defaults to
     * false.
     */
    public static class SecurityPrefs {
        public static void setHideContent(Context context, boolean hideContent) {
            final String PREF_NAME = "securityPref", PREF_KEY = "isHideContent";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(PREF_KEY, hideContent);
            editor.apply();
        }

        public static boolean isHideContent(Context context) {
            final String PREF_NAME = "securityPref", PREF_KEY = "isHideContent";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getBoolean(PREF_KEY, true);
        }

        /**
         * Package-private; ScreenLockManager reads and writes this flag through its own
         * setScreenLockEnabled and isScreenLockEnabled.
         */
        static void setScreenLockSet(Context context, boolean isScreenLockSet) {
            final String PREF_NAME = "securityPref", PREF_KEY = "isScreenLockSet";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(PREF_KEY, isScreenLockSet);
            editor.apply();
        }

        static boolean isScreenLockSet(Context context) {
            final String PREF_NAME = "securityPref", PREF_KEY = "isScreenLockSet";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getBoolean(PREF_KEY, false);
        }
    }

    /**
     * Returns an empty string when no language has been saved, so callers must handle that case
     * separately.
     */
    public static class LanguagePrefs {
        public static String getCurrentLang(Context context) {
            final String PREF_NAME = "languagePref", PREF_KEY = "currentLang";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getString(PREF_KEY, "");
        }

        public static void setCurrentLang(Context context, String currentLang) {
            final String PREF_NAME = "languagePref", PREF_KEY = "currentLang";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREF_KEY, currentLang);
            editor.apply();
        }
    }

    /**
     * The first-screen code lives in "startupPref" with a default of 1, while the first-run flag
     * uses its own file.
     */
    public static class StartupPrefs {
        public static int getFirstScreen(Context context) {
            final String PREF_NAME = "startupPref", PREF_KEY = "firstScreen";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getInt(PREF_KEY, 1);
        }

        public static void setFirstScreen(Context context, int firstScreen) {
            final String PREF_NAME = "startupPref", PREF_KEY = "firstScreen";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(PREF_KEY, firstScreen);
            editor.apply();
        }

        /**
         * Written to "hasRunBeforePref", apart from firstScreen, so clearing one file leaves the
         * other setting in place.
         */
        public static void setHasRunBefore(Context context, boolean hasRunBefore) {
            final String PREF_NAME = "hasRunBeforePref", PREF_KEY = "hasRunBefore";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(PREF_KEY, hasRunBefore);
            editor.apply();
        }

        /**
         * Stays false until setHasRunBefore(true) has been called.
         */
        public static boolean hasRunBefore(Context context) {
            final String PREF_NAME = "hasRunBeforePref", PREF_KEY = "hasRunBefore";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getBoolean(PREF_KEY, false);
        }
    }

    /**
     * Single flag in "autoBackupDataPref".
     */
    public static class AutoBackupPrefs {
        public static void setAutoBackup(Context context, boolean state) {
            final String PREF_NAME = "autoBackupDataPref", PREF_KEY = "isAutoBackup";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(PREF_KEY, state);
            editor.apply();
        }

        public static boolean isAutoBackup(Context context) {
            final String PREF_NAME = "autoBackupDataPref", PREF_KEY = "isAutoBackup";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getBoolean(PREF_KEY, true); // default true
        }
    }

    /**
     * Single flag in "autoDeleteTrashPref".
     */
    public static class AutoDeletePrefs {
        public static void setAutoDelete(Context context, boolean state) {
            final String PREF_NAME = "autoDeleteTrashPref", PREF_KEY = "isAutoDelete";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(PREF_KEY, state);
            editor.apply();
        }

        public static boolean isAutoDelete(Context context) {
            final String PREF_NAME = "autoDeleteTrashPref", PREF_KEY = "isAutoDelete";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getBoolean(PREF_KEY, false); // default false
        }
    }

    /**
     * The enabled flag and the time string share "notificationPref", and each can be set without
     * the other.
     */
    public static class NotificationPrefs {
        /**
         * The string is stored as given with no format check, and getNotifTime returns it
         * unchanged.
         */
        public static void setNotifTime(Context context, String time) { // time is in 24hr format
            final String PREF_NAME = "notificationPref", PREF_KEY = "notifTime";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(PREF_KEY, time);
            editor.apply();
        }

        public static void setNotify(Context context, boolean state) {
            final String PREF_NAME = "notificationPref", PREF_KEY = "isNotify";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(PREF_KEY, state);
            editor.apply();
        }

        public static boolean isNotify(Context context) {
            final String PREF_NAME = "notificationPref", PREF_KEY = "isNotify";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getBoolean(PREF_KEY, true); // default true
        }

        public static String getNotifTime(Context context) {
            final String PREF_NAME = "notificationPref", PREF_KEY = "notifTime";
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return pref.getString(PREF_KEY, "22:00");  // default 10:00 PM
        }
    }
}
