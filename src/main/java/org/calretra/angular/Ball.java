package org.calretra.angular;

class Ball extends Sprite
{
    float bounciness;
    float size;
    float spin;
    final theview view;

    Ball(theview a) {
        super(a);
        bounciness = 0.88F;
        size = 25F;
        spin = 0.0F;
        view = a;
        kind = 16;
        drawRotated = true;
        scale = 1.0F;
    }
}
