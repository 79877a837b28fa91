/*
 * Holds one instant message's id, text and mutable status together with its own message listeners.
 * ConversationImpl creates one per sent or received message and moves its status on delivery
 * notices.
 */
package com.mivotor.fcsdk.android.presence.impl;

import com.mivotor.fcsdk.android.impl.ListenerTargetImpl;
import com.mivotor.fcsdk.android.presence.Message;
import com.mivotor.fcsdk.android.presence.MessageListener;
import com.mivotor.fcsdk.android.presence.MessageStatus;

public class MessageImpl extends ListenerTargetImpl<MessageListener>
        implements Message {

    private MessageStatus mStatus;
    private final int mMessageId;
    private final String mText;

    /**
     * Used for received messages, which have no listener to register.
     */
    public MessageImpl(final MessageStatus status, final int messageId,
                       final String text) {
        this(null, status, messageId, text);
    }

    public MessageImpl(final MessageListener listener,
                       final MessageStatus status, final int messageId,
                       final String text) {
        mStatus = status;
        mMessageId = messageId;
        mText = text;

        // Skips the null passed by the three-argument constructor, so a received message starts
        // with no listeners.
        if (listener != null) {
            addListener(listener);
        }
    }

    public void setStatus(final MessageStatus status) {
        mStatus = status;
    }

    public MessageStatus getStatus() {
        return mStatus;
    }

    public int getMessageId() {
        return mMessageId;
    }

    public String getText() {
        return mText;
    }
}
