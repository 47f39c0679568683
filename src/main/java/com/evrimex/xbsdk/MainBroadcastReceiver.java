package com.evrimex.xbsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

/**
 * 存储状态广播的接收者，把存储状态告诉 Unity
 */
public class MainBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The storage state is the broadcast's action, sent like AndroidCallUnity does.
        UnityPlayer.UnitySendMessage("Launcher", "UnityMethod", intent.getAction());
    }
}
