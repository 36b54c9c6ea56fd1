/*
 * Dialog button handler whose click does nothing; the activity reference it keeps is never read
 * here.
 */
package org.calretra.angular;

import android.content.DialogInterface;

final class DismissFifthListener implements DialogInterface.OnClickListener {
    final angular activity;

    DismissFifthListener(angular activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
    }
}
