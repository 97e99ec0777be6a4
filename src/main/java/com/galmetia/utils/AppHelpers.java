/*
 * Formatting and parsing helpers for dates, themed text, window colours, dialogs, store links and
 * password-based AES byte encryption, all as static methods of one class that hold no state. Date
 * text goes out through formatCalendarDate, which also serves getLogicalDate and formatDate;
 * parseActualDate reads the same kinds of text back into a Date. Colour changes combine
 * getDarkerColor, blendColors and a ValueAnimator. encryptAes and decryptAes both derive their key
 * through generateKey, so bytes only decrypt with the same password. Most methods catch their own
 * exceptions, pass them to Logger.logException and return null, -1 or a fallback colour.
 */
package com.galmetia.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solvaria.Logger;
import com.galmetia.R;
import com.galmetia.managers.LanguageManager;
import com.galmetia.managers.MonthManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AppHelpers {
    /**
     * Interpolates each RGB channel linearly and drops alpha, so the result is opaque; for example
     * red (255,0,0) to blue (0,0,255) at ratio 0.25 gives 63.75 for red and blue, truncated to
     * (63,0,63).
     */
    private static int blendColors(int colorFrom, int colorTo, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(colorTo) * ratio) + (Color.red(colorFrom) * inverseRatio);
        float g = (Color.green(colorTo) * ratio) + (Color.green(colorFrom) * inverseRatio);
        float b = (Color.blue(colorTo) * ratio) + (Color.blue(colorFrom) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Looks up both string resources and hands them to createHeaderDescription; a missing resource
     * is logged and gives null.
     */
    public static SpannableString createHeaderSpannable(Context context, @StringRes int headerRes, @StringRes int descriptionRes) {
        try {
            return createHeaderDescription(context, context.getString(headerRes), context.getString(descriptionRes));
        } catch (Exception e) {
            Logger.logException("Tools fnGetHeaderDescString()", e);
            return null;
        }
    }

    /**
     * textColor and amountColor are colour resource ids resolved through ContextCompat.getColor,
     * not colour values.
     */
    public static SpannableString createPieChartCenterText(Context context, String totalAmount, int textColor, int amountColor) {
        try {
            String totalText = context.getString(R.string.total);
            SpannableString descriptionAmount = new SpannableString(totalText.concat("\n").concat(totalAmount));
            // Span ends are computed from the two parts around the newline; with "Total" and "120"
            // the label spans 0 to 5 and the amount 6 to 9, skipping the newline at index 5.
            descriptionAmount.setSpan(new RelativeSizeSpan(1.2f), 0, totalText.length(), 0);
            descriptionAmount.setSpan(new RelativeSizeSpan(1.4f), totalText.length() + 1, totalText.length() + 1 + totalAmount.length(), 0);
            descriptionAmount.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, textColor)), 0, totalText.length(), 0);
            descriptionAmount.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, amountColor)), totalText.length() + 1, totalText.length() + 1 + totalAmount.length(), 0);
            return descriptionAmount;
        } catch (Exception e) {
            Logger.logException("Tools fnGetPieChartCenterText()", e);
            return null;
        }
    }

    public static SpannableString createHeaderDescription(Context context, String overview, String description) {
        try {
            SpannableString spannableString = new SpannableString(overview + "\n" + description);
            // The overview keeps normal size and colour; only the description after the newline is
            // shrunk to 0.9 and greyed.
            spannableString.setSpan(new RelativeSizeSpan(1.0f), 0, overview.length(), 0);
            spannableString.setSpan(new RelativeSizeSpan(0.9f), overview.length() + 1, overview.length() + 1 + description.length(), 0);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.secondary_text_dark)), overview.length() + 1, overview.length() + description.length() + 1, 0);
            return spannableString;
        } catch (Exception e) {
            Logger.logException("Tools fnGetHeaderDescString()", e);
            return null;
        }
    }

    public static String formatOrdinalDay(int day) {
        try {
            // 11, 12 and 13 are checked before the last digit, since 11 % 10 is 1 and would
            // otherwise give "11st"; 21 gives "21st" and 22 gives "22nd".
            if (day == 11 || day == 12 || day == 13)
                return day + "th";
            else {
                switch (day % 10) {
                    case 1:
                        return day + "st";
                    case 2:
                        return day + "nd";
                    case 3:
                        return day + "rd";
                    default:
                        return day + "th";
                }
            }
        } catch (NumberFormatException e) {
            Logger.logException("Tools fnGetFormattedDay: ", e);
            return null;
        }
    }

    /**
     * month is zero-based as in Calendar.MONTH, so January is 0; it is compared directly with
     * Calendar fields.
     */
    public static String getLogicalDate(Context context, int year, int month, int day) {
        try {
            Calendar today = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            // Calendar.add rolls across month and year ends, so yesterday on 1 March is the last
            // day of February.
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            // Starts as the "today" label and is replaced only when the date differs from today.
            String logicalDate = context.getString(R.string.today);
            String yesterdayStr = context.getString(R.string.yesterday);
            String tomorrowStr = context.getString(R.string.tomorrow);

            if (!(today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == month && today.get(Calendar.DAY_OF_MONTH) == day)) {
                if (yesterday.get(Calendar.YEAR) == year && yesterday.get(Calendar.MONTH) == month && yesterday.get(Calendar.DAY_OF_MONTH) == day) {
                    logicalDate = yesterdayStr;
                } else if (tomorrow.get(Calendar.YEAR) == year && tomorrow.get(Calendar.MONTH) == month && tomorrow.get(Calendar.DAY_OF_MONTH) == day) {
                    logicalDate = tomorrowStr;
                } else {
                    Calendar calendar = Calendar.getInstance();
                    // Calendar.set keeps the current time of day, which does not matter here
                    // because only the day, month and year are formatted.
                    calendar.set(year, month, day);
                    logicalDate = formatCalendarDate(context, calendar, true, true, false);
                }
            }
            return logicalDate;
        } catch (Exception e) {
            Logger.logException("Tools fnGetLogicalDate()", e);
            return null;
        }
    }

    public static String formatCalendarDate(Context context, Calendar calendar, boolean showDay, boolean hasLongMonth, boolean shortYear) {
        String languageCode = LanguageManager.getSavedLanguage(context);
        // Digits are rendered in the user's saved language, and grouping is switched off so a year
        // prints without a thousands separator.
        NumberFormat localeFormat = NumberFormat.getInstance(new Locale(languageCode));
        localeFormat.setGroupingUsed(false);
        String day = localeFormat.format(calendar.get(Calendar.DAY_OF_MONTH));
        String month;
        if(hasLongMonth) {
            // MonthManager is indexed by the zero-based Calendar month and supplies the full or
            // half month name.
            month = new MonthManager(context).findById(calendar.get(Calendar.MONTH)).getName();
        } else {
            month = new MonthManager(context).findById(calendar.get(Calendar.MONTH)).getHalfName();
        }
        // With shortYear the year is taken modulo 100 and printed without padding, so 2024 becomes
        // 24 and 2005 becomes 5.
        String year = localeFormat.format(shortYear? calendar.get(Calendar.YEAR)%100 : calendar.get(Calendar.YEAR));
        if(showDay) {
            day = day.concat(" ").concat(month);
        } else {
            day = month;
        }
        // Produces "day month year", or "month year" when showDay is false, joined by single
        // spaces.
        return day.concat(" ").concat(year);
    }

    public static String formatDate(Context context, Date date, boolean showDay, boolean hasLongMonth, boolean shortYear) {
        return formatCalendarDate(context, toCalendar(date), showDay, hasLongMonth, shortYear);
    }

    public static String appendTimestamp(String filename) {
        Calendar calendar = Calendar.getInstance();
        // The English locale keeps the timestamp digits the same whatever the device language,
        // giving names such as "backup-yyyy-MM-dd-HH-mm-ss" with numbers filled in.
        return filename + "-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH).format(calendar.getTime());
    }

    private static Calendar toCalendar(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal;
    }

    /**
     * Reverses getLogicalDate: the today, yesterday and tomorrow labels map to those days at the
     * current time, and other text is tried against the formats below in turn.
     */
    public static Date parseActualDate(Context context, String inputDate) {
        try {
            Calendar today = Calendar.getInstance();
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            String todayStr = context.getString(R.string.today);
            String yesterdayStr = context.getString(R.string.yesterday);
            String tomorrowStr = context.getString(R.string.tomorrow);

            if (inputDate.equals(todayStr)) {
                return today.getTime();
            } else if (inputDate.equals(yesterdayStr)) {
                return yesterday.getTime();
            } else if (inputDate.equals(tomorrowStr)) {
                return tomorrow.getTime();
            } else {
                String languageCode = LanguageManager.getSavedLanguage(context);
                Locale currentLocale = new Locale(languageCode);
                try {
                    // Parsed in the saved language so localized month abbreviations match; this
                    // format and the next give a time of midnight.
                    SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", currentLocale);
                    return sdf.parse(inputDate);
                } catch (ParseException e) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", currentLocale);
                        return sdf.parse(inputDate);
                    } catch (ParseException ex) {
                        today = Calendar.getInstance();
                        // Last resort for "day halfMonthName year" text whose month name the
                        // locale format did not accept; the month is looked up through
                        // MonthManager. Fewer than three parts, non-numeric fields or an unknown
                        // month throw, and the outer catch logs it and returns null.
                        String[] results = inputDate.split(" ");
                        today.set(Integer.parseInt(results[2]),
                                new MonthManager(context).findByHalfName(results[1]).getId(),
                                Integer.parseInt(results[0]));
                        return today.getTime();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException("Tools fnGetActualDate()", e);
            return null;
        }
    }

    private static void updateStatusAndToolbarColor(int colorFrom, int colorTo, Window window, int toolbarColorFrom, int toolbarColorTo, Toolbar toolbar, View navBar, ValueAnimator animation) {
        // The same animated fraction drives both blends so the status bar and toolbar change in
        // step.
        float ratio = animation.getAnimatedFraction();
        int newColor = blendColors(colorFrom, colorTo, ratio);
        // setStatusBarColor exists only from Lollipop, while the toolbar and nav bar are
        // recoloured on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(newColor);
        }

        int newToolbarColor = blendColors(toolbarColorFrom, toolbarColorTo, ratio);
        toolbar.setBackgroundColor(newToolbarColor);
        navBar.setBackgroundColor(newToolbarColor);
    }

    //Animates the status bar to a darker shade of the given color, and the toolbar and nav bar to the color itself
    public static void animateToolbarColor(Activity activity, int toolbarColor, Toolbar toolbar, View navBar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = activity.getWindow();
            // This flag is needed for the window to paint the status bar with the colour set
            // through setStatusBarColor.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            int colorFrom = window.getStatusBarColor();
            // Assumes the toolbar background is a ColorDrawable; another drawable type would throw
            // a ClassCastException, which this method does not catch.
            int toolbarColorFrom = ((ColorDrawable) toolbar.getBackground()).getColor();
            int colorTo = getDarkerColor(toolbarColor);
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
            valueAnimator.addUpdateListener(animation ->
                    updateStatusAndToolbarColor(colorFrom, colorTo, window, toolbarColorFrom, toolbarColor, toolbar, navBar, animation));
            // Animates from 0 to 1 over 700 ms; each frame calls updateStatusAndToolbarColor with
            // the captured start and end colours.
            valueAnimator.setDuration(700).start();
        } else {
            // Before Lollipop the colour is applied at once with no animation and the status bar
            // is left as it is.
            toolbar.setBackgroundColor(toolbarColor);
            navBar.setBackgroundColor(toolbarColor);
        }
    }

    public static void setDialogAttributes(Dialog dialog) {
        try {
            // The title feature has to be requested before the dialog is shown, which is why it
            // precedes show().
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);

            // The dialog is shown before its window attributes are changed, and the new width and
            // height are applied to the shown window.
            dialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            if (window != null) {
                // Copies the current attributes so that only width and height change and the other
                // window settings are kept.
                lp.copyFrom(window.getAttributes());
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            if (window != null) {
                window.setAttributes(lp);
            }
        } catch (Exception e) {
            Logger.logException("Tools fnSetDialogAttributes()", e);
        }
    }

    public static void openPlayStore(Context context) {
        final String appPackageName = context.getPackageName();
        // The market scheme opens the store app for this package; if no app handles it,
        // openUrlWithFallback opens the web store page instead.
        String appSearchUrl = "market://details?id=" + appPackageName;
        String playStoreUrl = "https://play.google.com/store/apps/details?id=com.galmetia";
        openUrlWithFallback(context, appSearchUrl, null, playStoreUrl);
    }

    /**
     * searchAppPackageName, when given, limits the intent to that app. Only
     * ActivityNotFoundException from the first launch is caught; a null or empty fallbackUrl then
     * means nothing opens, and a failure of the fallback launch propagates.
     */
    public static void openUrlWithFallback(Context context, String searchUrl, String searchAppPackageName, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchUrl));

        if (searchAppPackageName != null && !searchAppPackageName.isEmpty()) {
            intent.setPackage(searchAppPackageName);
        }

        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            if (fallbackUrl != null && !fallbackUrl.isEmpty()) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)));
            }

        }
    }

    public static void hideText(TextView textView) {
        try {
            // Clears the text as well as hiding the view, so showText must set a message again
            // before the view is shown.
            textView.setText(null);
            textView.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.logException("Tools fnSetError:", e);
        }
    }

    public static void showText(TextView textView, @StringRes int message) {
        try {
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.logException("Tools fnSetError:", e);
        }
    }

    /**
     * The key comes from generateKey, so the same password gives the same key. "AES" leaves the
     * mode and padding to the provider's default, so decryptAes must use the same transformation
     * to read the bytes back.
     */
    public static byte[] encryptAes(String password, byte[] plainText) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] keyBytes = generateKey(password);

        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(plainText);
    }

    public static int getDarkerColor(int color) {
        try {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Scales HSV value by 0.9, so a colour at full brightness ends at 0.9; hue and
            // saturation are unchanged and the result is fully opaque.
            hsv[2] *= 0.9f; // Reduce brightness
            return Color.HSVToColor(hsv);
        } catch (Exception e) {
            Logger.logException("Tools fnGetDarkerColor:", e);
            return Color.GRAY;
        }
    }

    //Gets the day of the month from a day string such as "3rd" or "12th"
    public static int parseDayOfMonth(String inputDate) {
        try {
            // Only the digit positions are kept: with 3 characters the first, as in "3rd", with 4
            // the first two, as in "12th". Any other length leaves no digits, so parsing fails and
            // -1 is returned.
            char[] dateInCharArray = inputDate.toCharArray();
            String day = "";
            if (dateInCharArray.length == 3) {
                day = day.concat("").concat((dateInCharArray[0] + ""));
            }
            if (dateInCharArray.length == 4) {
                day = day.concat("").concat((dateInCharArray[0] + "")).concat(dateInCharArray[1] + "");
            }
            return Integer.valueOf(day);
        } catch (NumberFormatException e) {
            Logger.logException("Tools fnGetActualDay: ", e);
            return -1;
        }
    }

    /**
     * Unlike encryptAes, every failure here is caught, including a key that does not match the
     * password used for encryption, and is logged with null as the result.
     */
    public static byte[] decryptAes(String password, byte[] encryptedText) {
        try {
            byte[] keyBytes = generateKey(password);

            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(encryptedText);

        } catch (Exception e) {
            Logger.logException("Tools decodeFile: ", e);
            return null;
        }
    }

    private static byte[] generateKey(String password) {
        try {
            // The password's UTF-8 bytes are passed to ByteUtils.toLength with length 16, and the
            // result is wrapped as an AES key spec whose encoded bytes are returned; any exception
            // is logged and yields null.
            byte[] keyStart = password.getBytes("UTF-8");
            byte[] keyBytes = ByteUtils.toLength(keyStart, 16);
            return new SecretKeySpec(keyBytes, "AES").getEncoded();
        } catch (Exception e) {
            Logger.logException("Tools generateKeyInsecurely():", e);
            return null;
        }
    }

}
