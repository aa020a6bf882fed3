/*
 * Headless fragment that receives the result of an activity it started. It hands the result once
 * to the callback the adapter set, then removes itself from its activity.
 */
package com.cyrafen.signinaar;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

/**
 * 空 Fragment，用来解决用异步调用共享 Activity 时，基类的 onActivityResult 无法响应的问题
 */
public class AsyncActivityEmptyFragment extends Fragment {
    Callback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the callback field across a configuration change of the
        // host while the started activity is on screen.
        setRetainInstance(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, data);
            // Cleared so one result reaches the callback only once.
            callback = null;
        }
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Once this removal runs, a later adapter lookup finds nothing and adds a fresh fragment.
        transaction.remove(this);
        transaction.commitAllowingStateLoss();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

}
