/*
 * Dialog button handler that asks the game view to load the downloaded level when pressed,
 * ignoring which button fired.
 */
package org.calretra.angular;

import android.content.DialogInterface;

final class FourthActionListener implements DialogInterface.OnClickListener {
    final angular activity;

    FourthActionListener(angular activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.lunarView.loadDownloadedLevel();
    }
}
