package com.evvofen.android.internal.lib.ws.response.objects;

public class Mistake {
	public int from;
	public int to;
	public boolean canAddToDict;

	public Mistake()
	{
	}

	public int sizeOf()
	{
		//Two ints (4 bytes each) and a boolean (1 byte)
		return 4 * 2 + 1;
	}
}
