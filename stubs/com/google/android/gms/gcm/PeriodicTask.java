// Stand-in for com.google.android.gms.gcm.PeriodicTask and its Builder (Google Play services GCM
// Network Manager, not served). The task runs at the end of every period (given in seconds), the
// first time one period after it is scheduled.
package com.google.android.gms.gcm;

public final class PeriodicTask extends Task {

    private final long period;

    private PeriodicTask(Builder builder) {
        super(builder.service, builder.tag, builder.requiredNetwork, builder.requiresCharging, builder.persisted,
                builder.updateCurrent);
        if (builder.period <= 0) {
            throw new IllegalArgumentException("A periodic task needs a period of at least one second");
        }
        period = builder.period;
    }

    @Override
    long firstDelaySeconds() {
        // Exactly one period here; the real manager may run it earlier within a flex span.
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

    public static final class Builder extends Task.Builder<Builder> {

        private long period;
        private boolean persisted;
        private boolean updateCurrent;

        public Builder setPeriod(long periodSeconds) {
            period = periodSeconds;
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            this.persisted = persisted;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
