package com.evvofen.android.internal.lib;

import java.util.HashMap;

/**
 * Receives the analytics events, timings and BI events of a component.
 */
public interface GeneralTrackerListener {

	void trackEvent(String aAction, String aLabel, Long aValue);

	void trackTiming(long aDurationInMillis, String aName, String aLabel);

	void trackBIEvent(String aEvent, String aAction, HashMap<String, String> aInfo);
}
