// Stand-in for the search SDK's com.yahoo.mobile.client.share.search.location.ISearchLocationManager (SDK not served).
package com.yahoo.mobile.client.share.search.location;

import android.location.Location;

public interface ISearchLocationManager {
    Location getLocation();

    void updateLastKnownLocation();

    void requestLocationUpdates();

    void removeLocationUpdateListener();
}
