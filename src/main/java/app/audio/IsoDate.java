/*
 * Formats one fixed moment as a text of the form ISODate("YYYY-MM-DDTHH:MM:SS.mmmZ"). The
 * constructor captures the current time in a GMT calendar, and toIsoString reads its fields,
 * zero-pads each with MString.padLeft and joins them with concat. Every later call on the same
 * object returns the same moment, because the calendar is never reset.
 */
package app.audio;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import app2.AppHost;

public final class IsoDate extends AppHost {
    private static int msPerSecond = 1000;
    private static int msPerMinute = 60 * msPerSecond;
    private static int msPerHour = 60 * msPerMinute;
    private static int msPerDay = 24 * msPerHour;
    /**
     * GMT is used so the fields agree with the Z suffix added in toIsoString.
     */
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    public IsoDate() {
        long timeNow = System.currentTimeMillis();
        calendar.setTime(new Date(timeNow));
    }
    
    public final MString toIsoString() {
        MString dateString = new MString(String.valueOf(calendar.get(Calendar.YEAR)));
        // Calendar months count from 0, so one is added to get 1 to 12.
        MString monthString = new MString(String.valueOf(calendar.get(Calendar.MONTH) + 1));
        MString dayString = new MString(String.valueOf(calendar.get(Calendar.DATE)));
        MString hourString = new MString(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        MString minuteString = new MString(String.valueOf(calendar.get(Calendar.MINUTE)));
        MString secondString = new MString(String.valueOf(calendar.get(Calendar.SECOND)));
        MString millisecondString = new MString(String.valueOf(calendar.get(Calendar.MILLISECOND) % 1000));

        // Zero padding gives fixed-width fields, for example minute 5 becomes 05 and millisecond 7
        // becomes 007.
        MString fullString = dateString.padLeft(4).concat(new MString("-"));
        fullString = fullString.concat(monthString.padLeft(2));
        fullString = fullString.concat(new MString("-"));
        fullString = fullString.concat(dayString.padLeft(2));
        fullString = fullString.concat(new MString("T"));
        fullString = fullString.concat(hourString.padLeft(2));
        fullString = fullString.concat(new MString(":"));
        fullString = fullString.concat(minuteString.padLeft(2));
        fullString = fullString.concat(new MString(":"));
        fullString = fullString.concat(secondString.padLeft(2));
        fullString = fullString.concat(new MString("."));
        fullString = fullString.concat(millisecondString.padLeft(3));
        fullString = fullString.concat(new MString("Z"));
        // The closing quote and parenthesis go on the end, and the next line puts the ISODate("
        // prefix in front.
        fullString = fullString.concat(new MString("\")"));
        fullString = new MString("ISODate(\"").concat(fullString);
        
        return fullString;
    }
}   // IsoDate
