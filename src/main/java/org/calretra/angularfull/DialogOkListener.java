/*
 * Dialog button listener that holds its activity; its click handler has an empty body, so clicks
 * change no state.
 */
package org.calretra.angularfull;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
    final WebviewActivity activity;

    DialogOkListener(WebviewActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
    }
}
