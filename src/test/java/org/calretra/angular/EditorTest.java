package org.calretra.angular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The level editor (state 5) of the full version, reached as its device does: the SD card mounted
 * and the gate set by the caller, here through the resume path (custom level N reopened in the
 * editor by a new Game). Touches are in design units; world points are turned into screen points
 * through the editor's camera. Frames are drawn with real graphics: the editor fits its labels to
 * their cells by measuring the text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    /** Custom level n open in the editor, as the full version reopens it after a pause. */
    static Game editor(int n) {
        // The editor reads and writes its levels on the card, so every test starts with it
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Game first = new Game();
        // The first game is torn down before the prefs are written. The second Game then starts
        // from them and resumes custom level n in state 5. commit() writes them before that Game
        // is made.
        first.controller.pause().stop().destroy();
        first.activity.getPrefs().edit().putBoolean("oncustomlevels", true).putInt("lastlevel", n)
                .putInt("laststate", 5).commit();
        return new Game();
    }

    static File card(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static File level(int n) {
        return card("AngularVelocityEditor/custom-level-" + n + ".lvl");
    }

    /** A menu cell: column 0-3 (213 wide), row 0 the tabs, rows of 55 counted down from the top. */
    static void cell(Game game, int col, int row) {
        // Columns are 213 wide and touched at their middle. Rows are 55 high, counted down from y
        // = 480, so y grows upward. For example, cell(2, 1) is (532, 398) and cell(3, 0) is (745,
        // 453).
        game.touch(213 * col + 106, 480 - 55 * row - 27);
    }

    /** A tab (0 Level, 1 Add, 2 Edit, 3 Wall Type), then an entry of it. */
    static void menu(Game game, int tab, int col, int row) {
        // The tab must be touched first to open its menu; the entry cell means nothing until then.
        cell(game, tab, 0);
        cell(game, col, row);
    }

    /** The "Done" cell of a tool. */
    static void done(Game game) {
        // This is the same spot as the Wall Type tab, which it opens when no tool is active.
        cell(game, 3, 0);
    }

    static float screenX(Game game, float worldX) {
        // World to screen: offset from the camera's left edge, scaled by the zoom. At cameraLeft 0
        // and zoom 1.5, world x 100 lands at screen x 150.
        return (worldX - game.view.cameraLeft) * game.view.currentZoom;
    }

    static float screenY(Game game, float worldY) {
        // Measured from the camera's bottom, so world y grows upward like the touch coordinates.
        return (worldY - game.view.cameraBottom) * game.view.currentZoom;
    }

    /** A touch at a world point. */
    static void tap(Game game, float x, float y) {
        // The conversion is done at each call, so a tap after a zoom or pan still hits the same
        // world point.
        game.touch(screenX(game, x), screenY(game, y));
    }

    /** Down at one world point, up at another. */
    static void drag(Game game, float x1, float y1, float x2, float y2) {
        // No move event in between: tools that take two points read them from the down and the up.
        game.touch(MotionEvent.ACTION_DOWN, screenX(game, x1), screenY(game, y1));
        game.touch(MotionEvent.ACTION_UP, screenX(game, x2), screenY(game, y2));
    }

    /** A swipe in screen units from a free screen spot: down, a move, up. */
    static void swipe(Game game, float dx, float dy) {
        game.touch(MotionEvent.ACTION_DOWN, 300, 250);
        // Tools read the offset from the move. In Edit wall and Move Object a corner or wall moves
        // a fifth of it: (100, 50) becomes (20, 10).
        game.touch(MotionEvent.ACTION_MOVE, 300 + dx, 250 + dy);
        game.touch(MotionEvent.ACTION_UP, 300 + dx, 250 + dy);
    }

    static List<Wall> walls(theview view) {
        List<Wall> list = new ArrayList<>();
        for (Wall wall : view.walls) {
            // The array keeps walls that are no longer running. Order is kept, and it is the
            // front-to-back order that Push back and Pull change.
            if (wall.running) {
                list.add(wall);
            }
        }
        return list;
    }


    static AlertDialog dialogTitled(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The first shown dialog with this title since the last reset. It returns null when
            // there is none, which tests use to prove a dialog never appeared.
            if (dialog instanceof AlertDialog && title.equals(shadowOf((AlertDialog) dialog).getTitle().toString())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static void answer(Game game, AlertDialog dialog, String text, int button) {
        // Null is for dialogs with no text field, such as Exit. Otherwise the dialog's view is
        // taken to be an EditText.
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(button).performClick();
        game.idle();
    }

    // ---- the job: a level made from an empty slot, saved, reloaded and played ----

    @Test
    public void aLevelBuiltInAnEmptySlotIsSavedReopenedAndPlayedToTheEnd() throws Exception {
        // Slot 7 has no file yet, so the editor opens on an empty level.
        Game game = editor(7);
        assertEquals(5, game.view.state);
        assertTrue(walls(game.view).isEmpty());
        menu(game, 1, 1, 2); // Add: Rectangle Wall
        drag(game, 100, 0, 500, 60);
        done(game);
        menu(game, 1, 1, 4); // Add: Goal
        drag(game, 250, 200, 250, 150);
        done(game);
        menu(game, 2, 1, 2); // Edit: Place player
        tap(game, 250, 330);
        done(game);
        menu(game, 0, 1, 4); // Level: Save
        assertTrue(level(7).exists());

        // The game is torn down, so everything checked below must come back from the saved file.
        game.controller.pause().stop().destroy();
        Game again = new Game(); // the editor reopens custom level 7 from the card
        assertEquals(5, again.view.state);
        assertEquals(7, again.view.levelId);
        assertEquals(1, walls(again.view).size());
        assertEquals(1, Game.running(again.view.goals));
        assertEquals(330.0F, again.view.ball.posY, 0.0F);
        menu(again, 0, 1, 6); // Level: Save and Play
        assertEquals(2, again.view.state);
        // State 2 waits for a touch; state 4 is play.
        again.touch(400, 300); // touch to start
        assertEquals(4, again.view.state);
        again.playUntilDone(300);
        assertTrue(again.view.levelDone && again.view.endHandled);
        assertEquals(0, Game.running(again.view.goals));
    }

    // ---- the editor's tools, a family a test ----

    @Test
    public void circleRectangleAndPolygonWallsTakeTheChosenWallType() {
        Game game = editor(3);
        // Cell (3, 0) opens the Wall Type grid here, because no tool is active.
        cell(game, 3, 0); // Wall Type: a grid of the kinds
        game.frames(1);
        cell(game, 3, 3); // deadly
        // Cell (3, 3) gives mode 2, and choosing a type leaves no edit mode (-1).
        assertEquals(2, game.view.wallTypeMode);
        assertEquals(-1, game.view.editMode);
        menu(game, 1, 1, 1); // Add: Circle Wall, dragged from the centre to the edge
        // The radius is the drag length: hypot(30, 40) = 50.
        drag(game, 150, 200, 180, 240);
        done(game);
        menu(game, 1, 1, 2); // Add: Rectangle Wall, corner to corner
        drag(game, 300, 100, 400, 160);
        done(game);
        menu(game, 1, 1, 3); // Add: Polygon Wall, a touch a corner
        tap(game, 450, 300);
        tap(game, 550, 300);
        tap(game, 500, 200);
        done(game);
        game.frames(1);
        List<Wall> walls = walls(game.view);
        assertEquals(3, walls.size());
        Wall circle = walls.get(0);
        assertTrue(circle.isCircle);
        assertEquals(150.0F, circle.centerX, 0.01F);
        assertEquals(50.0F, circle.radius, 0.01F);
        Wall rectangle = walls.get(1);
        assertEquals(4, rectangle.xs.length);
        assertEquals(300, rectangle.bounds.left);
        // Bounds are in world units with y up, so the top is the larger y, 160.
        assertEquals(160, rectangle.bounds.top);
        Wall polygon = walls.get(2);
        assertEquals(3, polygon.xs.length);
        assertEquals(550, polygon.bounds.right);
        assertEquals(200, polygon.bounds.bottom);
        for (Wall wall : walls) {
            assertEquals(2, wall.mode);
            assertEquals(0, wall.subMode);
        }
        // Each finished wall is one undo step: three walls, position 3.
        assertEquals(3, game.view.undoPosition);
    }

    @Test
    public void wallsThatAreTooSmallOrCrossThemselvesAreRefused() {
        Game game = editor(3);
        menu(game, 1, 1, 2); // Rectangle Wall, 4 units wide
        // 4 units wide is refused outright, and no wall is kept.
        drag(game, 300, 100, 304, 160);
        assertEquals("too small, not made", game.view.messageLine);
        done(game);
        menu(game, 1, 1, 1); // Circle Wall of radius 3
        drag(game, 300, 100, 303, 100);
        assertEquals("Wall is too small", game.view.messageLine);
        done(game);
        menu(game, 1, 1, 3); // Polygon Wall: a bow tie
        tap(game, 100, 100);
        tap(game, 300, 250);
        tap(game, 300, 100);
        // The wall exists from the third corner on.
        assertEquals(1, walls(game.view).size());
        // The closing edge (300,100)-(100,200) crosses the first edge (100,100)-(300,250). The
        // whole wall goes, not only the last corner.
        tap(game, 100, 200);
        assertEquals("segments can't intersect", game.view.messageLine);
        assertTrue(walls(game.view).isEmpty());
        done(game);
        menu(game, 1, 1, 3); // Polygon Wall: three corners close together
        tap(game, 100, 100);
        tap(game, 105, 100);
        tap(game, 100, 105);
        // Three corners 5 units apart make a wall that is then deleted as too small.
        assertEquals("Wall is too small; deleted.", game.view.messageLine);
        done(game);
        assertTrue(walls(game.view).isEmpty());
    }

    @Test
    public void aPolygonLeftBeforeItsThirdCornerIsDropped() {
        Game game = editor(3);
        menu(game, 1, 1, 3); // Polygon Wall
        done(game); // no corner yet
        assertEquals(0, game.view.tool);
        menu(game, 1, 1, 3);
        tap(game, 100, 100); // one corner
        done(game);
        assertEquals(0, game.view.tool);
        assertTrue(walls(game.view).isEmpty());
        menu(game, 1, 1, 3);
        for (int i = 0; i < 3; i++) {
            // Three corners on one spot make no wall either.
            tap(game, 100, 100); // three corners on one spot
        }
        done(game);
        assertEquals(0, game.view.tool);
        assertTrue(walls(game.view).isEmpty());
    }

    @Test
    public void goalArrowFanAndGravControlArePlacedWithTheirSettings() {
        Game game = editor(3);
        theview view = game.view;
        menu(game, 1, 1, 4); // Goal: from its centre toward its back
        // A goal's angle points from the centre to the second point: straight down is -π/2.
        drag(game, 200, 200, 200, 100);
        done(game);
        assertEquals(1, Game.running(view.goals));
        assertEquals(200.0F, view.goals[0].posY, 0.01F);
        assertEquals(-Math.PI / 2, view.goals[0].angle, 0.01);
        menu(game, 1, 1, 5); // Arrow: from its centre toward its tip
        // An arrow's angle points to its tip: to the right is 0.
        drag(game, 300, 200, 400, 200);
        done(game);
        assertEquals(1, Game.running(view.arrows));
        assertEquals(0.0F, view.arrows[0].angle, 0.01F);

        menu(game, 1, 1, 6); // Fan, its speed first: 500 at the start
        cell(game, 2, 1); // +100
        cell(game, 2, 1);
        cell(game, 2, 2); // -100
        // The fan's angle and length come from the drag: (100,100) to (100,300) is π/2 and 200
        // long. The speed is 500 + 100 + 100 - 100 = 600.
        drag(game, 100, 100, 100, 300); // from the fan to the end of its airstream
        done(game); // the speed is set
        done(game);
        assertEquals(1, Game.running(view.fans));
        Rope fan = view.fans[0];
        assertEquals(600.0F, fan.airSpeed, 0.0F);
        assertEquals(Math.PI / 2, fan.angle, 0.01);
        assertEquals(200.0F, fan.ropeLength, 0.1F);
        menu(game, 2, 2, 4); // Edit: Transform the fan, its speed
        tap(game, 100, 100);
        cell(game, 2, 1); // Change speed
        // A second +100 on the transformed fan gives 700.
        cell(game, 2, 1); // +100
        done(game);
        done(game);
        assertEquals(700.0F, fan.airSpeed, 0.0F);

        menu(game, 1, 1, 7); // Grav control: type and time, then a touch places it
        cell(game, 2, 1); // Zero G -> Negative G
        cell(game, 3, 2); // +10
        cell(game, 2, 3); // -1
        // Until the first Done the touch only configures, so nothing is placed.
        tap(game, 500, 100); // not yet configured: nothing placed
        assertEquals(0, Game.running(view.reverseGravityControls));
        done(game);
        tap(game, 500, 100);
        done(game);
        assertEquals(0, Game.running(view.zeroGravityControls));
        assertEquals(1, Game.running(view.reverseGravityControls));
        // The type starts at Zero G and the time at 5 s: 5 + 10 - 1 = 14.
        assertEquals(14.0F, view.reverseGravityControls[0].gravityTime, 0.0F);
        assertEquals(500.0F, view.reverseGravityControls[0].posX, 0.01F);
        assertEquals(100.0F, view.reverseGravityControls[0].posY, 0.01F);
        game.frames(1);
    }

    @Test
    public void editWallMovesAddsDeletesChangesAndAlignsVertices() {
        Game game = editor(3);
        menu(game, 1, 1, 2); // a rectangle: (100,200) (300,200) (300,100) (100,100)
        drag(game, 100, 100, 300, 200);
        done(game);
        Wall wall = walls(game.view).get(0);
        menu(game, 2, 2, 2); // Edit: Edit wall
        tap(game, 200, 150); // the wall
        // A touch near a corner selects it. Corners run (100,200), (300,200), (300,100),
        // (100,100), so this is index 1.
        tap(game, 298, 197); // its corner at (300,200)
        assertEquals(1, game.view.selectedIndex);
        swipe(game, 100, 50); // a drag moves the corner by a fifth of it
        assertEquals(320.0F, wall.xs[1], 0.0F);
        assertEquals(210.0F, wall.ys[1], 0.0F);
        // The neighbours' y are 200 and 100; 200 is nearer to 210.
        cell(game, 3, 1); // U/D align: to the nearer neighbour's y
        assertEquals(200.0F, wall.ys[1], 0.0F);
        // The neighbours' x are 100 and 300; 300 is nearer to 320.
        cell(game, 3, 2); // L/R align
        assertEquals(300.0F, wall.xs[1], 0.0F);
        // This moves the corner by (-300, -30) to (0, 170). The edge to (300,100) then crosses the
        // left side, so the corner goes back.
        swipe(game, -1500, -150); // a move that makes two edges cross is undone
        assertEquals("segments can't intersect", game.view.messageLine);
        assertEquals(300.0F, wall.xs[1], 0.0F);

        // The new corner goes in after the selected one at index 2 and becomes the selection. The
        // list grows to five.
        cell(game, 1, 1); // Add new vertex: after the selected one
        tap(game, 350, 150);
        assertEquals(5, wall.xs.length);
        assertEquals(350.0F, wall.xs[2], 0.0F);
        assertEquals(2, game.view.selectedIndex);
        cell(game, 2, 1); // Change vertex
        // The nearest corner to the touch, (100,100), is now at index 4.
        tap(game, 102, 102);
        assertEquals(4, game.view.selectedIndex);
        cell(game, 0, 1); // Delete vertex
        // Two deletions take five corners down to three.
        cell(game, 0, 1);
        assertEquals(3, wall.xs.length);
        cell(game, 0, 1); // a wall keeps three
        assertEquals("Walls need at least 3 vertices", game.view.messageLine);
        assertEquals(3, wall.xs.length);
        game.frames(1);
        done(game);
    }

    @Test
    public void moveCopyAndTransformChangeTheChosenWall() {
        Game game = editor(3);
        menu(game, 1, 1, 3); // a triangle (100,200) (300,100) (100,100)
        tap(game, 100, 200);
        tap(game, 300, 100);
        tap(game, 100, 100);
        done(game);
        Wall wall = walls(game.view).get(0);
        menu(game, 2, 2, 1); // Edit: Move Object
        tap(game, 130, 130);
        // A swipe of 100 moves the wall 20 to the right.
        swipe(game, 100, 0);
        done(game);
        assertEquals(points(120, 200, 320, 100, 120, 100), points(wall));

        menu(game, 2, 2, 3); // Copy wall: beside the original
        tap(game, 130, 130);
        done(game);
        assertEquals(2, walls(game.view).size());
        // A copy is placed 20 right and 20 down of the original.
        assertEquals(points(140, 180, 340, 80, 140, 80), points(walls(game.view).get(1)));
        menu(game, 2, 1, 4); // Delete the copy
        // This point lies in the copy only.
        tap(game, 330, 85);
        done(game);

        menu(game, 2, 2, 4); // Transform
        tap(game, 130, 130);
        // Flips mirror about the centre (220,150): up/down maps y to 300 - y, and L/R maps x to
        // 440 - x.
        cell(game, 2, 1); // Flip up/down, about the centre (220,150)
        assertEquals(points(120, 100, 320, 200, 120, 200), points(wall));
        cell(game, 3, 1); // Flip L/R
        assertEquals(points(320, 100, 120, 200, 320, 200), points(wall));
        cell(game, 3, 3); // Move
        swipe(game, 0, -100);
        assertEquals(points(320, 80, 120, 180, 320, 180), points(wall));
        done(game); // back to the choice
        // Done inside a transform returns to the choice of transform, not out of the tool.
        assertEquals(0, game.view.toolStep);
        float radius = wall.radius;
        cell(game, 3, 2); // Scale: +20 steps of half a percent
        // A swipe of 100 is 20 steps, so the scale is 1 + 20 × 0.005 = 1.1.
        swipe(game, 0, 100);
        assertEquals(radius * 1.1F, wall.radius, 0.5F);
        done(game);
        float cx = wall.centerX, cy = wall.centerY, x0 = wall.xs[0] - cx, y0 = wall.ys[0] - cy;
        cell(game, 2, 2); // Rotate: 0.01 radian a step, about the centre
        // 20 steps of 0.01 radian turn the wall by 0.2. The distance to the centre must stay the
        // same.
        swipe(game, 0, 100);
        double turned = Math.atan2(wall.ys[0] - cy, wall.xs[0] - cx) - Math.atan2(y0, x0);
        assertEquals(0.2, turned, 0.01);
        assertEquals(Math.hypot(x0, y0), Math.hypot(wall.xs[0] - cx, wall.ys[0] - cy), 0.5);
        done(game);
        done(game);
        assertEquals(0, game.view.tool);
    }

    /** A wall's corners as sorted "x,y" text, whatever their order. */
    static List<String> points(Wall wall) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < wall.xs.length; i++) {
            list.add(Math.round(wall.xs[i]) + "," + Math.round(wall.ys[i]));
        }
        // Sorted so that the comparison ignores corner order, which flips and copies may change.
        // Rounding to whole units hides float error.
        java.util.Collections.sort(list);
        return list;
    }

    /**
     * Takes x,y pairs, in any order.
     */
    static List<String> points(int... xy) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            list.add(xy[i] + "," + xy[i + 1]);
        }
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void pushPullSetWallTypeAndDeleteActOnTheTouchedWall() {
        Game game = editor(3);
        menu(game, 1, 1, 2);
        drag(game, 100, 100, 300, 200); // A
        drag(game, 200, 150, 400, 250); // B, in front of A
        done(game);
        theview view = game.view;
        Wall a = view.walls[0], b = view.walls[1];
        menu(game, 2, 2, 5); // Push back: the front wall under the touch goes behind
        // Both walls lie under (250,175). Push back sends the front one, B, to index 0.
        tap(game, 250, 175);
        assertEquals(b, view.walls[0]);
        assertEquals(a, view.walls[1]);
        cell(game, 3, 1); // Pull
        tap(game, 250, 175); // now A is in front: pulled to the very front
        // Pull puts the touched front wall at the last index, the front.
        assertEquals(a, view.walls[view.walls.length - 1]);
        done(game);
        cell(game, 3, 0); // Wall Type: glass
        // Cell (3, 5) of the grid is glass, mode 4. Only A is under (150,120), so B keeps mode 0.
        cell(game, 3, 5);
        menu(game, 2, 2, 6); // Set wall type
        tap(game, 150, 120);
        done(game);
        assertEquals(4, a.mode);
        assertEquals(0, b.mode);
        menu(game, 2, 1, 4); // Delete...
        tap(game, 350, 230);
        done(game);
        // A deleted wall stays in the array and only stops running.
        assertFalse(b.running);
        assertTrue(a.running);
    }

    @Test
    public void playerGrappleAndLevelBoundsAreSetByTouch() {
        Game game = editor(3);
        theview view = game.view;
        menu(game, 1, 1, 2);
        drag(game, 100, 100, 300, 200);
        done(game);
        menu(game, 2, 1, 2); // Place player
        tap(game, 50, 300);
        assertEquals(50.0F, view.ball.posX, 0.01F);
        assertEquals(300.0F, view.ball.posY, 0.01F);
        cell(game, 3, 1); // Place grapple: on a wall
        tap(game, 200, 150);
        assertTrue(view.ropeAttached);
        assertEquals(200.0F, view.grabX, 0.01F);
        // A grapple touch on empty space removes the grapple instead of placing one.
        tap(game, 450, 300); // empty space removes it
        assertFalse(view.ropeAttached);
        done(game);
        menu(game, 2, 1, 3); // Level bounds
        cell(game, 2, 2); // < Left
        // Each side button picks a bound; the next tap sets it, even outside the walls.
        tap(game, -50, 100);
        cell(game, 3, 1); // Right >
        tap(game, 650, 100);
        cell(game, 2, 1); // ^ Top
        tap(game, 100, 380);
        cell(game, 3, 2); // Bottom v
        tap(game, 100, -20);
        done(game);
        assertEquals(-50.0F, view.boundLeft, 0.01F);
        assertEquals(650.0F, view.boundRight, 0.01F);
        assertEquals(380.0F, view.boundTop, 0.01F);
        assertEquals(-20.0F, view.boundBottom, 0.01F);
        game.frames(1);
    }

    @Test
    public void zoomButtonsZoomAboutTheCentreOfTheView() {
        Game game = editor(3);
        theview view = game.view;
        // The view is taken as 854 by 480 design units, so (427, 240) is its centre. This is the
        // world point there.
        float centreX = view.cameraLeft + 427 / view.currentZoom, centreY = view.cameraBottom + 240 / view.currentZoom;
        game.touch(40, 40); // zoom in
        // One zoom-in is ×1.5. Two zoom-outs from there give 1/1.5, shown as 66% because the
        // percent is cut down, not rounded.
        assertEquals(1.5F, view.currentZoom, 0.001F);
        assertEquals("150% zoom", view.messageLine);
        assertEquals(centreX, view.cameraLeft + 427 / view.currentZoom, 0.1F);
        assertEquals(centreY, view.cameraBottom + 240 / view.currentZoom, 0.1F);
        game.touch(115, 40); // zoom out, twice
        game.touch(115, 40);
        assertEquals(1 / 1.5F, view.currentZoom, 0.001F);
        assertEquals("66% zoom", view.messageLine);
        assertEquals(centreX, view.cameraLeft + 427 / view.currentZoom, 0.1F);
        // a wall is drawn to the zoomed scale: a drag of 60 screen units is 90 world units
        menu(game, 1, 1, 1);
        game.touch(MotionEvent.ACTION_DOWN, 400, 250);
        game.touch(MotionEvent.ACTION_UP, 460, 250);
        // At zoom 1/1.5, a drag of 60 screen units is 60 × 1.5 = 90 world units.
        assertEquals(90.0F, walls(view).get(0).radius, 0.1F);
        game.frames(1);
    }

    @Test
    public void aDragWithNoToolPansTheView() {
        Game game = editor(3);
        theview view = game.view;
        float worldX = view.cameraLeft + 400 / view.currentZoom, worldY = view.cameraBottom + 250 / view.currentZoom;
        game.touch(MotionEvent.ACTION_DOWN, 400, 250);
        game.touch(MotionEvent.ACTION_MOVE, 500, 300);
        game.touch(MotionEvent.ACTION_UP, 500, 300);
        // The world point under the down touch ends under the finger after the pan.
        assertEquals(500.0F, screenX(game, worldX), 1.0F); // the point dragged stays under the finger
        assertEquals(300.0F, screenY(game, worldY), 1.0F);
    }

    // ---- undo and redo ----

    @Test
    public void undoAndRedoStepThroughTheEditsAndANewEditDropsTheRedoSteps() {
        Game game = editor(3);
        theview view = game.view;
        // Opening the editor writes step 0 at once, so undo can go back to the starting level.
        assertTrue(card("AngularVelocityEditor/TemporaryFiles/undo0").exists());
        menu(game, 1, 1, 2);
        drag(game, 100, 100, 300, 200);
        done(game);
        menu(game, 1, 1, 1);
        drag(game, 400, 200, 430, 240);
        done(game);
        assertEquals(2, view.undoPosition);
        assertEquals(2, view.undoCount);
        menu(game, 0, 1, 2); // Undo
        assertEquals(1, walls(view).size());
        menu(game, 0, 1, 2);
        assertTrue(walls(view).isEmpty());
        // Undo at step 0 does nothing and leaves the Level menu open, so Redo is the next cell
        // without the tab.
        menu(game, 0, 1, 2); // "Can't Undo": undo stops at the first step, the menu stays open
        assertEquals(0, view.undoPosition);
        cell(game, 1, 3); // Redo
        menu(game, 0, 1, 3);
        assertEquals(2, walls(view).size());
        menu(game, 0, 1, 3); // redo stops at the last step
        assertEquals(2, view.undoPosition);
        assertEquals(2, walls(view).size());
        // This closes the Level menu left open.
        cell(game, 0, 0);

        menu(game, 0, 1, 2); // Undo, then a new edit
        menu(game, 1, 1, 2);
        drag(game, 450, 100, 550, 150);
        done(game);
        assertEquals(2, view.undoPosition);
        // A new edit after an undo drops the later steps: the count falls back to the position.
        assertEquals(2, view.undoCount);
        menu(game, 0, 1, 3); // no redo past the new edit: the circle is gone
        List<Wall> walls = walls(view);
        assertEquals(2, walls.size());
        assertFalse(walls.get(0).isCircle || walls.get(1).isCircle);
    }

    // ---- the Level menu: revert, other levels, background ----

    @Test
    public void revertReloadsTheSavedLevelAndPrevAndNextOpenTheNeighbours() {
        Game game = editor(3);
        theview view = game.view;
        menu(game, 1, 1, 2);
        drag(game, 100, 100, 300, 200);
        done(game);
        menu(game, 0, 1, 4); // Save
        assertEquals("Level saved", view.messageLine);
        menu(game, 1, 1, 1);
        drag(game, 400, 200, 430, 240);
        done(game);
        menu(game, 0, 0, 4); // Revert
        assertEquals("Level reloaded", view.messageLine);
        assertEquals(1, walls(view).size());
        menu(game, 0, 0, 3); // Background
        // Background changes the index but is not saved, as the Prev lvl check shows.
        assertEquals(1, view.backgroundIndex);
        menu(game, 0, 1, 5); // Next lvl
        assertEquals(5, view.state);
        // Next opens level 4, which has no file and so is empty.
        assertEquals(4, view.levelId);
        assertTrue(walls(view).isEmpty());
        menu(game, 0, 0, 5); // Prev lvl
        assertEquals(3, view.levelId);
        assertEquals(1, walls(view).size());
        assertEquals(0, view.backgroundIndex); // the background was never saved
    }

    @Test
    public void saveWithoutTheCardSaysNothingWasSaved() {
        Game game = editor(3);
        menu(game, 1, 1, 2);
        drag(game, 100, 100, 300, 200);
        done(game);
        // The card is removed only after the edits, so only the save meets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        menu(game, 0, 1, 4); // Save
        assertFalse(level(3).exists());
        assertEquals("No SD card was found. Unable to save.", game.view.messageLine);
    }

    // ---- the dialogs ----

    @Test
    public void signTitleHintsAndStarTimeDialogsSetTheLevelInfo() {
        Game game = editor(3);
        theview view = game.view;
        menu(game, 0, 1, 1); // Sign...: dialog 5
        AlertDialog sign = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Type your name", shadowOf(sign).getTitle());
        answer(game, sign, "Ada", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Ada", view.levelAuthor);
        // The author is also kept in the prefs for later levels.
        assertEquals("Ada", game.activity.getPrefs().getString("author", ""));

        menu(game, 0, 0, 1); // Title/Hint...: dialog 6, the title on top of three hint lines
        assertEquals("Type level title", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Title and hint dialogs are all shown at once, the title on top, so each is found by its
        // title. A negative answer leaves its line empty.
        answer(game, dialogTitled("Type level title"), "High Walls", DialogInterface.BUTTON_POSITIVE);
        answer(game, dialogTitled("Type hint text line 1"), "Swing right", DialogInterface.BUTTON_POSITIVE);
        answer(game, dialogTitled("Type hint text line 2"), "ignored", DialogInterface.BUTTON_NEGATIVE);
        answer(game, dialogTitled("Type hint text line 3"), "then up", DialogInterface.BUTTON_POSITIVE);
        assertEquals("High Walls", view.levelTitle);
        assertEquals("Swing right", view.hintLine1);
        assertEquals("", view.hintLine2);
        assertEquals("then up", view.hintLine3);
        assertEquals(1, view.undoPosition); // the new info is an undo step

        // The reset leaves only the two time dialogs in the shown list.
        ShadowDialog.reset();
        int threeStars = view.threeStarTime;
        menu(game, 0, 0, 2); // Times...: dialog 7, the 2-star then the 3-star time
        List<Dialog> times = ShadowDialog.getShownDialogs();
        assertEquals(2, times.size());
        assertEquals("Time limit to earn 2 stars:", shadowOf((AlertDialog) times.get(0)).getMessage());
        answer(game, (AlertDialog) times.get(0), "25", DialogInterface.BUTTON_POSITIVE);
        answer(game, (AlertDialog) times.get(1), "fast", DialogInterface.BUTTON_POSITIVE);
        // Text that is not a number is refused and the 3-star time keeps its old value.
        assertEquals("Invalid number", view.messageLine);
        assertEquals(25, view.twoStarTime);
        assertEquals(threeStars, view.threeStarTime);
    }

    @Test
    public void exitAsksToSaveAndQuitsEitherWay() {
        Game game = editor(3);
        menu(game, 1, 1, 2);
        drag(game, 100, 100, 300, 200);
        done(game);
        menu(game, 0, 0, 6); // Exit: dialog 10
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(exit).getTitle());
        answer(game, exit, null, DialogInterface.BUTTON_NEGATIVE); // Quit without saving
        assertEquals(0, game.view.state);
        assertFalse(level(3).exists());
        // Quitting without saving keeps the edits in the temp file.
        assertTrue(card("AngularVelocityEditor/TemporaryFiles/custom-level-3-temp").exists());

        Game again = editor(3);
        menu(again, 1, 1, 2);
        drag(again, 100, 100, 300, 200);
        done(again);
        menu(again, 0, 0, 6);
        answer(again, ShadowAlertDialog.getLatestAlertDialog(), null, DialogInterface.BUTTON_POSITIVE); // Save and quit
        assertEquals(0, again.view.state);
        assertTrue(level(3).exists());
        // A save removes the temp file.
        assertFalse(card("AngularVelocityEditor/TemporaryFiles/custom-level-3-temp").exists());

        // The reset keeps the earlier Exit dialogs from being found below.
        ShadowDialog.reset();
        Game saved = editor(3);
        menu(saved, 0, 1, 4); // Save, then Exit: nothing to ask
        menu(saved, 0, 0, 6);
        assertNull(dialogTitled("Exit"));
        assertEquals(0, saved.view.state);
    }

    @Test
    public void howtoAndSubmitOpenTheirPages() {
        Game game = editor(3);
        menu(game, 0, 2, 2); // Editor Howto...: code 13
        Intent howto = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, howto.getAction());
        assertEquals("http://levels.example/instructions", howto.getDataString());
        menu(game, 0, 2, 3); // Submit level...
        assertEquals("http://levels.example/instructions#submit",
                shadowOf(game.activity).getNextStartedActivity().getDataString());
    }

    // ---- the level file ----

    @Test
    public void whatSaveWritesTheLevelFileReadsBack() {
        Game game = editor(3);
        theview view = game.view;
        cell(game, 3, 0);
        cell(game, 2, 2); // slippery, the second kind
        menu(game, 1, 1, 3);
        tap(game, 100, 200);
        tap(game, 300, 100);
        tap(game, 100, 100);
        done(game);
        cell(game, 3, 0);
        cell(game, 3, 5); // glass
        menu(game, 1, 1, 1);
        drag(game, 450, 250, 480, 290);
        done(game);
        menu(game, 1, 1, 4);
        drag(game, 200, 300, 220, 300);
        done(game);
        menu(game, 1, 1, 5);
        drag(game, 400, 100, 400, 150);
        done(game);
        menu(game, 1, 1, 6);
        drag(game, 550, 50, 650, 50);
        done(game);
        done(game);
        menu(game, 1, 1, 7); // a zero-G control of 5 s
        done(game);
        tap(game, 600, 300);
        done(game);
        menu(game, 2, 1, 2);
        tap(game, 50, 300);
        cell(game, 3, 1);
        tap(game, 150, 120); // grapple
        done(game);
        menu(game, 2, 1, 3);
        cell(game, 3, 1);
        tap(game, 700, 100);
        done(game);
        menu(game, 0, 0, 3); // background
        menu(game, 0, 1, 1);
        answer(game, ShadowAlertDialog.getLatestAlertDialog(), "Ada", DialogInterface.BUTTON_POSITIVE);
        menu(game, 0, 0, 1);
        answer(game, dialogTitled("Type level title"), "Round Trip", DialogInterface.BUTTON_POSITIVE);
        answer(game, dialogTitled("Type hint text line 3"), "last line", DialogInterface.BUTTON_POSITIVE);
        menu(game, 0, 0, 2);
        answer(game, (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1), "4",
                DialogInterface.BUTTON_POSITIVE);
        // Save, then Revert: the level must read back as it was. Floats are compared through
        // describe's rounding.
        String before = describe(view);
        menu(game, 0, 1, 4); // Save
        menu(game, 0, 0, 4); // Revert: everything read back from the file
        assertEquals(before, describe(view));
        assertTrue(before.contains("Round Trip"));
    }

    /** Everything a level file holds, as text. */
    static String describe(theview view) {
        StringBuilder text = new StringBuilder();
        for (Wall wall : walls(view)) {
            text.append("wall ").append(wall.mode).append(' ').append(wall.subMode).append(' ');
            text.append(wall.isCircle ? "circle " + wall.centerX + " " + wall.centerY + " " + wall.radius : points(wall));
            text.append('\n');
        }
        for (Sprite goal : view.goals) {
            // Positions are printed to 0.1 and angles to 0.001, so float noise from the file
            // passes.
            if (goal.running) text.append(String.format("goal %.1f %.1f %.3f%n", goal.posX, goal.posY, goal.angle));
        }
        for (Sprite arrow : view.arrows) {
            if (arrow.running) text.append(String.format("arrow %.1f %.1f %.3f%n", arrow.posX, arrow.posY, arrow.angle));
        }
        for (Cannon control : view.zeroGravityControls) {
            if (control.running) text.append(String.format("zero-g %.1f %.1f %.1f%n", control.posX, control.posY, control.gravityTime));
        }
        for (Cannon control : view.reverseGravityControls) {
            if (control.running) text.append(String.format("negative-g %.1f %.1f %.1f%n", control.posX, control.posY, control.gravityTime));
        }
        for (Rope fan : view.fans) {
            if (fan.running) text.append(String.format("fan %.1f %.1f %.3f %.1f %.1f%n", fan.posX, fan.posY, fan.angle,
                    fan.ropeLength, fan.airSpeed));
        }
        text.append(String.format("player %.1f %.1f grapple %b %.1f %.1f%n", view.ball.posX, view.ball.posY,
                view.ropeAttached, view.grabX, view.grabY));
        text.append(view.boundLeft + " " + view.boundRight + " " + view.boundBottom + " " + view.boundTop + " bg "
                + view.backgroundIndex + "\n");
        text.append(view.levelTitle + "|" + view.hintLine1 + "|" + view.hintLine2 + "|" + view.hintLine3 + "|"
                + view.twoStarTime + "|" + view.threeStarTime + "|" + view.levelAuthor + "|" + view.levelCode);
        return text.toString();
    }

    @Test
    public void deletingAVertexIsAnUndoStep() {
        Game game = editor(3);
        menu(game, 1, 1, 2);
        drag(game, 100, 100, 300, 200);
        done(game);
        menu(game, 2, 2, 2); // Edit wall
        tap(game, 200, 150);
        tap(game, 298, 197);
        cell(game, 0, 1); // Delete vertex
        done(game);
        assertEquals(2, game.view.undoPosition);
        menu(game, 0, 1, 2); // Undo, Redo
        menu(game, 0, 1, 3);
        assertEquals(3, walls(game.view).get(0).xs.length);
    }

    // ---- the custom level page (job 13) ----

    /** A level file as the editor saves it: a circle wall, the player, the title. */
    static void writeLevel(int n, String title) throws Exception {
        File file = level(n);
        file.getParentFile().mkdirs();
        new File(file.getParentFile(), "TemporaryFiles").mkdirs();
        // The circle's radius is 40 + n, so each slot is told apart: level 6 has 46.
        Files.writeString(file.toPath(), "w\nv\n\nc\n0\n0\n300.0\n200.0\n" + (40 + n) + ".0\np\n200.0\n400.0\ne\n0\n\n0\n"
                + "0.0\n1000.0\n0.0\n600.0\n0\n0\n0\n0\n" + title + "\nhint\n\n\n20\n10\n0\n0\n0\n0\nauthor\n");
    }

    /** The main menu of a full version's device: the card in, the gate set, the custom page open. */
    static Game customPage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Game game = Game.returning(1);
        game.view.customLevelMode = true;
        // refreshPage is private and is reached by reflection.
        java.lang.reflect.Method refresh = theview.class.getDeclaredMethod("refreshPage", boolean.class);
        refresh.setAccessible(true);
        // This is cleared first so that the wait sees the new page, not the old ready flag.
        game.view.thumbnailsReady = false;
        refresh.invoke(game.view, true);
        Game.waitFor(() -> !game.view.busy && game.view.thumbnailsReady);
        return game;
    }


    @Test
    public void theCustomPageShowsSixLevelsFromTheCardAndAlwaysANextPage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeLevel(6, "Sixth");
        Game game = customPage();
        theview view = game.view;
        assertEquals(0, view.state);
        assertEquals(1, view.menuPage);
        assertEquals(1, view.pageFirstLevel);
        for (Object thumbnail : view.levelThumbnails) {
            assertNotNull(thumbnail);
        }
        assertEquals("Sixth", view.levelTitle); // the last thumbnail was drawn from the card's file
        assertEquals(41.0F + 5, walls(view).get(0).radius, 0.0F);
        for (int page = 0; page < 4; page++) {
            // Pages hold six levels: four steps from level 1 reach 1 + 4 × 6 = 25.
            game.touchLevelPage(780, 50); // next, past the free levels
        }
        assertEquals(25, view.pageFirstLevel);
        game.frames(1);
        game.touchLevelPage(60, 50); // previous
        assertEquals(19, view.pageFirstLevel);
    }

    @Test
    public void swapAndCopyExchangeAndDuplicateLevelFiles() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeLevel(1, "One");
        writeLevel(2, "Two");
        String one = Files.readString(level(1).toPath()), two = Files.readString(level(2).toPath());
        Game game = customPage();
        game.touch(532, 453); // Swap
        assertTrue(game.view.swapMode);
        assertEquals("Touch first level", game.view.messageLine);
        // Level slots 1-3 are at y 400 and x 150, 393, 636; slot 5 is at (393, 220).
        game.touch(150, 400); // level 1
        assertEquals("Touch second level", game.view.messageLine);
        game.touchLevelPage(393, 400); // level 2
        assertEquals("Levels swapped", game.view.messageLine);
        assertEquals(two, Files.readString(level(1).toPath()));
        assertEquals(one, Files.readString(level(2).toPath()));
        assertFalse(game.view.swapMode);

        game.touch(745, 453); // Copy
        assertEquals("Touch level to copy", game.view.messageLine);
        game.touch(150, 400); // level 1 ...
        game.touchLevelPage(636, 400); // ... onto level 3
        assertEquals("Level copied", game.view.messageLine);
        assertEquals(two, Files.readString(level(3).toPath()));
        assertEquals(two, Files.readString(level(1).toPath()));
        game.touch(745, 453); // Copy from the empty slot 5 onto level 3: level 3 stays
        game.touch(393, 220);
        game.touchLevelPage(636, 400);
        // Copying from an empty slot leaves the target file as it was.
        assertEquals("Nothing to copy", game.view.messageLine);
        assertEquals(two, Files.readString(level(3).toPath()));

        game.touch(532, 453); // Swap, then Swap again: cancelled
        // The same button again cancels the mode.
        game.touch(532, 453);
        assertEquals("Swap cancelled", game.view.messageLine);
        assertFalse(game.view.swapMode);
        game.touch(745, 453);
        game.touch(745, 453);
        assertEquals("Copy cancelled", game.view.messageLine);
        assertEquals(0, game.view.state);
    }

    @Test
    public void aTouchedLevelOpensInTheEditorAndUnsavedEditsAskToBeRestored() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeLevel(2, "Two");
        // The file is aged 10 s so that the temp file written by the quit below is newer. That is
        // when Restore edits is asked.
        level(2).setLastModified(System.currentTimeMillis() - 10000);
        Game game = customPage();
        game.touch(393, 400); // level 2 opens in the editor
        assertEquals(5, game.view.state);
        assertEquals(2, game.view.levelId);
        assertEquals(1, walls(game.view).size());
        assertNull(dialogTitled("Restore edits"));
        menu(game, 1, 1, 2); // an edit, then Exit and Quit without saving
        drag(game, 100, 260, 300, 320); // on screen
        done(game);
        menu(game, 0, 0, 6);
        // This is cleared before the answer so that the wait below waits for the refreshed page.
        game.view.thumbnailsReady = false;
        answer(game, dialogTitled("Exit"), null, DialogInterface.BUTTON_NEGATIVE); // back to the page
        Game.waitFor(() -> !game.view.busy && game.view.thumbnailsReady);
        assertEquals(1, game.view.menuPage);

        game.touch(393, 400); // level 2 again: its temp file is newer
        AlertDialog restore = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restore edits", shadowOf(restore).getTitle());
        assertEquals(1, walls(game.view).size());
        // Continue restores the unsaved wall from the temp file.
        answer(game, restore, null, DialogInterface.BUTTON_POSITIVE); // Continue where I left off
        assertEquals(2, walls(game.view).size());
        assertEquals(5, game.view.state);
    }
}
