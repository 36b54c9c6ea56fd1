package org.calretra.angular;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

final class ScoreLoader implements Runnable
{
    final theview view;

    ScoreLoader(theview view) {
        this.view = view;
    }

    @Override
    public final void run() {
        try {

            String myAdd2 = "http://www.scores.example/android/ascoresread2.php";
            myAdd2 = myAdd2 + "?lv=" + view.levelId;

            URL urlGetStars = new URL(myAdd2);
            URLConnection ycGetStars = (URLConnection) urlGetStars.openConnection();
            BufferedReader inGetStars = new BufferedReader(new InputStreamReader(ycGetStars.getInputStream()), 2048);

            String eka = inGetStars.readLine();
            if (!eka.equals("start")) {
                return;
            }

            String levelStars = inGetStars.readLine();
            view.onlineTitles[0] = levelStars;
            for ( int j=0; j < view.onlineScores[0].length; j++) {
                view.onlineNames[0][j] = inGetStars.readLine();
		String scoreEdit = inGetStars.readLine();
		view.onlineScores[0][j] = Integer.parseInt(scoreEdit);
            }

            eka = inGetStars.readLine();
            if (!eka.equals("startdaily")) {
                return;
            }

            levelStars = inGetStars.readLine();
            view.onlineTitles[1] = levelStars;
            for ( int j=0; j < view.onlineScores[1].length; j++) {
                view.onlineNames[1][j] = inGetStars.readLine();
		String scoreEdit = inGetStars.readLine();
		view.onlineScores[1][j] = Integer.parseInt(scoreEdit);
            }

            eka = inGetStars.readLine();
            if (!eka.equals("startminute")) {
                return;
            }

            levelStars = inGetStars.readLine();
            view.onlineTitles[2] = levelStars;
            for ( int j=0; j < view.onlineScores[2].length; j++) {
                view.onlineNames[2][j] = inGetStars.readLine();
		String scoreEdit = inGetStars.readLine();
		view.onlineScores[2][j] = Integer.parseInt(scoreEdit);
            }

            eka = inGetStars.readLine();
            if (eka.equals("startavg")) {
                view.playerName = inGetStars.readLine();
                int myCache = Integer.parseInt(inGetStars.readLine());
                view.bestScoreCache = myCache;
                view.onlineScoresLoaded = true;

                view.popupId = inGetStars.readLine();
                if ( view.popupId == null) return;
                view.popupMaxVersion = inGetStars.readLine();
                view.popupMessage = inGetStars.readLine();
                view.popupOkLabel = inGetStars.readLine();
                view.popupUrl = inGetStars.readLine();
                view.popupCancelLabel = inGetStars.readLine();

                view.popupPending = true;

            } else {return;}

        }catch (Exception e) {
        }
    }

}
