package org.calretra.angular;

import android.content.DialogInterface;

final class ThirdActionListener implements DialogInterface.OnClickListener {
    final angular activity;

    ThirdActionListener(angular activity) {
        this.activity = activity;
    }

    /**
     * This button reloads the edits kept in the level's temporary file.
     */
    public final void onClick(DialogInterface dialog, int which) {
        activity.lunarView.restoreTempLevel();
    }
}
