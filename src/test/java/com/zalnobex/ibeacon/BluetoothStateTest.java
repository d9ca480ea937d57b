/*
 * Checks on Robolectric that BluetoothState turns adapter state broadcasts into Unity messages,
 * answers feature, availability and on/off queries from the emulated device, and starts the
 * system's enable request when asked to enable Bluetooth. Unity messages are read back from the
 * log, where UnityPlayer.UnitySendMessage writes each one as "object.method message".
 */
package com.zalnobex.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BluetoothStateTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // currentActivity is a static field, so each test points it at its own fresh activity.
        UnityPlayer.currentActivity = activity;
    }

    /** The messages that reached Unity, as the Unity stand-in logs them. */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage"))
            messages.add(item.msg);
        return messages;
    }

    @Test
    public void reportsAdapterChangesAndAnswersFromTheDevice() {
        BluetoothState state = new BluetoothState();
        state.Init(false);
        int[] states = {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON,
                BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.ERROR};
        for (int adapterState : states)
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, adapterState));
        // Broadcasts are delivered on the main looper, so it must run before the log is read;
        // without this step the message list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // OFF, ON, TURNING_OFF and TURNING_ON are expected as 4, 5, 6 and 7, in the order they
        // were sent, and ERROR sends nothing, so five broadcasts give four messages.
        assertEquals(List.of("BeaconReceiver.ReportBluetoothStateChange 4", "BeaconReceiver.ReportBluetoothStateChange 5",
                "BeaconReceiver.ReportBluetoothStateChange 6", "BeaconReceiver.ReportBluetoothStateChange 7"), unityMessages());

        // The emulated package manager starts without the BLE feature, and the same state object
        // sees the change straight away, so the answer must be read from the device at each call
        // rather than fixed at Init.
        assertFalse(state.IsBLEFeatured());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(state.IsBLEFeatured());
        assertTrue(state.IsBluetoothAvailable());
        // Toggling the emulated default adapter flips IsBluetoothTurnedOn both ways.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(state.IsBluetoothTurnedOn());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(state.IsBluetoothTurnedOn());

        state.EnableBluetooth();
        // The enable request is expected as a started activity whose action is
        // ACTION_REQUEST_ENABLE.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
