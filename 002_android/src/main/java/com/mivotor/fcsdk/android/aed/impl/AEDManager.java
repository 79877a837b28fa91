package com.mivotor.fcsdk.android.aed.impl;

import com.mivotor.fcsdk.android.aed.AED;
import com.mivotor.fcsdk.android.aed.Topic;
import com.mivotor.fcsdk.android.aed.TopicListener;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicCreatedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicDataHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicDeletedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicExpiredHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicMessageHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicMessageNotSentHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicMessageSentHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicNotCreatedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicNotDeletedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicNotPublishedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicNotSubscribedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicNotUnpublishedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicNotUnsubscribedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicPublishedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicSubscribedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicUnpublishedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicUnsubscribedHandler;
import com.mivotor.fcsdk.android.aed.impl.handler.TopicUpdatedHandler;
import com.mivotor.fcsdk.android.impl.ServerMessageHandler;
import com.mivotor.fcsdk.android.impl.ServerMessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps one TopicImpl per topic name and turns server replies, routed here by message type, into
 * TopicListener callbacks.
 */
public class AEDManager implements AED {

    private final ServerMessageManager serverMessageManager;
    /**
     * Entries are only added here, never removed, so a topic object is reused for every later
     * createTopic call with the same name.
     */
    private final List<TopicImpl> topics = new ArrayList<TopicImpl>();

    public AEDManager(ServerMessageManager serverMessageManager) {
        this.serverMessageManager = serverMessageManager;

        // Handlers are registered while constructing, before any topic request is sent, so every
        // reply type has a route.
        setupHandlers();
    }

    private void setupHandlers() {

        TopicCreatedHandler topicCreatedHandler = new TopicCreatedHandler(this);
        TopicDeletedHandler topicDeletedHandler = new TopicDeletedHandler(this);
        TopicDataHandler topicDataHandler = new TopicDataHandler(this);
        TopicPublishedHandler topicPublishedHandler = new TopicPublishedHandler(this);
        TopicUnpublishedHandler topicUnpublishedHandler = new TopicUnpublishedHandler(
                this);
        TopicSubscribedHandler topicSubscribedHandler = new TopicSubscribedHandler(
                this);
        TopicUnsubscribedHandler topicUnsubscribedHandler = new TopicUnsubscribedHandler(
                this);
        TopicMessageSentHandler topicMessageSentHandler = new TopicMessageSentHandler(
                this);
        TopicNotCreatedHandler topicNotCreatedHandler = new TopicNotCreatedHandler(
                this);
        TopicNotDeletedHandler topicNotDeletedHandler = new TopicNotDeletedHandler(
                this);
        TopicNotPublishedHandler topicNotPublishedHandler = new TopicNotPublishedHandler(
                this);
        TopicNotUnpublishedHandler topicNotUnpublishedHandler = new TopicNotUnpublishedHandler(
                this);
        TopicNotSubscribedHandler topicNotSubscribedHandler = new TopicNotSubscribedHandler(
                this);
        TopicNotUnsubscribedHandler topicNotUnsubscribedHandler = new TopicNotUnsubscribedHandler(
                this);
        TopicMessageNotSentHandler topicMessageNotSentHandler = new TopicMessageNotSentHandler(
                this);
        TopicExpiredHandler topicExpiredHandler = new TopicExpiredHandler(
                this);
        TopicUpdatedHandler topicUpdatedHandler = new TopicUpdatedHandler(
                this);
        TopicMessageHandler topicMessageHandler = new TopicMessageHandler(
                this);



        addHandler("TOPIC_CREATED", topicCreatedHandler);
        addHandler("TOPIC_DELETED", topicDeletedHandler);
        addHandler("TOPIC_DATA", topicDataHandler);
        addHandler("PUBLISHED", topicPublishedHandler);
        addHandler("UNPUBLISHED", topicUnpublishedHandler);
        addHandler("SUBSCRIBED", topicSubscribedHandler);
        addHandler("UNSUBSCRIBED", topicUnsubscribedHandler);
        addHandler("MESSAGE_SENT", topicMessageSentHandler);

        // An already existing topic is treated like a fresh creation, so the subscribe step still
        // follows.
        addHandler("TOPIC_CONFLICT", topicCreatedHandler);
        addHandler("TOPIC_CREATE_ERROR", topicNotCreatedHandler);
        addHandler("TOPIC_DELETE_ERROR", topicNotDeletedHandler);
        // A failed data fetch reaches listeners as onTopicNotConnected, the same as a failed
        // creation.
        addHandler("TOPIC_DATA_ERROR", topicNotCreatedHandler);
        addHandler("PUBLISH_ERROR", topicNotPublishedHandler);
        addHandler("UNPUBLISH_ERROR", topicNotUnpublishedHandler);
        addHandler("SUBSCRIBE_ERROR", topicNotSubscribedHandler);
        // Already being subscribed counts as success: the topic is marked connected and its data
        // is requested.
        addHandler("SUBSCRIBE_CONFLICT", topicSubscribedHandler);
        addHandler("UNSUBSCRIBE_ERROR", topicNotUnsubscribedHandler);
        addHandler("SEND_MESSAGE_ERROR", topicMessageNotSentHandler);

        addHandler("TOPIC_EXPIRED", topicExpiredHandler);
        addHandler("TOPIC_UPDATE", topicUpdatedHandler);
        addHandler("TOPIC_MESSAGE", topicMessageHandler);
    }

