package com.mivotor.fcsdk.android.presence.impl;

import com.mivotor.fcsdk.android.impl.ServerMessageBuilder;

import org.json.JSONObject;

/**
 * Abstract holder of the presence wire strings and static builders for outgoing presence messages.
 * Each builder passes the type followed by alternating field-name and value arguments, so adding a
 * field means adding both in that order.
 */
public abstract class PresenceServerMessageBuilder extends ServerMessageBuilder {
    //------------------- message fields --------------------

    public static final String MESSAGE_TYPE_STATUS = "STATUS";
    /**
     * No builder in this class creates STATUS_FAILED, CONVERSATION_NOT_CREATED or
     * MESSAGE_NOT_DELIVERED. The presence handlers read these types' fields.
     */
    public static final String MESSAGE_TYPE_STATUS_FAILED = "STATUS_FAILED";
    public static final String MESSAGE_TYPE_CREATE_CONVERSATION = "CREATE_CONVERSATION";
    public static final String MESSAGE_TYPE_CONVERSATION_CREATED = "CONVERSATION_CREATED";
    public static final String MESSAGE_TYPE_CONVERSATION_NOT_CREATED = "CONVERSATION_NOT_CREATED";
    public static final String MESSAGE_TYPE_MESSAGE = "MESSAGE";
    public static final String MESSAGE_TYPE_MESSAGE_DELIVERED = "MESSAGE_DELIVERED";
    public static final String MESSAGE_TYPE_MESSAGE_NOT_DELIVERED = "MESSAGE_NOT_DELIVERED";
    public static final String MESSAGE_TYPE_END_CONVERSATION = "END_CONVERSATION";
    public static final String MESSAGE_TYPE_CONVERSATION_ENDED = "CONVERSATION_ENDED";

    /**
     * These are the JSON keys both written here and read back by the presence handlers. Changing a
     * value changes the wire format for both directions at once.
     */
    public static final String MESSAGE_FIELD_STATUS = "status";
    public static final String MESSAGE_FIELD_CONTACT = "contact";
    public static final String MESSAGE_FIELD_MESSAGE = "message";
    public static final String MESSAGE_FIELD_MESSAGE_ID = "messageID";
    public static final String MESSAGE_FIELD_CUSTOM_MESSAGE = "customMessage";

    //------------------- message creators --------------------

    /**
     * Creates a message to notify the server of a status change
     *
     * @param status
     * @param customMessage
     */
    public static JSONObject createStatusMessage(
            String status, String customMessage) {
        // The status and customMessage fields use the same keys that StatusHandler and
        // StatusFailedHandler read, so an outgoing status and an incoming one share a layout.
        return createMessageWithType(MESSAGE_TYPE_STATUS,
                MESSAGE_FIELD_STATUS, status,
                MESSAGE_FIELD_CUSTOM_MESSAGE, customMessage);
    }

    /**
     * Creates a message to notify the server to start a conversation
     *
     * @param contactAddress
     */
    public static JSONObject createStartConversationMessage(String contactAddress) {
        // Carries only the contact. The same contact key identifies the other party in every
        // conversation message below.
        return createMessageWithType(MESSAGE_TYPE_CREATE_CONVERSATION,
                MESSAGE_FIELD_CONTACT, contactAddress);
    }

    /**
     * Creates a message to confirm to the server that a conversation has been started
     *
     * @param contactAddress
     */
    public static JSONObject createConfirmConversationStartedMessage(String contactAddress) {
        // Sends CONVERSATION_CREATED, the same type string used when the server confirms a start.
        // Only the contact field is included.
        return createMessageWithType(MESSAGE_TYPE_CONVERSATION_CREATED,
                MESSAGE_FIELD_CONTACT, contactAddress);
    }

    /**
     * Creates a message to notify the server to send a message over the IM channel
     *
     * @param messageId
     * @param contactAddress
     * @param messageText
     */
    public static JSONObject createMessageMessage(int messageId,
                                                  String contactAddress,
                                                  String messageText) {
        // The int messageId travels as a JSON number, and the confirmation handlers read it back
        // with getInt. Reusing an ID for two pending messages to one contact makes their
        // confirmations indistinguishable.
        return createMessageWithType(MESSAGE_TYPE_MESSAGE,
                MESSAGE_FIELD_MESSAGE_ID, messageId,
                MESSAGE_FIELD_CONTACT, contactAddress,
                MESSAGE_FIELD_MESSAGE, messageText);
    }

    /**
     * Creates a message to confirm to the server that it's sent message was successfully delivered over the
     * IM channel.
     *
     * @param messageId
     * @param contactAddress
     */
    public static JSONObject createConfirmMessageDeliveredMessage(int messageId, String contactAddress) {
        // Echoes the received messageId and contact so the sender can match the confirmation to
        // one message.
        return createMessageWithType(MESSAGE_TYPE_MESSAGE_DELIVERED,
                MESSAGE_FIELD_MESSAGE_ID, messageId,
                MESSAGE_FIELD_CONTACT, contactAddress);
    }

    /**
     * Creates a message to notify the server to end a conversation
     *
     * @param contactAddress
     */
    public static JSONObject createEndConversationMessage(String contactAddress) {
        // Carries only the contact. There is no conversation identifier, so one conversation per
        // contact is implied by the message layout.
        return createMessageWithType(MESSAGE_TYPE_END_CONVERSATION,
                MESSAGE_FIELD_CONTACT, contactAddress);
    }

    /**
     * Creates a message to confirm that a conversation has been ended
     *
     * @param contactAddress
     */
    public static JSONObject createConfirmConversationEndedMessage(String contactAddress) {
        return createMessageWithType(MESSAGE_TYPE_CONVERSATION_ENDED,
                MESSAGE_FIELD_CONTACT, contactAddress);
    }
}
