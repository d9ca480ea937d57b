/*
 * Static helpers for Unity scripts. Each one takes UnityPlayer.currentActivity at the moment of
 * the call and uses it to drive the Android vibrator service or to show a Toast.
 */
package com.valrivio.vibrationfunctions;

import android.content.Context;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class UnityVibe {

    // 这里的调用都要加public，否则Unity中无法调用

    public static void Vibe(int milliseconds) {
        // The vibrator service is looked up again on every call, so no Vibrator is kept between
        // calls.
        Vibrator vibrator = (Vibrator)UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    public static void Vibe(long[] pattern,int repeat) {
        Vibrator vibrator = (Vibrator)UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator reads repeat as an index into the pattern to repeat from; -1 plays it once.
        vibrator.vibrate(pattern,repeat);
    }

    public static void VibeStop() {
        Vibrator vibrator = (Vibrator)UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Cancels whatever vibration the service is playing, including a pattern started with a
        // repeat index.
        vibrator.cancel();
    }

    public static void Toast(String msg,int duration) {
        Context context = UnityPlayer.currentActivity;
        // Toast reads duration as LENGTH_SHORT or LENGTH_LONG, not as seconds.
        Toast toast = Toast.makeText(context, msg, duration);
        toast.show();
    }

    public static void Toast(String msg,String side,int duration) {
        // Both the side and the duration are read only when the call is made.
        Toast toast = Toast.makeText(UnityPlayer.currentActivity, msg, duration);
        // Only the exact upper-case strings TOP, LEFT, RIGHT and BOTTOM move the toast; any other
        // string, such as "top", keeps the default placement, and a null side throws
        // NullPointerException from the string switch.
        switch (side) {
            case "TOP":
                toast.setGravity(Gravity.TOP, 0, 0);
                break;
            case "LEFT":
                toast.setGravity(Gravity.LEFT, 0, 0);
                break;
            case "RIGHT":
                toast.setGravity(Gravity.RIGHT, 0, 0);
                break;
            case "BOTTOM":
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                break;
        }
        toast.show();
    }

    public static void ToastMiddle(String msg,int duration) {
        Context context = UnityPlayer.currentActivity;
        Toast toast = Toast.makeText(context, msg, duration);
        // Centers the toast with zero x and y offsets.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
