/*
 * A collidable, rotated, custom-sized sprite of kind 9. Its update counts timeLeft down in float
 * and clears running at zero or below.
 */
package org.calretra.angular;

final class TimedSprite extends Sprite implements Updatable
{
    float delay;
    float timeLeft;
    final theview view;

    TimedSprite(theview view) {
        super(view);
        delay = 0.1F;
        this.view = view;
        kind = 9;
        collidable = true;
        drawRotated = true;
        customSize = true;
    }

    @Override
    public final void update(float timeMultiplier)
    {
	if (running) {
	    timeLeft -= timeMultiplier;
	    if (timeLeft <= 0.0F) {
	    	running = false;
	    }
	}
    }
}