    private void addHandler(String gid, ServerMessageHandler handler) {
        serverMessageManager.addHandler(gid, handler);
    }

    private void sendServerMessage(JSONObject message) {
        serverMessageManager.sendServerMessage(message);
    }

    /**
     * Exact, case-sensitive match on name. Returns null when no topic matches, which every
     * callback below treats as "ignore".
     */
    private TopicImpl findTopic(String topicName) {
        for (TopicImpl topic : topics) {
            if (topic.getName().equals(topicName)) {
                return topic;
            }
        }

        return null;
    }

    @Override
    public Topic createTopic(String topicName, TopicListener topicListener) {
        // Zero expiry means none is sent with the create request.
        return createTopic(topicName, 0, topicListener);
    }

    @Override
    public Topic createTopic(String topicName, int expirySeconds,
                             TopicListener topicListener) {
        // A repeated call for the same name adds the listener to the existing topic instead of
        // creating a second one.
        TopicImpl topic = findTopic(topicName);

        if (topic == null) {
            topic = new TopicImpl(serverMessageManager, topicListener, topicName);
            topics.add(topic);
        } else {
            topic.addListener(topicListener);
        }

        // Only a topic not yet connected sends a create request. The expiry of a later call is
        // ignored once connected.
        if (!topic.isConnected()) {
            connectToTopic(topicName, expirySeconds);
        }

        return topic;
    }

    private void connectToTopic(String topicName, int expirySeconds) {
        // Zero becomes null so no expiry value is passed to the builder. For example, 0 gives null
        // and 60 stays 60.
        Integer actualExpirySeconds = (expirySeconds == 0) ? null: expirySeconds;
        JSONObject messageData = AEDServerMessageBuilder.createCreateTopicMessage(
                topicName, actualExpirySeconds);

        sendServerMessage(messageData);
    }

    /**
     * Connecting runs in steps: TOPIC_CREATED sends subscribe, SUBSCRIBED marks connected and
     * requests all data, and TOPIC_DATA then fires onTopicConnected.
     */
    public void onTopicCreated(String topicName) {
        JSONObject messageData = AEDServerMessageBuilder
                .createSubscribeMessage(topicName);
        sendServerMessage(messageData);
    }

    public void onTopicDeleted(String topicName, String gid) {
        TopicImpl topic = findTopic(topicName);

        // The flag is cleared before the callbacks, so a repeated delete notice reaches listeners
        // only once. Each listener gets both delete callbacks.
        if(topic != null && topic.isConnected())
        {
            topic.setConnected(false);

            for (TopicListener topicListener : topic.listeners()) {
                topicListener.onTopicDeleted(topic, gid);
                topicListener.onTopicDeletedRemotely(topic);
            }
        }
    }

    /**
     * The data map is null when the server message carried no data object.
     */
    public void onTopicData(String topicName, Map<String, Object> data) {
        TopicImpl topic = findTopic(topicName);

        if(topic != null && topic.isConnected())
        {
            for (TopicListener topicListener : topic.listeners()) {
                topicListener.onTopicConnected(topic, data);
            }
        }
    }

    /**
     * Updates for unknown or disconnected topics are dropped. The same holds for unpublish, update
     * and message events.
     */
    public void onTopicPublished(String topicName, String key, String value,
                                 int version) {
        TopicImpl topic = findTopic(topicName);

        if(topic != null && topic.isConnected())
        {
            for (TopicListener topicListener : topic.listeners()) {
                topicListener.onTopicSubmitted(topic, key, value, version);
            }
        }
    }

