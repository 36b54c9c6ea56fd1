package org.calretra.angular;

/**
 * A sprite of kind 15 that is drawn rotated from the start.
 */
final class Ball2 extends Sprite {
    final theview view;

    Ball2(theview view) {
        super(view);
        this.view = view;
        kind = 15;
        drawRotated = true;
    }
}
