/*
 * Downloads the price list, an array under "data", for the current configId and country. It checks
 * every entry with CheckAdConfig.checkPrice, writes the list to the local price file and reports
 * it as changed. No version is compared, so each successful fetch rewrites the file. Any parse,
 * check or save error reaches the listener as a failure.
 */
package com.minovex.adsdk.core.config.remote;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.parse.CheckAdConfig;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceRemoteConfigProcessor extends AbsRemoteConfigProcessor {

    private final String TAG = "AbsRemoteConfig_PriceRemoteConfig";

    public PriceRemoteConfigProcessor(InitParameter initParameter) {
        super(initParameter);
    }

    @Override
    File getLocalFile() {
        return new File(getInitParameter().getLocalPriceFilePath());
    }

    @Override
    Map<String, String> getRequestHeader() {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("User-Agent",
                "Android/" + getInitParameter().getPlatformVersion() + " " + getInitParameter().getPackageName() + "/"
                + getInitParameter().getVersionName());
        return headerMap;
    }

    @Override
    Map<String, String> getRequestParameter() {
        Map<String, String> postBody = new HashMap<>();
        postBody.put("configId", getConfigId());
        postBody.put("country", getInitParameter().getCountry());
        return postBody;
    }

    @Override
    public void request(GetRemoteConfigListener listener) {
        this.getAdRequestService().getAdPrice(getProductionId(), getRequestHeader(), getRequestParameter())
                .map(body -> {
                    // The response must carry "data" as an array; an object there throws
                    // JSONException.
                    JSONArray dataArray = new JSONObject(body).getJSONArray("data");
                    String data = dataArray.toString();
                    if (LogUtil.isShowLog()) {
                        LogUtil.i(TAG, "getRemoteAdPrice: " + data);
                    }
                    // parse config check config result
                    CheckAdConfig.checkPrice(dataArray);
                    //3 保存配置到本地
                    saveRemoteJsonToFile(data);
                    // The result is built only after checking and saving succeed, so a rejected or
                    // unsaved list never reaches onSuccessInThread.
                    RemoteConfig remoteConfig = new RemoteConfig();
                    remoteConfig.setData(data);
                    // Always true, since there is no local version to compare against.
                    remoteConfig.setChange(true);
                    return remoteConfig;
                }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(
                remoteConfig -> {
                    // Callbacks arrive on an io scheduler thread, not the main thread.
                    if (listener != null) {
                        listener.onSuccessInThread(remoteConfig);
                    }
                },
                throwable -> {
                    if (listener != null) {
                        listener.onFailInThread(getConfigError(throwable));
                    }
                });
    }
}
