/*
 * A Ball with a countdown and an emitting flag, drawn unrotated. spawnEmitting and spawnRandom
 * each reset it for reuse with three units of life. The first makes it kind 0 with emitting on.
 * The second picks a random kind and sizes it from that kind's image width.
 */
package org.calretra.angular;

final class Bomb extends Ball
{
    float lifeLeft;
    boolean emitting;
    float smokeTimer;
    final theview view2;

    Bomb(theview view) {
        super(view);
        emitting = false;
        smokeTimer = 0.0F;
        lifeLeft = 0.0F;
        view2 = view;
        kind = 0;
        drawRotated = false;
        scale = 1.0F;
        size = 12F;
    }

    public final void spawnEmitting()
    {
        bounciness = 0.6F;
        drawOffsetY = 12F;
        angle = 0.0F;
        kind = 0;
        size = 12F;
        lifeLeft = 3F;
        emitting = true;
    }

    public final void spawnRandom()
    {
        bounciness = 0.4F;
        drawOffsetY = 0.0F;
        double roll = Math.random();
        // Roughly a quarter of rolls give kind 4, 35% give kind 8 and the rest give kind 9; a roll
        // of 0.5, for example, picks 8.
        if(roll < 0.25D) {
            kind = 4;
        } else
        if(roll < 0.59999999999999998D) {
            kind = 8;
        } else {
            kind = 9;
        }
        emitting = false;
        angle = (float)(Math.random() * Math.PI * 2D);
        lifeLeft = 3F;
        size = view2.imageWidths[kind] / 2;
    }
}
