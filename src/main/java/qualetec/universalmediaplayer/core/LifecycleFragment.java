/*
 * Relays each lifecycle callback it gets from its activity to every registered listener, after
 * first running the framework's own handling through super.
 */
package qualetec.universalmediaplayer.core;

import android.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment without a view that follows its activity's lifecycle and tells each listener of it.
 */
public class LifecycleFragment extends Fragment {
    /**
     * Listeners are called in the order added; the same listener added twice is called twice, and
     * none is ever removed.
     */
    private final List<CustomLifecycleCallbacks> mListeners = new ArrayList<>();

    public void AddLifecycleListener(CustomLifecycleCallbacks listener) {
        mListeners.add(listener);
    }

    @Override
    public void onStart() {
        // Fragment requires the super call, and it throws if an override skips it.
        super.onStart();
        for (CustomLifecycleCallbacks listener : mListeners) listener.onStarted();
    }

    @Override
    public void onResume() {
        super.onResume();
        for (CustomLifecycleCallbacks listener : mListeners) listener.onResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        for (CustomLifecycleCallbacks listener : mListeners) listener.onPaused();
    }

    @Override
    public void onStop() {
        super.onStop();
        for (CustomLifecycleCallbacks listener : mListeners) listener.onStopped();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (CustomLifecycleCallbacks listener : mListeners) listener.onDestroyed();
    }
}
