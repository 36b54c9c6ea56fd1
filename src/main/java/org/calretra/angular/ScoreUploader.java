/*
 * Sends one score to the score service as a GET query. The query holds the encoded name, the score
 * in hundredths, the level, a nonce, the view's device id and three check values supplied by the
 * caller. The reply is closed unread and any failure is swallowed, so the caller gets no feedback.
 */
package org.calretra.angular;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

final class ScoreUploader implements Runnable
{
    private final String name;
    private final int scoreHundredths;
    private final int level;
    private final int nonce;
    private final int checkValueA;
    private final int checkValueB;
    private final int checkValueC;
    final theview view;

    ScoreUploader(theview view, String name, int scoreHundredths, int level, int nonce, int checkValueA, int checkValueB, int checkValueC) {
        this.view = view;
        this.name = name;
        this.scoreHundredths = scoreHundredths;
        this.level = level;
        this.nonce = nonce;
        this.checkValueA = checkValueA;
        this.checkValueB = checkValueB;
        this.checkValueC = checkValueC;
    }


    @Override
    public final void run() {
        try {
            //send high scores
	    String address = "http://www.scores.example/android/ascoreswrite2.php?";
	    String encodedName = URLEncoder.encode(name);
	    // Parameters are appended in a fixed order: nm, gt, lv, ia, ib, ac, bc, cc. Only the name
	    // is URL-encoded; the others are appended in their plain string form.
	    String query = "nm=" + encodedName + "&gt=" + scoreHundredths;
	    query = query + "&lv=" + level;
	    query = query + "&ia=" + nonce;
	    query = query + "&ib=" + view.deviceId;
	    query = query + "&ac=" + checkValueA;
	    query = query + "&bc=" + checkValueB;
	    query = query + "&cc=" + checkValueC;
	    address = address + query;

            URL url = new URL(address);
            URLConnection connection = url.openConnection();
            // Opening the stream sends the request; nothing from the reply is used.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 32);
            reader.close();

        } catch (Exception e) {
        }
    }

}
