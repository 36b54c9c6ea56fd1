package org.calretra.angular;

import android.content.DialogInterface;

final class SecondActionListener implements DialogInterface.OnClickListener {
    final angular activity;

    SecondActionListener(angular activity) {
        this.activity = activity;
    }

    /**
     * This button makes the view save the level and exit it.
     */
    public final void onClick(DialogInterface dialog, int which) {
        activity.lunarView.saveAndExit();
    }
}
