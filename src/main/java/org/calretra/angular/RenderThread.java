/*
 * Loops while the view's threadRunning flag is set: it locks the surface canvas, updates the game
 * only in states 4 and 5, draws, then posts the frame. Updating and drawing happen under a lock on
 * the view's holder, so they never overlap other code that synchronizes on it.
 */
package org.calretra.angular;

import android.graphics.Canvas;

final class RenderThread extends Thread
{
    final theview view;

    RenderThread(theview view) {
        this.view = view;
    }

    @Override
    public final void run() {
	while (view.threadRunning) {
	    Canvas canvas = null;
	    try {
		canvas = view.holder.lockCanvas(null); //get the canvas
		//make sure our sizes are right
		if (canvas == null || view.screenWidth == 1) {
	    	    yield();
	    	}
	    	//draw the frame
 	    	synchronized (view.holder) {
	    	    view.frameTime = System.currentTimeMillis(); //note frame time
		    if ((view.state == 4) || (view.state == 5)) theview.updateFrame(view);
	    	    theview.drawFrame(view, canvas);
	    	}

	    	long runTime = System.currentTimeMillis() - view.frameTime;
	    	final long targetTime = 15;
	    	// Frames are paced to about 15 ms; a frame that took 6 ms sleeps 9 ms more.
	    	if (runTime < targetTime) {
		    sleep(targetTime - runTime);
	    	}
	    	if (view.frameTime == 0) {
		    sleep(40);
	    	}
	    } catch (InterruptedException e) {
	    } finally {
	    	// Unlocking in finally posts the canvas even when a sleep is interrupted.
	    	if (canvas != null) {
		    view.holder.unlockCanvasAndPost(canvas) ;
	    	}
	    }
	}
    }

}
