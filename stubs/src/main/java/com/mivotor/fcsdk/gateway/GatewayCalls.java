/*
 * Stand-in for the gateway server (not part of the SDK): the call part of the loopback gateway.
 * It keeps each call (callId -> caller, callee, established), relays the call signalling between
 * the two users of a call, and originates CALL_CONFIG, ESTABLISHED, ERROR (NOTFOUND, BUSY),
 * REMOTE_HELD / REMOTE_UNHELD, and END when a user's session ends.
 */
package com.mivotor.fcsdk.gateway;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GatewayCalls implements GatewayPart {

    /** One call, from the caller's CONNECT until END or the end of a party's session. */
    private static final class CallState {
        final String callId;
        final String caller;
        final String callee;
        /** The caller's first OFFER went to the callee: from then on the callee is a party. */
        boolean offered;
        /** The callee's first ANSWER went to the caller, and ESTABLISHED to both. */
        boolean established;
        /** The parties whose last offer put the media on hold. */
        final Set<String> holding = new HashSet<>();

        CallState(String callId, String caller, String callee) {
            this.callId = callId;
            this.caller = caller;
            this.callee = callee;
        }

        boolean hasParty(String user) {
            return user.equals(caller) || (offered && user.equals(callee));
        }

        String other(String user) {
            return user.equals(caller) ? callee : caller;
        }
    }

    private final GatewayServer gateway;
    private final Map<String, CallState> calls = new LinkedHashMap<>();

    GatewayCalls(GatewayServer gateway) {
        this.gateway = gateway;
    }

    @Override
    public boolean handle(String user, JSONObject message) throws JSONException {
        switch (message.optString("type")) {
            case "CONNECT":
                connect(user, message);
                return true;
            case "OFFER":
                offer(user, message);
                return true;
            case "ANSWER":
                answer(user, message);
                return true;
            case "RINGING":
                relay(user, message, copy(message));
                return true;
            case "ICE_CANDIDATE":
                relay(user, message, candidate(message));
                return true;
            case "END":
                end(user, message);
                return true;
            case "OK":
            case "PONG":
            case "DTMF":
                // Consumed, nothing to send (the core's record of the user keeps DTMF).
                return true;
            default:
                return false;
        }
    }

    @Override
    public void sessionEnded(String user) {
        for (Iterator<CallState> it = calls.values().iterator(); it.hasNext(); ) {
            CallState call = it.next();
            if (call.hasParty(user)) {
                it.remove();
                if (call.offered) {
                    gateway.send(call.other(user), callMessage("END", call.callId));
                }
            }
        }
    }

    /**
     * CONNECT {callId, remoteAddress}: a new call, still pending. The caller gets CALL_CONFIG at
     * once (the trickle strategy waits for it before it makes its offer). The callee is checked
     * when the first OFFER arrives.
     */
    private void connect(String user, JSONObject message) throws JSONException {
        String callId = message.getString("callId");
        if (calls.containsKey(callId)) {
            return;
        }
        calls.put(callId, new CallState(callId, user, message.optString("remoteAddress", "")));
        gateway.send(user, callConfig(callId));
    }

    /**
     * OFFER {callId, sdp}. The first one, from the caller, fails with ERROR NOTFOUND or BUSY, or
     * goes to the callee after a CALL_CONFIG. A later one inside an established call is a re-offer:
     * when it puts the sender's media on hold or takes it off hold, the other user also gets
     * REMOTE_HELD or REMOTE_UNHELD after the relayed OFFER.
     */
    private void offer(String user, JSONObject message) throws JSONException {
        CallState call = calls.get(message.getString("callId"));
        if (call == null || !call.hasParty(user)) {
            return;
        }
        String to = call.other(user);
        String hold = null;
        if (!call.offered) {
            String errorType = !gateway.hasSession(call.callee) ? "NOTFOUND"
                    : call.callee.equals(user) || isBusy(call.callee, call) ? "BUSY" : null;
            if (errorType != null) {
                // Removed first, so the END the client sends after an ERROR finds no call.
                calls.remove(call.callId);
                gateway.send(user, callMessage("ERROR", call.callId).put("errorType", errorType)
                        .put("reasonPhrase", errorType.equals("BUSY") ? "Busy Here" : "Not Found"));
                return;
            }
            call.offered = true;
            // The trickle strategy's callee handles no OFFER before a CALL_CONFIG.
            gateway.send(to, callConfig(call.callId));
        } else if (call.established) {
            if (isHoldOffer(message.getString("sdp"))) {
                hold = call.holding.add(user) ? "REMOTE_HELD" : null;
            } else {
                hold = call.holding.remove(user) ? "REMOTE_UNHELD" : null;
            }
        }
        gateway.send(to, copy(message).put("remoteParty", user));
        if (hold != null) {
            gateway.send(to, callMessage(hold, call.callId));
        }
    }

    /** ANSWER {callId, sdp}: relayed; the callee's first one establishes the call for both. */
    private void answer(String user, JSONObject message) throws JSONException {
        CallState call = relay(user, message, copy(message));
        if (call != null && !call.established && user.equals(call.callee)) {
            call.established = true;
            gateway.send(call.caller, callMessage("ESTABLISHED", call.callId));
            gateway.send(call.callee, callMessage("ESTABLISHED", call.callId));
        }
    }

    /** END {callId}: the call ends here; the other user gets END if it knows of the call. */
    private void end(String user, JSONObject message) throws JSONException {
        CallState call = calls.get(message.getString("callId"));
        if (call == null || !call.hasParty(user)) {
            return;
        }
        calls.remove(call.callId);
        if (call.offered) {
            gateway.send(call.other(user), copy(message));
        }
    }

    /**
     * Sends out to the other user of the sender's call once the callee knows of the call.
     *
     * @return the call, or null when nothing was sent
     */
    private CallState relay(String user, JSONObject message, JSONObject out) throws JSONException {
        CallState call = calls.get(message.getString("callId"));
        if (call == null || !call.offered || !call.hasParty(user)) {
            return null;
        }
        gateway.send(call.other(user), out);
        return call;
    }

    /** The user is the caller of another call, or the callee of another call it was offered. */
    private boolean isBusy(String user, CallState except) {
        for (CallState call : calls.values()) {
            if (call != except && call.hasParty(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The client's own test of a hold offer: no "sendrecv" and no "recvonly" anywhere in the SDP
     * (its hold rewrite turns every direction into "inactive").
     */
    private static boolean isHoldOffer(String sdp) {
        return !sdp.contains("sendrecv") && !sdp.contains("recvonly");
    }

    /**
     * ICE_CANDIDATE as relayed: sdpMLineIndex goes as a string of digits, which the receiving
     * handler reads with getString and Integer.valueOf.
     */
    private static JSONObject candidate(JSONObject message) throws JSONException {
        JSONObject out = copy(message);
        if (out.has("sdpMLineIndex")) {
            out.put("sdpMLineIndex", out.getString("sdpMLineIndex"));
        }
        return out;
    }

    /** CALL_CONFIG with no ICE servers: on loopback there is no STUN or TURN server to name. */
    private static JSONObject callConfig(String callId) throws JSONException {
        return callMessage("CALL_CONFIG", callId).put("iceServers", new JSONArray());
    }

    private static JSONObject callMessage(String type, String callId) {
        return GatewayServer.json(type, "callId", callId);
    }

    /** The client's message stays as the core received it; what is sent is a copy. */
    private static JSONObject copy(JSONObject message) throws JSONException {
        return new JSONObject(message.toString());
    }
}
