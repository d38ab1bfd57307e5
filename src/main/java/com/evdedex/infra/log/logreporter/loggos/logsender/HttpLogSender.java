/*
 * Turns a list of log messages into one JSON array and POSTs it to the bulk endpoint of the given
 * domain, using the given certificate pins. The outcome goes to the LogSender callback. A good
 * reply calls onSuccess. A serialization failure or a failed request calls onError with the same
 * message list, so the caller can queue the messages again.
 */
package com.evdedex.infra.log.logreporter.loggos.logsender;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.log.logreporter.loggos.LoggosMessage;
import com.evdedex.infra.network.http.HttpHandler;
import com.evdedex.infra.network.http.body.LPJSONArrayBody;
import com.evdedex.infra.network.http.request.HttpPostRequest;
import com.evdedex.infra.otel.LPTraceType;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * Uploads a bulk of log messages to the Loggos service in one POST.
 */
public class HttpLogSender extends LogSender {

    /**
     * The domain takes the place of %s, between the fixed https scheme and the bulk path.
     */
    private static final String LOGGOS_BULK_URL = "https://%s/api/loggos/window/bulk";

    /**
     * @param domain           the Loggos domain
     * @param loggosMessages   the messages
     * @param certificatePins  certificate pins for the Loggos domain
     */
    @Override
    @SuppressWarnings("unchecked")
    public void sendBulk(String domain, final List<LoggosMessage> loggosMessages, List<String> certificatePins) {
        JSONArray body = new JSONArray();
        try {
            for (LoggosMessage message : loggosMessages) {
                body.put(message.toJson());
            }
        } catch (JSONException e) {
            // One message that fails to serialize stops the whole bulk, so nothing is sent. The
            // full list, including messages that serialized fine, goes back through onError. With
            // no callback set, the outcome is dropped without notice.
            if (mCallback != null) {
                mCallback.onError(loggosMessages, e);
            }
            return;
        }
        HttpPostRequest request = new HttpPostRequest(String.format(LOGGOS_BULK_URL, domain), LPTraceType.NOT_TRACKING);
        request.setBody(new LPJSONArrayBody(body));
        request.setCertificatePinningKeys(certificatePins);
        request.setCallback(new ICallback<String, Exception>() {
            @Override
            public void onSuccess(String value) {
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
            }

            @Override
            public void onError(Exception error) {
                if (mCallback != null) {
                    // Hands back the original list object, so the caller requeues exactly what was
                    // in this bulk.
                    mCallback.onError(loggosMessages, error);
                }
            }
        });
        HttpHandler.execute(request);
    }
}
