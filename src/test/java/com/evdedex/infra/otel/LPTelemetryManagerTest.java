package com.evdedex.infra.otel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.Infra;
import com.evdedex.stubs.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * Checks that spans from LPTelemetryManager reach the collector as OTLP JSON. The manager is
 * initialized with a brand. A parent span for SHOW_CONV is opened, and then a child for
 * GET_JWKS_KEY_REQ is begun, tagged and ended. endParentCollector, given the server's address,
 * causes a POST to /v1/traces. The test reads that body and checks that the resource carries the
 * brand and that both spans are present. It also checks that the child's parentSpanId is the
 * parent's spanId, that both share one 32-character trace ID, and that the end time is not before
 * the start time.
 */
@RunWith(RobolectricTestRunner.class)
public class LPTelemetryManagerTest {

    @Test
    public void endedSpansAreExportedToTheCollector() throws Exception {
        Infra.instance.init(RuntimeEnvironment.getApplication());
        try (StandInServer server = new StandInServer().start()) {
            LPTelemetryManager.init("brand1");
            // The parent must exist before begin, so that the child span attaches to it.
            LPTraceSpan parent = LPTelemetryManager.INSTANCE.prepareParentCollector(LPTraceType.SHOW_CONV);
            LPTraceSpan child = LPTelemetryManager.INSTANCE.begin(LPTraceType.GET_JWKS_KEY_REQ, Collections.emptyList());
            assertNotNull(child);
            child.addAttribute(LPTelemetryAttributeKey.URL_FULL, "https://idp/.well-known/jwks");
            child.end();
            // Ending the child leaves the parent where getSpanByTraceType can still find it.
            assertEquals(parent, LPTelemetryManager.INSTANCE.getSpanByTraceType(LPTraceType.SHOW_CONV));

            LPTelemetryManager.INSTANCE.endParentCollector("https://" + server.domain() + "/100");

            // await waits for one request to /v1/traces. The body buffer is cloned so that reading
            // it does not use up the recorded copy.
            JSONObject body = new JSONObject(server.await("/v1/traces", 1).get(0).getBody().clone().readUtf8());
            JSONObject resourceSpans = body.getJSONArray("resourceSpans").getJSONObject(0);
            assertTrue(resourceSpans.getJSONObject("resource").toString().contains("\"brand1\""));
            JSONArray spans = resourceSpans.getJSONArray("scopeSpans").getJSONObject(0).getJSONArray("spans");
            assertEquals(2, spans.length());
            // The spans arrive in no fixed order, so the child is picked by its name and the
            // parent is the other span.
            JSONObject jwks = spans.getJSONObject(0).getString("name").equals("getJWKSKeyRequest") ? spans.getJSONObject(0) : spans.getJSONObject(1);
            JSONObject show = jwks == spans.getJSONObject(0) ? spans.getJSONObject(1) : spans.getJSONObject(0);
            assertEquals(show.getString("spanId"), jwks.getString("parentSpanId"));
            assertEquals(show.getString("traceId"), jwks.getString("traceId"));
            assertEquals(32, jwks.getString("traceId").length());
            assertTrue(jwks.getLong("endTimeUnixNano") >= jwks.getLong("startTimeUnixNano"));
        }
    }
}
