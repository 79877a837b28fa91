/*
 * Implements AED on top of a ServerMessageManager: createTopic records one TopicImpl per name and
 * sends requests built by AEDServerMessageBuilder, and the constructor registers reply handlers,
 * each built with this manager. Each on-method finds the topic by name, ignores names it does not
 * track, may change the topic's connected flag, and calls the matching TopicListener method on
 * each of its listeners. A topic becomes connected only in onTopicSubscribed, and data, publish,
 * unpublish, update and message events pass only while it is connected. Deletion, expiry and
 * failed creation remove the topic from the list.
 */
package com.mivotor.fcsdk.android.aed.impl;

import android.util.Log;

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
 * Tracks topics by name and turns server replies into listener callbacks. Connecting runs
 * CREATE_TOPIC, then TOPIC_CREATED, then SUBSCRIBE, then SUBSCRIBED (marks connected and asks for
 * all data), then TOPIC_DATA, then onTopicConnected.
 * Keeps one TopicImpl per topic name and turns server replies, routed here by message type, into
 * TopicListener callbacks.
 */
public class AEDManager implements AED {
    private static final String TAG = AEDManager.class.getSimpleName();

    /**
     * Handed to every TopicImpl created here, so topic requests and manager requests go out
     * through the same manager.
     */
    private final ServerMessageManager serverMessageManager;

    /**
     * Holds at most one entry per name, because createTopic adds a topic only after findTopic
     * misses. Entries leave the list only in onTopicDeleted, onTopicNotCreated and onTopicExpired,
     * so an unsubscribed topic stays tracked.
     */
    private final List<TopicImpl> topics = new ArrayList<>();

    public AEDManager(ServerMessageManager serverMessageManager) {
        this.serverMessageManager = serverMessageManager;

        // Must run after serverMessageManager is assigned, because addHandler uses it.
        // Handlers are registered while constructing, before any topic request is sent, so every
        // reply type has a route.
        setupHandlers();
    }

    /**
     * Creates 18 handler objects and registers them for 21 message types, because three handlers
     * are each registered for two types.
     */
    private void setupHandlers() {
        TopicCreatedHandler topicCreatedHandler = new TopicCreatedHandler(this);
        TopicDeletedHandler topicDeletedHandler = new TopicDeletedHandler(this);
        TopicDataHandler topicDataHandler = new TopicDataHandler(this);
        TopicPublishedHandler topicPublishedHandler = new TopicPublishedHandler(this);
        TopicUnpublishedHandler topicUnpublishedHandler = new TopicUnpublishedHandler(this);
        TopicSubscribedHandler topicSubscribedHandler = new TopicSubscribedHandler(this);
        TopicUnsubscribedHandler topicUnsubscribedHandler = new TopicUnsubscribedHandler(this);
        TopicMessageSentHandler topicMessageSentHandler = new TopicMessageSentHandler(this);

        TopicNotCreatedHandler topicNotCreatedHandler = new TopicNotCreatedHandler(this);
        TopicNotDeletedHandler topicNotDeletedHandler = new TopicNotDeletedHandler(this);
        TopicNotPublishedHandler topicNotPublishedHandler = new TopicNotPublishedHandler(this);
        TopicNotUnpublishedHandler topicNotUnpublishedHandler = new TopicNotUnpublishedHandler(this);
        TopicNotSubscribedHandler topicNotSubscribedHandler = new TopicNotSubscribedHandler(this);
        TopicNotUnsubscribedHandler topicNotUnsubscribedHandler = new TopicNotUnsubscribedHandler(this);
        TopicMessageNotSentHandler topicMessageNotSentHandler = new TopicMessageNotSentHandler(this);

        TopicExpiredHandler topicExpiredHandler = new TopicExpiredHandler(this);
        TopicUpdatedHandler topicUpdatedHandler = new TopicUpdatedHandler(this);
        TopicMessageHandler topicMessageHandler = new TopicMessageHandler(this);

        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_CREATED, topicCreatedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_DELETED, topicDeletedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_DATA, topicDataHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_PUBLISHED, topicPublishedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_UNPUBLISHED, topicUnpublishedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_SUBSCRIBED, topicSubscribedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_UNSUBSCRIBED, topicUnsubscribedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_MESSAGE_SENT, topicMessageSentHandler);

