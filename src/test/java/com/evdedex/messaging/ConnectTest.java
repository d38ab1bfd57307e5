/*
 * Drives the messaging SDK end to end against StandInServer. setUp starts the server, initializes
 * Infra and the messaging controller on a cleared database, registers an Events callback and
 * points csds_url at the server. Tests insert an open dialog straight into the SDK's SQLite file,
 * call moveToForeground, and block on the callback's latch. They then inspect the server's
 * recorded requests and socket frames, stored message rows and controller state. connectBrand
 * repeats this setup as a static helper so other test classes can start from a connected brand
 * whose dialog subscription has already been sent.
 */
package com.evdedex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.evdedex.api.EvdeDexCallback;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.Infra;
import com.evdedex.infra.LPConversationsHistoryStateToDisplay;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.auth.LPAuthenticationType;
import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.controller.DBEncryptionHelper;
import com.evdedex.infra.database.DatabaseManager;
import com.evdedex.infra.database.tables.DialogsTable;
import com.evdedex.infra.database.tables.MessagesTable;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.messaging.R;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.messaging.controller.connection.ConnectionParamsCache;
import com.evdedex.stubs.AndroidKeyStoreStandIn;
import com.evdedex.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private StandInServer server;
    private Application app;
    private Messaging messaging;
    /**
     * One Events per test instance. Its latch is single-use, so a test can wait only for the first
     * connection or error answer.
     */
    private final Events events = new Events();

    /** What the SDK told the host. */
    static class Events implements EvdeDexCallback {
        /**
         * Counted down by both onConnectionChanged and onError, so await returns on whichever
         * comes first. Later events still go to log.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * A CopyOnWriteArrayList is used because callbacks arrive on SDK threads while the test
         * thread reads the log.
         */
        final List<String> log = new CopyOnWriteArrayList<>();

        @Override
        public void onAgentTyping(boolean isTyping) {
            log.add("typing " + isTyping);
        }

        @Override
        public void onConnectionChanged(boolean isConnected) {
            log.add("connected " + isConnected);
            done.countDown();
        }

        @Override
        public void onError(LpError error, String message) {
            log.add("error " + error + " " + message);
            done.countDown();
        }

        Events await() throws InterruptedException {
            // The 15-second bound turns a hang into a failed assertion instead of a stuck test.
            assertTrue("no answer", done.await(15, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The keystore replacement is installed before Infra and messaging are initialized below.
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer().start();
        Infra.instance.init(app);
        DatabaseManager.getInstance().clear(); // no database of an earlier test's app
        MessagingFactory.getInstance().init(app);
        messaging = MessagingFactory.getInstance().getController();
        messaging.mEventsProxy.setCallback(events);
        Configuration.set(R.string.csds_url, server.domain()); // the setting that points the SDK here
    }

    @After
    public void tearDown() throws Exception {
        // Teardown stops the server, drops every foreground registration and clears the database.
        // This keeps singleton state from leaking into the next test.
        server.close();
        ForegroundService.getInstance().unregisterAll();
        DatabaseManager.getInstance().clear();
    }

    /**
     * The SDK started and the brand connected to the stand-in, with one open dialog (input that the
     * messaging server would have given) subscribed.
     */
    public static Messaging connectBrand(StandInServer server, String brandId, String conversationId, String dialogId) throws Exception {
        // Uses its own application and Events, and leaves the caller's fields alone. It repeats
        // setUp's steps except the keystore install and server start, which the caller must do
        // first.
        Application app = RuntimeEnvironment.getApplication();
        Infra.instance.init(app);
        DatabaseManager.getInstance().clear(); // no database of an earlier test's app
        MessagingFactory.getInstance().init(app);
        Messaging messaging = MessagingFactory.getInstance().getController();
        Events events = new Events();
        messaging.mEventsProxy.setCallback(events);
        Configuration.set(R.string.csds_url, server.domain());
        // The dialog is inserted before moveToForeground, so the subscription awaited below names
        // this dialog.
        addOpenDialog(brandId, conversationId, dialogId);
        messaging.moveToForeground(brandId, new LPAuthenticationParams(LPAuthenticationType.UN_AUTH),
                new ConversationViewParams(LPConversationsHistoryStateToDisplay.OPEN));
        // The log must hold exactly one "connected true" entry and no error before the helper
        // continues.
        assertEquals("[connected true]", events.await().log.toString());
        // Returns only after one subscribe frame reached the server, so callers get a brand
        // already past that step.
        server.awaitSocket("ms.SubscribeMessagingEvents", 1);
        return messaging;
    }

    static void addOpenDialog(String brandId, String conversationId, String dialogId) {
        // The row goes straight into lp_infra_tables.db, bypassing the SDK's own write path. The
        // target id equals the brand id, and state 0 is the value this helper uses for an open
        // dialog.
        ContentValues dialog = new ContentValues();
        dialog.put(DialogsTable.KEY_DIALOG_ID, dialogId);
        dialog.put(DialogsTable.KEY_CONVERSATION_ID, conversationId);
        dialog.put(DialogsTable.KEY_BRAND_ID, brandId);
        dialog.put(DialogsTable.KEY_TARGET_ID, brandId);
        dialog.put(DialogsTable.KEY_STATE, 0);
        android.database.sqlite.SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("lp_infra_tables.db", 0, null);
        db.insert(DialogsTable.TABLE_NAME, null, dialog);
        // The raw handle is closed right after the insert, so only the SDK's own connection
        // remains.
        db.close();
    }

    private void connect(String brandId, LPAuthenticationParams params) throws InterruptedException {
        messaging.moveToForeground(brandId, params, new ConversationViewParams(LPConversationsHistoryStateToDisplay.OPEN));
        // This waits on the shared single-use latch, so each test calls connect at most once.
        events.await();
    }

    @Test
    public void moveToForegroundConnectsTheBrand() throws Exception {
        addOpenDialog("brand-a", "conv-1", "dialog-1");
        connect("brand-a", new LPAuthenticationParams(LPAuthenticationType.UN_AUTH));

        assertEquals("[connected true]", events.log.toString());
        assertTrue(ForegroundService.getInstance().isBrandForeground("brand-a"));
        assertEquals(server.domain(), messaging.mAccountsController.getServiceUrl("brand-a", "pusher"));
        assertTrue(messaging.mAccountsController.getConnectionParamsCache("brand-a").isCsdsFilled());
        // The default passed is true, so a false result can only come from a stored value, here
        // written from the site settings.
        assertFalse(PreferenceManager.getInstance().getBooleanValue(PreferenceManager.SITE_SETTINGS_SDK_ANALYTICS_ENABLED_PREFERENCE_KEY, PreferenceManager.APP_LEVEL_PREFERENCES, true));
        assertEquals(server.domain(), Infra.instance.getLoggos().getDomain());
        String token = messaging.mAccountsController.getToken("brand-a");
        // The token the SDK holds is checked with the server's verify, and its subject must be the
        // consumer id the SDK stored for the brand.
        assertEquals(messaging.amsUsers.getConsumerId("brand-a"), server.verify(token).getSubject());
        assertTrue(messaging.mAccountsController.getAccount("brand-a").isSocketReady());

        // The body of the first subscribe frame carries the dialog and conversation ids inserted
        // above.
        JSONObject subscribe = server.awaitSocket("ms.SubscribeMessagingEvents", 1).get(0).getJSONObject("body");
        assertEquals("dialog-1", subscribe.getString("dialogId"));
        assertEquals("conv-1", subscribe.getString("conversationId"));
    }

    @Test
    public void notificationsAreStoredAndTypingIsBroadcast() throws Exception {
        addOpenDialog("brand-b", "conv-2", "dialog-2");
        connect("brand-b", new LPAuthenticationParams(LPAuthenticationType.UN_AUTH));
        server.awaitSocket("ms.SubscribeMessagingEvents", 1);
        Thread.sleep(200); // the subscription's answer

        server.notify("dialog-2", "conv-2", "agent-1", new JSONObject().put("type", "RichContentEvent")); // a type the SDK skips
        // A COMPOSING chat state must show up as "typing true". The log must also end up holding
        // "typing false".
        server.notify("dialog-2", "conv-2", "agent-1", new JSONObject().put("type", "ChatStateEvent").put("chatState", "COMPOSING"));
        server.notify("dialog-2", "conv-2", "agent-1", new JSONObject().put("type", "ContentEvent").put("message", "hello").put("contentType", "text/plain"));
        // The READ accept status with sequence list [3] applies to the content event above. The
        // row query below waits for status "2" and expects server sequence 3.
        server.notify("dialog-2", "conv-2", "agent-1", new JSONObject().put("type", "AcceptStatusEvent").put("status", "READ").put("sequenceList", new org.json.JSONArray().put(3)));

        Cursor row = null;
        // Notifications are stored asynchronously, so the query polls for up to 10 seconds, every
        // 50 ms. Each miss closes its cursor before retrying.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            row = app.openOrCreateDatabase("lp_infra_tables.db", 0, null).query(MessagesTable.TABLE_NAME, null,
                    MessagesTable.KEY_DIALOG_ID + "=? AND " + MessagesTable.KEY_STATUS + "=?", new String[]{"dialog-2", "2"}, null, null, null);
            if (row.moveToFirst()) {
                break;
            }
            row.close();
            row = null;
            Thread.sleep(50);
        }
        assertTrue("no read message row", row != null);
        String stored = row.getString(row.getColumnIndex(MessagesTable.KEY_TEXT));
        // The stored text must not contain the plaintext. Decrypting with the row's own encryption
        // version must give "hello" back.
        assertFalse(stored.contains("hello"));
        assertEquals("hello", DBEncryptionHelper.decrypt(EncryptionVersion.fromInt(row.getInt(row.getColumnIndex(MessagesTable.KEY_ENCRYPTION_VERSION))), stored));
        assertEquals("agent-1", row.getString(row.getColumnIndex(MessagesTable.KEY_ORIGINATOR_ID)));
        assertEquals(3, row.getInt(row.getColumnIndex(MessagesTable.KEY_SERVER_SEQUENCE)));
        row.close();

        assertTrue(events.log.toString(), events.log.contains("typing true") && events.log.contains("typing false"));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent typing = null;
        for (Intent intent : broadcasts) {
            if ("agent_typing".equals(intent.getAction())) {
                // Only the first agent_typing broadcast is kept, so the checks below see the
                // earliest one, which must carry is_typing true.
                typing = typing == null ? intent : typing;
            }
        }
        assertTrue(typing.getBooleanExtra("is_typing", false));
        assertEquals("agent-1", typing.getStringExtra("originator_id"));
        // Last server sequence plus one equals 4, so the dialog's last sequence is 3, the one from
        // the accept-status event.
        assertEquals(4, messaging.amsDialogs.getDialogById("dialog-2").getLastServerSequence() + 1);
    }

    @Test
    public void anSdkBelowTheSiteMinimumDoesNotConnect() throws Exception {
        connect("brand-needs-newer-sdk", new LPAuthenticationParams(LPAuthenticationType.UN_AUTH));
        // The connection ends in INVALID_SDK_VERSION, and no anonymous-account request is ever
        // made, so the version check stops the flow before authentication.
        assertEquals("[error INVALID_SDK_VERSION VERSION]", events.log.toString());
        assertTrue(server.received("/api/account/brand-needs-newer-sdk/anonymous").isEmpty());
    }

    @Test
    public void anAccountWithoutSiteSettingsStillConnects() throws Exception {
        // No dialog is added. Missing site settings must not block the connected event.
        connect("brand-without-settings", new LPAuthenticationParams(LPAuthenticationType.UN_AUTH));
        assertEquals("[connected true]", events.log.toString());
    }

    @Test
    public void aRefusedSubscriptionIsDropped() throws Exception {
        // The conversation id is empty. After subscribing, shouldUpdateUI for the dialog must turn
        // false, polled every 20 ms for up to 5 seconds.
        addOpenDialog("brand-d", "", "dialog-4");
        connect("brand-d", new LPAuthenticationParams(LPAuthenticationType.UN_AUTH));
        server.awaitSocket("ms.SubscribeMessagingEvents", 1);
        long end = System.currentTimeMillis() + 5000;
        while (messaging.getMessagingEventSubscriptionManager().shouldUpdateUI("dialog-4") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(messaging.getMessagingEventSubscriptionManager().shouldUpdateUI("dialog-4"));
    }

    @Test
    public void csdsCacheReportsOnlyChangesOfKnownDomains() {
        // updateCsdsDomains returns true only when a domain it already knew changes. Both the
        // first fill and an identical repeat return false.
        ConnectionParamsCache cache = new ConnectionParamsCache("brand-e");
        HashMap<String, String> domains = new HashMap<>();
        domains.put("idp", "idp.one");
        assertFalse(cache.updateCsdsDomains(domains)); // first time: nothing known before
        assertFalse(cache.updateCsdsDomains(domains));
        domains.put("idp", "idp.two");
        assertTrue(cache.updateCsdsDomains(domains));
        // A fresh cache for the same brand reads idp.two, so the domains outlive the instance.
        // With only idp known, isCsdsFilled is false and an unknown service reads null.
        assertEquals("idp.two", new ConnectionParamsCache("brand-e").getServiceDomain("idp")); // kept
        assertFalse(cache.isCsdsFilled());
        assertNull(cache.getServiceDomain("swift"));
    }
}
