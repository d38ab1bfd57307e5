/*
 * Checks Loggos, reached through Infra.instance.getLoggos(), which gathers LPMobileLog lines and
 * posts them as a JSON array to /api/loggos. Info and warning lines wait until an error, which
 * sends them all newest first; a further error within the hour stays queued, and a bulk that
 * failed to send is queued again and goes out with the next one. setUp clears PreferenceManager,
 * which the second test also clears to stand for the hour having passed, and starts a fresh
 * server.
 */
package com.evdedex.infra.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.logreporter.loggos.Loggos;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class LoggosTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Infra.instance.init(RuntimeEnvironment.getApplication());
        PreferenceManager.getInstance().clearAll();
        server = new StandInServer().start();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Waits until index + 1 bulks have arrived and parses the body of that one; the body is cloned
     * so reading it does not consume the recorded buffer.
     */
    private JSONArray bulk(int index) throws Exception {
        List<RecordedRequest> bulks = server.await("/api/loggos", index + 1);
        return new JSONArray(bulks.get(index).getBody().clone().readUtf8());
    }

    @Test
    public void infoAndWarningsWaitForAnErrorThatSendsThemAllOncePerHour() throws Exception {
        Infra.instance.init(RuntimeEnvironment.getApplication()); // a new Loggos, no domain yet
        LPMobileLog.i("Tag", "started");
        Infra.instance.getLoggos().init("brand", server.domain(), Collections.<String>emptyList());
        LPMobileLog.w("Tag", "slow");
        LPMobileLog.e("Tag", "failed");

        JSONArray sent = bulk(0);
        assertEquals(3, sent.length());
        // Newest first: the error, then the warning, then "started", which was logged before init
        // gave a domain; accountId is the brand passed to init.
        JSONObject newest = sent.getJSONObject(0);
        assertEquals("ERROR", newest.getString("level"));
        assertEquals("failed", newest.getString("message"));
        assertEquals("brand", newest.getString("accountId"));
        assertEquals("WARN", sent.getJSONObject(1).getString("level"));
        assertEquals("started", sent.getJSONObject(2).getString("message"));

        LPMobileLog.e("Tag", "again");
        // The pause gives a second bulk time to arrive; none does, and the send-error flag is off
        // after the first send.
        Thread.sleep(300);
        assertEquals(1, server.received("/api/loggos").size()); // within the hour: kept queued
        assertTrue(!Infra.instance.getLoggos().isShouldSendError());
    }

    @Test
    public void aFailedBulkIsQueuedAgain() throws Exception {
        Loggos loggos = Infra.instance.getLoggos();
        String domain = server.domain();
        // The server is closed before init, so the bulk for "lost?" cannot be delivered, and the
        // pause lets that send fail.
        server.close();
        loggos.init("brand", domain, Collections.<String>emptyList());
        LPMobileLog.e("Tag", "lost?");
        Thread.sleep(1000);

        server = new StandInServer().start();
        // The same Loggos instance is pointed at the new server's domain.
        loggos.init("brand", server.domain(), Collections.<String>emptyList());
        PreferenceManager.getInstance().clearAll(); // the hour has passed
        LPMobileLog.e("Tag", "next");

        JSONArray sent = bulk(0);
        assertEquals("next", sent.getJSONObject(0).getString("message"));
        // The bulk leads with "next" and also holds "lost?", which went back into the queue after
        // its failed send.
        assertTrue(sent.toString(), sent.toString().contains("\"lost?\""));
    }
}
