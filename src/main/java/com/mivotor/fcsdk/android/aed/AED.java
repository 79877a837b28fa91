/*
 * Entry point that creates or reuses a named Topic and registers a listener on it.
 */
package com.mivotor.fcsdk.android.aed;

public interface AED {
    Topic createTopic(String topicName, TopicListener topicListener);

    Topic createTopic(String topicName, int expiryTime, TopicListener topicListener);
}
