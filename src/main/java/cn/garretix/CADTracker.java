/*
 * Declares the Java side of a native tracker. Every method is native: the availability check and
 * factory, the frame source and sink accessors, start, stop and close, and target loading that
 * reports through a callback.
 */
package cn.garretix;

import java.util.ArrayList;

public class CADTracker extends RefBase {
    protected CADTracker(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }

    public static native boolean isAvailable();
    public static native CADTracker create();
    public native OutputFrameSource outputFrameSource();
    public native FeedbackFrameSink feedbackFrameSink();
    public native boolean start();
    public native void stop();
    public native void close();
    /**
     * The callback takes the Target and a boolean, and is handed over together with the scheduler.
     */
    public native void loadTarget(Target target, CallbackScheduler scheduler, FunctorOfVoidFromTargetAndBool callback);
    public native void unloadTarget(Target target, CallbackScheduler scheduler, FunctorOfVoidFromTargetAndBool callback);
    public native ArrayList<Target> targets();
}
