/*
 * Reads one kind of configuration from local storage, choosing between a file saved on the device
 * and a bundled asset. getLocalConfig first validates the saved file with the subclass check. It
 * then caches the file's text in mHasCheckedConfig, or deletes the file if the check fails, and
 * only after that calls the subclass getConfig. getFileJson then picks the asset or the cached
 * text. Subclasses supply the asset path, the local file, the check and the final parsing.
 */
package com.minovex.adsdk.core.config.local;

import android.text.TextUtils;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.utils.FileUtils;

import java.io.File;

public abstract class AbsLocalConfigProcessor {

    InitParameter mInitParameter;
    /**
     * Holds the text of the local file once it has passed the check in this instance. It stays
     * null until then.
     */
    String mHasCheckedConfig;
    private final String TAG = "AbsLocalConfig";

    AbsLocalConfigProcessor(InitParameter parameter) {
        mInitParameter = parameter;
    }

    InitParameter getInitParameter() {
        return mInitParameter;
    }

    /**
     * If the saved file was deleted as invalid, exists() is false and the asset is used. If the
     * file exists but was never checked, the cached value is null and the result becomes "{}". A
     * null or empty result is always replaced by "{}".
     */
    String getFileJson() {
        File localFile = getLocalFile();
        String json;
        // 优先默认外部文件
        if (mInitParameter.isForceLocal() || !localFile.exists()) {
            json = FileUtils.readAssetFileContent(mInitParameter.getContext(), getAssetsPath());
        } else {
            json = getHasCheckedConfig();
        }

        if (TextUtils.isEmpty(json)) {
            return "{}";
        } else {
            return json;
        }
    }

    String getHasCheckedConfig() {
        return mHasCheckedConfig;
    }

    /**
     * 上次服务器下载或内置初始化本地的配置是否正确
     * 如果正确，无需再次从本地读取，使用之前检查过的配置
     */
    void checkLastLocalConfig() {
        File configFile = getLocalFile();
        if (!configFile.exists()) {
            return;
        }
        String json = FileUtils.readLocalFileContent(configFile);
        try {
            checkLastLocalConfig(json);
            // 如果没抛出异常，说明上次的配置一定是正确的，这里保存
            // 未来重新获取配置时，直接从内存获取上次配置的信息
            mHasCheckedConfig = json;
            LogUtil.i(TAG, "local config is right，do not read again");
        } catch (Exception e) {
            // Deleting the bad file means getFileJson will find no file and fall back to the
            // asset.
            configFile.delete();
            LogUtil.i(TAG, "delete error config: " + configFile.getName());
        }
    }

    /**
     * The check must run before getConfig, because getFileJson depends on both the cached text and
     * whether the file still exists.
     */
    public String getLocalConfig() throws Exception {
        checkLastLocalConfig();
        return getConfig();
    }

    abstract String getAssetsPath();

    abstract File getLocalFile();

    abstract void checkLastLocalConfig(String json) throws Exception;

    abstract String getConfig() throws Exception;

}
