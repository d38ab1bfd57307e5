/*
 * Tests the read-acknowledgement and push-unregister commands against a brand connected through
 * ConnectTest.connectBrand on StandInServer. Answers logs every success or error and releases its
 * latch on the first one, so a test waits for one answer and then reads the log. tearDown also
 * clears the conversations SendReadAcknowledgementCommand remembers as acknowledged, because that
 * static state would otherwise carry into the next test.
 */
package com.evdedex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.LPConversationsHistoryStateToDisplay;
import com.evdedex.infra.PushUnregisterType;
import com.evdedex.infra.database.DatabaseManager;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.messaging.commands.pusher.SendReadAcknowledgementCommand;
import com.evdedex.messaging.commands.pusher.UnregisterPusherCommand;
import com.evdedex.stubs.AndroidKeyStoreStandIn;
import com.evdedex.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PusherCommandsTest {

    private static final String BRAND = "brand-push";
    private StandInServer server;
    private Application app;
    private Messaging messaging;

    /** Every answer a command gave. */
    private static class Answers<T> implements ICallback<T, Exception> {
        final List<String> log = new CopyOnWriteArrayList<>();
        /**
         * Only the first answer is awaited. Later answers still land in log.
         */
        final CountDownLatch first = new CountDownLatch(1);

        @Override
        public void onSuccess(T value) {
            log.add("ok " + value);
            first.countDown();
        }

        @Override
        public void onError(Exception error) {
            log.add("error");
            first.countDown();
        }

        Answers<T> await() throws InterruptedException {
            assertTrue("no answer", first.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer().start();
        // Every test starts from a connected brand with one open dialog, dialog-open in conv-open.
        messaging = ConnectTest.connectBrand(server, BRAND, "conv-open", "dialog-open");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        ForegroundService.getInstance().unregisterAll();
        DatabaseManager.getInstance().clear();
        SendReadAcknowledgementCommand.clearAcknowledgedConversations();
    }

    @Test
    public void readAcknowledgementIsSentOnceAndAnsweredPerConversation() throws Exception {
        Answers<String> answers = new Answers<>();
        new SendReadAcknowledgementCommand(messaging, BRAND, "dialog-open", "conv-open", answers).execute();
        // The first acknowledgement answers with its conversation id and sends one PUT whose body
        // holds the consumer id and that conversation id.
        assertEquals("[ok conv-open]", answers.await().log.toString());
        RecordedRequest put = server.received("/api/account/" + BRAND + "/device/read-ack").get(0);
        assertEquals("PUT", put.getMethod());
        JSONObject body = new JSONObject(put.getBody().clone().readUtf8());
        assertEquals(messaging.amsUsers.getConsumerId(BRAND), body.getString("consumerId"));
        assertEquals("conv-open", body.getJSONArray("conversationIds").getString(0));

        Answers<String> again = new Answers<>();
        // A repeat for the same conversation answers the same way but sends no second request, so
        // the count stays 1.
        new SendReadAcknowledgementCommand(messaging, BRAND, "dialog-open", "conv-open", again).execute();
        assertEquals("[ok conv-open]", again.await().log.toString());
        assertEquals(1, server.received("/api/account/" + BRAND + "/device/read-ack").size());

        Answers<String> unknown = new Answers<>();
        new SendReadAcknowledgementCommand(messaging, BRAND, "dialog-open", "conv-unknown", unknown).execute();
        assertEquals("[ok ]", unknown.await().log.toString()); // 404, internal code 23: nothing to acknowledge
    }

    @Test
    public void readAcknowledgementWaitsForTheRightStateAndTheForeground() throws Exception {
        // Foregrounded with CLOSE history, an acknowledgement must neither answer nor send.
        messaging.moveToForeground(BRAND, messaging.mAccountsController.getLPAuthenticationParams(BRAND),
                new ConversationViewParams(LPConversationsHistoryStateToDisplay.CLOSE));
        Answers<String> closedHistory = new Answers<>();
        new SendReadAcknowledgementCommand(messaging, BRAND, "dialog-open", "conv-open", closedHistory).execute();

        // The brand is foregrounded again with OPEN history and then unregistered, so the second
        // command runs with the brand in the background.
        ForegroundService.getInstance().unregisterBrand(BRAND);
        messaging.moveToForeground(BRAND, messaging.mAccountsController.getLPAuthenticationParams(BRAND),
                new ConversationViewParams(LPConversationsHistoryStateToDisplay.OPEN));
        ForegroundService.getInstance().unregisterBrand(BRAND);
        Answers<String> background = new Answers<>();
        new SendReadAcknowledgementCommand(messaging, BRAND, "dialog-open", "conv-open", background).execute();

        // The 300 ms sleep gives both commands time to answer or send. The assertions require that
        // neither did.
        Thread.sleep(300);
        assertTrue(closedHistory.log.isEmpty() && background.log.isEmpty());
        assertTrue(server.received("/api/account/" + BRAND + "/device/read-ack").isEmpty());
    }

    private void registeredForPush() {
        // Marks the brand as registered and stores FCM as the push platform in
        // lp_push_message_pref, which the unregister body then reports.
        PreferenceManager.getInstance().setBooleanValue(PreferenceManager.IS_PUSHER_REGISTERED_PREFERENCE_KEY, BRAND, true);
        app.getSharedPreferences("lp_push_message_pref", Context.MODE_PRIVATE).edit().putString("push_platform", "FCM").commit();
    }

    @Test
    public void unregisterRecordsTheDeviceAndClearsTheRegistration() throws Exception {
        Answers<Void> notRegistered = new Answers<>();
        // Without registration, the command answers success with null and sends nothing.
        new UnregisterPusherCommand(messaging, BRAND, "app-1", PushUnregisterType.ALL, notRegistered, false).execute();
        assertEquals("[ok null]", notRegistered.await().log.toString());
        assertTrue(server.received("/api/account/" + BRAND + "/device/unregister").isEmpty());

        registeredForPush();
        Answers<Void> answers = new Answers<>();
        new UnregisterPusherCommand(messaging, BRAND, "app-1", PushUnregisterType.ALL, answers, false).execute();
        assertEquals("[ok null]", answers.await().log.toString());
        // The request carries v=2.0. The recorded device holds the consumer id, platform FCM, auth
        // type UN_AUTH and unregister type ALL.
        assertEquals("/api/account/" + BRAND + "/device/unregister?v=2.0", server.received("/api/account/" + BRAND + "/device/unregister").get(0).getPath());
        JSONObject device = server.unregisteredDevices().get(0);
        assertEquals(messaging.amsUsers.getConsumerId(BRAND), device.getString("consumerId"));
        assertEquals("FCM", device.getString("platform"));
        assertEquals("UN_AUTH", device.getString("authType"));
        assertEquals("ALL", device.getString("unregisterType"));
        // The default passed is true, so false proves the registered flag was written false. The
        // app id is stored as app-1.
        assertFalse(PreferenceManager.getInstance().getBooleanValue(PreferenceManager.IS_PUSHER_REGISTERED_PREFERENCE_KEY, BRAND, true));
        assertEquals("app-1", PreferenceManager.getInstance().getStringValue(PreferenceManager.APP_ID_PREFERENCE_KEY, BRAND, null));
    }

    @Test
    public void aFullLogoutRetriesThreeTimesThenFails() throws Exception {
        registeredForPush();
        Answers<Void> answers = new Answers<>();
        // With the last argument true, a refused request is tried 4 times in all, the first try
        // plus three retries. The command then answers with an error.
        new UnregisterPusherCommand(messaging, BRAND, "", PushUnregisterType.ALL, answers, true).execute(); // no app id: refused
        assertEquals("[error]", answers.await().log.toString());
        assertEquals(4, server.received("/api/account/" + BRAND + "/device/unregister").size());
        // The default passed is false, so true shows the registration flag was kept after the
        // failure.
        assertTrue(PreferenceManager.getInstance().getBooleanValue(PreferenceManager.IS_PUSHER_REGISTERED_PREFERENCE_KEY, BRAND, false));
    }

    @Test
    public void offlineUnregisterWaitsForTheNetwork() throws Exception {
        registeredForPush();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is saved so it can be restored after the disconnected Wi-Fi
        // state below makes the command wait.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Answers<Void> answers = new Answers<>();
        new UnregisterPusherCommand(messaging, BRAND, "app-1", PushUnregisterType.ALL, answers, false).execute();
        Thread.sleep(300);
        assertTrue(server.received("/api/account/" + BRAND + "/device/unregister").isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The shadow does not call registered callbacks on its own, so each onAvailable is invoked
        // by hand. The waiting command then sends exactly one unregister.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertEquals("[ok null]", answers.await().log.toString());
        assertEquals(1, server.unregisteredDevices().size());
    }
}
