package com.galmetia;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;

import com.galmetia.managers.AppLifecycleListener;

/**
 * Observes the whole process coming to the foreground and tells the activity that registered last.
 */
public class MonitoApplication extends Application {

    private static MonitoApplication instance;
    private final AppLifecycleListener lifecycleListener = new AppLifecycleListener();

    public static MonitoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener);
    }

    void register(CustomActivity activity) {
        // Only the activity that registered last is told; each call replaces the one before.
        lifecycleListener.setListener(activity);
    }
}
