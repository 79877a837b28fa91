/*
 * Handles an incoming instant message from the server: it reads the text, the numeric id and the
 * sender's contact address, then hands all three to the presence manager.
 */
package com.mivotor.fcsdk.android.presence.impl.handler;

import com.mivotor.fcsdk.android.presence.impl.PresenceManager;
import com.mivotor.fcsdk.android.presence.impl.PresenceServerMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler extends PresenceServerMessageHandler {
    public MessageHandler(final PresenceManager presenceManager) {
        super(presenceManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {

        // All three fields are required, and the first one missing throws JSONException before the
        // manager is called.
        String messageText = serverMessage.getString(PresenceServerMessageBuilder.MESSAGE_FIELD_MESSAGE);
        int messageId = serverMessage.getInt(PresenceServerMessageBuilder.MESSAGE_FIELD_MESSAGE_ID);
        String contactAddress = serverMessage.getString(PresenceServerMessageBuilder.MESSAGE_FIELD_CONTACT);

        // The arguments go as text, id, contact, which is not the order the builder's message
        // creator takes them (id, contact, text), so keep them straight when changing either side.
        getPresenceManager().onMessageReceieved(messageText, messageId, contactAddress);
    }
}
