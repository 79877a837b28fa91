/*
 * Handles a server report that a message was not delivered: it reads the numeric message id and
 * the contact address from the JSON message and reports both to the presence manager.
 */
package com.mivotor.fcsdk.android.presence.impl.handler;

import com.mivotor.fcsdk.android.presence.impl.PresenceManager;
import com.mivotor.fcsdk.android.presence.impl.PresenceServerMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmMessageNotDeliveredHandler extends PresenceServerMessageHandler {


    public ConfirmMessageNotDeliveredHandler(final PresenceManager presenceManager) {
        super(presenceManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // If the id is missing or cannot be read as an int, JSONException is thrown here and the
        // contact is never read.
        int messageId = serverMessage.getInt(
                PresenceServerMessageBuilder.MESSAGE_FIELD_MESSAGE_ID);

        String contactAddress =
                serverMessage.getString(PresenceServerMessageBuilder.MESSAGE_FIELD_CONTACT);

        // Passing both the id and the contact tells the manager which sent message failed.
        getPresenceManager().onMessageNotDeliveredConfirmation(messageId, contactAddress);
    }
}
