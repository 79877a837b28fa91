package com.mivotor.fcsdk.android.presence;

import com.mivotor.fcsdk.android.ListenerTarget;

/**
 * Represents an instant message.
 */
public interface Message extends ListenerTarget<MessageListener> {
    /**
     * Returns the current status of this message.
     *
     * @return The status.
     */
    MessageStatus getStatus();

    /**
     * Returns the text of this message.
     *
     * @return The text.
     */
    String getText();
}
