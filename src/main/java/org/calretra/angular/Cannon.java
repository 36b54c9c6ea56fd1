/*
 * A Wall of kind 5 in mode 0. placeAt sizes its rectangle from the image width and height stored
 * in the view for that kind.
 */
package org.calretra.angular;

final class Cannon extends Wall
{
    float gravityTime;
    final theview view3;

    Cannon(theview view) {
        super(view);
        gravityTime = 10F;
        view3 = view;
        kind = 5;
        mode = 0;
        updateBounceFactor();
        customSize = false;
    }

    public final void placeAt(float x, float y)
    {

        super.setRect(x, y, view3.imageWidths[kind], view3.imageHeights[kind]);
    }
}
