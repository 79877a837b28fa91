package com.mivotor.fcsdk.android.impl;

import org.json.JSONObject;

/**
 * onTransportFailed can be called from a background task during host lookup or reconnection, so
 * implementations must not assume the main thread. A retry may be followed by failure once
 * attempts run out.
 */
public interface ServerMessageTransportListener {

    /**
     * Called when the web socket opens for the first time (i.e. not a subsequent
     * reconnect)
     */
    void onTransportOpened();

    /**
     * Called when a message is received from the server.
     *
     * @param msg The received message
     */
    void onServerMessage(JSONObject msg);

    /**
     * Called when the transport has failed and cannot be restored
     */
    void onTransportFailed();

    /**
     * Called when the transport has failed and the system will try to reconnect.
     * @param attemptNumber The number of this attempt in the sequence.
     * @param delayUntilNextAttempt The delay in milliseconds until the next attempt.
     */
    void onTransportRetry(int attemptNumber, long delayUntilNextAttempt);

    /**
     * Called when the transport has been reconnected after a transport failure,
     * and the channel is now usable once more.
     */
    void onTransportReestablished();
}
