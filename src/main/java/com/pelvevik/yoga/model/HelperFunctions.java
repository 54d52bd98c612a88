/*
 * Formats an int duration for display. Values above 1 come back as digits, and negative values
 * become a seconds breakdown.
 */
package com.pelvevik.yoga.model;

public class HelperFunctions {

    /** Values above 1 are returned as they are; negative values are seconds, e.g. -6000 gives "1h 40m" */
    public static String convertDurationValueToString(int durationValue){
        String durationStr = "";

        // 0 and 1 match neither branch and give an empty string.
        if (durationValue > 1) {
            durationStr = durationValue + "";
        } else if (durationValue < 0) {
            int totalSec = durationValue * -1;

            int sec = (totalSec % 60);             // seconds
            int min = (totalSec / 60) % 60;           // minutes
            int hours = (totalSec / 60) / 60;         // hours

            // Zero parts are skipped, and a space goes only between parts that appear: -3605 gives
            // 3605 s, so 1 h, 0 m, 5 s, and the text "1h 5s". -60 gives "1m".
            if (hours > 0) durationStr += hours + "h";
            if (min > 0) {
                if (durationStr.length() > 0) durationStr += " ";
                durationStr += min + "m";
            }
            if (sec > 0) {
                if (durationStr.length() > 0) durationStr += " ";
                durationStr += sec + "s";
            }
        }

        return durationStr;
    }
}
