/*
 * Handles a server reply saying a conversation could not be started: it takes the contact address
 * from the JSON message and hands it to the presence manager given at construction.
 */
package com.mivotor.fcsdk.android.presence.impl.handler;

import com.mivotor.fcsdk.android.presence.impl.PresenceManager;
import com.mivotor.fcsdk.android.presence.impl.PresenceServerMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmConversationNotStartedHandler extends PresenceServerMessageHandler {
    public ConfirmConversationNotStartedHandler(final PresenceManager presenceManager) {
        super(presenceManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // A missing contact field makes getString throw JSONException before the presence manager
        // is reached.
        String contactAddress = serverMessage.getString(PresenceServerMessageBuilder.MESSAGE_FIELD_CONTACT);

        getPresenceManager().onConversationNotStartedConfirmation(contactAddress);
    }
}
