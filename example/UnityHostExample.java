/*
 * Plays Unity's part for each plug-in, as a game would call it, and prints what each call answers and
 * the messages that reach Unity. Where the device must be told something, Robolectric's shadows are told.
 * Run: mvn -B test -Dtest=UnityHostExample
 */

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Toast;

import cn.garretix.CADTarget;
import cn.garretix.CADTracker;
import cn.garretix.CallbackScheduler;

import com.unity3d.player.UnityPlayer;
import com.valrivio.vibrationfunctions.UnityVibe;
import com.zalnobex.ibeacon.BeaconServer;
import com.zalnobex.ibeacon.BluetoothState;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import qualetec.universalmediaplayer.core.MediaPlayerBase;
import qualetec.universalmediaplayer.core.UniversalMediaPlayer;
import qualetec.universalmediaplayer.nativeplayer.MediaPlayerNative;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String REGION = "{\"_regionName\":\"Lobby\",\"_txPower\":0,\"_beacon\":{\"_type\":1,"
            + "\"_UUID\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"_major\":1,\"_minor\":2}}";
    private static final byte[] IBEACON_ON_AIR = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15, 0x2f, 0x23,
            0x44, 0x54, (byte) 0xcf, 0x6d, 0x4a, 0x0f, (byte) 0xad, (byte) 0xf2, (byte) 0xf4, (byte) 0x91, 0x1b, (byte) 0xa9,
            (byte) 0xff, (byte) 0xa6, 0x00, 0x01, 0x00, 0x02, (byte) 0xc5};

    /**
     * Counts the UnitySendMessage log entries already printed, so each showUnityMessages call
     * prints only the ones that arrived since the previous call.
     */
    private int messagesShown;

    @Test
    public void playUnitysPart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-ins reach the activity through UnityPlayer.currentActivity, so it must be set
        // before any plug-in call.
        UnityPlayer.currentActivity = activity;
        // Reports a BLE-capable device to the shadow package manager, so the beacon plug-ins below
        // run on a device with BLE.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Granting coarse location up front lets Scan start ranging at once instead of first
        // asking for the permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        UnityVibe.Vibe(200);
        UnityVibe.Toast("Hello from Unity", "TOP", Toast.LENGTH_SHORT);
        // Both results are read back from Robolectric's shadows, not from the plug-in.
        System.out.println("vibrating: " + shadowOf(activity.getSystemService(android.os.Vibrator.class)).isVibrating()
                + ", toast: " + ShadowToast.getTextOfLatestToast());

        BluetoothState state = new BluetoothState();
        state.Init(true);
        System.out.println("IsBLEFeatured: " + state.IsBLEFeatured() + ", IsBluetoothTurnedOn: " + state.IsBluetoothTurnedOn());
        // Plays the system turning Bluetooth off; idling the main looper then delivers the
        // broadcast before the messages are printed.
        activity.sendBroadcast(new android.content.Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        showUnityMessages();

        BeaconServer server = new BeaconServer();
        System.out.println("BeaconServer.Init: " + server.Init(REGION, true));
        // transmit(true) asks the shadow advertiser to start, and the looper is idled before the
        // requests are counted; transmit(false) withdraws the request again.
        server.transmit(true);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("advertising: " + shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        server.transmit(false);

        // Unity makes the scanner by its class name.
        Class<?> scannerClass = Class.forName("com.zalnobex.ibeacon.BeaconService");
        // The constructor is made accessible before use, since the class is only found by name at
        // run time.
        Object scanner = callable(scannerClass.getDeclaredConstructor()).newInstance();
        // Init takes a JSON array of regions, so the single region is wrapped in brackets.
        call(scanner, "Init", "[" + REGION + "]", 0, true);
        call(scanner, "Scan");
        // getInstanceForApplication answers the same manager the scanner set up, so its ranged
        // regions and notifiers can be read here.
        BeaconManager manager = BeaconManager.getInstanceForApplication(activity);
        System.out.println("ranging: " + manager.getRangedRegions());
        Beacon seen = null;
        // Each parser is tried in turn until one reads the advertisement; the rest are skipped
        // once seen is set.
        for (BeaconParser parser : manager.getBeaconParsers())
            if (seen == null)
                seen = parser.fromScanData(IBEACON_ON_AIR, -61, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        // Only one region was given to Init, so the first ranged region is the one to report
        // against.
        Region region = manager.getRangedRegions().iterator().next();
        // Takes the place of one scanning pass: every ranging notifier gets the beacon, which is
        // what sends the ranging message to Unity.
        for (org.altbeacon.beacon.RangeNotifier notifier : manager.getRangingNotifiers())
            notifier.didRangeBeaconsInRegion(Collections.singletonList(seen), region);
        call(scanner, "Stop");
        showUnityMessages();

        File video = File.createTempFile("intro", ".mp4");
        // Tells ShadowMediaPlayer that the file lasts 2000 ms and takes 50 ms to prepare; the
        // shadow reads no content from the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 50));
        UniversalMediaPlayer player = new UniversalMediaPlayer(1, new MediaPlayerNative(), "");
        player.exportSetDataSource(video.getPath());
        System.out.println("exportPlay: " + player.exportPlay());
        // Moves the main looper's clock 1000 ms forward, so the player's posted work and the
        // shadow's playback timing run before duration and time are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        System.out.println("duration " + player.exportDuration() + " ms, time " + player.exportGetTime() + " ms");
        player.exportVideoFramesCounter();
        // Another 1500 ms takes the clock to 2500 ms, past the 2000 ms registered duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        player.exportStop();
        // Reads states until the player answers Empty's ordinal, printing each with the float and
        // long values that go with it; values() turns the ordinal back into a name.
        for (int event; (event = player.exportGetState()) != MediaPlayerBase.PlayerStates.Empty.ordinal(); )
            System.out.println("event " + MediaPlayerBase.PlayerStates.values()[event] + " float " + player.exportGetStateFloatValue()
                    + " long " + player.exportGetStateLongValue());
        player.exportRelease();

        File model = File.createTempFile("bracket", ".obj");
        // Four vertices and two triangles, with faces indexing vertices from 1 as OBJ does.
        Files.writeString(model.toPath(), "v 0 0 0\nv 1 0 0\nv 0 2 0\nv 0 0 3\nf 1 2 3\nf 1 3 4\n");
        System.out.println("CADTracker.isAvailable: " + CADTracker.isAvailable());
        CADTracker tracker = CADTracker.create();
        System.out.println("start: " + tracker.start());
        CADTarget target = CADTarget.createFromObjectFile("", 1, model.getPath(), "bracket", "{}", 1);
        // The status reaches the lambda through the native CallbackScheduler, and loaded is the
        // target the load was for.
        tracker.loadTarget(target, new CallbackScheduler(),
                (loaded, status) -> System.out.println("loadTarget " + loaded.name() + ": " + status));
        System.out.println("targets: " + tracker.targets().size() + ", first " + tracker.targets().get(0).name());
        // stop comes before close, the same order BindingTest uses.
        tracker.stop();
        tracker.close();
    }

    /**
     * Prints each message logged under the tag UnitySendMessage that was not printed before;
     * messagesShown carries over between calls.
     */
    private void showUnityMessages() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnitySendMessage");
        for (; messagesShown < logs.size(); messagesShown++)
            System.out.println("to Unity: " + logs.get(messagesShown).msg);
    }

    /**
     * Returns the same member it was given, so a call can be chained on it.
     */
    private static <T extends java.lang.reflect.AccessibleObject> T callable(T member) {
        // JNI, through which Unity calls, does not check Java's access rules.
        member.setAccessible(true);
        return member;
    }

    /**
     * Calls the first public method, inherited ones included, whose name and argument count match;
     * parameter types are not compared, and if nothing matches it returns without a call or an
     * error.
     */
    private static void call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                callable(method).invoke(target, args);
                return;
            }
        }
    }
}
