/*
 * Shows the keyboard's preference screen from R.xml.prefs and offers static helpers that other
 * screens use to wire up their preferences. Two onClickOpenActivity overloads pass straight to
 * PrefScreenHelp. The third sets a click listener that looks up the class by name only when
 * clicked and starts it with optional extras. setSummeryWhenValueChanged shows the chosen entry as
 * the summary at once and again after each change.
 */
package org.draterio.pckeyboard;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.Toast;

/**
 * The keyboard's settings: one entry per settings screen (R.xml.prefs), and the helpers the
 * screens use to open each other.
 */
public class GingerIMESettings extends GingerPreferenceActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.prefs);
    }

    public static void onClickOpenActivity(Context context, Preference prefs, Class<?> activityClass) {
        PrefScreenHelp.onClickOpenActivity(context, prefs, activityClass);
    }

    public static void onClickOpenActivity(Context context, Preference prefs, String activityClass) {
        PrefScreenHelp.onClickOpenActivity(context, prefs, activityClass);
    }

    /** Opens the activity named with aExtras added to its intent. */
    public static void onClickOpenActivity(final Context context, Preference prefs, final String activityClass,
            final Bundle aExtras) {
        prefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Class.forName looks the name up at click time, so a missing class shows a
                    // toast then instead of failing when the listener is set.
                    Intent intent = new Intent(context, Class.forName(activityClass));
                    if (aExtras != null) {
                        intent.putExtras(aExtras);
                    }
                    context.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    Toast.makeText(context, "This apk does not contain " + activityClass + " class.", Toast.LENGTH_SHORT).show();
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "This keyboard does not contain " + activityClass + " activity.", Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the click as handled, even when opening failed.
                return true;
            }
        });
    }

    /** The list's summary shows the entry chosen, now and after each change. */
    public static void setSummeryWhenValueChanged(final ListPreference aPreference) {
        aPreference.setSummary(aPreference.getEntry());
        aPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // At this point getEntry would still give the old entry, so the entry is found by
                // the new value's index instead. For example, entries {A, B} with values {a, b}
                // and newValue b give index 1 and summary B; a value not in the list gives -1 and
                // no summary.
                int index = aPreference.findIndexOfValue(String.valueOf(newValue));
                aPreference.setSummary(index >= 0 ? aPreference.getEntries()[index] : null);
                // Returning true lets the new value be saved.
                return true;
            }
        });
    }
}
