/*
 * Static helpers for an Android app. They build storage paths: the app folder on external storage
 * when it is mounted, otherwise internal storage. They also compute MD5 hex digests, turn pack ids
 * and URLs into file and folder names, format bytes, distances, coordinates, times and counts, and
 * read or write default SharedPreferences. Other helpers render HTML into a TextView, show
 * confirmation dialogs and report device and network details. No state is shared between calls,
 * and each method queries the environment afresh; the URL helpers chain, so getPackFolderName runs
 * getFileNameFromUrl then changeExt, and the map and image paths are built under getDataPath.
 */
package com.syrivan.misc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.syrivan.bo.Poi;

import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

import ru.evsaria.syrivan.R;

public class Utils {
    public static String getDatabaseFileName(final Context context, boolean full) {
        // When external storage is mounted the external app folder is used whatever full says;
        // otherwise full picks an absolute internal databases path, and false returns only the
        // bare file name.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/syrivan.db"
                : (full ? "/data/data/" + context.getPackageName() + "/databases/syrivan.db" : "syrivan.db");
    }

    public static String getDataPath(final Context context) {
        // Uses the same mounted check as getDatabaseFileName, so data files and the database sit
        // in the same external folder; otherwise it falls back to the app's internal files
        // directory.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName()
                : context.getFilesDir().getAbsolutePath();
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters for MD5's 16 bytes, or null if MD5 is unavailable; a null input throws
     * NullPointerException.
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] hash = digest.digest();
            int len = hash.length;
            // Each byte becomes two hex digits, so the capacity is twice the hash length.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Masking before the shift drops Java's sign extension: byte -1 (0xFF) gives high
                // nibble 15 and low nibble 15, both written as 'f' by Character.forDigit.
                sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(hash[i] & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Reads in 4096-byte chunks and closes the stream in every case; any exception, from reading,
     * closing or hashing, makes the method return null.
     */
    public static String md5(InputStream inputStream) {
        try {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
                digest.reset();
                byte[] buf = new byte[4096];
                while (true) {
                    int read = inputStream.read(buf);
                    if (read == -1) break;
                    digest.update(buf, 0, read);
                }
            } finally {
                // Closing here means the caller must not reuse the stream, and a failing close
                // after a full read still ends in null through the outer catch.
                inputStream.close();
            }
            byte[] hash = digest.digest();
            int len = hash.length;
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                sb.append(Character.forDigit((hash[i] & 0xF0) >> 4, 16));
                sb.append(Character.forDigit(hash[i] & 0x0F, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            // ignore
        }

        return null;
    }

    public static String convertStringIdToUrl(String stringId) {
        // Slashes become underscores before lowercasing in the default locale, so "Foo/Bar" gives
        // a URL ending in "foo_bar.bson".
        String pattern = "http://packs.example/iphone/3/packs/%s.bson";
        return String.format(pattern, stringId.replace('/', '_').toLowerCase());
    }

    public static String getPackFolderName(final String url) {
        // For a URL ending "packs/foo_bar.bson" the name is "foo_bar.bson", then "foo_bar.zip",
        // giving the folder "foo_bar.zip_ZIP".
        return changeExt(getFileNameFromUrl(url), "zip") + "_ZIP";
    }

    public static String getFileNameFromUrl(final String url) {
        // Returns the text after the last slash; null input, input with no slash, or a trailing
        // slash all give "".
        return url != null && url.lastIndexOf("/") != -1 ? url.substring(url.lastIndexOf("/") + 1, url.length()) : "";
    }

    public static String getMapFileNameFromUrl(final Context context, final String url) {
        // Only the file name part is lowercased; the data path keeps its case.
        return getDataPath(context) + '/' + getFileNameFromUrl(url).toLowerCase();
    }

    public static String getImagePath(final Context context, final String folderName) {
        String path = getDataPath(context);
        path += '/' + folderName;
        path += "/media";
        return path;
    }

    /**
     * Cuts at the first dot, not the last, so "a.b.c" with "zip" gives "a.zip"; names without a
     * dot come back unchanged, and null or empty names are returned as they are.
     */
    public static String changeExt(String fileName, String ext) {
        if (fileName == null || fileName.length() == 0) return fileName;
        int i = fileName.indexOf(".");
        if (i != -1) fileName = fileName.substring(0, i) + '.' + ext;
        return fileName;
    }

    public static String getFlagResName(String stringId) {
        if (!hasText(stringId)) return "";
        // Takes the text between the last '/' and the last '@' and lowercases it, e.g.
        // "eu/ru/Moscow@2x" gives "moscow"; both markers must be present, else "".
        int posStart = stringId.lastIndexOf('/');
        int posEnd = stringId.lastIndexOf('@');
        return posStart != -1 && posEnd != -1 ? stringId.substring(posStart + 1, posEnd).toLowerCase() : "";
    }

    /**
     * The description is inserted without escaping, so it can carry its own HTML markup inside the
     * UTF-8 page with zero margins.
     */
    public static String formatTextForWebView(String description) {
        StringBuffer sb = new StringBuffer();
        sb.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        sb.append("<style>body { text-size: 16pt; line-height: 16pt; padding: 0; margin: 0;}</style></head><body>");
        sb.append(description);
        sb.append("</body></html>");
        return sb.toString();
    }

    public static String formatBytes(int bytes) {
        // Zero and negative sizes give "0" with no unit, which also keeps log10 away from
        // non-positive values.
        if (bytes <= 0) return "0";
        String[] units = new String[] { "\u0411", "K\u0411", "M\u0411", "\u0413\u0411", "T\u0411" };
        // digitGroups is floor(log base 1024 of bytes): 1536 gives about 1.06, so 1, and 1536/1024
        // = 1.5 prints as "1.5" with the second unit; an int never exceeds 1024^3 times 2, so the
        // index stays within the five labels.
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String formatTextForBytes(int bytesCurrent, int bytesTotal) {
        // Current and total are each formatted separately by formatBytes, so they may carry
        // different units.
        return formatBytes(bytesCurrent) + " из " + formatBytes(bytesTotal);
    }

    public static boolean hasText(CharSequence cs) {
        return cs != null && cs.length() > 0;
    }

    public static void processHtml(final TextView textView, String in) {
        // Null or empty text hides the view with GONE and leaves its previous text in place.
        if (!hasText(in)) {
            textView.setVisibility(View.GONE);
            return;
        }
        textView.setVisibility(View.VISIBLE);
        // Without LinkMovementMethod the links produced from the HTML would render but not react
        // to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        final Spanned s = Html.fromHtml(in, null, new Html.TagHandler() {
            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                // Handling no tag leaves tags Html does not support to its default handling.
            }
        });

        // Copied into a mutable builder so the trailing newlines Html.fromHtml adds after block
        // tags such as <p> can be trimmed, which would otherwise leave blank space below the text.
        SpannableStringBuilder sb = new SpannableStringBuilder(s);
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') sb.delete(sb.length() - 1, sb.length());
        textView.setText(sb);
    }

