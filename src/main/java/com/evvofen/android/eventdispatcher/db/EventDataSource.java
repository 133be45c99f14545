/*
 * Stores text events in a single SQLite table, one database per name. open and close are
 * reference-counted, so the helper opens the database on the first open and closes it when the
 * count returns to zero; other methods need the database to be open. Each createEvent prunes
 * before inserting. If the database file has not been written for longer than the expiry time, the
 * whole table is wiped. Otherwise rows beyond 99 are deleted, and each deletion goes to the error
 * reporter.
 */
package com.evvofen.android.eventdispatcher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.evvofen.android.analytics.SplunkAlert;
import com.evvofen.android.eventdispatcher.EventErrorReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventDataSource {
	
	private final String TAG = EventDataSource.class.getSimpleName();
	  private final boolean DBG = false;
	  
	  // Database fields
	  private SQLiteDatabase database;
	  private EventSQLiteHelper dbHelper;
	  private String[] allColumns = { EventSQLiteHelper.COLUMN_ID, EventSQLiteHelper.COLUMN_DATA };
	  /**
	   * Age in milliseconds after the last file write at which all events are dropped; 0, as the
	   * shorter constructor sets it, turns age-based wiping off.
	   */
	  private final long iEventsExperationTime;
	  private final String iDBName;
	  private final Context iContext;
	  
	  /**
	   * Balanced open/close pairs are needed; extra close calls are ignored once the count reaches
	   * 0.
	   */
	  private int openCalls = 0;
	  
	  public EventDataSource(Context context, String aDBName) {
		  iContext = context;
		  iDBName = aDBName;
		  iEventsExperationTime = 0;
		  dbHelper = new EventSQLiteHelper(context, aDBName);
	  }
	  
	  public EventDataSource(Context context, String aDBName, long aEventsExperationTime) {
		  iContext = context;
		  iDBName = aDBName;
		  iEventsExperationTime = aEventsExperationTime;
		  dbHelper = new EventSQLiteHelper(context, aDBName);
	  }

	  public synchronized void open() throws SQLException {
		  openCalls++;
		  if (openCalls == 1) {
			  database = dbHelper.getWritableDatabase();
		  }
	  }

	  public synchronized void close() {
		  if (openCalls>0) {
			  openCalls--;
			  if (openCalls==0) {
				  dbHelper.close();
			  }
		  }
	  }

	  /**
	   * Pruning first keeps the table at no more than 99 rows, so the insert leaves at most 100.
	   * The new row is then read back by its id to return its stored id and data.
	   */
	  public synchronized GenericDBEvent createEvent(String aEventData, EventErrorReporter iEventErrorReporter) {
		  removeOldEvents(iEventErrorReporter);
		  ContentValues values = new ContentValues();
		  values.put(EventSQLiteHelper.COLUMN_DATA, aEventData);
		  long insertId = database.insert(EventSQLiteHelper.TABLE_EVENTS, null, values);
		  Cursor cursor = database.query(EventSQLiteHelper.TABLE_EVENTS, allColumns, 
				  EventSQLiteHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
		  cursor.moveToFirst();
		  GenericDBEvent newComment = cursorToEvent(cursor);
		  cursor.close();
		  return newComment;
	  }

	  private void removeOldEvents(EventErrorReporter iEventErrorReporter) {
		  if (iEventsExperationTime>0) {
			  File dbFile = iContext.getDatabasePath(iDBName);
			  long lastModified = dbFile.lastModified();
			  // lastModified is 0 when the file's time can't be read, so that case is skipped.
			  // Example: with a 86,400,000 ms expiry and a last write 25 hours ago, all rows are
			  // deleted and their count is reported. The early return skips trimming because the
			  // table is now empty.
			  if ((lastModified!=0) && ((iEventsExperationTime + lastModified) < System.currentTimeMillis())) {
				  int removedCount = removeAllEvents();
				  sendRemoveOldEventsReport(removedCount);
				  return;
			  }
		  }
		  
		  Cursor cursor = database.query(EventSQLiteHelper.TABLE_EVENTS, allColumns, 
				  null, null, null, null, null);
		  int cleanedCount = 0;
		  // With 105 rows overSize is 6, so the loop deletes the first six rows the unordered
		  // query returns.
		  int overSize = cursor.getCount() - 99;
		  cursor.moveToFirst();
		  while (overSize > 0 && !cursor.isAfterLast()) 
		  {
			  // Drop the oldest events above the limit, reporting each one
			  long id = cursor.getLong(0);
			  database.delete(EventSQLiteHelper.TABLE_EVENTS, EventSQLiteHelper.COLUMN_ID
				  + " = " + id, null);
			  cursor.moveToNext();
			  overSize--;
			  cleanedCount++;
			  iEventErrorReporter.addErrorEvent("deleteEventFromDB", "Overflow", 1);
		  }
		  cursor.close();
		  // Sends only if something was trimmed, and still only if the reporter's hourly window
		  // has passed.
		  if (cleanedCount > 0) {
			  iEventErrorReporter.checkToSendErrorEvent();
		  }
	  }
	  
	  private int removeAllEvents() {
		  // A where clause of "1" matches every row and makes delete return the number of rows
		  // removed.
		  int removedCount = database.delete(EventSQLiteHelper.TABLE_EVENTS, "1", null);
		  return removedCount;
	  }
	  
	  public void deleteEvent(GenericDBEvent comment) {
	    deleteEvent(comment.getId());
	  }
	  
	  /**
	   * Deleting an id that is not present changes nothing.
	   */
	  public void deleteEvent(long id) {
	    database.delete(EventSQLiteHelper.TABLE_EVENTS, EventSQLiteHelper.COLUMN_ID		 
	        + " = " + id, null);		 
	  }
	  
	  public int getEventsCount() {
		  int count = 0;
		  
		  Cursor cursor = database.query(EventSQLiteHelper.TABLE_EVENTS, allColumns, 
				  null, null, null, null, null);
		  count = cursor.getCount();
		  cursor.close();
		  return count;
	  }

	  public List<GenericDBEvent> getAllEvents() {
		  List<GenericDBEvent> comments = new ArrayList<GenericDBEvent>();
		  
		  Cursor cursor = database.query(EventSQLiteHelper.TABLE_EVENTS, allColumns, 
				  null, null, null, null, null);
		  
		  cursor.moveToFirst();
		  while (!cursor.isAfterLast()) {
			  GenericDBEvent comment = cursorToEvent(cursor);
			  comments.add(comment);
			  cursor.moveToNext();
		  }
		  // Make sure to close the cursor
		  cursor.close();
		  return comments;
	  }

	  /**
	   * Indexes 0 and 1 follow the order of allColumns: id, then data.
	   */
	  private GenericDBEvent cursorToEvent(Cursor cursor) {	    
	    GenericDBEvent comment = new GenericDBEvent();
	    comment.setId(cursor.getLong(0));
	    comment.setData(cursor.getString(1));	    
	    return comment;
	  }
	  
	  private void sendOverflowAlert(int numOfEvent, int MaxOfEvents){
		  HashMap<String, String> payload = new HashMap<String, String>();
		  payload.put("numOfEvent",String.valueOf(numOfEvent));
		  payload.put("MaxOfEvents:", String.valueOf(MaxOfEvents));
		  SplunkAlert.getInstance().sendAlert("eventDispatcherOverflow_old", payload);
	  }
	  
	  
	  private void sendRemoveOldEventsReport(int aRemovedCount){
		  HashMap<String, String> params = new HashMap<String, String>();
		  params.put("dbName", iDBName);
		  params.put("removedCount", "" + aRemovedCount);
		  SplunkAlert.getInstance().sendAlert("removeOldEventsReport",params);
	  }
}
