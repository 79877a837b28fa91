/*
 * Tells the phone that a call has ended, naming it by the callId field of a server message.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class EndMessageHandler extends CallServerMessageHandler {
    
    public EndMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }
    
    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        // Only callId is read, and any other fields are ignored.
        String callID = serverMessage.getString("callId");
        getCallManager().handleEnd(callID);
    }
    
}
