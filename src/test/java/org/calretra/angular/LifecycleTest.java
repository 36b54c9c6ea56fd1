/*
 * Drives the activity through pause, stop, destroy and recreation and checks what survives. A
 * level in play is paused, and its level and state are stored and restored by the next activity,
 * while the render thread and the accelerometer listener stop on pause and come back on resume. It
 * also follows the ad view's enabled flag between menus and play, the hand-off of progress when a
 * typed SEND intent starts the activity, the lock shared by frames and instance saving, and how
 * each display rotation maps the accelerometer axes.
 */
package org.calretra.angular;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import com.admob.android.ads.AdView;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Leaving and coming back, the ad view, and the hand-off to the full version (jobs 11 and 12). */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * Reads the private thread field anew on each call: a Java thread cannot be started twice, so
     * a resume puts a new thread in the field, and an older reference would stay dead.
     */
    private static Thread renderThread(Game game) throws Exception {
        Field field = theview.class.getDeclaredField("gameThread");
        field.setAccessible(true);
        return (Thread) field.get(game.view);
    }

    @Test
    public void leavingALevelAndComingBackResumesIt() throws Exception {
        Game game = Game.atLevel(3);
        game.touch(400, 300);
        game.frames(5);
        // Pausing mid-level moves the view to the paused state, and the render thread has ended by
        // the time pause returns, after the level number, state and custom-levels flag are
        // written.
        game.controller.pause();
        assertEquals(2, game.view.state); // paused
        assertFalse(renderThread(game).isAlive());
        SharedPreferences prefs = game.activity.getPrefs();
        assertEquals(3, prefs.getInt("lastlevel", 0));
        assertEquals(2, prefs.getInt("laststate", 0));
        assertFalse(prefs.getBoolean("oncustomlevels", true));
        game.controller.stop().destroy();

        // A fresh activity reads the same preferences, so it reopens level 3 paused on its intro
        // page rather than at the menu.
        Game back = new Game();
        assertEquals(3, back.view.levelId);
        assertEquals(2, back.view.state);
        assertEquals(1, back.view.phase); // the level's intro page
    }

    @Test
    public void theAdIsOnAtMenusAndOffInPlay() {
        Game game = Game.returning(1);
        AdView ad = game.activity.findViewById(R.id.ad);
        assertTrue(ad.isEnabled() && ad.isClickable());
        game.touchLevelPage(300, 150); // Main Game, tapped beside the ad
        assertEquals(1, game.view.menuPage);
        game.touch(150, 400); // level 1
        game.touch(400, 300); // touch to start
        // Starting play turns the ad off; back (key 4), then the quit spot, returns to the level
        // page with the ad on again.
        assertFalse(ad.isEnabled());
        game.key(4);
        game.touchLevelPage(580, 150); // quit to the level page
        assertTrue(ad.isEnabled());
    }

    @Test
    public void quittingALevelToTheMainMenuTurnsTheAdBackOn() {
        Game game = new Game(); // first launch: Main Game opens level 1 without the level page
        AdView ad = game.activity.findViewById(R.id.ad);
        game.touch(300, 150);
        game.touch(400, 300);
        assertFalse(ad.isEnabled());
        game.key(4);
        game.touch(580, 150); // quit
        assertEquals(0, game.view.state);
        assertTrue(ad.isEnabled());
    }

    /**
     * Opens the game's preferences file straight from the application, so a test can fill or clear
     * it before any activity exists.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("angularprefs", Context.MODE_PRIVATE);
    }

    @Test
    public void aSendIntentHandsTheProgressToTheFullVersion() {
        // Stars for levels 1 to 20 cycle 0, 1, 2, 3, so level 4's entry is 3 and level 5's is 0
        // again.
        SharedPreferences.Editor editor = prefs().edit().putInt("hl", 9).putInt("lastlevelplayed", 7);
        for (int i = 0; i < 20; i++) {
            editor.putInt("wavestar" + (i + 1), i % 4);
        }
        editor.commit();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Only create runs: the activity sees the SEND intent, starts the full version's activity
        // and finishes itself.
        angular activity = Robolectric.buildActivity(angular.class, send).create().get();
        assertTrue(activity.isFinishing());
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.calretra.angularfull", full.getComponent().getPackageName());
        assertEquals("org.calretra.angularfull.angular", full.getComponent().getClassName());
        // The array carries the highest level, then the last level played, then the twenty star
        // counts in level order: index 2 holds level 1's count and index 21 holds level 20's.
        int[] expected = new int[22];
        expected[0] = 9;
        expected[1] = 7;
        for (int i = 0; i < 20; i++) {
            expected[i + 2] = i % 4;
        }
        assertArrayEquals(expected, full.getIntArrayExtra("org.calretra.angular.LEVELDATA"));
    }

    @Test
    public void onlyATypedSendHandsOffAndNothingStoredSendsTheDefaults() {
        // A SEND without a type, and a VIEW with the text type, both leave the activity open and
        // start nothing.
        angular untyped = Robolectric.buildActivity(angular.class, new Intent(Intent.ACTION_SEND)).create().get();
        assertFalse(untyped.isFinishing());
        assertNull(shadowOf(untyped).getNextStartedActivity());
        angular view = Robolectric.buildActivity(angular.class, new Intent(Intent.ACTION_VIEW).setType("text/plain"))
                .create().get();
        assertFalse(view.isFinishing());

        // With the preferences cleared, the hand-off sends highest level 1, last level 1 and zero
        // stars for every level.
        prefs().edit().clear().commit();
        angular send = Robolectric.buildActivity(angular.class, new Intent(Intent.ACTION_SEND).setType("text/plain"))
                .create().get();
        int[] data = shadowOf(send).getNextStartedActivity().getIntArrayExtra("org.calretra.angular.LEVELDATA");
        int[] expected = new int[22];
        expected[0] = 1;
        expected[1] = 1;
        assertArrayEquals(expected, data);
    }

    @Test
    public void pauseStoresTheLevelOnlyInALevelAndResumeRestartsThreadAndSensor() throws Exception {
        Game game = Game.returning(1);
        SensorManager sensors = (SensorManager) game.activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Values seeded before a pause on the main menu are overwritten with 0, so only a pause
        // inside a level leaves a level to restore.
        game.activity.getPrefs().edit().putInt("lastlevel", 5).putInt("laststate", 4).commit();
        game.controller.pause(); // on the main menu
        assertEquals(0, game.activity.getPrefs().getInt("lastlevel", -1));
        assertEquals(0, game.activity.getPrefs().getInt("laststate", -1));

        game.controller.resume();
        assertTrue(renderThread(game).isAlive());
        assertTrue(shadowOf(sensors).hasListener(game.activity));
        game.controller.pause();
        assertFalse(renderThread(game).isAlive());
        assertFalse(shadowOf(sensors).hasListener(game.activity));
    }

    @Test
    public void aRecreatedActivityGoesBackToTheMenu() {
        Game game = Game.atLevel(2);
        game.touch(400, 300);
        Bundle saved = new Bundle();
        // The saved bundle is handed to the new activity's create, yet the view starts at the main
        // menu although a level was in play.
        game.controller.saveInstanceState(saved).pause().stop().destroy();
        ActivityController<angular> again = Robolectric.buildActivity(angular.class).create(saved);
        assertEquals(0, ((theview) again.get().findViewById(R.id.lunar)).state);
    }

    @Test
    public void savingTheInstanceStateWaitsForTheFrameInProgress() throws Exception {
        Game game = new Game();
        // The latch makes sure the helper thread holds the holder lock, as a frame does, before
        // saving begins; the save can only return with frameDone set if it waits for that lock,
        // since the thread sets it just before letting go after 300 ms.
        CountDownLatch drawing = new CountDownLatch(1);
        boolean[] frameDone = {false};
        Thread frame = new Thread(() -> {
            synchronized (game.view.holder) {
                drawing.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                frameDone[0] = true;
            }
        });
        frame.start();
        drawing.await();
        game.controller.saveInstanceState(new Bundle());
        assertTrue(frameDone[0]);
        frame.join();
    }

    /** The tilt the view receives for an accelerometer reading at the given display rotation. */
    private static float tilt(Game game, int rotation, float x, float y, float z) {
        // Sets the activity's accelerometer and rotation fields directly, then delivers one
        // reading through onSensorChanged and reads what reached the view.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        game.activity.accelerometer = accelerometer;
        game.activity.rotation = rotation;
        game.activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {x, y, z}).build());
        return game.view.tiltInput;
    }

    @Test
    public void eachRotationMapsTheAxesAndAZeroReadingIsDropped() {
        Game game = new Game();
        // The reading (3, 4, 12) has length 13, so the tilts are about 13.34 and 17.92 degrees:
        // rotations 0 and 2 use x with opposite signs, and rotations 1 and 3 use y with opposite
        // signs.
        float a = (float) Math.toDegrees(Math.asin(3 / 13.0)); // x = 3 of 13
        float b = (float) Math.toDegrees(Math.asin(4 / 13.0)); // y = 4 of 13
        assertEquals(-a, tilt(game, 0, 3, 4, 12), 0.001F);
        assertEquals(b, tilt(game, 1, 3, 4, 12), 0.001F);
        assertEquals(a, tilt(game, 2, 3, 4, 12), 0.001F);
        assertEquals(-b, tilt(game, 3, 3, 4, 12), 0.001F);
        assertEquals(b, tilt(game, 7, 3, 4, 12), 0.001F); // unknown: as rotation 1
        assertEquals(b, tilt(game, 1, 0, 0, 0), 0.0F); // kept
        // A reading from any other sensor type is ignored, leaving the last tilt in place.
        Sensor other = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        game.activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(other)
                .setValues(new float[] {0, 13, 0}).build());
        assertEquals(b, game.view.tiltInput, 0.0F);
    }
}
