package com.evvofen.android.eventdispatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.util.Log;

import com.evvofen.android.eventdispatcher.db.EventDataSource;
import com.evvofen.android.eventdispatcher.db.GenericDBEvent;
import com.evvofen.android.internal.lib.ws.EventDispatcherWS;
import com.evvofen.android.internal.lib.ws.response.objects.ReportEventsResults;
import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerException;
import com.evvofen.android.internal.utils.NetworkUtils;
import com.evvofen.android.internal.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * 
 * The base class of all event dispatchers.
 */
public abstract class EventDispatcher implements Runnable
{
	/**
	 * Ids are keys in the static registry and in scheduled alarms and tasks, so each dispatcher
	 * needs a distinct nonzero id.
	 */
	public static final int BI_DISPATCHER_ID = 1000;
	public static final int SPLUNK_DISPATCHER_ID = 1001;

	private static final boolean DBG = false;
	private static final String TAG = EventDispatcher.class.getSimpleName();
	/**
	 * Each constructor registers its dispatcher here; a second dispatcher with the same id
	 * replaces the first. The map is unsynchronized.
	 */
	private static Map<Integer, EventDispatcher> sEventDispatchers = new HashMap<Integer, EventDispatcher>();

	protected EventDataSource iDataSource;
	protected EventErrorReporter iEventOverflowReporter;
	protected EventErrorReporter iEventSendErrorReporter;
	protected Context iContext;
	protected Thread iNetworkThread;
	private boolean iConnectivityChangeRegistered;
	private boolean iPauseEventsDispatching;
	private boolean iDispatchEventsWhenResumed;
	private final boolean iBatchEnabled;
	private final int iDispatcherId;
	private final boolean iEnableEfficientDispatching; /* whether to use the GCM Api if available or the AlarmService */
	private final boolean iGcmTaskSupported;
	/**
	 * Tri-state: null until the first cancel, true while a later dispatch is pending, false
	 * otherwise.
	 */
	private Boolean iScheduled = null; /* Scheduled status for efficient dispatching (should never be true when inactive). Null = first time */

	/**
	 * constructor
	 * @param aContext
	 * @param dbName the name of the db
	 * @param aDispatcherId a unique Id of the dispatcher that relates to certain App/module
	 * @param isBatchEnabled true if you'd like to save your sent request by batching, false if you prefer sending every event once.
	 * @param aEnableEfficientDispatching whether to use the GCM Api if available
 *                                    or the AlarmService.
	 */
	protected EventDispatcher(Context aContext, String dbName, int aDispatcherId, boolean isBatchEnabled, boolean aEnableEfficientDispatching, boolean aEnableErrorReporting) {
		iContext = aContext;
		iDispatcherId = aDispatcherId;
		iDataSource = new EventDataSource(aContext, dbName);
		iBatchEnabled = isBatchEnabled;

		iEventOverflowReporter = new EventErrorReporter("BIeventOverflow");
		iEventOverflowReporter.setEnableErrorReporting(aEnableErrorReporting);

		iEventSendErrorReporter = new EventErrorReporter("BIeventSendError");
		iEventSendErrorReporter.setEnableErrorReporting(aEnableErrorReporting);

		iEnableEfficientDispatching = aEnableEfficientDispatching;
		if (iEnableEfficientDispatching) {
			// Checked once; a change in Play services availability later is not picked up by this
			// instance.
			iGcmTaskSupported = EventDispatcherGcmTaskService.isGcmApiAvailable(iContext);
		}
		else {
			iGcmTaskSupported = false;
		}

		/* set the dispatcher config */
		sEventDispatchers.put(aDispatcherId, this);
	}

	/**
	 * stop processing events that we send to WS.
	 */
	public void pauseEventDispatching() {
		if(!iPauseEventsDispatching) {
			iPauseEventsDispatching = true;
		}
	}

	/**
	 * start processing events that we send to WS. trigger sync with WS if needed.
	 */
	public void resumeEventDispatching() {
		if(iPauseEventsDispatching) {
			iPauseEventsDispatching = false;
			if(iDispatchEventsWhenResumed) {
				iDispatchEventsWhenResumed = false;
				dispatchEvents("ResumeEventDispatching");
			}
		}
	}

