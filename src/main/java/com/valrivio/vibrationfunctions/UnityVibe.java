package com.valrivio.vibrationfunctions;

import android.content.Context;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

/**
 * Static helpers called from Unity, each acting on UnityPlayer.currentActivity, which must be set
 * before any call.
 */
public class UnityVibe {

    // 这里的调用都要加public，否则Unity中无法调用

    public static void Vibe(int second) {
        Vibrator vibrator = (Vibrator)UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // The argument is passed on as milliseconds despite its name.
        vibrator.vibrate(second);
    }

    public static void Vibe(long[] pattern,int second) {
        Vibrator vibrator = (Vibrator)UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrator reads the second argument as a repeat index into the pattern; -1 plays it once.
        vibrator.vibrate(pattern,second);
    }

    public static void VibeStop() {
        Vibrator vibrator = (Vibrator)UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.cancel();
    }

    public static void Toast(String msg,int second) {
        Context context = UnityPlayer.currentActivity;
        // Toast reads the duration argument as LENGTH_SHORT or LENGTH_LONG, not as seconds.
        Toast toast = Toast.makeText(context, msg, second);
        toast.show();
    }

    public static void Toast(String msg,String side,int second) {
        Toast toast = Toast.makeText(UnityPlayer.currentActivity, msg, second);
        // Any side other than these four exact uppercase strings keeps the default position; a
        // null side throws.
        switch (side) {
            case "TOP":
                toast.setGravity(Gravity.TOP, 0, 0);;
                break;
            case "LEFT":
                toast.setGravity(Gravity.LEFT, 0, 0);;
                break;
            case "RIGHT":
                toast.setGravity(Gravity.RIGHT, 0, 0);;
                break;
            case "BOTTOM":
                toast.setGravity(Gravity.BOTTOM, 0, 0);;
                break;
        }
        toast.show();
    }

    public static void ToastMiddle(String msg,int second) {
        Context context = UnityPlayer.currentActivity;
        Toast toast = Toast.makeText(context, msg, second);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
