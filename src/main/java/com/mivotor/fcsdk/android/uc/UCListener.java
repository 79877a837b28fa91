package com.mivotor.fcsdk.android.uc;

/**
 * Callbacks for UC session and connection state.
 */
public interface UCListener {

    /**
     * Paired with onSessionNotStarted: one is reported for each startSession attempt.
     */
    void onSessionStarted();

    void onSessionNotStarted();

    /**
     * Called when the server-side server encounters an error.
     */
    void onSystemFailure();
    
    /**
     * Called when the client connection to the server-side server fails
     */
    void onConnectionLost();

    /**
     * Called when the client is going to retry the connection.
     *
     * @param retryCount The retry number that is being attempted
     * @param retryTimeoutInMillis How long to wait before retrying, in milliseconds
     */
    void onConnectionRetry(int retryCount, long retryTimeoutInMillis);

    /**
     * Called when the client manages to reestablish a connection to the server-side server
     */
    void onConnectionReestablished();

    /**
     * Called when a generic error is reported.
     *
     * @param generic The generic part of the error
     * @param specific The specific part of the error
     */
    void onGenericError(String generic, String specific);

}
