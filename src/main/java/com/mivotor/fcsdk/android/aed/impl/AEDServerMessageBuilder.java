/*
 * Builds the JSON requests that the topic code sends, and defines the message-type and field-name
 * strings that AEDManager uses to register its reply handlers. Each create method passes a request
 * type followed by alternating field-name and value arguments to the inherited
 * createMessageWithType. For example, topic "news" with timeout 60 is passed as CREATE_TOPIC,
 * "topic", "news", "timeout", 60.
 */
package com.mivotor.fcsdk.android.aed.impl;

import com.mivotor.fcsdk.android.impl.ServerMessageBuilder;

import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it is not instantiated directly; callers
 * use the static methods and constants.
 */
public abstract class AEDServerMessageBuilder extends ServerMessageBuilder {
    /**
     * Request types this client sends. Each has a builder method below except GET_TOPIC_DATA.
     */
    public static final String MESSAGE_TYPE_CREATE_TOPIC = "CREATE_TOPIC";
    public static final String MESSAGE_TYPE_DELETE_TOPIC = "DELETE_TOPIC";
    public static final String MESSAGE_TYPE_GET_ALL_TOPIC_DATA = "GET_ALL_TOPIC_DATA";
    public static final String MESSAGE_TYPE_GET_TOPIC_DATA = "GET_TOPIC_DATA";
    public static final String MESSAGE_TYPE_PUBLISH = "PUBLISH";
    public static final String MESSAGE_TYPE_UNPUBLISH = "UNPUBLISH";
    public static final String MESSAGE_TYPE_SUBSCRIBE = "SUBSCRIBE";
    public static final String MESSAGE_TYPE_UNSUBSCRIBE = "UNSUBSCRIBE";
    public static final String MESSAGE_TYPE_SEND_MESSAGE = "SEND_MESSAGE";

    /**
     * Success replies for subscribe, unsubscribe, publish, unpublish and send; AEDManager
     * registers a handler for each.
     */
    public static final String MESSAGE_TYPE_SUBSCRIBED = "SUBSCRIBED";
    public static final String MESSAGE_TYPE_UNSUBSCRIBED = "UNSUBSCRIBED";
    public static final String MESSAGE_TYPE_PUBLISHED = "PUBLISHED";
    public static final String MESSAGE_TYPE_UNPUBLISHED = "UNPUBLISHED";
    public static final String MESSAGE_TYPE_MESSAGE_SENT = "MESSAGE_SENT";

    /**
     * Topic lifecycle and event types. AEDManager.setupHandlers registers a handler for all six.
     */
    public static final String MESSAGE_TYPE_TOPIC_CREATED = "TOPIC_CREATED";
    public static final String MESSAGE_TYPE_TOPIC_DELETED = "TOPIC_DELETED";
    public static final String MESSAGE_TYPE_TOPIC_DATA = "TOPIC_DATA";
    public static final String MESSAGE_TYPE_TOPIC_EXPIRED = "TOPIC_EXPIRED";
    public static final String MESSAGE_TYPE_TOPIC_UPDATE = "TOPIC_UPDATE";
    public static final String MESSAGE_TYPE_TOPIC_MESSAGE = "TOPIC_MESSAGE";

    /**
     * Failure and conflict replies. All ten are routed in AEDManager, where the two CONFLICT types
     * reuse success handlers.
     */
    public static final String MESSAGE_TYPE_TOPIC_CONFLICT = "TOPIC_CONFLICT";
    public static final String MESSAGE_TYPE_TOPIC_CREATE_ERROR = "TOPIC_CREATE_ERROR";
    public static final String MESSAGE_TYPE_TOPIC_DELETE_ERROR = "TOPIC_DELETE_ERROR";
    public static final String MESSAGE_TYPE_TOPIC_DATA_ERROR = "TOPIC_DATA_ERROR";
    public static final String MESSAGE_TYPE_PUBLISH_ERROR = "PUBLISH_ERROR";
    public static final String MESSAGE_TYPE_UNPUBLISH_ERROR = "UNPUBLISH_ERROR";
    public static final String MESSAGE_TYPE_SUBSCRIBE_ERROR = "SUBSCRIBE_ERROR";
    public static final String MESSAGE_TYPE_SUBSCRIBE_CONFLICT = "SUBSCRIBE_CONFLICT";
    public static final String MESSAGE_TYPE_UNSUBSCRIBE_ERROR = "UNSUBSCRIBE_ERROR";
    public static final String MESSAGE_TYPE_SEND_MESSAGE_ERROR = "SEND_MESSAGE_ERROR";

    /**
     * Field names. The builders here use topic, key, value, timeout and message; this class does
     * not reference the rest.
     */
    public static final String MESSAGE_FIELD_DATA = "data";
    public static final String MESSAGE_FIELD_MESSAGE = "message";
    public static final String MESSAGE_FIELD_ORIGINAL_MESSAGE = "original_message";
    public static final String MESSAGE_FIELD_VERSION = "version";
    public static final String MESSAGE_FIELD_TOPIC = "topic";
    public static final String MESSAGE_FIELD_KEY = "key";
    public static final String MESSAGE_FIELD_VALUE = "value";
    public static final String MESSAGE_FIELD_TIMEOUT = "timeout";
    public static final String MESSAGE_FIELD_DELETED = "deleted";

    /**
     * A null timeout is passed on as it is; AEDManager.connectToTopic supplies null when the
     * expiry is zero.
     */
    public static JSONObject createCreateTopicMessage(String topicName, Integer timeout) {
        return createMessageWithType(MESSAGE_TYPE_CREATE_TOPIC, MESSAGE_FIELD_TOPIC, topicName, MESSAGE_FIELD_TIMEOUT, timeout);
    }

    public static JSONObject createDeleteTopicMessage(String topicName) {
        return createMessageWithType(MESSAGE_TYPE_DELETE_TOPIC, MESSAGE_FIELD_TOPIC, topicName);
    }

    public static JSONObject createGetAllDataMessage(String topic) {
        return createMessageWithType(MESSAGE_TYPE_GET_ALL_TOPIC_DATA, MESSAGE_FIELD_TOPIC, topic);
    }

    /**
     * The payload goes under "value", not "data": key "score" with data "42" is passed as topic,
     * key "score", value "42".
     */
    public static JSONObject createPublishDataMessage(String topic, String key, String data) {
        return createMessageWithType(MESSAGE_TYPE_PUBLISH, MESSAGE_FIELD_TOPIC, topic, MESSAGE_FIELD_KEY, key, MESSAGE_FIELD_VALUE, data);
    }

    public static JSONObject createDeleteDataMessage(String topic, String key) {
        return createMessageWithType(MESSAGE_TYPE_UNPUBLISH, MESSAGE_FIELD_TOPIC, topic, MESSAGE_FIELD_KEY, key);
    }

    public static JSONObject createSubscribeMessage(String topicName) {
        return createMessageWithType(MESSAGE_TYPE_SUBSCRIBE, MESSAGE_FIELD_TOPIC, topicName);
    }

    public static JSONObject createUnsubscribeMessage(String topic) {
        return createMessageWithType(MESSAGE_TYPE_UNSUBSCRIBE, MESSAGE_FIELD_TOPIC, topic);
    }

    /**
     * The free-text payload goes under the "message" field, next to the topic name.
     */
    public static JSONObject createAedMessage(String topic, String message) {
        return createMessageWithType(MESSAGE_TYPE_SEND_MESSAGE, MESSAGE_FIELD_TOPIC, topic, MESSAGE_FIELD_MESSAGE, message);
    }

}
