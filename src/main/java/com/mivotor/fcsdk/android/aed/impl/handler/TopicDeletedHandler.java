/*
 * Reads the topic name and a message string from a deleted-topic server message and forwards both
 * to the manager's onTopicDeleted callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicDeletedHandler extends AEDServerMessageHandler {
    public TopicDeletedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        // Both fields are required, so if either is missing getString throws before the manager is
        // notified.
        String message = serverMessage.getString("message");
        getAEDManager().onTopicDeleted(name, message);
    }
}
