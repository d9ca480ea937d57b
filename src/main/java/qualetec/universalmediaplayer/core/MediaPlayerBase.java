/*
 * Sets the contract for a playback backend that the wrapper drives: it receives a video surface
 * and a source Uri, is controlled by play, pause, stop and release, and answers queries on time,
 * position, rate, volume, video size and audio and subtitle tracks. Backends report changes
 * through one OnEventListener callback that takes a state and an untyped parameter, and
 * PlayerState wraps one such event with at most one value for later polling.
 */
package qualetec.universalmediaplayer.core;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;

public interface MediaPlayerBase {

    /**
     * The wrapper hands these ordinals to native code as ints, with Empty (0) meaning no event is
     * waiting, so reordering the constants changes the numbers the plugin reads.
     */
    enum PlayerStates {
        Empty,
        Opening,
        Buffering,
        ImageReady,
        Prepared,
        Playing,
        Paused,
        Stopped,
        EndReached,
        EncounteredError,
        TimeChanged,
        PositionChanged,
        SnapshotTaken
    }

    /**
     * Each constructor sets just one value; the others stay at -1, -1.0f or an empty string.
     */
    class PlayerState {
        private PlayerStates mState;

        private float mValueFloat;
        private long mValueLong;
        private String mValueString;

        public PlayerState(PlayerStates state) {
            mState = state;
            mValueFloat = -1.0f;
            mValueLong = -1;
            mValueString = "";
        }

        public PlayerState(PlayerStates state, float valueFloat) {
            mState = state;
            mValueFloat = valueFloat;
            mValueLong = -1;
            mValueString = "";
        }

        public PlayerState(PlayerStates state, long valueLong) {
            mState = state;
            mValueFloat = -1.0f;
            mValueLong = valueLong;
            mValueString = "";
        }

        public PlayerState(PlayerStates state, String valueString) {
            mState = state;
            mValueFloat = -1.0f;
            mValueLong = -1;
            mValueString = valueString;
        }

        public PlayerStates GetState() {
            return mState;
        }
        public float GetFloatValue() {
            return mValueFloat;
        }
        public long GetLongValue() {
            return mValueLong;
        }
        public String GetStringValue() { return mValueString; }
    }

    interface OnEventListener {
        /**
         * The wrapper casts param to float for Buffering and PositionChanged and to long for
         * TimeChanged, and ignores it for other states.
         */
        void onEventListener(PlayerStates state, Object param);
    }

    void setOnEventListener(OnEventListener listener);

    void setVideoSurface(Surface surface);

    void setDataSource(Uri path);

    void onUpdate();

    void onInitFrame(SurfaceTexture surfaceTexture);

    boolean play();

    void pause();

    void stop();

    void release();

    boolean isPlaying();

    boolean isReady();

    boolean isSeekable();

    boolean isReleased();

    long duration();

    long getTime();

    void setTime(long value);

    float getPosition();

    void setPosition(float value);

    float getPlaybackRate();

    void setPlaybackRate(float value);

    int getVolume();

    void setVolume(int value);

    int getVideoWidth();

    int getVideoHeight();

    int getAudioTracksLength();

    int getAudioTrackId(int number);

    String getAudioTrackName(int number);

    int getAudioTrack();

    void setAudioTrack(int number);

    int getSpuTracksLength();

    int getSpuTrackId(int number);

    String getSpuTrackName(int number);

    int getSpuTrack();

    void setSpuTrack(int number);

    boolean setSubtitleFile(String path);

    void setOptions(String[] options);

    Object getPlayer();
}
