package org.calretra.angular;

import android.content.DialogInterface;
import android.widget.EditText;

final class SubmitValueListener implements DialogInterface.OnClickListener {
    private final EditText input;
    
    final angular activity;

    private final int value;

    SubmitValueListener(angular activity, EditText et, int value) {
        this.activity = activity;
        input = et;
        this.value = value;
    }

    /**
     * value, fixed when the listener is built, picks which name slot receives the text.
     */
    public final void onClick(DialogInterface dialog, int which) {
        String inputText = input.getText().toString();
        activity.lunarView.setLevelText(inputText, value);
    }
}
