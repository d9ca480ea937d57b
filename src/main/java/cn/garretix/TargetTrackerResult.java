package cn.garretix;

import java.util.ArrayList;

/**
 * Result of a target tracker: the target instances that it found.
 */
public abstract class TargetTrackerResult extends FrameFilterResult {
    protected TargetTrackerResult(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }

    /**
     * Implemented by the concrete result; each element is a handle to one found instance.
     */
    public abstract ArrayList<TargetInstance> targetInstances();
    public abstract void setTargetInstances(ArrayList<TargetInstance> value);
}
