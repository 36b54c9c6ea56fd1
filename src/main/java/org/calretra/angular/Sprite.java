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

    Sprite(theview a)
    {
        owner = a;
    }

    public final void addVelocity(ViewPoint a)
    {
        velocityX += a.posX;
        velocityY += a.posY;
    }

    boolean drawMirrored;
}
