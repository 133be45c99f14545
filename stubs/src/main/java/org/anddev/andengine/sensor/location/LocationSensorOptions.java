// Stand-in for AndEngine (GLES1) org.anddev.andengine.sensor.location.LocationSensorOptions (not served): sensors are not read here, so it is a type only.
package org.anddev.andengine.sensor.location;

public class LocationSensorOptions {
}
