package com.evvofen.android.eventdispatcher.db;

/**
 * A stored event: its row id and its serialized data.
 */
public class GenericDBEvent {

	private long iId;
	private String iData;

	public long getId() {
		return iId;
	}

	public void setId(long aId) {
		iId = aId;
	}

	public String getData() {
		return iData;
	}

	public void setData(String aData) {
		iData = aData;
	}
}
