/*
 * A landscape settings screen that binds three checkboxes to boolean keys in the private
 * "angularprefs" store, each defaulting to true when its key is absent. Each box gets its own
 * listener, given the activity and the preferences.
 */
package org.calretra.angular;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.CheckBox;

public class PreferencesActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("Angular Velocity Preferences");
        setContentView(R.layout.preferences);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SharedPreferences prefs  = getSharedPreferences("angularprefs", MODE_PRIVATE);

   	// The stored value is applied before the listener is attached, so setting the initial state
   	// does not trigger a write.
   	CheckBox soundOnBox = (CheckBox)findViewById(R.id.soundOn);
   	soundOnBox.setChecked(prefs.getBoolean("soundon", true));
   	soundOnBox.setOnCheckedChangeListener(new SoundCheckListener(this, prefs));

        CheckBox ropeBox = (CheckBox)findViewById(R.id.fancyRope);
        ropeBox.setChecked(prefs.getBoolean("fancyRope", true));
        ropeBox.setOnCheckedChangeListener(new FancyRopeListener(this, prefs));

        CheckBox sceneryBox = (CheckBox)findViewById(R.id.sceneryOn);
        sceneryBox.setChecked(prefs.getBoolean("sceneryOn", true));
        sceneryBox.setOnCheckedChangeListener(new SceneryListener(this, prefs));

    }

}
