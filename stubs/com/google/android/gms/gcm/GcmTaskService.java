// Stand-in for com.google.android.gms.gcm.GcmTaskService (Google Play services GCM Network Manager,
// not served): a Service that runs the tasks GcmNetworkManager hands it. Started with action
// ACTION_TASK_READY and the task's tag in the extra "tag", it calls onRunTask(TaskParams) off the
// main thread (a new thread per run); when every run has finished it stops itself, and a run that
// returned RESULT_RESCHEDULE is handed to GcmNetworkManager to run again later.
// onInitializeTasks is the hook for subclasses that re-schedule lost tasks; nothing here loses them.
//
// For tests: setTaskExecutor(Runnable::run) makes onStartCommand call onRunTask on the calling
// thread; the stop (and a retry) then follow on the main looper. setTaskExecutor(null) restores
// the thread per run.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;

public abstract class GcmTaskService extends Service {

    static final String ACTION_TASK_READY = "com.google.android.gms.gcm.ACTION_TASK_READY";
    static final String EXTRA_TAG = "tag";

    private static volatile Executor taskExecutor;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int runningTasks;
    private int lastStartId;

    public static void setTaskExecutor(Executor executor) {
        taskExecutor = executor;
    }

    /**
     * Never called here; the real service calls it after the app is updated, when the manager has
     * cleared its tasks.
     */
    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String tag = intent != null && ACTION_TASK_READY.equals(intent.getAction())
                ? intent.getStringExtra(EXTRA_TAG) : null;
        if (tag == null) {
            if (runningTasks == 0) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        runningTasks++;
        Runnable run = () -> {
            int result;
            try {
                result = onRunTask(new TaskParams(tag));
            } catch (RuntimeException ex) {
                Log.e("GcmTaskService", "Task " + tag + " failed", ex);
                result = GcmNetworkManager.RESULT_FAILURE;
            }
            int finalResult = result;
            mainHandler.post(() -> onTaskFinished(tag, finalResult));
        };
        Executor executor = taskExecutor;
        if (executor != null) {
            executor.execute(run);
        } else {
            new Thread(run, "GcmTaskService " + tag).start();
        }
        return START_NOT_STICKY;
    }

    private void onTaskFinished(String tag, int result) {
        if (result == GcmNetworkManager.RESULT_RESCHEDULE) {
            GcmNetworkManager.getInstance(this).retry(getClass().getName(), tag);
        }
        runningTasks--;
        if (runningTasks == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
