package org.calretra.angular;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

final class ScoreUploader implements Runnable
{
    private final String name;
    private final int gameType;
    private final int level;
    private final int valueA;
    private final int countA;
    private final int countB;
    private final int countC;
    final theview view;

    ScoreUploader(theview view, String name, int gameType, int level, int value, int countA, int countB, int countC) {
        this.view = view;
        this.name = name;
        this.gameType = gameType;
        this.level = level;
        valueA = value;
        this.countA = countA;
        this.countB = countB;
        this.countC = countC;
    }


    @Override
    public final void run() {
        try {
            //send high scores
	    String myAdd3 = "http://www.scores.example/android/ascoreswrite2.php?";
	    String encodedName = URLEncoder.encode(name);
	    String allbits = "nm=" + encodedName + "&gt=" + gameType;
	    allbits = allbits + "&lv=" + level;
	    allbits = allbits + "&ia=" + valueA;
	    allbits = allbits + "&ib=" + view.deviceId;
	    allbits = allbits + "&ac=" + countA;
	    allbits = allbits + "&bc=" + countB;
	    allbits = allbits + "&cc=" + countC;
	    myAdd3 = myAdd3 + allbits;

            URL urlPutim = new URL(myAdd3);
            URLConnection ycPutim = urlPutim.openConnection();
            BufferedReader infayPut = new BufferedReader(new InputStreamReader(ycPutim.getInputStream()), 32);
            infayPut.close();

        } catch (Exception e) {
        }
    }

}
