package qualetec.universalmediaplayer.core;

/**
 * The activity lifecycle as LifecycleFragment passes it on.
 */
public interface CustomLifecycleCallbacks {
    /**
     * LifecycleFragment calls each of these after its own super callback has run.
     */
    void onStarted();

    void onResumed();

    void onPaused();

    void onStopped();

    void onDestroyed();
}
