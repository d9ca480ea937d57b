/*
 * Declares a native motion tracker that has an input frame sink and an output frame source, with
 * start, stop and close.
 */
package cn.garretix;

public class MotionTracker extends RefBase {
    protected MotionTracker(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }

    public static native boolean isAvailable();
    public static native MotionTracker create();
    public native OutputFrameSource outputFrameSource();
    public native InputFrameSink inputFrameSink();
    public native boolean start();
    public native void stop();
    public native void close();
}
