/*
 * Checked exception that only carries a detail message, so callers must catch or declare it.
 */
package com.evvofen.android.internal.store;

public class BillingServiceIsNotAvailableException extends Exception {
    public BillingServiceIsNotAvailableException(String detailMessage) {
        super(detailMessage);
    }
}