    public void onTopicUnpublished(String topicName, String key, int version) {
        TopicImpl topic = findTopic(topicName);

        if(topic != null && topic.isConnected())
        {
            for (TopicListener topicListener : topic.listeners()) {
                topicListener.onDataDeleted(topic, key, version);
            }
        }
    }

    public void onTopicSubscribed(String topicName) {
        TopicImpl topic = findTopic(topicName);

        if(topic != null)
        {
            // The flag must be set before asking for data, or the TOPIC_DATA reply would fail the
            // isConnected check and be dropped.
            topic.setConnected(true);
            JSONObject messageData = AEDServerMessageBuilder.createGetAllDataMessage(topicName);
            sendServerMessage(messageData);
        }
    }

    public void onTopicUnsubscribed(String topicName) {
        TopicImpl topic = findTopic(topicName);

        if(topic != null)
        {
            // No listener is told about the unsubscribe.
            topic.setConnected(false);
        }
    }

    public void onTopicMessageSent(String topicName, String msgGid) {
        TopicImpl topic = findTopic(topicName);

        // Failure and send callbacks below reach listeners whether or not the topic is connected.
        if(topic != null) {
            for(TopicListener topicListener : topic.listeners()) {
                topicListener.onTopicSent(topic, msgGid);
            }
        }
    }

    public void onTopicNotCreated(String topicName, String gid) {
        TopicImpl topic = findTopic(topicName);
 
        if(topic != null) {
            for(TopicListener topicListener : topic.listeners()) {
                topicListener.onTopicNotConnected(topic, gid);
            }
        }
    }

    public void onTopicNotDeleted(String topicName, String gid) {
        TopicImpl topic = findTopic(topicName);
 
        if(topic != null) {
            for(TopicListener topicListener : topic.listeners()) {
                topicListener.onTopicNotDeleted(topic, gid);
            }
        }
    }

    public void onTopicNotPublished(String topicName, String error, String key, String msgGid) {
        TopicImpl topic = findTopic(topicName);
 
        if(topic != null) {
            for(TopicListener topicListener : topic.listeners()) {
                topicListener.onTopicNotSubmitted(topic, error, key, msgGid);
            }
        }
    }

    public void onTopicNotUnpublished(String topicName, String key, String msgGid) {
        TopicImpl topic = findTopic(topicName);

        if(topic != null) {
            for(TopicListener topicListener : topic.listeners()) {
                topicListener.onDataNotDeleted(topic, key, msgGid);
            }
        }
    }

    public void onTopicNotSubscribed(String topicName, String gid) {
        TopicImpl topic = findTopic(topicName);

        if(topic != null) {
            // A refused subscribe leaves the topic disconnected, so the next createTopic call
            // sends a new create request.
            topic.setConnected(false);
            for(TopicListener topicListener : topic.listeners()) {
                topicListener.onTopicNotConnected(topic, gid);
            }
        }
    }

    public void onTopicNotUnsubscribed(String topicName) {
        TopicImpl topic = findTopic(topicName);

        if(topic != null) {
            // The topic is marked disconnected even though unsubscribing failed.
            topic.setConnected(false);
        }
    }

    public void onTopicMessageNotSent(String topicName, String msgGid, String msg) {
        TopicImpl topic = findTopic(topicName);

        if(topic != null) {
            // A failed message send also marks the topic disconnected. The callback takes msg
            // before msgGid.
            topic.setConnected(false);
            for(TopicListener topicListener : topic.listeners()) {
                topicListener.onTopicNotSent(topic, msg, msgGid);
            }
        }
    }

    public void onTopicExpired(String topicName) {
        TopicImpl topic = findTopic(topicName);

        if(topic != null) {
            // Expiry calls only onTopicDeletedRemotely, unlike onTopicDeleted, which also calls
            // onTopicDeleted.
            topic.setConnected(false);
            for(TopicListener topicListener : topic.listeners()) {
                topicListener.onTopicDeletedRemotely(topic);
            }
        }
    }

    public void onTopicUpdated(String topicName, String headers, String key,
            int version, boolean deleted) {
        TopicImpl topic = findTopic(topicName);

        if(topic != null && topic.isConnected())
        {
            for (TopicListener topicListener : topic.listeners()) {
                topicListener.onTopicUpdated(topic, headers, key, version, deleted);
            }
        }
    }

    public void onTopicMessage(String topicName, String message) {
        TopicImpl topic = findTopic(topicName);

        if(topic != null && topic.isConnected())
        {
            for (TopicListener topicListener : topic.listeners()) {
                topicListener.onMessageReceived(topic, message);
            }
        }
    }
}
