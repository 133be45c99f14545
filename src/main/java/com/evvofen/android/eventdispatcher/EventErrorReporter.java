/*
 * Groups reported errors by event name and, within each name, by message text, counting how often
 * each occurs. checkToSendErrorEvent sends at most once per hour: it sorts both levels by count,
 * highest first, and sends the top three events with their top three messages each, plus the total
 * count, as one alert through SplunkAlert. It then clears everything, so each alert covers only
 * what arrived since the last one. Nothing here is synchronized, so callers must serialize access.
 */
package com.evvofen.android.eventdispatcher;

import com.evvofen.android.analytics.SplunkAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;

public class EventErrorReporter {

	private final String TAG = EventErrorReporter.class.getSimpleName();
	private final boolean DBG = false;
	/**
	 * When false, both addErrorEvent and checkToSendErrorEvent return at once, so nothing is
	 * counted or sent.
	 */
	private boolean enableErrorReporting = true;
	/**
	 * Name of the alert that is sent, not the name of any grouped event.
	 */
	private String eventName = "GeneralSplunkAlertError";
	/**
	 * Starts at 0, so the first check always sends, because any real clock value minus 0 exceeds
	 * the interval.
	 */
	private long lastTimeSent = 0;
	/**
	 * 1000*60*60 = 3,600,000 ms, one hour between alerts.
	 */
	private final int SEND_EVENT_INTERVAL = 1000*60*60;
	private final int SEND_EVENT_NUM = 3;//the number of top events to send for splunk
	/**
	 * Counts every addErrorEvent call made while enabled, including repeats of the same name, and
	 * is reset after each send.
	 */
	private int totalEventCount = 0;

	public ArrayList<EventErrorObject> eventErrorObjects = new ArrayList<EventErrorObject>();

	public EventErrorReporter(String aEventName) {
		eventName = aEventName;
	}
	
	public void setEnableErrorReporting(boolean aEnabled) {
		enableErrorReporting = aEnabled;
	}

	/**
	 * The eventName parameter shadows the alert-name field. The first report for a name creates an
	 * entry with count 1. Later reports raise its count, record batchCount and count the message.
	 */
	public void addErrorEvent(String eventName, String eventErrorMsg, int batchCount) {
		if(!enableErrorReporting) {
			return;
		}
		EventErrorObject currentEventErrorObject = null;
		
		totalEventCount++;
		
		for(EventErrorObject eventErrorObject : eventErrorObjects) {
			if(eventErrorObject.eventName.equals(eventName)) {
				currentEventErrorObject = eventErrorObject;
				break;
			}
		}
		if (currentEventErrorObject==null) {
			currentEventErrorObject = new EventErrorObject(eventName,eventErrorMsg);
			eventErrorObjects.add(currentEventErrorObject); 
		}
		else {
			currentEventErrorObject.addEvent(eventErrorMsg,batchCount);
		}
	}
	
	/**
	 * Reversing the ascending comparators gives descending counts. Collections.sort is stable, so
	 * entries with equal counts keep their insertion order.
	 */
	private void sort() {
		Collections.sort(eventErrorObjects,Collections.reverseOrder(new EventErrorComparator()));
		for(EventErrorObject eventErrorObject : eventErrorObjects) {
			Collections.sort(eventErrorObject.eventErrorMsgs,Collections.reverseOrder(new EventErrorMsgComparator()));
		}
	}

	public void checkToSendErrorEvent() {
		if(!enableErrorReporting) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		if(currentTime-lastTimeSent >= SEND_EVENT_INTERVAL) {
			sort();

			lastTimeSent = currentTime;
			HashMap<String, String> payload = new HashMap<String, String>();
			// With five grouped events, only indexes 0 to 2 are sent, under keys "Event 0" to
			// "Event 2". Each value is a JSON array string of three labelled fields followed by a
			// nested array of "message : count" strings.
			for(int i = 0; i < eventErrorObjects.size() && i < SEND_EVENT_NUM; i++) {
				EventErrorObject eventErrorObject = eventErrorObjects.get(i);
				JSONArray eventArray = new JSONArray();
				eventArray.put("EventName: " + eventErrorObject.eventName);
				eventArray.put("EventCount: " + eventErrorObject.count);
				eventArray.put("LastBatchCount: " + eventErrorObject.lastBatchCount);
				JSONArray errorArray = new JSONArray();
				for(int j = 0; j < eventErrorObject.eventErrorMsgs.size() && j < SEND_EVENT_NUM; j++) {
					EventErrorMsg eventErrorMsg = eventErrorObject.eventErrorMsgs.get(j);
					errorArray.put(eventErrorMsg.error + " : " + eventErrorMsg.count);					
				}
				eventArray.put(errorArray);
				payload.put("Event " + i, eventArray.toString());
			}
			payload.put("totalEventCount", String.valueOf(totalEventCount));
			SplunkAlert.getInstance().sendAlertImmediately(eventName, payload);
			// Runs only after a send; between sends, data keeps building up.
			eventErrorObjects.clear();
			totalEventCount = 0;
		}
	}
	public class EventErrorObject {
		String eventName;
		Integer count = 1;
		Integer lastBatchCount = 1;
		ArrayList<EventErrorMsg> eventErrorMsgs;
		
		public EventErrorObject(String eventName, String errorMsg) {
			this.eventName = eventName;
			eventErrorMsgs = new ArrayList<EventErrorMsg>();
			eventErrorMsgs.add(new EventErrorMsg(errorMsg));
		}
		
		/**
		 * Looks up the message by string equality. A match raises only that message's count;
		 * otherwise the message is appended with count 1.
		 */
		public void addEvent(String errorMsg, int lastBatchCount) {
			count++;
			this.lastBatchCount = lastBatchCount;
			for(EventErrorMsg eventErrorMsg : eventErrorMsgs) {
				if(eventErrorMsg.error.equals(errorMsg)) {
					eventErrorMsg.count++;
					return;//find and count++, return
				}
			}
			
			eventErrorMsgs.add(new EventErrorMsg(errorMsg));//new error msg
		}
	}
	
	public class EventErrorMsg {
		String error;
		Integer count = 1;
		
		public EventErrorMsg(String error) {
			this.error = error;
		}
	}
	/**
	 * Compares by the Integer count in ascending order; sort() reverses it.
	 */
	public class EventErrorComparator implements Comparator<EventErrorObject>{

		 @Override
		    public int compare(EventErrorObject o1, EventErrorObject o2) {
		        return o1.count.compareTo(o2.count);
		    }
	}
	
	public class EventErrorMsgComparator implements Comparator<EventErrorMsg>{

		 @Override
		    public int compare(EventErrorMsg o1, EventErrorMsg o2) {
		        return o1.count.compareTo(o2.count);
		    }
	}

}
