/*
 * Public handle to one named topic: it takes TopicListener observers, reports whether it is
 * connected, and sends disconnect, delete, data and message requests.
 */
package com.mivotor.fcsdk.android.aed;

import com.mivotor.fcsdk.android.ListenerTarget;

public interface Topic extends ListenerTarget<TopicListener> {
    String getName();

    boolean isConnected();

    void disconnect();

    void disconnect(boolean permanently);

    void submitData(String key, String data);

    void deleteData(String key);

    void sendAedMessage(String message);
}
