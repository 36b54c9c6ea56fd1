// Stand-in for the AdMob ad view: it shows no ads and only keeps the refresh interval it is given.
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    int refreshInterval;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** In the real library: request a fresh ad, refreshing every given number of seconds. */
    public void a(int interval) {
        refreshInterval = interval;
    }
}
