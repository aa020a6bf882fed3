/*
 * Drives a banner placement inside a caller-supplied container. show picks a ready ad unit, hands
 * it to the subclass's innerShow, then starts the next load and a main-thread auto-refresh timer
 * that swaps banners every configured interval. Activity callbacks for the activity that owns the
 * container control the rest: a pause stops the timer and reports the visible duration, a resume
 * restarts it and shows a fresh banner if a full interval has passed since the last real show, and
 * a destroy tears everything down. The container is held weakly, and the show, refresh and
 * lifecycle paths share the timestamps and the pause flag.
 */
package com.minovex.adsdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.AppStatus;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.repository.AdapterRepository;
import com.minovex.adsdk.utils.NetworkUtil;
import com.minovex.adsdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.UUID;

public abstract class BannerLoadApi extends AbsLoadStrategy {

    private static final String TAG = "ADSDK.BannerLoadApi";

    /**
     * Held weakly so an attached container does not keep its activity alive; getParent returns
     * null once the container is collected.
     */
    private WeakReference<ViewGroup> mWeakRefParent;

    private long mBannerShowTimestamp;

    /**
     * Time of the last pause. It stays 0 until the first pause, and resumeBanner uses that to skip
     * its catch-up check.
     */
    private long mBannerMissTimestamp;

    /**
     * Set after each innerShow call that returns without throwing, even when that call returned
     * null.
     */
    private long mBannerLastTrueShowTimestamp;

    private boolean isBannerPause;

    public BannerLoadApi(String placementId) {
        super(placementId);
    }

    protected ViewGroup getParent() {
        if (mWeakRefParent != null && mWeakRefParent.get() != null) {
            return mWeakRefParent.get();
        } else {
            return null;
        }
    }

