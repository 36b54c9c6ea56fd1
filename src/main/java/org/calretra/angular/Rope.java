/*
 * A sprite laid along a line from a start point. It carries a rotated rectangle, streamArea,
 * covering the line, plus the velocity and lifetime given to particles blown along it. setLine
 * recomputes all of these from the endpoints and air speed, and can snap the direction.
 */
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

    Rope(theview view) {
        super(view);
        airSpeed = 300F;
        ropeWidth = 150F;
        this.view = view;
        drawRotated = true;
        kind = 1;
        streamArea = new Sprite(view);
        streamArea.customSize = true;
        streamArea.drawRotated = true;
        direction = new ViewPoint(view);
    }

    public final void setLine(float startX, float startY, float endX, float endY, float newAirSpeed, boolean snap)
    {
        posX = startX;
        posY = startY;
        view.aimAt(this, endX, endY);
        if(snap) {
            // Snapping rounds to the nearest 15 degrees (0.2617994 radians) and converts back; 0.5
            // rad gives 1.91, rounds to 2, so 30 degrees, 0.5236 rad.
            int degrees = Math.round(angle / 0.2617994F) * 15;
            angle = degrees * 0.017453292F;
        }
        ropeLength = view.distance(startX, startY, endX, endY);
        airSpeed = newAirSpeed;
        streamArea.angle = angle;
        streamArea.customHeight = ropeWidth;
        streamArea.customWidth = ropeLength;
        direction.posX = FloatMath.cos(angle);
        direction.posY = FloatMath.sin(angle);
        // The rectangle is centred halfway along the line, because its width spans the whole rope
        // length.
        streamArea.posX = posX + direction.posX * ropeLength / 2.0F;
        streamArea.posY = posY + direction.posY * ropeLength / 2.0F;
        particleVelX = airSpeed * FloatMath.cos(angle);
        particleVelY = airSpeed * FloatMath.sin(angle);
        // A length of 430 at speed 300 gives 1 second, so particles fade 130 units short of the
        // end.
        this.particleLife = (ropeLength - 130F) / airSpeed;
        emitTimer = 0.0F;
    }
}
