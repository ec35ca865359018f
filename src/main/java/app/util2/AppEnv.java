/*
 * Holds process-wide environment values: device build facts captured once when the class loads,
 * and an application context plus a files directory path set by init. init must run with a
 * non-null context before isNetworkAvailable, getPrefs or getDrmDir, because they read those
 * static fields. The files path is fixed by the first init that has a context, and later calls
 * only replace the context.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;

import logging.Logger;

public class AppEnv {

    public static final int sdkVersion;
    public static final String device;
    public static final String manufacturer;
    public static final String model;

    static {
        sdkVersion = Build.VERSION.SDK_INT;
        device = Build.DEVICE;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
    }

    private static String filesDirPath;
    private static Context appContext;

    public static void init(Context context) {
        // The device line is logged on every call made while no context is stored, which includes
        // the first call and any call made before a non-null context arrives.
        if (appContext == null) {
            Logger.logInfo("kkbw", model + " - " + manufacturer + " - " + device + " - " + sdkVersion);
        }

        if (context != null) {
            appContext = context;
        }

        if (filesDirPath == null && context != null) {
            String filesDirPath = context.getFilesDir().getAbsolutePath();
            String fileSepr = File.separator;
            // A trailing separator is ensured here so that getDrmDir can append a directory name
            // directly.
            if (!filesDirPath.endsWith(fileSepr)) {
                filesDirPath = filesDirPath + fileSepr;
            }
            AppEnv.filesDirPath = filesDirPath;
        }
    }

    public static Context getContext() {
        return appContext;
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // Returns false when there is no active network or when that network is reported as
        // unavailable.
        return networkInfo != null && networkInfo.isAvailable();
    }

    public static String getDrmDir() {
        String filesDirPath = AppEnv.filesDirPath + "mspr";
        File dir = new File(filesDirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        Logger.logDebug("kkbw", "kkdrm: " + filesDirPath);
        return filesDirPath;
    }


    public static void logThreadInfo() {
        String name = Thread.currentThread().getName();
        int tid = android.os.Process.myTid();
        int p = android.os.Process.getThreadPriority(tid);
        Logger.logInfo("kkbw", "thread: " + name + "(" + tid + "): " + p);
    }

    public static SharedPreferences getPrefs() {
        return appContext.getSharedPreferences("wksids", Context.MODE_PRIVATE);
    }
}
