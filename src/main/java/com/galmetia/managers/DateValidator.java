package com.galmetia.managers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateValidator {
    /**
     * Accepts days 1 to 31 and months 1 to 12, each with an optional leading zero, and years 1900
     * to 2099. Group 4 is only part of the year.
     */
    private final Pattern datePattern = Pattern.compile("(0?[1-9]|[12][0-9]|3[01])/(0?[1-9]|1[012])/((19|20)\\d\\d)");

    public DateValidator() { }

    /***
     * Validates a date in the format dd/mm/yyyy. Checks for valid dates including leap years and wrong day/month combinations
     * @param date the date text to check
     * @return true if the date is valid
     */
    public boolean isValidDate(String date) {
        Matcher matcher = datePattern.matcher(date);

        if (matcher.matches()) {
            // matches() already consumed the input, so the matcher is reset before find() can read
            // the groups again.
            matcher.reset();

            if (matcher.find()) {
                String day = matcher.group(1);
                String month = matcher.group(2);
                int year = Integer.parseInt(matcher.group(3));

                // Months are compared in both padded and unpadded forms because the pattern allows
                // either.
                if (day.equals("31") && (month.equals("4") || month .equals("6") || month.equals("9") || month.equals("11") || month.equals("04") || month.equals("06") || month.equals("09"))) {
                    return false; // these months have no 31st day
                } else if (month.equals("2") || month.equals("02")) {
                    //leap year
                    if ((year % 4==0 && year % 100!=0) || year % 400==0) {
                        if (day.equals("30") || day.equals("31"))
                            return false;
                        else
                            return true;
                    }
                    else {
                        if (day.equals("29") || day.equals("30") || day.equals("31")) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
                else{
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
