/*
 * Handles a server confirmation that an outgoing message was delivered: it reads the numeric
 * message id and the contact address from the JSON message and reports both to the presence
 * manager.
 */
package com.mivotor.fcsdk.android.presence.impl.handler;

import com.mivotor.fcsdk.android.presence.impl.PresenceManager;
import com.mivotor.fcsdk.android.presence.impl.PresenceServerMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmMessageDeliveredHandler extends PresenceServerMessageHandler {

    public ConfirmMessageDeliveredHandler(final PresenceManager presenceManager) {
        super(presenceManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // getInt accepts a JSON number or a numeric string such as "7", and throws JSONException
        // otherwise.
        int messageId = serverMessage.getInt(
                PresenceServerMessageBuilder.MESSAGE_FIELD_MESSAGE_ID);
        String contactAddress =
                serverMessage.getString(PresenceServerMessageBuilder.MESSAGE_FIELD_CONTACT);

        // The manager gets both the id and the contact, so it can match this confirmation to the
        // message it was sent for.
        getPresenceManager().onMessageDeliveredConfirmation(messageId, contactAddress);
    }
}
