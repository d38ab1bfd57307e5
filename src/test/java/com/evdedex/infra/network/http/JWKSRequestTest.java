package com.evdedex.infra.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.model.JWKInfo;
import com.evdedex.infra.network.http.requests.JWKSRequest;
import com.evdedex.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs JWKSRequest against a StandInServer and checks both outcomes through ICallback. On success,
 * the JWKInfo carries the key ID and the public JWK of the server's idpKey. A request to an
 * address with no StandInServer behind it must end in onError. Slot 0 of result holds the success
 * value and slot 1 holds the error. Both callbacks write there, and the slots are read after their
 * latch opens. try-with-resources closes the server after both requests.
 */
@RunWith(RobolectricTestRunner.class)
public class JWKSRequestTest {

    @Test
    public void givesTheFirstKeyAndItsKidOrTheLoadError() throws Exception {
        // Infra is initialized before any request is built.
        Infra.instance.init(RuntimeEnvironment.getApplication());
        final Object[] result = new Object[2];
        try (StandInServer server = new StandInServer().start()) {
            final CountDownLatch done = new CountDownLatch(1);
            ICallback<JWKInfo, Exception> callback = new ICallback<JWKInfo, Exception>() {
                @Override
                public void onSuccess(JWKInfo value) {
                    result[0] = value;
                    done.countDown();
                }

                @Override
                public void onError(Exception error) {
                    result[1] = error;
                    done.countDown();
                }
            };
            new JWKSRequest(server.domain(), callback).execute();
            assertTrue(done.await(10, TimeUnit.SECONDS));
            JWKInfo info = (JWKInfo) result[0];
            assertEquals(server.idpKey().getKeyID(), info.getKId());
            // The request gives back only the public part of the key, so it is compared with
            // toPublicJWK() and not with the full key.
            assertEquals(server.idpKey().toPublicJWK(), info.getJwk());

            final CountDownLatch failed = new CountDownLatch(1);
            // This callback's onSuccess is left empty, so the latch opens only through onError. A
            // wrongly successful request makes the await time out.
            new JWKSRequest("localhost:1", new ICallback<JWKInfo, Exception>() {
                @Override
                public void onSuccess(JWKInfo value) {
                }

                @Override
                public void onError(Exception error) {
                    result[1] = error;
                    failed.countDown();
                }
            }).execute();
            assertTrue(failed.await(10, TimeUnit.SECONDS));
            assertNotNull(result[1]);
        }
    }
}
