/*
 * Stand-in for the AR engine's native motion tracker: its sink and source are objects of their own;
 * it tracks nothing.
 */
package stubs.garretix;

import cn.garretix.InputFrameSink;
import cn.garretix.MotionTracker;
import cn.garretix.OutputFrameSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MotionTracker.class)
public class ShadowMotionTracker {
    private final OutputFrameSource outputFrameSource = NativeObjects.create(OutputFrameSource.class);
    private final InputFrameSink inputFrameSink = NativeObjects.create(InputFrameSink.class);

    @Implementation
    protected static boolean isAvailable() {
        return true;
    }

    @Implementation
    protected static MotionTracker create() {
        return NativeObjects.create(MotionTracker.class);
    }

    @Implementation
    protected OutputFrameSource outputFrameSource() {
        return outputFrameSource;
    }

    @Implementation
    protected InputFrameSink inputFrameSink() {
        return inputFrameSink;
    }

    @Implementation
    protected boolean start() {
        return true;
    }
}
