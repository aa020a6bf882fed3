/*
 * Loads the uac config through the base class selection between the asset at getLocalUacPath and
 * the validated local file. getConfig parses the result as a JSON object and stores its
 * uacVersionId through ConfigUtils before returning the raw text.
 */
package com.minovex.adsdk.core.config.local;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.parse.CheckAdConfig;
import com.minovex.adsdk.utils.ConfigUtils;

import java.io.File;

import org.json.JSONObject;

public class UacLocalConfigProcessor extends AbsLocalConfigProcessor {

    private final String TAG = "AbsLocalConfig_UacLocalConfig";

    public UacLocalConfigProcessor(InitParameter initParameter) {
        super(initParameter);
    }

    @Override
    String getAssetsPath() {
        return getInitParameter().getLocalUacPath();
    }

    @Override
    File getLocalFile() {
        return new File(getInitParameter().getLocalUacFilePath());
    }

    @Override
    String getConfig() throws Exception {
        String json = getFileJson();
        // Text that is not a JSON object throws here. The base "{}" fallback passes, and optString
        // stores "0" as the uacVersionId.
        JSONObject object = new JSONObject(json);
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "getLocalAdUac success：" + json);
        }
        String uacVersionId = object.optString("uacVersionId", "0");
        ConfigUtils.setUacVersionId(getInitParameter().getContext(), uacVersionId);
        return json;
    }

    @Override
    void checkLastLocalConfig(String json) throws Exception {
        // The saved file must be a JSON object that passes CheckAdConfig.checkUac. Otherwise the
        // base class deletes it.
        JSONObject object = new JSONObject(json);
        CheckAdConfig.checkUac(object);
    }
}
