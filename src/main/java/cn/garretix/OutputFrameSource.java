package cn.garretix;

/**
 * Java handle to the native source that a component's output frames come from.
 */
public class OutputFrameSource extends RefBase {
    /**
     * Wraps a native pointer made elsewhere; nothing is allocated here.
     */
    protected OutputFrameSource(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }
}
