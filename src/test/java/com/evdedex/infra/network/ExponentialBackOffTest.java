/*
 * Checks that ExponentialBackOff produces growing delays and stops once they pass the maximum.
 * With the defaults, 500 becomes 750 and then 1125, and the retry count goes up by one each time.
 * With a 1000 ms start, a multiplier of 2 and a 3000 ms cap, the third interval would be 2000 x 2
 * = 4000. That is over 3000, so the next value is STOP and the retry count returns to 0. After
 * reset, the backoff starts again at 1000.
 */
package com.evdedex.infra.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExponentialBackOffTest {

    @Test
    public void delaysGrowByTheMultiplierUpToTheMaximum() {
        ExponentialBackOff backOff = new ExponentialBackOff.Builder().build(); // 500 ms, x1.5, max 60 s
        long[] expected = {500, 750, 1125};
        for (int i = 0; i < expected.length; i++) {
            // The value has to be calculated before getNextBackOffMillis reports it, so every read
            // comes after a calculate call.
            backOff.calculateNextBackOffMillis();
            assertEquals(expected[i], backOff.getNextBackOffMillis());
            assertEquals(i + 1, backOff.getRetryNumber());
        }

        ExponentialBackOff capped = new ExponentialBackOff.Builder()
                .setInitialIntervalMillis(1000).setMultiplier(2).setMaxIntervalMillis(3000).build();
        capped.calculateNextBackOffMillis();
        capped.calculateNextBackOffMillis();
        assertEquals(2000, capped.getNextBackOffMillis());
        capped.calculateNextBackOffMillis(); // the interval reached the maximum: stop
        assertEquals(BackOff.STOP, capped.getNextBackOffMillis());
        assertEquals(0, capped.getRetryNumber());

        capped.reset();
        capped.calculateNextBackOffMillis();
        assertEquals(1000, capped.getNextBackOffMillis());
    }
}
