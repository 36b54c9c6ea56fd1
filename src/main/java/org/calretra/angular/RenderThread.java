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
	    Canvas c = null;
	    try {
		c = view.holder.lockCanvas(null); //get the canvas
		//make sure our sizes are right
		if (c == null || view.screenWidth == 1) {
	    	    yield();
	    	}
	    	//draw the frame
 	    	synchronized (view.holder) {
	    	    view.frameTime = System.currentTimeMillis(); //note frame time
		    if ((view.state == 4) || (view.state == 5)) theview.updateFrame(view);
	    	    theview.drawFrame(view, c);
	    	}

	    	long runTime = System.currentTimeMillis() - view.frameTime;
	    	final long targetTime = 15;
	    	if (runTime < targetTime) {
		    sleep(targetTime - runTime);
	    	}
	    	if (view.frameTime == 0) {
		    sleep(40);
	    	}
	    } catch (InterruptedException e) {
	    } finally {
	    	if (c != null) {
		    view.holder.unlockCanvasAndPost(c) ;
	    	}
	    }
	}
    }

}
