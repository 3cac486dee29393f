package oracle.dbtools.extension.rcv.models.jobs;

/**
 * The unit of a job's interval, with the largest interval it allows.
 */
public enum TimeUnit {
    HOURS(23), DAYS(31);

    private final int maxInterval;

    TimeUnit(int maxInterval) {
        this.maxInterval = maxInterval;
    }

    public int getMaxInterval() {
        return maxInterval;
    }
}
