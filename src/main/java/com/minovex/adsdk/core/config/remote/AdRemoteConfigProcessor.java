/*
 * Fetches the ad config for this app, posting device, install and attribution fields. It decides
 * whether the config changed by comparing the returned configId with the one stored locally. An
 * unchanged id yields a result with change false and skips validation and saving. A new id is
 * validated with CheckAdConfig.checkConfig, written to the local config file, and only then stored
 * as the current id. The work runs on the io scheduler, and the listener hears success, or a
 * failure built by getConfigError, on a background thread.
 */
package com.minovex.adsdk.core.config.remote;

import android.text.TextUtils;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.parse.CheckAdConfig;
import com.minovex.adsdk.utils.ConfigUtils;
import com.minovex.adsdk.utils.PackageUtils;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdRemoteConfigProcessor extends AbsRemoteConfigProcessor {

    private final String TAG = "AbsRemoteConfig_AdRemoteConfig";

    public AdRemoteConfigProcessor(InitParameter initParameter) {
        super(initParameter);
    }

    @Override
    File getLocalFile() {
        return new File(getInitParameter().getLocalConfigFilePath());
    }

    @Override
    Map<String, String> getRequestHeader() {
        // Yields a header such as "Android/<platformVersion> <packageName>/<versionName>".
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
        postBody.put("appVersion", getInitParameter().getVersionName());
        postBody.put("country", getInitParameter().getCountry());
        postBody.put("adTestGroupId", getInitParameter().getGroupId());
        postBody.put("installTime", String.valueOf(getInitParameter().getInstallTime()));

        postBody.put("mediaSource", getInitParameter().getMediaSource());
        postBody.put("campaignId", getInitParameter().getCampaignId());
        postBody.put("afStatus", getInitParameter().getAfStatus());
        postBody.put("device", getInitParameter().getDevice());
        postBody.put("advertisingId", getInitParameter().getAdvertisingId());

        // RAM is truncated to int, and the key is left out when the value is zero or negative.
        int ram = (int) PackageUtils.getDeviceRAM(getInitParameter().getContext());
        if (ram > 0) {
            postBody.put("ram", String.valueOf(ram));
        }
        postBody.put("osVersion", String.valueOf(PackageUtils.getDeviceOS()));
        return postBody;
    }

    @Override
    public void request(GetRemoteConfigListener listener) {
        this.getAdRequestService().getAdConfig(getProductionId(), getRequestHeader(), getRequestParameter())
                .map(body -> {
                    // The body must be an object holding a "data" object; otherwise the
                    // JSONException routes to the failure callback.
                    JSONObject jsonObject = new JSONObject(body).getJSONObject("data");
                    String data = jsonObject.toString();
                    if (LogUtil.isShowLog()) {
                        LogUtil.i(TAG, "getRemoteAdConfig: " + data);
                    }
                    // parse config check config result
                    String localConfigId = ConfigUtils.getConfigId(getInitParameter().getContext());
                    // getString makes configId required. TextUtils.equals below is null-safe, so
                    // on the first run no stored id matches the new one and the config counts as
                    // changed.
                    String newConfigId = jsonObject.getString("configId");
                    RemoteConfig remoteConfig = new RemoteConfig();
                    remoteConfig.setData(data);

                    //3，确认配置，根据configId是否变化判断
                    if (TextUtils.equals(localConfigId, newConfigId)) {
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "getRemoteAdConfig not change, configId: " + newConfigId);
                        }
                        remoteConfig.setChange(false);
                        return remoteConfig;
                    }
                    //3.1 校验线上下发的配置是否正确，配置有问题时在这一步阻塞
                    CheckAdConfig.checkConfig(jsonObject);
                    // checkConfig runs before the save. A rejected config therefore throws, never
                    // overwrites the local file and leaves the stored id alone, so the next
                    // request tries again.
                    remoteConfig.setChange(true);

                    //5 保存配置到本地
                    saveRemoteJsonToFile(data);
                    //6 保存configId, only once the file holds that config
                    ConfigUtils.setConfigId(getInitParameter().getContext(), newConfigId);
                    return remoteConfig;

                }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(
                remoteConfig -> {
                    // A null listener just drops the outcome; a changed config has already been
                    // saved by this point.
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
