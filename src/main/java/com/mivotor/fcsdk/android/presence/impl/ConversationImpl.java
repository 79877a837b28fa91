/*
 * Tracks one instant-messaging conversation with a single contact address. It keeps every sent and
 * received message in arrival order, assigns outgoing message ids, and turns sends, ends and
 * incoming messages into server messages built by PresenceServerMessageBuilder. PresenceManager
 * creates it, sets its status as start confirmations arrive, and forwards incoming messages and
 * delivery notices to it; delivery notices are matched to pending sends by id. Ending hands the
 * object back to PresenceManager, which marks it ENDED and drops it from its list.
 */
package com.mivotor.fcsdk.android.presence.impl;

import com.mivotor.fcsdk.android.impl.ServerMessageListenerTargetImpl;
import com.mivotor.fcsdk.android.impl.ServerMessageManager;
import com.mivotor.fcsdk.android.presence.Conversation;
import com.mivotor.fcsdk.android.presence.ConversationListener;
import com.mivotor.fcsdk.android.presence.ConversationStatus;
import com.mivotor.fcsdk.android.presence.Message;
import com.mivotor.fcsdk.android.presence.MessageListener;
import com.mivotor.fcsdk.android.presence.MessageStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class ConversationImpl extends
        ServerMessageListenerTargetImpl<ConversationListener> implements
        Conversation {

    private final PresenceManager mPresenceManager;
    private final String mContactAddress;

    /**
     * Starts as null, meaning no start request or confirmation has been seen yet. PresenceManager
     * treats null like any other state that is not STARTED.
     */
    private ConversationStatus mStatus;

    private final List<MessageImpl> mMessages = new ArrayList<>();

    /**
     * Outgoing ids are local to this conversation and start at 0. They only count upward, so
     * within one instance two sent messages never share an id.
     */
    private int mNextMessageId = 0;

    public ConversationImpl(final PresenceManager presenceManager,
                            final ServerMessageManager mm,
                            final ConversationListener listener,
                            final String contactAddress) {

        super(mm);

        // PresenceManager constructs conversations with a null listener and adds the caller's
        // listener afterwards in startConversation.
        addListener(listener);

        mPresenceManager = presenceManager;
        mContactAddress = contactAddress;

        mStatus = null;
    }

    public void setStatus(final ConversationStatus status) {
        mStatus = status;
    }

    public ConversationStatus getStatus() {
        return mStatus;
    }

    public String getContactAddress() {
        return mContactAddress;
    }

    public List<? extends Message> getMessages() {
        return Collections.unmodifiableList(mMessages);
    }

    public Message sendMessage(final String text, final MessageListener listener) {
        // Post-increment: the message takes the current value, e.g. 0, and the counter moves to 1
        // for the next send.
        final int messageId = mNextMessageId++;

        final MessageImpl message = new MessageImpl(listener, MessageStatus.SENDING, messageId,
                text);

        // Stored before the server message goes out, so a delivery confirmation for this id can
        // find it in SENDING state through findMessage.
        mMessages.add(message);

        JSONObject obj = PresenceServerMessageBuilder.createMessageMessage(messageId,
                getContactAddress(), text);

        sendServerMessage(obj);

        return message;
    }

    public void end() {
        setStatus(ConversationStatus.ENDING);

        JSONObject obj =
                PresenceServerMessageBuilder.createEndConversationMessage(getContactAddress());

        sendServerMessage(obj);

        // Status goes to ENDING here, and PresenceManager.onConversationEnd then sets ENDED
        // straight away, notifies the listeners and removes the conversation. ENDING is therefore
        // visible only while the end message is being sent.
        mPresenceManager.onConversationEnd(this);
    }

    public void onMessageReceived(final String text, final int messageId) {
        // Received messages carry the sender's id and have no listener, so their ids can coincide
        // with ids of outgoing messages.
        final MessageImpl message = new MessageImpl(MessageStatus.RECEIVED, messageId, text);

        mMessages.add(message);

        // Send a message delivery confirmation to the server
        final JSONObject obj =
                PresenceServerMessageBuilder.createConfirmMessageDeliveredMessage(messageId,
                        getContactAddress());

        sendServerMessage(obj);

        // Inform listeners about the message
        for (ConversationListener l : listeners()) {
            l.onMessageReceived(this, message);
        }
    }

    /**
     * Matches on both id and status, so a RECEIVED message with the same id as an outgoing one is
     * never taken for it. Returns the first match in list order, or null.
     */
    private MessageImpl findMessage(final int messageId, final MessageStatus status) {
        for (MessageImpl m : mMessages) {
            if (m.getMessageId() == messageId && m.getStatus().equals(status)) {
                return m;
            }
        }

        return null;
    }

    public void onMessageDeliveredConfirmation(final int messageId) {
        MessageImpl message = findMessage(messageId, MessageStatus.SENDING);
        // Only a message still in SENDING is changed. A duplicate or late confirmation, or one for
        // an unknown id, finds nothing and is ignored.
        if (message != null) {

            // Put the message into the 'sent' state
            message.setStatus(MessageStatus.SENT);

            // Notify the listeners on the message about the delivery
            for (MessageListener l : message.listeners()) {
                l.onMessageDelivered(message, this);
            }
        }
    }

    public void onMessageNotDeliveredConfirmation(final int messageId) {
        MessageImpl message = findMessage(messageId, MessageStatus.SENDING);
        // Same SENDING check: a message already SENT or FAILED_TO_SEND keeps its status when a
        // later failure notice arrives.
        if (message != null) {

            // Put the message into the 'failed' state
            message.setStatus(MessageStatus.FAILED_TO_SEND);

            // Notify listeners that delivery of the message failed
            for (MessageListener l : message.listeners()) {
                l.onMessageNotDelivered(message, this);
            }
        }
    }
}
