package com.evvofen.android.app.object;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved text of the user. isOnSecondLayout tells whether its row shows the actions layout.
 */
public class Favorite implements Parcelable {

	private final String iId;
	private final String iText;
	private final long iCreatedAt;
	private boolean iIsOnSecondLayout;

	/**
	 * "id" and "text" are required; "createdAt" is in milliseconds.
	 */
	public Favorite(JSONObject aObject) throws JSONException {
		iId = aObject.getString("id");
		iText = aObject.getString("text");
		iCreatedAt = aObject.optLong("createdAt");
	}

	private Favorite(Parcel aParcel) {
		iId = aParcel.readString();
		iText = aParcel.readString();
		iCreatedAt = aParcel.readLong();
		iIsOnSecondLayout = aParcel.readByte() == 1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel aDest, int aFlags) {
		aDest.writeString(iId);
		aDest.writeString(iText);
		aDest.writeLong(iCreatedAt);
		aDest.writeByte((byte) (iIsOnSecondLayout ? 1 : 0));
	}

	public static final Parcelable.Creator<Favorite> CREATOR = new Parcelable.Creator<Favorite>() {
		public Favorite createFromParcel(Parcel in) {
			return new Favorite(in);
		}

		public Favorite[] newArray(int size) {
			return new Favorite[size];
		}
	};

	public String getId() {
		return iId;
	}

	public String getText() {
		return iText;
	}

	public long getCreatedAt() {
		return iCreatedAt;
	}

	public boolean getIsOnSecondLayout() {
		return iIsOnSecondLayout;
	}

	public void setIsOnSecondLayout(boolean aIsOnSecondLayout) {
		iIsOnSecondLayout = aIsOnSecondLayout;
	}
}
