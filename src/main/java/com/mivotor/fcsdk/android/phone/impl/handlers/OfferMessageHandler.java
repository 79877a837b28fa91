/*
 * Logs an incoming call offer, then passes its call ID, remote party and SDP to the phone's offer
 * handling.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import android.util.Log;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferMessageHandler extends CallServerMessageHandler {

    public OfferMessageHandler(PhoneImpl callManager) {
        super(callManager);
    }

    @Override
    public void handleServerMessage(JSONObject serverMessage) throws JSONException {
        
        // Logging comes before the field reads, so even an offer missing a key is logged, indented
        // four spaces per level.
        Log.v("OfferMessageHandler", "incoming OFFER:-\r\n" + serverMessage.toString(4));
        
        String callID = serverMessage.getString("callId");
        String remoteParty = serverMessage.getString("remoteParty");
        String sdp = serverMessage.getString("sdp");
        getCallManager().handleOffer(callID, remoteParty, sdp);
    }

}
