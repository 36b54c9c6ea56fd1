/*
 * A sprite drawn rotated that carries bounciness, size and spin, starting as kind 16 at full scale
 * with bounciness 0.88.
 */
package org.calretra.angular;

class Ball extends Sprite
{
    float bounciness;
    float size;
    float spin;
    final theview view;

    Ball(theview view) {
        super(view);
        bounciness = 0.88F;
        size = 25F;
        spin = 0.0F;
        this.view = view;
        kind = 16;
        drawRotated = true;
        scale = 1.0F;
    }
}