    /**
     * Looks only at the Wi-Fi network's connected state, not the active network; a missing service
     * or network info gives false.
     */
    public static boolean isWiFiOnline(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfo != null ? networkInfo.isConnected() : false;
    }

    /**
     * Empty text does nothing, and the toast appears only when the clipboard service was found and
     * the text was set.
     */
    public static void copy(final Context context, final String text) {
        if (Utils.hasText(text)) {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                clipboardManager.setText(text);
                Toast.makeText(context, context.getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The result always has exactly the given length: {1,2,3} with 5 gives {1,2,3,0,0}, and a
     * longer input is cut off; a negative length throws NegativeArraySizeException.
     */
    public static int[] copyArray(int[] in, int length) {
        int[] res = new int[length];
        System.arraycopy(in, 0, res, 0, Math.min(length, in.length));
        return res;
    }

    /**
     * Same rule as the int version, padding with 0.0.
     */
    public static double[] copyArray(double[] in, int length) {
        double[] res = new double[length];
        System.arraycopy(in, 0, res, 0, Math.min(length, in.length));
        return res;
    }

    /**
     * Every preference helper uses the default SharedPreferences, so a key stored earlier with
     * another type makes the getter throw ClassCastException.
     */
    public static boolean getBooleanPref(final Context context, final String name, final boolean defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(name, defaultValue);

    }

    public static String getStringPref(final Context context, final String name, final String defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(name, defaultValue);
    }

    public static long getLongPref(final Context context, final String name, final long defaultValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getLong(name, defaultValue);
    }

    public static void setStringPref(final Context context, final String name, final String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        // commit writes synchronously, so the caller blocks until the value is stored.
        editor.commit();
    }

    public static void setBooleanPref(final Context context, final String name, final boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    public static void setLongPref(final Context context, final String name, final long value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    public static String formatLocation(double value) {

        // The sign is dropped here; formatLocations supplies the hemisphere letter.
        value = Math.abs(value);

        double deg = Math.floor(value);
        // 55.7558 gives deg 55, minf 45.348, min 45 and sec 20.88, printed as 55°, 45′ and 20.9″.
        double minf = 60 * (value - deg);
        double min = Math.floor(minf);
        double sec = 60 * (minf - min);

        // The floored degrees and minutes print unchanged with %.0f, and seconds keep one decimal
        // in the default locale.
        return String.format("%.0f°\u2006%.0f\u2032\u2006%.1f\u2033", deg, min, sec);
    }

    public static String formatLocations(double lat, double lon) {
        // The tests are strict, so a latitude of exactly 0 is labelled S and a longitude of
        // exactly 0 is labelled W.
        return String.format("%s\u2006%s %s\u2006%s", lat > 0 ? "N" : "S", formatLocation(lat), lon > 0 ? "E" : "W", formatLocation(lon));
    }

    /**
     * Keeps the first two and last two segments: "a/b/c/d/e" gives "a/b/d/e"; ids with exactly
     * four segments or fewer come back unchanged.
     */
    public static String convertPoiStringId(String old) {
        if (Utils.hasText(old)) {
            String[] s = old.split("/");
            if (s.length >= 4) old = s[0] + "/" + s[1] + "/" + s[s.length - 2] + "/" + s[s.length - 1];
        }
        return old;
    }

    public static Spannable highlight(String s, String pattern) {
        // Returns null when either string is empty; a one-character pattern returns the text with
        // no spans at all.
        if (!hasText(s) || !hasText(pattern)) return null;
        String patternLower = pattern.toLowerCase();
        // Matching uses lowercased copies while spans go on the original text, so the indices line
        // up only when lowercasing keeps the string's length.
        String sLower = s.toLowerCase();
        SpannableStringBuilder sb = new SpannableStringBuilder(s);
        if (patternLower.length() > 1) {
            int i = 0;
            while (true) {
                i = sLower.indexOf(patternLower, i);
                if (i == -1) break;
                // a span of its own for each match: setSpan moves a span that is already set
                final BackgroundColorSpan span = new BackgroundColorSpan(Color.YELLOW);
                sb.setSpan(span, i, i + patternLower.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Advancing by one instead of by the pattern length highlights overlapping matches
                // too: "aaa" with "aa" gets spans at 0 and 1.
                i++;
            }
        }
        return sb;
    }

    public static double calcDistance(Poi poi1, Poi poi2) {
        return calcDistance(poi1.getLat(), poi1.getLng(), poi2.getLat(), poi2.getLng());
    }

    public static double calcDistance(double lat1, double lon1, Poi poi2) {
        return calcDistance(lat1, lon1, poi2.getLat(), poi2.getLng());
    }

    /**
     * Haversine distance in kilometres on a sphere of radius 6371; two points one degree of
     * latitude apart on the same meridian give about 111.2 km.
     */
    public static double calcDistance(double lat1, double lon1, double lat2, double lon2) {
        double earthRadius = 6371; // km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double d = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(d), Math.sqrt(1 - d));
        return earthRadius * c;
    }

    /**
     * Input is in kilometres: 0.4567 gives "457" metres, 2.34 gives "2.3" km with the default
     * locale's decimal separator, and 12.6 rounds to "13" km.
     */
    public static String formatDistance(double distance) {
        if (distance < 1) return Math.round(distance * 1000) + " м";
        if (distance < 5) return String.format("%.1f км", distance);
        return Math.round(distance) + " км";
    }

    /**
     * The callback runs at once on Wi-Fi or when "pref_confirm_on_internet" is false (default
     * true); otherwise it runs only if the dialog's positive button is pressed, and cancelling
     * does nothing.
     */
    public static void confirmForIntenet(Context context, final DialogInterface.OnClickListener callback) {
        DialogInterface.OnClickListener wrappedCallback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The wrapper discards the dialog and button, so the callback gets null and 0
                // whether it runs directly or from the dialog.
                callback.onClick(null, 0);
            }
        };

        if (Utils.isWiFiOnline(context)) {
            wrappedCallback.onClick(null, 0);
        } else {
            boolean confirm = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_confirm_on_internet", true);
            if (!confirm) {
                wrappedCallback.onClick(null, 0);
            } else {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.internet_connection_required_confirm)
                        .setCancelable(true)
                        .setPositiveButton(R.string.btn_continue, wrappedCallback)
                        .setNegativeButton(R.string.btn_cancel, null)
                        .create()
                        .show();
            }
        }
    }

    /**
     * Picks the word form from the count: 11 to 19 take the plural form, and otherwise the last
     * digit decides, so 21 gives the singular form and 22 the second form. A negative count has a
     * negative remainder, reaches the default, and gives the number followed by a trailing space.
     */
    public static String formatRoutePointCount(int count) {
        String place;
        if (count > 10 && count < 20) {
            place = "мест";
        } else {
            switch (count % 10) {
                case 0:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    place = "мест";
                    break;
                case 1:
                    place = "место";
                    break;
                case 2:
                case 3:
                case 4:
                    place = "места";
                    break;

                default:
                    place = "";
            }
        }

        return count + " " + place;
    }

    public static void confirmForRemoveDestination(Context context, final String title, final DialogInterface.OnClickListener callback) {
        // The title is formatted into the message resource; the negative button only dismisses the
        // dialog.
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.remove_destination_confirm, title))
                .setCancelable(true)
                .setPositiveButton(R.string.yes, callback)
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    public static void confirmForLoadAllDestination(Context context, final String title, final DialogInterface.OnClickListener callback) {
        // Same dialog shape as confirmForRemoveDestination with a different message; the callback
        // runs only on the positive button.
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.load_all_confirm, title))
                .setCancelable(true)
                .setPositiveButton(R.string.yes, callback)
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    public static String formatCurrentTime30() {
        long now = System.currentTimeMillis();
        long interval = 30 * 60 * 1000;
        // Rounds epoch milliseconds to the nearest half hour, so 10:14 gives 10:00 and 10:15 gives
        // 10:30; this lines up with local half hours only when the zone offset is a multiple of 30
        // minutes.
        long rounded = Math.round((double) now / interval) * interval;
        // Formats in the default time zone with a 24-hour clock.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(new Date(rounded));
    }

    public static String formatVersion(final Context context) {
        String s = "unknown";
        try {
            // A failed package lookup leaves "unknown"; versionName itself may still be null.
            s = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return s;
    }

    /**
     * Generate complete device name (manufacturer and model) to display in user interface
     * @return the name of device
     */
    public static String formatDeviceName() {
        String manufacturer = hasText(Build.MANUFACTURER) ? Build.MANUFACTURER : "unknown";
        String model = hasText(Build.MODEL) ? Build.MODEL : "unknown";
        // The prefix check is case-sensitive and runs before uppercasing, so a model that already
        // starts with the manufacturer is not doubled.
        if (model.startsWith(manufacturer))
            return model.toUpperCase();
        else
            return (manufacturer + " " + model).toUpperCase();
    }

    public static String formatAndroidVer(final Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String formatAndroidMajorVer(final Context context) {
        String s = Build.VERSION.RELEASE;
        // Takes the text before the first dot, e.g. "4.4.2" gives "4"; a release with no dot is
        // returned whole.
        int i = s.indexOf(".");
        if (i != -1) s = s.substring(0, i);
        return s;
    }

    public static String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String formatScreenResolution(final Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Pixel size of the default display as width x height, e.g. "1080x1920".
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String formatDeviceType(final Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // Diagonal in inches from pixels divided by dpi on each axis: 1080 by 1920 at 420 dpi
        // gives about 2.571 and 4.571, so the square root of 27.51 is about 5.245, which counts as
        // a phone.
        double dpiDiag = Math.pow(
                Math.pow(metrics.widthPixels / metrics.xdpi, 2)
                + Math.pow(metrics.heightPixels / metrics.ydpi, 2),
                0.5
        );

        return dpiDiag > 6 ? "tablet" : "phone";
    }

    public static String formatCarrierId(final Context context) {
        try {
            // Any exception, such as a missing service, is swallowed; an empty operator code also
            // gives "unknown".
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = manager.getNetworkOperator();
            if (hasText(id)) return id;
        } catch (Exception e) {
            // nothing
        }
        return "unknown";
    }

    public static String formatCarrierName(final Context context) {
        try {
            // Same fallback as formatCarrierId, applied to the operator's display name.
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String name = manager.getNetworkOperatorName();
            if (hasText(name)) return name;
        } catch (Exception e) {
            // nothing
        }
        return "unknown";
    }

    public static String formatTZ(final Context context) {
        return java.util.TimeZone.getDefault().getID();
    }

    public static String formatSyrivanContinent(final Context context) {
        String syrivan = TzUtils.extractSyrivanCountry(java.util.TimeZone.getDefault().getID());
        // Keeps the part before the first slash of the TzUtils result, or the whole string when it
        // has none.
        String[] parts = syrivan.split("\\/");
        if(parts != null && parts.length > 0) {
            syrivan = parts[0];
        }
        return syrivan;
    }

    public static String formatSyrivanCountry(final Context context) {
        return TzUtils.extractSyrivanCountry(java.util.TimeZone.getDefault().getID());
    }

    public static String formatConnectionType(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is examined; no active network, or a type other than Wi-Fi or
        // mobile, gives "unknown".
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "gprs";
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "edge";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return "3g";
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return "cdma";
                    default:
                        // Mobile subtypes other than the four named yield "other" followed by the
                        // numeric subtype code.
                        return "other" + info.getSubtype();
                }
            }
        }

        return "unknown";
    }

    public static String escapeString(String in) {
        // Only "&amp;" is decoded. Other entities stay as they are.
        return in.replace("&amp;", "&");
    }

    public static String extractApiVerFromUrl(String url) {
        // get mod/apiver from a server entry point url
        Pattern pattern = Pattern.compile("http://[A-Za-z_\\-\\.]+/(\\w+/\\d+)/");
        Matcher matcher = pattern.matcher(url);
        return matcher.find() ? matcher.group(1) : "unknown";
    }

    public static boolean isMarshmallow() {
        // True on API level 23 and later.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
