/*
 * Stand-in for the native render plug-in (libUniversalMediaPlayer) that draws the video into Unity's
 * texture. Nothing renders here: it hands out a new texture name at each call and draws nothing.
 */
package stubs.universalmediaplayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import qualetec.universalmediaplayer.core.UniversalMediaPlayer;

@Implements(UniversalMediaPlayer.class)
public class ShadowUniversalMediaPlayer {
    private static int textureNames;

    @Implementation
    protected void nativeInit() {
    }

    @Implementation
    protected int genSurfaceTexturePointer(int pointer) {
        return ++textureNames;
    }

    @Implementation
    protected void setSurfaceTextureMatrix(int pointer, float[] surfaceTransformMatrix) {
    }

    @Implementation
    protected void clearMediaPlayerTexture(int pointer) {
    }
}