    public AdUnit show(ViewGroup viewGroup) {
        // The same container already holding a child view counts as a re-show: the existing banner
        // is made visible, only the timer restarts, and null is returned.
        if (viewGroup != getParent() || viewGroup.getChildAt(0) == null) {
            mBannerShowTimestamp = System.currentTimeMillis();
        } else {
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "there is banner view, just visible and wait refresh");
            }
            viewGroup.setVisibility(View.VISIBLE);
            startAutoRefresh();
            return null;
        }
        // A new container starts a new show session with a fresh random show id and a timing stat.
        if (getParent() != viewGroup) {
            mWeakRefParent = new WeakReference<>(viewGroup);
            //显示新广告更新 position/showId
            StatsIdStore.get().updatePositionAndShowId(getPlacementId(),
                    StatsIdStore.get().getPosition(getPlacementId()),
                    UUID.randomUUID().toString());
            Stats.statsAdShowTiming(getPlacementId());
        }
        AdUnit adUnit = innerShow();
        //显示广告后需要继续load 下次展示
        load();
        //开启自动刷新机制
        startAutoRefresh();

        return adUnit;
    }

    private AdUnit innerShow() {
        AdUnit adUnit = getValidShowAdUnit();
        AdUnit shownAdUnit = null;
        if (adUnit == null) {
            return null;
        }
        Adapter adapter = AdapterRepository.get().getLoadAdapter(adUnit.getPlatform());
        try {
            // Clearing the pause flag lets the next pause report a duration again.
            isBannerPause = false;
            shownAdUnit = innerShow(getParent(), adapter, adUnit);
            mBannerLastTrueShowTimestamp = System.currentTimeMillis();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            onShowError(adUnit.getAdUnitId(), AdError.AdShowFail.extra(throwable.getMessage()));
        }
        return shownAdUnit;
    }

    @Override
    public void onLoadSuccess(String placementId, String adUnitId) {
        super.onLoadSuccess(placementId, adUnitId);
        // A load that finishes while the attached container is still empty and the app is in the
        // foreground is shown at once.
        if (!AppStatus.getInstance().isAppInBackground() && getParent() != null
                && getParent().getChildAt(0) == null) {
            show(getParent());
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Stopped here too, for a container that has already been collected.
        stopAutoRefresh();
        // pauseBanner reports the final visible duration before the views are removed and the
        // reference is dropped.
        if (getParent() != null) {
            pauseBanner();
            getParent().removeAllViews();
            mWeakRefParent = null;
        }
    }

    // implement auto refresh machine

    public void stopAutoRefresh() {
        Utils.getMainHandler().removeCallbacks(mAutoRefreshRunnable);
    }

    public void startAutoRefresh() {
        PlacementAdUnit placementAdUnit = getPlacementAdUnit();
        if (placementAdUnit == null) {
            return;
        }
        // The interval is mBannerRefreshSeconds converted to milliseconds, e.g. 30 becomes 30000;
        // the long literal keeps the product in long arithmetic.
        Utils.postDelayedInMainLooper(mAutoRefreshRunnable, getPlacementAdUnit().mBannerRefreshSeconds * 1000L);
    }

    private final Runnable mAutoRefreshRunnable = () -> {
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "start auto refresh  :" + getPlacementId());
        }

        Application application = AppStatus.getInstance().getApplication();
        AdUnit autoShowAdUnit = innerShow();
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, autoShowAdUnit != null ? "auto refresh to show new banner:" + autoShowAdUnit.getAdUnitId() : "auto refresh no fill，show old banner");
        }
        //如果自动刷新没有填充广告/没有新广告展示，将不执行自动load
        if (autoShowAdUnit != null && NetworkUtil.isNetworkConnected(application)) {
            load();
        }
        // Rescheduling runs whether or not a new banner was shown, so the timer keeps ticking
        // until stopAutoRefresh removes it.
        startAutoRefresh();
    };

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        resetBannerRefreshStatus(activity, false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        resetBannerRefreshStatus(activity, true);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
        if (isBannerActivity(activity)) {
            destroy();
        }
    }

    private void resetBannerRefreshStatus(Activity activity, boolean isForeground) {
        if (!isBannerActivity(activity)) {
            return;
        }
        if (LogUtil.isShowLog()) {
            LogUtil.i(TAG, "resetBannerRefreshStatus : " + (isForeground ? "startAutoRefresh" : "stopAutoRefresh"));
        }
        if (isForeground) {
            resumeBanner();
        } else {
            pauseBanner();
        }
    }

    private void resumeBanner() {
        isBannerPause = false;
        startAutoRefresh();

        // Resuming starts a new visible period for the next duration report.
        mBannerShowTimestamp = System.currentTimeMillis();

        //如果没有miss过 或者上一次真正展示的时间戳是0
        if (mBannerMissTimestamp <= 0 || mBannerLastTrueShowTimestamp <= 0) {
            return;
        }

        // Example: with a 30 s refresh and the last real show 45000 ms ago, 45000 >= 30000, so a
        // new banner is shown and a load starts. At 20000 ms the method only waits for the timer.
        long missTimestamp = Math.abs(System.currentTimeMillis() - mBannerLastTrueShowTimestamp);
        if (missTimestamp >= getPlacementAdUnit().mBannerRefreshSeconds * 1000L) {
            AdUnit autoShowAdUnit = innerShow();
            if (LogUtil.isShowLog()) {
                LogUtil.i(TAG, "banner pause to resume，last banner has shown：" + missTimestamp + " ，nee to show new banner："
                        + (autoShowAdUnit == null ? "no ready adUnit" : autoShowAdUnit.getAdUnitId()));
            }
            //主动load 广告
            load();
        }
    }

    private void pauseBanner() {
        // Stops a second pause, e.g. destroy after onActivityPaused, from reporting the duration
        // twice.
        if (isBannerPause) {
            return;
        }
        isBannerPause = true;
        stopAutoRefresh();
        // The pause time also marks the start of the gap checked on resume; e.g. shown at 10000 ms
        // and paused at 25500 ms reports 15.5 s.
        mBannerMissTimestamp = System.currentTimeMillis();
        // Visible duration runs from the last show or resume to this pause, in seconds.
        Stats.statsBannerDuration(getPlacementId(), Math.abs(mBannerMissTimestamp - mBannerShowTimestamp) / 1000.0);
    }

    /**
     * Identity check against the container's activity. With no container this side is null, so no
     * real activity matches.
     */
    private boolean isBannerActivity(Activity activity) {
        return activity == getActivityFromView();
    }

    private Activity getActivityFromView() {
        try {
            View parent = getParent();
            if (parent == null) {
                return null;
            }
            Activity activity = null;
            // Accepts an Activity context or one wrapped once in a ContextWrapper. A context that
            // is not a ContextWrapper fails the cast, and the catch returns null.
            if (parent.getContext() instanceof Activity) {
                activity = (Activity) parent.getContext();
            } else if (((ContextWrapper) parent.getContext()).getBaseContext() instanceof Activity) {
                activity = (Activity) ((ContextWrapper) parent.getContext()).getBaseContext();
            }
            return activity;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * show banner view ,perhaps async callback
     *
     * @param parent  show parent
     * @param adapter the adapter instance
     * @param adUnit  the adUnit to show
     * @return this adUnit，or null
     */
    protected abstract AdUnit innerShow(ViewGroup parent, Adapter adapter, AdUnit adUnit);
}
