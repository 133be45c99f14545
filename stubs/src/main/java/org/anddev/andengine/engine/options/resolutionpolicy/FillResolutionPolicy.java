// Stand-in for AndEngine (GLES1) org.anddev.andengine.engine.options.resolutionpolicy.FillResolutionPolicy: the camera is stretched to fill the whole view.
package org.anddev.andengine.engine.options.resolutionpolicy;

public class FillResolutionPolicy {
}
