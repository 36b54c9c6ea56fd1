/*
 * An Android activity that hosts the game view, turns accelerometer readings into a tilt angle for
 * it, and turns numbered messages from the view into dialogs, intents and ad toggles. onCreate
 * sets up a fullscreen landscape window, binds the view from the layout, shows a one-time welcome
 * and registers the sensor. onResume registers the sensor again, and onPause and onStop unregister
 * it. handleMessage dispatches on message.arg1, and each dialog button is handled by a listener
 * object that is given this activity. onNewIntent packs saved progress into an int array and
 * forwards it to an activity in another package.
 */
package org.calretra.angular;

import java.lang.reflect.Method;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.admob.android.ads.AdView;

public class angular extends Activity implements SensorEventListener {
	/** The running game, for the full version's screens. */
	public static angular instance;
	/**
	 * The game view bound from R.id.lunar; onCreate sets it and handleMessage rebinds it, and the
	 * lifecycle callbacks dereference it without a null check.
	 */
	theview lunarView;
	private AdView adView;
    SensorManager sensorManager = null;
    Sensor accelerometer = null;
    /**
     * Display rotation code set by initSensors; onSensorChanged uses it to choose the axis
     * mapping, and it is 1 when the lookup fails.
     */
    int rotation;
    /**
     * About 57.2958, which turns the radians from Math.asin into degrees.
     */
    static double degreesPerRadian = 180.0 / Math.PI;
	@Override
	protected void onSaveInstanceState(final Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// The view stores its state here, so on recreation onCreate gets a non-null bundle and
		// returns to the menu instead of starting at state 0.
		lunarView.saveState(bundle);
	}
	
	private void showAlert(final String title, final String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(angular.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DismissFifthListener(this));
		builder.show();
	}
	
	public final SharedPreferences getPrefs()
	{
		// onCreate and onNewIntent open the same file name directly, so a rename must cover all
		// three places.
		return getSharedPreferences("angularprefs",Context.MODE_PRIVATE);
	}
	
