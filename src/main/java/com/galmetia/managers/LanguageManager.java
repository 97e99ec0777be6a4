/*
 * Keeps the app's supported languages as an ordered map from language code to display name and
 * resolves which code the app should use. Insertion order is the list order, which
 * getLanguageNames, getLanguageIndex and getLanguageCodeAt all follow, so a position in the names
 * list maps back to its code.
 */
package com.galmetia.managers;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class LanguageManager {
    private final LinkedHashMap<String, String> languages;

    public LanguageManager() {
        languages = new LinkedHashMap<String, String>();
        languages.put("en", "English");
        languages.put("mr", "\u092e\u0930\u093e\u0920\u0940");
        languages.put("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439");
        languages.put("pl", "Polski");
        languages.put("fr", "Fran\u00e7ais");
        languages.put("tr", "T\u00fcrk");
    }

    /* Checks and returns the current language code */
    public static String getSavedLanguage(Context context) {
        // A non-empty saved choice wins. Otherwise the device language is used if it is in the
        // map, so fr is kept while de falls back to en.
        String cur_lang = Preferences.LanguagePrefs.getCurrentLang(context);
        if (!cur_lang.isEmpty())
            return cur_lang;
        else {
            cur_lang = Locale.getDefault().getLanguage();
            if (!new LanguageManager().isSupportedLanguage(cur_lang))
                cur_lang = "en"; //default to 'english'
            return cur_lang;
        }
    }

    /* Checks if given language code is supported or not by the app */
    private boolean isSupportedLanguage(String language_code) {
        return languages.keySet().contains(language_code);
    }

    public int getLanguageIndex(String language_code) {
        ArrayList<String> listOfLanguage = new ArrayList<>(languages.keySet());
        // Returns -1 for a code that is not in the map.
        return listOfLanguage.indexOf(language_code);
    }

    public String getLanguageCodeAt(int index) {
        Object keys[] = languages.keySet().toArray();
        return (String) keys[index];
    }

    public ArrayList<String> getLanguageNames() {
        return new ArrayList<>(languages.values());
    }
}
