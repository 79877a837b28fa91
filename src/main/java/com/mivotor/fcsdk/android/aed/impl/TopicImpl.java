/*
 * Client-side handle for one named topic. Each action builds a request with
 * AEDServerMessageBuilder and sends it through the inherited sendServerMessage, while the
 * connected flag is set from outside by AEDManager as replies arrive. No send method here checks
 * or changes that flag, so the topic's state changes only when the matching reply is handled.
 */
package com.mivotor.fcsdk.android.aed.impl;

import com.mivotor.fcsdk.android.aed.Topic;
import com.mivotor.fcsdk.android.aed.TopicListener;
import com.mivotor.fcsdk.android.impl.ServerMessageListenerTargetImpl;
import com.mivotor.fcsdk.android.impl.ServerMessageManager;

import org.json.JSONObject;

public class TopicImpl extends ServerMessageListenerTargetImpl<TopicListener> implements Topic {
    private final String name;

    /**
     * Starts false. AEDManager uses it to decide which events reach the listeners.
     */
    private boolean connected;

    public TopicImpl(ServerMessageManager serverMessageManager, TopicListener listener, String name) {
        super(serverMessageManager);

        addListener(listener);

        this.name = name;
        this.connected = false;
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Sends UNSUBSCRIBE only; the topic stays marked connected until the reply is handled.
     */
    public void disconnect() {
        JSONObject message = AEDServerMessageBuilder.createUnsubscribeMessage(name);
        sendServerMessage(message);
    }

    /**
     * True sends DELETE_TOPIC instead of unsubscribing; false behaves exactly like disconnect().
     */
    public void disconnect(boolean deleteTopic) {
        if(deleteTopic) {
            JSONObject message = AEDServerMessageBuilder.createDeleteTopicMessage(name);
            sendServerMessage(message);
        } else {
            disconnect();
        }
    }

    public void submitData(String key, String data) {
        JSONObject message = AEDServerMessageBuilder.createPublishDataMessage(name, key, data);
        sendServerMessage(message);
    }

    public void deleteData(String key) {
        JSONObject message = AEDServerMessageBuilder.createDeleteDataMessage(name, key);
        sendServerMessage(message);
    }

    public void sendAedMessage(String message) {
        JSONObject json = AEDServerMessageBuilder.createAedMessage(name, message);
        sendServerMessage(json);
    }
}
