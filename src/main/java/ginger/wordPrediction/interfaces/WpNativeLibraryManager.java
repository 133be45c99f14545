/*
 * Process-wide switch: once disableNativeLib runs, later loadLibrary calls skip loading
 * "WpNativeLib", and the switch cannot be turned back on.
 */
package ginger.wordPrediction.interfaces;

public class WpNativeLibraryManager {
    private static boolean _nativeLibDisabled = false;

    public static void disableNativeLib() {
        _nativeLibDisabled = true;
    }

    public static boolean isNativeLibDisabled() {
        return _nativeLibDisabled;
    }

    public static void loadLibrary() {
        if (!_nativeLibDisabled) {
            System.loadLibrary("WpNativeLib");
        }
    }
}
