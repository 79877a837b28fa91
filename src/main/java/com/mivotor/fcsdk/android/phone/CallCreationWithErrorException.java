/*
 * Adds a CallCreationError to CallCreationException, so callers can branch on the cause while
 * still catching the base type.
 */
package com.mivotor.fcsdk.android.phone;

@SuppressWarnings("WeakerAccess")
public class CallCreationWithErrorException extends CallCreationException {
    private static final long serialVersionUID = 1L;

    private CallCreationError creationError;

    public CallCreationWithErrorException(String message, CallCreationError creationError) {
        super(message);
        this.creationError = creationError;
    }

    /**
     * May return null, since the constructor stores the given value without checking it.
     */
    public CallCreationError getCallCreationError() {
        return creationError;
    }
}
