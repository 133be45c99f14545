/*
 * Holds a synonym entry, built either from JSON or rebuilt from a Parcel so it can be passed
 * between Android components; the word and a contextual flag are written and read back in the same
 * order.
 */
package com.evvofen.android.app.object;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Syns implements Parcelable {

	public String word = "";
	public boolean contextual = false;

	/**
	 * Constractor
	 * 
	 * Use this Constractor only from Parcelable Methods
	 * 
	 * @param aParcel
	 */
	private Syns(Parcel aParcel) {
		word = aParcel.readString();
		// The flag travels as a single byte, 1 for true and 0 for false, matching writeToParcel.
		contextual = aParcel.readByte() == 1;

	}

	/**
	 * Constractor
	 * 
	 * @param aObject
	 * @throws JSONException
	 */
	public Syns(JSONObject aObject) throws JSONException {
		word = aObject.getString("Word");
		contextual = aObject.getBoolean("Contextual");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel aDest, int aFlags) {

		// This write order must match the reads in the private constructor, or the word and flag
		// would be read from the wrong positions.
		aDest.writeString(word);
		aDest.writeByte((byte) (contextual ? 1 : 0));
	}

	public static final Parcelable.Creator<Syns> CREATOR = new Parcelable.Creator<Syns>() {
		public Syns createFromParcel(Parcel in) {
			return new Syns(in);
		}

		public Syns[] newArray(int size) {
			return new Syns[size];
		}
	};

}
