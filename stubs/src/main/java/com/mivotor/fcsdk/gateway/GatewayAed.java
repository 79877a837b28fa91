/*
 * Stand-in for the gateway server (not part of the SDK): the AED part of the loopback gateway.
 * Topics are shared by all users and keyed by name. Each holds key/value data (values kept in the
 * JSON type the client sent), one version counted up on every PUBLISH and UNPUBLISH, its
 * subscribers and an optional expiry. Every AED request gets its success reply or the error the
 * client knows; updates, messages and deletions go to the other subscribers.
 */
package com.mivotor.fcsdk.gateway;

import static com.mivotor.fcsdk.gateway.GatewayServer.json;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class GatewayAed implements GatewayPart {

    private static final Set<String> TYPES = Set.of("CREATE_TOPIC", "SUBSCRIBE", "GET_ALL_TOPIC_DATA",
            "PUBLISH", "UNPUBLISH", "SEND_MESSAGE", "UNSUBSCRIBE", "DELETE_TOPIC");

    private static final class Topic {
        final Map<String, Object> data = new LinkedHashMap<>();
        final Set<String> subscribers = new LinkedHashSet<>();
        int version;
        /** Seconds without a request before the topic expires; 0 means never. */
        int timeoutSeconds;
        /** Counts the requests, so that only the expiry timer set by the latest one acts. */
        int touches;
        ScheduledFuture<?> expiry;
    }

    private final GatewayServer gateway;
    private final Map<String, Topic> topics = new LinkedHashMap<>();

    GatewayAed(GatewayServer gateway) {
        this.gateway = gateway;
    }

    @Override
    public boolean handle(String user, JSONObject message) throws JSONException {
        String type = message.optString("type");
        if (!TYPES.contains(type)) {
            return false;
        }
        String name = message.getString("topic");
        Topic topic = topics.get(name);
        String key = message.optString("key");
        switch (type) {
            case "CREATE_TOPIC":
                Object timeout = message.opt("timeout");
                if (name.isEmpty() || timeout != null && !(timeout instanceof Integer && (Integer) timeout >= 0)) {
                    gateway.send(user, json("TOPIC_CREATE_ERROR", "topic", name,
                            "message", "invalid topic name or timeout"));
                } else if (topic != null) {
                    // The client goes on to subscribe to the existing topic.
                    gateway.send(user, json("TOPIC_CONFLICT", "topic", name));
                } else {
                    topic = new Topic();
                    topic.timeoutSeconds = timeout == null ? 0 : (Integer) timeout;
                    topics.put(name, topic);
                    gateway.send(user, json("TOPIC_CREATED", "topic", name));
                }
                break;
            case "SUBSCRIBE":
                if (topic == null) {
                    gateway.send(user, json("SUBSCRIBE_ERROR", "topic", name, "message", "no such topic"));
                } else if (!topic.subscribers.add(user)) {
                    gateway.send(user, json("SUBSCRIBE_CONFLICT", "topic", name));
                } else {
                    gateway.send(user, json("SUBSCRIBED", "topic", name));
                }
                break;
            case "GET_ALL_TOPIC_DATA":
                if (topic == null) {
                    gateway.send(user, json("TOPIC_DATA_ERROR", "topic", name, "message", "no such topic"));
                } else {
                    gateway.send(user, json("TOPIC_DATA", "topic", name, "data", new JSONObject(topic.data)));
                }
                break;
            case "PUBLISH":
                // The client leaves value out when the app passed null: it is stored as "".
                Object value = message.has("value") ? message.get("value") : "";
                if (topic == null || key.isEmpty()) {
                    gateway.send(user, json("PUBLISH_ERROR", "topic", name, "key", key, "value", value,
                            "message", topic == null ? "no such topic" : "missing key"));
                } else {
                    topic.data.put(key, value);
                    topic.version++;
                    gateway.send(user, json("PUBLISHED", "topic", name, "key", key, "value", value,
                            "version", topic.version));
                    sendToOthers(topic, user, json("TOPIC_UPDATE", "topic", name, "key", key, "value", value,
                            "version", topic.version, "deleted", false));
                }
                break;
            case "UNPUBLISH":
                if (topic == null || !topic.data.containsKey(key)) {
                    gateway.send(user, json("UNPUBLISH_ERROR", "topic", name, "key", key,
                            "message", topic == null ? "no such topic" : "no such key"));
                } else {
                    Object old = topic.data.remove(key);
                    topic.version++;
                    gateway.send(user, json("UNPUBLISHED", "topic", name, "key", key, "version", topic.version));
                    // The client reads value even for a deletion: it gets the value removed.
                    sendToOthers(topic, user, json("TOPIC_UPDATE", "topic", name, "key", key, "value", old,
                            "version", topic.version, "deleted", true));
                }
                break;
            case "SEND_MESSAGE":
                String text = message.optString("message");
                if (topic == null) {
                    gateway.send(user, json("SEND_MESSAGE_ERROR", "topic", name, "message", "no such topic",
                            "original_message", text));
                } else {
                    gateway.send(user, json("MESSAGE_SENT", "topic", name, "message", text));
                    sendToOthers(topic, user, json("TOPIC_MESSAGE", "topic", name, "message", text));
                }
                break;
            case "UNSUBSCRIBE":
                if (topic == null || !topic.subscribers.remove(user)) {
                    gateway.send(user, json("UNSUBSCRIBE_ERROR", "topic", name));
                } else {
                    gateway.send(user, json("UNSUBSCRIBED", "topic", name));
                }
                break;
            default: // DELETE_TOPIC
                if (topic == null) {
                    gateway.send(user, json("TOPIC_DELETE_ERROR", "topic", name, "message", "no such topic"));
                } else {
                    topics.remove(name);
                    if (topic.expiry != null) {
                        topic.expiry.cancel(false);
                    }
                    // The same message is the requester's success reply and the others' notice.
                    JSONObject deleted = json("TOPIC_DELETED", "topic", name, "message", "deleted by " + user);
                    gateway.send(user, deleted);
                    sendToOthers(topic, user, deleted);
                }
                return true;
        }
        if (topic != null) {
            touch(name, topic);
        }
        return true;
    }

    @Override
    public void sessionEnded(String user) {
        // Topics and their data outlive their users; only the subscriptions go.
        for (Topic topic : topics.values()) {
            topic.subscribers.remove(user);
        }
    }

    /**
     * Restarts the topic's expiry: it expires timeoutSeconds after the last request on it. On
     * expiry the topic is dropped and every subscriber gets TOPIC_EXPIRED.
     */
    private void touch(String name, Topic topic) {
        if (topic.timeoutSeconds <= 0) {
            return;
        }
        if (topic.expiry != null) {
            topic.expiry.cancel(false);
        }
        int touch = ++topic.touches;
        topic.expiry = gateway.timer().schedule(() -> {
            synchronized (gateway) {
                if (topics.get(name) == topic && topic.touches == touch) {
                    topics.remove(name);
                    JSONObject expired = json("TOPIC_EXPIRED", "topic", name);
                    for (String subscriber : topic.subscribers) {
                        gateway.send(subscriber, expired);
                    }
                }
            }
        }, topic.timeoutSeconds, TimeUnit.SECONDS);
    }

    private void sendToOthers(Topic topic, String user, JSONObject message) {
        for (String subscriber : topic.subscribers) {
            if (!subscriber.equals(user)) {
                gateway.send(subscriber, message);
            }
        }
    }
}
