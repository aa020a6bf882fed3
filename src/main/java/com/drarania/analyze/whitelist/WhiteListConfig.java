/*
 * Builds a per-event sampling table and refreshes it from a server. init() runs once: it clears
 * the cached remote copy when the stored app version differs, starts a background thread that
 * fetches the remote whitelist, then fills sampleConfigs from the cached remote JSON or, if there
 * is none, from the assets file. The thread waits a random delay of up to 300 s when the app is
 * not in the foreground. The request only writes the cache and last_modified files; sampleConfigs
 * is filled from whatever the cache holds when init reads it. Callers look up a rule with
 * getEventSampleConfig and test it with checkSample.
 */
package com.drarania.analyze.whitelist;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.drarania.analyze.util.AnalyzeLog;
import com.drarania.analyze.util.IOUtil;
import com.drarania.analyze.util.SharedUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 白名单+采样规则配置类
 */
public class WhiteListConfig {
    private static final String PARAMS_KEY_USER_AGENT = "User-Agent";
    private static final String RELEASE_HOST = "http://matrix.analytics.example";
    private static final String DEBUG_HOST = "http://matrixdev.analytics.example";
    private static final String URL_PATH = "/matrix/v1/logEvent/whitelist";
    private static final String LAST_MODIFIED = "last_modified";
    private static final String REMOTE_CACHE_FILE_PATH = "white_list_remote_cache";
    private static final String APP_VERSION = "app_version";
    /**
     * Timeouts are in milliseconds: 10 s to connect and 15 s to read.
     */
    public static final int REQUEST_CONNECT_TIMEOUT = 10000;
    public static final int REQUEST_READ_TIMEOUT = 15000;
    private final Context context;
    private final String localFilePath;
    private final String versionName;
    private final boolean disable;
    private final boolean devMode;
    private final String productionId;
    /**
     * 1-100的随机一个数下次启动有不同的可能性
     * 比较规则
     * 当currentSample <=  EventSampleConfig.sample则满足所需采样条件
     */
    private int currentSample;
    /**
     * Keyed by event_name; a later entry with the same name replaces an earlier one.
     */
    private final HashMap<String, EventSampleConfig> sampleConfigs;
    /**
     * Makes init() run its body once per instance; later calls return at once.
     */
    private boolean isInit;

    public WhiteListConfig(Context context, String localFilePath , String productionId ,String versionName ,boolean disable, boolean devMode) {
        this.context = context;
        this.localFilePath = localFilePath;
        this.productionId = productionId;
        this.versionName = versionName;
        this.disable = disable;
        this.devMode = devMode;
        // nextInt(100) gives 0–99, so the draw is 1–100; with a draw of 37, a rule with sample 50
        // passes and one with sample 30 does not.
        this.currentSample = new Random().nextInt(100) + 1;
        sampleConfigs =  new HashMap<>();
    }

