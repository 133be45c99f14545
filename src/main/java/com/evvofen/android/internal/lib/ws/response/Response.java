/*
 * Holds measurements for one web-service call (duration, bytes sent and bytes received) and the
 * network the call used, and turns that network into a text label. Callers fill the values through
 * the setters and read them back through the getters. getConnectionTypeAsString reads only the two
 * fields that setConnectionType writes together. UserApprovedRephraseResult extends this class, so
 * its parsed results carry the same fields.
 */
package com.evvofen.android.internal.lib.ws.response;

import android.telephony.TelephonyManager;

public class Response
{
    private long requestDuration;
    private long requestSize;
    private long responseSize;

    /**
     * Read only when wifi is false, and compared against the TelephonyManager network type
     * constants.
     */
    private int cellularType;
    private boolean wifi;

    public void setRequestDurationMs(long aRequestDuration)
    {
        requestDuration = aRequestDuration;
    }

    public long getRequestDurationMs()
    {
        return requestDuration;
    }

    public void setRequestSize(long aRequestSize)
    {
        requestSize = aRequestSize;
    }

    public long getRequestSize()
    {
        return requestSize;
    }

    public void setResponseSize(long aResponseSize)
    {
        responseSize = aResponseSize;
    }

    public long getResponseSize()
    {
        return responseSize;
    }

    /**
     * Both values are stored in one call; when aWifi is true, aCellularType is still kept but the
     * label ignores it.
     */
    public void setConnectionType(boolean aWifi, int aCellularType)
    {
        wifi = aWifi;
        cellularType = aCellularType;
    }

    /**
     * Example: wifi false with cellularType NETWORK_TYPE_LTE gives "Cellular_LTE", and wifi true
     * gives "WiFi_0" whatever cellularType holds. Before setConnectionType runs, wifi is false and
     * cellularType is 0.
     */
    public String getConnectionTypeAsString()
    {
        String retVal;
        if (wifi)
        {
            retVal = "WiFi_0";
        }
        else
        {
            retVal = "Cellular_";
            switch (cellularType)
            {
            case TelephonyManager.NETWORK_TYPE_1xRTT: retVal += "1xRTT"; break;
            case TelephonyManager.NETWORK_TYPE_CDMA: retVal += "CDMA"; break;
            case TelephonyManager.NETWORK_TYPE_EDGE: retVal += "EDGE"; break;
            case TelephonyManager.NETWORK_TYPE_EHRPD: retVal += "EHRPD"; break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0: retVal += "EVDO_0"; break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A: retVal += "EVDO_A"; break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B: retVal += "EVDO_B"; break;
            case TelephonyManager.NETWORK_TYPE_GPRS: retVal += "GPRS"; break;
            case TelephonyManager.NETWORK_TYPE_HSDPA: retVal += "HSDPA"; break;
            case TelephonyManager.NETWORK_TYPE_HSPA: retVal += "HSPA"; break;
            case TelephonyManager.NETWORK_TYPE_HSPAP: retVal += "HSPAP"; break;
            case TelephonyManager.NETWORK_TYPE_HSUPA: retVal += "HSUPA"; break;
            case TelephonyManager.NETWORK_TYPE_IDEN: retVal += "IDEN"; break;
            case TelephonyManager.NETWORK_TYPE_LTE : retVal += "LTE"; break;
            case TelephonyManager.NETWORK_TYPE_UMTS: retVal += "UMTS"; break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: retVal += "UNKNOWN"; break;
            // A type code not listed above leaves the bare prefix "Cellular_".
            default: break;
            }
        }
        return retVal;
    }
}
