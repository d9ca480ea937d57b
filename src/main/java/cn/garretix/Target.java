package cn.garretix;

/**
 * Java handle to a native target that a tracker looks for.
 */
public abstract class Target extends RefBase {
    protected Target(long cptr, RefBase dummy) {
        super(cptr, dummy);
    }

    /**
     * Implemented by concrete targets; BindingTest shows runtimeID and uid differ between targets.
     */
    public abstract int runtimeID();
    public abstract String uid();
    public abstract String name();
    public abstract String meta();
    public abstract void setName(String name);
    public abstract void setMeta(String meta);
}
