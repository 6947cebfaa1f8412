package net.pelvevik.android.core;

/**
 * The server's status for this device, as fetched at start.
 */
public final class ServerStatus {

    /**
     * Matches the StatsReporter's starting interval of 60 seconds.
     */
    private static final int DEFAULT_REPORT_INTERVAL = 60;

    private final int epoch;
    private final boolean backgroundService;
    private final boolean positionService;
    private final long timestamp;

    public ServerStatus(int epoch, boolean backgroundService, boolean positionService, long timestamp) {
        this.epoch = epoch;
        this.backgroundService = backgroundService;
        this.positionService = positionService;
        this.timestamp = timestamp;
    }

    public int getEpoch() { return epoch; }

    /** Whether the SDK may run its foreground service while the app is in the background. */
    public boolean isBackgroundService() { return backgroundService; }

    public boolean isPositionService() { return positionService; }

    public long getTimestamp() { return timestamp; }

    /** The seconds between two reports: the server's epoch, 60 when it gives none. */
    public int getReportInterval() {
        // An epoch of zero or below counts as none: epoch 30 gives 30 seconds, epoch 0 gives 60.
        return epoch > 0 ? epoch : DEFAULT_REPORT_INTERVAL;
    }

    /** Whether the monitoring statistics are reported: the server's position service. */
    public boolean getStatsSettings() {
        return positionService;
    }
}
