package com.evvofen.android.internal.lib.ws.response.objects;

public class SuggestionInfo {
	public boolean hasSynonym;
	public int learningCategoryId;
	public String text;

	public SuggestionInfo()
	{
	}

	public int sizeOf()
	{
		int retVal = 0;

		//Integer is 4 bytes (Int32)
		retVal += 4; //For the learningCategoryId

		retVal += 2; //For the hasSynonym

		//For the text
		if (this.text != null)
		{
			// This adds to the running total, so non-null text gives 12 plus 2 per
			// character. "cat" gives 18, and null text gives 6.
			retVal += 6; //For string pointer and description type
			retVal += this.text.length() * 2; //About 2 bytes per character for strings
		}

		return retVal;
	}
}
