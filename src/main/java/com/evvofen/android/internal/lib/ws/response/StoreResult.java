/*
 * Base class for store replies. It turns a server HTTP error into a numeric errorCode, which
 * callers read together with hasError, or rethrows the error when it matches no known case.
 * Subclasses pass null after a successful call, which leaves hasError false, and then parse their
 * own JSON.
 */
package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerHttpException;

public class StoreResult {

    public int errorCode;

    public String serverErrorMessage;

    public ServerHttpException httpException;

    public boolean hasError = false;

    /**
     * Mapping: 403 with "apiVersionNotSupported" gives 100, "invalidToken" gives 104 and
     * "productAlreadyPurchasedByUser" gives 105. 404 with "packageNameNotFound" gives 101,
     * "productIDNotFound" gives 106 and "productNotPurchased" gives 107. Any 500 gives 102.
     * Example: a 404 whose message contains "productNotPurchased" sets errorCode to 107.
     */
    public StoreResult(ServerHttpException aHttpException) throws ServerHttpException {

        if (aHttpException != null) {

            hasError = true;
            httpException = aHttpException;

            // For 403 and 404 this message must be non-null, because contains is called on it. The
            // markers are tested in order, so a message holding two markers gets the first one's
            // code.
            serverErrorMessage = aHttpException.getHttpErrorMessage();
            int httpCode = aHttpException.getHttpErrorCode();

            switch (httpCode) {
                case 403: {
                    if (serverErrorMessage.contains("apiVersionNotSupported")) {
                        errorCode = 100;
                        return;
                    } else if (serverErrorMessage.contains("invalidToken")) {
                        errorCode = 104;
                        return;
                    } else if (serverErrorMessage.contains("productAlreadyPurchasedByUser")){
                        errorCode = 105;
                        return;
                    }
                    // Any other 403 message, any other 404 message and every other status rethrow
                    // the same exception, so the constructor only completes for recognized errors.
                    throw aHttpException;
                }
                case 404: {
                    if (serverErrorMessage.contains("packageNameNotFound")) {
                        errorCode = 101;
                        return;
                    } else if (serverErrorMessage.contains("productIDNotFound")) {
                        errorCode = 106;
                        return;
                    } else if (serverErrorMessage.contains("productNotPurchased")) {
                        errorCode = 107;
                        return;
                    }
                    throw aHttpException;
                }
                case 500: {
                    errorCode = 102;
                    return;
                }
                default:
                {
                    throw aHttpException;
                }
            }
        }





    }

    /**
     * Example: errorCode 104 with the message "invalidToken" gives "errorCode=104,
     * serverErrorMessage=invalidToken", and a result with no error gives "success".
     */
    public String toString(){

        String result = hasError ? "errorCode=" + errorCode + ", serverErrorMessage=" + serverErrorMessage : "success";

        return result;
    }



}
