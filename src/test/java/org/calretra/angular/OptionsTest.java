/*
 * Drives the settings panel and the preferences screen through Robolectric, checking what each
 * control writes to the "angularprefs" preferences and how the game view then behaves. Panel tests
 * open the panel with the settings touch, press its buttons by screen position and read the keys
 * back. The tests show that a panel button acts only while the panel is open. Setting tests store
 * a key first, start a game, and then watch the sound, the scenery or the drawn rope.
 */
package org.calretra.angular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.CheckBox;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The options panel (job 7) and the preferences screen with the settings the game honours (job 8). */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * The two arrays are parallel: the checkbox at index i stores its state under the key at the
     * same index.
     */
    private static final int[] BOXES = {R.id.soundOn, R.id.fancyRope, R.id.sceneryOn};
    private static final String[] KEYS = {"soundon", "fancyRope", "sceneryOn"};

    @Test
    public void thePanelChangesBallZoomAndNameAndOpensThePreferences() {
        Game game = Game.returning(1);
        game.touch(700, 150); // settings: the panel opens
        game.touch(700, 330); // ball image: 6 -> 7
        SharedPreferences prefs = game.activity.getPrefs();
        assertEquals(7, prefs.getInt("currentballimg", -1));
        // Choosing a skin also swaps the bitmap in animationFrames[16][0]. assertSame checks that
        // it is the same object as ballImages[7], not an equal copy.
        assertSame(game.view.ballImages[7], game.view.animationFrames[16][0]);
        game.touch(700, 420); // zoom: far, with its help
        assertEquals(0.7F, prefs.getFloat("defaultzoomfactor", 0), 0.0F);
        assertEquals("Zoom Level", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        game.touch(300, 330); // change name: dialog 4
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("High Scores", shadowOf(name).getTitle());
        EditText input = (EditText) shadowOf(name).getView();
        assertEquals("Player", input.getText().toString()); // no name stored yet
        input.setText("Ann");
        // Clicking the positive button stores the typed name and also turns on displayonline. The
        // test reads both only after game.idle().
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.idle();
        assertEquals("Ann", prefs.getString("lastname", ""));
        assertTrue(prefs.getBoolean("displayonline", false));

        game.touch(450, 230); // options: code 16
        // The options touch starts PreferencesActivity for a result, and that result is what makes
        // the game reread its settings below.
        ShadowActivity.IntentForResult opened = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals(PreferencesActivity.class.getName(), opened.intent.getComponent().getClassName());
        prefs.edit().putBoolean("fancyRope", false).commit(); // what the preferences screen stores
        // A cancelled result with no intent is enough: fancyRope turns false because the view
        // rereads the stored value, not anything returned.
        shadowOf(game.activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertFalse(game.view.fancyRope);
    }

    @Test
    public void skipOnThePauseScreenGoesToTheNextLevel() {
        Game game = Game.atLevel(2);
        game.touch(400, 300);
        game.key(4); // pause
        game.touch(700, 150); // settings
        // Skip on the pause panel moves from level 2 to 3, saves 3 as lastlevelplayed and leaves
        // state 2, the state a level is in before its start touch.
        game.touch(300, 230); // skip
        assertEquals(3, game.view.levelId);
        assertEquals(3, game.activity.getPrefs().getInt("lastlevelplayed", 0));
        assertEquals(2, game.view.state);
    }

    @Test
    public void thePanelsButtonsAnswerOnlyWhileItIsOpenAndTheirValuesCycle() {
        Game game = Game.returning(1);
        assertEquals(6, game.view.ballImage); // nothing stored
        assertEquals(1.0F, game.view.defaultZoom, 0.0F);
        assertTrue(game.view.soundOn && game.view.fancyRope && game.view.sceneryOn && game.view.displayOnline);
        game.touch(700, 330); // panel closed: the ball button does nothing
        assertEquals(6, game.view.ballImage);

        game.touch(700, 150);
        game.touch(700, 330);
        // Two presses from skin 6 give 7 and then 0, so the skins run from 0 to 7 and wrap.
        game.touch(700, 330); // past the eighth skin: back to the first
        assertEquals(0, game.activity.getPrefs().getInt("currentballimg", -1));
        game.touch(300, 230); // skip is not on the main menu
        assertEquals(0, game.view.state);
        assertEquals(0, game.view.levelId);

        game.touch(700, 420); // far, help shown
        game.touch(700, 420); // near
        assertEquals(1.0F, game.activity.getPrefs().getFloat("defaultzoomfactor", 0), 0.0F);
        // Resetting the recorded dialogs lets the null check below prove that the second switch to
        // far shows no help, rather than finding the earlier dialog.
        ShadowAlertDialog.reset();
        game.touch(700, 420); // far again: no help
        assertEquals(0.7F, game.view.defaultZoom, 0.0F);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        game.touch(700, 150); // settings again: closed
        game.touch(700, 420);
        // With the panel closed the zoom touch leaves 0.7, where an open panel would have switched
        // it to 1.0.
        assertEquals(0.7F, game.view.defaultZoom, 0.0F);
    }

    @Test
    public void thePreferencesScreenShowsAndStoresTheThreeSettings() {
        Activity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        SharedPreferences prefs = screen.getSharedPreferences("angularprefs", Activity.MODE_PRIVATE);
        // Each box starts checked with nothing stored, and one click writes false at once. Reading
        // with a default of true proves that the key was written.
        for (int i = 0; i < 3; i++) {
            CheckBox box = screen.findViewById(BOXES[i]);
            assertTrue(box.isChecked()); // nothing stored
            box.performClick();
            assertFalse(prefs.getBoolean(KEYS[i], true));
        }
        // A fresh instance of the screen shows all three boxes unchecked, so they are filled from
        // the stored values and not from defaults.
        Activity again = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        for (int id : BOXES) {
            assertFalse(((CheckBox) again.findViewById(id)).isChecked());
        }
    }

    /** Stores a setting as the preferences screen does, before the game starts. */
    private static void store(String key, boolean value) {
        // commit() finishes the write before it returns, so the value is there when the game that
        // follows reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("angularprefs", Activity.MODE_PRIVATE).edit()
                .putBoolean(key, value).commit();
    }

    /** A returning player at the main menu, with the given setting stored. */
    private static Game withSetting(String key, boolean value) {
        store(key, value);
        return Game.returning(4);
    }

    @Test
    public void soundOffPlaysNothing() {
        Game on = withSetting("soundon", true);
        on.touch(700, 150); // settings: a button's click
        on.touch(700, 330);
        // The Robolectric SoundPool shadow records each resource played, here the button sound of
        // a panel press.
        assertTrue(shadowOf(on.view.soundPool).wasResourcePlayed(R.raw.button));

        Game off = withSetting("soundon", false);
        off.touch(700, 150);
        off.touch(700, 330);
        assertFalse(shadowOf(off.view.soundPool).wasResourcePlayed(R.raw.button));
    }


    @Test
    public void sceneryOffHidesTheScenery() {
        Game on = withSetting("sceneryOn", true);
        on.touchLevelPage(300, 150);
        on.touch(150, 220); // level 4
        // Level 4 has scenery: with the setting on, Game.running finds some of its particles, and
        // with it off it finds none.
        assertTrue(Game.running(on.view.sceneryParticles) > 0);

        Game off = withSetting("sceneryOn", false);
        off.touchLevelPage(300, 150);
        off.touch(150, 220);
        assertEquals(0, Game.running(off.view.sceneryParticles));
    }

    /** Level 2 in play with the given rope setting, the ledge on screen above the start grabbed. */
    private static Game grabbed(boolean fancy) {
        store("fancyRope", fancy);
        Game game = Game.atLevel(2);
        game.touch(400, 300);
        game.frames(2);
        Wall wall = game.view.walls[1];
        float x = (wall.xs[0] + wall.xs[1]) / 2, y = wall.ys[0] - 5;
        // World coordinates become screen coordinates by subtracting the camera origin and then
        // scaling by the zoom. For example, x 200 with cameraLeft 50 at zoom 0.7 lands at 105.
        game.touch((x - game.view.cameraLeft) * game.view.currentZoom, (y - game.view.cameraBottom) * game.view.currentZoom);
        assertTrue(game.view.ropeAttached);
        return game;
    }

    /** Lines drawn in the rope's paint in one frame. */
    private static int ropeLines(Game game) {
        // A 1x1 bitmap is enough, because only the shadow's record of draw calls is read, not any
        // pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        synchronized (game.view.holder) {
            theview.drawFrame(game.view, canvas);
        }
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        Paint rope = game.view.lightTheme ? game.view.linePaint : game.view.greenLinePaint;
        int lines = 0;
        for (int i = 0; i < drawn.getLinePaintHistoryCount(); i++) {
            // Because the canvas records a copy, an identity test would not match, so the paint is
            // matched by its color and stroke width instead.
            Paint paint = drawn.getDrawnLine(i).paint; // the canvas keeps a copy
            lines += paint.getColor() == rope.getColor() && paint.getStrokeWidth() == rope.getStrokeWidth() ? 1 : 0;
        }
        return lines;
    }

    @Test
    public void fancyRopePicksTheVerletRopeElseTheSpring() {
        assertEquals(27, ropeLines(grabbed(true))); // a line between each two of the rope's 28 points
        Game spring = grabbed(false);
        // The spring rope draws two lines for each started 40 units of length. A length of 100
        // gives ceil(2.5) = 3, so 6 lines.
        assertEquals((int) Math.ceil(spring.view.ropeLength / 40.0F) * 2, ropeLines(spring));
    }
}
