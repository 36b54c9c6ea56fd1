package org.calretra.angular;

import android.content.DialogInterface;

final class ThirdActionListener implements DialogInterface.OnClickListener {
    final angular activity;

    ThirdActionListener(angular activity) {
        this.activity = activity;
    }

    /**
     * This button saves the level being edited as a custom level.
     */
    public final void onClick(DialogInterface dialog, int which) {
        activity.lunarView.saveCustomLevel();
    }
}
