package com.mivotor.fcsdk.android.impl;

/**
 * Implemented to set what should be done if the transport fails.
 */
public interface TransportFailureHandler
{
    /**
     * Invoked when the transport has failed and cannot be restored.
     */
    public void handleTransportFailure();

    /**
     * Called when the transport has failed and the system will try to reconnect.
     * @param attemptNumber The number of this attempt in the sequence.
     * @param delayUntilNextAttempt The delay in milliseconds until the next attempt.
     */
    public void handleTransportRetry(int attemptNumber, long delayUntilNextAttempt);

    /**
     * Called when the transport has been reconnected after a transport failure,
     * and the channel is now usable once more.
     */
    public void handleTransportReestablished();
}
