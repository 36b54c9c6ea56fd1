/*
 * Makes one GET request that passes the URL-encoded level name to a scores web service, then
 * closes the reply unread. Any exception is swallowed, so a failed request leaves no trace.
 */
package org.calretra.angular;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

final class PlayCounter implements Runnable
{
    private final String name;
    final theview view;

    PlayCounter(theview view, String levelName) {
        this.view = view;
        name = levelName;
    }


    @Override
    public final void run() {
        try {
            String address = "http://www.scores.example/android/increment.php?nm=";
            String encodedName = URLEncoder.encode(name);
            address = address + encodedName;
            URL url = new URL(address);
            URLConnection connection = url.openConnection();
            // Opening the input stream is what sends the request; a small buffer is enough since
            // nothing is read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 32);
            reader.close();

        } catch (Exception e) {
        }
    }

}
