package com.evvofen.android.internal.controller;

/**
 * Shows the rate-us and share-app popups; each returns whether it showed its popup.
 */
public interface ShowPopupsHandler {

	boolean onShowRateUsPopup();

	boolean onShowShareAppPopup();
}
