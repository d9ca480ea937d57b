package cn.garretix;

/**
 * Java handle to the native source that input frames come from.
 */
public class InputFrameSource extends RefBase {
    /**
     * Wraps a native pointer made elsewhere; nothing is allocated here.
     */
    protected InputFrameSource(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }
}
