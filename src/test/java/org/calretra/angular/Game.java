package org.calretra.angular;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: the launcher activity with its view's surface at 854x480, the render thread
 * stopped, and frames run on the test's thread the way RenderThread runs them.
 */
final class Game {
    /**
     * These are set once in the constructor and shared by every helper.
     */
    final ActivityController<angular> controller;
    final angular activity;
    final theview view;
    private long clock;

    Game() {
        // setup() runs the whole create, start and resume sequence, so the render thread is
        // already running when stopRenderThread joins it.
        controller = Robolectric.buildActivity(angular.class).setup();
        activity = controller.get();
        view = (theview) activity.findViewById(R.id.lunar);
        // The thread is stopped before the surface size is set, so from here on only frames()
        // draws.
        stopRenderThread();
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The surface gets the design size, 854x480, so tap points map one-to-one onto the view.
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, 854, 480);
        idle();
    }

    /** A returning player (the first launch is over) whose highest level is the given one. */
    static Game returning(int highestLevel) {
        Game first = new Game();
        // The first activity is destroyed before hl is written, so the second one reads a finished
        // first launch together with the given highest level.
        first.controller.pause().stop().destroy();
        first.activity.getPrefs().edit().putInt("hl", highestLevel).commit();
        return new Game();
    }

    /** From the level page of a returning player: level n's intro page. */
    static Game atLevel(int n) {
        Game game = returning(Math.max(n, 1));
        game.touchLevelPage(300, 150);
        // (n + 5) / 6 is the page of level n, at six levels per page. For n = 8 that is page 2, so
        // the page is turned once.
        for (int page = 1; page < (n + 5) / 6; page++) {
            game.touchLevelPage(780, 50);
        }
        // Slot 1 taps at (393, 400), the top row, and slot 4 taps at (393, 220), because y is
        // measured upward.
        int slot = (n - 1) % 6;
        game.touch(150 + 243 * (slot % 3), slot < 3 ? 400 : 220);
        return game;
    }

    /** The render thread that onResume started; tests step the frames themselves. */
    void stopRenderThread() {
        try {
            // The flag is cleared first so the thread's loop exits. The join then ensures that no
            // frame from that thread overlaps a frame the test steps.
            view.threadRunning = false;
            Field field = theview.class.getDeclaredField("gameThread");
            field.setAccessible(true);
            ((Thread) field.get(view)).join();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** One frame of 20 ms: the simulation step in play and editor, then drawing. */
    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // The clock never falls behind the view's own last frame plus 20 ms. With clock 100
            // and lastFrameTime 500, the next frame is at 520.
            clock = Math.max(clock + 20, view.lastFrameTime + 20);
            // The holder lock is held as the render thread holds it, so saving the instance state
            // still waits for a frame in progress.
            synchronized (view.holder) {
                view.frameTime = clock;
                if (view.state == 4 || view.state == 5) {
                    theview.updateFrame(view);
                }
                // a new bitmap each frame: the test canvas keeps a record of what is drawn on it
                theview.drawFrame(view, new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            }
            idle();
        }
    }

    /** A tap that opens or turns the level page, then the wait for its thumbnails. */
    void touchLevelPage(float x, float y) {
        // The flag is cleared before the tap so the wait cannot pass on the previous page's
        // thumbnails.
        view.thumbnailsReady = false;
        touch(x, y);
        waitFor(() -> !view.busy && view.thumbnailsReady);
    }

    /** Plays on without input until the level is over (results shown) or the time runs out. */
    void playUntilDone(int maxFrames) {
        for (int i = 0; i < maxFrames && !(view.levelDone && view.endHandled); i++) {
            frames(1);
        }
    }

    /** A tap at a design point (854x480, y measured upward), through the activity's window. */
    void touch(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Design y is measured upward and MotionEvent y downward, so y = 400 lands 80 pixels from
        // the top.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 480 - y, 0);
        activity.dispatchTouchEvent(event);
        // The event is only recycled after dispatch has returned.
        event.recycle();
        idle();
    }

    /** A key pressed and let go (4 back, 82 menu, 22 d-pad right), through the activity. */
    void key(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** How many of the sprites are running. */
    static int running(Sprite[] sprites) {
        int count = 0;
        for (Sprite sprite : sprites) {
            count += sprite.running ? 1 : 0;
        }
        return count;
    }

    /** Waits for the game's background threads, running what they post to the activity. */
    static void waitFor(BooleanSupplier condition) {
        try {
            // This tries up to 500 times, 10 ms apart, which is about 5 s. The main looper runs
            // between tries so work posted from background threads can take effect.
            for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // If the condition is still false after the last try, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    /** Runs what the view posted to the activity's handler. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
