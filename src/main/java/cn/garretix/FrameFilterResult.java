package cn.garretix;

/**
 * Java handle to a native result of a frame filter.
 */
public class FrameFilterResult extends RefBase {
    /**
     * Wraps an existing pointer; TargetTrackerResult builds on this class.
     */
    protected FrameFilterResult(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }
}
