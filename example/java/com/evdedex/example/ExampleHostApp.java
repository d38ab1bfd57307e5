package com.evdedex.example;

import android.app.Application;

import com.evdedex.api.EvdeDexCallback;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.Infra;
import com.evdedex.infra.LPConversationsHistoryStateToDisplay;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.auth.LPAuthenticationType;
import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.log.LogLevel;
import com.evdedex.infra.log.TestLoggingDelegate;
import com.evdedex.infra.messaging.R;
import com.evdedex.messaging.LpError;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.stubs.AndroidKeyStoreStandIn;
import com.evdedex.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example host app: does what an app that embeds the SDK does, under Robolectric, and prints
 * what each step returned. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    private static final String BRAND = "example-brand";

    private static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    @Test
    public void run() throws Exception {
        LPLog.INSTANCE.setLoggingDelegate(new TestLoggingDelegate());
        LPLog.INSTANCE.setLoggingLevel(LogLevel.INFO);

        // the device's keystore and the servers, which the host side brings here
        AndroidKeyStoreStandIn.install();
        try (StandInServer server = new StandInServer().start()) {
            print("stand-in server", "https://" + server.domain());

            Application app = RuntimeEnvironment.getApplication();
            MessagingFactory.getInstance().init(app);
            Messaging messaging = MessagingFactory.getInstance().getController();
            print("init", "controller initialised " + messaging.isInitialized() + ", application " + Infra.instance.getApplicationContext().getPackageName());

            Configuration.set(R.string.csds_url, server.domain());
            print("setting", "CSDS at " + Configuration.getString(R.string.csds_url));

            final CountDownLatch connected = new CountDownLatch(1);
            messaging.mEventsProxy.setCallback(new EvdeDexCallback() {
                @Override
                public void onAgentTyping(boolean isTyping) {
                    print("agent typing", isTyping);
                }

                @Override
                public void onConnectionChanged(boolean isConnected) {
                    print("connection", isConnected ? "connected" : "disconnected");
                    connected.countDown();
                }

                @Override
                public void onError(LpError error, String message) {
                    print("connection failed", error + " " + message);
                    connected.countDown();
                }
            });
            messaging.moveToForeground(BRAND, new LPAuthenticationParams(LPAuthenticationType.UN_AUTH),
                    new ConversationViewParams(LPConversationsHistoryStateToDisplay.OPEN));
            connected.await(15, TimeUnit.SECONDS);
            print("CSDS", "pusher at " + messaging.mAccountsController.getServiceUrl(BRAND, "pusher"));
            print("site settings", "analytics enabled " + Infra.instance.getAnalyticsService().isAnalyticsEnabled());
            print("login", "consumer " + messaging.amsUsers.getConsumerId(BRAND));
            print("socket", "ready " + messaging.mAccountsController.getAccount(BRAND).isSocketReady());
            print("loggos", "domain " + Infra.instance.getLoggos().getDomain());
        }
    }
}
