/*
 * Routes lifecycle events to the wrapped AppLifecycleListener. Only a specific ON_START event,
 * never the catch-all ON_ANY pass, calls onMoveToForeground.
 */
package com.galmetia.managers;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class AppLifecycleListener_LifecycleAdapter implements GeneratedAdapter {
    final AppLifecycleListener target;

    AppLifecycleListener_LifecycleAdapter(AppLifecycleListener target) {
        this.target = target;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_START) {
                // With a logger present, the call runs only if the logger approves it; without a
                // logger it always runs.
                if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                    target.onMoveToForeground();
                }
            }

        }
    }
}
