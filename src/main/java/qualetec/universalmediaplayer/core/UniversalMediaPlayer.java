/*
 * Connects a MediaPlayerBase backend to a Unity native plugin. The backend decodes into a Surface
 * built on a SurfaceTexture whose GL texture name comes from native code, and each Update call
 * from the plugin latches the newest frame and hands its transform matrix back. Backend events
 * become PlayerState entries on a queue that the plugin drains one at a time with exportGetState,
 * reading the polled entry's value through the value getters. A fragment added on first play
 * forwards activity lifecycle calls, which pause and resume playback unless the background option
 * was given.
 */
package qualetec.universalmediaplayer.core;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;
import java.util.Queue;

public class UniversalMediaPlayer implements CustomLifecycleCallbacks, SurfaceTexture.OnFrameAvailableListener, MediaPlayerBase.OnEventListener {

    /**
     * The library must be loaded before nativeInit or any other native method runs; if it cannot
     * be loaded, loading this class fails.
     */
    static
    {
         System.loadLibrary("UniversalMediaPlayer");
    }

    /**
     * The ordinals are the message ids the plugin sends to nativeCallHandler: Play is 0 and Update
     * is 1, so reordering changes which call runs.
     */
    private enum NativeCallEvents {
        Play,
        Update,
    }

    private native void nativeInit();

    private native void setSurfaceTextureMatrix(int pointer, float[] surfaceTransformMatrix);
    private native int genSurfaceTexturePointer(int pointer);
    private native void clearMediaPlayerTexture(int pointer);

    /**
     * Compared against whole option entries, so it must stand alone on its own line of the options
     * string.
     */
    private final String PLAY_IN_BACKGROUND_KEY = ":play-in-background";
    /**
     * Index received from the plugin and passed back as the first argument of every native call.
     */
    private int mNativeIndex;
    private Activity mActivity;
    private LifecycleFragment mLifecycleFragment;

    private Uri mVideoPath;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * A 4x4 matrix as 16 floats, filled in place on each texture update and sent to native code.
     */
    private float[] mSurfaceTransformMatrix;
    private MediaPlayerBase mMediaPlayer;
    /**
     * Events waiting to be polled; every access synchronizes on this queue, a different lock from
     * the one exportStop and nativeCallHandler hold.
     */
    private Queue<MediaPlayerBase.PlayerState> mPlayerStates;
    /**
     * Entry most recently taken by exportGetState. It is not cleared when the queue runs empty, so
     * the value getters keep returning the last polled entry's values.
     */
    private MediaPlayerBase.PlayerState mPlayerState;

    /**
     * Frames counted once the backend is ready; exportStop resets it to 0.
     */
    private int mFramesCounter;
    private int mSurfaceTexturePointer;
    /**
     * Whether the backend was playing at the last lifecycle pause, so onResumed restarts only a
     * player that was running.
     */
    private boolean mPlayingStateCache;
    private boolean mPlayInBackground;
    /**
     * Starts true, so texture updates and frame counting stay off until exportPlay gets past its
     * path check.
     */
    private boolean mIsStopped = true;

    /**
     * Options arrive as one newline-separated string; for example two lines, "-x" and
     * ":play-in-background", give two entries, the second turns on background play, and both, the
     * key included, are passed to the backend. A null or empty string gives an empty array.
     */
    public UniversalMediaPlayer(int pointer, MediaPlayerBase mediaPlayer, String options) {
        nativeInit();

        mNativeIndex = pointer;

        mActivity = com.unity3d.player.UnityPlayer.currentActivity;
        mSurfaceTransformMatrix = new float[16];
        mPlayerStates = new LinkedList<>();

        mMediaPlayer = mediaPlayer;

        String[] opt;
        if (options == null || options.isEmpty()) {
            opt = new String[0];
        } else {
            opt = options.split("\n");
        }

        for (String option : opt) {
            if (option.equals(PLAY_IN_BACKGROUND_KEY)) {
                mPlayInBackground = true;
                break;
            }
        }

        mMediaPlayer.setOptions(opt);
        mMediaPlayer.setOnEventListener(this);
    }

