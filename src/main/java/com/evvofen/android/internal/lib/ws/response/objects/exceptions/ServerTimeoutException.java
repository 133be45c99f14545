/*
 * A ServerException reporting ERROR_CODE_TIMEOUT, with type and message passed straight through.
 */
package com.evvofen.android.internal.lib.ws.response.objects.exceptions;

public class ServerTimeoutException extends ServerException
{
	public ServerTimeoutException(String aType, String aMessage)
	{
		super(aType, aMessage);
	}

	@Override
	public int getErrorCode()
	{
		return ERROR_CODE_TIMEOUT;
	}
}
