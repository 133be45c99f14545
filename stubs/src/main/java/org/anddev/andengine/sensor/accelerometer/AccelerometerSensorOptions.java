// Stand-in for AndEngine (GLES1) org.anddev.andengine.sensor.accelerometer.AccelerometerSensorOptions (not served): sensors are not read here, so it is a type only.
package org.anddev.andengine.sensor.accelerometer;

public class AccelerometerSensorOptions {
}
