/*
 * Creates the single events table, with an autoincrementing id and non-null text data, at schema
 * version 1. On any version upgrade the table is dropped and recreated, so all stored events are
 * lost.
 */
package com.evvofen.android.eventdispatcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventSQLiteHelper extends SQLiteOpenHelper {
	private final String TAG = EventSQLiteHelper.class.getSimpleName();
	private final boolean DBG = false;

	  public static final String TABLE_EVENTS = "events";
	  public static final String COLUMN_ID = "_id";
	  public static final String COLUMN_DATA = "_data";

	  private static final String DATABASE_CREATE = "create table "
	      + TABLE_EVENTS + "(" + COLUMN_ID
	      + " integer primary key autoincrement, " + COLUMN_DATA
	      + " text not null);";
	  /**
	   * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases.
	   */
	  private static final int DATABASE_VERSION = 1;

	  public EventSQLiteHelper(Context context, String aDBName) {
	    super(context, aDBName, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
	    onCreate(db);
	  }

}