	/**
	 * Registers for the first accelerometer at game rate, or leaves sensorManager null when none exists;
	 * every unregister call checks for that null. onResume calls this again.
	 */
	private void initSensors()
	{
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        if(sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0)
        {
			accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        else
        	sensorManager = null;
        // Display.getRotation is looked up by reflection; fall back to 1 when it is not available
        try
        {
        	Method getRotationMethod = Display.class.getMethod("getRotation");
        	Display display = getWindowManager().getDefaultDisplay();
        	// invoke returns an Object, and the Integer cast unboxes it into the int field.
        	rotation = (Integer) getRotationMethod.invoke(display);
        }
        catch(final Exception e)
        {
        	rotation = 1;
        }
	}
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so other code can reach this activity as soon as it is created.
        instance = this;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Window features must be requested before setContentView, which is why this comes before
        // the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Runs the launch intent through the forwarding check; an ACTION_SEND intent with a type
		// makes it start the other package and call finish, but the rest of onCreate still runs.
		onNewIntent(getIntent());
        setContentView(R.layout.mainlayout);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        lunarView = (theview) findViewById(R.id.lunar);
        adView = (AdView) findViewById(R.id.ad);
		lunarView.setGame(this);
		final SharedPreferences prefs = getSharedPreferences("angularprefs",Context.MODE_PRIVATE);
		final boolean hasPlayed = prefs.getBoolean("hasplayed", false);
		// The flag is committed at once, so the welcome shows only on the first run, and only when
		// no rating is stored for level 1 (wavestar1 still 0).
		if(hasPlayed == false)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("hasplayed", true);
			editor.commit();
			final int firstRating = prefs.getInt("wavestar1",0);
			if(firstRating == 0)
			{
				lunarView.requestDownloads();
				showAlert("Welcome to Angular Velocity!", "This game takes a bit of effort to learn, so don't be discouraged if you're not good at first. " +
						"The tutorials will teach you to play. Select Main Game to begin!");
			}
		}
		initSensors();
       	// A fresh launch starts the view at state 0, while a restored activity goes back to the
       	// menu.
       	if(savedInstanceState == null)
       		lunarView.setState(0);
       	else
       		lunarView.backToMenu();
    }
	
	public final void handleMessage(final Message message) {
		// The views are looked up again for each message, so the handlers below always work on the
		// views in the current layout.
		lunarView = (theview) findViewById(R.id.lunar);
		adView = (AdView) findViewById(R.id.ad);
		lunarView.setGame(this);
		// Codes 1 and 0 disable and enable the ad, 2 opens the store page, and 3 pauses and then
		// ends the process.
		if(message.arg1 == 1)
		{
			adView.setEnabled(false);
			adView.setClickable(false);
			adView.invalidate();
		}
		else if(message.arg1 == 0)
		{
			adView.a(60);
			adView.setEnabled(true);
			adView.setClickable(true);
			adView.invalidate();
		}
		else if(message.arg1 == 2)
		{
			final Uri marketUri = Uri.parse("market://details?id=org.calretra.angularfull");
			final Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
			angular.this.startActivity(marketIntent);
		}
		else if(message.arg1 == 3)
		{
			// onPause unregisters the sensor and pauses the game before System.exit ends the
			// process.
			onPause();
			System.exit(0);
		}
		else if(message.arg1 == 4)
		{
    		AlertDialog.Builder alert = new AlertDialog.Builder(angular.this);
    		alert.setTitle("High Scores");
    		alert.setMessage("Please type a name, for high scores.");
    		final EditText input = new EditText(angular.this);
    		input.setText(lunarView.getLastName(),EditText.BufferType.EDITABLE);
    		input.selectAll();
    		final InputFilter[] filters = new InputFilter[1];
    		// Names are capped at 8 characters.
    		filters[0] = new InputFilter.LengthFilter(8);
    		input.setFilters(filters);
    		alert.setView(input);
    		alert.setNegativeButton("Don't show high scores", new ClearFlagListener(this));
    		alert.setPositiveButton("Ok",new SubmitAndResetListener(this,input));
    		alert.show();
		}
		else if(message.arg1 == 5)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(angular.this);
			alert.setTitle("Type your name");
			final EditText input = new EditText(angular.this);
			input.setText(lunarView.getAuthor(),EditText.BufferType.EDITABLE);
			input.selectAll();
			alert.setView(input);
			alert.setNegativeButton("Cancel", new DismissSixthListener(this));
			alert.setPositiveButton("OK", new SubmitNameListener(this,input));
			alert.show();
		}
		else if(message.arg1 == 6)
		{
			// Counts down from 3 to 0, so four dialogs are shown in the order hint 3, hint 2, hint
			// 1, title, and each listener gets its own index i.
			for(int i = 3;i>=0;i--)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(angular.this);
				if(i == 0)
					alert.setTitle("Type level title");
				else
					alert.setTitle("Type hint text line " + i);
				final EditText input = new EditText(angular.this);
				input.setText(lunarView.getLevelText(i),EditText.BufferType.EDITABLE);
				alert.setView(input);
				alert.setNegativeButton("Cancel", new DismissSeventhListener(this));
				alert.setPositiveButton("OK", new SubmitValueListener(this,input,i));
				alert.show();
			}
		}
		else if(message.arg1 == 7)
		{
			// Two dialogs: index 0 sets the two-star limit and index 1 the three-star limit, and
			// each is passed to its listener.
			for(int i = 0;i<=1;i++)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(angular.this);
				alert.setTitle("Set level time limits");
				if(i==0)
					alert.setMessage("Time limit to earn 2 stars:");
				else
					alert.setMessage("Time limit to earn 3 stars:");
				final EditText input = new EditText(angular.this);
				input.setText(lunarView.getTimeLimitText(i),EditText.BufferType.EDITABLE);
				input.selectAll();
				alert.setView(input);
				alert.setNegativeButton("Cancel", new DismissEighthListener(this));
				alert.setPositiveButton("OK",new SubmitNumberListener(this,input,i));
				alert.show();
			}
		}
		else if(message.arg1 == 8)
			showAlert(lunarView.getAlertTitle(),lunarView.getAlertMessage());
		else if(message.arg1 == 9)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(angular.this);
			
			alert.setTitle("Announcement");
			// Index 0 of getInfoLines is the message, 1 the positive label and 3 the negative
			// label; index 2 is not read here.
			alert.setMessage(lunarView.getInfoLines()[0]);
			alert.setCancelable(false);
			alert.setNegativeButton(lunarView.getInfoLines()[3], new CancelListener(this));
			alert.setPositiveButton(lunarView.getInfoLines()[1], new OpenSiteListener(this));
			
			alert.setCancelable(false);
			alert.show();
		}
		else if(message.arg1 == 10)
		{
			final AlertDialog.Builder alert = new AlertDialog.Builder(angular.this);
			
			alert.setTitle("Exit");
			alert.setMessage("Save before quitting? (Hit back button to cancel)");
			alert.setCancelable(false);
			alert.setNegativeButton("Quit without saving", new FirstActionListener(this));
			alert.setPositiveButton("Save and quit", new SecondActionListener(this));

			// The later setCancelable call wins, so the back button can dismiss the dialog, as its
			// message says.
			alert.setCancelable(true);
			alert.show();
		}
		else if(message.arg1 == 11)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(angular.this);
			alert.setTitle("Restore edits");
			alert.setMessage("When this level was last edited, you quit without saving. Do you want to continue where you left off, or discard the unsaved work?");

			alert.setCancelable(false);
			alert.setNegativeButton("Discard unsaved work", new DismissFirstListener(this));
			alert.setPositiveButton("Continue where I left off", new ThirdActionListener(this));
			
			alert.setCancelable(true);
			alert.show();
		}
		else if(message.arg1 == 12)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(angular.this);
			alert.setTitle("Custom Levels");
			
			alert.setMessage("Would you like to read a quick tutorial on making custom levels? You can also view it on a computer by going to\nlevels.example/instructions");

			alert.setNegativeButton("I can figure it out", new DismissSecondListener(this));
			alert.setPositiveButton("Read howto", new OpenInstructionsListener(this));

			alert.setCancelable(true);
			alert.show();
		}
		else if(message.arg1 == 13)
		{
			// Opens whatever URL the view has stored in linkUrl.
			final Uri marketUri = Uri.parse(lunarView.linkUrl);
			final Intent linkIntent = new Intent(Intent.ACTION_VIEW,marketUri);
			angular.this.startActivity(linkIntent);
		}
		else if(message.arg1 == 14)	//Grab from online editor
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(angular.this);
			alert.setTitle("Load from online editor");
			alert.setMessage("Enter the code you received from the online level editor at (TODO: add final address). Your level will replace the currently-loaded level.");
			final EditText input = new EditText(angular.this);
			input.setText(lunarView.getLevelCode(),EditText.BufferType.EDITABLE);
			input.selectAll();
			final InputFilter[] filters = new InputFilter[1];
			// Codes are capped at 15 characters.
			filters[0] = new InputFilter.LengthFilter(15);
			input.setFilters(filters);
			alert.setView(input);
			alert.setNegativeButton("Cancel", new DismissThirdListener(this));
			alert.setPositiveButton("Grab", new SubmitTextListener(this,input));
			alert.show();
		}
		else if(message.arg1 == 15)	//Overwrite level?
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(angular.this);
			alert.setTitle("Overwrite level");
			alert.setMessage("Are you sure you want to overwrite the current level? (Cannot undo)");

			alert.setCancelable(false);
			alert.setNegativeButton("Cancel", new DismissFourthListener(this));
			alert.setPositiveButton("Yes", new FourthActionListener(this));
			
			alert.setCancelable(true);
			alert.show();
		}
		else if(message.arg1 == 16)	//Preferences
		{
			final Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
			// Request code 0; onActivityResult reloads the view's preferences whatever code or
			// result comes back.
			startActivityForResult(intent, 0);
		}
	}
    
    @Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		super.onActivityResult (requestCode, resultCode, intent);
		// Guards the case where a result arrives before onCreate has bound the view.
		if(lunarView != null)
			lunarView.loadPreferences();
    }
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if(sensorManager != null)
			sensorManager.unregisterListener(this);
		lunarView.pauseGame();
		// Calls onStop directly, so the unregister runs here and again when the system stops the
		// activity.
		onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		initSensors();
		// The view is told the surface is ready only after the sensor has been registered again.
		lunarView.onSurfaceReady();
	}
	
    @Override
	protected void onStop()
	{
		super.onStop();
		if(sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Hands progress to the full package: slot 0 holds hl, slot 1 the last level played, and
		// slots 2 to 21 hold wavestar1 to wavestar20, so the array length is 22 = 2 + 20.
		if(Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null)
		{
			// The incoming intent is replaced with a new explicit one; nothing from the incoming
			// intent is read apart from its action and type.
			intent = new Intent();
			//pass all the data our app uses
			intent.setComponent(new ComponentName("org.calretra.angularfull", "org.calretra.angularfull.angular"));
	    	intent.setAction(Intent.ACTION_SEND);
	    	final int[] levelData = new int[22];
			final SharedPreferences prefs = getSharedPreferences("angularprefs",Context.MODE_PRIVATE);
			// Missing keys default to 1 for hl and lastlevelplayed and to 0 for each star entry;
			// for example, i = 0 copies wavestar1 into slot 2 and i = 19 copies wavestar20 into
			// slot 21.
			levelData[0] = prefs.getInt("hl", 1);
			levelData[1] = prefs.getInt("lastlevelplayed", 1);
			for(int i = 0;i<20;i++)
				levelData[i+2] = prefs.getInt("wavestar"+(i+1), 0);
			intent.putExtra("org.calretra.angular.LEVELDATA", levelData);
	    	intent.setType("text/plain");
	    	// CLEAR_TOP is set on the forwarded intent, and finish then ends this activity.
	    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
	
    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
    	// Every key goes to the view, and its return value tells the system whether the event was
    	// consumed.
    	return lunarView.handleKey(keyCode);
    }

	public void onSensorChanged(final SensorEvent event)
	{
		double x;
		double y;
		// z is read before the sensor check and is never remapped by rotation.
		final double z = event.values[2];
		if (event.sensor == accelerometer)
		{
			// Rotation 0 keeps the axes, 2 negates both, and 1 and 3 swap them with opposite
			// signs; any other value uses the rotation-1 mapping and logs a warning. For example,
			// with rotation 1, values[0] = 9.8 and values[1] = 0 give x = 0 and y = 9.8.
			switch(rotation)
			{
			case 1:
				x = -event.values[1];
				y = event.values[0];
				break;
			case 3:
				x = event.values[1];
				y = -event.values[0];
				break;
			case 0:
				x = event.values[0];
				y = event.values[1];
				break;
			case 2:
				x = -event.values[0];
				y = -event.values[1];
				break;
			default:
				x = -event.values[1];
				y = event.values[0];
				Log.w("rotation","bad rotation!");
				break;
			}
			// Dividing by the vector length keeps each component in [-1, 1], as asin requires; a
			// zero length is skipped so there is no division by zero. For example, x = 4.9, y = 0
			// and z ≈ 8.49 give a total ≈ 9.8, so x becomes 0.5 and asin gives 30 degrees.
			final double total = Math.sqrt(x*x+y*y+z*z);
			if(total != 0)
			{
				y/=total;
				x/=total;
			    y=Math.asin(y);
			    x=Math.asin(x);
			    // y is converted too, but only x is passed to setTilt.
			    y=y*degreesPerRadian;
			    x=x*degreesPerRadian;
			    lunarView.setTilt((float)(x));
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy)
	{}
}
