package cn.garretix;

/**
 * Callback that the app hands in to hear of a target and whether the call on it succeeded.
 */
public interface FunctorOfVoidFromTargetAndBool {
    /**
     * status is false when the call fails, as when unloading a target already unloaded.
     */
    void invoke(Target target, boolean status);
}
