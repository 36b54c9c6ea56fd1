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

    PlayCounter(theview view, String nameOfLevel) {
        this.view = view;
        name = nameOfLevel;
    }


    @Override
    public final void run() {
        try {
            String myAdd5 = "http://www.scores.example/android/increment.php?nm=";
            String encodedName = URLEncoder.encode(name);
            myAdd5 = myAdd5 + encodedName;
            URL urlIncrement = new URL(myAdd5);
            URLConnection ycIncrement = urlIncrement.openConnection();
            BufferedReader infayIncrement = new BufferedReader(new InputStreamReader(ycIncrement.getInputStream()), 32);
            infayIncrement.close();

        } catch (Exception e) {
        }
    }

}
