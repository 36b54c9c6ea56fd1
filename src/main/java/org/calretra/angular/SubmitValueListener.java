/*
 * Dialog button handler that stores the typed text in the level at the slot index that was fixed
 * when the listener was built.
 */
package org.calretra.angular;

import android.content.DialogInterface;
import android.widget.EditText;

final class SubmitValueListener implements DialogInterface.OnClickListener {
    private final EditText input;
    
    final angular activity;

    private final int slotIndex;

    SubmitValueListener(angular activity, EditText editText, int slotIndex) {
        this.activity = activity;
        input = editText;
        this.slotIndex = slotIndex;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // No parsing or checking happens here; empty text is passed through as it is.
        String inputText = input.getText().toString();
        activity.lunarView.setLevelText(inputText, slotIndex);
    }
}
