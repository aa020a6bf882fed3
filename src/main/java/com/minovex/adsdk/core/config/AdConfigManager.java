/*
 * Acts as a lazily created, process-wide singleton that keeps the SDK's InitParameter and serves
 * three kinds of configuration: ad config, price and uac. Each kind has its own processor factory,
 * which gives a local processor and a remote processor. Local configs are read in one RxJava task
 * on the io scheduler and delivered together as an AdConfigMulti to a listener that is called on
 * an io thread. Remote requests return at once when the parameter forces local mode.
 * setInitParameter must be called before any method that reads mInitParameter, because those
 * methods dereference it without a null check.
 */
package com.minovex.adsdk.core.config;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.minovex.adsdk.InitParameter;
import com.minovex.adsdk.common.AdRelyTaskManager;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.config.factory.AdConfigProcessorFactory;
import com.minovex.adsdk.core.config.factory.PriceConfigProcessorFactory;
import com.minovex.adsdk.core.config.factory.UacConfigProcessorFactory;
import com.minovex.adsdk.core.config.parse.AdConfigMulti;
import com.minovex.adsdk.core.config.remote.AbsRemoteConfigProcessor;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdConfigManager {

    /**
     * observeColdStart marks this key as ready in AdRelyTaskManager when the first activity that
     * is not excluded gets created.
     */
    public static final String TASK_KEY_APP_ENTER_FRONT = "task_key_app_enter_front";
    /**
     * updateRemoteAdConfig passes its remote ad config request to AdRelyTaskManager.dealTask under
     * this key.
     */
    public static final String TASK_KEY_GET_REMOTE_AD_CONFIG = "task_key_get_remote_config";

    /**
     * This is volatile so that the double-checked locking in getInstance never publishes a partly
     * constructed instance to another thread.
     */
    private volatile static AdConfigManager sAdConfigManager;
    private final String TAG = "AdConfigManager";
    private volatile boolean isInit;
    private InitParameter mInitParameter;
    /**
     * Set once by the cold-start listener, so any later onActivityCreated calls that reach that
     * listener cannot mark the task a second time.
     */
    private volatile boolean isFirstActivityOnCreate;
    private final AdConfigProcessorFactory mAdConfigFactory = new AdConfigProcessorFactory();
    private final PriceConfigProcessorFactory mPriceConfigFactory = new PriceConfigProcessorFactory();
    private final UacConfigProcessorFactory mUacConfigFactory = new UacConfigProcessorFactory();

    /**
     * Created lazily by addDisableUpdateAdConfigActivity; while it is null, every activity class
     * counts as valid for cold-start detection.
     */
    private List<Class<? extends Activity>> mDisableUpdateAdConfigActivityList;

    private AdConfigManager() {
    }

    /**
     * The first null check skips locking once the instance exists. The second check, made inside
     * the lock, stops two threads that both saw null from each building an instance.
     */
    public static AdConfigManager getInstance() {
        if (sAdConfigManager == null) {
            synchronized (AdConfigManager.class) {
                if (sAdConfigManager == null) {
                    sAdConfigManager = new AdConfigManager();
                }
            }
        }
        return sAdConfigManager;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean init) {
        isInit = init;
    }

    public void setInitParameter(InitParameter initParameter) {
        mInitParameter = initParameter;
    }

    public InitParameter getInitParameter() {
        return mInitParameter;
    }

    public Application getApplication() {
        return mInitParameter.getContext();
    }

    /**
     * If the first activity created is on the disable list, it is skipped, and the next activity
     * that is not on the list marks cold start instead. The listener removes itself after marking,
     * so the task is marked only once for each registration.
     */
    public void observeColdStart() {
        AppStatus.getInstance().addAppStatusListener(new SimpleActivityStatusListener() {
            @Override
            public void onActivityCreated(Activity activity) {
                super.onActivityCreated(activity);
                // 第一个页面的 onCreate 意味着冷启动完成
                if (!isFirstActivityOnCreate
                        && isValidUpdateAdConfigActivity(activity.getClass())) {
                    AdRelyTaskManager.getInstance().markTaskCanDeal(TASK_KEY_APP_ENTER_FRONT);
                    isFirstActivityOnCreate = true;
                    AppStatus.getInstance().removeAppStatusListener(this);
                }
            }
        });
    }

    /**
     * The three local reads run one after another inside one Observable. If any getLocalConfig
     * throws, onNext is never reached and the error consumer runs instead, so the listener gets
     * exactly one callback, either success or failure. Both callbacks run on an io thread, not the
     * main thread. With a null listener the result is dropped.
     */
    public void getAdConfigMulti(GetLocalAdConfigMultiListener listener) {
        Observable.create((ObservableOnSubscribe<AdConfigMulti>) emitter -> {
            String adConfig = mAdConfigFactory.createLocalProcessor(mInitParameter).getLocalConfig();
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "getLocalAdConfig success：" + adConfig);
            }

            String priceConfig = mPriceConfigFactory.createLocalProcessor(mInitParameter).getLocalConfig();
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "getLocalPrice success：" + priceConfig);
            }

            String uacConfig = mUacConfigFactory.createLocalProcessor(mInitParameter).getLocalConfig();
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "getLocalUac success：" + uacConfig);
            }

            // The arguments follow the order of the reads: ad config, then price, then uac.
            AdConfigMulti adConfigMulti = new AdConfigMulti(adConfig, priceConfig, uacConfig);
            emitter.onNext(adConfigMulti);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(adConfigMulti -> {
                    LogUtil.i(TAG, "getAdConfigMulti success");
                    if (listener != null) {
                        listener.onSuccessInThread(adConfigMulti);
                    }
                }, throwable -> {
                    LogUtil.i(TAG, "getAdConfigMulti fail ：" + throwable.getMessage());
                    if (listener != null) {
                        // getMessage may be null, and it is passed on unchanged.
                        listener.onFailInThread(throwable.getMessage());
                    }
                });
    }

    /**
     * In forceLocal mode this returns without touching the listener, so a caller waiting on it
     * never gets a callback. The same holds for the price and uac requests below.
     */
    public void getRemoteAdConfig(AbsRemoteConfigProcessor.GetRemoteConfigListener listener) {
        if (mInitParameter.isForceLocal()) {
            LogUtil.i(TAG, "forceLocal not update adConfig");
            return;
        }
        mAdConfigFactory.createRemoteProcessor(mInitParameter).request(listener);
    }

    public void getRemoteAdPrice(AbsRemoteConfigProcessor.GetRemoteConfigListener listener) {
        if (mInitParameter.isForceLocal()) {
            LogUtil.i(TAG, "forceLocal not update adPrice");
            return;
        }
        mPriceConfigFactory.createRemoteProcessor(mInitParameter).request(listener);
    }

    public void getRemoteAdUac(AbsRemoteConfigProcessor.GetRemoteConfigListener listener) {
        if (mInitParameter.isForceLocal()) {
            LogUtil.i(TAG, "forceLocal not update adUac");
            return;
        }
        mUacConfigFactory.createRemoteProcessor(mInitParameter).request(listener);
    }

    /**
     * Only the ad config is requested again here, and only when at least one of the three
     * attribution values differs from the stored one. TextUtils.equals treats two nulls as equal.
     * Example: stored campaignId "a" and new "b", with the other two unchanged, stores all three
     * new values and queues the request. In forceLocal mode the new values are discarded and are
     * not stored.
     */
    public void updateRemoteAdConfig(String newMediaSource, String newCampaignId, String newAfStatus, AbsRemoteConfigProcessor.GetRemoteConfigListener listener) {
        if (mInitParameter.isForceLocal()) {
            LogUtil.i(TAG, "forceLocal not update adConfig by mediaSource: " + newMediaSource + " campaignId：" + newCampaignId);
            return;
        }
        String mediaSource = mInitParameter.getMediaSource();
        String campaignId = mInitParameter.getCampaignId();
        String afStatus = mInitParameter.getAfStatus();
        // campaignId 是否发生了变化
        if (TextUtils.equals(campaignId, newCampaignId)
                && TextUtils.equals(mediaSource, newMediaSource)
                && TextUtils.equals(afStatus, newAfStatus)) {
            LogUtil.i(TAG, "campaignId、mediaSource、afStatus not change, do not update adConfig");
            return;
        }

        // The new values are stored before the task is queued, so the request built later inside
        // the lambda reads them.
        mInitParameter.setMediaSource(newMediaSource);
        mInitParameter.setCampaignId(newCampaignId);
        mInitParameter.setAfStatus(newAfStatus);
        // The remote processor is created inside the lambda, so it reads mInitParameter as it
        // stands at the moment the task runs.
        AdRelyTaskManager.getInstance().dealTask(TASK_KEY_GET_REMOTE_AD_CONFIG,
                () -> mAdConfigFactory.createRemoteProcessor(mInitParameter).request(listener));
    }

    @SafeVarargs
    public final void addDisableUpdateAdConfigActivity(Class<? extends Activity>... cls) {
        // A null or empty argument throws NullPointerException, not IllegalArgumentException.
        if (cls == null || cls.length == 0) {
            throw new NullPointerException("addDisableUpdateAdConfigActivity method parameter cannot be empty or null");
        }
        if (mDisableUpdateAdConfigActivityList == null) {
            mDisableUpdateAdConfigActivityList = new ArrayList<>();
        }
        mDisableUpdateAdConfigActivityList.addAll(Arrays.asList(cls));
    }

    /**
     * A null class, or a list that was never created, counts as valid. Otherwise the class must
     * not appear in the disable list.
     */
    private boolean isValidUpdateAdConfigActivity(Class<? extends Activity> cls) {
        if (cls == null) {
            return true;
        }
        if (mDisableUpdateAdConfigActivityList == null) {
            return true;
        }
        return !mDisableUpdateAdConfigActivityList.contains(cls);
    }

    /**
     * Both methods are invoked on an RxJava io thread, so UI work inside them must be posted to
     * the main thread.
     */
    public interface GetLocalAdConfigMultiListener {

        void onSuccessInThread(AdConfigMulti adConfigMulti);

        void onFailInThread(String error);
    }

    /**
     * A no-op adapter, so that an anonymous listener only has to override the callbacks it needs.
     */
    public static class SimpleActivityStatusListener implements AppStatus.AppStatusListener {
        @Override
        public void onActivityCreated(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onBackToForeground() {

        }

        @Override
        public void onBackground() {

        }
    }
}
