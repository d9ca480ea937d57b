/*
 * Drives UnityVibe's static calls and checks their effect through Robolectric's vibrator and toast
 * shadows: a timed buzz, a pattern with its repeat index, cancelling, and toasts placed by the
 * side name given.
 */
package com.valrivio.vibrationfunctions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class UnityVibeTest {
    private ShadowVibrator vibrator;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadow belongs to the vibrator of the activity stored in UnityPlayer.currentActivity
        // just before.
        vibrator = shadowOf((Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @Test
    public void vibratesForTimeAndPatternAndStops() {
        UnityVibe.Vibe(300);
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());

        // A repeat of -1 means the pattern plays once, as Android's Vibrator defines it.
        UnityVibe.Vibe(new long[]{0, 100, 50, 200}, -1);
        assertArrayEquals(new long[]{0, 100, 50, 200}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());

        // After the stop, the shadow records the vibration as cancelled.
        UnityVibe.VibeStop();
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void toastShowsTextAtDefaultPlaceAndCentred() {
        UnityVibe.Toast("hello", Toast.LENGTH_LONG);
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        UnityVibe.ToastMiddle("middle", Toast.LENGTH_SHORT);
        assertEquals("middle", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void toastGoesToTheSideGivenOrKeepsTheDefault() {
        // The default gravity is read from a plain toast, so the test does not depend on the
        // platform's value.
        int defaultGravity = Toast.makeText(UnityPlayer.currentActivity, "", Toast.LENGTH_SHORT).getGravity();
        // "top" in lower case gets the default gravity, so side names match only in upper case.
        String[] sides = {"TOP", "LEFT", "RIGHT", "BOTTOM", "top"};
        int[] gravities = {Gravity.TOP, Gravity.LEFT, Gravity.RIGHT, Gravity.BOTTOM, defaultGravity};
        for (int i = 0; i < sides.length; i++) {
            UnityVibe.Toast(sides[i], sides[i], Toast.LENGTH_SHORT);
            assertEquals(sides[i], ShadowToast.getTextOfLatestToast());
            // The side name is the failure message, so a failing case names itself.
            assertEquals(sides[i], gravities[i], ShadowToast.getLatestToast().getGravity());
        }
    }
}
