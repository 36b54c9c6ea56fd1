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

            String fname = "undo" + (view.undoPosition + 1);
            String text = "http://levels.example/angularvelocity/fetch.php?k=" + URLEncoder.encode(code);

            URL urlFet = new URL(text);
            URLConnection ycFet = urlFet.openConnection();
            BufferedReader infayFet = new BufferedReader(new InputStreamReader(ycFet.getInputStream()), 2048);
            text = "AngularVelocityEditor/TemporaryFiles/" + fname;

            File sdkUndo0 = new File(Environment.getExternalStorageDirectory(), "/AngularVelocityEditor");
            sdkUndo0.mkdir();

            sdkUndo0 = new File(Environment.getExternalStorageDirectory(), "/AngularVelocityEditor/TemporaryFiles");
            sdkUndo0.mkdir();
            text = "AngularVelocityEditor/TemporaryFiles/" + fname;
            sdkUndo0 = new File(Environment.getExternalStorageDirectory(), text);
            sdkUndo0.delete();
            BufferedWriter out = new BufferedWriter(new FileWriter(sdkUndo0));

            String test;
            while ((test = infayFet.readLine()) != null) {
                out.write(test);
                out.newLine();
            }

            out.flush();
            out.close();
            infayFet.close();
            view.hasTempFile = true;

            view.undoPosition++;
            view.undoCount = view.undoPosition;
            boolean testFlag = true;
            if (!view.editsSaved && !code.equals(view.levelCode)) testFlag = false;
            view.downloadedLevelCode = code;
            view.levelFile = text;

            if (testFlag) {
                view.loadDownloadedLevel();
            } else {
                android.os.Message msg = view.handler.obtainMessage();
                msg.arg1 = 15;
                view.handler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            view.showMessage("Could not connect.");
        }
    }

}
