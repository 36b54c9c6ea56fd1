/*
 * Dialog button handler that, when pressed, tells the game view to leave its current state,
 * ignoring which button fired.
 */
package org.calretra.angular;

import android.content.DialogInterface;

final class FirstActionListener implements DialogInterface.OnClickListener {
    final angular activity;

    FirstActionListener(angular activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.lunarView.leaveState();
    }
}
