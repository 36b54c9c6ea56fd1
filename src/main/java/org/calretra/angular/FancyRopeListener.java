/*
 * Saves a checkbox's state to shared preferences under the fancyRope key each time it changes, so
 * the setting lasts across launches.
 */
package org.calretra.angular;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

public final class FancyRopeListener implements CompoundButton.OnCheckedChangeListener {
	private final SharedPreferences preferences;
	final Activity activity;
	
	public FancyRopeListener(Activity activity, SharedPreferences preferences) {
		this.activity = activity;
		this.preferences = preferences;
	}
	
	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("fancyRope", checked);
		// commit writes synchronously and returns only once the value is stored, unlike apply.
		editor.commit();
	}
}
