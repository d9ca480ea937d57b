/*
 * Stand-in for the AR engine's native CAD tracker: it keeps the loaded targets and answers at once
 * on the caller's thread; it tracks nothing.
 */
package stubs.garretix;

import cn.garretix.CADTracker;
import cn.garretix.CallbackScheduler;
import cn.garretix.FeedbackFrameSink;
import cn.garretix.FunctorOfVoidFromTargetAndBool;
import cn.garretix.OutputFrameSource;
import cn.garretix.Target;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CADTracker.class)
public class ShadowCADTracker {
    private final ArrayList<Target> targets = new ArrayList<>();
    private final OutputFrameSource outputFrameSource = NativeObjects.create(OutputFrameSource.class);
    private final FeedbackFrameSink feedbackFrameSink = NativeObjects.create(FeedbackFrameSink.class);

    @Implementation
    protected static boolean isAvailable() {
        return true;
    }

    @Implementation
    protected static CADTracker create() {
        return NativeObjects.create(CADTracker.class);
    }

    @Implementation
    protected OutputFrameSource outputFrameSource() {
        return outputFrameSource;
    }

    @Implementation
    protected FeedbackFrameSink feedbackFrameSink() {
        return feedbackFrameSink;
    }

    @Implementation
    protected boolean start() {
        return true;
    }

    @Implementation
    protected void loadTarget(Target target, CallbackScheduler scheduler, FunctorOfVoidFromTargetAndBool callback) {
        targets.add(target);
        callback.invoke(target, true);
    }

    @Implementation
    protected void unloadTarget(Target target, CallbackScheduler scheduler, FunctorOfVoidFromTargetAndBool callback) {
        callback.invoke(target, targets.remove(target));
    }

    @Implementation
    protected ArrayList<Target> targets() {
        return new ArrayList<>(targets);
    }
}
