/*
 * Carries the ad SDK's start-up settings. The host fills a Builder, and build copies its values
 * into a new InitParameter whose constructor also fills in a missing install time and queues a
 * background read of the advertising id. Most values are final once built, but campaign id, media
 * source and AF status can be replaced later through setters. Package, version, country, device
 * and the local cache file paths are not stored: they are computed from the Application on every
 * getter call.
 */
package com.minovex.adsdk;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.minovex.adsdk.common.ExecutorUtils;
import com.minovex.adsdk.common.IEventListener;
import com.minovex.adsdk.utils.PackageUtils;

import java.io.File;
import java.util.Map;

/**
 * What MinovexAd.init needs. The Builder takes the host's values; the app and device values (package,
 * version, country, device, OS version, cache files) are read from the Application.
 */
public class InitParameter {
    /**
     * Entry of the A/B test map whose integer value becomes the ad test group id.
     */
    private static final String AB_TEST_GROUP_KEY = "adTestGroupId";

    private final Application mContext;
    private final String mProductionId;
    private final String mLocalDomainConfigPath;
    private final String mLocalUacPath;
    private final boolean mShowLog;
    private final boolean mTestMode;
    /**
     * Campaign id, media source and AF status are not final, so their setters can replace the
     * Builder's values with ones that arrive after the object is built.
     */
    private String mCampaignId;
    private String mMediaSource;
    private String mAfStatus;
    private final long mInstallTime;
    private final Map<String, Integer> mAbTestMap;
    private final boolean mForceLocal;
    private final boolean mStatsAdImpression;
    private final IEventListener mEventListener;
    /**
     * Starts empty and is written at most once, by the background read. It is volatile so that
     * getAdvertisingId, called on another thread, sees the written value.
     */
    private volatile String mAdvertisingId = "";

    private InitParameter(Builder builder) {
        mContext = builder.mContext;
        mProductionId = builder.mProductionId;
        mLocalDomainConfigPath = builder.mLocalDomainConfigPath;
        mLocalUacPath = builder.mLocalUacPath;
        mShowLog = builder.mShowLog;
        mTestMode = builder.mTestMode;
        mCampaignId = builder.mCampaignId;
        mMediaSource = builder.mMediaSource;
        mAfStatus = builder.mAfStatus;
        // Any non-positive host value falls back to the package's first install time. For example,
        // setInstallTime(0) or no call at all gives firstInstallTime, and a failed lookup there
        // gives 0.
        mInstallTime = builder.mInstallTime > 0 ? builder.mInstallTime : firstInstallTime(builder.mContext);
        mAbTestMap = builder.mAbTestMap;
        mForceLocal = builder.mForceLocal;
        mStatsAdImpression = builder.mStatsAdImpression;
        mEventListener = builder.mEventListener;
        // The advertising id is read off the main thread; the config requests come well after.
        ExecutorUtils.runExecutorService(this::readAdvertisingId);
    }

