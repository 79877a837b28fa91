package com.mivotor.fcsdk.android.phone;

/**
 * Blank lines split the statuses into three groups: call progress, failure outcomes, and ERROR
 * with ENDED.
 */
public enum CallStatus {

    UNINITIALIZED,
    SETUP,
    ALERTING,
    RINGING,
    MEDIA_PENDING,
    IN_CALL,

    BUSY,
    NOT_FOUND,
    TIMED_OUT,
    NO_MB_CAPACITY,
    REQUEST_TERMINATED,
    TEMPORARILY_UNAVAILABLE,
    MEDIA_UNAVAILABLE,

    ERROR,
    ENDED

}
