/*
 * Exercises UniversalMediaPlayer end to end on Robolectric: MediaPlayerNative drives a
 * ShadowMediaPlayer decoder whose preparation, position and completion follow the main looper's
 * clock, which the tests move forward with advance. Each test opens a path registered with the
 * decoder, steps the clock, and checks the player's answers and the decoder's settings. Player
 * events are polled: each exportGetState call takes the next queued PlayerStates ordinal, or Empty
 * once the queue is drained. exportGetStateFloatValue and exportGetStateLongValue give the values
 * carried by the event last taken. The decoder field always holds the shadow of the most recently
 * created MediaPlayer.
 */
package qualetec.universalmediaplayer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import qualetec.universalmediaplayer.core.MediaPlayerBase.PlayerStates;
import qualetec.universalmediaplayer.nativeplayer.MediaPlayerNative;

@RunWith(RobolectricTestRunner.class)
public class UniversalMediaPlayerTest {
    private static final String VIDEO = "/sdcard/Movies/clip.mp4";

    private ActivityController<Activity> controller;
    private MediaPlayerNative nativePlayer;
    private ShadowMediaPlayer decoder;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        // The device's decoder: a 10 s video, ready 100 ms after it is opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Keeps the shadow of each MediaPlayer as it is created, so a test can reach the decoder
        // behind the player, including the decoder made for a second player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> decoder = shadow);
        nativePlayer = new MediaPlayerNative();
    }

    /**
     * Opens the path, requires exportPlay to accept it, then lets the 100 ms preparation elapse,
     * so the returned player has been prepared and started; the Opening event is left in the queue
     * for the caller.
     */
    private UniversalMediaPlayer playing(String path, String options) {
        UniversalMediaPlayer player = new UniversalMediaPlayer(7, nativePlayer, options);
        player.exportSetDataSource(path);
        assertTrue(player.exportPlay());
        advance(100);
        return player;
    }

    private static void advance(long millis) {
        // Moves the main looper's clock forward and runs everything that falls due; a zero
        // duration runs only the tasks already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Takes one event per expected state, in order, then requires the queue to be empty, so an
     * extra or a missing event fails the test.
     */
    private static void assertEvents(UniversalMediaPlayer player, PlayerStates... states) {
        for (PlayerStates state : states)
            assertEquals(state, PlayerStates.values()[player.exportGetState()]);
        assertEquals(PlayerStates.Empty.ordinal(), player.exportGetState());
    }

    @Test
    public void playsPausesStopsAndReleases() {
        UniversalMediaPlayer player = playing(VIDEO, null);
        assertTrue(player.exportIsPlaying());
        player.exportPause();
        assertFalse(player.exportIsPlaying());
        player.exportStop();
        assertFalse(player.exportIsReady());
        player.exportRelease();
        assertTrue(player.exportIsReleased());
        // Play queues only Opening before the pause, and stop and release are expected to queue
        // three Stopped events between them.
        assertEvents(player, PlayerStates.Opening, PlayerStates.Paused, PlayerStates.Stopped, PlayerStates.Stopped, PlayerStates.Stopped);
        // The released player's lifecycle fragment is gone with it.
        controller.get().getFragmentManager().executePendingTransactions();
        // Fragment removal is committed asynchronously, so pending transactions must run before
        // the fragment list is checked.
        assertTrue(controller.get().getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void stopWaitsWhileTheRenderThreadUpdatesTheTexture() throws InterruptedException {
        UniversalMediaPlayer player = playing(VIDEO, null);
        // exportStop runs on another thread so that this thread can hold the player's monitor
        // meanwhile.
        Thread game = new Thread(player::exportStop);
        // The render thread holds the player while it is inside exportUpdateSurfaceTexture.
        synchronized (player) {
            game.start();
            game.join(500);
            // If exportStop is still running after 500 ms, it is waiting for the monitor held
            // here.
            assertTrue(game.isAlive());
        }
        // Once the monitor is released, the stop completes.
        game.join();
        assertFalse(player.exportIsReady());
    }

    @Test
    public void reportsAPathThatCannotBeOpenedAndStartsOnlyWhenPrepared() {
        // setDataSource on this path throws the IOException, which the player reports only as
        // EncounteredError, with no Opening before it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.mp4"), new IOException("no such file"));
        UniversalMediaPlayer player = new UniversalMediaPlayer(7, nativePlayer, null);
        player.exportSetDataSource("/sdcard/missing.mp4");
        player.exportPlay();
        assertFalse(player.exportIsPlaying());
        assertEvents(player, PlayerStates.EncounteredError);

        // A second play while the first is still preparing: the device's decoder refuses start there.
        player = new UniversalMediaPlayer(8, new MediaPlayerNative(), null);
        player.exportSetDataSource(VIDEO);
        player.exportPlay();
        // Set after the first exportPlay, so only the second call meets the decoder's refusal of
        // start while preparing; the events checked later show that this queues no error and that
        // playback still begins once the decoder is prepared.
        decoder.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        player.exportPlay();
        advance(100);
        assertTrue(player.exportIsPlaying());
        // The full 10000 ms runs the clip to its end.
        advance(10000);
        assertEvents(player, PlayerStates.Opening, PlayerStates.EndReached);
    }

    @Test
    public void reportsWhereAndHowLong() {
        UniversalMediaPlayer player = new UniversalMediaPlayer(7, nativePlayer, "");
        player.exportSetDataSource(VIDEO);
        // Before preparation completes, the duration reads 0 and the frame just signalled is not
        // counted.
        player.nativeCallHandler(0);
        player.onFrameAvailable(null);
        assertEquals(0, player.exportDuration());
        assertEquals(0, player.exportVideoFramesCounter());
        advance(100);
        // Writes the emulated decoder's video size straight into its fields.
        ReflectionHelpers.setField(decoder, "videoWidth", 640);
        ReflectionHelpers.setField(decoder, "videoHeight", 360);
        assertTrue(player.exportIsReady());
        assertTrue(player.exportIsSeekable());
        assertFalse(player.exportIsReleased());
        assertEquals(10000, player.exportDuration());
        assertEquals(640, player.exportVideoWidth());
        assertEquals(360, player.exportVideoHeight());

        advance(2500);
        // Position is time over duration: 2500 / 10000 = 0.25.
        assertEquals(2500, player.exportGetTime());
        assertEquals(0.25f, player.exportGetPosition(), 1e-6);
        player.exportSetTime(5000);
        // advance(0) runs the queued seek without moving the clock.
        advance(0);
        assertEquals(5000, player.exportGetTime());
        player.exportSetPosition(0.75f);
        advance(0);
        // 0.75 of the 10000 ms duration is 7500.
        assertEquals(7500, player.exportGetTime());

        player.onFrameAvailable(null);
        player.onFrameAvailable(null);
        player.nativeCallHandler(1);
        // Two frames signalled after preparation, followed by nativeCallHandler(1), give a count
        // of 2.
        assertEquals(2, player.exportVideoFramesCounter());
    }

    @Test
    public void keepsVolumeAndRateBeforeReadyAndAppliesThemAfter() {
        UniversalMediaPlayer player = new UniversalMediaPlayer(7, nativePlayer, "");
        // Volume is on a 0 to 100 scale and rate is a multiplier; both are set before any source
        // is open.
        player.exportSetVolume(30);
        player.exportSetPlaybackRate(1.5f);
        player.exportSetDataSource(VIDEO);
        player.exportPlay();
        // Before preparation the rate reads 1.0, not the 1.5 asked for; once the decoder is
        // prepared, the kept values reach it, with 30 becoming a left volume of 0.3.
        assertEquals(1.0f, player.exportGetPlaybackRate(), 0);
        advance(100);
        assertEquals(30, player.exportGetVolume());
        assertEquals(0.3f, decoder.getLeftVolume(), 1e-6);
        assertEquals(1.5f, player.exportGetPlaybackRate(), 0);

        // After preparation, new values reach the decoder at once: 80 becomes 0.8.
        player.exportSetVolume(80);
        player.exportSetPlaybackRate(0.5f);
        assertEquals(80, player.exportGetVolume());
        assertEquals(0.8f, decoder.getRightVolume(), 1e-6);
        assertEquals(0.5f, player.exportGetPlaybackRate(), 0);
    }

    @Test
    public void listsTracksAndAddsASubtitleFile() throws Exception {
        UniversalMediaPlayer player = playing(VIDEO, null);
        // Robolectric's decoder has no tracks.
        assertEquals(0, player.exportGetAudioTracksLength());
        assertEquals(0, player.exportGetSpuTracksLength());
        // Selecting track 0 when there are no tracks changes nothing: both selections still read
        // -1, and the name is empty.
        player.exportSetAudioTrack(0);
        player.exportSetSpuTrack(0);
        assertEquals(-1, player.exportGetAudioTrack());
        assertEquals(-1, player.exportGetSpuTrack());
        assertEquals("", player.exportGetAudioTrackName(0));

        File subtitles = File.createTempFile("clip", ".srt");
        Files.writeString(subtitles.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n");
        // A subtitle file that exists is accepted, and a path with no file at it is refused.
        assertTrue(player.exportSetSubtitleFile(subtitles.getPath()));
        assertFalse(player.exportSetSubtitleFile(subtitles.getPath() + ".missing"));
    }

    @Test
    public void followsTheActivityLifecycle() {
        UniversalMediaPlayer player = playing(VIDEO, "");
        // Pausing the activity pauses playback and resuming it resumes playback; destroying the
        // activity releases the player.
        controller.pause();
        assertFalse(player.exportIsPlaying());
        controller.resume();
        assertTrue(player.exportIsPlaying());
        controller.pause().stop().destroy();
        assertTrue(player.exportIsReleased());
    }

    @Test
    public void playsOnInTheBackgroundWhenAsked() {
        // The options are separate lines, and with a :play-in-background line the player keeps
        // playing when the activity pauses.
        UniversalMediaPlayer player = playing(VIDEO, "--no-audio\n:play-in-background");
        controller.pause();
        assertTrue(player.exportIsPlaying());
    }

    @Test
    public void queuesTheEventsInOrderWithTheirValues() {
        UniversalMediaPlayer player = playing(VIDEO, null);
        // No event has been taken yet, so the float value reads -1.
        assertEquals(-1.0f, player.exportGetStateFloatValue(), 0);
        // A buffering update of 40 is expected to arrive as a Buffering event carrying 40.
        nativePlayer.onBufferingUpdate(null, 40);
        advance(3000);
        // After 3000 ms and this read of the frame counter, the queue is expected to hold a
        // position of 0.3 (3000 / 10000) and a time of 3000.
        player.exportVideoFramesCounter();
        // Stopped and Prepared given straight to onEventListener do not appear in the queue read
        // below.
        player.onEventListener(PlayerStates.Stopped, null);
        player.onEventListener(PlayerStates.Prepared, null);
        // Another 7000 ms brings the clip to its 10000 ms end, which queues EndReached.
        advance(7000);

        assertEquals(PlayerStates.Opening.ordinal(), player.exportGetState());
        assertEquals(PlayerStates.Buffering.ordinal(), player.exportGetState());
        assertEquals(40f, player.exportGetStateFloatValue(), 0);
        assertEquals(PlayerStates.PositionChanged.ordinal(), player.exportGetState());
        assertEquals(0.3f, player.exportGetStateFloatValue(), 1e-6);
        assertEquals(PlayerStates.TimeChanged.ordinal(), player.exportGetState());
        assertEquals(3000, player.exportGetStateLongValue());
        assertEquals(PlayerStates.EndReached.ordinal(), player.exportGetState());
        assertEquals(PlayerStates.Empty.ordinal(), player.exportGetState());

        player.exportStop();
        player.exportPlay();
        advance(100);
        // The error with what -38 adds no event; only the one with what 1 becomes
        // EncounteredError.
        decoder.invokeErrorListener(-38, 0);
        decoder.invokeErrorListener(1, 0);
        assertEvents(player, PlayerStates.Stopped, PlayerStates.Opening, PlayerStates.EncounteredError);
    }

    @Test
    public void refusesToPlayWithoutAPathAndOpensStreamingAssets() {
        UniversalMediaPlayer player = new UniversalMediaPlayer(7, nativePlayer, null);
        // With no path, or with an empty one, exportPlay refuses.
        assertFalse(player.exportPlay());
        player.exportSetDataSource("");
        assertFalse(player.exportPlay());

        // Unity's URL of a file in the APK's assets; the decoder is handed the part after the last "!/assets/".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("intro.mp4"), new ShadowMediaPlayer.MediaInfo(4000, 100));
        player = playing("jar:file:///data/app/game.apk!/assets/intro.mp4", null);
        assertEquals(4000, player.exportDuration());
    }
}
