/*
 * Plays levels 1 and 4 through the Game helper and checks the rules kept when a level ends: stars
 * come from the two time limits, are saved per level and are never lowered, a new time shifts into
 * the local best-three table, an earlier level leaves the highest level alone, and a level file's
 * values are read into the view.
 */
package org.calretra.angular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelRulesTest {
    /** Level 1 played from the level page of a returning player. */
    private static Game startLevelOne(int highestLevel) {
        // The tap at (300, 150) opens the level page, (150, 400) picks level 1's slot, and (400,
        // 300) leaves its intro page to start play.
        Game game = Game.returning(highestLevel);
        game.touchLevelPage(300, 150);
        game.touch(150, 400);
        game.touch(400, 300);
        return game;
    }

    @Test
    public void starsFollowTheLevelTimesAndAreNeverLowered() {
        Game game = startLevelOne(1);
        // The limits are set after the level has loaded, so they replace the level file's own
        // values; 300 frames of 20 ms give the run six seconds to finish.
        game.view.twoStarTime = 100; // 2 stars under 100 s
        game.view.threeStarTime = 1; // 3 stars under 1 s: missed
        game.playUntilDone(300);
        assertEquals(2, game.view.starCount);
        assertEquals(2, game.activity.getPrefs().getInt("wavestar1", 0));

        game.touch(70, 300); // restart
        game.touch(400, 300);
        // With both limits at zero no time can beat either, so the run earns one star, yet the two
        // saved stars stay.
        game.view.twoStarTime = 0;
        game.view.threeStarTime = 0;
        game.playUntilDone(300);
        assertEquals(1, game.view.starCount);
        assertEquals(2, game.activity.getPrefs().getInt("wavestar1", 0));
    }

    @Test
    public void aTimeTakesItsPlaceInTheLocalBestThree() {
        Game game = startLevelOne(1);
        // Stored times are hundredths of a second, so the run, between 1 and 2 s, lands between
        // 100 and 200: it takes place 1, and the old place 1 moves down to place 2.
        game.activity.getPrefs().edit().putInt("1score0", 100).putString("1name0", "Ann")
                .putInt("1score1", 200).putString("1name1", "Bob").commit();
        game.activity.getPrefs().edit().putString("lastname", "Cy").commit();
        game.playUntilDone(300);
        SharedPreferences prefs = game.activity.getPrefs();
        int time = Math.round(game.view.seconds * 100);
        assertTrue(time > 100 && time < 200);
        assertEquals("Ann", prefs.getString("1name0", ""));
        assertEquals("Cy", prefs.getString("1name1", ""));
        assertEquals(time, prefs.getInt("1score1", 0));
        assertEquals("Bob", prefs.getString("1name2", ""));
        assertEquals(200, prefs.getInt("1score2", 0));
        assertEquals(99999, prefs.getInt("1score3", 0));
    }

    @Test
    public void finishingAnEarlierLevelLeavesTheHighestLevel() {
        Game game = startLevelOne(5);
        game.playUntilDone(300);
        assertEquals(5, game.activity.getPrefs().getInt("hl", 0));
        assertEquals(5, game.view.highestUnlockedLevel);
    }

    @Test
    public void aLevelFileFillsTheWorld() {
        Game game = Game.atLevel(4);
        theview view = game.view;
        assertEquals("Hot Walls", view.levelTitle);
        assertEquals("Hot walls burn the ball at a touch.", view.hintLine1);
        assertEquals(8, view.twoStarTime);
        assertEquals(5, view.threeStarTime);
        assertEquals(900.0F, view.boundTop, 0.0F);
        assertEquals(2, view.rightEdgeMode); // the right edge is deadly
        assertEquals(2, view.walls[1].mode);
        assertEquals(5, view.walls[1].xs.length);
        assertEquals(280.0F, view.goals[1].posY, 0.0F);
        assertEquals(500.0F, view.ball.posX, 0.0F);
        assertEquals(800.0F, view.ball.posY, 0.0F);
        assertEquals(4, Game.running(view.walls));
    }
}
