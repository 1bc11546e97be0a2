/*
 * Application class that supplies version data read from the package manager, which the activity's
 * UpdateVersion uses. It also holds static helpers callable without an instance: locale, language,
 * currency, memory use and sending the app to the background.
 */
package com.galvetia.fate.support;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class FateApplication extends Application {

    public void onCreate() {
        super.onCreate();
        Log.d("Fate", "Fate init");
    }

    public String GetVersionString()
    {
        String final_v_str = "(unknown)";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final_v_str = pinfo.versionName + " (" + pinfo.versionCode + ")";
        }
        catch (PackageManager.NameNotFoundException e){
        }
        return final_v_str;
    }

    public String GetBuildNumberString()
    {
        try {
            int buildNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            String buildNumberString = Integer.toString(buildNumber);
            Log.d("Fate", "java get build number str: " + buildNumberString);
            return buildNumberString;
        }
        catch (PackageManager.NameNotFoundException e){
            Log.d("Fate", "java get build number str failed");
        }
        // "-1" is returned only when the package lookup fails.
        return "-1";
    }


    public static void GoToBackground()
    {
        // Uses Unity's current activity, and true moves the whole task back even when that
        // activity is not the task root.
        UnityPlayer.currentActivity.moveTaskToBack(true);
    }


    public static String GetDefaultLocale()
    {
        String ret_str = java.util.Locale.getDefault().toString();

        Log.d("Unity", "Default locale: " + ret_str);
        return ret_str;
    }


    public static String GetDefaultLanguage()
    {
        String ret_str = java.util.Locale.getDefault().getLanguage();

        Log.d("Unity", "Default language: " + ret_str);
        return ret_str;
    }

    public static String GetCurrencyGuess(){
        // Currency.getInstance throws IllegalArgumentException when the default locale has no
        // country, for example a bare "en".
        return java.util.Currency.getInstance(java.util.Locale.getDefault()).toString();
    }


    public static int GetMemUsage()
    {
        Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memInfo);
        // getTotalPss reports kilobytes, so multiplying by 1024 gives bytes.
        return memInfo.getTotalPss()*1024;
    }

}
