/*
 * Small Android helpers for the app: string settings kept in one private preferences file, toasts
 * from any thread, the device and version ids, and handing a url to the system download manager.
 */
package com.app.kami.urlhttp;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

public class WebControl {
    /**
     * Name of the preferences file. getConfig and setConfig must use the same one to see each
     * other's values.
     */
    private static final String SETTINGS = "kami";

    public static String getConfig(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void setConfig(Context context, String key, String value) {
        // apply writes to disk in the background, but a following getConfig already sees the new
        // value.
        context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Shows a short toast; from another thread it is shown on the main thread. */
    public static void showToast(final Context context, final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_SHORT).show());
        }
    }

    /** The device's id ("" where the device gives none). */
    public static String getUniqueId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The manifest's versionName. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Hands the url to the system's download manager to fetch. */
    public static void download(Context context, String url) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // No destination is set, so the file goes wherever the download manager puts it by
        // default. Its notification stays after the download completes.
        manager.enqueue(new DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED));
    }
}
