/*
 * Wraps Android's MediaPlayer behind the player interface and turns its callbacks into
 * player-state events for a single listener. The setters for surface, path and options only record
 * values. The first play builds a MediaPlayer through createPlayer and prepares it asynchronously.
 * onPrepared then marks it ready, applies any volume or rate cached while unready, and starts
 * playback. Most queries and controls check mIsReady and return neutral defaults before that
 * point, and stop releases the MediaPlayer and resets the cached state so the next play starts
 * from scratch.
 */
package qualetec.universalmediaplayer.nativeplayer;

import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import qualetec.universalmediaplayer.core.Constants;
import qualetec.universalmediaplayer.core.MediaPlayerBase;

/**
 * Media player native framework decoder
 */
public class MediaPlayerNative implements MediaPlayerBase,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnInfoListener {

	private MediaPlayer mMediaPlayer;

	private String[] mOptions;				//player options/flags

	private String mDataPath;				//video stream/file url
	private Surface mSurface;				//video surface

	/**
	 * Playback time in milliseconds at the last position and time events; onUpdate compares
	 * against it.
	 */
	private int mPositionCache;				//position for events call
	/**
	 * A 0–100 value waiting for onPrepared; -1 means nothing is pending.
	 */
	private int mVolumeCache = -1;			//volume set before player initialized
	private float mRateCache = -1.0f;		//playback rate set before player initialized
	/**
	 * -1 means not yet resolved. getAudioTrack fills it lazily with an index into the full track
	 * list, not the audio-only list.
	 */
	private int mAudioTrackId = -1;			//audio track
	private int mSpuTrackId = -1;			//subtitles track	
	/**
	 * Gain from 0.0 to 1.0, kept across stop, so getVolume still reports the last value set.
	 */
	private float mVolume = 1.0f;			//current volume value

	private boolean mIsPlaying;				//playing now
	private boolean mIsReady;				//media is ready for playing
	private boolean mIsError;				//player encountered error
	private boolean mIsReleased;			//player is released

	private OnEventListener mOnEventListener;		//event callback

	@Override
	public Object getPlayer() {
		// Returns the wrapper itself, since mMediaPlayer is null until the first play.
		return this;
	}

	@Override
	public void setOptions(String[] options) {
		mOptions = options;
	}

	@Override
	public void setVideoSurface(Surface surface) {
		mSurface = surface;
	}

	@Override
	public void setDataSource(Uri path) {
		mDataPath = path.toString();
	}

    @Override
	public boolean play() {
		if (mMediaPlayer == null) {
			// The first play call builds the player and starts asynchronous preparation. Actual
			// playback starts in onPrepared, and later calls resume a prepared player. A path that
			// cannot be opened is reported as an error, and the next play tries it again.
			mMediaPlayer = createPlayer(mSurface, mDataPath);
			if (mMediaPlayer == null) {
				if (mOnEventListener != null) {
					mOnEventListener.onEventListener(PlayerStates.EncounteredError, null);
				}
				return false;
			}
			mMediaPlayer.prepareAsync();

			if (mOnEventListener != null) {
				mOnEventListener.onEventListener(PlayerStates.Opening, null);
			}
		} else if (mIsReady) {
			// Only an already prepared player is resumed here. While preparation is pending this
			// branch is skipped, because onPrepared starts playback itself.
			mMediaPlayer.start();
			mIsPlaying = true;
		}
		
		return true;
	}

	@Override
	public void pause() {
		// Pausing before preparation, or pausing twice, does nothing and sends no Paused event.
		if (mIsPlaying) {
			mMediaPlayer.pause();
			mIsPlaying = false;

			if (mOnEventListener != null) {
				mOnEventListener.onEventListener(PlayerStates.Paused, null);
			}
		}
	}

	@Override
	public void stop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		mIsPlaying = false;
		mIsReady = false;
		mIsError = false;
		// Track ids and pending caches are cleared so a new source resolves its tracks again and
		// does not inherit a pending volume or rate.
		mAudioTrackId = -1;
		mSpuTrackId = -1;
		mVolumeCache = -1;
		mRateCache = -1.0f;

