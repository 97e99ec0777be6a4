// Stand-in for com.google.android.gms.gcm.GcmNetworkManager (Google Play services GCM Network
// Manager, not served): getInstance, schedule, and the RESULT_* codes that GcmTaskService.onRunTask
// returns.
//
// A due task is handed to its GcmTaskService: the service is started with an explicit intent
// (action ACTION_TASK_READY, the task's tag in the extra "tag"), and the service calls onRunTask.
// A one-off task is due at the start of its window (a window starting at 0 starts the service
// within schedule itself); a periodic task is due at the end of every period, timed on the main
// looper (under Robolectric: ShadowLooper idleFor). Scheduling a tag that is still pending keeps the
// pending task unless the new one has updateCurrent. A run that returns RESULT_RESCHEDULE is run
// again 30 seconds later. Schedules live in memory only.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    /**
     * One fixed 30-second wait for every retry; the real manager backs off exponentially from 30
     * seconds by default.
     */
    private static final long RETRY_DELAY_MILLIS = 30_000L;
    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> pending = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application (as in every Robolectric test) gets a fresh manager.
        if (instance == null || instance.context != appContext) {
            instance = new GcmNetworkManager(appContext);
        }
        return instance;
    }

    public void schedule(Task task) {
        String key = task.serviceName + "/" + task.tag;
        synchronized (pending) {
            Runnable old = pending.get(key);
            if (old != null) {
                if (!task.updateCurrent) {
                    return;
                }
                handler.removeCallbacks(old);
                pending.remove(key);
            }
            if (task.periodSeconds() == 0 && task.firstDelaySeconds() == 0) {
                startService(task.serviceName, task.tag);
                return;
            }
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    synchronized (pending) {
                        if (pending.get(key) != this) {
                            return;
                        }
                        if (task.periodSeconds() > 0) {
                            handler.postDelayed(this, task.periodSeconds() * 1000L);
                        } else {
                            pending.remove(key);
                        }
                    }
                    startService(task.serviceName, task.tag);
                }
            };
            pending.put(key, run);
            handler.postDelayed(run, task.firstDelaySeconds() * 1000L);
        }
    }

    /** Called by GcmTaskService when a run returned RESULT_RESCHEDULE. */
    void retry(String serviceName, String tag) {
        handler.postDelayed(() -> startService(serviceName, tag), RETRY_DELAY_MILLIS);
    }

    private void startService(String serviceName, String tag) {
        Intent intent = new Intent(GcmTaskService.ACTION_TASK_READY)
                .setClassName(context, serviceName)
                .putExtra(GcmTaskService.EXTRA_TAG, tag);
        try {
            if (context.startService(intent) == null) {
                Log.w("GcmNetworkManager", "No service " + serviceName + " for task " + tag);
            }
        } catch (IllegalStateException | SecurityException ex) {
            Log.w("GcmNetworkManager", "Cannot start " + serviceName + " for task " + tag, ex);
        }
    }
}
