/*
 * Fetches the UAC document, sending the locally stored uacVersionId, and treats it as changed only
 * when the returned uacVersionId differs. A changed document is checked with
 * CheckAdConfig.checkUac and written to the local UAC file, and only then is its version stored.
 * An unchanged one is returned with change false and is neither checked nor saved. Results and
 * errors reach the listener on an io thread.
 */
package com.minovex.adsdk.core.config.remote;

import android.text.TextUtils;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.parse.CheckAdConfig;
import com.minovex.adsdk.utils.ConfigUtils;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UacRemoteConfigProcessor extends AbsRemoteConfigProcessor {

    private final String TAG = "AbsRemoteConfig_UacRemoteConfig";

    public UacRemoteConfigProcessor(InitParameter initParameter) {
        super(initParameter);
    }

    @Override
    File getLocalFile() {
        return new File(getInitParameter().getLocalUacFilePath());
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
        postBody.put("uacVersionId", ConfigUtils.getUacVersionId(getInitParameter().getContext()));
        return postBody;
    }

    @Override
    public void request(GetRemoteConfigListener listener) {
        this.getAdRequestService().getAdUac(getProductionId(), getRequestHeader(), getRequestParameter())
                .map(body -> {
                    // The body must hold a "data" object; otherwise a JSONException goes to the
                    // failure callback.
                    JSONObject jsonObject = new JSONObject(body).getJSONObject("data");
                    String data = jsonObject.toString();
                    if (LogUtil.isShowLog()) {
                        LogUtil.i(TAG, "getRemoteAdUac: " + data);
                    }

                    //1 构建返回结果
                    RemoteConfig remoteConfig = new RemoteConfig();
                    // The payload is attached before the comparison, so both the changed and
                    // unchanged results carry it.
                    remoteConfig.setData(data);
                    //2 获取uacVersionId
                    String uacVersionId = jsonObject.getString("uacVersionId");
                    //3 比对uacVersionId是否与本地一致
                    String oldUacVersionId = ConfigUtils.getUacVersionId(getInitParameter().getContext());
                    // getString above makes uacVersionId required here, even though
                    // AdUac.fromString falls back to "0". TextUtils.equals is null-safe, so with
                    // no stored version any id counts as new.
                    if (TextUtils.equals(oldUacVersionId, uacVersionId)) {
                        remoteConfig.setChange(false);
                        if (LogUtil.isShowLog()) {
                            LogUtil.i(TAG, "getRemoteAdUac not change, uacVersionId: " + uacVersionId);
                        }
                        return remoteConfig;
                    }
                    // The flag is set before the check, but if checkUac throws, the result is
                    // dropped and only the failure is reported. The stored version and the file
                    // then stay as they were.
                    remoteConfig.setChange(true);
                    //4 校验配置数据
                    CheckAdConfig.checkUac(jsonObject);
                    //5 保存到本地
                    saveRemoteJsonToFile(data);
                    //6 保存uacVersionId, only once the file holds that version
                    ConfigUtils.setUacVersionId(getInitParameter().getContext(), uacVersionId);
                    return remoteConfig;
                }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(
                remoteConfig -> {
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
