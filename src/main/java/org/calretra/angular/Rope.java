package org.calretra.angular;

import android.util.FloatMath;

final class Rope extends Sprite
{
    Sprite tip;
    float dirX;
    float dirY;
    float stiffness;
    float swing;
    float tension;
    float ropeWidth;
    ViewPoint direction;
    float ropeLength;
    final theview view;

    Rope(theview a) {
        super(a);
        stiffness = 300F;
        ropeWidth = 150F;
        view = a;
        visible = true;
        kind = 1;
        tip = new Sprite(a);
        tip.anchored = true;
        tip.visible = true;
        direction = new ViewPoint(a);
    }

    public final void setLine(float p1x, float p1y, float p2x, float p2y, float tension, boolean snap)
    {
        posX = p1x;
        posY = p1y;
        view.aimAt(this, p2x, p2y);
        if(snap) {
            int i = Math.round(angle / 0.2617994F) * 15;
            angle = (float)i * 0.017453292F;
        }
        ropeLength = view.distance(p1x, p1y, p2x, p2y);
        stiffness = tension;
        tip.angle = angle;
        tip.width = ropeWidth;
        tip.length = ropeLength;
        direction.posX = FloatMath.cos(angle);
        direction.posY = FloatMath.sin(angle);
        tip.posX = posX + direction.posX * ropeLength / 2.0F;
        tip.posY = posY + direction.posY * ropeLength / 2.0F;
        dirX = stiffness * FloatMath.cos(angle);
        dirY = stiffness * FloatMath.sin(angle);
        this.tension = (ropeLength - 130F) / stiffness;
        swing = 0.0F;
    }
}