    private SurfaceTexture getSurfaceTexture(int pointer) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(pointer);
        surfaceTexture.setOnFrameAvailableListener(this);
        return surfaceTexture;
    }

    /**
     * Dispatches a call from the native plugin by its event index.
     * @param messageId index of a NativeCallEvents value
     */
    public void nativeCallHandler(int messageId){
        synchronized (this) {
            // A messageId outside 0 to 1 throws ArrayIndexOutOfBoundsException.
            NativeCallEvents event = NativeCallEvents.values()[messageId];
            switch (event) {
                case Update:
                    exportUpdateSurfaceTexture();
                    break;
                case Play:
                    // The boolean from exportPlay is dropped here, so through this path the plugin
                    // cannot tell a missing path from a started play.
                    exportPlay();
                default:
                    break;
            }
        }
    }

    /**
     * Latches the newest decoded frame into the GL texture and sends its transform matrix to
     * native code; updateTexImage needs the texture's GL context to be current on the calling
     * thread. While stopped the texture may be null, so the whole update is skipped.
     */
    public void exportUpdateSurfaceTexture() {
        synchronized (this) {
            if (!mIsStopped) {
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mSurfaceTransformMatrix);
                setSurfaceTextureMatrix(mNativeIndex, mSurfaceTransformMatrix);
            }
        }
    }

    /**
     * Only stores the path; the backend receives it in exportPlay when the texture is created, so
     * a new path takes effect only after exportStop has cleared the texture.
     */
    public void exportSetDataSource(String path) {
        mVideoPath = Uri.parse(path);
    }

    public boolean exportPlay() {

        // The fragment is added once per instance until exportRelease removes it, and only
        // forwards lifecycle callbacks. It is added even when no path is set and play returns false.
        if (mLifecycleFragment == null) {
            ViewGroup rootView = mActivity.findViewById(android.R.id.content);
            mLifecycleFragment = new LifecycleFragment();
            FragmentManager fragmentManager = mActivity.getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(rootView.getId(), mLifecycleFragment);
            fragmentTransaction.commit();
            mLifecycleFragment.AddLifecycleListener(this);
        }

        // Returns before creating any texture when no path was set or it parsed to an empty Uri.
        if (mVideoPath == null || mVideoPath.equals(Uri.EMPTY)) return false;

        // A play after exportPause finds the texture and just resumes, while a play after
        // exportStop builds a new texture and surface and hands the backend the surface and the
        // path again.
        if (mSurfaceTexture == null) {
            mSurfaceTexturePointer = genSurfaceTexturePointer(mNativeIndex);
            mSurfaceTexture = getSurfaceTexture(mSurfaceTexturePointer);
            mSurface = new Surface(mSurfaceTexture);

            mMediaPlayer.setVideoSurface(mSurface);
            mMediaPlayer.setDataSource(mVideoPath);
        }

        mIsStopped = false;
        mMediaPlayer.play();

        return true;
    }

    public void exportPause() {
        mMediaPlayer.pause();
    }

    public synchronized void exportStop() {
        // Holds the lock that exportUpdateSurfaceTexture holds, so the texture is not released
        // while the render thread updates it. The flag is set first so frame callbacks and texture
        // updates stop before the texture is released. It also lets the player's Stopped event be
        // queued, since that event is dropped unless this flag is set.
        mIsStopped = true;

        mMediaPlayer.stop();
        mFramesCounter = 0;

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    public void exportRelease() {
        exportStop();

        // The backend is released only after exportStop has stopped it and freed the texture and
        // surface.
        mMediaPlayer.release();

        // The fragment goes with the player, so a new play adds a new one and this player gets no
        // more lifecycle calls.
        if (mLifecycleFragment != null) {
            mActivity.getFragmentManager().beginTransaction().remove(mLifecycleFragment).commitAllowingStateLoss();
            mLifecycleFragment = null;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }

        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    /**
     * Each of these queries falls back when no backend is set: 0, false or an empty string, with
     * exportIsReleased reporting true.
     */
    public boolean exportIsPlaying() {
        return (mMediaPlayer != null) ? mMediaPlayer.isPlaying() : false;
    }
    public boolean exportIsReady() { return (mMediaPlayer != null) ? mMediaPlayer.isReady() : false; }
    public boolean exportIsSeekable() { return (mMediaPlayer != null) ? mMediaPlayer.isSeekable() : false; }
    public boolean exportIsReleased() { return (mMediaPlayer != null) ? mMediaPlayer.isReleased() : true; }
    public long exportDuration() { return (mMediaPlayer != null) ? mMediaPlayer.duration() : 0; }
    public long exportGetTime() { return (mMediaPlayer != null) ? mMediaPlayer.getTime() : 0; }
    public void exportSetTime(long value) { if (mMediaPlayer != null) mMediaPlayer.setTime(value);}
    public float exportGetPosition() { return (mMediaPlayer != null) ? mMediaPlayer.getPosition() : 0; }
    public void exportSetPosition(float value) { if (mMediaPlayer != null) mMediaPlayer.setPosition(value);}
    public float exportGetPlaybackRate() { return (mMediaPlayer != null) ? mMediaPlayer.getPlaybackRate() : 0; }
    public void exportSetPlaybackRate(float value) { if (mMediaPlayer != null) mMediaPlayer.setPlaybackRate(value);}
    public int exportGetVolume() { return (mMediaPlayer != null) ? mMediaPlayer.getVolume() : 0; }
    public void exportSetVolume(int value) { if (mMediaPlayer != null) mMediaPlayer.setVolume(value);}
    public int exportVideoWidth() { return (mMediaPlayer != null) ? mMediaPlayer.getVideoWidth() : 0; }
    public int exportVideoHeight() { return (mMediaPlayer != null) ? mMediaPlayer.getVideoHeight() : 0; }
    /**
     * Each poll also drives the backend's onUpdate, then returns the frames counted since the last
     * stop.
     */
    public int exportVideoFramesCounter() {
        if (mMediaPlayer != null) mMediaPlayer.onUpdate();
        return mFramesCounter;
    }
    /**
     * Removes one entry and returns its state's ordinal. For example, with Opening and then
     * Buffering at 0.5 queued, the first call returns 1, the second returns 2 and makes
     * exportGetStateFloatValue return 0.5, and a third returns 0 (Empty) while the float value
     * stays 0.5.
     */
    public int exportGetState() {

        synchronized (mPlayerStates) {

            int result;
            if (mPlayerStates.size() > 0) {

                mPlayerState = mPlayerStates.poll();
                result = mPlayerState.GetState().ordinal();
            } else {

                result = MediaPlayerBase.PlayerStates.Empty.ordinal();
            }
            return result;
        }
    }
    /**
     * Gives -1.0f until the first entry is polled; after that, the polled entry's float, which is
     * -1.0f for states built without one.
     */
    public float exportGetStateFloatValue() {

        synchronized (mPlayerStates) {

            float result;
            if (mPlayerState != null) {

                result = mPlayerState.GetFloatValue();
            } else {

                result = -1.0f;
            }
            return result;
        }
    }
    /**
     * Same rule as the float getter: -1 until an entry is polled, and of the queued states only
     * TimeChanged carries a long.
     */
    public long exportGetStateLongValue() {

        synchronized (mPlayerStates) {

            long result;
            if (mPlayerState != null) {

                result = mPlayerState.GetLongValue();
            } else {

                result = -1;
            }
            return result;
        }
    }
    /**
     * No event queued by onEventListener carries a string, so this returns an empty string for
     * each of them.
     */
    public String exportGetStateStringValue() {

        synchronized (mPlayerStates) {

            String result;
            if (mPlayerState != null) {

                result = mPlayerState.GetStringValue();
            } else {

                result = "";
            }
            return result;
        }
    }
    public int exportGetAudioTracksLength() { return (mMediaPlayer != null) ? mMediaPlayer.getAudioTracksLength() : 0; }
    public int exportGetAudioTrackId(int number) { return (mMediaPlayer != null) ? mMediaPlayer.getAudioTrackId(number) : 0; }
    public String exportGetAudioTrackName(int number) { return (mMediaPlayer != null) ? mMediaPlayer.getAudioTrackName(number) : ""; }
    public int exportGetAudioTrack() { return (mMediaPlayer != null) ? mMediaPlayer.getAudioTrack() : 0; }
    public void exportSetAudioTrack(int number) { if (mMediaPlayer != null) mMediaPlayer.setAudioTrack(number);}
    public int exportGetSpuTracksLength() { return (mMediaPlayer != null) ? mMediaPlayer.getSpuTracksLength() : 0; }
    public int exportGetSpuTrackId(int number) { return (mMediaPlayer != null) ? mMediaPlayer.getSpuTrackId(number) : 0; }
    public String exportGetSpuTrackName(int number) { return (mMediaPlayer != null) ? mMediaPlayer.getSpuTrackName(number) : ""; }
    public int exportGetSpuTrack() { return (mMediaPlayer != null) ? mMediaPlayer.getSpuTrack() : 0; }
    public void exportSetSpuTrack(int number) { if (mMediaPlayer != null) mMediaPlayer.setSpuTrack(number);}
    public boolean exportSetSubtitleFile(String path) { return (mMediaPlayer != null) ? mMediaPlayer.setSubtitleFile(path) : false; }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (!mIsStopped) {

            if (!mMediaPlayer.isReady()) {
                mMediaPlayer.onInitFrame(surfaceTexture);
            }

            if (mMediaPlayer.isReady()) {

                mFramesCounter++;
            }
        }
    }

    @Override
    public void onEventListener(MediaPlayerBase.PlayerStates state, Object param) {

        synchronized (mPlayerStates) {

            switch (state) {

                case Opening:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(MediaPlayerBase.PlayerStates.Opening));
                    break;
                case Buffering:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(
                            MediaPlayerBase.PlayerStates.Buffering,
                            (param != null) ? (float) param : -1.0f));
                    break;
                case Paused:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(MediaPlayerBase.PlayerStates.Paused));
                    break;
                case Stopped:
                    if (mIsStopped) {
                        mPlayerStates.add(new MediaPlayerBase.PlayerState(MediaPlayerBase.PlayerStates.Stopped));
                    }
                    break;
                case EndReached:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(MediaPlayerBase.PlayerStates.EndReached));
                    break;
                case EncounteredError:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(MediaPlayerBase.PlayerStates.EncounteredError));
                    break;
                case TimeChanged:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(
                            MediaPlayerBase.PlayerStates.TimeChanged,
                            (param != null) ? (long) param : -1));
                    break;
                case PositionChanged:
                    mPlayerStates.add(new MediaPlayerBase.PlayerState(
                            MediaPlayerBase.PlayerStates.PositionChanged,
                            (param != null) ? (float) param : -1.0f));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStarted() { /** Not used */ }

    @Override
    public void onResumed() {
        // Restarts only when the last onPaused saw the backend playing.
        if (mMediaPlayer != null && mPlayingStateCache) {
            mMediaPlayer.play();
        }
    }

    @Override
    public void onPaused() {
        // With the background option set nothing is paused and the cache keeps its value, false
        // unless set elsewhere, so onResumed leaves playback alone.
        if (mMediaPlayer != null && !mPlayInBackground) {
            mPlayingStateCache = mMediaPlayer.isPlaying();
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onStopped() { /** Not used */ }

    @Override
    public void onDestroyed() {
        // Releasing here removes the fragment and frees the texture when the activity goes away,
        // unless the backend already reports itself released.
        if (mMediaPlayer != null && !mMediaPlayer.isReleased()) {

            exportRelease();
        }
    }
}
