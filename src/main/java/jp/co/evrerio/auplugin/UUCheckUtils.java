/*
 * Holds the check service's state in the default SharedPreferences: the key, the last report date,
 * and an optional server override. It also performs plain HTTP GETs. Dates are kept as yyyyMMdd
 * strings formatted in the device's default time zone, so "today" changes at local midnight.
 * Writes use commit, which saves synchronously on the calling thread.
 */
package jp.co.evrerio.auplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UUCheckUtils {

    public static final String PREF_UUCHECK_KEY = "PREF_UUCHECK_KEY";
    public static final String PREF_SEND_UUKEY_LAST_DATE = "PREF_SEND_UUKEY_LAST_DATE";
    /** Scheme, host and port of the check server, such as "http://127.0.0.1:8080"; unset means the fixed one. */
    public static final String PREF_UUCHECK_SERVER = "PREF_UUCHECK_SERVER";

    public static void setUUKey(Context context, String key) {
        // commit's boolean result is ignored, so a failed write goes unnoticed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_UUCHECK_KEY,key).commit();
    }

    public static String getUUKey(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_UUCHECK_KEY,null);
    }

    public static boolean isUUKeyCorrect(String key) {
        if(key == null) {
            return false;
        }
        // A key is valid only if it is exactly 32 characters, all lowercase letters or digits. The
        // ^ and $ anchors make find test the whole string, so one uppercase letter rejects it.
        if(key.length() == 32) {
            Pattern p = Pattern.compile("^[a-z0-9]+$");
            Matcher m = p.matcher(key);
            return m.find();
        } else {
            return false;
        }
    }

    public static void setSendUUKeyLastDate(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Stores eight digits, year then month then day. Locale.JAPAN affects only formatting
        // symbols, not the time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
        Date date = new Date();
        String today = sdf.format(date);
        pref.edit().putString(PREF_SEND_UUKEY_LAST_DATE,today).commit();
    }

    public static boolean isSendUUKeyExecutedToday(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN);
        Date date = new Date();
        String today = sdf.format(date);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The "" default never equals an eight-digit date, so before the first successful send
        // this returns false.
        String lastDate = pref.getString(PREF_SEND_UUKEY_LAST_DATE,"");
        return today.equals(lastDate);
    }

    public static String sendByGet(String urlStr) {
        // Uses 3000 ms for both the connect timeout and the read timeout.
        return sendByGet(urlStr, 3000, 3000);
    }

    /**
     * Returns the response body, or null when the request fails or the server does not answer
     * 200.
     */
    public static String sendByGet(String urlStr, int conn_timeout, int read_timeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(conn_timeout);
            conn.setReadTimeout(read_timeout);
            // Any status other than 200 returns null without reading the body.
            if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // Copies the body in 1024-byte chunks until read returns -1 at end of stream.
            while((len = in.read(buf)) != -1) {
                body.write(buf, 0, len);
            }
            in.close();
            // The body is decoded as UTF-8 regardless of any charset the server declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            // Timeouts surface as IOException subclasses, so they also yield null.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every path, including the early non-200 return and exceptions.
            if(conn != null) {
                conn.disconnect();
            }
        }
    }
}
