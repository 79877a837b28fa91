/*
 * Forwards a server ping to the phone's ping handling.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class PingMessageHandler extends CallServerMessageHandler {

    public PingMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        // Nothing is read from serverMessage, so a ping with any body is accepted.
        getCallManager().handlePing();
    }

}
