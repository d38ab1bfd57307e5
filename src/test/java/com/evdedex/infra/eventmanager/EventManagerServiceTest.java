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

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EventManagerServiceTest {

    @Test
    public void recordsWaitForAuthenticationThenAreSentAndCleared() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        Infra.instance.init(app);
        try (StandInServer server = new StandInServer().start()) {
            EventManagerService service = new EventManagerService();
            service.init(app, "brand1", "app-id");
            service.setDomain(server.domain());
            service.setConversationId("conv-1").logEvent("brand1", "tx-1", true, Event.CONVERSATION, null, null, app);
            service.logEvent("brand1", "tx-2", false, Event.CONVERSATION, "E1", "boom", app);
            EventManagerPreferences stored = new EventManagerPreferences();
            stored.init(app);
            assertEquals(2, stored.fetchLogsFromPreferences("brand1").size());
            assertTrue(server.received("/api/account").isEmpty()); // no token yet

            ConsumerManager consumerManager = new ConsumerManager(app, "brand1");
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
            JSONArray records = new JSONArray(upload.getBody().clone().readUtf8());
            assertEquals(2, records.length());
            JSONObject first = records.getJSONObject(0).getString("transactionId").equals("tx-1") ? records.getJSONObject(0) : records.getJSONObject(1);
            assertEquals("conversation", first.getString("eventType"));
            assertEquals("conv-1", first.getString("conversationId"));
            assertEquals("app-id", first.getString("outboundNumber"));
            assertEquals("mobile_sdk_android", first.getString("reporter"));

            long end = System.currentTimeMillis() + 5000;
            while (stored.fetchLogsFromPreferences("brand1") != null && !stored.fetchLogsFromPreferences("brand1").isEmpty()
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(stored.fetchLogsFromPreferences("brand1") == null || stored.fetchLogsFromPreferences("brand1").isEmpty());
            ForegroundService.getInstance().unregisterAll();
        }
    }
}
