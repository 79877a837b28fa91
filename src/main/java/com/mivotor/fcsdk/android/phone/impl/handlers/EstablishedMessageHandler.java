/*
 * Tells the phone that a call, named by the message's callId, is established.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class EstablishedMessageHandler extends CallServerMessageHandler {
    
    public EstablishedMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }
    
    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        // A missing callId throws JSONException out of this method instead of calling
        // handleEstablished.
        String callID = serverMessage.getString("callId");
        getCallManager().handleEstablished(callID);
    }
    
}
