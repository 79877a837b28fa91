/*
 * Turns a server message carrying one ICE candidate into a WebRTC IceCandidate and passes it, with
 * the message's call id, to the call manager.
 */
package com.mivotor.fcsdk.android.phone.impl.handlers;

import com.mivotor.fcsdk.android.phone.impl.PhoneImpl;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

public class CandidateMessageHandler extends CallServerMessageHandler {

    public CandidateMessageHandler(PhoneImpl phone) {
        super(phone);
    }

    @Override
    public void handleServerMessage(JSONObject message) throws JSONException {
        String callId = message.getString("callId");

        String candidate = message.getString("candidate");
        // The line index arrives as a string and is parsed below with Integer.valueOf, so a
        // non-numeric value throws NumberFormatException rather than JSONException.
        String sdpMLineIndex = message.getString("sdpMLineIndex");
        String sdpMid = message.getString("sdpMid");

        IceCandidate iceCandidate = new IceCandidate(
                sdpMid,
                Integer.valueOf(sdpMLineIndex),
                candidate
        );

        getCallManager().handleIceCandidate(callId, iceCandidate);
    }
}
