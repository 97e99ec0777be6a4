// Stand-in for com.google.android.gms.gcm.PeriodicTask and its Builder (Google Play services GCM
// Network Manager, not served; the app calls the builder by its obfuscated name PeriodicTask.a).
// The task runs at the end of every period, the first time one period after it is scheduled.
// Builder members under the names the callers use: a(Class) = setService, a(long) = setPeriod
// (seconds), a(String) = setTag, a(int) = setRequiredNetwork, a(boolean) = setRequiresCharging,
// b(boolean) = setPersisted, c(boolean) = setUpdateCurrent, b() = build.
package com.google.android.gms.gcm;

public final class PeriodicTask extends Task {

    private final long period;

    private PeriodicTask(a builder) {
        super(builder.service, builder.tag, builder.requiredNetwork, builder.requiresCharging, builder.persisted,
                builder.updateCurrent);
        if (builder.period <= 0) {
            throw new IllegalArgumentException("A periodic task needs a period of at least one second");
        }
        period = builder.period;
    }

    @Override
    long firstDelaySeconds() {
        return period;
    }

    @Override
    long periodSeconds() {
        return period;
    }

    @Override
    public String toString() {
        return "PeriodicTask " + tag + " every " + period + " s";
    }

    public static final class a extends Task.Builder<a> {

        private long period;
        private boolean persisted;
        private boolean updateCurrent;

        public a a(long periodSeconds) {
            period = periodSeconds;
            return this;
        }

        public a b(boolean persisted) {
            this.persisted = persisted;
            return this;
        }

        public a c(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public PeriodicTask b() {
            return new PeriodicTask(this);
        }
    }
}
