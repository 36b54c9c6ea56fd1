/*
 * Dialog button handler that opens a fixed instructions web page in whichever app handles view
 * intents for that address.
 */
package org.calretra.angular;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenInstructionsListener implements DialogInterface.OnClickListener {
    final angular activity;

    OpenInstructionsListener(angular activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // If no installed app can handle ACTION_VIEW for this address, startActivity throws.
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://game-site.example/instructions"));
        activity.startActivity(webIntent);
    }
}
