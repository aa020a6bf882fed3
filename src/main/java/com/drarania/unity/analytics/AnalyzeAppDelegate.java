/*
 * Starts the analytics SDK from the application lifecycle hook. onCreate stores the application
 * context, stops unless it runs in the main process, then reads the debug, dev-mode and credential
 * values from manifest meta-data and passes them through an AnalyzeParams builder to
 * AnalyzeManager.init. The Appsflyer callback relays conversion results to the Unity object
 * AnalyticsUnityHelper through UnitySendMessage, and on success it first caches the JSON in
 * GameAnalytics. isMainProcess and getVersionName are static helpers used during onCreate, and the
 * other lifecycle hooks do nothing.
 */
package com.drarania.unity.analytics;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.dalriren.unity.delegate.IAppDelegate;
import com.drarania.analyze.AnalyzeManager;
import com.drarania.analyze.AnalyzeParams;
import com.drarania.analyze.platform.AppsflyerCallback;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyzeAppDelegate implements IAppDelegate {

    private static final String TAG = "GameAnalytics-AnalyzeAppDelegate";
    private static Context context;
    /**
     * Instance state read and set only by the failure callback, and nothing resets it, so one
     * delegate forwards at most one failure however many times the SDK reports one.
     */
    private boolean hasSentAfFail = false;
    @Override
    public void onCreate(Application application) {
        // Assigned before the process check, so getContext returns the application context in
        // secondary processes too, even though the SDK is never initialised there.
        context = application.getApplicationContext();

        if(!isMainProcess(application.getApplicationContext()))return;

        ApplicationInfo appInfo = null;
        try {
            appInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // Without the application info there is no meta-data, so the SDK is left
            // uninitialised.
            return;
        }
        boolean debug = appInfo.metaData.getBoolean("com.drarania.unity.analyze.DEBUG", false);
        boolean devMode = appInfo.metaData.getBoolean("com.drarania.unity.analyze.DEV_MODE", false);
        String afDevKey = appInfo.metaData.getString("com.drarania.unity.analyze.AF_DEV_KEY", "");
        // The manifest DEBUG flag controls both the SDK debug setting and this logger's verbosity,
        // so the log lines below appear only when it is true.
        AnalyticsLogger.setVerbose(debug);
        if (AnalyticsLogger.getVerbose()) {
            AnalyticsLogger.debug(TAG, "debug = " + debug);
            AnalyticsLogger.debug(TAG, "devMode = " + devMode);
            // the key itself is not written to the log, only whether it is set
            AnalyticsLogger.debug(TAG, "afDevKey = " + (TextUtils.isEmpty(afDevKey) ? "" : "***"));
        }
        AnalyzeManager.init(new AnalyzeParams.Builder(application)
                .setDebug(debug)
                .setDevMode(devMode)
                .setAppsflyerCallback(new AppsflyerCallback() {
                    @Override
                    public void onConversionDataSuccess(Map<String, String> map) {
                        super.onConversionDataSuccess(map);
                        try {
                            if (AnalyticsLogger.getVerbose())
                                AnalyticsLogger.info("NativeAnalytics", "onConversionDataSuccess map = " + new JSONObject(map));
                            // The same map is serialised to JSON, stored in GameAnalytics and then
                            // passed as a string to the Unity method, so both hold identical text.
                            String conversion = new JSONObject(map).toString();
                            GameAnalytics.setAfConversionData(conversion);
                            UnityPlayer.UnitySendMessage("AnalyticsUnityHelper", "OnAppsflyerConversionDataSucceed", conversion);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onConversionDataFail(String errorMessage) {
                        super.onConversionDataFail(errorMessage);
                        if (AnalyticsLogger.getVerbose())
                            AnalyticsLogger.info("NativeAnalytics", "onConversionDataFail reason = " + errorMessage);
                        // the failure is forwarded to Unity only once
                        if(!hasSentAfFail){
                            // The SDK's error text is passed unchanged as the message argument.
                            UnityPlayer.UnitySendMessage("AnalyticsUnityHelper", "OnAppsflyerConversionDataFail", errorMessage);
                            hasSentAfFail = true;
                        }
                    }
                })
                .setVersionName(getVersionName(application))
                .setProductionId(appInfo.metaData.getString("com.drarania.unity.analyze.PRODUCT_ID"))
                .setSecret(appInfo.metaData.getString("com.drarania.unity.analyze.SECRET"))
                .setKeyId(appInfo.metaData.getString("com.drarania.unity.analyze.API_KEY"))
                .setAfDevKey(afDevKey)
                .build() );
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    public void onAttachBaseContext(Context base) {

    }

    @Override
    public void onConfigurationChanged(Application application, Configuration newConfig) {
    }

    @Override
    public void onTerminate(Application application) {
    }

    @Override
    public void onLowMemory(Application application) {
    }

    @Override
    public void onTrimMemory(Application application, int level) {
    }

    /**
     * The main process is the running process whose name equals the package name and whose pid is
     * this one; a process named for example "pkg:remote" does not match.
     */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

        // A missing ActivityManager, or an empty or null process list, counts as not main, so
        // onCreate then skips initialisation.
        if (am == null) return false;

        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        int currentProcessId = android.os.Process.myPid();
        if (processInfoList == null || processInfoList.size() == 0) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processInfoList) {
            if (TextUtils.equals(process.processName, context.getPackageName()) &&
                    process.pid == currentProcessId) {
                return true;
            }
        }

        return false;
    }


    /**
     * Returns versionName, or null when the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A missing package yields null, which onCreate passes straight to setVersionName.
        String version = info == null ? null : info.versionName;
        AnalyticsLogger.debug(TAG, "versionName= "+version);
        return version;
    }

}