        // Some replies share handlers. A topic conflict goes to the create handler, a subscribe
        // conflict to the subscribe handler, and a topic data error to the create-failure handler.
        // An already existing topic is treated like a fresh creation, so the subscribe step still
        // follows.
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_CONFLICT, topicCreatedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_CREATE_ERROR, topicNotCreatedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_DELETE_ERROR, topicNotDeletedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_DATA_ERROR, topicNotCreatedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_PUBLISH_ERROR, topicNotPublishedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_UNPUBLISH_ERROR, topicNotUnpublishedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_SUBSCRIBE_ERROR, topicNotSubscribedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_SUBSCRIBE_CONFLICT, topicSubscribedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_UNSUBSCRIBE_ERROR, topicNotUnsubscribedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_SEND_MESSAGE_ERROR, topicMessageNotSentHandler);

        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_EXPIRED, topicExpiredHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_UPDATE, topicUpdatedHandler);
        addHandler(AEDServerMessageBuilder.MESSAGE_TYPE_TOPIC_MESSAGE, topicMessageHandler);
    }

    /**
     * Both wrappers route every registration and send through the single ServerMessageManager
     * given to the constructor.
     */
    private void addHandler(String messageType, ServerMessageHandler handler) {
        serverMessageManager.addHandler(messageType, handler);
    }

    private void sendServerMessage(JSONObject message) {
        serverMessageManager.sendServerMessage(message);
    }

    /**
     * Linear, case-sensitive name match; returns null when no topic with this name is tracked.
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

    /**
     * An expiry of zero means no timeout is sent (see connectToTopic).
     */
    @Override
    public Topic createTopic(String topicName, TopicListener topicListener) {
        return createTopic(topicName, 0, topicListener);
    }

    /**
     * If a topic with this name already exists, the new listener is added to it, so two callers
     * asking for "chat" share one TopicImpl and both get its callbacks. CREATE_TOPIC is sent
     * whenever the topic is not connected, including a repeat call made while an earlier connect
     * is still pending. An already connected topic is returned without any request, so nothing
     * here triggers onTopicConnected for the newly added listener. The returned topic is not
     * connected yet; the outcome arrives later through listener callbacks.
     */
    @Override
    public Topic createTopic(String topicName, int expiryTime, TopicListener topicListener) {
        TopicImpl topic = findTopic(topicName);

        if (topic == null) {
            topic = new TopicImpl(serverMessageManager, topicListener, topicName);
            topics.add(topic);
        } else {
            topic.addListener(topicListener);
        }

        if (!topic.isConnected()) {
            connectToTopic(topicName, expiryTime);
        }

        return topic;
    }

    private void connectToTopic(String topicName, int expiryTime) {
        // 0 is passed as null, so no timeout is requested; 30 is passed as 30.
        // Zero becomes null so no expiry value is passed to the builder. For example, 0 gives null
        // and 60 stays 60.
        Integer expiryObject = expiryTime == 0 ? null : expiryTime;

        // Only zero is mapped to null: a negative expiry such as -5 is passed on unchanged.
        JSONObject message = AEDServerMessageBuilder.createCreateTopicMessage(topicName, expiryObject);
        sendServerMessage(message);
    }

    /**
     * Sends the subscribe without looking up a local topic.
     * Connecting runs in steps: TOPIC_CREATED sends subscribe, SUBSCRIBED marks connected and
     * requests all data, and TOPIC_DATA then fires onTopicConnected.
     */
    public void onTopicCreated(String topicName) {
        // The name is not checked against the list, so a creation reply for a name no longer
        // tracked still sends SUBSCRIBE; the SUBSCRIBED reply that follows is then ignored by
        // onTopicSubscribed.
        JSONObject message = AEDServerMessageBuilder.createSubscribeMessage(topicName);
        sendServerMessage(message);
    }

    /**
     * Callbacks fire only if the topic was connected, and then each listener gets onTopicDeleted
     * followed by onTopicDeletedRemotely. The topic is removed whether or not it was connected, so
     * a later createTopic with the same name builds a new TopicImpl, and the old listeners are not
     * carried over.
     */
    public void onTopicDeleted(String topicName, String message) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null) {
            if (topic.isConnected()) {
                // The flag is cleared before the callbacks run, so listeners that call isConnected
                // see false.
                topic.setConnected(false);

                for (TopicListener listener : topic.listeners()) {
                    listener.onTopicDeleted(topic, message);
                    listener.onTopicDeletedRemotely(topic);
                }
            }

            Log.d(TAG, "onTopicDeleted removing topic: " + topicName);
            topics.remove(topic);
        }
    }

    /**
     * The full data set is reported as onTopicConnected and is ignored unless the topic is
     * subscribed.
     * The data map is null when the server message carried no data object.
     */
    public void onTopicData(String topicName, Map<String, Object> data) {
        TopicImpl topic = findTopic(topicName);

        // onTopicSubscribed sets connected before it asks for the data, so the data that answers
        // that request passes this check; data arriving after an unsubscribe is dropped.
        if (topic != null && topic.isConnected()){
            for (TopicListener listener : topic.listeners()) {
                listener.onTopicConnected(topic, data);
            }
        }
    }

    /**
     * Ignored unless the topic is connected.
     * Updates for unknown or disconnected topics are dropped. The same holds for unpublish, update
     * and message events.
     */
    public void onTopicPublished(String topicName, String key, String data, int version) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null && topic.isConnected()) {
            for (TopicListener listener : topic.listeners()) {
                listener.onTopicSubmitted(topic, key, data, version);
            }
        }
    }

    public void onTopicUnpublished(String topicName, String key, int version) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null && topic.isConnected()) {
            for (TopicListener listener : topic.listeners()) {
                listener.onDataDeleted(topic, key, version);
            }
        }
    }

    /**
     * Marks the topic connected and sends GET_ALL_TOPIC_DATA; listeners hear nothing until that
     * data comes back through onTopicData. An untracked name sends no data request.
     */
    public void onTopicSubscribed(String topicName) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null) {
            topic.setConnected(true);

            JSONObject message = AEDServerMessageBuilder.createGetAllDataMessage(topicName);
            sendServerMessage(message);
        }
    }

    /**
     * Only clears the flag: no callback fires and the topic keeps its place and listeners, so a
     * later createTopic with this name reuses it and sends CREATE_TOPIC again.
     */
    public void onTopicUnsubscribed(String topicName) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null) {
            topic.setConnected(false);
        }
    }

    /**
     * Unlike the data and event callbacks, this one and all the failure callbacks below fire
     * whether or not the topic is connected.
     */
    public void onTopicMessageSent(String topicName, String message) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null) {
            for (TopicListener listener : topic.listeners()) {
                listener.onTopicSent(topic, message);
            }
        }
    }

    /**
     * Each listener gets onTopicNotConnected, then the topic is dropped, so a retry through
     * createTopic starts from a new TopicImpl that holds only the retrying listener.
     */
    public void onTopicNotCreated(String topicName, String message) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null) {
            for (TopicListener listener : topic.listeners()) {
                listener.onTopicNotConnected(topic, message);
            }

            Log.d(TAG, "onTopicNotCreated removing topic: " + topicName);
            topics.remove(topic);
        }
    }

    /**
     * A failed delete leaves both the list entry and the connected flag unchanged.
     */
    public void onTopicNotDeleted(String topicName, String message) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null) {
            for (TopicListener listener : topic.listeners()) {
                listener.onTopicNotDeleted(topic, message);
            }
        }
    }

    public void onTopicNotPublished(String topicName, String key, String data, String message) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null) {
            for (TopicListener listener : topic.listeners()) {
                listener.onTopicNotSubmitted(topic, key, data, message);
            }
        }
    }

    public void onTopicNotUnpublished(String topicName, String key, String message) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null) {
            for (TopicListener listener : topic.listeners()) {
                listener.onDataNotDeleted(topic, key, message);
            }
        }
    }

    /**
     * Clears connected but keeps the topic in the list, unlike onTopicNotCreated, so calling
     * createTopic again with the same name reuses it and restarts the connect steps.
     */
    public void onTopicNotSubscribed(String topicName, String message) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null) {
            topic.setConnected(false);

            for (TopicListener listener : topic.listeners()) {
                listener.onTopicNotConnected(topic, message);
            }
        }
    }

    /**
     * Even a failed unsubscribe clears the flag, so the connected checks then drop any later
     * publish, update or message events for this topic.
     */
    public void onTopicNotUnsubscribed(String topicName) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null) {
            topic.setConnected(false);
        }
    }

    /**
     * The topic stays connected: only the one message was refused.
     */
    public void onTopicMessageNotSent(String topicName, String message, String originalMessage) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null) {
            for (TopicListener listener : topic.listeners()) {
                listener.onTopicNotSent(topic, originalMessage, message);
            }
        }
    }

    /**
     * Removes the topic as onTopicDeleted does, but fires only onTopicDeletedRemotely, and fires
     * it even when the topic was not connected.
     */
    public void onTopicExpired(String topicName) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null) {
            topic.setConnected(false);

            for (TopicListener listener : topic.listeners()) {
                listener.onTopicDeletedRemotely(topic);
            }

            Log.d(TAG, "onTopicExpired removing topic: " + topicName);
            topics.remove(topic);
        }
    }

    public void onTopicUpdated(String topicName, String key, String data, int version, boolean deleted) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null && topic.isConnected()) {
            for (TopicListener listener : topic.listeners()) {
                listener.onTopicUpdated(topic, key, data, version, deleted);
            }
        }
    }

    public void onTopicMessage(String topicName, String message) {
        TopicImpl topic = findTopic(topicName);

        if (topic != null && topic.isConnected()) {
            for (TopicListener listener : topic.listeners()) {
                listener.onMessageReceived(topic, message);
            }
        }
    }
}
