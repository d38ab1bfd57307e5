/*
 * Turns a notification's body.changes array into ContentEventNotification objects in array order;
 * getBody returns the list itself.
 */
package com.evdedex.api.response.events;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * ms.MessagingEventNotification: the changes of the subscribed dialogs, in sequence order.
 */
public class MessagingEventNotification {

    private final ArrayList<ContentEventNotification> mBody = new ArrayList<>();

    public MessagingEventNotification(JSONObject json) throws JSONException {
        // A message without body or without body.changes throws JSONException.
        JSONArray changes = json.getJSONObject("body").getJSONArray("changes");
        for (int i = 0; i < changes.length(); i++) {
            // Any change that fails to parse aborts the whole notification, so none of its changes
            // are kept.
            mBody.add(new ContentEventNotification(changes.getJSONObject(i)));
        }
    }

    public ArrayList<ContentEventNotification> getBody() {
        return mBody;
    }
}
