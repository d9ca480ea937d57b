package cn.garretix;

/**
 * Java handle to a native target instance found in a frame.
 */
public class TargetInstance extends RefBase {
    /**
     * Wraps a native pointer made elsewhere; nothing is allocated here.
     */
    protected TargetInstance(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }
}
