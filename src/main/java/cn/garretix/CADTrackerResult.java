/*
 * Declares a tracker result whose target instance list is read and written only through native
 * overrides.
 */
package cn.garretix;

import java.util.ArrayList;

public class CADTrackerResult extends TargetTrackerResult {
    protected CADTrackerResult(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }

    @Override
    public native void setTargetInstances(ArrayList<TargetInstance> value);
    @Override
    public native ArrayList<TargetInstance> targetInstances();
}
