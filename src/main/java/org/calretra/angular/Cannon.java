package org.calretra.angular;

final class Cannon extends Wall
{
    float gravityTime;
    final theview view3;

    Cannon(theview a) {
        super(a);
        gravityTime = 10F;
        view3 = a;
        kind = 5;
        mode = 0;
        updateBounceFactor();
        customSize = false;
    }

    public final void placeAt(float p1x, float p1y)
    {

        super.setRect(p1x, p1y, view3.imageWidths[kind], view3.imageHeights[kind]);
    }
}
