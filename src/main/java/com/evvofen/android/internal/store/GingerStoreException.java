/*
 * Unchecked exception holding only a detail message, so callers need not declare it.
 */
package com.evvofen.android.internal.store;

public class GingerStoreException extends RuntimeException {
    public GingerStoreException(String detailMessage) {
        super(detailMessage);
    }
}
