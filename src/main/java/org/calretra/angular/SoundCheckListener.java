/*
 * Stores each change of the sound checkbox straight to the "soundon" preference.
 */
package org.calretra.angular;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

public final class SoundCheckListener implements CompoundButton.OnCheckedChangeListener
{
    private final SharedPreferences prefs;
    final Activity activity;

    public SoundCheckListener(Activity activity, final SharedPreferences sharedPrefs) {
        this.activity = activity;
        prefs = sharedPrefs;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("soundon", isChecked);
        // commit writes synchronously on the calling thread, so the value is saved before this
        // callback returns; its success result is ignored.
        editor.commit();
    }
}
