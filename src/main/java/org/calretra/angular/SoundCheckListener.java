package org.calretra.angular;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class SoundCheckListener implements CompoundButton.OnCheckedChangeListener
{
    private final SharedPreferences prefs;
    final PreferencesActivity activity;

    SoundCheckListener(PreferencesActivity activity, final SharedPreferences sharedPrefs) {
        this.activity = activity;
        prefs = sharedPrefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("soundon", isChecked);
        ed.commit();
    }
}
