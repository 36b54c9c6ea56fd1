/*
 * Runs off the UI thread to fetch level text by code from a web service and save it as the next
 * undo file under the external storage editor folder. It then advances the view's undo position.
 * If the user has unsaved edits to a different level, it posts a handler message instead of
 * loading. Any failure is printed and reported as a message.
 */
package org.calretra.angular;

import android.os.Environment;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

final class LevelDownloader implements Runnable
{
    final theview view;
    private final String code;

    LevelDownloader(theview view, String code) {
        this.view = view;
        this.code = code;
    }

    @Override
    public final void run() {

        try {

            // The file takes the undo slot one past the current position; the position itself only
            // moves after the write has finished.
            String fileName = "undo" + (view.undoPosition + 1);
            URL url = new URL("http://levels.example/angularvelocity/fetch.php?k=" + URLEncoder.encode(code));
            URLConnection connection = url.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()), 2048);

            File file = new File(Environment.getExternalStorageDirectory(), "/AngularVelocityEditor");
            // The folders are made parent first because mkdir creates only one level.
            file.mkdir();

            file = new File(Environment.getExternalStorageDirectory(), "/AngularVelocityEditor/TemporaryFiles");
            file.mkdir();
            String path = "AngularVelocityEditor/TemporaryFiles/" + fileName;
            file = new File(Environment.getExternalStorageDirectory(), path);
            file.delete();
            BufferedWriter out = new BufferedWriter(new FileWriter(file));

            String line;
            while ((line = reader.readLine()) != null) {
                out.write(line);
                out.newLine();
            }

            out.flush();
            out.close();
            reader.close();
            view.hasTempFile = true;

            view.undoPosition++;
            view.undoCount = view.undoPosition;
            boolean loadNow = true;
            // Loading is held back only when edits are unsaved and the code differs from the
            // current level; unsaved edits to the same code still load at once.
            if (!view.editsSaved && !code.equals(view.levelCode)) loadNow = false;
            view.downloadedLevelCode = code;
            view.levelFile = path;

            if (loadNow) {
                view.loadDownloadedLevel();
            } else {
                // The message carries arg1 15, so the view's handler can act on it on its own
                // thread.
                Message msg = view.handler.obtainMessage();
                msg.arg1 = 15;
                view.handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            view.showMessage("Could not connect.");
        }
    }

}
