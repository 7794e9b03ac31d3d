// Stand-in for app-theme-engine's com.afollestad.appthemeengine.prefs.ATEPreference (not served by any registry): a plain Preference.
package com.afollestad.appthemeengine.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class ATEPreference extends Preference {

    public ATEPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
