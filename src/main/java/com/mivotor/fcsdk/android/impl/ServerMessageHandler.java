package com.mivotor.fcsdk.android.impl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered per message type. A JSONException thrown here is caught and logged by the dispatcher.
 */
public interface ServerMessageHandler
{
    /**
     * Handle the provided JSON message.
     *
     * @param msg The message
     * @throws JSONException
     */
    void handleServerMessage(JSONObject msg) throws JSONException;
}
