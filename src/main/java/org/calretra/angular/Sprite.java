package org.calretra.angular;

class Sprite
{
    boolean running;
    long startTime;
    boolean collidable;
    boolean anchored;
    float length;
    float width;
    float speed;
    float angle;
    float posX;
    float posY;
    float velX;
    float shiftX;
    float shiftY;
    float scale;
    boolean visible;
    int frame;
    int kind;
    final theview owner;

    Sprite(theview a)
    {
        owner = a;
    }

    public final void move(ViewPoint a)
    {
        shiftX += a.posX;
        shiftY += a.posY;
    }

    boolean active;
}
