package cn.garretix;

/**
 * Java handle to a native sink that takes feedback frames.
 */
public class FeedbackFrameSink extends RefBase {
    /**
     * Wraps a native pointer made elsewhere; nothing is allocated here.
     */
    protected FeedbackFrameSink(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }
}
