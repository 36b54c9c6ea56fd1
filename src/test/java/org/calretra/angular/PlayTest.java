/*
 * Plays the game through Robolectric using screen touches, key codes, simulated accelerometer
 * events and stepped frames, then reads the view's fields and the stored preferences. The view's
 * state goes from 0 on the menu to 2 for a loaded level and 4 in play. Phase 1 waits for the start
 * touch, and phase 0 is the pause screen. The results of play, such as stars and times, are
 * checked in the preferences the activity writes.
 */
package org.calretra.angular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /** A tilt along the screen's x axis of a phone held in landscape (display rotation 1). */
    private static void tilt(Game game, float x) {
        // The sensor is also set on the activity, so the event comes from the sensor the activity
        // holds. At display rotation 1 the screen's x goes in as the negated second value, so -9.8
        // is sent as 9.8.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        game.activity.accelerometer = accelerometer;
        game.activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0.0F, -x, 9.8F}).build());
    }

    @Test
    public void levelPageShowsSixLevelsWithStarsLocksAndPages() {
        Game game = Game.returning(5);
        game.activity.getPrefs().edit().putInt("wavestar4", 2).commit();
        game.touchLevelPage(300, 150); // Main Game
        assertEquals(1, game.view.menuPage);
        for (int i = 0; i < 6; i++) {
            assertNotNull(game.view.levelThumbnails[i]);
        }
        // Stars stored for level 4 appear at index 3 of the page's counts, one slot per level
        // counted from the page's first level.
        assertEquals(2, game.view.pageStarCounts[3]);
        // The row at y 220 holds levels 4 to 6, starting at x 150 with steps of 243. So 636 is
        // level 6 and 393 is level 5.
        game.touch(150 + 2 * 243, 220); // level 6, locked past level 5
        assertEquals(0, game.view.state);
        game.touchLevelPage(780, 50); // next page
        assertEquals(7, game.view.pageFirstLevel);
        game.touchLevelPage(60, 50); // previous page
        assertEquals(1, game.view.pageFirstLevel);
        game.touch(150 + 243, 220); // level 5
        assertEquals(2, game.view.state);
        assertEquals(5, game.view.levelId);
        assertEquals(1, game.view.phase);
    }

    @Test
    public void levelOneIsWonByFallingOntoItsWindow() {
        Game game = new Game();
        game.touch(300, 150); // Main Game: the first launch goes straight to level 1
        assertEquals(1, game.view.phase);
        game.touch(400, 300); // touch to start
        assertEquals(4, game.view.state);
        game.playUntilDone(300);
        assertTrue(game.view.levelDone && game.view.endHandled);
        assertEquals(0, Game.running(game.view.goals));
        SharedPreferences prefs = game.activity.getPrefs();
        assertEquals(3, prefs.getInt("wavestar1", 0));
        assertEquals(2, prefs.getInt("hl", 0));
        // The time is stored in hundredths of a second: 12.34 seconds would be kept as 1234.
        assertEquals(Math.round(game.view.seconds * 100), prefs.getInt("1score0", 0));
        game.touch(780, 300); // next
        game.frames(1);
        assertEquals(2, game.view.levelId);
        assertEquals(2, game.view.state);
    }


    @Test
    public void touchGrabsAWallTiltSteersAndTheCameraFollows() {
        Game game = Game.atLevel(2);
        game.touch(400, 300);
        game.frames(2);
        float top = game.view.cameraBottom;
        tilt(game, -9.8F);
        game.frames(40);
        assertEquals(70.0F, game.view.gravityX, 0.01F);
        assertTrue(game.view.cameraBottom < top);
        Wall wall = game.view.walls[1]; // the ledge on screen above the start
        float x = (wall.xs[0] + wall.xs[1]) / 2, y = wall.ys[0] - 5;
        game.touch((x - game.view.cameraLeft) * game.view.currentZoom, (y - game.view.cameraBottom) * game.view.currentZoom);
        assertTrue(game.view.ropeAttached);
        // The grab point only has to lie within 20 units of the touched spot.
        assertEquals(x, game.view.grabX, 20.0F);
        game.touch(50, 50); // the pull corner
        assertTrue(game.view.pullRequested);
        game.frames(1);
        // The next frame consumes the request and clears the flag.
        assertFalse(game.view.pullRequested);
    }

    @Test
    public void aDeadlyEdgeKillsAndTheLevelRestarts() {
        Game game = Game.atLevel(4);
        game.touch(400, 300);
        tilt(game, -9.8F); // roll right, to the hot right edge
        // The 1000-frame cap keeps the loop finite if the ball never reaches the edge. The
        // assertion that follows then fails instead of hanging.
        for (int i = 0; i < 1000 && !game.view.dying; i++) {
            game.frames(1);
        }
        assertTrue(game.view.dying);
        assertFalse(game.view.levelDone);
        // After 80 frames the same level is loaded again and waits for its start touch.
        game.frames(80);
        assertEquals(2, game.view.state);
        assertEquals(1, game.view.phase);
        assertEquals(4, game.view.levelId);
        assertFalse(game.view.dying);
    }

    @Test
    public void backPausesAndThePauseScreenResumesRestartsAndQuits() {
        Game game = new Game();
        game.touch(300, 150);
        game.touch(400, 300);
        game.frames(5);
        game.key(4); // back
        assertEquals(2, game.view.state);
        assertEquals(0, game.view.phase);
        game.touch(300, 150); // resume
        assertEquals(4, game.view.state);
        // Key code 82, Android's menu key, opens the same pause screen as back.
        game.key(82); // menu
        game.touch(160, 150); // restart
        assertEquals(1, game.view.phase);
        game.touch(400, 300);
        game.key(4);
        game.touch(580, 150); // quit
        assertEquals(0, game.view.state);
    }

    @Test
    public void backOnTheMainMenuAsksTheActivityToExit() {
        Game game = new Game();
        final List<Integer> codes = new ArrayList<>();
        // The view's handler is replaced by one that records arg1 of each message, so the test
        // sees what the view asks of the activity.
        game.view.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                codes.add(message.arg1);
            }
        };
        game.key(4);
        game.idle();
        assertEquals(List.of(3), codes);
    }

    @Test
    public void afterTheLastFreeLevelThePromoOffersBuyAndMenu() {
        Game game = Game.atLevel(20);
        game.touch(400, 300);
        game.playUntilDone(1000);
        game.touch(780, 300); // next
        game.frames(1);
        // After level 20 the next touch leads to state 3, the promo screen, instead of level 21.
        assertEquals(3, game.view.state);
        game.touch(550, 200); // Buy
        Intent market = shadowOf(game.activity).getNextStartedActivity();
        assertEquals("market://details?id=org.calretra.angularfull", market.getDataString());
        game.touch(250, 200); // Menu
        assertEquals(0, game.view.state);
        // Menu returns to the first menu page, not to the level page.
        assertEquals(0, game.view.menuPage);
    }
}
