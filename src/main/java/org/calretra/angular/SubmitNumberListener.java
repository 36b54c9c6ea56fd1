package org.calretra.angular;

import android.content.DialogInterface;
import android.widget.EditText;

final class SubmitNumberListener implements DialogInterface.OnClickListener {
    private final int value;
    private final EditText input;
    
    final angular activity;

    SubmitNumberListener(angular activity, EditText et, int value) {
        this.activity = activity;
        input = et;
        this.value = value;
    }

    /**
     * Text that is not an integer, including empty text, shows "Invalid number" and leaves the
     * score unchanged.
     */
    public final void onClick(DialogInterface dialog, int which) {
        String inputText = input.getText().toString();

        try {
            activity.lunarView.setTimeLimit(Integer.parseInt(inputText), value);
        } catch (Exception e) {
            activity.lunarView.showMessage("Invalid number");
        }
    }
}
