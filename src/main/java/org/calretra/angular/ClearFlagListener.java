/*
 * Dialog button handler that switches the game view's online flag off when pressed; it touches
 * nothing else.
 */
package org.calretra.angular;

import android.content.DialogInterface;

final class ClearFlagListener implements DialogInterface.OnClickListener {
    final angular activity;

    ClearFlagListener(angular activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        activity.lunarView.setOnline(false);
    }
}
