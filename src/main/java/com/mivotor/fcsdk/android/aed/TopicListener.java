/*
 * Callbacks a topic's observers receive. Most come in success and failure pairs for each request:
 * connect, delete topic, submit data, delete data and send message. The rest report deletion, data
 * updates and incoming messages caused by others. Each callback gets the Topic it concerns as its
 * first argument.
 */
package com.mivotor.fcsdk.android.aed;

import java.util.Map;

public interface TopicListener {
    void onTopicConnected(Topic topic, Map<String, Object> data);

    void onTopicNotConnected(Topic topic, String message);

    void onTopicDeleted(Topic topic, String message);

    void onTopicNotDeleted(Topic topic, String message);

    void onTopicSubmitted(Topic topic, String key, String data, int version);

    void onTopicNotSubmitted(Topic topic, String key, String data, String message);

    void onDataDeleted(Topic topic, String key, int version);

    void onDataNotDeleted(Topic topic, String key, String message);

    void onTopicSent(Topic topic, String message);

    void onTopicNotSent(Topic topic, String message, String originalMessage);

    void onTopicDeletedRemotely(Topic topic);

    void onTopicUpdated(Topic topic, String key, String data, int version, boolean deleted);

    void onMessageReceived(Topic topic, String message);
}
