package org.calretra.angular;

import android.util.FloatMath;

final class Rope extends Sprite
{
    Sprite streamArea;
    float particleVelX;
    float particleVelY;
    float airSpeed;
    float emitTimer;
    float particleLife;
    float ropeWidth;
    ViewPoint direction;
    float ropeLength;
    final theview view;

    Rope(theview a) {
        super(a);
        airSpeed = 300F;
        ropeWidth = 150F;
        view = a;
        drawRotated = true;
        kind = 1;
        streamArea = new Sprite(a);
        streamArea.customSize = true;
        streamArea.drawRotated = true;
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
        airSpeed = tension;
        streamArea.angle = angle;
        streamArea.customHeight = ropeWidth;
        streamArea.customWidth = ropeLength;
        direction.posX = FloatMath.cos(angle);
        direction.posY = FloatMath.sin(angle);
        streamArea.posX = posX + direction.posX * ropeLength / 2.0F;
        streamArea.posY = posY + direction.posY * ropeLength / 2.0F;
        particleVelX = airSpeed * FloatMath.cos(angle);
        particleVelY = airSpeed * FloatMath.sin(angle);
        this.particleLife = (ropeLength - 130F) / airSpeed;
        emitTimer = 0.0F;
    }
}
