package com.evdedex.infra.network;

/**
 * This interface represents a back off strategy.
 */
public interface BackOff {

    /**
     * Indicates that there is no next back off value. <code>getNextBackOffMillis</code> value will be this one when
     * the back-off can't be supplied any more because it exceeded a limit.
     */
    public static final long STOP = -1L;

    /**
     * Resets the back-off to its initial state.
     */
    void reset();

    /**
     * Gets the number of milliseconds to back off the next operation.
     * <p/>
     * Subsequent calling of this method can return different values (depending on the implementation).
     *
     * @return <code>STOP</code> if there is no next back-off value; otherwise, a positive value.
     */
    long getNextBackOffMillis();

    /**
     * Calculates the number of milliseconds to back off for the next operation.
     * This value can be get with a subsequent calling of getNextBackOffMillis.
     * Subsequent calling of this method can return different values (depending on the implementation).
     */
    void calculateNextBackOffMillis();

    /**
     * Gets the retry number for the next operation.
     *
     * @return Retry number for the next operation.
     */
    int getRetryNumber();
}
