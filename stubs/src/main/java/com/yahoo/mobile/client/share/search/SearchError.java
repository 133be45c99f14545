// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.SearchError (SDK not served): an error of a search command.
package com.yahoo.mobile.client.share.search;

import android.content.Context;

public class SearchError {

    private final int commandType;
    private final int errorCode;
    private final String errorMessage;

    public SearchError(int commandType, int errorCode, String errorMessage) {
        this.commandType = commandType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static String getDefaultErrorMessageForCommandType(Context context, int commandType) {
        return "Search is not available";
    }
}
