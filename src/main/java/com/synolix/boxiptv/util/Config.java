/*
 * Holds process-wide app settings as public static fields, along with key strings fetched from a
 * native library, and a set of static helpers. The helpers reformat date strings, compute time
 * differences and offsets, hash text to MD5 hex, read the wlan0 MAC address, delete the app's
 * files directory, check storage permission, and store a time-zone shift in SharedPreferences.
 * Static initialisers run in textual order, so the native library is loaded before any key field
 * calls into it. The mutable fields are shared, unsynchronised state: any class may read or
 * overwrite them. Preferences are always opened under the name held in bundleIdKey.
 */
package com.synolix.boxiptv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

public class Config
{

    /**
     * Each of these native methods returns its string from the loaded native library, so their
     * values are not visible in Java.
     */
    public static native String LicenseKeyFromJNI();

    public static native String APPStoreKeyFromJNI();

    public static native String APIOneFromJNI();
    public static native String APITwoFromJNI();
    public static native String BundleIDKeyFromJNI();
    public static native String AgetnKeyFromJNI();

    static {
        // Must run before the field initialisers below, because each of them calls a native
        // method; calling one before the library loads throws UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }
    public static final String licenseKey = LicenseKeyFromJNI();
    public static final String appStoreKey = APPStoreKeyFromJNI();
    public static final String apiOne = APIOneFromJNI();
    public static final String apiTwo = APITwoFromJNI();
    public static final String bundleIdKey = BundleIDKeyFromJNI();
    public static final String agentKey = AgetnKeyFromJNI();
    /**
     * Built once at class initialisation by appending a fixed suffix to agentKey.
     */
    public static final String versionedAgentKey= agentKey + "-v3.1.7";



    public static String section ="TV";
    public static String newStatus ="NEW";


    // Public Static Values
    public static int videoResizeMode;
    /**
     * Not assigned here, so each list stays null until other code stores a parsed array in it.
     */
    public static JSONArray categoryList,channelList, favoriteList,seriesList;
    /**
     * Makes a second call to the same native method as apiOne, but this field is not final, so it
     * can be reassigned while apiOne stays fixed.
     */
    public static String apiOneFallback = APIOneFromJNI();
    public static String cachedServerUrl = null;
    public static String cachedUserId    = null;

    public static String selectedCategoryName = "";
    public static String pinCode = "0000";
    public static String lockState = "locked";
    public static String playerType = "EXO";
    public static String shiftFlag = "0";
    public static int updateRunning = 0;
    public static String hideFlag = "no";
    public static String versionCode = "1";
    public static int selectedCategoryPosition = 1234567890;
    public static String appType = "TV";
    public static String debugFlag = "no";
    public static String themeColor = "0d2e64";
    public static String showFlag = "no";
    public static String profileName = "Default";
    public static String userId = "";
    public static String serverUrl = "";
    public static String userName = "";
    public static String password = "";
    public static String layoutName = "Default";
    public static String seriesServerUrl = "no";
    public static String vodServerUrl = "no";
    /**
     * Private and configured only by the static block after decodeBase64.
     */
    private static final CookieManager cookieManager = new CookieManager();

    /**
     * Converts the input to UTF-8 bytes, Base64-decodes them, and builds the result with the
     * platform default charset. If the encoding step throws, data stays the empty array and the
     * method returns "".
     */
    public static String decodeBase64(String stringToDecode) {
        byte[] data = new byte[0];
        try {
            data = Base64.decode(stringToDecode.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {

        }
        return new String(data);
    }

    static  {
        // Accepts a cookie only when its domain matches the server that sent it.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public static String hourFormat = "12";
    public static String epgMode = "on";
    public static String subtitleMode = "off";
    public static String catchupMode = "off";


    /**
     * Returns "larger" when d1 is later than d2, "smaller" when it is earlier, and "d1d2" when
     * they are equal. For example, with an "HH:mm" format, "10:30" against "09:00" gives "larger".
     */
    public static String compareDates(String d1,String d2,SimpleDateFormat sdf)
    {

        Date date1 = null;
        Date date2 = null;
        String result = null;

        try
        {
            date1 = sdf.parse(d1);
            date2 = sdf.parse(d2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(date1.after(date2))
        {
            result =  "larger";
        }
        else if(date1.before(date2))
        {
            result =  "smaller";
        }
        else
        {
            result =  "d1d2";
        }
        return result;
    }

    /**
     * The sdf argument is used only to build the midnight bounds for the wrap-around case, so it
     * should be the format d1 and d2 were parsed with. In practice that is "HH:mm", which keeps
     * both on the same base day.
     */
    public static int getMinutesBetween(Date d1,Date d2,SimpleDateFormat sdf)
    {
        int d1d2inMin = 0;

        try {
            long difference = d2.getTime() - d1.getTime();

            // End before start: assume the interval wraps past midnight
            if (difference < 0) {
                // A lenient SimpleDateFormat reads "24:00" as 00:00 of the following day. The
                // wrapped gap is therefore (midnight − d1) + (d2 − 00:00). For d1 = 23:30 and d2 =
                // 00:15 that is 30 + 15 = 45 minutes.
                Date dateMax = sdf.parse("24:00");
                Date dateMin = sdf.parse("00:00");
                difference = (dateMax.getTime() - d1.getTime()) + (d2.getTime() - dateMin.getTime());
            }
            // Splits the milliseconds into days, hours and minutes, then recombines them below,
            // which equals the whole minutes in the gap. For example, 5,400,000 ms gives 0 days, 1
            // hour, 30 minutes, so the method returns 90.
            int days = (int) (difference / (1000 * 60 * 60 * 24));
            int hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
            int min = (int) (difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
            Log.i("XCIPTV_TAG", "Days: " + days + ", Hours: " + hours + ", Mins: " + min);
            d1d2inMin = (days * 24 * 60) + (hours * 60) + min;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return d1d2inMin;
    }

    /**
     * The whole hours between the two dates. A 26h30m gap returns 26.
     */
    public static int getHoursBetween(Date d1,Date d2)
    {
        long diff = d2.getTime() - d1.getTime();
        System.out.println("startDate111 : " +d1);
        System.out.println("endDate1111 : "+d2);
        System.out.println("different111 : " + diff);

        // These parts are only printed. The return value is total hours truncated toward zero, so
        // a gap of −90 minutes returns −1.
        long diffSeconds = diff / 1000 % 60;
        long diffMinutes = diff / (60 * 1000) % 60;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);


        System.out.printf("%d days, %d hours, %d minutes, %d seconds%n",diffDays,diffHours,diffMinutes,diffSeconds);
        return (int) (diff / (60 * 60 * 1000));
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" string and keeps only a 12-hour clock time without a leading
     * zero. For example, a time part of 18:05:00 gives "6:05 PM" in an English locale.
     */
    public static String formatDateTimeToTime(String dateTime)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        try
        {
            d = dateFormat.parse(dateTime);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        SimpleDateFormat time = new SimpleDateFormat("h:mm a");
        String time_formatted = time.format(d);
        return time_formatted;
    }

    /**
     * Same output as formatDateTimeToTime, but the input is the 14-digit compact form. A string
     * ending in 180500 gives "6:05 PM".
     */
    public static String formatCompactTime(String dateTime)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date d = null;
        try
        {
            d = dateFormat.parse(dateTime);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        SimpleDateFormat time = new SimpleDateFormat("h:mm a");
        String time_formatted = time.format(d);
        return time_formatted;
    }

    /**
     * Outputs the abbreviated month name for the default locale, the day, and a 24-hour time, so
     * the seconds are dropped.
     */
    public static String formatMonthDayTime(String dateTime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, HH:mm");
        Date d = null;

        try {
            d = inputFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(d);
    }

    public static String formatMonthDay(String dateTime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd");
        Date d = null;

        try {
            d = inputFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(d);
    }

    /**
     * Keeps only the calendar-date part of the input and discards the time.
     */
    public static String formatDateOnly(String dateTime)
    {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date d = null;
        try
        {
            d = inputFormat.parse(dateTime);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return outputFormat.format(d);
    }
    /**
     * Compares only the "yyyy-MM-dd" renderings, so the times of day are ignored: 00:00:01 and
     * 23:59:59 on one date give "yes". The answer is a "yes"/"no" string, not a boolean.
     */
    public static String isSameDay(String current_date,String date)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd");
        Date DateOne = null;
        Date DateTwo = null;

        try
        {
            DateOne = dateFormat.parse(current_date);
            DateTwo = dateFormat.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        if(dateFormat2.format(DateOne).equals(dateFormat2.format(DateTwo)))
        {
            return "yes";
        }
        else{
            return "no";
        }
    }
    /**
     * Drops the seconds and separates the date and time with ":" and the hour and minute with "-".
     * For example, 18:05:42 becomes "...:18-05".
     */
    public static String toColonDateFormat(String dateTime)
    {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        Date d = null;

        try {
            d = inputFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(d);
    }

    /**
     * Inverse of toColonDateFormat, but the seconds come back as 00, so a round trip turns
     * 18:05:42 into 18:05:00.
     */
    public static String fromColonDateFormat(String dateTime)
    {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd:HH-mm");
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;

        try {
            d = inputFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return outputFormat.format(d);
    }


    /**
     * Like formatCompactTime, but "hh" pads the hour to two digits, so 180500 gives "06:05 PM".
     */
    public static String formatCompactTo12h(String dateTime)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat time = new SimpleDateFormat("hh:mm aa");
        Date d = null;
        try
        {
            d = dateFormat.parse(dateTime);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        String time_formatted = time.format(d);
        return time_formatted;
    }

    public static String md5Hex(String message)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            byte[] array = md.digest(message.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // Masking gives 0..255, and OR-ing 0x100 forces three hex digits so substring(1,3)
                // keeps two with a leading zero. For example, byte 0x0A becomes "10a" and then
                // "0a". The result is 32 lowercase hex characters.
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {}
        // Reached only when the MD5 algorithm is unavailable.
        return null;
    }

    /**
     * Hours are not wrapped at 24. For example, 3725 gives "01:02:05" and 90000 gives "25:00:00".
     */
    public static  String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;

        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }

    public static String formatUnixTime(String timestamp) {
        // The input is Unix seconds and is multiplied by 1000 for Date. Non-numeric text throws
        // NumberFormatException.
        long unixSeconds = Long.parseLong(timestamp);
        Date date = new Date(unixSeconds * 1000L);
        // Formats in the device's default time zone with a 12-hour hour and an AM/PM marker.
        String formattedDate = String.valueOf(DateFormat.format("yyyy/MM/dd hh:mm:ss aa", date));
        return formattedDate;
    }

    public static String getWlanMacAddress() {
        String wlanmac = "";
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                // Only the interface named wlan0 (any case) is considered, and the first match
                // decides the result.
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Writes each byte as two uppercase hex digits followed by a colon. The
                    // trailing colon is removed below, giving a form such as "00:1A:2B:3C:4D:5E".
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception ignored) {}
        // Returned when no wlan0 interface exists or when enumeration throws.
        return wlanmac;
    }

    /**
     * Calendar.add rolls over into the next day, month or year, and negative offsets subtract. For
     * example, a time ending 233000 plus 1 hour 45 minutes becomes the next day at 011500.
     */
    public static String addOffsetCompact(String timeStr, int offsetHours, int offsetMinutes) {
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date d = null;
        try {
            d = originalFormat.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.HOUR_OF_DAY, offsetHours);
        cal.add(Calendar.MINUTE, offsetMinutes);

        return originalFormat.format(cal.getTime());
    }
    /**
     * Same shift as addOffsetCompact, applied to the "yyyy-MM-dd HH:mm:ss" form.
     */
    public static String addOffsetDashed(String now, int offsetHours, int offsetMinutes) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date d = null;
        try {
            d = formatter.parse(now);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.HOUR_OF_DAY, offsetHours);
        cal.add(Calendar.MINUTE, offsetMinutes);

        return formatter.format(cal.getTime());
    }

    public static void clearAppData()
    {
        // Targets the files directory under the package path named by bundleIdKey.
        File file = new File("/data/data/"+Config.bundleIdKey+"/files");
        try
        {
            // FileNotFoundException is an IOException, so the first entry that fails to delete
            // ends the walk here silently, and later entries are not attempted.
            deleteRecursive(file);
        } catch (IOException ignored)
        {}
    }

    public static void deleteRecursive(File fileOrDirectory) throws FileNotFoundException
    {
        // Children are removed first because File.delete succeeds on a directory only when it is
        // empty.
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
            {
                deleteRecursive(child);
            }
        }
        if (!fileOrDirectory.delete())
        {
            throw new FileNotFoundException("Unable to delete: " + fileOrDirectory);
        }
    }

    public static String getCurrentTimePlusHours(int hoursToAdd) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // Starts from the top of the current hour. For example, at 14:37:12 with hoursToAdd = 2
        // the result ends in 160000, with any day rollover handled by Calendar.
        String time = getCurrentHourTimestamp();
        Date d = null;
        try {
            d = dateFormat.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        cal.add(Calendar.HOUR_OF_DAY, hoursToAdd);

        return dateFormat.format(cal.getTime());
    }

    // Current time with minutes and seconds zeroed
    public static String getCurrentHourTimestamp() {
        // Takes the 14-digit "yyyyMMddHHmmss" string and replaces its last four characters
        // (minutes and seconds), so a value ending 143712 becomes one ending 140000.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = sdf.format(new Date());
        return time.substring(0, time.length() - 4) + "0000";
    }

    public static boolean hasStoragePermission(Context context) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Below API 23, permissions are granted at install time, so no runtime check is needed.
        if (sdkVersion < Build.VERSION_CODES.M) return true;
        if (context == null) return true;

        // Only WRITE_EXTERNAL_STORAGE is checked; the read permission is not consulted.
        int writePermission  = androidx.core.app.ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return  writePermission == PackageManager.PERMISSION_GRANTED;
    }

    public static void saveTimeShift(Context context,String cmd) {
        SharedPreferences prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
        // Falls back to the device zone when no "timezone" preference is stored.
        // TimeZone.getTimeZone maps an unrecognised id to GMT.
        String timezone = prefs.getString("timezone", TimeZone.getDefault().getID());
        Log.d("XCIPTV_TAG", "Xtream Codes Time Zone ------------- " + timezone);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getDefault());
        Date now = new Date();
        String current_datetime_phone_timezone = format.format(now);

        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone timeZone2 = TimeZone.getTimeZone(timezone);
        format2.setTimeZone(timeZone2);

        String current_datetime_xc_timezone = format2.format(now);

        int cal_timeshift_hours = 0;
        int cal_timeshift_minutes = 0;

        try {
            SimpleDateFormat dfn = new SimpleDateFormat("HH:mm");

            Date d1;

            d1 = format.parse(current_datetime_phone_timezone);

            Date d2;
            // Parses the same wall-clock string in both zones, so d2 − d1 equals the device offset
            // minus the stored zone's offset. For example, a device at UTC+5:30 with a stored zone
            // of UTC gives +5 hours 30 minutes.
            d2 = format2.parse(current_datetime_phone_timezone);


            long diff = d2.getTime() - d1.getTime();
            cal_timeshift_hours = (int) diff / (60 * 60 * 1000);
            // The remainder keeps the sign of diff, so the reverse case (device at UTC, stored
            // zone at UTC+5:30) yields −5 hours and −30 minutes.
            cal_timeshift_minutes = (int) (diff % (1000 * 60 * 60)) / (60 * 1000);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.d("XCIPTV_TAG", "current_datetime_phone_timezone--" + current_datetime_phone_timezone + " \ncurrent_datetime_xc_timezone-" + current_datetime_xc_timezone);
        Log.d("XCIPTV_TAG", "current_datetime_XC--" + timezone);
        Log.d("XCIPTV_TAG", "current_datetime_hr--" + String.valueOf(cal_timeshift_hours));
        Log.d("XCIPTV_TAG", "current_datetime_min--" + String.valueOf(cal_timeshift_minutes));
        // An existing shift is overwritten only when cmd is "yes"; on first use, with no
        // timeShiftHR key yet, the values are always written. Both values are stored as strings.
        if (prefs.contains("timeShiftHR")) {
            if (cmd.equals("yes")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("timeShiftHR", String.valueOf(cal_timeshift_hours));
                editor.putString("timeShiftMin", String.valueOf(cal_timeshift_minutes));
                editor.apply();
                editor.commit();
            }
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("timeShiftHR", String.valueOf(cal_timeshift_hours));
            editor.putString("timeShiftMin", String.valueOf(cal_timeshift_minutes));
            editor.apply();
            editor.commit();
        }
    }

}
