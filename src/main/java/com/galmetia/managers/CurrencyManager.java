package com.galmetia.managers;

import android.content.Context;

import com.solvaria.Logger;
import com.galmetia.model.Currency;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/*
   CurrencyManager deals with calculation and formatting of all currency amounts in the application
*/

public class CurrencyManager {

    //gets the currency objects with all the currency settings from shared preferences
    public static Currency getCurrencySettingsFromPrefs2(Context context){
        // Returns null if reading any preference throws, so callers must handle a null Currency.
        Currency currObj = null;
        try {

            currObj = new Currency(Preferences.CurrencyPrefs.getCurrencySymbol(context),
                    Preferences.CurrencyPrefs.getSymbolSide(context),
                    Preferences.CurrencyPrefs.getDecimalSeparator(context),
                    Preferences.CurrencyPrefs.getThousandSeparator(context));

        } catch (Exception ex) {
            Logger.logException("CurrencyManager getCurrencySettingsFromPrefs()", ex);
        }
        return currObj;
    }

    public static String getFormattedAmount2(Context context, BigDecimal actualAmount) {
        String formattedAmount = "";

        try {
            Currency currObj = getCurrencySettingsFromPrefs2(context);
            formattedAmount = formatAmount(context, actualAmount,currObj);

        } catch (Exception ex) {
            Logger.logException("CurrencyManager getFormattedAmount()", ex);
            formattedAmount = actualAmount.toString();
        }

        return formattedAmount;
    }

    // formats the actual amount according to the currency object
    // called by getFormattedAmount2
    public static String formatAmount(Context context, BigDecimal actualAmount, Currency currObj) {
        String formattedAmount = "";

        try {

            // The number format comes from the saved app language, not the device locale. The
            // separators below are then overridden from the currency settings.
            String saved_lang = LanguageManager.getSavedLanguage(context);

            DecimalFormat formatter;
            Locale loc = new Locale(saved_lang);
            formatter = (DecimalFormat) NumberFormat.getNumberInstance(loc);
            DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

            symbols.setDecimalSeparator(currObj.getDecimalSeparator());
            symbols.setGroupingSeparator(currObj.getThousandsSeparator());
            // Always two decimals. For example, 5 becomes 5 plus the decimal separator plus 00.
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
            formatter.setDecimalFormatSymbols(symbols);
            String numberText = formatter.format(actualAmount);
            // 0: symbol before the amount, 1: symbol after the amount
            switch (currObj.getSymbolSide()) {
                case 0:
                    formattedAmount = currObj.getSymbol().concat(" ").concat(numberText);
                    break;
                case 1:
                    formattedAmount = numberText.concat(" ").concat(currObj.getSymbol());
                    break;
            }
        } catch (Exception ex) {
            Logger.logException("CurrencyManager getFormattedAmount()", ex);
            formattedAmount = actualAmount.toString();
        }

        return formattedAmount;
    }

    public static BigDecimal getActualAmount2(Context context, String formattedAmount) {
        BigDecimal actualAmount;

        try {

            Currency currObj = getCurrencySettingsFromPrefs2(context);

            String saved_lang = LanguageManager.getSavedLanguage(context);

            // The symbol is stripped first so the parser sees only digits and separators. This
            // only works when the symbol is present exactly as stored.
            String editTextValue = formattedAmount.replace(currObj.getSymbol(), "").trim();

            DecimalFormat formatter;
            Locale loc = new Locale(saved_lang);
            formatter = (DecimalFormat) NumberFormat.getNumberInstance(loc);
            DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
            symbols.setDecimalSeparator(currObj.getDecimalSeparator());
            symbols.setGroupingSeparator(currObj.getThousandsSeparator());

            formatter.setDecimalFormatSymbols(symbols);
            // parse returns a Long or a Double. Going through toString keeps the printed digits
            // rather than the binary expansion of the double.
            Number number = formatter.parse(editTextValue);
            actualAmount = new BigDecimal(number.toString());

        } catch (Exception ex) {
            Logger.logException("CurrencyManager getActualAmount()", ex);
            // Null signals an unparsable input, so callers must check for it before using the
            // amount.
            actualAmount = null;
        }

        return actualAmount;

    }

    //updates the currency settings in shared preferences
    //call this method whenever the user makes any changes in currency settings screen
    public static void updateCurrencyInPrefs2(Context context, Currency currObj){
        try {

            // Stores the symbol together with its side and the separator indexes in one call, so
            // the saved settings stay consistent with each other.
            Preferences.CurrencyPrefs.setCurrencyFormat(context, currObj.getSymbol(), currObj.getSymbolSide(), currObj.getDecimalSeparatorIndex(),currObj.getThousandsSeparatorIndex());

        } catch (Exception ex) {
            Logger.logException("CurrencyManager updateCurrencyInPrefs()", ex);
        }
    }

}
