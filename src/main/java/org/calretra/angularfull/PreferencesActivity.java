/*
 * Shows a landscape screen with three checkboxes for sound, rope style and scenery. Each box is
 * set from a boolean in the private "angularprefs" preferences and then given a listener that
 * receives this activity and the same preferences object.
 */
package org.calretra.angularfull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.CheckBox;

import org.calretra.angular.FancyRopeListener;
import org.calretra.angular.R;
import org.calretra.angular.SceneryListener;
import org.calretra.angular.SoundCheckListener;

public class PreferencesActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Angular Velocity Preferences");
		this.setContentView(R.layout.preferences);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		
		SharedPreferences prefs = getSharedPreferences("angularprefs", MODE_PRIVATE);
				
		CheckBox soundOn = (CheckBox) findViewById(R.id.soundOn);
		// A missing key reads as true, so on a first run every box starts checked. The key strings
		// are case-sensitive and differ in style, so each must be spelled exactly as here.
		soundOn.setChecked(prefs.getBoolean("soundon", true));
		soundOn.setOnCheckedChangeListener(
				new SoundCheckListener(this, prefs));	
		
		
		CheckBox fancyRope = (CheckBox) findViewById(R.id.fancyRope);
		fancyRope.setChecked(prefs.getBoolean("fancyRope", true));
		fancyRope.setOnCheckedChangeListener(
				new FancyRopeListener(this, prefs));	
				
		
		CheckBox sceneryOn = (CheckBox) findViewById(R.id.sceneryOn);
		sceneryOn.setChecked(prefs.getBoolean("sceneryOn", true));
		sceneryOn.setOnCheckedChangeListener(
				new SceneryListener(this, prefs));	
	}
	
}
