/*
 * Turns each event into a JSON row in the Learnings database, tags it with the current commit id
 * and asks the work handler to upload. init sets up logging, the database, the upload worker, the
 * property manager, activity tracking and the whitelist. Only after that does BaseAnalyze replay
 * queued events. Property setters skip the queue and go straight to PropertiesManager.
 */
package com.drarania.analyze.platform;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.drarania.analyze.BaseAnalyze;
import com.drarania.analyze.event.Event;
import com.drarania.analyze.util.AnalyzeLog;
import com.drarania.analyze.whitelist.EventSampleConfig;
import com.drarania.analyze.whitelist.WhiteListConfig;
import com.drarania.learningsanalyze.inner.ActivityLifeCycleManager;
import com.drarania.learningsanalyze.inner.PackageManager;
import com.drarania.learningsanalyze.inner.PropertiesManager;
import com.drarania.learningsanalyze.repository.database.Database;
import com.drarania.learningsanalyze.repository.entity.EventEntity;
import com.drarania.learningsanalyze.tasks.WorkHandler;
import com.drarania.learningsanalyze.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The Learnings platform: each event is stored in the Learnings store, which uploads it with the
 * property snapshots. Only the events its whitelist lists, for android, and that pass the sampling
 * are stored.
 */
public class LearningsAnalyze extends BaseAnalyze {
    private static final String WHITE_LIST_ASSET = "learnings_whitelist.json";
    private static final String OS_PLATFORM = "android";
    private static final String CHANNEL = "google_play";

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
        LogUtil.setIsShowLog(debug);
        // The database is set up before anything else; sendEvent uses Database.getInstance, and it
        // only passes checkInit after super.init at the end.
        Database.init(context);
        WorkHandler.getInstance().init(context, keyId, secret, productionId, versionName, devMode);
        PropertiesManager.getInstance().init(context, productionId, CHANNEL, versionName);
        ActivityLifeCycleManager.getInstance().observeActivityLifeCycle((Application) context.getApplicationContext());
        // Initialised before super.init, so every replayed or new event is checked against an
        // initialised config.
        whiteListConfig.init();
        super.init();
    }

    @Override
    public void sendEvent(Event event) {
        if (!checkInit(event)) {
            return;
        }
        // Whitelist and sampling run after checkInit, so a queued event is filtered when it is
        // replayed, not when it was first sent.
        if (!isAllowed(event.getName())) {
            AnalyzeLog.log(getPlatformName() + " drops event (whitelist or sample):" + event.getName());
            return;
        }
        try {
            // Example: an event named "level_end" with bundle {score: 5} and value 1.5 is stored
            // as a JSON object with event_name "level_end", params {"score":5} and value_to_sum
            // 1.5; value_to_sum is left out when it is null.
            JSONObject params = new JSONObject();
            Bundle bundle = event.getBundle();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    params.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            JSONObject json = new JSONObject();
            json.put("event_name", event.getName());
            json.put("params", params);
            if (event.getValueToSum() != null) {
                json.put("value_to_sum", event.getValueToSum().doubleValue());
            }
            // The event takes the commit id current now, which ties it to the property snapshots
            // in force when it was added; the time is the wall clock in milliseconds.
            Database.getInstance().getDao().addEvent(new EventEntity(PackageManager.getInstance().getCurrentCommitId(),
                    json.toString(), System.currentTimeMillis()));
            WorkHandler.getInstance().startAutoUploadNewestEvents(0L, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyzeLog.log(getPlatformName(), event);
        super.sendEvent(event);
    }

    @Override
    public void setUserProperty(String key, String value) {
        PropertiesManager.getInstance().updateUserProperties(key, value);
    }

    @Override
    public void setEventProperty(String key, String value) {
        PropertiesManager.getInstance().updateEventProperties(key, value);
    }

    @Override
    public void setAfConversionData(Map<String, String> conversionData) {
        PropertiesManager.getInstance().setAfConversionData(conversionData);
    }

    /**
     * Order of checks: a disabled whitelist allows everything, and otherwise an event with no
     * sample config is dropped. A config with a platform list must name "android", so ["ios"]
     * drops while ["ios", "android"] passes; a null list means every platform. Last, checkSample
     * decides.
     */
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
