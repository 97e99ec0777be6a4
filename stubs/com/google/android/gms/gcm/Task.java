// Stand-in for com.google.android.gms.gcm.Task (Google Play services GCM Network Manager, not
// served): what OneoffTask and PeriodicTask share, namely the GcmTaskService that runs the task, its
// tag (handed to onRunTask), whether scheduling it again replaces a pending one with the same tag
// (updateCurrent), and the conditions the app asks for (network state, charging, persistence), which
// this stand-in records but does not wait for: tasks run when due.
package com.google.android.gms.gcm;

public abstract class Task {

    final String serviceName;
    final String tag;
    /**
     * Network, charging and persistence are only recorded; the real manager waits for those
     * conditions and keeps persisted tasks over reboots.
     */
    final int requiredNetwork;
    final boolean requiresCharging;
    final boolean persisted;
    final boolean updateCurrent;

    Task(Class<? extends GcmTaskService> service, String tag, int requiredNetwork, boolean requiresCharging,
         boolean persisted, boolean updateCurrent) {
        if (service == null) {
            throw new IllegalArgumentException("A task needs the GcmTaskService that runs it");
        }
        if (tag == null || tag.isEmpty() || tag.length() > 100) {
            throw new IllegalArgumentException("A task needs a tag of 1 to 100 characters");
        }
        this.serviceName = service.getName();
        this.tag = tag;
        this.requiredNetwork = requiredNetwork;
        this.requiresCharging = requiresCharging;
        this.persisted = persisted;
        this.updateCurrent = updateCurrent;
    }

    /** What both task builders set. */
    @SuppressWarnings("unchecked")
    abstract static class Builder<B extends Builder<B>> {
        Class<? extends GcmTaskService> service;
        String tag;
        int requiredNetwork;
        boolean requiresCharging;

        public B setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return (B) this;
        }

        public B setTag(String tag) {
            this.tag = tag;
            return (B) this;
        }

        public B setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return (B) this;
        }

        public B setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return (B) this;
        }
    }

    /** Seconds from scheduling to the first run. */
    abstract long firstDelaySeconds();

    /** Seconds between runs, or 0 for a task that runs once. */
    abstract long periodSeconds();
}
