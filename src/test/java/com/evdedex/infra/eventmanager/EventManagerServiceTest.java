/*
 * Follows EventManagerService records from logging to upload. Records logged before anyone is
 * authenticated stay in EventManagerPreferences; once a ConsumerManager the service subscribed to
 * logs in, the stored records go to the events endpoint in one request with a bearer token and are
 * removed on success, while a record logged during that upload stays. A second service for the
 * same brand then writes old and new records to the shared preferences file. The StandInServer
 * subclass holds the first events upload open until the latch is released and answers every later
 * one with 500.
 */
package com.evdedex.infra.eventmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.Infra;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.auth.LPAuthenticationType;
import com.evdedex.infra.callbacks.AuthCallBack;
import com.evdedex.infra.managers.ConsumerManager;
import com.evdedex.infra.model.Consumer;
import com.evdedex.infra.model.errors.AuthError;
import com.evdedex.infra.preferences.EventManagerPreferences;
import com.evdedex.stubs.AndroidKeyStoreStandIn;
import com.evdedex.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EventManagerServiceTest {

    @Test
    public void recordsWaitForAuthenticationThenAreSentAndCleared() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        Infra.instance.init(app);
        // uploads counts events requests; the latch keeps the first upload in flight so tx-3 can
        // be logged meanwhile.
        final AtomicInteger uploads = new AtomicInteger();
        final CountDownLatch answerFirstUpload = new CountDownLatch(1);
        try (StandInServer server = new StandInServer() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // super.dispatch runs for every request before either override below, and its
                // response is what the first upload returns.
                MockResponse response = super.dispatch(request);
                // Every events request increments the count here: the first sees 1 and goes on to
                // wait, the second sees 2 and gets 500 at once.
                if (request.getPath().endsWith("/events") && uploads.incrementAndGet() > 1) {
                    return new MockResponse().setResponseCode(500); // later uploads fail
                }
                if (request.getPath().endsWith("/events")) {
                    try {
                        answerFirstUpload.await(10, TimeUnit.SECONDS); // the first upload stays in flight
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return response;
            }
        }.start()) {
            EventManagerService service = new EventManagerService();
            // The app id passed here comes back in each record as outboundNumber.
            service.init(app, "brand1", "app-id");
            service.setDomain(server.domain());
            // setConversationId returns the service, so tx-1 carries conv-1; tx-2 is logged with
            // the other flag, an error code and a message.
            service.setConversationId("conv-1").logEvent("brand1", "tx-1", true, Event.CONVERSATION, null, null, app);
            service.logEvent("brand1", "tx-2", false, Event.CONVERSATION, "E1", "boom", app);
            EventManagerPreferences stored = new EventManagerPreferences();
            stored.init(app);
            // Both records are stored and no request reached the account API, since no token
            // exists yet.
            assertEquals(2, stored.fetchLogsFromPreferences("brand1").size());
            assertTrue(server.received("/api/account").isEmpty()); // no token yet

            ConsumerManager consumerManager = new ConsumerManager(app, "brand1");
            // The service subscribes before login so it sees the authentication, and the brand is
            // registered with ForegroundService first.
            service.subscribeToAuthStateChanges(consumerManager);
            ForegroundService.getInstance().register("brand1", "target");
            consumerManager.login(new LPAuthenticationParams(LPAuthenticationType.SIGN_UP), server.domain(), "5.27.2", null,
                    null, null, false, new AuthCallBack() {
                        @Override
                        public void onAuthSuccess(Consumer consumer) {
                        }

                        @Override
                        public void onConsumerSwitch(Consumer oldConsumer, Consumer newConsumer) {
                        }

                        @Override
                        public void onAuthFailed(AuthError error) {
                        }
                    });

            RecordedRequest upload = server.await("/api/account/brand1/events", 1).get(0);
            assertTrue(upload.getHeader("Authorization").startsWith("Bearer "));
            // The body is a JSON array of both stored records; their order is not fixed, so tx-1
            // is picked out by transactionId.
            JSONArray records = new JSONArray(upload.getBody().clone().readUtf8());
            assertEquals(2, records.length());
            JSONObject first = records.getJSONObject(0).getString("transactionId").equals("tx-1") ? records.getJSONObject(0) : records.getJSONObject(1);
            // Event.CONVERSATION is sent as "conversation", and reporter is the same fixed value
            // for this record.
            assertEquals("conversation", first.getString("eventType"));
            assertEquals("conv-1", first.getString("conversationId"));
            assertEquals("app-id", first.getString("outboundNumber"));
            assertEquals("mobile_sdk_android", first.getString("reporter"));

            // an event logged while that upload is in flight (its own upload fails) stays after the first succeeds
            service.logEvent("brand1", "tx-3", true, Event.CONVERSATION, null, null, app);
            // Waiting for the second upload, which fails, before releasing the first means tx-3 is
            // stored and its own upload has failed when the first upload's success removes
            // records.
            server.await("/api/account/brand1/events", 2);
            answerFirstUpload.countDown();
            // Removal happens off the test thread, so this polls for up to five seconds while all
            // three records are still stored; fetch may return null when nothing is left.
            long end = System.currentTimeMillis() + 5000;
            while (stored.fetchLogsFromPreferences("brand1") != null && stored.fetchLogsFromPreferences("brand1").size() == 3
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            Set<String> left = stored.fetchLogsFromPreferences("brand1");
            // Only tx-3 remains: the successful upload removed just the two records it carried.
            assertEquals(1, left.size());
            assertTrue(left.iterator().next().contains("tx-3"));

            // after a restart the stored events and a new one reach the disk
            EventManagerService restarted = new EventManagerService();
            restarted.init(app, "brand1", "app-id");
            restarted.logEvent("brand1", "tx-4", true, Event.CONVERSATION, null, null, app);
            // The shared preferences file is written asynchronously, so this polls for up to five
            // seconds until tx-4 appears in it.
            File file = new File(app.getDataDir(), "shared_prefs/lp_log_shared_pref.xml");
            end = System.currentTimeMillis() + 5000;
            while (!(file.exists() && new String(Files.readAllBytes(file.toPath())).contains("tx-4")) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            String onDisk = new String(Files.readAllBytes(file.toPath()));
            // tx-3 from the first instance and tx-4 from the new one are both on disk.
            assertTrue(onDisk, onDisk.contains("tx-3") && onDisk.contains("tx-4"));
            // ForegroundService is a singleton, so the brand is unregistered to keep it out of
            // later tests.
            ForegroundService.getInstance().unregisterAll();
        }
    }
}
