package com.mivotor.fcsdk.android.impl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that build outgoing JSON messages. Every message carries a non-empty "type"
 * field.
 */
public abstract class ServerMessageBuilder
{
    public static final String MESSAGE_TYPE_SYSTEM_FAILURE = "SYSTEM_FAILURE";

    public static final String MESSAGE_TYPE_MULTIPART = "MULTIPART";

    /**
     * The name of the field containing the message type.
     */
    public static final String MESSAGE_FIELD_TYPE = "type";

    /**
     * The name of the fields in a multi-part message corresponding to the
     * current part number.
     */
    public static final String MESSAGE_FIELD_MUTIPART_ID = "multipartID";

    /**
     * The name of the fields in a multi-part message corresponding to the total
     * number of parts.
     */
    public static final String MESSAGE_FIELD_FINAL_MUTIPART_ID = "finalMultipartID";

    /**
     * The name of the field containing the content of a multi-part message
     * part.
     */
    public static final String MESSAGE_FIELD_MULTIPART_CONTENT = "content";

    /**
     * Creates a JSON object with only the msg type set.
     *
     * @param msgType The type of message to create.
     * @return A JSON object representing a message with the specified type and no
     *         other content.
     */
    protected static JSONObject createMessageWithType(String msgType) {
        // An empty array gives a message holding only the type field.
        return createMessageWithType(msgType, new Object[0]);
    }

    /**
     * Create a json message given a list of content for the message. The
     * content must have a corresponding value for each key, so this array is
     * always a multiple of 2.
     *
     * @param msgType  The request type, required
     * @param contents Alternating keys and values that will be serialized into
     *                 json as key:value.
     * @return The JSON object representation of the above data
     * @throws IllegalArgumentException If the above conditions are not met, or if a type is
     *                                  empty or null, e.g. is not set.
     */
    protected static JSONObject createMessageWithType(String msgType, Object... contents) {
        if (msgType == null || msgType.length() == 0) {
            throw new IllegalArgumentException("Type must not be empty or null.");
        }

        // Keys and values come in pairs, so an odd count means some key has no value.
        if (contents.length % 2 != 0) {
            throw new IllegalArgumentException(String.format(
                    "Must be an even number of args - found %d.", contents.length));
        }

        try {
            JSONObject message = new JSONObject();
            // The type is written first, so a "type" key among the contents is rejected as a
            // duplicate.
            message.put(MESSAGE_FIELD_TYPE, msgType);

            for (int i = 0; i < contents.length; i += 2) {
                Object key = contents[i];
                Object value = contents[i + 1];

                if (key == null) {
                    throw new IllegalArgumentException("Keys cannot be null.");
                }

                // Keys are converted with toString, so non-string keys are accepted. For example
                // ("X", "a", 1) gives {"type":"X","a":1}.
                String strKey = key.toString();
                if (message.has(strKey)) {
                    throw new IllegalArgumentException(String.format(
                            "Multiple values found for key - %s.", strKey));
                }
                // org.json removes the mapping for a null value, so the key ends up absent. A
                // later pair with the same key is then not caught as a duplicate.
                message.put(strKey, value);
            }

            // A JSONException from put, such as for a non-finite number, is rethrown below as
            // IllegalArgumentException, so callers need not handle a checked exception.
            return message;
        } catch (JSONException ex) {
            // This should never happen.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Creates a JSON object to represent a message with type of "MULTIPART",
     * a part number (the ID field), a count of parts (the final ID field) and
     * some content (the content field). This can be used to send a logical
     * message broken-up into manageable parts.
     *
     * @param multiPartId The 1-based ID of this part in the aggregate message - must be in
     *                    the range [1, <code>countParts</code>]
     * @param countParts  The number of parts making up the aggregate message - must be
     *                    positive
     * @param content     The part of the logical message represented by this message.
     * @return A JSON object representing the multi-part message.
     */
    public static JSONObject createMultipartMessage(int multiPartId, int countParts,
                                                    String content) {
        // The part ID and part count are not range-checked here. Callers must keep 1 <=
        // multiPartId <= countParts.
        return createMessageWithType(MESSAGE_TYPE_MULTIPART, MESSAGE_FIELD_MUTIPART_ID,
                multiPartId, MESSAGE_FIELD_FINAL_MUTIPART_ID, countParts,
                MESSAGE_FIELD_MULTIPART_CONTENT, content);
    }
}
