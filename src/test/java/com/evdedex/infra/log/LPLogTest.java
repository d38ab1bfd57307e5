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

import java.util.List;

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
        LPLog.INSTANCE.setLoggingLevel(LogLevel.WARNING);
        LPLog.INSTANCE.d("Tag", "debug line");
        LPLog.INSTANCE.w("Tag", FlowTags.LOGIN, "warn line");
        LPLog.INSTANCE.e("Tag", ErrorCode.ERR_00000001, "error line", new IllegalStateException("boom"));

        List<ShadowLog.LogItem> out = ShadowLog.getLogsForTag("EvdeDex");
        assertEquals(2, out.size());
        assertEquals("[[Tag::LOGIN_FLOW]]  warn line", out.get(0).msg);
        assertEquals("[[Tag]]  [ERR_00000001] error line", out.get(1).msg);

        List<LogLine> all = LPLog.INSTANCE.getLogSnapshot(LogLevel.VERBOSE);
        assertEquals(4, all.size()); // start marker + 3 lines
        assertEquals(2, LPLog.INSTANCE.getLogSnapshot(LogLevel.WARNING).size());
        String block = LPLog.INSTANCE.getLogSnapshotStringBlock(LogLevel.ERROR);
        assertTrue(block, block.contains("[E] [Tag] [ERR_00000001] error line") && block.contains("IllegalStateException: boom"));
    }

    @Test
    public void historyKeepsTheLastHundredLines() {
        for (int i = 0; i < 150; i++) {
            LPLog.INSTANCE.i("Tag", "line " + i);
        }
        List<String> lines = LPLog.INSTANCE.getLogSnapshotStrings(LogLevel.VERBOSE);
        assertEquals(100, lines.size());
        assertTrue(lines.get(0).endsWith("line 50"));
    }

    @Test
    public void maskHidesValuesOnlyWhileMaskingIsOn() {
        assertEquals("********", LPLog.INSTANCE.mask("secret"));
        assertEquals("", LPLog.INSTANCE.mask(""));
        assertNull(LPLog.INSTANCE.mask(null));
        LPLog.INSTANCE.setDataMaskingEnabled(false);
        assertEquals("42", LPLog.INSTANCE.mask(42));
    }
}
