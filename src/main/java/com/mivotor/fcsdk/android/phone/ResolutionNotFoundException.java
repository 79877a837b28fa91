/*
 * Unchecked exception whose package-private constructor lets only this package create it.
 */
package com.mivotor.fcsdk.android.phone;

public class ResolutionNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    ResolutionNotFoundException(String message) {
        super(message);
    }
}
