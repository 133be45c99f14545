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
		iHttpErrorMessage = (aResponse == null || aResponse.length() == 0) ? aHttpErrorMessage : aHttpErrorMessage + " " + aResponse;
	}

	public int getHttpErrorCode()
	{
		return iHttpErrorCode;
	}

	/**
	 * The status message, followed by the server's reply when it sent one.
	 */
	public String getHttpErrorMessage()
	{
		return iHttpErrorMessage;
	}
}
