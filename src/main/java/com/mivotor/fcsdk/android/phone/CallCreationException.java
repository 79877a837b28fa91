/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package com.mivotor.fcsdk.android.phone;

@SuppressWarnings("WeakerAccess")
public class CallCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    public CallCreationException(String message) {
        super(message);
    }
}
