/*
 * Common state for drawable objects: position, velocity, angle, scale, optional custom size, draw
 * offsets, animation frame, a kind index and the owning view.
 */
package org.calretra.angular;

class Sprite
{
    boolean running;
    long nextFrameTime;
    boolean collidable;
    boolean customSize;
    float customWidth;
    float customHeight;
    float drawOffsetY;
    float angle;
    float posX;
    float posY;
    float drawOffsetX;
    float velocityX;
    float velocityY;
    float scale;
    boolean drawRotated;
    int frame;
    int kind;
    final theview owner;

    Sprite(theview view)
    {
        owner = view;
    }

    /**
     * Velocity changes add up; the ViewPoint's posX and posY are used as a vector here, not as a
     * position.
     */
    public final void addVelocity(ViewPoint delta)
    {
        velocityX += delta.posX;
        velocityY += delta.posY;
    }

    boolean drawMirrored;
}
