/*
 * Dialog button handler that parses the typed text as an integer and sets the time limit at the
 * index fixed at construction.
 */
package org.calretra.angular;

import android.content.DialogInterface;
import android.widget.EditText;

final class SubmitNumberListener implements DialogInterface.OnClickListener {
    /**
     * Selects which time limit the parsed number is written to.
     */
    private final int limitIndex;
    private final EditText input;
    
    final angular activity;

    SubmitNumberListener(angular activity, EditText editText, int limitIndex) {
        this.activity = activity;
        input = editText;
        this.limitIndex = limitIndex;
    }

    public final void onClick(DialogInterface dialog, int which) {
        String inputText = input.getText().toString();

        // Any exception, whether from parsing or from setTimeLimit, shows an error message
        // instead; for example "12a" or an empty field fails to parse.
        try {
            activity.lunarView.setTimeLimit(Integer.parseInt(inputText), limitIndex);
        } catch (Exception e) {
            activity.lunarView.showMessage("Invalid number");
        }
    }
}
