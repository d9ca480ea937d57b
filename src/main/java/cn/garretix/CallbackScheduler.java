package cn.garretix;

/**
 * Java handle to a native scheduler that runs callbacks.
 */
public class CallbackScheduler extends RefBase {
    protected CallbackScheduler(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }

    /**
     * Allocates a new native scheduler and keeps the pointer that _ctor returns.
     */
    public CallbackScheduler() {
        super(_ctor(), null);
    }
    private static native long _ctor();
}
