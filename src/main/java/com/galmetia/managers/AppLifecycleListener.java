package com.galmetia.managers;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;

/**
 * Lifecycle observer which throws foreground event when the app comes to visible from background
 */
public class AppLifecycleListener implements LifecycleObserver {

    // event listener
    private ForegroundListener listener;

    /**
     * Sets up the listener for AppLifeCycleListener
     * @param listener foreground listener
     */
    public void setListener(final ForegroundListener listener) {
        // Only one listener is kept. A later call replaces the earlier one, and passing null stops
        // notifications.
        this.listener = listener;
    }

    /**
     * Called when the application moves to the foreground
     * if listener is not null, it is notified
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground()
    {
        // notify about the new foreground event
        if (listener != null)
            listener.onForeground();
    }

    /**
     * Interface for observable listener
     */
    public interface ForegroundListener {
        /**
         * Called on every ON_START of the observed lifecycle owner, not only the first one.
         */
        void onForeground();
    }
}
