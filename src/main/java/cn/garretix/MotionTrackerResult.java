/*
 * Declares a native result that reports a status code and a transform matrix.
 */
package cn.garretix;

public class MotionTrackerResult extends FrameFilterResult {
    protected MotionTrackerResult(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }

    public native int status();
    public native Matrix44F transform();
}
