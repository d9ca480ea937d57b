/*
 * Runs BeaconService against the beacon library's real manager and parsers under Robolectric,
 * feeding raw advertisements through the registered parsers and calling the ranging notifiers by
 * hand in place of a scan. The tests check the RangeBeacons message Unity gets for iBeacon and
 * Eddystone UID beacons, and the distance bounds of each range class. They also check the
 * location-permission request made before scanning, the skipping of broken regions, and that
 * stopping and scanning again reports each beacon once. Every test starts from a fresh manager and
 * the default distance calculator, with its own activity in UnityPlayer.currentActivity.
 */
package com.zalnobex.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {
    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /**
     * The server refuses a major or minor of 0, yet this scanning region with both at 0 is ranged
     * and matches a beacon reported with major 1 and minor 2.
     */
    private static final String IBEACON_REGION = BeaconServerTest.region(1, UUID, ",\"_major\":0,\"_minor\":0", 0);
    private static final String UID_REGION = BeaconServerTest.region(2, "0x00112233445566778899", ",\"_instance\":\"0xaabbccddeeff\"", 0);

    private Activity activity;

    @Before
    public void setUp() {
        // The library keeps its manager and distance calculator in statics, which outlive a test's application.
        ReflectionHelpers.setStaticField(BeaconManager.class, "sInstance", null);
        Beacon.setDistanceCalculator(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * Grants location before Scan so ranging starts at once; Arrays.toString joins the regions as
     * "[a, b]", which is a JSON array because each region is a JSON object.
     */
    private BeaconService scanning(String... regions) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BeaconService service = new BeaconService();
        service.Init(Arrays.toString(regions), 0, false);
        service.Scan();
        return service;
    }

    private static BeaconManager manager() {
        // Answers the same singleton the service uses, so its regions and notifiers reflect what
        // Scan set up.
        return BeaconManager.getInstanceForApplication(UnityPlayer.currentActivity);
    }

    /** A beacon as the radio would hand it to the library: raw advertisement bytes read by the registered parsers. */
    private static Beacon seen(int rssi, int... advertisement) {
        byte[] bytes = new byte[advertisement.length];
        // The cast keeps the low eight bits, so values such as 0xcf can be written as plain ints.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) advertisement[i];
        for (BeaconParser parser : manager().getBeaconParsers()) {
            Beacon beacon = parser.fromScanData(bytes, rssi, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
            if (beacon != null)
                return beacon;
        }
        return null;
    }

    private static Beacon iBeacon(int rssi) {
        return seen(rssi, 0x02, 0x01, 0x06, 0x1a, 0xff, 0x4c, 0x00, 0x02, 0x15, 0x2f, 0x23, 0x44, 0x54, 0xcf, 0x6d, 0x4a, 0x0f,
                0xad, 0xf2, 0xf4, 0x91, 0x1b, 0xa9, 0xff, 0xa6, 0x00, 0x01, 0x00, 0x02, 0xc5);
    }

    /** Hands the beacons to every ranging notifier, as one pass of the scanner does; returns Unity's last message. */
    private static String rangingPass(List<Beacon> beacons) {
        // Every notifier is told of the first ranged region, whichever region the beacons belong
        // to.
        Region region = manager().getRangedRegions().iterator().next();
        manager().getRangingNotifiers().forEach(notifier -> notifier.didRangeBeaconsInRegion(beacons, region));
        List<String> messages = BluetoothStateTest.unityMessages();
        // Only the newest message is returned; earlier ones stay in the log.
        return messages.get(messages.size() - 1);
    }

    @Test
    public void rangesTheRegionsAndSendsTheBeaconsSeen() throws Exception {
        BeaconService service = scanning(IBEACON_REGION, UID_REGION);
        assertEquals(2, manager().getRangedRegions().size());

        Beacon uid = seen(-90, 0x03, 0x03, 0xaa, 0xfe, 0x17, 0x16, 0xaa, 0xfe, 0x00, 0xeb, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55,
                0x66, 0x77, 0x88, 0x99, 0xaa, 0xbb, 0xcc, 0xdd, 0xee, 0xff, 0x00, 0x00);
        Beacon tlm = seen(-70, 0x03, 0x03, 0xaa, 0xfe, 0x11, 0x16, 0xaa, 0xfe, 0x20, 0x00, 0x0b, 0xb8, 0x14, 0x00,
                0x00, 0x00, 0x00, 0x05, 0x00, 0x00, 0x00, 0x64);
        // The telemetry beacon's data fields ride on the UID beacon as extra fields and come back
        // to Unity as _rawTelemetry.
        uid.setExtraDataFields(tlm.getDataFields());
        String message = rangingPass(Arrays.asList(iBeacon(-59), uid));

        // The message is the receiver and method, a space, then a JSON array with one object per
        // beacon in the order handed in.
        assertEquals("BeaconReceiver.RangeBeacons", message.substring(0, message.indexOf(' ')));
        JSONArray beacons = new JSONArray(message.substring(message.indexOf(' ') + 1));
        JSONObject first = beacons.getJSONObject(0);
        assertEquals(1, first.getInt("_type"));
        assertEquals(UUID, first.getString("_UUID"));
        assertEquals("1", first.getString("_major"));
        assertEquals("2", first.getString("_minor"));
        assertEquals(-59, first.getInt("_rssi"));
        // For this iBeacon the strength equals its rssi of -59, while the UID beacon's strength
        // below is -62 though its rssi is -90.
        assertEquals(-59, first.getInt("_strength"));
        assertEquals(0.97085, first.getDouble("_accuracy"), 1e-5);
        assertEquals(BeaconRange.IMMEDIATE.ordinal(), first.getInt("_range"));
        JSONObject second = beacons.getJSONObject(1);
        assertEquals(2, second.getInt("_type"));
        assertEquals("0x00112233445566778899", second.getString("_UUID"));
        assertEquals("0xaabbccddeeff", second.getString("_instance"));
        assertEquals(-62, second.getInt("_strength"));
        assertEquals(BeaconRange.FAR.ordinal(), second.getInt("_range"));
        assertEquals("0x20000bb814000000000500000064", second.getString("_rawTelemetry"));

        service.Stop();
        assertEquals(0, manager().getRangedRegions().size());
    }

    @Test
    public void asksForLocationFirstAndScansOnlyWhenGranted() {
        BeaconService service = new BeaconService();
        service.Init(Arrays.toString(new String[]{IBEACON_REGION}), 0, false);
        String[] permission = {Manifest.permission.ACCESS_COARSE_LOCATION};
        // Runs the same request twice on one service, first denied and then granted.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            service.Scan();
            // Idling commits the fragment the service adds and starts the permission request it
            // makes.
            shadowOf(Looper.getMainLooper()).idle();
            Intent request = shadowOf(activity).getNextStartedActivity();
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
            assertEquals(Arrays.asList(permission), Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
            assertEquals(0, manager().getRangedRegions().size());

            Fragment fragment = activity.getFragmentManager().getFragments().get(0);
            // The result goes to the fragment that made the request, with request code 1.
            fragment.onRequestPermissionsResult(1, permission, new int[]{result});
            shadowOf(Looper.getMainLooper()).idle();
            // The fragment is gone once the answer is in, whether it was denied or granted.
            assertEquals(0, activity.getFragmentManager().getFragments().size());
        }
        // Over both rounds Unity hears exactly one message, a Bluetooth state report, and ranging
        // starts only after the grant.
        assertEquals(Arrays.asList("BeaconReceiver.ReportBluetoothStateChange 3"), BluetoothStateTest.unityMessages());
        assertEquals(1, manager().getRangedRegions().size());
    }

    @Test
    public void rangeClassesAtTheirBounds() throws Exception {
        // Distance in metres is the rssi over -10 here, so each beacon lands on a bound.
        Beacon.setDistanceCalculator((txPower, rssi) -> rssi / -10.0);
        scanning(IBEACON_REGION);
        // With distance at rssi over -10 these give 0, 0.5, 1, 3 and 3.1 m: 0 m is UNKNOWN, 0.5 m
        // IMMEDIATE, both 1 m and 3 m NEAR, and 3.1 m FAR.
        int[] rssis = {0, -5, -10, -30, -31};
        BeaconRange[] ranges = {BeaconRange.UNKNOWN, BeaconRange.IMMEDIATE, BeaconRange.NEAR, BeaconRange.NEAR, BeaconRange.FAR};
        Beacon[] beacons = new Beacon[rssis.length];
        for (int i = 0; i < rssis.length; i++)
            beacons[i] = iBeacon(rssis[i]);
        String message = rangingPass(Arrays.asList(beacons));
        JSONArray seen = new JSONArray(message.substring(message.indexOf(' ') + 1));
        for (int i = 0; i < rssis.length; i++)
            assertEquals("rssi " + rssis[i], ranges[i].ordinal(), seen.getJSONObject(i).getInt("_range"));
    }

    @Test
    public void skipsABrokenRegionAndKeepsTheOthers() {
        // The bad UUID and the non-URL text are each skipped, while the valid region between them
        // is still ranged.
        scanning(BeaconServerTest.region(1, "not-a-uuid", ",\"_major\":1,\"_minor\":2", 0), IBEACON_REGION,
                BeaconServerTest.region(3, "no url", "", 0));
        assertEquals(1, manager().getRangedRegions().size());
        // The iBeacon parser is still registered, so the known advertisement is read.
        assertNotNull(iBeacon(-59));
    }

    @Test
    public void stopAndScanAgainReportEachBeaconOnce() {
        BeaconService service = scanning(IBEACON_REGION);
        service.Stop();
        service.Scan();
        // Scanning again after Stop leaves one notifier, so a single pass sends a single message.
        assertEquals(1, manager().getRangingNotifiers().size());
        rangingPass(Arrays.asList(iBeacon(-59)));
        assertEquals(1, BluetoothStateTest.unityMessages().size());
    }
}
