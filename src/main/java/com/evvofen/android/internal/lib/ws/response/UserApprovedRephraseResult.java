/*
 * Parses a reply that gives the user's "WeeklyApprovalsLeft" count, after checking the reply for a
 * server error. A value of -1 (UNLIMITED) means there is no limit, and hasLimition reports whether
 * a limit applies.
 */
package com.evvofen.android.internal.lib.ws.response;

import com.evvofen.android.internal.lib.ws.response.objects.exceptions.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApprovedRephraseResult extends Response
{
    public static final int UNLIMITED = -1;
    /**
     * Starts at -1, so an instance not built by resultFromJSON reads as unlimited.
     */
    private int WeeklyApprovalsLeft = -1;
    
    public static UserApprovedRephraseResult resultFromJSON(String aJsonString) throws JSONException, ServerException
    {
        UserApprovedRephraseResult retVal = new UserApprovedRephraseResult();
        JSONObject root = new JSONObject(aJsonString);
        ServerException.checkForException(root);
        // A missing or non-integer "WeeklyApprovalsLeft" throws JSONException.
        retVal.WeeklyApprovalsLeft = root.getInt("WeeklyApprovalsLeft");
        return retVal;
    }
    
    public int getWeeklyApprovalsLeft()
    {
        return WeeklyApprovalsLeft;
    }
    
    public boolean hasLimition()
    {
        return WeeklyApprovalsLeft != UNLIMITED;
    }
}
