package com.evvofen.android.internal.lib.ws.response.objects.exceptions;

/**
 * A call that the server answered with an HTTP status other than the expected one.
 */
public class ServerHttpException extends ServerException
{
	private final int iHttpErrorCode;
	private final String iHttpErrorMessage;

	public ServerHttpException(String aUrl, int aHttpErrorCode, String aHttpErrorMessage, String aResponse)
	{
		super("Http error", aHttpErrorMessage + " (" + aHttpErrorCode + ") " + aUrl + " " + aResponse);
		iHttpErrorCode = aHttpErrorCode;
		iHttpErrorMessage = aHttpErrorMessage;
	}

	public int getHttpErrorCode()
	{
		return iHttpErrorCode;
	}

	public String getHttpErrorMessage()
	{
		return iHttpErrorMessage;
	}
}
