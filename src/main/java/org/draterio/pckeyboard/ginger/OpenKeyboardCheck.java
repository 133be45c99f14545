/*
 * Times each keyboard opening and reports it when opening is slow. Callers mark process and
 * service creation, then call onKeyboardOpenStarted, then wrap each step in start and end calls
 * named by EventName, then call onKeyboardOpenedDone. All state is static and shared across those
 * calls. The named steps collected in the events map are cleared at service creation, at each open
 * start, at close and after each report.
 */
package org.draterio.pckeyboard.ginger;

import android.support.v4.util.ArrayMap;

import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.internal.controller.keyboard.KeyboardController;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenKeyboardCheck {

	private static final String TAG = OpenKeyboardCheck.class.getSimpleName();
	private static final boolean DBG = false;

	/**
	 * Milliseconds; an open must take strictly longer than this to be reported.
	 */
	private static final long SLOW_OPEN_DURATION = 1200;

	private static long processCreateTime;
	
	private static long serviceCreateCount;
	private static long serviceDestroyCount;
	
	private static long serviceCreateTime;
	private static long openKeyboardStartTime;
	private static long openKeyboardCount;
	
	/**
	 * Keyed by event name, so starting the same step twice keeps only the latest start.
	 */
	private static Map<String, Event> events = new ArrayMap<>();
	
	public static void onCreateProcess() {
		processCreateTime = System.currentTimeMillis();
    }
	
	public static void onCreateService() {
		serviceCreateCount++;
	    serviceCreateTime = System.currentTimeMillis();
	    // Counts opens per service instance, while the create and destroy counters keep growing
	    // for the whole process.
	    openKeyboardCount = 0;
	    events.clear();
	}
	
	public static void onDestoryService() {
		serviceDestroyCount++;
	}

	public static void onKeyboardOpenStarted(){
		openKeyboardCount++;
		openKeyboardStartTime = System.currentTimeMillis();
		events.clear();
	}
	
	public static void startOpenKeyboardEvent(OpenKeyboardCheck.EventName name) {
		Event event = new Event(name.toString());
		event.start = System.currentTimeMillis();
		events.put(name.toString(),event);
	}

	/**
	 * An end without a matching start is ignored; an event started but never ended reports a
	 * duration of 0.
	 */
	public static void endOpenKeyboardEvent(OpenKeyboardCheck.EventName name) {
		Event event = events.get(name.toString());
		if (event != null) {
			event.duration = (System.currentTimeMillis() - event.start);
		}
	}
	
	/**
	 * Example: open started at 10000 ms and done at 11500 ms gives openDuration 1500, which
	 * exceeds 1200, so an alert is sent. Events are read into JSON before clearing, so the report
	 * still contains them.
	 */
	public static void onKeyboardOpenedDone() {
		JSONArray arrEvents = getEventsAsJson();
		events.clear(); //clear events
		
		long time = System.currentTimeMillis();
		
	    long openDuration = time - openKeyboardStartTime;
	    long serviceDurationTime = time - serviceCreateTime;
	    long processDurationTime = time - processCreateTime;
	    
	    if (openDuration > SLOW_OPEN_DURATION) {
	    	ArrayMap<String, String> map = new ArrayMap<>();
	    	map.put("processDurationTime", String.valueOf(processDurationTime));
	    	map.put("serviceDurationTime", String.valueOf(serviceDurationTime));
			map.put("openDuration", String.valueOf(openDuration)); 
			map.put("events", arrEvents.toString());
			map.put("openKeyboardCount", String.valueOf(openKeyboardCount)); 
			map.put("serviceCreateCount", String.valueOf(serviceCreateCount));
			map.put("serviceDestroyCount", String.valueOf(serviceDestroyCount));
			
			// Editor details are added only when the keyboard controller exists, so an early slow
			// open is still reported without them.
			if (KeyboardController.isCreated()) {
				JSONObject editorInfo = KeyboardController.getInstance().getEditorInfo().getInfoAsJson(false);
				map.put("editorInfo", editorInfo.toString());
			}
			
			SplunkAlert.getInstance().sendAlert("openKeyboardSlowly", map);
		}
	}

	public static void onKeyboardClosed() {
		events.clear();
	}

	/**
	 * Any failure while building yields an empty array, so a report is still sent without step
	 * timings.
	 */
	private static JSONArray getEventsAsJson() {
		JSONArray array;
		try {
			array = new JSONArray();
			Iterator<Map.Entry<String, Event>> iter = events.entrySet().iterator();
			while (iter.hasNext()) {
				Event event = iter.next().getValue();
				JSONObject obj = new JSONObject();
				obj.put("name", event.name);
				obj.put("durationMs", event.duration);
				array.put(obj);
			}
		} catch (Throwable e) {
			array = new JSONArray();
		}
		return array;
	}

	private static class Event{ 
		public Event(String name) {
			this.name = name;
		}
		String name;
		long start;
		long duration;
	}
	
	public enum EventName{
		showWindow,
		onWindowShown,
		onInitializeInterface,
		onBindInput,
		onStartInput,
		onCreateInputView,
		onCreateCandidatesView,
		onCreateInputMethodInterface,
		onStartInputView
	};
	
}
