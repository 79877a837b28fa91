/*
 * Stand-in for the gateway server (not part of the SDK): one feature area of the loopback
 * gateway (AED topics, presence, calls). The GatewayServer hands each client message to its parts.
 */
package com.mivotor.fcsdk.gateway;

import org.json.JSONException;
import org.json.JSONObject;

interface GatewayPart {

    /**
     * Handles one message (already reassembled from MULTIPART) that the user's client sent.
     * Called with the GatewayServer's lock held.
     *
     * @return true if this part knows the message type
     */
    boolean handle(String user, JSONObject message) throws JSONException;

    /**
     * The user's session ended (a new INITIALISE, or its socket stayed gone past the grace
     * period): drop what this part keeps for the user. Called with the GatewayServer's lock held.
     */
    void sessionEnded(String user);
}
