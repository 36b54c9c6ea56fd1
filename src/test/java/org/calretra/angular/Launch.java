package org.calretra.angular;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import gameserver.GameServer;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the game the way a device does: the stand-in of the game's servers, the launcher
 * activity, then the surface callbacks at 854x480, then one frame drawn by the view's own frame
 * code into target/screen.png. Run it with {@code mvn -q test -Dtest=Launch}; it is not one of
 * the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start();
        ActivityController<angular> controller = Robolectric.buildActivity(angular.class).setup();
        theview view = (theview) controller.get().findViewById(R.id.lunar);
        // Every registered callback gets surfaceCreated and then surfaceChanged, in the order the
        // platform delivers them.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 854, 480);
        }
        // A full-size bitmap holds the whole frame. NATIVE graphics mode makes drawFrame produce
        // real pixels in it.
        Bitmap screen = Bitmap.createBitmap(854, 480, Bitmap.Config.ARGB_8888);
        // The holder lock is taken as the render thread takes it around a frame.
        synchronized (view.holder) {
            theview.drawFrame(view, new Canvas(screen));
        }
        // The path is relative to the working directory, which is the project root under Maven.
        // The write fails if target does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("state " + view.state + (view.state == 0 ? " (main menu)" : "")
                + ", frame written to target/screen.png");
        // The server stops last, after the activity has finished its work.
        controller.pause().stop().destroy();
        server.stop();
    }
}
