/*
 * Opens a full-screen landscape WebView on the published user-levels page. Before loading, it
 * greets the user with a one-time dialog or, otherwise, a short connecting toast. It resets the
 * stored "laststate" value to 0 and builds the page query from the stored user id plus a derived
 * check value. All reads and writes go through theview.settings, so that must be non-null before
 * any of them run.
 */
package org.calretra.angularfull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import org.calretra.angular.angular;
import org.calretra.angular.theview;

public class WebviewActivity extends Activity {
	/**
	 * Set at the start of onCreate and used as the context for the toast below.
	 */
	static Activity instance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		// Restored in a new process before the main activity: nothing here could make its
		// settings appear, so the list closes and the game under it comes back.
		if(angular.instance == null || theview.settings == null) { finish(); return; }
		
		// Window features must be requested before setContentView, which is why this comes ahead
		// of creating and attaching the WebView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);       
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN  ,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        this.setTitle("Angular Velocity User-Created Levels");
        
        WebView webView = new WebView(this);
        webView.setBackgroundColor(0xFF000000);
        
        this.setContentView(webView);
        
        
        if(theview.showOnce("onlineLevelPopup")) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("");
	        builder.setMessage("Welcome to online levels! These levels were made by the user community. You can create and publish your own levels by going to www.levels.example/av on your computer. Enjoy!");
	        builder.setPositiveButton("Ok", new DialogOkListener(this));
	        builder.show();
        }
        else
        {
        	CharSequence text = "Connecting to server...";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(instance, text, duration);
            toast.show();
        }
        
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);        
        
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new LevelWebViewClient(this));
        
        
        SharedPreferences.Editor editor = theview.settings.getPrefs().edit();
        editor.putInt("laststate", 0);
        // commit writes synchronously, so the reset is stored before the page starts loading.
        editor.commit();
        
        int userId = theview.settings.getPrefs().getInt("ib",0);
        
        // check value sent along with the id
		int checkValue = ((userId % 137)+50);
		// Example: id 1000 gives 1000 % 137 = 41, plus 50 is 91, plus 1000 % 6 = 4, which gives
		// 95. An id of 0, when no "ib" is stored, gives 50.
		checkValue = userId % 6 + checkValue;
		
        webView.loadUrl("https://levels.example/av/published.php?id="+userId+"&ac="+checkValue);

	}

}
