/*
 * Reads the topic name, an explanatory message and the original message from a not-sent notice and
 * passes all three to the manager's onTopicMessageNotSent callback.
 */
package com.mivotor.fcsdk.android.aed.impl.handler;

import com.mivotor.fcsdk.android.aed.impl.AEDManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicMessageNotSentHandler extends AEDServerMessageHandler {
    public TopicMessageNotSentHandler(AEDManager aedManager) {
        super(aedManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        String name = serverMessage.getString("topic");
        String message = serverMessage.getString("message");
        // "original_message" is required like the other two fields, and any missing one makes
        // getString throw before the manager is called.
        String originalMessage = serverMessage.getString("original_message");
        getAEDManager().onTopicMessageNotSent(name, message, originalMessage);
    }
}
