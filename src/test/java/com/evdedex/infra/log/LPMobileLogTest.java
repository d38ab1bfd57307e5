/*
 * Checks that the static LPMobileLog calls write through the logger: each message goes out as
 * "[[tag]]" followed by two spaces and the text, a throwable given to e reaches the log item, and
 * w with only a throwable logs "WARNING" and the throwable's message. Lines are filtered by prefix
 * because other output shares the log tag.
 */
package com.evdedex.infra.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.Infra;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LPMobileLogTest {

    @Test
    public void writesThroughItsLoggerWithTheTagFolded() {
        Infra.instance.init(RuntimeEnvironment.getApplication());
        LPMobileLog.d("Tag", "debug");
        LPMobileLog.i("Tag", "info");
        LPMobileLog.e("Tag", "failed", new IllegalStateException("boom"));
        LPMobileLog.w("Tag", new IllegalArgumentException("bad"));

        List<ShadowLog.LogItem> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EvdeDex")) {
            if (item.msg.startsWith("[[Tag]]")) {
                out.add(item);
            }
        }
        // Lines come out in call order, one for each of the four calls.
        assertEquals("[[Tag]]  debug", out.get(0).msg);
        assertEquals("[[Tag]]  info", out.get(1).msg);
        assertEquals("[[Tag]]  failed", out.get(2).msg);
        assertTrue(out.get(2).throwable instanceof IllegalStateException);
        assertEquals("[[Tag]]  WARNING bad", out.get(3).msg);
    }
}
