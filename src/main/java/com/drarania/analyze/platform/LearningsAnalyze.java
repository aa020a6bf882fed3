package com.drarania.analyze.platform;

import android.content.Context;

import com.drarania.analyze.BaseAnalyze;
import com.drarania.analyze.event.Event;
import com.drarania.analyze.util.AnalyzeLog;
import com.drarania.analyze.whitelist.EventSampleConfig;
import com.drarania.analyze.whitelist.WhiteListConfig;

/**
 * The Learnings platform. Only the events its whitelist lists, for android, and that pass the
 * sampling go out.
 */
public class LearningsAnalyze extends BaseAnalyze {
    private static final String WHITE_LIST_ASSET = "learnings_whitelist.json";
    private static final String OS_PLATFORM = "android";

    private final Context context;
    private final String keyId;
    private final String secret;
    private final String productionId;
    private final String versionName;
    private final boolean devMode;
    private final boolean debug;
    private final WhiteListConfig whiteListConfig;

    public LearningsAnalyze(Context context, String keyId, String secret, String productionId, String versionName, boolean devMode, boolean debug) {
        this.context = context;
        this.keyId = keyId;
        this.secret = secret;
        this.productionId = productionId;
        this.versionName = versionName;
        this.devMode = devMode;
        this.debug = debug;
        whiteListConfig = new WhiteListConfig(context, WHITE_LIST_ASSET, productionId, versionName, false, devMode);
    }

    @Override
    public void init() {
        whiteListConfig.init();
        super.init();
    }

    @Override
    public void sendEvent(Event event) {
        if (!checkInit(event)) {
            return;
        }
        if (!isAllowed(event.getName())) {
            AnalyzeLog.log(getPlatformName() + " drops event (whitelist or sample):" + event.getName());
            return;
        }
        AnalyzeLog.log(getPlatformName(), event);
        super.sendEvent(event);
    }

    private boolean isAllowed(String eventName) {
        if (whiteListConfig.isDisable()) {
            return true;
        }
        EventSampleConfig config = whiteListConfig.getEventSampleConfig(eventName);
        if (config == null) {
            return false;
        }
        if (config.getPlatform() != null) {
            boolean forAndroid = false;
            for (String platform : config.getPlatform()) {
                forAndroid |= OS_PLATFORM.equals(platform);
            }
            if (!forAndroid) {
                return false;
            }
        }
        return whiteListConfig.checkSample(config);
    }

    @Override
    public String getPlatformName() {
        return AnalyzePlatform.LEARNINGS.getName();
    }
}