    /**
     * 获取本地assets文件中的白名单配置
     * @return json String
     */
    private String getLocalWhiteListConfig() {
        // With no asset path configured nothing is read, and the map stays empty unless a remote
        // cache exists.
        if (TextUtils.isEmpty(localFilePath)) {
            return null;
        }
        AssetManager assetManager = context.getAssets();
        try {
            InputStream inputStream = assetManager.open(localFilePath);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            byte[] bytes = new byte[10240];
            // Decoded once at the end, so a UTF-8 character split across two reads stays whole.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int read ;
            while ((read = bis.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            bis.close();
            // Returns null when the asset cannot be opened or read.
            return outputStream.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private File getCacheDir() {
        // A directory in the app's private files area, created on demand, that holds both the
        // remote cache file and the last_modified file.
        File file = new File(context.getFilesDir(), "learninsAnalyze");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 保存远程返回的白名单数据
     */
    private void saveRemoteLocal(String configStr) {
        File cacheDir = getCacheDir();
        File file = new File(cacheDir, REMOTE_CACHE_FILE_PATH);
        try {
            // Errors are only printed, so the caller is not told whether the save worked.
            IOUtil.stringToOutputStream(configStr, new FileOutputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取远程白名单的本地缓存配置数据
     */
    private String getRemoteLocalCache() {
        File cacheDir = getCacheDir();
        File file = new File(cacheDir, REMOTE_CACHE_FILE_PATH);
        // No response has been cached yet, so init falls back to the assets file.
        if (!file.exists()) {
            return null;
        }
        try {
            return IOUtil.inputStream2String(new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * json 格式化解析
     * @param obj json对象
     */
    private void jsonToMap(JSONObject obj) {
        //获取白名单json数组
        JSONArray jsonArray = obj.optJSONArray("whitelist");
        // A missing or non-array "whitelist" leaves the map unchanged.
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject tempObj = jsonArray.optJSONObject(i);
            // A missing event_name becomes "" and a missing sample becomes 0, which no draw from
            // the constructor can pass.
            String eventName = tempObj.optString("event_name");
            int sample = tempObj.optInt("sample");
            JSONArray platform = tempObj.optJSONArray("platform");
            EventSampleConfig sampleConfig = new EventSampleConfig();
            sampleConfig.setEventName(eventName);
            sampleConfig.setSample(sample);
            // platform stays null on the config when the entry has no platform array.
            if (platform != null) {
                String[] pf = new String[platform.length()];
                for (int j = 0; j< platform.length(); j++) {
                    pf[j] = platform.optString(j, "");
                }
                sampleConfig.setPlatform(pf);
            }
            //存入map中
            sampleConfigs.put(eventName, sampleConfig);
        }
    }

    /**
     * 判断当前app处于前后台
     * @return true 前台
     */
    private boolean isAppForeground() {
        //是否在锁屏中....锁屏中直接判断为后台
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean result = km.inKeyguardRestrictedInputMode();
        // A shown lock screen counts as background, without asking ActivityManager.
        if (result) {
            return false;
        }
        //API 21以下强行睡眠10ms等待系统进程变换
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SystemClock.sleep(10);
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> appList =  am.getRunningAppProcesses();
        if (appList == null) {
            return false;
        }
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo appProcessInfo : appList) {
            if (appProcessInfo.pid == pid) {
                AnalyzeLog.log("importance:" + appProcessInfo.importance);
                // Only IMPORTANCE_FOREGROUND counts; a process that is merely visible, or that
                // runs a foreground service, is treated as background.
                return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            }
        }
        // This process's pid was not found in the running list, so it is treated as background.
        return false;
    }

    /**
     * 清空缓存白名单
     */
    private void clearRemoteCache() {
        File cacheDir = getCacheDir();
        File file = new File(cacheDir, REMOTE_CACHE_FILE_PATH);
        // Deleting the cached response makes the next load use the assets file until a new
        // response is saved.
        file.delete();
        // without the cache, the next request must not claim to hold the server's last version
        new File(cacheDir, LAST_MODIFIED).delete();
        AnalyzeLog.log("version change clear remote cache");
    }

    /**
     * 初始化
     */
    public void init() {
        if (isInit) {
            return;
        }
        isInit = true;
        String localVersion = SharedUtil.getString(context, APP_VERSION, "");
        // An empty stored version on first run also clears; e.g. stored "1.2" with versionName
        // "1.3" clears the cache.
        if (TextUtils.isEmpty(localVersion) || !TextUtils.equals(localVersion, versionName)) {
            //如果app版本更新后 版本号不一样 则清空远程白名单缓存信息
            clearRemoteCache();
        }

        // Records the current version, so the next init under the same version keeps the cache.
        SharedUtil.putString(context, APP_VERSION, versionName);

        /*
         * app不在前台时 随机延迟300秒内再请求远程白名单
         */
        new Thread() {
            @Override
            public void run() {
                super.run();
                // In the foreground the request goes out at once; otherwise nextInt(300)*1000
                // sleeps 0–299 s in whole seconds, e.g. 42 gives 42000 ms.
                if (!isAppForeground()) {
                    try {
                        //睡眠300秒内随机
                        int sleepTime = new Random().nextInt(300) * 1000;
                        AnalyzeLog.log("white list http request delayedTime:" + sleepTime);
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                requestRemoteLocalWhiteListConfig();
            }
        }.start();
        // This runs on the calling thread while the request runs on the background thread.
        String remoteString = getRemoteLocalCache();
        //优先解析远程白名单的本地缓存
        if (!TextUtils.isEmpty(remoteString)) {
            try {
                JSONObject remoteConfig = new JSONObject(remoteString);
                jsonToMap(remoteConfig);
                // Returning here keeps the assets file from being merged in; a JSON parse failure
                // falls through to the assets file instead.
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //表示远程缓存无数据 读取本地assets下json文件
        String jsonString = getLocalWhiteListConfig();
        if (TextUtils.isEmpty(jsonString)) {
            // Nothing loaded, so getEventSampleConfig returns null for every name.
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonToMap(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isDisable() {
        return disable;
    }

    /**
     * 远程获取白名单与采样规则配置
     */
    private void requestRemoteLocalWhiteListConfig() {
        HttpURLConnection httpURLConnection = null;
        try {
            String host;
            if (devMode) {
                host = DEBUG_HOST;
            } else {
                host = RELEASE_HOST;
            }
            // "0" when nothing is stored; the server uses this value to decide whether to send a
            // whitelist.
            String lastModified = getLastModified();
            String urlStr = host + URL_PATH + "?productionId=" + productionId +"&version=" + versionName + "&lastModified=" + lastModified;
            AnalyzeLog.log("white list http request url:" + urlStr);
            URL configUrl = new URL(urlStr);
            httpURLConnection = (HttpURLConnection) configUrl.openConnection();
            //设置连接超时时间
            httpURLConnection.setConnectTimeout(REQUEST_CONNECT_TIMEOUT);
            //设置请求等待数据的保持时间
            httpURLConnection.setReadTimeout(REQUEST_READ_TIMEOUT);
            //设置请求方式
            httpURLConnection.setRequestMethod("GET");
            // Asks for gzip, and the body is unwrapped below only when the response's
            // Content-Encoding says gzip.
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpURLConnection.setRequestProperty("platform", "android");

            httpURLConnection.setRequestProperty(PARAMS_KEY_USER_AGENT,
                    "android/" + Build.VERSION.SDK_INT + " " + context.getPackageName() + "/" + versionName);
            //发起请求
            httpURLConnection.connect();
            //返回请求状态码
            int code = httpURLConnection.getResponseCode();
            // Any other status is only logged, and the cache files stay as they were.
            if (code == HttpURLConnection.HTTP_OK) {
                //采用字节流获取返回信息
                InputStream inputStream = httpURLConnection.getInputStream();
                //如果采用了gzip 压缩 则使用对应的gzip压缩方式处理
                if ("gzip".equals(httpURLConnection.getContentEncoding())) {
                    inputStream = new GZIPInputStream(inputStream);
                }
                String result = IOUtil.inputStream2String(inputStream, "UTF-8");
                AnalyzeLog.log("result:" + result);
                JSONObject jsonObject = new JSONObject(result);
                JSONObject data = jsonObject.optJSONObject("data");
                if (data != null) {
                    //返回数据中不包含白名单则什么都不做
                    if (data.isNull("whitelist")) {
                        AnalyzeLog.log("whitelist is not change");
                    } else {
                        // Falls back to "0" when the server omits last_modified.
                        String lastModifiedVal = data.optString(LAST_MODIFIED, "0");
                        AnalyzeLog.log("whitelist lastModified：" + lastModifiedVal);
                        saveLastModified(lastModifiedVal);
                        // The whole data object is cached, and jsonToMap later reads its
                        // "whitelist" array from it.
                        String dataStr = data.toString();
                        AnalyzeLog.log("save whitelist：" + dataStr);
                        saveRemoteLocal(dataStr);
                    }
                }
            } else {
                AnalyzeLog.log("white list http request code :" + code + " msg:" + httpURLConnection.getResponseMessage());
            }
        } catch (Exception e) {
            // Any network, stream or JSON failure is printed and ends this attempt; no retry
            // follows.
            e.printStackTrace();
        } finally {
            //关闭请求链接
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * 获取最后修改时间
     */
    private String getLastModified() {
        File cacheDir = getCacheDir();
        File file = new File(cacheDir, LAST_MODIFIED);
        if (!file.exists()) {
            // "0" when no value has been saved, and also when reading the file fails.
            return "0";
        }
        try {
            return IOUtil.inputStream2String(new FileInputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * 保存最后修改时间
     */
    private void saveLastModified(String lastModified) {
        File cacheDir = getCacheDir();
        File file = new File(cacheDir, LAST_MODIFIED);
        try {
            IOUtil.stringToOutputStream(lastModified, new FileOutputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断是否满足采样条件
     * @return true满足，false不满足
     */
    public boolean checkSample(EventSampleConfig config) {
        // The comparison is inclusive: with a 1–100 draw, sample 100 or more passes every draw and
        // sample 0 passes none. The config must be non-null, while getEventSampleConfig returns
        // null for unlisted events.
        return currentSample <= config.getSample();
    }

    public int getCurrentSample() {
        return currentSample;
    }

    public void setCurrentSample(int currentSample) {
        // Replaces the random draw, so a later checkSample compares against this value instead.
        this.currentSample = currentSample;
    }

    public EventSampleConfig getEventSampleConfig(String eventName) {
        // Returns null for an event that is not in the loaded whitelist.
        return sampleConfigs.get(eventName);
    }

}
