/*
 * Dialog button handler that, when pressed, bumps a counter in the game view keyed by a cancel
 * prefix followed by the info line at index 4.
 */
package org.calretra.angular;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {
    final angular activity;

    CancelListener(angular activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.lunarView.incrementCounter("angularCancel" + activity.lunarView.getInfoLines()[4]);
    }
}
