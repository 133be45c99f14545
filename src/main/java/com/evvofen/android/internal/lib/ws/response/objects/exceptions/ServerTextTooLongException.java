/*
 * A ServerException reporting ERROR_CODE_TEXT_TOO_LONG, with type and message passed straight
 * through.
 */
package com.evvofen.android.internal.lib.ws.response.objects.exceptions;

public class ServerTextTooLongException extends ServerException
{
	public ServerTextTooLongException(String aType, String aMessage)
	{
		super(aType, aMessage);
	}

	@Override
	public int getErrorCode()
	{
		return ERROR_CODE_TEXT_TOO_LONG;
	}
}
