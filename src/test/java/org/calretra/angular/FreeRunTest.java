package org.calretra.angular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gameserver.GameServer;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Free run, the full version's endless course. Nothing in this build starts it, so the tests
 * call the private startFreeRun as the full version's menu would.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeRunTest {
    private GameServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Any reflection failure, including an exception thrown inside startFreeRun, is rethrown as an
     * AssertionError, so the test fails at this call and no test needs a throws clause for it.
     */
    static void startFreeRun(Game game) {
        try {
            Method start = theview.class.getDeclaredMethod("startFreeRun");
            start.setAccessible(true);
            start.invoke(game.view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Plays on until the run is over or the frames run out. */
    static void playUntilOver(Game game, int maxFrames) {
        // Both flags must be set before the loop stops, so the checks after it see an end that has
        // been handled, not only one that has been reached.
        for (int i = 0; i < maxFrames && !(game.view.levelDone && game.view.endHandled); i++) {
            game.frames(1);
        }
    }

    @Test
    public void theCourseIsBuiltAheadAndTheChasingWallEndsTheRunWithItsBestDistance() {
        Game game = Game.returning(1);
        startFreeRun(game);
        theview view = game.view;
        assertEquals(4, view.state);
        assertTrue(view.freeRunMode);
        assertTrue(view.ropeAttached); // the run starts hanging from the rope
        Wall chaser = view.walls[view.walls.length - 1];
        assertTrue(chaser.running);
        assertEquals(2, chaser.mode); // deadly
        // The terrain is built at least 500 units past the camera's right edge before the first
        // frame runs.
        assertTrue(view.terrainEndX >= view.cameraRight + 500);
        // ground without a gap from behind the start to the last point built, the next piece
        // ending past the view's right edge
        assertEquals(view.lastX, groundEnd(view, -1000.0F), 1.0F);
        // The last point built also lies more than 500 units ahead of the ball.
        assertTrue(view.lastX > view.ball.posX + 500);
        float front = chaser.xs[0];
        game.key(22); // d-pad right: the ball swings forward on its rope
        game.frames(100);
        // In 100 frames of 20 ms, which is 2 s of play, the wall's front must advance by more than
        // 50 units.
        assertTrue(chaser.xs[0] > front + 50);
        assertTrue(view.bestDist > 0);

        playUntilOver(game, 3000); // the wall catches the ball: the run ends after the death
        assertTrue(view.dying && view.finished);
        assertTrue(view.levelDone && view.endHandled);
        int score = game.activity.getPrefs().getInt("0score0", 0); // level 0, the longer the better
        // The stored score is at most ten times the best distance, so a bestDist of 120 allows at
        // most 1200.
        assertTrue(score > 0 && score <= view.bestDist * 10);
        Game.waitFor(() -> server.scores().size() == 1);
        assertEquals(0, server.scores().get(0).level);
        assertEquals(score, server.scores().get(0).time);
        // Another 2 s of frames after the end must not send a second score.
        game.frames(100); // and nothing more is sent
        assertEquals(1, server.scores().size());
    }

    @Test
    public void theResultsPanelsLeftButtonStartsANewRun() {
        Game game = Game.returning(1);
        startFreeRun(game);
        playUntilOver(game, 3000);
        assertTrue(game.view.finished);
        game.touch(70, 300); // restart
        theview view = game.view;
        assertEquals(4, view.state);
        assertFalse(view.levelDone || view.finished || view.dying);
        assertEquals(0.0F, view.freeRunTime, 0.0F);
        // A restart puts the chasing wall back at x = -600 and the ball back at x = 0.
        assertEquals(-600.0F, view.walls[view.walls.length - 1].xs[0], 0.0F);
        assertEquals(0.0F, view.ball.posX, 0.0F);
        game.frames(10);
        assertFalse(view.dying);
    }

    /** Follows the ground pieces (solid down to y = 0) from x and returns where they stop. */
    static float groundEnd(theview view, float x) {
        boolean found = true;
        while (found) {
            found = false;
            for (Wall wall : view.walls) {
                if (wall.running && wall.xs.length == 4 && wall.ys[2] == 0 && wall.ys[3] == 0
                        && Math.abs(wall.xs[0] - x) < 1 && wall.xs[1] > x) {
                    x = wall.xs[1];
                    found = true;
                }
            }
        }
        return x;
    }
}
