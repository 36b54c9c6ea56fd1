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
            view.answers[0] = levelStars;
            for ( int j=0; j < view.gridValues[0].length; j++) {
                view.gridLabels[0][j] = inGetStars.readLine();
		String scoreEdit = inGetStars.readLine();
		view.gridValues[0][j] = Integer.parseInt(scoreEdit);
            }

            eka = inGetStars.readLine();
            if (!eka.equals("startdaily")) {
                return;
            }

            levelStars = inGetStars.readLine();
            view.answers[1] = levelStars;
            for ( int j=0; j < view.gridValues[1].length; j++) {
                view.gridLabels[1][j] = inGetStars.readLine();
		String scoreEdit = inGetStars.readLine();
		view.gridValues[1][j] = Integer.parseInt(scoreEdit);
            }

            eka = inGetStars.readLine();
            if (!eka.equals("startminute")) {
                return;
            }

            levelStars = inGetStars.readLine();
            view.answers[2] = levelStars;
            for ( int j=0; j < view.gridValues[2].length; j++) {
                view.gridLabels[2][j] = inGetStars.readLine();
		String scoreEdit = inGetStars.readLine();
		view.gridValues[2][j] = Integer.parseInt(scoreEdit);
            }

            eka = inGetStars.readLine();
            if (eka.equals("startavg")) {
                view.playerName = inGetStars.readLine();
                int myCache = Integer.parseInt(inGetStars.readLine());
                view.bestScoreCache = myCache;
                view.hasRecord = true;

                view.infoLine4 = inGetStars.readLine();
                if ( view.infoLine4 == null) return;
                view.levelFilename = inGetStars.readLine();
                view.infoLine0 = inGetStars.readLine();
                view.infoLine1 = inGetStars.readLine();
                view.backupFilename = inGetStars.readLine();
                view.infoLine3 = inGetStars.readLine();

                view.popupPending = true;

            } else {return;}

        }catch (Exception e) {
        }
    }

}
