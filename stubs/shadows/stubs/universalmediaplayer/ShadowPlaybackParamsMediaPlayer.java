/*
 * Stand-in for the device's decoder where Robolectric's ShadowMediaPlayer gives none: it keeps the
 * PlaybackParams that were set and hands them back, at normal speed until one is set.
 */
package stubs.universalmediaplayer;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowPlaybackParamsMediaPlayer extends ShadowMediaPlayer {
    private PlaybackParams playbackParams = new PlaybackParams().setSpeed(1.0f);

    /**
     * This never starts playback, unlike Android, where a nonzero speed after prepare acts as
     * start().
     */
    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        playbackParams = params;
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return playbackParams;
    }
}
