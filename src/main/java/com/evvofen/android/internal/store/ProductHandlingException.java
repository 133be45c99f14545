/*
 * Unchecked exception that only passes its message on to RuntimeException.
 */
package com.evvofen.android.internal.store;

public class ProductHandlingException extends RuntimeException {

    public ProductHandlingException(String message) {
        super(message);
    }
}
