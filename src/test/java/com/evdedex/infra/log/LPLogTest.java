/*
 * Checks the LPLog singleton: the logging level filters what reaches logcat but not the in-memory
 * history, the history keeps the newest hundred lines with millisecond timestamps in local time,
 * and mask hides values only while masking is on. Because LPLog.INSTANCE keeps its state between
 * tests, the @Before method resets the level to INFO, turns masking on and clears the history.
 */
package com.evdedex.infra.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.errors.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LPLogTest {

    @Before
    public void reset() {
        LPLog.INSTANCE.setLoggingLevel(LogLevel.INFO);
        LPLog.INSTANCE.setDataMaskingEnabled(true);
        LPLog.INSTANCE.clearHistory();
    }

    @Test
    public void levelsFilterTheOutputButNotTheHistory() {
        // At WARNING the debug line is not printed, while the warning and the error are.
        LPLog.INSTANCE.setLoggingLevel(LogLevel.WARNING);
        LPLog.INSTANCE.d("Tag", "debug line");
        LPLog.INSTANCE.w("Tag", FlowTags.LOGIN, "warn line");
        LPLog.INSTANCE.e("Tag", ErrorCode.ERR_00000001, "error line", new IllegalStateException("boom"));

        List<ShadowLog.LogItem> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EvdeDex")) {
            if (item.msg.startsWith("[[Tag")) { // not the lines of other threads
                out.add(item);
            }
        }
        assertEquals(2, out.size());
        // Output lines read "[[tag::flow]]" or "[[tag]]", two spaces, then the message, with an
        // error code in brackets before it; FlowTags.LOGIN prints as LOGIN_FLOW.
        assertEquals("[[Tag::LOGIN_FLOW]]  warn line", out.get(0).msg);
        assertEquals("[[Tag]]  [ERR_00000001] error line", out.get(1).msg);

        // The history holds all three Tag lines despite the WARNING level, and a WARNING snapshot
        // holds two; its first entry is a start marker whose tag is not a Tag one.
        assertEquals(3, linesOfTag(LPLog.INSTANCE.getLogSnapshot(LogLevel.VERBOSE)));
        assertEquals(2, linesOfTag(LPLog.INSTANCE.getLogSnapshot(LogLevel.WARNING)));
        assertEquals("EvdeDex", LPLog.INSTANCE.getLogSnapshot(LogLevel.VERBOSE).get(0).getTag()); // the start marker
        // The ERROR block holds the level letter, tag, code and message, plus the throwable's
        // class and message, and begins with a date and time to the millisecond.
        String block = LPLog.INSTANCE.getLogSnapshotStringBlock(LogLevel.ERROR);
        assertTrue(block, block.contains("[E] [Tag] [ERR_00000001] error line") && block.contains("IllegalStateException: boom"));
        assertTrue(block, block.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[E\\].*")); // with milliseconds
    }

    private static int linesOfTag(List<LogLine> lines) {
        int count = 0;
        for (LogLine line : lines) {
            count += line.getTag().startsWith("Tag") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aLineJustAfterMidnightShowsHourZero() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // With the offset set to 60000 minus the time since UTC midnight, local time becomes
            // 00:01: at 15:00 UTC sinceMidnight is 54,000,000, the offset is -53,940,000 ms, and
            // 15:00 minus 14:59 gives 00:01.
            long sinceMidnight = System.currentTimeMillis() % 86_400_000L;
            TimeZone.setDefault(new SimpleTimeZone((int) (60_000 - sinceMidnight), "one minute past midnight"));
            LPLog.INSTANCE.i("Tag", "late line");
            List<String> lines = LPLog.INSTANCE.getLogSnapshotStrings(LogLevel.VERBOSE);
            assertTrue(lines.get(lines.size() - 1), lines.get(lines.size() - 1).contains(" 00:01:"));
        } finally {
            // The default zone is restored so other tests see the normal time.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void historyKeepsTheLastHundredLines() {
        for (int i = 0; i < 150; i++) {
            LPLog.INSTANCE.i("Tag", "line " + i);
        }
        List<String> lines = LPLog.INSTANCE.getLogSnapshotStrings(LogLevel.VERBOSE);
        assertEquals(100, lines.size());
        assertTrue(lines.get(99).endsWith("line 149"));
        assertTrue(!lines.toString().contains("line 0,") && !lines.get(0).contains("Start of EvdeDex"));
    }

    @Test
    public void maskHidesValuesOnlyWhileMaskingIsOn() {
        // Any non-empty value becomes eight asterisks whatever its length, so "secret" with six
        // characters gives eight; empty and null pass through, and with masking off the value's
        // text is returned.
        assertEquals("********", LPLog.INSTANCE.mask("secret"));
        assertEquals("", LPLog.INSTANCE.mask(""));
        assertNull(LPLog.INSTANCE.mask(null));
        LPLog.INSTANCE.setDataMaskingEnabled(false);
        assertEquals("42", LPLog.INSTANCE.mask(42));
    }
}
