package org.calretra.angular;

final class Bomb extends Ball
{
    float thickness;
    boolean fixed;
    float offsetX;
    final theview view2;

    Bomb(theview a) {
        super(a);
        fixed = false;
        offsetX = 0.0F;
        thickness = 0.0F;
        view2 = a;
        kind = 0;
        visible = false;
        scale = 1.0F;
        size = 12F;
    }

    public final void spawnFixed()
    {
        friction = 0.6F;
        speed = 12F;
        angle = 0.0F;
        kind = 0;
        size = 12F;
        thickness = 3F;
        fixed = true;
    }

    public final void spawnRandom()
    {
        friction = 0.4F;
        speed = 0.0F;
        double tmp = Math.random();
        if(tmp < 0.25D) {
            kind = 4;
        } else
        if(tmp < 0.59999999999999998D) {
            kind = 8;
        } else {
            kind = 9;
        }
        fixed = false;
        angle = (float)(Math.random() * 3.1415926535897931D * 2D);
        thickness = 3F;
        size = view2.ballIds[kind] / 2;
    }
}
