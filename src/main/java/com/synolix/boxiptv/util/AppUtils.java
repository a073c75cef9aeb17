/*
 * Static helpers for the app: timestamp formatting and comparison in the compact yyyyMMddHHmmss
 * form, minute gaps between times of day, Unix-second date text, file extensions, an append-only
 * log capped near 2 MB, and a reset of saved state. Both file helpers build paths under
 * /data/data/ plus Config.bundleIdKey. This is the same folder where EPGJobService writes epg.xml,
 * and that key also names its preferences file. No method keeps state between calls.
 */
package com.synolix.boxiptv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;

import com.synolix.boxiptv.database.AccountStore;
import com.synolix.boxiptv.database.CategoryFilterStore;
import com.synolix.boxiptv.database.CategoryStore;
import com.synolix.boxiptv.database.ChannelLockDb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppUtils {

    /**
     * Removes the epg.xml that EpgDownloadTask writes, if present. clearSavedData calls it too.
     * Any exception is only logged, so callers never see an error.
     */
    public static void deleteCorruptEpg(){
        try {
            File file = new File("/data/data/" + Config.bundleIdKey +"/"+ "epg.xml");
            if(file.exists()) {
                Log.d("XCIPTV_TAG", "epg.xml File Exist but corrupted.....");
                file.delete();
            }
        } catch (Exception e) {
            Log.e("XCIPTV_TAG", "Exception while deleting file " + e.getMessage());
        }
    }

    /**
     * Parses both strings as yyyyMMddHHmmss, the form roundedTimestamp produces. It returns
     * "larger" when d1 is later, "smaller" when d1 is earlier, and "d1d2" when they are equal. For
     * example, d1 ending 140000 and d2 ending 130000 on the same day give "larger".
     */
    public static String compareDates(String d1,String d2)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date1 = null, date2 = null;
        try {
            date1 = format.parse(d1);
            date2 = format.parse(d2);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(date1.after(date2)){
            return "larger";
        }
        else if(date1.before(date2))
            return "smaller";
        else
            return "d1d2";
    }

    /**
     * Returns the minutes from date1 to date2, ignoring whole days and dropping leftover seconds.
     * A negative gap is read as a wrap past midnight: the time from date1 up to 24:00 plus the
     * time from 00:00 to date2. For inputs also parsed with "HH:mm", 22:30 to 01:15 gives 90 + 75
     * = 165. Returns 0 if that parse fails.
     */
    public static int minutesBetween(Date date1, Date date2) {
        int minutes = 0;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            long difference = date2.getTime() - date1.getTime();
            long days = difference / (1000 * 60 * 60 * 24);
            if (difference < 0) {
                // Negative value returned that means End Time is earlier than start time, therefore time has transitioned over midnight
                Date endOfDay = simpleDateFormat.parse("24:00");
                Date midnight = simpleDateFormat.parse("00:00");
                difference = (endOfDay.getTime() - date1.getTime()) + (date2.getTime() - midnight.getTime());
                days = 0;
            } else {
                // Keeps only the part below one day: 95,400,000 ms (1 day 2 h 30 m) leaves
                // 9,000,000 ms.
                difference -= days * (1000 * 60 * 60 * 24);
            }

            int hours = (int) (difference / (1000 * 60 * 60));
            // The cast applies before the division. The value is already under one hour here, so
            // 9,000,000 − 2 × 3,600,000 = 1,800,000 ms gives 30, and 150 in total.
            int minutesExcludingHours = (int) (difference - 1000 * 60 * 60 * hours) / (1000 * 60);
            minutes = 60 * hours + minutesExcludingHours;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return minutes;
    }

    /**
     * Replaces the last four digits (minutes and seconds) with zeros, so 14:37:25 yields a value
     * ending in 140000, the start of the current hour.
     */
    public static String roundedTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String timestamp = dateFormat.format(new Date());
        String newtimestamp = timestamp.substring(0, timestamp.length() - 4) + "0000";
        return newtimestamp;
    }

    /**
     * Scales seconds since the Unix epoch to milliseconds and formats them in the default locale
     * and time zone. Long.parseLong throws NumberFormatException for text that is not a whole
     * number.
     */
    public static String formatUnixDate(String unixDate){
        String date = String.valueOf(DateFormat.format("MMMM dd, yyyy", Long.parseLong(unixDate) * 1000L));
        return date;
    }

    public static String currentDateTimeText() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM dd, hh:mm:ss a");
        String timestamp = dateFormat.format(new Date());
        return timestamp;
    }

    /**
     * Removes the account, app, support, portal, time-shift and download-time preference keys. It
     * then empties the account, category and category filter stores and deletes epg.xml. With
     * epg_manual_download gone, EPGJobService skips its scheduled chain until that key is written
     * again.
     */
    public static void clearSavedData(Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
        AccountStore storage = new AccountStore(context);
        CategoryStore channelDb = new CategoryStore(context);
        new ChannelLockDb(context);
        CategoryFilterStore categoryFilterStore = new CategoryFilterStore(context);

        SharedPreferences.Editor editor = prefs.edit();
        // Each removal is committed at once; commit writes synchronously before returning.
        editor.remove("streamUrl").commit();
        editor.remove("streamFormat").commit();
        editor.remove("timezone").commit();
        editor.remove("message").commit();
        editor.remove("is_trial").commit();
        editor.remove("max_connections").commit();
        editor.remove("exp_date").commit();
        editor.remove("status_acc").commit();

        editor.remove("appname").commit();
        editor.remove("appkey").commit();
        editor.remove("customerid").commit();
        editor.remove("expire").commit();
        editor.remove("status_app").commit();

        editor.remove("support_email").commit();
        editor.remove("support_phone").commit();

        editor.remove("portal").commit();
        editor.remove("portal2").commit();
        editor.remove("portal3").commit();

        editor.remove("timeShiftHR").commit();
        editor.remove("timeShiftMin").commit();

        editor.remove("tvvodseries_dl_time").commit();
        editor.remove("epg_dl_time").commit();
        editor.remove("epg_manual_download").commit();
        editor.remove("epg_dl_to_db_time").commit();
        editor.remove("cat_filter_dl_time").commit();
        editor.apply();

        storage.clearAccounts();
        channelDb.clearAll();
        categoryFilterStore.clear();
        deleteCorruptEpg();
    }

    /**
     * Appends one line to xciptv.log, creating the file if it is missing. A file whose size in
     * whole KB exceeds 2048 is deleted and restarted, so 2,098,176 bytes triggers a reset and
     * 2,097,152 does not. IO failures are only logged.
     */
    public static void appendLog(String text) {
        File logFile = new File("/data/data/" + Config.bundleIdKey + "/xciptv.log");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                Log.d("XCIPTV_TAG", " Methods Logfile not found -- "+e.toString());
            }
        } else {
            if ((logFile.length() / 1024) > 2048) {
                logFile.delete();
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    Log.d("XCIPTV_TAG", " Methods Logfile not found -- "+e.toString());
                }
            }
        }
        try {
            // BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            Log.d("XCIPTV_TAG", " Methods Logfile Unable to append -- "+e.toString());
        }
    }

    /**
     * Returns the lowercased text after the last dot: "Movie.MKV" gives "mkv". It returns null
     * when there is no dot or the only dot comes first, as in ".hidden". A trailing dot gives an
     * empty string.
     */
    public static String fileExtension(String fName){
        String extension = null;
        int i = fName.lastIndexOf(".");
        if (i > 0) {
            extension = fName.substring(i+1).toLowerCase();
        }
        return extension;
    }
}
