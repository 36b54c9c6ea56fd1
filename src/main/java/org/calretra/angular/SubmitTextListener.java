package org.calretra.angular;

import android.content.DialogInterface;
import android.widget.EditText;

final class SubmitTextListener implements DialogInterface.OnClickListener {
    private final EditText input;
  
    final angular activity;

    SubmitTextListener(angular activity, EditText editText) {
        this.activity = activity;
        this.input = editText;
    }

    /**
     * Hands the typed text to downloadLevel exactly as entered, with no trimming or validation.
     */
    public final void onClick(DialogInterface dialog, int which) {
        String inputText = input.getText().toString();
        activity.lunarView.downloadLevel(inputText);
    }
}
