/*
 * Stand-in for the gateway server (not part of the SDK): the presence part of the loopback
 * gateway. Keeps each user's status and custom message and tells the other users about it, and
 * relays conversations (one per pair of users) and their messages, with the confirmations the
 * clients send back.
 */
package com.mivotor.fcsdk.gateway;

import static com.mivotor.fcsdk.gateway.GatewayServer.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

final class GatewayPresence implements GatewayPart {

    private static final Set<String> TYPES = Set.of("STATUS", "CREATE_CONVERSATION", "CONVERSATION_CREATED",
            "MESSAGE", "MESSAGE_DELIVERED", "END_CONVERSATION", "CONVERSATION_ENDED");

    /** How long a conversation start or a message waits for the other client's confirmation. */
    private static final int CONFIRM_SECONDS = 10;

    private static final class Conversation {
        /** Set once the invited client confirmed with CONVERSATION_CREATED. */
        boolean active;
    }

    private final GatewayServer gateway;

    /** {status, customMessage or null} of every user with a session that has used presence. */
    private final Map<String, String[]> statuses = new LinkedHashMap<>();

    /** Conversations by pair(user, contact). */
    private final Map<String, Conversation> conversations = new HashMap<>();

    /** Relayed messages awaiting MESSAGE_DELIVERED, by "sender\nrecipient\nmessageID". */
    private final Map<String, Object> pendingMessages = new HashMap<>();

    GatewayPresence(GatewayServer gateway) {
        this.gateway = gateway;
    }

    @Override
    public boolean handle(String user, JSONObject message) throws JSONException {
        String type = message.optString("type");
        if (!TYPES.contains(type)) {
            return false;
        }
        // The user's first presence message shows that its Presence exists: it then learns the
        // others' statuses. Every other user with a session learns its own.
        boolean first = !statuses.containsKey(user);
        boolean announce = first;
        if (type.equals("STATUS")) {
            String status = message.optString("status");
            String customMessage = message.optString("customMessage", null);
            if (gateway.acceptsStatus(status)) {
                statuses.put(user, new String[] {status, customMessage});
                // Without a contact the client takes it as its own status.
                gateway.send(user, json("STATUS", "status", status, "customMessage", customMessage));
                announce = true;
            } else {
                gateway.send(user, json("STATUS_FAILED", "status", status, "customMessage", customMessage));
            }
        }
        if (announce) {
            statuses.putIfAbsent(user, new String[] {"AVAILABLE", null});
            for (String other : gateway.users()) {
                if (!other.equals(user)) {
                    if (first && statuses.containsKey(other)) {
                        gateway.send(user, status(other, statuses.get(other)));
                    }
                    gateway.send(other, status(user, statuses.get(user)));
                }
            }
        }
        String contact = message.optString("contact");
        String pair = user.compareTo(contact) < 0 ? user + "\n" + contact : contact + "\n" + user;
        switch (type) {
            case "CREATE_CONVERSATION":
                startConversation(user, contact, pair);
                break;
            case "CONVERSATION_CREATED":
                // The invited client confirms every CREATE_CONVERSATION: the starter gets it.
                Conversation conversation = conversations.get(pair);
                if (conversation != null) {
                    conversation.active = true;
                    gateway.send(contact, json("CONVERSATION_CREATED", "contact", user));
                }
                break;
            case "MESSAGE":
                int messageId = message.getInt("messageID");
                String key = user + "\n" + contact + "\n" + messageId;
                if (conversations.containsKey(pair) && gateway.send(contact, json("MESSAGE",
                        "messageID", messageId, "contact", user, "message", message.optString("message")))) {
                    // The recipient confirms with MESSAGE_DELIVERED if it has the conversation.
                    Object token = new Object();
                    pendingMessages.put(key, token);
                    gateway.timer().schedule(() -> {
                        synchronized (gateway) {
                            if (pendingMessages.remove(key, token)) {
                                gateway.send(user, json("MESSAGE_NOT_DELIVERED", "messageID", messageId,
                                        "contact", contact));
                            }
                        }
                    }, CONFIRM_SECONDS, TimeUnit.SECONDS);
                } else {
                    gateway.send(user, json("MESSAGE_NOT_DELIVERED", "messageID", messageId, "contact", contact));
                }
                break;
            case "MESSAGE_DELIVERED":
                int deliveredId = message.getInt("messageID");
                if (pendingMessages.remove(contact + "\n" + user + "\n" + deliveredId) != null) {
                    gateway.send(contact, json("MESSAGE_DELIVERED", "messageID", deliveredId, "contact", user));
                }
                break;
            case "END_CONVERSATION":
                // The ender has already dropped the conversation; the other client confirms.
                conversations.remove(pair);
                gateway.send(contact, json("END_CONVERSATION", "contact", user));
                break;
            case "CONVERSATION_ENDED":
                gateway.send(contact, json("CONVERSATION_ENDED", "contact", user));
                break;
            default: // STATUS, answered above
                break;
        }
        return true;
    }

    /**
     * Relays the invitation; the starter gets CONVERSATION_CREATED once the other client confirms,
     * or CONVERSATION_NOT_CREATED if it cannot be reached or does not confirm in time.
     */
    private void startConversation(String user, String contact, String pair) {
        if (contact.equals(user) || !gateway.send(contact, json("CREATE_CONVERSATION", "contact", user))) {
            conversations.remove(pair);
            gateway.send(user, json("CONVERSATION_NOT_CREATED", "contact", contact));
            return;
        }
        Conversation conversation = conversations.computeIfAbsent(pair, p -> new Conversation());
        if (!conversation.active) {
            gateway.timer().schedule(() -> {
                synchronized (gateway) {
                    if (conversations.get(pair) == conversation && !conversation.active) {
                        conversations.remove(pair);
                        gateway.send(user, json("CONVERSATION_NOT_CREATED", "contact", contact));
                    }
                }
            }, CONFIRM_SECONDS, TimeUnit.SECONDS);
        }
    }

    @Override
    public void sessionEnded(String user) {
        // Messages to the user fail, its conversations end and the others see it go OFFLINE.
        for (Iterator<String> keys = pendingMessages.keySet().iterator(); keys.hasNext(); ) {
            String[] parts = keys.next().split("\n");
            if (parts[1].equals(user)) {
                gateway.send(parts[0], json("MESSAGE_NOT_DELIVERED", "messageID", Integer.parseInt(parts[2]),
                        "contact", user));
            }
            if (parts[0].equals(user) || parts[1].equals(user)) {
                keys.remove();
            }
        }
        for (Iterator<String> pairs = conversations.keySet().iterator(); pairs.hasNext(); ) {
            String[] users = pairs.next().split("\n");
            if (users[0].equals(user) || users[1].equals(user)) {
                pairs.remove();
                gateway.send(users[0].equals(user) ? users[1] : users[0], json("END_CONVERSATION", "contact", user));
            }
        }
        if (statuses.remove(user) != null) {
            for (String other : gateway.users()) {
                gateway.send(other, json("STATUS", "status", "OFFLINE", "contact", user));
            }
        }
    }

    /**
     * The STATUS that tells a user about the contact's status.
     */
    private static JSONObject status(String contact, String[] status) {
        return json("STATUS", "status", status[0], "customMessage", status[1], "contact", contact);
    }
}
