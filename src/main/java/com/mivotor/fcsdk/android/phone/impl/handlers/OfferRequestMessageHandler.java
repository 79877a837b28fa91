/*
 * Passes a server request for an offer, with its call ID and remote party, to the phone's
 * offer-request handling.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferRequestMessageHandler extends CallServerMessageHandler {
    
    public OfferRequestMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }
    
    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        // Unlike an offer, no sdp is read here, and a missing callId or remoteParty throws
        // JSONException.
        String callID = serverMessage.getString("callId");
        String remoteParty = serverMessage.getString("remoteParty");
        getCallManager().handleOfferRequest(callID, remoteParty);
    }
    
}
