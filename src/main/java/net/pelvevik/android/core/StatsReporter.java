package net.pelvevik.android.core;

/**
 * Holds how the SDK reports its statistics (the monitoring info): whether it does, and at which
 * interval its periodic work runs.
 */
public final class StatsReporter {

    /**
     * Volatile so a change made on one thread is seen by the periodic work; reporting is on, at 60
     * seconds, until configured.
     */
    private volatile boolean enabled = true;
    private volatile int reportInterval = 60;

    public void configure(boolean enabled) {
        this.enabled = enabled;
    }

    public void setReportInterval(int seconds) {
        this.reportInterval = seconds;
    }

    public boolean isEnabled() { return enabled; }

    public int getReportInterval() { return reportInterval; }
}
