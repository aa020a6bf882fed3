/*
 * Loads the ad config. The asset is chosen from one of three sources: a debug test path, a
 * domain-specific file picked from domain_config.json, or the default ad_config_global.json under
 * the local domain config path. getConfig first deletes a leftover config file. It then reads the
 * text through the base class selection, validates it with CheckAdConfig and stores its configId
 * through ConfigUtils before returning the raw JSON.
 */
package com.minovex.adsdk.core.config.local;

import android.text.TextUtils;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.area.IAreaCompare;
import com.minovex.adsdk.core.area.compare.MinVersionCompare;
import com.minovex.adsdk.core.config.parse.AdUserDomain;
import com.minovex.adsdk.core.config.parse.CheckAdConfig;
import com.minovex.adsdk.debug.AdDebugManager;
import com.minovex.adsdk.utils.ConfigUtils;
import com.minovex.adsdk.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLocalConfigProcessor extends AbsLocalConfigProcessor {

    private static final String DEFAULT_ASSET_AD_CONFIG_FILE_NAME = "ad_config_global.json";
    private final String TAG = "AbsLocalConfig_AdLocalConfig";

    public AdLocalConfigProcessor(InitParameter initParameter) {
        super(initParameter);
    }

    /**
     * The debug path always wins. Otherwise a domain match is used, and if the lookup finds no
     * match or throws, the default path is used. Example: a localDomainConfigPath of "cfg/" gives
     * a default of "cfg/ad_config_global.json".
     */
    @Override
    String getAssetsPath() {
        // 调试环境
        if (AdDebugManager.get().isTestAdConfig()) {
            return AdDebugManager.get().getTestAdConfigPath();
        } else {
            String defaultAdConfigPath = mInitParameter.getLocalDomainConfigPath() + DEFAULT_ASSET_AD_CONFIG_FILE_NAME;
            try {
                String domainPath = getUserDomainConfigPath();
                if (TextUtils.isEmpty(domainPath)) {
                    return defaultAdConfigPath;
                }
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "domain ad config path：" + domainPath);
                }
                return domainPath;
            } catch (Exception e) {
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "domain ad config parse error：" + e.toString());
                }
                e.printStackTrace();
            }
            return defaultAdConfigPath;
        }
    }

    /**
     * domain_config.json must be a JSON array of objects. A malformed file throws JSONException,
     * which getAssetsPath catches before falling back to the default path.
     */
    private String getUserDomainConfigPath() throws JSONException {
        InitParameter initParameter = getInitParameter();
        String path = initParameter.getLocalDomainConfigPath();
        String domainConfigJson = FileUtils.readAssetFileContent(mInitParameter.getContext(), path + "domain_config.json");
        JSONArray domainArray = new JSONArray(domainConfigJson);
        List<AdUserDomain> adUserDomainList = new ArrayList<>();
        for (int i = 0; i < domainArray.length(); i++) {
            adUserDomainList.add(AdUserDomain.fromJson(domainArray.getJSONObject(i)));
        }
        return getDomainConfigPath(adUserDomainList);
    }

    /**
     * Domains that do not match the parameter are skipped. The first matching domain is kept, and
     * a later one replaces it only when switchDomain(current, chosen) returns true. If no domain
     * matches, the result is null, which makes getAssetsPath use the default file.
     */
    private String getDomainConfigPath(List<AdUserDomain> domainList) {
        AdUserDomain adUserDomain = null;

        for (AdUserDomain current : domainList) {
            IAreaCompare adAreaCompare = new MinVersionCompare();
            if (adAreaCompare.isDomainConfigNotMatching(mInitParameter, current)) {
                continue;
            }
            if (adUserDomain == null || adAreaCompare.switchDomain(current, adUserDomain)) {
                adUserDomain = current;
            }
        }
        if (adUserDomain != null) {
            LogUtil.i(TAG, adUserDomain.getDomainName());
            // The asset path is the local domain config path followed by the chosen domain's file
            // name.
            return getInitParameter().getLocalDomainConfigPath() + adUserDomain.getAssetConfigFileName();
        }
        return null;
    }

    @Override
    File getLocalFile() {
        return new File(getInitParameter().getLocalConfigFilePath());
    }

    @Override
    void checkLastLocalConfig(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        CheckAdConfig.checkConfig(object);
    }

    /**
     * CheckAdConfig.checkConfig throws on invalid content, and getString throws if configId is
     * absent. In either case the exception propagates to getLocalConfig and ConfigUtils is never
     * updated. An empty fallback of "{}" therefore does not produce a result.
     */
    @Override
    String getConfig() throws Exception {
        deleteMaxConfigFile();
        String json = getFileJson();
        JSONObject object = new JSONObject(json);
        CheckAdConfig.checkConfig(object);
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "getLocalAdConfig success：" + json);
        }
        String configId = object.getString("configId");
        ConfigUtils.setConfigId(getInitParameter().getContext(), configId);
        return json;
    }

    /**
     * Removes minovex_ad_config_max_v5.json from the app files directory if present. The log line
     * is written before the delete and does not reflect its result.
     */
    public void deleteMaxConfigFile() {
        File oldConfigFile = new File(getInitParameter().getContext().getFilesDir()
                + "/minovex_ad_config_max_v5.json");
        if (!oldConfigFile.exists()) {
            return;
        }
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "delete maxConfigFile success");
        }
        oldConfigFile.delete();
    }
}
