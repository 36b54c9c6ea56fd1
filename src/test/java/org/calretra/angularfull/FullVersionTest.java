/*
 * Checks the full version's preferences screen and its online level list, each started directly
 * with Robolectric. The preferences test mirrors the free version's: each box starts checked, a
 * click stores false, and a fresh screen shows the box unchecked. The level list loads a WebView
 * whose address carries the stored id and a check value derived from it. The first visit is
 * welcomed with a dialog and later visits with a toast.
 */
package org.calretra.angularfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import org.calretra.angular.R;
import org.calretra.angular.angular;
import org.calretra.angular.theview;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The full version's two screens, opened directly as its menus would (jobs 16 and 17). */
@RunWith(RobolectricTestRunner.class)
public class FullVersionTest {
    @Test
    public void thePreferencesScreenShowsAndStoresTheThreeSettings() {
        int[] boxes = {R.id.soundOn, R.id.fancyRope, R.id.sceneryOn};
        String[] keys = {"soundon", "fancyRope", "sceneryOn"};
        Activity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        SharedPreferences prefs = screen.getSharedPreferences("angularprefs", Activity.MODE_PRIVATE);
        for (int i = 0; i < 3; i++) {
            CheckBox box = screen.findViewById(boxes[i]);
            assertTrue(box.isChecked()); // nothing stored
            box.performClick();
            assertFalse(prefs.getBoolean(keys[i], true));
        }
        Activity again = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        for (int id : boxes) {
            assertFalse(((CheckBox) again.findViewById(id)).isChecked());
        }
    }

    /**
     * The WebView is the first child of the activity's content frame, and its last loaded URL is
     * the address the screen asked for.
     */
    private static String openLevelList() {
        Activity list = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        ViewGroup content = list.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void theLevelListLoadsItsPageWelcomingTheFirstVisitOnly() {
        angular.instance = null; // restored in a new process before the game's screen
        theview.settings = null;
        // With angular.instance and theview.settings both null, the list screen finishes right
        // away instead of loading.
        assertTrue(Robolectric.buildActivity(WebviewActivity.class).setup().get().isFinishing());

        angular game = Robolectric.buildActivity(angular.class).setup().pause().get(); // the game has started
        SharedPreferences prefs = game.getPrefs();
        // laststate is set to 4 so that the assertion below can show that opening the list
        // rewrites it to 0.
        prefs.edit().putInt("laststate", 4).commit();
        // Only dialogs raised by the list screen should count, so those left from the game's start
        // are cleared.
        ShadowAlertDialog.reset();
        // With no id stored the check value is 0 % 137 + 50 + 0 % 6 = 50.
        assertEquals("https://levels.example/av/published.php?id=0&ac=50", openLevelList()); // no id stored
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Welcome to online levels!"));
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, prefs.getInt("laststate", -1));

        ShadowAlertDialog.reset();
        prefs.edit().putInt("ib", 1000).commit();
        // 1000 % 137 = 41, + 50, + 1000 % 6 = 4
        assertEquals("https://levels.example/av/published.php?id=1000&ac=95", openLevelList());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Connecting to server...", ShadowToast.getTextOfLatestToast());
    }
}
