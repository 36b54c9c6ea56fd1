/*
 * Writes a checkbox's checked state to shared preferences under the sceneryOn key on every change,
 * so the choice survives restarts.
 */
package org.calretra.angular;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

public final class SceneryListener implements CompoundButton.OnCheckedChangeListener {
    private final SharedPreferences preferences;

    final Activity       activity;

    public SceneryListener(Activity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    /**
     * Each change takes a fresh editor and commits synchronously before the callback returns.
     */
    public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("sceneryOn", checked);
        editor.commit();
    }
}
