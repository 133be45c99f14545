package com.evvofen.android.internal.lib.ws.response.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GingerServerException is exception thrown from the server.
 */
public class GingerServerException extends Exception {
    private String iExceptionServerType = "";
    private String iExceptionServerMessage = "";

    public static final String TYPE_TEXT_TOO_LONG = "TextTooLongException";

    /**
     * This ctor in case we have an exception from the server, with the following format that is returned in the Json:
     *             {
     *                 "ExceptionType":"TextTooLongException",
     *                 "Message":"..."
     *             }
     *
     * @param aType the exception type reported by the server
     * @param aMessage the message reported by the server
     */
    public GingerServerException(String aType, String aMessage) {
        // The detail message carries both the type and the message, each on its own labelled line.
        super("Type: " + aType + "\n" + "Message: " + aMessage);
        iExceptionServerType = aType;
        iExceptionServerMessage = aMessage;
    }

    /**
     * static utility method to check if a given JSONObject includes an Exception from the server.
     *
     * @param response the server response, may be null
     * @throws GingerServerException if the response holds a server exception
     * @throws org.json.JSONException
     *
     */
    public static void checkForException(JSONObject response) throws GingerServerException, JSONException {
        // A null response, or one without "ExceptionType", returns normally and throws nothing.
        if (null != response && response.has("ExceptionType")) {
            String exceptionType = response.getString("ExceptionType");
            // "none" is kept when the server sends a type but no "Message".
            String exceptionMessage = "none";

            if(response.has("Message")) {
                exceptionMessage = response.getString("Message");
            }

            throw new GingerServerException(exceptionType, exceptionMessage);
        }
    }

    public String getExceptionServerType() {
        // This uses contains rather than equals, so any type naming TextTooLongException maps to
        // TYPE_TEXT_TOO_LONG. Every other type is reported as an empty string.
        if(iExceptionServerType.contains(TYPE_TEXT_TOO_LONG)) {
            return TYPE_TEXT_TOO_LONG;
        }

        return "";
    }

    public String getExceptionServerMessage() {
        return iExceptionServerMessage;
    }
}
