/*
 * Turns a server JSON reply that carries an "ExceptionType" field into a thrown exception. The
 * subclass is picked by substring match on the type name, with a plain ServerException as the
 * fallback. The detail message joins type and message, while the getters return each one on its
 * own. getErrorCode returns ERROR_CODE_UKNOWN at this level.
 */
package com.evvofen.android.internal.lib.ws.response.objects.exceptions;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerException extends Exception
{
	public static final int ERROR_CODE_UKNOWN = 0;
	public static final int ERROR_CODE_TIMEOUT = 1;
	public static final int ERROR_CODE_TEXT_TOO_LONG = 2;
	public static final int ERROR_CODE_USR_DOES_NOT_EXIST = 3;
	public static final int ERROR_CODE_AUTHENTICATION = 4;
	
	private static final String TYPE_TIMEOUT = "TimeoutException";
	private static final String TYPE_TEXT_TOO_LONG = "TextTooLongException";
	private static final String TYPE_USR_DOES_NOT_EXIST = "UserDoesNotExistException";
	private static final String TYPE_AUTHENTICATION = "AuthenticationException"; 
	
	private String iExceptionServerType = "";
	private String iExceptionServerMessage = "";
	
	public ServerException(String aType, String aMessage)
	{
		super("Type: " + aType + "\nMessage: " + aMessage);
		iExceptionServerType = aType;
		iExceptionServerMessage = aMessage;
	}
	
	public String getExceptionServerType()
	{
		return iExceptionServerType;
	}

	public String getExceptionServerMessage()
	{
		return iExceptionServerMessage;
	}
	
	/**
	 * Returns normally when the response is null or has no "ExceptionType" key; in every other
	 * case it throws. The message is "none" when the "Message" key is absent.
	 */
	public static void checkForException(JSONObject aResponse) throws ServerException, JSONException
	{
		if (aResponse == null)
			return;
		
		if (aResponse.has("ExceptionType"))
		{
			String type = aResponse.getString("ExceptionType");
			String message = "none";
			if (aResponse.has("Message"))
			{
				message = aResponse.getString("Message");
			}
			
			if (type != null)
			{
			
				// Tests use contains and run in this order, so a type such as "x.TimeoutException"
				// takes the timeout branch, and a type naming two kinds takes whichever comes
				// first here.
				if (type.contains(TYPE_TIMEOUT))
				{
					throw new ServerTimeoutException(type, message);
				}
				else if (type.contains(TYPE_TEXT_TOO_LONG))
				{
					throw new ServerTextTooLongException(type, message);
				}
				else if (type.contains(TYPE_USR_DOES_NOT_EXIST))
				{
					throw new ServerUserDoesNotExistException(type, message);
				}
				else if (type.contains(TYPE_AUTHENTICATION))
				{
					throw new ServerAuthenticationException(type, message);
				}
			}
			
			//General Server Exception
			throw new ServerException(type, message);
		}
	}
	
	//To be overridded by sub classes
	public int getErrorCode()
	{
		return ERROR_CODE_UKNOWN;
	}
}
