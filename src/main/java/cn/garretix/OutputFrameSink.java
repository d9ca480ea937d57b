package cn.garretix;

/**
 * Java handle to a native sink that takes output frames.
 */
public class OutputFrameSink extends RefBase {
    /**
     * Wraps a native pointer made elsewhere; nothing is allocated here.
     */
    protected OutputFrameSink(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }
}
