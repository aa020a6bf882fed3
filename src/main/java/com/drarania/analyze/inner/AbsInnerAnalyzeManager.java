/*
 * Fans app crash and lifecycle callbacks out to a list of InnerEvent objects that a subclass fills
 * once during construction. init registers this object with the crash handler and the lifecycle
 * manager, and each callback then walks the list in insertion order. A session id taken from the
 * clock is shared with the events and renewed in onBackMoreThanTimeToForeground.
 */
package com.drarania.analyze.inner;

import android.app.Application;

import com.drarania.analyze.event.InnerEvent;
import com.drarania.analyze.inner.opportunity.AnalyzeCrashHandler;
import com.drarania.analyze.inner.opportunity.AnalyzeLifeCycleManager;
import com.drarania.analyze.inner.opportunity.IInnerEventOpportunity;

import java.util.ArrayList;
import java.util.List;

/**
 * 内部埋点管理者需要继承的基类
 */
abstract class AbsInnerAnalyzeManager implements IInnerEventOpportunity {
    /**
     * Guards init so repeated calls do not register the listeners again; it is set only after all
     * three registration calls have run.
     */
    private volatile boolean isInit;

    /**
     * Session id in epoch milliseconds, first read when the manager is built and handed to
     * generateInnerEvents.
     */
    private long mSesId = System.currentTimeMillis();

    /**
     * Filled by generateInnerEvents during construction; every callback below loops over it in the
     * order the events were added.
     */
    private final List<InnerEvent> mInnerEventList = new ArrayList<>();

    /**
     * Runs before any subclass field initializers, so generateInnerEvents must not rely on subclass
     * fields. This class's own list and session id are already set here.
     */
    public AbsInnerAnalyzeManager() {
        // 生成内部监听事件
        generateInnerEvents(mSesId, mInnerEventList);
    }

    /**
     * 内部初始化
     *
     * @param app 应用
     */
    public void init(Application app) {
        // A second init returns here, leaving the earlier registrations as they are.
        if (isInit) {
            return;
        }

        // 注册崩溃和生命周期监听
        AnalyzeCrashHandler.getInstance().setAppCrashListener(this);
        AnalyzeLifeCycleManager.getInstance().setAppLifeListener(this);
        AnalyzeLifeCycleManager.getInstance().observeActivityLifeCycle(app);
        isInit = true;
    }

    @Override
    public void onCrashHappened() {
        for (InnerEvent innerEvent : mInnerEventList) {
            innerEvent.onCrashHappened();
        }
    }

    @Override
    public void onColdStartToForeground() {
        for (InnerEvent innerEvent : mInnerEventList) {
            innerEvent.onColdStartToForeground();
        }
    }

    @Override
    public void onBackToForeground() {
        for (InnerEvent innerEvent : mInnerEventList) {
            innerEvent.onBackToForeground();
        }
    }

    @Override
    public void onBackMoreThanTimeToForeground() {
        // 更新sessionId
        long sesId = System.currentTimeMillis();
        // A fresh clock reading becomes the new session id, stored here and then pushed into every
        // event before it is notified, so events sent from this callback carry the new id rather
        // than the one from construction.
        updateSesId(sesId);

        for (InnerEvent innerEvent : mInnerEventList) {
            innerEvent.setSesId(sesId);
            innerEvent.onBackMoreThanTimeToForeground();
        }

    }

    @Override
    public void onForegroundMoreThanTime() {
        for (InnerEvent innerEvent : mInnerEventList) {
            innerEvent.onForegroundMoreThanTime();
        }
    }

    @Override
    public void onBackground() {
        for (InnerEvent innerEvent : mInnerEventList) {
            innerEvent.onBackground();
        }
    }

    protected long getSesId() {
        return mSesId;
    }

    protected void updateSesId(long sesId) {
        mSesId = sesId;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter which events receive
     * callbacks.
     */
    protected List<InnerEvent> getInnerEventList() {
        return mInnerEventList;
    }

    /**
     * 产生需要触发的事件，用于内部处理
     *
     * @param sesId          会话id
     * @param innerEventList 事件列表
     */
    abstract void generateInnerEvents(long sesId, List<InnerEvent> innerEventList);
}
