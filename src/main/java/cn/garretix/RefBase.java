package cn.garretix;

/**
 * Base of every Java handle to a native engine object; it keeps the object's native pointer.
 */
public class RefBase {
    protected long cptr;

    /**
     * The dummy argument only keeps this signature apart from other constructors.
     */
    protected RefBase(long cptr, RefBase dummy) {
        // Only stores the pointer, as given, and makes no native call.
        this.cptr = cptr;
    }
}
