// Stand-in for com.google.android.gms.gcm.TaskParams (Google Play services GCM Network Manager, not
// served): what GcmTaskService.onRunTask gets; the app reads the task's tag.
package com.google.android.gms.gcm;

public final class TaskParams {

    /**
     * No extras Bundle here, unlike GCM's TaskParams.
     */
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
