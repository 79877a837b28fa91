/*
 * Handles a status update from the server: it reads a required status and an optional custom
 * message and contact address, then forwards all three to the presence manager.
 */
package com.mivotor.fcsdk.android.presence.impl.handler;

import com.mivotor.fcsdk.android.presence.impl.PresenceManager;
import com.mivotor.fcsdk.android.presence.impl.PresenceServerMessageBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a status message
 */
public class StatusHandler extends PresenceServerMessageHandler {

    /**
     * @param presenceManager the presence server message target
     */
    public StatusHandler(final PresenceManager presenceManager) {
        super(presenceManager);
    }

    @Override
    public void handleServerMessage(final JSONObject serverMessage) throws JSONException {
        // Status is the only required field, and if it is missing getString throws JSONException
        // and nothing is reported.
        String status = serverMessage.getString(PresenceServerMessageBuilder.MESSAGE_FIELD_STATUS);

        // optString with a null fallback gives null when the field is absent, so the manager must
        // accept a null custom message.
        String customMessage = serverMessage.optString(PresenceServerMessageBuilder.MESSAGE_FIELD_CUSTOM_MESSAGE, null);

        // The contact is optional as well, so a message carrying only a status field leads to
        // onStatusChange(status, null, null).
        String contactAddress = serverMessage.optString(PresenceServerMessageBuilder.MESSAGE_FIELD_CONTACT, null);

        // notify the presence manager of the status update
        getPresenceManager().onStatusChange(status, customMessage, contactAddress);
    }
}
