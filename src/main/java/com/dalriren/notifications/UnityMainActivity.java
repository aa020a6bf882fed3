/*
 * A cold start and a new intent to a running instance both go through onLaunchIntent, so a
 * notification opened either way reaches UnityAPI.onNotification with the intent's extras.
 */
package com.dalriren.notifications;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: Unity's activity. It keeps UnityAPI.IsUnityActivityForeground up to date
 * and hands the extras of an intent opened from a notification to UnityAPI.onNotification.
 */
public class UnityMainActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLaunchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onLaunchIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True only between onResume and onPause, so the flag tracks whether this activity is in
        // front.
        UnityAPI.IsUnityActivityForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        UnityAPI.IsUnityActivityForeground = false;
    }

    private static void onLaunchIntent(Intent intent) {
        // Intents without the PushAlarmReceiver.LaunchIntent flag, such as a plain launcher start,
        // are ignored.
        if (intent != null && intent.getBooleanExtra(PushAlarmReceiver.LaunchIntent, false)) {
            UnityAPI.onNotification(intent.getExtras());
        }
    }
}
