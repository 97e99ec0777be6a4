// Stand-in for com.google.android.gms.gcm.OneoffTask and its Builder (Google Play services GCM
// Network Manager, not served; the app calls the builder by its obfuscated name OneoffTask.a). The
// task runs once, at the start of its execution window. Builder members under the names the callers
// use: a(Class) = setService, a(long, long) = setExecutionWindow (seconds), a(String) = setTag,
// a(int) = setRequiredNetwork, a(boolean) = setRequiresCharging, b() = build.
package com.google.android.gms.gcm;

public final class OneoffTask extends Task {

    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(a builder) {
        super(builder.service, builder.tag, builder.requiredNetwork, builder.requiresCharging, false, false);
        if (builder.windowStart < 0 || builder.windowEnd < builder.windowStart) {
            throw new IllegalArgumentException("A one-off task needs an execution window with 0 <= start <= end");
        }
        windowStart = builder.windowStart;
        windowEnd = builder.windowEnd;
    }

    @Override
    long firstDelaySeconds() {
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

    public static final class a extends Task.Builder<a> {

        private long windowStart = -1;
        private long windowEnd = -1;

        public a a(long windowStartSeconds, long windowEndSeconds) {
            windowStart = windowStartSeconds;
            windowEnd = windowEndSeconds;
            return this;
        }

        public OneoffTask b() {
            return new OneoffTask(this);
        }
    }
}
