/*
 * Stand-in for the AR engine's native adapter from a motion tracker's output to an input: its two
 * ends are objects of their own; no frame passes.
 */
package stubs.garretix;

import cn.garretix.InputFrameSource;
import cn.garretix.MotionTrackerOutputFrameToInputFrameAdapter;
import cn.garretix.OutputFrameSink;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MotionTrackerOutputFrameToInputFrameAdapter.class)
public class ShadowMotionTrackerOutputFrameToInputFrameAdapter {
    private final OutputFrameSink input = NativeObjects.create(OutputFrameSink.class);
    private final InputFrameSource output = NativeObjects.create(InputFrameSource.class);

    @Implementation
    protected static MotionTrackerOutputFrameToInputFrameAdapter create() {
        return NativeObjects.create(MotionTrackerOutputFrameToInputFrameAdapter.class);
    }

    @Implementation
    protected OutputFrameSink input() {
        return input;
    }

    @Implementation
    protected InputFrameSource output() {
        return output;
    }
}
