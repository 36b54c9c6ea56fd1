/*
 * Dialog button handler whose click does nothing; the activity reference it keeps is never read
 * here.
 */
package org.calretra.angular;

import android.content.DialogInterface;

final class DismissFourthListener implements DialogInterface.OnClickListener {
    final angular activity;

    DismissFourthListener(angular activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
    }
}
