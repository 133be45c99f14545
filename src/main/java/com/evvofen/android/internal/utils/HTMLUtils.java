package com.evvofen.android.internal.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HTMLUtils {
   
    /**
     * URL-decodes first, so '+' turns into a space. &quot; is replaced before &amp;, so
     * "&amp;quot;" ends as "&quot;" rather than a quote. &nbsp; becomes a line break, not a space.
     */
    public static String removeHtmlFromString(String aString)
    {
        String strCleanedResult = null;
        try
        {
            strCleanedResult = URLDecoder.decode(aString,"UTF-8");

            strCleanedResult = strCleanedResult.replaceAll("&quot;", "\"");
            strCleanedResult = strCleanedResult.replaceAll("&amp;", "&");
            strCleanedResult = strCleanedResult.replaceAll("&rsquo;", "’");
            strCleanedResult = strCleanedResult.replaceAll("&nbsp;", "\n");

        } catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            // decoding failed, return the input unchanged
            strCleanedResult = aString;
        }
        return strCleanedResult;
    }

    
    /**
     * Null gives an empty string, and every double quote becomes '|': say "hi" gives say |hi|.
     */
    public static String getStringForJson(String aString)
    {
        if(aString==null)
        {
            return "";
        }
        aString = aString.replaceAll("\"","|");
        
        return aString;
    }
    
}
