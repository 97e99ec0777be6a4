// Stand-in for com.google.android.gms.gcm.OneoffTask and its Builder (Google Play services GCM
// Network Manager, not served). The task runs once, at the start of its execution window (given in
// seconds).
package com.google.android.gms.gcm;

public final class OneoffTask extends Task {

    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.requiredNetwork, builder.requiresCharging, false, false);
        if (builder.windowStart < 0 || builder.windowEnd < builder.windowStart) {
            throw new IllegalArgumentException("A one-off task needs an execution window with 0 <= start <= end");
        }
        windowStart = builder.windowStart;
        windowEnd = builder.windowEnd;
    }

    @Override
    long firstDelaySeconds() {
        // Always the window start here; the real manager may run anywhere in the window.
        return windowStart;
    }

    @Override
    long periodSeconds() {
        return 0;
    }

    @Override
    public String toString() {
        return "OneoffTask " + tag + " [" + windowStart + ", " + windowEnd + "] s";
    }

    public static final class Builder extends Task.Builder<Builder> {

        private long windowStart = -1;
        private long windowEnd = -1;

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            windowStart = windowStartSeconds;
            windowEnd = windowEndSeconds;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
