/*
 * Converts between BigDecimal amounts and display strings using the currency settings stored in
 * preferences: symbol, symbol side, and decimal and thousands separators. getFormattedAmount loads
 * the settings for formatAmount, which formats with the saved app language's number format but
 * swaps in the stored separators. getActualAmount reverses this by stripping the symbol and
 * parsing with the same separators. Errors are logged, not thrown, with fallbacks of the plain
 * amount text or null.
 */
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
    public static Currency getCurrencySettingsFromPrefs(Context context){
        // Stays null if any preference read or the constructor throws, so callers get null instead
        // of an exception.
        Currency currency = null;
        try {

            currency = new Currency(Preferences.CurrencyPrefs.getCurrencySymbol(context),
                    Preferences.CurrencyPrefs.getSymbolSide(context),
                    Preferences.CurrencyPrefs.getDecimalSeparator(context),
                    Preferences.CurrencyPrefs.getThousandSeparator(context));

        } catch (Exception ex) {
            Logger.logException("CurrencyManager getCurrencySettingsFromPrefs()", ex);
        }
        return currency;
    }

    public static String getFormattedAmount(Context context, BigDecimal actualAmount) {
        String formattedAmount = "";

        try {
            // A null currency makes formatAmount fail inside its own try block and fall back to
            // the plain BigDecimal text.
            Currency currency = getCurrencySettingsFromPrefs(context);
            formattedAmount = formatAmount(context, actualAmount,currency);

        } catch (Exception ex) {
            Logger.logException("CurrencyManager getFormattedAmount()", ex);
            formattedAmount = actualAmount.toString();
        }

        return formattedAmount;
    }

    // formats the actual amount according to the currency object
    // called by getFormattedAmount
    public static String formatAmount(Context context, BigDecimal actualAmount, Currency currency) {
        String formattedAmount = "";

        try {

            String savedLanguage = LanguageManager.getSavedLanguage(context);

            DecimalFormat formatter;
            // The locale comes from the saved app language, not the device. Its format supplies
            // the grouping rules, while the separator characters are replaced below.
            Locale locale = new Locale(savedLanguage);
            formatter = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

            symbols.setDecimalSeparator(currency.getDecimalSeparator());
            symbols.setGroupingSeparator(currency.getThousandsSeparator());
            // Exactly two fraction digits: with '.' as the decimal separator and ',' for
            // thousands, 1234.5 becomes "1,234.50".
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
            formatter.setDecimalFormatSymbols(symbols);
            String numberText = formatter.format(actualAmount);
            // 0: symbol before the amount, 1: symbol after the amount
            switch (currency.getSymbolSide()) {
                // Side 0 with "$" gives "$ 1,234.50" and side 1 gives "1,234.50 $"; any other side
                // leaves the empty string.
                case 0:
                    formattedAmount = currency.getSymbol().concat(" ").concat(numberText);
                    break;
                case 1:
                    formattedAmount = numberText.concat(" ").concat(currency.getSymbol());
                    break;
            }
        } catch (Exception ex) {
            Logger.logException("CurrencyManager getFormattedAmount()", ex);
            formattedAmount = actualAmount.toString();
        }

        return formattedAmount;
    }

    public static BigDecimal getActualAmount(Context context, String formattedAmount) {
        BigDecimal actualAmount;

        try {

            Currency currency = getCurrencySettingsFromPrefs(context);

            String savedLanguage = LanguageManager.getSavedLanguage(context);

            // Example: "$ 1,234.50" with the settings above becomes "1,234.50", which parses to
            // 1234.5. The two-digit scale of the text is not kept.
            String editTextValue = formattedAmount.replace(currency.getSymbol(), "").trim();

            DecimalFormat formatter;
            Locale locale = new Locale(savedLanguage);
            formatter = (DecimalFormat) NumberFormat.getNumberInstance(locale);
            DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
            symbols.setDecimalSeparator(currency.getDecimalSeparator());
            symbols.setGroupingSeparator(currency.getThousandsSeparator());

            formatter.setDecimalFormatSymbols(symbols);
            Number number = formatter.parse(editTextValue);
            // Going through the number's string form avoids the long binary expansion that new
            // BigDecimal(double) would produce.
            actualAmount = new BigDecimal(number.toString());

        } catch (Exception ex) {
            Logger.logException("CurrencyManager getActualAmount()", ex);
            // Null signals input the formatter could not parse, or settings that could not be
            // read, so callers must check for it.
            actualAmount = null;
        }

        return actualAmount;

    }

    //updates the currency settings in shared preferences
    //call this method whenever the user makes any changes in currency settings screen
    public static void updateCurrencyInPrefs(Context context, Currency currency){
        try {

            // The separators are stored as indices, while the symbol and side are stored as they
            // are.
            Preferences.CurrencyPrefs.setCurrencyFormat(context, currency.getSymbol(), currency.getSymbolSide(), currency.getDecimalSeparatorIndex(),currency.getThousandsSeparatorIndex());

        } catch (Exception ex) {
            Logger.logException("CurrencyManager updateCurrencyInPrefs()", ex);
        }
    }

}