		if (mOnEventListener != null) {
			mOnEventListener.onEventListener(PlayerStates.Stopped, null);
		}
	}

	@Override
	public void release() {
		stop();
		mIsReleased = true;
	}

	@Override
	public long duration() {
		return mIsReady ? mMediaPlayer.getDuration() : 0;
	}

	@Override
	public void setVolume(int value) {
		// Maps the 0–100 scale to a gain for both channels, e.g. 75 becomes 0.75.
		mVolume = value / 100f;
		if (mIsReady) {
			mMediaPlayer.setVolume(mVolume, mVolume);
		} else {
			// Held until onPrepared replays it through this method.
			mVolumeCache = value;
		}
	}

	@Override
	public int getVolume() {
		return (int) (mVolume * 100);
	}

	@Override
	public int getAudioTracksLength() {
		int counter = 0;
		// TrackInfo needs API 16. Older devices and an unready player report zero tracks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady)
			for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
				if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
					counter++;
			}

		return counter;
	}

	@Override
	public int getAudioTrackId(int index) {
		// Maps an index among audio tracks to an index in the full track list. For [video, audio,
		// audio], index 1 returns 2.
		int counter = 0;
		int trackId = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady)
			for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
				if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					if (index == counter)
						return trackId;

					counter++;
				}

				trackId++;
			}

		// With no match, this is the number of tracks scanned, which is one past the last valid
		// id, or 0 when unready.
		return trackId;
	}

	@Override
	public String getAudioTrackName(int index) {
		int counter = 0;
		String name = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady)
			for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
				if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					// An index out of range leaves the name as the empty string.
					if (index == counter)
						name = info.getLanguage();

					counter++;
				}
			}

		return name;
	}

	@Override
	public int getAudioTrack() {
		// Until a track is chosen, reports the first audio track, e.g. 1 for [video, audio]. With
		// no audio track it stays -1.
		if (mAudioTrackId < 0) {
			int counter = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady)
				for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
					if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
						mAudioTrackId = counter;
						return mAudioTrackId;
					}

					counter++;
				}
		}

		return mAudioTrackId;
	}

	@Override
	public void setAudioTrack(int id) {
		// Only the upper bound of the full track list is checked. id is expected to be a full-list
		// index as returned by getAudioTrackId.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady && id < mMediaPlayer.getTrackInfo().length) {
			mMediaPlayer.selectTrack(id);
			mAudioTrackId = id;
		}
	}

	@Override
	public int getSpuTracksLength() {
		int counter = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady)
			for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
				if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
					counter++;
			}

		return counter;
	}

	@Override
	public int getSpuTrackId(int index) {
		int counter = 0;
		// Same mapping as getAudioTrackId, but for timed-text tracks.
		int trackId = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady)
			for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
				if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					if (index == counter)
						return trackId;

					counter++;
				}

				trackId++;
			}

		return trackId;
	}

	@Override
	public String getSpuTrackName(int index) {
		int counter = 0;
		String name = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady)
			for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
				if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					if (index == counter)
						name = info.getLanguage();

					counter++;
				}
			}

		return name;
	}

	@Override
	public int getSpuTrack() {
		// Until a track is chosen, reports the first timed-text track in full-list numbering, or
		// -1 if there is none.
		if (mSpuTrackId < 0) {
			int counter = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady)
				for (MediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
					if (info.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
						mSpuTrackId = counter;
						return mSpuTrackId;
					}
					counter++;
				}
		}

		return mSpuTrackId;
	}

	@Override
	public void setSpuTrack(int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mIsReady && id < mMediaPlayer.getTrackInfo().length) {
			mMediaPlayer.selectTrack(id);
			mSpuTrackId = id;
		}
	}

	@Override
	public boolean setSubtitleFile(String filePath) {
		try {
			// Adds an external SubRip file as a timed-text source. mMediaPlayer is used directly,
			// so this assumes play has already created the player.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mMediaPlayer.addTimedTextSource(filePath, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
				return true;
			}
		} catch (IOException e) {
			Log.e("Unity", "Native player subtitle file error: " + e.toString());
		}

		return false;
	}

	@Override
	public void setTime(long value) {
		if (mIsReady) {
			// Milliseconds, narrowed to int for MediaPlayer.
			mMediaPlayer.seekTo((int) value);
		}
	}

	@Override
	public long getTime() {
		return mIsReady ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void setPosition(float value) {
		if (mIsReady) {
			// Converts a 0.0–1.0 fraction to milliseconds, e.g. 0.25 of 200000 gives 50000.
			float time = value * mMediaPlayer.getDuration();
			mMediaPlayer.seekTo((int) time);
		}
	}

	@Override
	public float getPosition() {
		// Fraction of the duration, e.g. 50000 of 200000 gives 0.25.
		return mIsReady ? (float) mMediaPlayer.getCurrentPosition() / (float) mMediaPlayer.getDuration() : 0;
	}

	@Override
	public boolean isPlaying() {
		return mIsPlaying;
	}

	@Override
	public boolean isReady() {
		return mIsReady;
	}

	@Override
	public boolean isSeekable() {
		// Reported for every source, without asking MediaPlayer.
		return true;
	}

	@Override
	public boolean isReleased() {
		return mIsReleased;
	}

	@Override
	public void setPlaybackRate(float value) {
		// Playback speed needs API 23. On older devices the value is dropped and not cached.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (mIsReady) {
				// Changes only the speed of the current parameters and keeps their other fields.
				mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(value));
			} else {
				mRateCache = value;
			}
		}
	}

	@Override
	public float getPlaybackRate() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mIsReady ? mMediaPlayer.getPlaybackParams().getSpeed() : 1.0f;
	}

	@Override
	public int getVideoWidth() {
		return mIsReady ? mMediaPlayer.getVideoWidth() : 0;
	}

	@Override
	public int getVideoHeight() {
		return mIsReady ? mMediaPlayer.getVideoHeight() : 0;
	}

	@Override
	public void setOnEventListener(OnEventListener listener) {
		mOnEventListener = listener;
	}
	
	private MediaPlayer createPlayer(Surface surface, String path) {
		// All six listeners are registered before the source is set, so preparation events reach
		// this object.
		MediaPlayer player = new MediaPlayer();

		player.setOnBufferingUpdateListener(this);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);

		player.setSurface(surface);

		// Paths inside the app package assets are opened through the asset manager
		AssetFileDescriptor afd = null;
		// The asset-relative path is what follows the last ROOT_ASSETS marker. If openFd fails,
		// afd stays null and the trimmed path is passed to setDataSource. The player keeps its own
		// copy of the descriptor, so afd is closed once it is handed over.
		if (path.startsWith(Constants.ROOT_PACKAGE) && path.contains(Constants.ROOT_ASSETS)) {
			path = path.substring(path.lastIndexOf(Constants.ROOT_ASSETS) + Constants.ROOT_ASSETS.length());
			try {
				afd = UnityPlayer.currentActivity.getAssets().openFd(path);
			} catch (IOException ex) {
				Log.d("Unity", "Assets File Descriptor error: " + ex.toString());
			}
		}

		try {
			if (afd == null) {
				// Without an asset descriptor, the path is handed over as a file path or URL
				// string.
				player.setDataSource(path);
			} else {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
		} catch (IOException e) {
			Log.e("Unity", "Native player path error: " + e.toString());
			// The half-built player is released. Returning null makes play report
			// EncounteredError.
			player.release();
			return null;
		}

		return player;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mOnEventListener != null) {
			mOnEventListener.onEventListener(PlayerStates.Buffering, (float) percent);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ready is set before the caches are replayed, because setVolume and setPlaybackRate apply
		// directly only when mIsReady. Otherwise they would just cache the value again.
		mIsReady = true;
		mIsPlaying = true;

		if (mVolumeCache >= 0) {
			setVolume(mVolumeCache);
			mVolumeCache = -1;
		}

		if (mRateCache >= 0.0f) {
			setPlaybackRate(mRateCache);
			mRateCache = -1.0f;
		}

		// Playback starts automatically, so the first play call means open and play.
		mMediaPlayer.start();

		// Seeds the baseline so onUpdate does not fire at once.
		mPositionCache = mMediaPlayer.getCurrentPosition();
	}

	/**
	 * No per-frame setup; MediaPlayer draws straight onto the surface given in createPlayer.
	 */
	@Override
	public void onInitFrame(SurfaceTexture surfaceTexture){

	}

	@Override
	public void onUpdate() {
		if (mIsReady) {
			// Events fire only past 265 ms of movement in either direction. From a baseline of
			// 1000, a reading of 1200 sends nothing, while 1300 sends both events and moves the
			// baseline to 1300.
			if (Math.abs(mMediaPlayer.getCurrentPosition() - mPositionCache) > 265) {
				if (mOnEventListener != null) {
					mOnEventListener.onEventListener(PlayerStates.PositionChanged, getPosition());
					mOnEventListener.onEventListener(PlayerStates.TimeChanged, getTime());
				}

				mPositionCache = mMediaPlayer.getCurrentPosition();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Completion after an error is not reported as EndReached. mIsError is cleared only by
		// stop.
		if (mIsReady && mOnEventListener != null && !mIsError) {
			mOnEventListener.onEventListener(PlayerStates.EndReached, null);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Error code -38 is not forwarded to the listener but still sets mIsError.
		if (mMediaPlayer != null && mOnEventListener != null && what != -38) {
			mOnEventListener.onEventListener(PlayerStates.EncounteredError, null);
		}

		mIsError = true;
		// Returning false leaves the error unhandled, and MediaPlayer then calls onCompletion,
		// which checks mIsError for this case.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Info events are not consumed and raise no player event.
		return false;
	}

	/**
	 * Seek completion raises no event. onUpdate reports the new position once it differs by more
	 * than 265 ms.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {

	}
}
