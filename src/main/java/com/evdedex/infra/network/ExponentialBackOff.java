package com.evdedex.infra.network;

/**
 * Implementation of an exponential back-off. After every calculated retry the current interval
 * is multiplied by {@link #mMultiplier}, up to {@link #mMaxIntervalMillis}.
 * The next delay is a random value around {@link #mCurrentIntervalMillis} (according to
 * {@link #mRandomizationFactor}).
 */
public class ExponentialBackOff implements BackOff {
    private static final int DEFAULT_INITIAL_INTERVAL_MILLIS = 500;
    private static final double DEFAULT_RANDOMIZATION_FACTOR = 0;
    private static final double DEFAULT_MULTIPLIER = 1.5;
    private static final int DEFAULT_MAX_INTERVAL_MILLIS = 60000;
    private static final int DEFAULT_MAX_ELAPSED_TIME_MILLIS = 900000;

    /**
     * The current retry interval.
     */
    private int mCurrentIntervalMillis;

    /**
     * The initial retry interval in milliseconds.
     */
    private final int mInitialIntervalMillis;

    /**
     * The factor used to calculate the next retry interval.
     * The bigger the factor is, the bigger is this delta and hence the interval increase.
     */
    private final double mRandomizationFactor;

    /**
     * The value to multiple the current interval with for each retry attempt.
     */
    private final double mMultiplier;

    /**
     * The maximum value of the back off period in milliseconds. Once the next delay
     * reaches this limit, STOP is returned.
     */
    private final int mMaxIntervalMillis;

    /**
     * The maximum elapsed time since the last reset.
     */
    private final int mMaxElapsedTimeMillis;

    /**
     * The system time when the {{@link #reset()}} was called.
     */
    private long mStartTimeNanos;

    /**
     * Calculating retry number, how many times calculateNextBackOffMillis produced a delay.
     */
    private int mRetryNumber;

    private long mNextDelay;


    /**
     * Creates an instance of ExponentialBackOff using the given builder Pattern.
     * Default initial back off is 500 milliseconds.
     * Default randomization factor is 0 which means there is no randomization.
     * Default back off factor is 1.5.
     * <pre>
     * Default maximum back off time is 60 seconds.
     * Default maximum elapsed time is 15 minutes.
     * </pre>
     */
    private ExponentialBackOff(Builder builder) {
        mInitialIntervalMillis = builder.initialIntervalMillis;
        mRandomizationFactor = builder.randomizationFactor;
        mMultiplier = builder.multiplier;
        mMaxIntervalMillis = builder.maxIntervalMillis;
        mMaxElapsedTimeMillis = builder.maxElapsedTimeMillis;
        mRetryNumber = 0;
        reset();
    }

    /**
     * Builder Pattern.
     */
    public static class Builder {
        int initialIntervalMillis = DEFAULT_INITIAL_INTERVAL_MILLIS;
        double randomizationFactor = DEFAULT_RANDOMIZATION_FACTOR;
        double multiplier = DEFAULT_MULTIPLIER;
        int maxIntervalMillis = DEFAULT_MAX_INTERVAL_MILLIS;
        int maxElapsedTimeMillis = DEFAULT_MAX_ELAPSED_TIME_MILLIS;

        public ExponentialBackOff build() {
            return new ExponentialBackOff(this);
        }

        public Builder setInitialIntervalMillis(int initialIntervalMillis) {
            this.initialIntervalMillis = initialIntervalMillis;
            return this;
        }

        public Builder setMultiplier(double multiplier) {
            this.multiplier = multiplier;
            return this;
        }

        public Builder setMaxIntervalMillis(int maxIntervalMillis) {
            this.maxIntervalMillis = maxIntervalMillis;
            return this;
        }

        public Builder setMaxElapsedTimeMillis(int maxElapsedTimeMillis) {
            this.maxElapsedTimeMillis = maxElapsedTimeMillis;
            return this;
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        mCurrentIntervalMillis = mInitialIntervalMillis;
        // nanoTime is monotonic, so wall-clock changes do not shorten or extend the max elapsed
        // time window.
        mStartTimeNanos = System.nanoTime();
        mRetryNumber = 0;
        // Until calculateNextBackOffMillis runs after a reset, getNextBackOffMillis returns 0, not
        // STOP.
        mNextDelay = 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getNextBackOffMillis() {
        return mNextDelay;
    }

    @Override
    public void calculateNextBackOffMillis() {
        // Elapsed time is counted from the last reset(), not from the previous retry.
        if (getElapsedTimeMillis() > mMaxElapsedTimeMillis) {
            // On STOP the retry count goes back to 0, but the current interval keeps growing. Only
            // reset() restores the initial interval.
            mRetryNumber = 0;
            mNextDelay = STOP;
        } else {
            mNextDelay = getRandomValueFromInterval(mRandomizationFactor, Math.random(), mCurrentIntervalMillis);
            if (mNextDelay >= mMaxIntervalMillis) {
                mRetryNumber = 0;
                mNextDelay = STOP;
            } else {
                // The count is raised only when a delay was produced, so it equals the number of
                // delays since the last reset or STOP.
                mRetryNumber++;
                incrementCurrentInterval();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRetryNumber() {
        return mRetryNumber;
    }

    /**
     * @return The elapsed time in milliseconds.
     */
    private long getElapsedTimeMillis() {
        // Nanoseconds divided by 1,000,000 give milliseconds. For example, 2,500,000,000 ns
        // becomes 2500 ms.
        return (System.nanoTime() - mStartTimeNanos) / 1000000;
    }

    /**
     * Returns a random value from the interval [currentInterval - randomization_factor * currentInterval,
     * currentInterval + randomization_factor * currentInterval].
     *
     * @param randomizationFactor The randomization factor to use.
     * @param random              The random value (in percentage) within given range.
     * @param currentIntervalMillis The {@link #mCurrentIntervalMillis}.
     */
    private long getRandomValueFromInterval(double randomizationFactor, double random,
                                            int currentIntervalMillis) {

        // For example, interval 2 with factor 0.5 gives delta 1 and a range of 1 to 3. The result
        // is 1, 2 or 3. With factor 0 the result is always the interval, because random is below 1.
        double delta = randomizationFactor * currentIntervalMillis;
        double minInterval = currentIntervalMillis - delta;
        double maxInterval = currentIntervalMillis + delta;

        // Get a random value from the range [minInterval, maxInterval].
        // The formula used below has a +1 because if the minInterval is 1 and the maxInterval
        // is 3 then we want a 33% chance for selecting either 1, 2 or 3.
        int randomValue = (int) (minInterval + random * (maxInterval - minInterval + 1));


        return randomValue;
    }

    /**
     * Increments the current interval by {@link #mMultiplier} times.
     */
    private void incrementCurrentInterval() {
        // Check for overflow, if overflow is detected set the current interval to the max interval.
        if (mCurrentIntervalMillis >= mMaxIntervalMillis / mMultiplier) {
            mCurrentIntervalMillis = mMaxIntervalMillis;
        } else {
            // The cast truncates. 333 * 1.5 = 499.5 becomes 499.
            mCurrentIntervalMillis = (int) (mCurrentIntervalMillis * mMultiplier);
        }
    }
}
