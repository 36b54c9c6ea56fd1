/*
 * Starts the game activity twice. The first launch opens on the main menu with a welcome dialog.
 * The second, seeing the preferences the first one left, opens on the menu with no dialog.
 */
package org.calretra.angular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheMainMenuAndWelcomesOnlyTheFirstLaunch() {
        ActivityController<angular> first = Robolectric.buildActivity(angular.class).setup();
        theview view = (theview) first.get().findViewById(R.id.lunar);
        assertEquals(0, view.state);
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome to Angular Velocity!", shadowOf(welcome).getTitle());
        first.pause().stop().destroy();

        // Clearing the recorded dialogs first keeps the first launch's welcome from spoiling the
        // null check.
        ShadowAlertDialog.reset();
        ActivityController<angular> second = Robolectric.buildActivity(angular.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ((theview) second.get().findViewById(R.id.lunar)).state);
        second.pause();
    }
}
