/*
 * Loads the price config, which is a JSON array and has no bundled asset. getFileJson is
 * overridden so that only a file already validated by the base check is used, and only when local
 * mode is not forced. Every other case yields "[]". getConfig logs the chosen text and returns it
 * without parsing it again.
 */
package com.minovex.adsdk.core.config.local;

import android.text.TextUtils;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.parse.CheckAdConfig;

import java.io.File;

import org.json.JSONArray;

public class PriceLocalConfigProcessor extends AbsLocalConfigProcessor {

    private final String TAG = "AbsLocalConfig_PriceLocalConfig";

    public PriceLocalConfigProcessor(InitParameter parameter) {
        super(parameter);
    }

    @Override
    File getLocalFile() {
        return new File(getInitParameter().getLocalPriceFilePath());
    }

    @Override
    String getAssetsPath() {
        // Returns null because the overridden getFileJson never reads an asset for price.
        return null;
    }

    /**
     * Example: when forceLocal is true, the result is "[]" even if a valid price file exists.
     * Likewise, an existing file whose text was never cached gives "[]".
     */
    @Override
    String getFileJson() {
        File localFile = getLocalFile();
        String json = "[]";

        // 优先默认外部文件
        // forceLocal = false 优先外部文件
        if (!mInitParameter.isForceLocal() && localFile.exists()) {
            String result = getHasCheckedConfig();
            if (!TextUtils.isEmpty(result)) {
                json = result;
            }
        }
        return json;
    }

    @Override
    String getConfig() {
        String json = getFileJson();
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "getLocalAdPrice success：" + json);
        }
        return json;
    }

    /**
     * The saved file must parse as a JSONArray and pass CheckAdConfig.checkPrice. Otherwise the
     * base class deletes it.
     */
    @Override
    void checkLastLocalConfig(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        CheckAdConfig.checkPrice(array);
    }
}
