/*
 * Finds or attaches a headless fragment to an activity under one fixed tag, so a sign-in flow can
 * start an activity for result from it and get the result through a callback. A call reuses a
 * fragment still attached under that tag and swaps in the new callback.
 */
package com.cyrafen.signinaar;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * 使用空 Fragment 实现的 Activity 适配器
 */
public class AsyncActivityAdapter {

    /**
     * Lookup and add both use this one tag, so a new fragment is added only when none is found
     * under it.
     */
    private static String FragmentTag = "AsyncActivityAdapter";

    /**
     * 获取 Activity 对应的 Fragment
     *
     * @param callback 每次调用都可以更新 Callback 回调
     */
    public AsyncActivityEmptyFragment getFragment(Activity activity, AsyncActivityEmptyFragment.Callback callback) {
        AsyncActivityEmptyFragment fragment = findFragment(activity);
        // 不存在 fragment，则新建一个
        if (fragment == null) {
            fragment = new AsyncActivityEmptyFragment();
            FragmentManager fm = activity.getFragmentManager();
            fm.beginTransaction()
                    .add(fragment, FragmentTag)
                    .commitAllowingStateLoss();
            // Running the pending add at once makes the fragment attached before the caller starts
            // an activity from it.
            fm.executePendingTransactions();
        }
        // A null callback keeps whatever callback the fragment already holds.
        if (fragment != null && callback != null) {
            fragment.setCallback(callback);
        }
        return fragment;
    }

    private AsyncActivityEmptyFragment findFragment(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        return (AsyncActivityEmptyFragment) fm.findFragmentByTag(FragmentTag);
    }
}
