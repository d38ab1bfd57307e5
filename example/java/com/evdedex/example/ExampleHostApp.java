package com.evdedex.example;

import android.app.Application;

import com.evdedex.infra.Infra;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.auth.LPAuthenticationType;
import com.evdedex.infra.callbacks.AuthCallBack;
import com.evdedex.infra.managers.ConsumerManager;
import com.evdedex.infra.model.Consumer;
import com.evdedex.infra.model.errors.AuthError;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.log.LogLevel;
import com.evdedex.infra.log.TestLoggingDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evdedex.stubs.AndroidKeyStoreStandIn;
import com.evdedex.stubs.StandInServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example host app: does what an app that embeds the SDK does, under Robolectric, and prints
 * what each step returned. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    private static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    @Test
    public void run() throws Exception {
        LPLog.INSTANCE.setLoggingDelegate(new TestLoggingDelegate());
        LPLog.INSTANCE.setLoggingLevel(LogLevel.DEBUG);

        Application app = RuntimeEnvironment.getApplication();
        Infra.instance.init(app);
        print("init", "application context " + Infra.instance.getApplicationContext().getPackageName());

        // the device's keystore and the servers, which the host side brings here
        AndroidKeyStoreStandIn.install();
        try (StandInServer server = new StandInServer().start()) {
            print("stand-in server", "https://" + server.domain());

            final CountDownLatch loggedIn = new CountDownLatch(1);
            new ConsumerManager(app, "example-brand").login(new LPAuthenticationParams(LPAuthenticationType.UN_AUTH),
                    server.domain(), "5.27.2", null, "example-connector", null, false, new AuthCallBack() {
                        @Override
                        public void onAuthSuccess(Consumer consumer) {
                            print("login", "consumer " + consumer.getConsumerId());
                            loggedIn.countDown();
                        }

                        @Override
                        public void onConsumerSwitch(Consumer oldConsumer, Consumer newConsumer) {
                            onAuthSuccess(newConsumer);
                        }

                        @Override
                        public void onAuthFailed(AuthError error) {
                            print("login failed", error);
                            loggedIn.countDown();
                        }
                    });
            loggedIn.await(10, TimeUnit.SECONDS);
        }
    }
}
