/*
 * A ServerException reporting ERROR_CODE_AUTHENTICATION; the type and message go unchanged to
 * ServerException.
 */
package com.evvofen.android.internal.lib.ws.response.objects.exceptions;

public class ServerAuthenticationException extends ServerException
{
	public ServerAuthenticationException(String aType, String aMessage)
	{
		super(aType, aMessage);
	}

	@Override
	public int getErrorCode()
	{
		return ERROR_CODE_AUTHENTICATION;
	}
}
