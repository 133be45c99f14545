/*
 * A ServerException reporting ERROR_CODE_USR_DOES_NOT_EXIST; type and message pass unchanged to
 * ServerException.
 */
package com.evvofen.android.internal.lib.ws.response.objects.exceptions;

public class ServerUserDoesNotExistException extends ServerException
{
	public ServerUserDoesNotExistException(String aType, String aMessage)
	{
		super(aType, aMessage);
	}

	@Override
	public int getErrorCode()
	{
		return ERROR_CODE_USR_DOES_NOT_EXIST;
	}
}
