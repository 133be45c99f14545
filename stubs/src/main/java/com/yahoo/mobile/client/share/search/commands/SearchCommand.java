// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.commands.SearchCommand (SDK not served): only its progress phases are used.
package com.yahoo.mobile.client.share.search.commands;

public class SearchCommand {

    public enum SearchProgressEnum {
    }
}
