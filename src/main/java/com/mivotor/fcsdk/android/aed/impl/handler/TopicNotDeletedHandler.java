/*
 * Reads the topic name and an explanatory message from a not-deleted notice and forwards both to
 * the manager's onTopicNotDeleted callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicNotDeletedHandler extends AEDServerMessageHandler {
    public TopicNotDeletedHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        // A missing "message" makes getString throw, so the manager is not told of the failure.
        String message = serverMessage.getString("message");
        getAEDManager().onTopicNotDeleted(name, message);
    }
}
