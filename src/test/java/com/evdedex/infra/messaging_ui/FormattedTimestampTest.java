/*
 * Checks the date header text in the en-US locale: a timestamp from today reads "Today", one day
 * earlier reads "Yesterday", and an older date is spelled with the full month name, a two-digit
 * day and the year.
 */
package com.evdedex.infra.messaging_ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.SystemClock;

import com.evdedex.infra.messaging_ui.uicomponents.list.header.DateHeaderUtilsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class FormattedTimestampTest {

    @Test
    public void todayYesterdayOrTheDate() {
        Application app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the framework's clock is today too
        Calendar now = Calendar.getInstance();
        assertEquals("Today", DateHeaderUtilsKt.getFormattedTimestamp(app, now.getTimeInMillis()));
        now.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("Yesterday", DateHeaderUtilsKt.getFormattedTimestamp(app, now.getTimeInMillis()));
        Calendar old = Calendar.getInstance();
        // Only year, month and day are set; the time of day stays that of now, and the expected
        // header carries no time.
        old.set(2024, Calendar.MARCH, 5);
        assertEquals("March 05, 2024", DateHeaderUtilsKt.getFormattedTimestamp(app, old.getTimeInMillis()));
    }
}
