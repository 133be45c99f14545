package com.evvofen.android.internal.lib.ws.response;

/**
 * Base of the content feed's replies: success, or the HTTP error that the feed server answered.
 */
public class ContentFeedResult {

    public boolean success = true;
    public int httpErrorCode;
    public String httpErrorMessage;

    public ContentFeedResult() {
    }

    public ContentFeedResult(int aHttpErrorCode, String aHttpErrorMessage) {
        success = false;
        httpErrorCode = aHttpErrorCode;
        httpErrorMessage = aHttpErrorMessage;
    }
}
