/*
 * Dialog button handler that stores the typed text as the last name, then switches the game view's
 * online flag on.
 */
package org.calretra.angular;

import android.content.DialogInterface;
import android.widget.EditText;

final class SubmitAndResetListener implements DialogInterface.OnClickListener {
    private final EditText input;
    
    final angular activity;

    SubmitAndResetListener(angular activity, EditText editText) {
        this.activity = activity;
        this.input = editText;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The field is read at click time and passed as entered, even if empty; no trimming
        // happens here.
        String inputText = input.getText().toString();
        activity.lunarView.setLastName(inputText);
        activity.lunarView.setOnline(true);
    }
}
