/*
 * A rotated sprite of kind 3 whose update counts timeLeft down by each multiplier in double
 * precision and clears running once it reaches zero or below.
 */
package org.calretra.angular;

final class PreciseTimedSprite extends Sprite implements Updatable
{
    double timeLeft;
    final theview view;

    PreciseTimedSprite(theview view) {
        super(view);
        this.view = view;
        kind = 3;
        drawRotated = true;
    }

    @Override
    public final void update(float timeMultiplier)
    {
        if (running) {
            timeLeft -= timeMultiplier;
            if (timeLeft <= 0.0D) {
                running = false;
            }
        }
    }
}
