/*
 * Lists the causes a CallCreationWithErrorException can carry when call creation fails.
 */
package com.mivotor.fcsdk.android.phone;

public enum CallCreationError {
    CAMERA_UNAVAILABLE,
    CALL_IN_PROGRESS,
    MICROPHONE_UNAVAILABLE
}
