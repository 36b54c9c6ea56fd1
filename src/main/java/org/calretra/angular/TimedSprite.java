package org.calretra.angular;

final class TimedSprite extends Sprite implements Updatable
{
    float delay;
    float timeLeft;
    final theview view;

    TimedSprite(theview a) {
        super(a);
        delay = 0.1F;
        view = a;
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