	/**
	 *
	 * @param aEvent the string format of the event to be sent. Shuold be in a format that the server can understand
	 * @param aSendImmediately May be used in special cases where you want to force the event to be sent immediately.
	 */
	public void sendEvent(final String aEvent, final boolean aSendImmediately) {
		// Each event gets its own thread, so events sent close together may be stored in either
		// order; the synchronized implementations serialize the database writes.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				Utils.setThreadName(this);
				if (iEnableEfficientDispatching){
					sendEventEfficientImp(aEvent, aSendImmediately);
				}
				else {
					sendEventImpl(aEvent, aSendImmediately);
				}
			}
		});
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	public synchronized void sendEventImpl(String aEvent, boolean aSendImmediately) {
		try {
			// 1 save event in local DB
			iDataSource.open();
			iDataSource.createEvent(aEvent, iEventOverflowReporter);
			// 2 send event if online.
			if(aSendImmediately && iNetworkThread == null) {
				if (NetworkUtils.isOnline(iContext)) {
					iNetworkThread = new Thread(this);
					iNetworkThread.start();
				}
			}
		} catch (Throwable e) {
		} finally{
			// Runs even when open or createEvent failed; any failure above is discarded and no
			// dispatch is triggered.
			closeDB();
		}
	}


	public synchronized void sendEventEfficientImp(String event, boolean aSendImmediately) {
		try {
			// 1 save event in local DB
			iDataSource.open();
			iDataSource.createEvent(event, iEventOverflowReporter);

			if (aSendImmediately) {
				dispatchEvents("SendEventImmediately");
			}
			else if (iDataSource.getEventsCount() >= 50) {
				dispatchEvents("FlashDB"); /* get those Events out */
			}
			else {
				/* delay the dispatch */
				if (!scheduleForLater())
				{
					/* can't schedule for later (best effort dispatch immediately) */
					dispatchEvents("ScheduleForLaterFailure");
				}
			}
		} catch (Throwable e) {
		} finally{
			closeDB();
		}
	}


	/**
	 * Any trigger first clears a pending schedule and connectivity listening, so only one later
	 * trigger is ever armed. While paused, the request is remembered and replayed by
	 * resumeEventDispatching.
	 */
	public void dispatchEvents(String aTriggeredFrom) {
		cancelSchedule();
		unregisterToConnectivityChange();
		showDispatchingToast("Triggered: " + aTriggeredFrom);
		if(iPauseEventsDispatching) {
			iDispatchEventsWhenResumed = true;
		}
		else {
			/* Check if we are online and send */
			boolean listenToConnectivity = !NetworkUtils.isOnline(iContext);

			if(listenToConnectivity) {
				registerToConnectivityChange();
			}
			else {
				// Only one sender thread runs at a time; run() clears the field when it ends.
				synchronized (this) {
					if (iNetworkThread == null) {
						iNetworkThread = new Thread(this);
						iNetworkThread.start();
					}
				}
			}
		}
	}

	@Override
	public void run() {
		Utils.setThreadName(this);
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		int totalSendEvent = 0;
		try {
			iDataSource.open();
			int eventsSentCount;
			// Sent events are deleted, so each pass sees only events added since; the loop ends on
			// an empty pass, a pause, or an exception.
			do {
				eventsSentCount = sendExistingEvents();
				totalSendEvent += eventsSentCount;
			} while(eventsSentCount > 0 && !iPauseEventsDispatching);

		} catch (Throwable ignore) {
			// After a failure while offline, efficient mode waits for connectivity; otherwise the
			// events stay stored until the next trigger.
			boolean listenToConnectivity = !NetworkUtils.isOnline(iContext);

			if (listenToConnectivity) {
				if (iEnableEfficientDispatching){
					registerToConnectivityChange();
					// Must be cleared before returning, or no later dispatch could start a sender
					// thread.
					iNetworkThread = null;
					return;
				}
			}
		} finally {
			closeDB();
		}

		iNetworkThread = null;
	}

	/**
	 * @return - the number of events that were dispatched
	 * @throws Throwable
	 */
	private int sendExistingEvents() throws Throwable {
		int retVal = 0;
		List<GenericDBEvent> events = iDataSource.getAllEvents();
		if (events.size() > 0 && getEventDispatcherWS() != null) {
			retVal = events.size();
			sendEventsToWS(events);
		}
		return retVal;
	}

	private void sendEventsToWS(List<GenericDBEvent> events) throws Throwable{
		if (iBatchEnabled){
			try{
				String batchToSend = getBatchPayloadFromEvents(events);
				sendBatchEvents(batchToSend, events);
			} catch (Throwable throwable){
				// The batch is reported through its last event, with the batch size as the count.
				reportError(iEventSendErrorReporter, events.get(events.size() -1), throwable.toString(), events.size());
				iEventSendErrorReporter.checkToSendErrorEvent();
				throw throwable;
			}
		} else{
			// The payload list is read by index, so it must match the events in size and order.
			List<String> eventsToSendAsList = getPayloadFromEvents(events);
			// Stops at the first failure; events already sent are deleted and the rest stay stored
			// for a retry.
			for (int i = 0; i<events.size(); i++) {
				try{
					sendSingleEvent(eventsToSendAsList.get(i), events.get(i));
				} catch (Throwable throwable){
					reportError(iEventSendErrorReporter, events.get(i), throwable.toString(), 1);
					iEventSendErrorReporter.checkToSendErrorEvent();
					throw throwable;
				}
			}
		}
	}

	private void sendBatchEvents(String event, List<GenericDBEvent> dbEvents) throws Throwable{
		final EventDispatcherWS eventDispatcherWS = getEventDispatcherWS();
		if(eventDispatcherWS != null) {
			ReportEventsResults reportEventResult = null;
			Exception exceptionOccurredWhileSending = null;
			try {
				reportEventResult = eventDispatcherWS.reportEvents(event);
			} catch (SSLException e) {
				exceptionOccurredWhileSending = e;
				Log.e(TAG,"SSL Exception while sending events to server !",e);
			}
			// Only SSLException is held back here; a reply without success throws before anything
			// is deleted, so those events are retried.
			if(exceptionOccurredWhileSending==null && !reportEventResult.success){
				throw new ServerException("ServerException", "The server did not return ok \nReturned string is: "+reportEventResult.error);
			}else{
				for (GenericDBEvent genericDBEvent : dbEvents) {
					iDataSource.deleteEvent(genericDBEvent);
				}
			}
			if (exceptionOccurredWhileSending!=null){
				throw exceptionOccurredWhileSending;
			}
		}
	}

	private void sendSingleEvent(String event, GenericDBEvent dbEvent) throws Throwable{
		final EventDispatcherWS eventDispatcherWS = getEventDispatcherWS();
		if(eventDispatcherWS != null) {
			ReportEventsResults reportEventResult = null;
			Exception exceptionOccurredWhileSending = null;
			try {
				reportEventResult = eventDispatcherWS.reportEvents(event);
			} catch (SSLException e) {
				exceptionOccurredWhileSending = e;
				Log.e(TAG,"SSL Exception while sending events to server !",e);
			}
			if(exceptionOccurredWhileSending==null && !reportEventResult.success){
				throw new ServerException("ServerException", "The server did not return ok \nReturned string is: "+reportEventResult.error);
			}else{
				iDataSource.deleteEvent(dbEvent);
			}
			if (exceptionOccurredWhileSending!=null){
				throw exceptionOccurredWhileSending;
			}
		}
	}

	private void closeDB(){
		try {
			iDataSource.close();
		} catch (Throwable ignore) {
		}
	}

	private void registerToConnectivityChange(){
		EventDispatcherNetworkChangeReceiver.enableConnectivityChangeReceiver(iContext, true, iDispatcherId);
	}

	private void unregisterToConnectivityChange(){
		EventDispatcherNetworkChangeReceiver.enableConnectivityChangeReceiver(iContext, false, iDispatcherId);
	}

	private SharedPreferences getSharedPreferences() {
		return iContext.getSharedPreferences("event_dispatcher_data", Context.MODE_PRIVATE);
	}

	/* Schedule for later dispatch */
	private boolean scheduleForLater() {
		// An already pending schedule is kept as is, so new events do not push the dispatch time
		// back.
		boolean scheduled = false;

		if ((iScheduled != null) && iScheduled) {
			scheduled = true;
		}
		else {
			if(iGcmTaskSupported) {
				//dispatch within the next 10 minutes
				scheduled = EventDispatcherGcmTaskService.scheduleOneTime(iContext, 0 /*start after 0 seconds*/, 600 /*end before 600 seconds*/, iDispatcherId);
			}

			// Alarm fallback is 600,000 ms, i.e. 10 minutes, when GCM is unsupported or scheduling
			// failed; false only if both fail.
			if (!scheduled) {
				//dispatch in 10 minutes
				scheduled = EventDispatcherAlarm.setAlarm(iContext, 600000L /*600,000 milliseconds*/, iDispatcherId);
			}

			if(scheduled) {
				iScheduled = true;
			}
		}

		return scheduled;
	}

	private void cancelSchedule() {
		// Cancels on the first call too, clearing anything left scheduled by an earlier process.
		if ((iScheduled == null) || iScheduled) /* It will be null on first time */ {
			if (iGcmTaskSupported) {
				EventDispatcherGcmTaskService.cancelOneTime(iContext, iDispatcherId);
			}
			EventDispatcherAlarm.cancelAlarm(iContext, iDispatcherId);
			iScheduled = false;
		}
	}


	/**
	 * No-op hook for subclasses.
	 */
	public void showDispatchingToast(String aText){
	}

	public static void dispatchEventsForId(int aDispatcherId, String aTriggeredFrom) {

		// 0 is what the receivers read when the extra is missing, so it is ignored.
		if (aDispatcherId != 0) {
			EventDispatcher eventDispatcher = sEventDispatchers.get(aDispatcherId);
			if (eventDispatcher != null) {
				eventDispatcher.dispatchEvents(aTriggeredFrom);
			}
		}
	}

	protected abstract EventDispatcherWS getEventDispatcherWS();
	protected abstract List<String> getPayloadFromEvents(List<GenericDBEvent> events);
	protected abstract String getBatchPayloadFromEvents(List<GenericDBEvent> events);
	protected abstract void reportError(EventErrorReporter reporter, GenericDBEvent event, String error, int endNumber);
}
