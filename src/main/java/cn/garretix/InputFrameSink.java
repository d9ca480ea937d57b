package cn.garretix;

/**
 * Java handle to a native sink that takes input frames.
 */
public class InputFrameSink extends RefBase {
    /**
     * Wraps a native pointer made elsewhere; nothing is allocated here.
     */
    protected InputFrameSink(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }
}
