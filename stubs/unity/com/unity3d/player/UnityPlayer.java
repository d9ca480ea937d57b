/*
 * Stand-in for Unity's UnityPlayer, the host that loads these plug-ins: Unity sets currentActivity,
 * and UnitySendMessage only writes the call to the log under the tag "UnitySendMessage", where a run
 * reads it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnitySendMessage", gameObject + "." + methodName + " " + message);
    }
}
