package com.mivotor.fcsdk.android.phone;

/**
 * This enum is used to indicate the state that the call is currently
 * in.
 */
public enum CallStatus {
    /**
     * The initial state before the call has been set up.
     */
    UNINITIALIZED,
    /**
     * The call is being setup to dial outbound.
     */
    SETUP,
    /**
     * An incoming call is alerting.
     */
    ALERTING,
    /**
     * The remote party is being rung.
     */
    RINGING,
    /**
     * The final state before the call is answered
     */
    MEDIA_PENDING,
    /**
     * The call has been answered and the call is in session.
     */
    IN_CALL,
    /**
     * Remote party is busy.
     */
    BUSY,
    /**
     * The remote party has not been found.
     */
    NOT_FOUND,
    /**
     * The call has timed out while attempting to dial out.
     */
    TIMED_OUT,
    NO_MB_CAPACITY,
    REQUEST_TERMINATED,
    TEMPORARILY_UNAVAILABLE,
    MEDIA_UNAVAILABLE,
    /**
     * The call is in an error state.
     */
    ERROR,
    /**
     * The call has ended.
     * This is the final state for a call.
     */
    ENDED
}
