// Stand-in for app-theme-engine's com.afollestad.appthemeengine.prefs.ATESwitchPreference (not served by any registry): a plain SwitchPreference.
package com.afollestad.appthemeengine.prefs;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class ATESwitchPreference extends SwitchPreference {

    public ATESwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
