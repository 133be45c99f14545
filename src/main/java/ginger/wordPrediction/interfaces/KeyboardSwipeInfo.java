/*
 * Carries one swipe's data in final fields that the constructor sets once and that accessors named
 * after the fields return. Nothing is checked or derived, and toString lists all six values in
 * constructor order.
 */
package ginger.wordPrediction.interfaces;

import java.util.Arrays;

/**
 * A swipe over the keyboard: the letters of the keys its path crossed, the time spent on each,
 * and where (in percent of the key) it started and ended.
 */
public class KeyboardSwipeInfo {
    private final String path;
    private final double[] timingPerLetter;
    private final double firstLetterXPercent;
    private final double firstLetterYPercent;
    private final double lastLetterXPercent;
    private final double lastLetterYPercent;

    public KeyboardSwipeInfo(String path, double[] timingPerLetter, double firstLetterXPercent, double firstLetterYPercent, double lastLetterXPercent, double lastLetterYPercent) {
        this.path = path;
        // The array is stored as given, not copied, so changing it later also changes what
        // timingPerLetter returns and what toString prints.
        this.timingPerLetter = timingPerLetter;
        this.firstLetterXPercent = firstLetterXPercent;
        this.firstLetterYPercent = firstLetterYPercent;
        this.lastLetterXPercent = lastLetterXPercent;
        this.lastLetterYPercent = lastLetterYPercent;
    }

    public String path() {
        return this.path;
    }

    public double[] timingPerLetter() {
        return this.timingPerLetter;
    }

    public double firstLetterXPercent() {
        return this.firstLetterXPercent;
    }

    public double firstLetterYPercent() {
        return this.firstLetterYPercent;
    }

    public double lastLetterXPercent() {
        return this.lastLetterXPercent;
    }

    public double lastLetterYPercent() {
        return this.lastLetterYPercent;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the timings element by element, and a null path or array prints
        // as null. For example, path "ab", timings {0.5, 1.0} and percents 10, 20, 30, 40 give
        // KeyboardSwipeInfo(ab,[0.5, 1.0],10.0,20.0,30.0,40.0).
        return "KeyboardSwipeInfo(" + path + "," + Arrays.toString(timingPerLetter) + "," + firstLetterXPercent + ","
                + firstLetterYPercent + "," + lastLetterXPercent + "," + lastLetterYPercent + ")";
    }
}
