/*
 * Dialog button handler that records an OK count for the current info entry, then opens the
 * address that entry carries.
 */
package org.calretra.angular;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenSiteListener implements DialogInterface.OnClickListener {
    final angular activity;

    OpenSiteListener(angular activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The info line at index 4 names the counter; the line at index 2 is parsed as the address
        // to view.
        activity.lunarView.incrementCounter("angularOK" + activity.lunarView.getInfoLines()[4]);
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(activity.lunarView.getInfoLines()[2]));
        activity.startActivity(webIntent);
    }
}
