/*
 * Static helpers: byte counts as readable sizes, boolean values in the default shared preferences,
 * a check for a connected network, and a bold sans-serif typeface for text views.
 */
package com.talretec.fbdownloader2;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class Utility {

    // Readable size of a byte count, e.g. "1.5 MB"
    public static String getStringByteSize(int size) {
        if (size < 1024) {
            return size + " B";
        }
        // exp is the number of whole powers of 1024 in size: 1536 gives log(1536)/log(1024) ≈
        // 1.06, so exp 1 and "1.5 KB". An int stays below 1024^4, so exp never passes 3 and "KMG"
        // covers every case.
        int exp = (int) (Math.log(size) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(1024, exp), "KMG".charAt(exp - 1));
    }

    public static void addToPref(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBooleanFromPref(Context context, String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as not
        // connected.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void setFont(Context context, View view) {
        // Views that are not TextViews are left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        }
    }
}
