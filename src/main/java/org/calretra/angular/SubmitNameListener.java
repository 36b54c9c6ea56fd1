/*
 * Dialog button handler that passes the edit field's text, unchanged and possibly empty, to the
 * game view as the author.
 */
package org.calretra.angular;

import android.content.DialogInterface;
import android.widget.EditText;

final class SubmitNameListener implements DialogInterface.OnClickListener {
    private final EditText input;
    
    final angular activity;
    
    SubmitNameListener(angular activity, EditText editText) {
        this.activity = activity;
        this.input = editText;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The field is read when the button is clicked, not when the listener is built.
        String inputText = input.getText().toString();
        activity.lunarView.setAuthor(inputText);
    }
}
