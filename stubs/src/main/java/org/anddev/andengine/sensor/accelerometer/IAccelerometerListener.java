// Stand-in for AndEngine (GLES1) org.anddev.andengine.sensor.accelerometer.IAccelerometerListener (not served): sensors are not read here, so it is a type only.
package org.anddev.andengine.sensor.accelerometer;

public interface IAccelerometerListener {
}
