package cn.garretix;

/**
 * Java handle to a native memory buffer.
 */
public class Buffer extends RefBase {
    /**
     * Wraps a native pointer made elsewhere; nothing is allocated here.
     */
    protected Buffer(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }
}