    /**
     * Runs on the SDK executor thread, because the advertising id lookup blocks and may not be
     * called on the main thread. The id is kept only when the info exists, ad tracking is not
     * limited and the id is non-null; otherwise mAdvertisingId stays empty. Any exception is
     * printed and ignored, which also leaves the id empty.
     */
    private void readAdvertisingId() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
            if (info != null && !info.isLimitAdTrackingEnabled() && info.getId() != null) {
                mAdvertisingId = info.getId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the package's first install time, in milliseconds, from PackageManager, or returns 0
     * when the package is not found.
     */
    private static long firstInstallTime(Application context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public Application getContext() {
        return mContext;
    }

    public String getProductionId() {
        return mProductionId;
    }

    /**
     * The asset directory of the ad configs, ending with "/".
     */
    public String getLocalDomainConfigPath() {
        return mLocalDomainConfigPath;
    }

    public String getLocalUacPath() {
        return mLocalUacPath;
    }

    public boolean isShowLog() {
        return mShowLog;
    }

    public boolean isTestMode() {
        return mTestMode;
    }

    public String getCampaignId() {
        return mCampaignId;
    }

    public void setCampaignId(String campaignId) {
        mCampaignId = campaignId;
    }

    public String getMediaSource() {
        return mMediaSource;
    }

    public void setMediaSource(String mediaSource) {
        mMediaSource = mediaSource;
    }

    public String getAfStatus() {
        return mAfStatus;
    }

    public void setAfStatus(String afStatus) {
        mAfStatus = afStatus;
    }

    /**
     * The host's install time, else the package's first install time.
     */
    public long getInstallTime() {
        return mInstallTime;
    }

    public boolean isForceLocal() {
        return mForceLocal;
    }

    public boolean isStatsAdImpression() {
        return mStatsAdImpression;
    }

    public IEventListener getEventListener() {
        return mEventListener;
    }

    /**
     * The ad test group of the host's A/B test map, "" when it has none.
     */
    public String getGroupId() {
        // Example: the map {adTestGroupId=2} gives "2", while a null map or one without the key
        // gives "".
        if (mAbTestMap == null || !mAbTestMap.containsKey(AB_TEST_GROUP_KEY)) {
            return "";
        }
        return String.valueOf(mAbTestMap.get(AB_TEST_GROUP_KEY));
    }

    /**
     * The device's advertising id, "" until it is read or when the user limits ad tracking.
     */
    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    /**
     * Package name, version, country and device are read through PackageUtils on every call; none
     * of them is cached here.
     */
    public String getPackageName() {
        return PackageUtils.getAppPackageName(mContext);
    }

    public String getVersionName() {
        return PackageUtils.getAppVersionName(mContext);
    }

    public String getCountry() {
        return PackageUtils.getSimCountry(mContext);
    }

    public String getDevice() {
        return PackageUtils.getDevice(mContext);
    }

    /**
     * The Android release, e.g. "15".
     */
    public String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The three cache files share the app's private files directory and differ only by name. The
     * paths are built again on each call, and nothing here creates the files.
     */
    public String getLocalConfigFilePath() {
        return new File(mContext.getFilesDir(), "minovex_ad_config.json").getAbsolutePath();
    }

    public String getLocalPriceFilePath() {
        return new File(mContext.getFilesDir(), "minovex_ad_price.json").getAbsolutePath();
    }

    public String getLocalUacFilePath() {
        return new File(mContext.getFilesDir(), "minovex_ad_uac.json").getAbsolutePath();
    }

    /**
     * Collects the host's values before build. Booleans left unset are false, the install time is
     * 0 (meaning the package time is used) and objects are null.
     */
    public static class Builder {
        private final Application mContext;
        private String mProductionId;
        private String mLocalDomainConfigPath;
        private String mLocalUacPath;
        private boolean mShowLog;
        private boolean mTestMode;
        private String mCampaignId;
        private String mMediaSource;
        private String mAfStatus;
        private long mInstallTime;
        private Map<String, Integer> mAbTestMap;
        private boolean mForceLocal;
        private boolean mStatsAdImpression;
        private IEventListener mEventListener;

        /**
         * The Application is required up front, because it is the only final Builder value and the
         * source of every device value and file path.
         */
        public Builder(Application context) {
            mContext = context;
        }

        public Builder setProductionId(String productionId) {
            mProductionId = productionId;
            return this;
        }

        public Builder setLocalDomainConfigPath(String localDomainConfigPath) {
            mLocalDomainConfigPath = localDomainConfigPath;
            return this;
        }

        public Builder setLocalUacPath(String localUacPath) {
            mLocalUacPath = localUacPath;
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setShowLog(boolean showLog) {
            mShowLog = showLog;
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            mTestMode = testMode;
            return this;
        }

        public Builder setLuid(String luid) {
            return this;
        }

        public Builder setCampaignId(String campaignId) {
            mCampaignId = campaignId;
            return this;
        }

        public Builder setMediaSource(String mediaSource) {
            mMediaSource = mediaSource;
            return this;
        }

        public Builder setAfStatus(String afStatus) {
            mAfStatus = afStatus;
            return this;
        }

        public Builder setInstallTime(long installTime) {
            mInstallTime = installTime;
            return this;
        }

        /**
         * The map is kept by reference, not copied, so later changes the host makes to it show up
         * in getGroupId.
         */
        public Builder setAbTestMap(Map<String, Integer> abTestMap) {
            mAbTestMap = abTestMap;
            return this;
        }

        public Builder setForceLocal(boolean forceLocal) {
            mForceLocal = forceLocal;
            return this;
        }

        public Builder setStatsAdImpression(boolean statsAdImpression) {
            mStatsAdImpression = statsAdImpression;
            return this;
        }

        public Builder setEventListener(IEventListener eventListener) {
            mEventListener = eventListener;
            return this;
        }

        /**
         * Each build creates a new InitParameter and so queues another advertising id read on the
         * executor.
         */
        public InitParameter build() {
            return new InitParameter(this);
        }
    }
}
