package com.dalriren.notifications;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: Unity's activity.
 */
public class UnityMainActivity extends UnityPlayerActivity {
}
