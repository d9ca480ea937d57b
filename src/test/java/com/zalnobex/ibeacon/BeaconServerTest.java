/*
 * Checks that BeaconServer turns a region given as Unity's JSON into an advertisement on the
 * shadow advertiser. An iBeacon region is sent as manufacturer data, and Eddystone UID and URL
 * regions as service data under the Eddystone UUID; transmit(false) withdraws the request. Regions
 * with broken identifiers, an unknown type or cut-off JSON make Init return false.
 */
package com.zalnobex.ibeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

@RunWith(RobolectricTestRunner.class)
public class BeaconServerTest {
    /**
     * The service UUID under which serviceData reads the Eddystone frames.
     */
    private static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");

    private ShadowBluetoothLeAdvertiser advertiser;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Reports a BLE-capable device to the shadow package manager before any server is made.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
    }

    /**
     * Builds the JSON Unity sends for a region; more is spliced in raw after the UUID, so it must
     * begin with a comma.
     */
    static String region(int type, String uuid, String more, int txPower) {
        return "{\"_regionName\":\"r\",\"_txPower\":" + txPower + ",\"_beacon\":{\"_type\":" + type
                + ",\"_UUID\":\"" + uuid + "\"" + more + "}}";
    }

    @Test
    public void transmitsAnIBeaconWithTheRegionsIdentifiersAndDefaultPower() {
        BeaconServer server = new BeaconServer();
        assertTrue(server.checkTransmissionSupported(false));
        assertTrue(server.Init(region(1, "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6", ",\"_major\":1,\"_minor\":258", 0), false));

        server.transmit(true);
        // Idling the main looper delivers the start request before the requests are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        byte[] bytes = advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x004C);
        assertArrayEquals(new byte[]{0x02, 0x15, 0x2f, 0x23, 0x44, 0x54, (byte) 0xcf, 0x6d, 0x4a, 0x0f, (byte) 0xad,
                (byte) 0xf2, (byte) 0xf4, (byte) 0x91, 0x1b, (byte) 0xa9, (byte) 0xff, (byte) 0xa6, 0, 1, 1, 2, -59}, bytes);

        server.transmit(false);
        // Withdrawing drops the count straight back to zero, with no idle needed.
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void transmitsEddystoneUidAndUrlFrames() {
        BeaconServer server = new BeaconServer();
        assertTrue(server.Init(region(2, "0x00112233445566778899", ",\"_instance\":\"0xaabbccddeeff\"", -20), false));
        server.transmit(true);
        assertArrayEquals(new byte[]{0x00, -20, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99,
                (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff}, serviceData());
        server.transmit(false);

        // Init on the same server replaces the UID region with a URL region, after the previous
        // transmission was stopped.
        assertTrue(server.Init(region(3, "https://www.example.com/", "", -20), false));
        server.transmit(true);
        assertArrayEquals(new byte[]{0x10, -20, 0x01, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x00}, serviceData());
    }

    /**
     * Reads only the last advertisement, so each check must follow the transmit it is about.
     */
    private byte[] serviceData() {
        AdvertiseData data = advertiser.getLastAdvertisingData();
        return data.getServiceData().get(EDDYSTONE);
    }

    @Test
    public void refusesBrokenRegions() {
        BeaconServer server = new BeaconServer();
        String uuid = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
        // Each broken region makes Init answer false instead of throwing: major 0, minor 0, a bad
        // UUID, an empty instance, text that is not a URL, type 9, and JSON cut off mid-object.
        assertFalse(server.Init(region(1, uuid, ",\"_major\":0,\"_minor\":2", -59), true));
        assertFalse(server.Init(region(1, uuid, ",\"_major\":1,\"_minor\":0", -59), true));
        assertFalse(server.Init(region(1, "not-a-uuid", ",\"_major\":1,\"_minor\":2", -59), true));
        assertFalse(server.Init(region(2, "0x00112233445566778899", ",\"_instance\":\"\"", -59), true));
        assertFalse(server.Init(region(3, "no url", "", -59), true));
        assertFalse(server.Init(region(9, uuid, "", -59), true));
        assertFalse(server.Init("{\"_regionName\":", true));
    }
}
