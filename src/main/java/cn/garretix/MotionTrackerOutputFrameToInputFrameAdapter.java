/*
 * Declares a native adapter: its input is an output frame sink and its output is an input frame
 * source.
 */
package cn.garretix;

public class MotionTrackerOutputFrameToInputFrameAdapter extends RefBase {
    protected MotionTrackerOutputFrameToInputFrameAdapter(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }

    public static native MotionTrackerOutputFrameToInputFrameAdapter create();
    public native OutputFrameSink input();
    public native InputFrameSource output();
}
