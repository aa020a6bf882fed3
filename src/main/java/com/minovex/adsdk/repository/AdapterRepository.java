/*
 * Keeps one process-wide registry of ad-platform adapters and their init state. Callers register
 * platforms with addSupportPlatform, then initAdapters creates one adapter per platform by
 * reflection and maps platform to adapter. doInitAdapter starts an adapter's init at most once and
 * records failures that isAdapterInitError reports. Platforms queued with addPreInitAdPlatform are
 * initialized in queue order by preInitAdPlatform, which finds adapters through the map, so
 * initAdapters must run first or the queued platforms are skipped.
 */
package com.minovex.adsdk.repository;

import android.util.Log;

import com.minovex.adsdk.common.Adapter;
import com.minovex.adsdk.common.IInitListener;
import com.minovex.adsdk.common.Platform;
import com.minovex.adsdk.common.util.AdError;
import com.minovex.adsdk.common.util.LogUtil;
import com.minovex.adsdk.core.DataRepository;
import com.minovex.adsdk.core.Stats;
import com.minovex.adsdk.core.config.AdConfigManager;
import com.minovex.adsdk.core.config.parse.AdConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdapterRepository {
    private static final String TAG = "ADSDK.AdapterRepository";

    //能支持的广告平台Set集合
    private final Set<Platform> mSupportPlatformSet = new HashSet<>();
    //已开始初始化的适配器
    private final Set<Adapter> mAdapterInitSet = new HashSet<>();
    //记录初始化失败的适配器
    private final Set<Adapter> mAdapterInitErrorSet = new HashSet<>();
    //需要提前初始化的广告平台
    private List<Platform> mPreInitPlatformList;
    //广告平台对应的适配器
    private final Map<Platform, Adapter> mAdapterMap = new HashMap<>();

    /**
     * Private so the only instance is the one built in Holder; the JVM creates it once, when get()
     * first touches Holder.
     */
    private AdapterRepository() {

    }

    public static AdapterRepository get() {
        return AdapterRepository.Holder.singleton;
    }

    /**
     * Registering the same platform twice has no effect because the backing store is a Set.
     */
    public void addSupportPlatform(Platform platform) {
        mSupportPlatformSet.add(platform);
    }


    /**
     * Returns the live set, not a copy, so a caller that changes it changes what initAdapters will
     * reflect.
     */
    public Set<Platform> getSupportPlatform() {
        return mSupportPlatformSet;
    }

    /**
     * Null when initAdapters has not run yet, or when the platform's adapter class could not be
     * created.
     */
    public Adapter getLoadAdapter(Platform platform) {
        return mAdapterMap.get(platform);
    }

    public void initAdapters() {
        long s = System.currentTimeMillis();
        // The set is a HashSet, so platforms are reflected in hash order, not in the order they
        // were added.
        for (Platform platform : mSupportPlatformSet) {
            Adapter adapter = reflectAdapterInstance(platform);
            // Null here means the adapter class is absent from the build, could not be
            // instantiated, or the platform has no case in reflectAdapterInstance.
            if (adapter == null) {
                Log.e(TAG, "please Check whether the platform is connected: " + platform);
                continue;
            }
            // A second initAdapters call puts new adapter instances in place of the earlier ones
            // for the same platforms.
            mAdapterMap.put(platform, adapter);
        }

        // The size logged is every supported platform, including the ones skipped above for having
        // no adapter.
        LogUtil.i(TAG, "reflect all platform use total  :" + (System.currentTimeMillis() - s)
                + " init over size: " + mSupportPlatformSet.size());

    }


    /**
     * Starts init at most once per adapter, judged by membership in mAdapterInitSet; later calls
     * with the same adapter do nothing, whether the first init succeeded or failed.
     */
    public void doInitAdapter(Adapter adapter) {
        try {
            if (adapter != null) {
                if (!mAdapterInitSet.contains(adapter)) {
                    // Marked as started before init runs, so an init that throws or reports an
                    // error is not retried by a later call.
                    mAdapterInitSet.add(adapter);
                    long s = System.currentTimeMillis();
                    Log.d(TAG, "doInitAdapter : " + adapter.getPlatform());
                    // If no platform config is found and this returns null, reading mAppId below
                    // throws, and the catch records the adapter as failed.
                    AdConfig.PlatformConfig item = DataRepository.get().getPlatformConfig(adapter.getPlatform());
                    adapter.init(AdConfigManager.getInstance().getApplication(), item.mAppId, item.toMap(), new IInitListener() {
                        @Override
                        public void onSuccess() {
                            // A success clears any failure recorded earlier by onError for this
                            // adapter.
                            mAdapterInitErrorSet.remove(adapter);
                        }

                        @Override
                        public void onError(AdError error) {
                            // The numeric error code is turned into a string by concatenation
                            // before it is sent to stats.
                            Stats.statsAdapterInitError(adapter.getPlatform(), error.getCode() + "",
                                    error.getErrorMessageForFirebase());
                            // From here isAdapterInitError returns true for this adapter until a
                            // later onSuccess removes it.
                            mAdapterInitErrorSet.add(adapter);
                        }
                    });
                    // The duration covers only the synchronous init call; the listener callbacks
                    // may arrive later and are not timed.
                    if (LogUtil.isShowLog()) {
                        LogUtil.i(TAG, "adapter init Platform : " + adapter.getPlatform() + "  duration : " + Math.abs(System.currentTimeMillis() - s));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The adapter stays in mAdapterInitSet, so this failure is final unless a later
            // onSuccess clears it.
            mAdapterInitErrorSet.add(adapter);
            LogUtil.w(TAG, "sendAdapter2MainThread() exception = " + e.toString());
        }
    }

    /**
     * False both for adapters that succeeded and for ones whose init has not reported yet.
     */
    public boolean isAdapterInitError(Adapter adapter) {
        return mAdapterInitErrorSet.contains(adapter);
    }

    /**
     * Drains the queue: every platform is removed as it is handled, so a second call only sees
     * platforms queued since the first.
     */
    public void preInitAdPlatform() {
        long s = System.currentTimeMillis();
        // Taken before the loop because the loop empties the list and the final log needs the
        // original count.
        int preInitSize = mPreInitPlatformList != null ? mPreInitPlatformList.size() : 0;
        while (mPreInitPlatformList != null && !mPreInitPlatformList.isEmpty()) {
            // Taking from index 0 keeps first-in first-out order; for example
            // addPreInitAdPlatform(ADMOB, UNITY) then addPreInitAdPlatform(FACEBOOK) inits ADMOB,
            // UNITY, FACEBOOK in that order.
            Platform platform = mPreInitPlatformList.remove(0);
            Adapter adapter = mAdapterMap.get(platform);
            // A platform without an adapter is dropped from the queue with no log and is not tried
            // again.
            if (adapter != null) {
                long s1 = System.currentTimeMillis();
                doInitAdapter(adapter);
                if (LogUtil.isShowLog()) {
                    LogUtil.i(TAG, "preInitPlatform = " + platform.getName() + " cost\uff1a" + Math.abs(System.currentTimeMillis() - s1));
                }
            }
        }

        // The list stays null until addPreInitAdPlatform is first called, so nothing is logged if
        // no platform was ever queued.
        if (LogUtil.isShowLog() && mPreInitPlatformList != null) {
            LogUtil.i(TAG, "preInitPlatform size: " + preInitSize + " cost\uff1a" + Math.abs(System.currentTimeMillis() - s));
        }
    }

    /**
     * The parameters are placed in the specified initialization order
     */
    public void addPreInitAdPlatform(Platform... platforms) {
        // An empty array is rejected the same way as null, both with NullPointerException.
        if (platforms == null || platforms.length == 0) {
            throw new NullPointerException("addPreInitAdPlatform method parameter cannot be empty or null");
        }
        if (mPreInitPlatformList == null) {
            mPreInitPlatformList = new ArrayList<>();
        }
        // Duplicates are kept in the queue; the second init of the same adapter is then a no-op in
        // doInitAdapter.
        List<Platform> platformList = new ArrayList<>(Arrays.asList(platforms));
        mPreInitPlatformList.addAll(platformList);
    }

    /**
     * Catching Throwable turns a missing class, a failed constructor and a failed cast all into a
     * null result instead of an exception.
     */
    private Adapter reflectAdapterInstance(Platform platform) {
        Adapter adapter = null;
        try {
            switch (platform) {
                case FACEBOOK:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.facebook.FacebookAdapter").newInstance();
                    break;
                case ADMOB:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.admob.AdmobAdapter").newInstance();
                    break;
                case ADMOBMEDIATION:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.admobmediation.AdmobMediationAdapter").newInstance();
                    break;
                case UNITY:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.unity.UnityAdapter").newInstance();
                    break;
                case MOPUB:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.mopub.MopubAdapter").newInstance();
                    break;
                case APPLOVIN:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.applovin.ApplovinAdapter").newInstance();
                    break;
                case IRONSOURCE:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.ironsource.IronsourceAdapter").newInstance();
                    break;
                case BUAD:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.buad.BuadAdapter").newInstance();
                    break;
                case PANGLE:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.pangle.PangleAdapter").newInstance();
                    break;
                case GDTAD:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.gdtad.GdtadAdapter").newInstance();
                    break;
                case VUNGLE:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.vungle.VungleAdapter").newInstance();
                    break;
                case SMAATO:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.smaato.SmaatoAdapter").newInstance();
                    break;
                case CRITEO:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.criteo.CriteoAdapter").newInstance();
                    break;
                case CHARTBOOST:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.chartboost.ChartboostAdapter").newInstance();
                    break;
                case FYBER:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.fyber.FyberAdapter").newInstance();
                    break;
                case INMOBI:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.inmobi.InmobiAdapter").newInstance();
                    break;
                case AMAZON:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.amazon.AmazonAdapter").newInstance();
                    break;
                case MINTEGRAL:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.mintegral.MintegralAdapter").newInstance();
                    break;
                case TAPJOY:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.tapjoy.TapjoyAdapter").newInstance();
                    break;
                case YANDEX:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.yandex.YandexAdapter").newInstance();
                    break;
                case SIGMOB:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.sigmob.SigmobAdapter").newInstance();
                    break;
                case KUAISHOU:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.kuaishou.KuaiShouAdapter").newInstance();
                    break;
                case PUBMATIC:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.pubmatic.PubmaticAdapter").newInstance();
                    break;
                case LEARNINGS:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.learnings.LearningsAdapter").newInstance();
                    break;
                case BIDMACHINE:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.bidmachine.BidMachineAdapter").newInstance();
                    break;
                case OPPO:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.oppo.OppoAdapter").newInstance();
                    break;
                case MAIO:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.maio.MaioAdapter").newInstance();
                    break;
                case TOPON:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.topon.ToponAdapter").newInstance();
                    break;
                case NEND:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.nend.NendAdapter").newInstance();
                    break;
                case ABUAD:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.abuad.ABuadAdapter").newInstance();
                    break;
                case APS:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.aps.ApsAdapter").newInstance();
                    break;
                case MYTARGET:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.mytarget.MyTargetAdapter").newInstance();
                    break;
                case DISPLAYIO:
                    adapter = (Adapter) Class.forName("com.minovex.adsdk.mediation.displayio.DisplayIoAdapter").newInstance();
                    break;
                // Any platform without a case here yields null, and initAdapters then logs it as
                // not connected.
                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return adapter;
    }


    /**
     * Holds the singleton so it is created only when get() is first called.
     */
    private static class Holder {
        private static final AdapterRepository singleton = new AdapterRepository();
    }
}
