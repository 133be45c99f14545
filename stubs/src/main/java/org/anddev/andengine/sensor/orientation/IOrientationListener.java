// Stand-in for AndEngine (GLES1) org.anddev.andengine.sensor.orientation.IOrientationListener (not served): sensors are not read here, so it is a type only.
package org.anddev.andengine.sensor.orientation;

public interface IOrientationListener {
}
