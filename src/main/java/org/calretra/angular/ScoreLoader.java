/*
 * Fetches the online score tables for the view's level and fills the view's title, name and score
 * arrays in place. The reply is read as sections in a fixed order: start, startdaily, startminute,
 * then startavg. Each tag is checked before its data, and a wrong tag ends the read, leaving later
 * arrays as they were. The last section holds the player's name and best score, and may hold a
 * popup. Any exception, such as a missing line or a non-numeric score, is swallowed.
 */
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

            String address = "http://www.scores.example/android/ascoresread2.php";
            address = address + "?lv=" + view.levelId;

            URL url = new URL(address);
            URLConnection connection = url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 2048);

            String sectionTag = reader.readLine();
            if (!sectionTag.equals("start")) {
                return;
            }

            String tableTitle = reader.readLine();
            view.onlineTitles[0] = tableTitle;
            // Each entry is a name line then an integer score line; the count read comes from the
            // length of the view's array, not from the server.
            for ( int j=0; j < view.onlineScores[0].length; j++) {
                view.onlineNames[0][j] = reader.readLine();
		String scoreText = reader.readLine();
		view.onlineScores[0][j] = Integer.parseInt(scoreText);
            }

            sectionTag = reader.readLine();
            if (!sectionTag.equals("startdaily")) {
                return;
            }

            tableTitle = reader.readLine();
            view.onlineTitles[1] = tableTitle;
            for ( int j=0; j < view.onlineScores[1].length; j++) {
                view.onlineNames[1][j] = reader.readLine();
		String scoreText = reader.readLine();
		view.onlineScores[1][j] = Integer.parseInt(scoreText);
            }

            sectionTag = reader.readLine();
            if (!sectionTag.equals("startminute")) {
                return;
            }

            tableTitle = reader.readLine();
            view.onlineTitles[2] = tableTitle;
            for ( int j=0; j < view.onlineScores[2].length; j++) {
                view.onlineNames[2][j] = reader.readLine();
		String scoreText = reader.readLine();
		view.onlineScores[2][j] = Integer.parseInt(scoreText);
            }

            sectionTag = reader.readLine();
            if (sectionTag.equals("startavg")) {
                view.playerName = reader.readLine();
                view.bestScoreCache = Integer.parseInt(reader.readLine());
                // Loaded is set before the popup is read, so a reply without a popup still counts
                // as loaded.
                view.onlineScoresLoaded = true;

                view.popupId = reader.readLine();
                // A missing popup id stops here; otherwise all five popup lines are read before
                // popupPending is raised.
                if ( view.popupId == null) return;
                view.popupMaxVersion = reader.readLine();
                view.popupMessage = reader.readLine();
                view.popupOkLabel = reader.readLine();
                view.popupUrl = reader.readLine();
                view.popupCancelLabel = reader.readLine();

                view.popupPending = true;

            } else {return;}

        }catch (Exception e) {
        }
    }

}
