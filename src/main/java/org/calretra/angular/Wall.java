/*
 * Models a wall that is either a polygon of vertices in xs and ys or a circle of radius around a
 * center, and bounces balls off it. Shapes are built by setRect, setCircle or setRectFromCorners,
 * or by addPoint calls followed by finishShape; setRect, setCircle and finishShape all end in
 * updateBounds. updateBounds recomputes position, bounding box, bounding radius and perimeter, and
 * can turn running off when the area is below 50. collide first skips balls beyond the bounding
 * radius plus 25. An overlapping ball is pushed out along the contact normal and given a rebound
 * scaled by bounciness and bounceFactor. mode selects the bounce factor and extra behavior:
 * cracking and shattering in mode 4 and an extra push in mode 5. view.tempVector serves as shared
 * scratch space throughout.
 */
package org.calretra.angular;

import android.graphics.Rect;
import android.util.FloatMath;

class Wall extends Sprite {
    /**
     * Multiplier on the ball's bounciness in the rebound; updateBounceFactor sets it from mode and
     * subMode, and it drops to 0.1 when the wall shatters.
     */
    float         bounceFactor;
    float         centerX;
    float         centerY;
    /**
     * For circles, the given radius; for polygons, the largest center-to-vertex distance, so a
     * circle of this size around the center encloses every vertex.
     */
    float         radius;
    float         radiusSquared;
    /**
     * Length of the closed outline, including the edge from the last vertex back to the first; 2πr
     * for circles.
     */
    float         perimeter;
    final theview view;
    /**
     * Set by the first mode 4 hit above 200, so the crack sound plays only once; cleared when a
     * new shape starts.
     */
    boolean       cracked = false;
    boolean       isCircle = false;
    /**
     * Vertex coordinates in outline order; a circle keeps a single entry holding its center.
     */
    float[]       xs;
    float[]       ys;
    int           mode;
    int           subMode;
    /**
     * top holds the largest y and bottom the smallest y.
     */
    Rect          bounds;

    /**
     * Starts with four zeroed vertices and both modes at 0 until a builder sets a real shape.
     */
    Wall(theview view) {
        super(view);
        this.view = view;
        customSize = true;
        xs = new float[4];
        ys = new float[4];
        mode = 0;
        subMode = 0;
        bounds = new Rect();
    }

    /**
     * Even-odd ray test: each edge that straddles the horizontal line through my and crosses it to
     * the right of mx flips the result. For example, the square (0,0),(1,0),(1,1),(0,1) tested at
     * (0.5,0.5) crosses only the right edge at x 1, giving true.
     */
    private boolean containsPoint(float mx, float my) {
        boolean oddNodes = false;

        for (int i = 0, j = xs.length - 1; i < xs.length; i++) {
            // The straddle test runs first, so the division only happens when the two ys differ.
            if (ys[i] > my != ys[j] > my && mx < (xs[j] - xs[i]) * (my - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
                oddNodes = !oddNodes;
            }

            j = i;
        }

        return oddNodes;
    }

    /**
     * Uses the middle of the vertex bounding box as the center, not the vertex average; for
     * example, vertices at x 0, 10, 10, 40 give centerX 20.
     */
    final void updateCenter() {
        float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY, minX = Float.POSITIVE_INFINITY;

        for (int i = 0; i < xs.length; i++) {
            maxX = Math.max(maxX, xs[i]);
            minX = Math.min(minX, xs[i]);
            maxY = Math.max(maxY, ys[i]);
            minY = Math.min(minY, ys[i]);
        }

        centerX = (minX + maxX) / 2;
        centerY = (minY + maxY) / 2;
        updateBounds();
    }

    /**
     * Moves the sprite position to the center. For polygons, one pass recomputes the box, the
     * bounding radius and the perimeter. For circles, these are derived from radius, and the
     * center is stored as the only vertex.
     */
    final void updateBounds() {
        float maxDistSquared = 0;
        posX = centerX;
        posY = centerY;

        if (!isCircle) {
            // Seeded with opposite extremes so that the first vertex sets every side.
            bounds.top = Integer.MIN_VALUE;
            bounds.bottom = Integer.MAX_VALUE;
            bounds.left = Integer.MAX_VALUE;
            bounds.right = Integer.MIN_VALUE;
            perimeter = 0;

            for (int i = 0; i < xs.length; i++) {
                float distSquared = theview.distanceSquared(centerX, centerY, xs[i], ys[i]);

                if (distSquared > maxDistSquared)
                    maxDistSquared = distSquared;

                bounds.top = Math.max(bounds.top, (int)ys[i]);
                bounds.right = Math.max(bounds.right, (int)xs[i]);
                bounds.left = Math.min(bounds.left, (int)xs[i]);
                bounds.bottom = Math.min(bounds.bottom, (int)ys[i]);

                // Vertex 0 adds the closing edge from the last vertex, so the sum covers the whole
                // loop; for example, a 10 by 20 rectangle gives 60.
                if (i != 0) {
                    perimeter += theview.distance(xs[i - 1], ys[i - 1], xs[i], ys[i]);
                } else {
                    perimeter += theview.distance(xs[xs.length - 1], ys[ys.length - 1], xs[0], ys[0]);
                }
            }

            radiusSquared = maxDistSquared;
            radius = FloatMath.sqrt(radiusSquared);

            // Outlines with fewer than three vertices skip the size check; the message appears
            // only while backgroundReady is false.
            if (xs.length >= 3)
                if (area() < 50) {
                    running = false;

                    if (!view.backgroundReady) {
                        view.showMessage("Wall is too small; deleted.");
                    }
                }
        } else {
            radiusSquared = radius * radius;
            // The box is padded one unit beyond the radius on each side.
            bounds.top = (int)(centerY + radius + 1);
            bounds.bottom = (int)(centerY - radius - 1);
            bounds.left = (int)(centerX - radius - 1);
            bounds.right = (int)(centerX + radius + 1);
            perimeter = 2 * 3.14159265f * radius;
            xs[0] = centerX;
            ys[0] = centerY;

            // For example, radius 4 gives an area of about 50.3 and stays, while radius 3.9 gives
            // about 47.8 and is switched off.
            if (area() < 50) {
                running = false;
                view.showMessage("Wall is too small");
            }
        }
    }

    /**
     * Shoelace formula over every edge with wraparound, halved and made positive so vertex order
     * doesn't matter; for example, the square (0,0),(10,0),(10,10),(0,10) sums to -200, giving
     * 100.
     */
    private float area() {
        if (!isCircle) {
            float total = 0;

            for (int i = 0, j = xs.length - 1; i < xs.length; i++) {
                total = total + xs[i] * ys[j] - xs[j] * ys[i];
                j = i;
            }

            total /= 2;
            return Math.abs(total);
        } else {
            return 3.14159265f * radius * radius;
        }
    }

    /**
     * Makes the wall a running circle. xs and ys shrink to one slot, which updateBounds fills with
     * the center, and the bounce factor is refreshed from the current mode.
     */
    public final void setCircle(float cx, float cy, float cr) {
        running = true;
        isCircle = true;
        xs = new float[1];
        ys = new float[1];
        cracked = false;
        centerX = cx;
        centerY = cy;
        radius = cr;
        updateBounds();
        updateBounceFactor();
    }

    /**
     * Rejects boxes whose narrower side is under 7, turning running off and leaving the vertices
     * untouched. Otherwise it builds from the corners' midpoint and absolute sizes, so corner
     * order doesn't matter; for example, (10,40),(30,20) gives center (20,30) and a 20 by 20 size.
     */
    public final void setRectFromCorners(float x1, float y1, float x2, float y2) {
        if (Math.min(Math.abs(x1 - x2), Math.abs(y1 - y2)) < 7) {
            view.showMessage("too small, not made");
            running = false;
        } else {
            setRect((x1 + x2) / 2, (y1 + y2) / 2, Math.abs(x1 - x2), Math.abs(y1 - y2));
        }
    }

    /**
     * Coordinates are rounded to whole units first. first starts a fresh one-vertex polygon; later
     * calls append by copying into arrays one longer. The box is grown here only while view.state
     * is 5.
     */
    public final void addPoint(float x, float y, boolean first) {
        x = Math.round(x);
        y = Math.round(y);

        if (first) {
            isCircle = false;
            xs = new float[1];
            ys = new float[1];
            xs[0] = x;
            ys[0] = y;
            cracked = false;

            if (view.state == 5) {
                bounds.right = (int)x;
                bounds.top = (int)y;
                bounds.left = (int)x;
                bounds.bottom = (int)y;
            }
        } else {
            // With 39 vertices one more is added; with 40 the point is dropped and a message is
            // shown.
            if (xs.length < 40) {
                float[] newXs = new float[xs.length + 1];
                float[] newYs = new float[xs.length + 1];

                for (int i = 0; i < xs.length; i++) {
                    newXs[i] = xs[i];
                    newYs[i] = ys[i];
                }

                xs = newXs;
                ys = newYs;
                xs[xs.length - 1] = x;
                ys[xs.length - 1] = y;

                if (view.state == 5) {
                    bounds.right = Math.max(bounds.right, (int)x);
                    bounds.top = Math.max(bounds.top, (int)y);
                    bounds.left = Math.min(bounds.left, (int)x);
                    bounds.bottom = Math.min(bounds.bottom, (int)y);
                }
            } else {
                view.showMessage("max vertices reached");
            }
        }
    }

    /**
     * Edge i runs from vertex i-1 (the last vertex when i is 0) to vertex i. It is checked only
     * against later edges k to k+1 that share no vertex with it. For i 0, last leaves out edge n-2
     * to n-1, which meets the closing edge at the last vertex. Circles count as simple.
     */
    public final boolean isSimple() {
        if (!isCircle) {
            for (int i = 0, j = xs.length - 1; i < xs.length; i++) {
                int last = (i == 0) ? xs.length - 2 : xs.length - 1;

                for (int k = i + 1; k < last; k++) {
                    // non-adjacent edges must not cross
                    if (theview.segmentsIntersect(xs[i], ys[i], xs[j], ys[j], xs[k], ys[k], xs[k + 1], ys[k + 1])) {
                        return false;
                    }
                }

                j = i;
            }
        } else {
            return true;
        }

        return true;
    }

    /**
     * Returns whether the ball touched the wall. Along the way it may move the ball and change its
     * velocity; for the main ball it may also set spin and play sounds.
     */
    public final boolean collide(Ball ball) {
        float reach, alongNormal;
        // The early reject uses the bounding radius plus a fixed margin of 25, so a ball farther
        // out costs no per-edge work.
        reach = radius + 25;

        // distance too big to collide?

        if (theview.distanceSquaredTo(ball, centerX, centerY) > reach * reach)
            return false;

        if (!isCircle) {
            boolean collided = false;

            for (int i = 0; i < xs.length; i++) {
                int i2 = i + 1;

                if (i2 >= xs.length)
                    i2 = 0;

                // i2 wraps to 0 so the closing edge is tested too. tempVector receives the offset
                // from the ball toward the nearest point of that edge.
                theview.closestPointOnSegment(ball.posX, ball.posY, xs[i], ys[i], xs[i2], ys[i2], view.tempVector);
                // alongNormal is how far the ball overlaps the edge: its size minus the distance to the
                // closest point on the segment.
                alongNormal = ball.size - theview.vectorLength(view.tempVector);

                if (alongNormal > 0) {
                    // push the ball back out of the wall along the normal

                    collided = true;
                    // Each overlapping edge pushes and bounces separately, so a ball at a corner
                    // can be handled by two edges in one call.
                    theview.normalize(view.tempVector);
                    ball.posX -= view.tempVector.posX * alongNormal;
                    ball.posY -= view.tempVector.posY * alongNormal;

                    // see how fast the ball is moving in the direction of the
                    // wall normal...
                    // then we will apply a force in that wall normal direction
                    alongNormal = theview.dotProduct(view.tempVector.posX, view.tempVector.posY, ball.velocityX, ball.velocityY);

                    // Only a velocity component toward the wall produces a bounce; a ball already
                    // moving away keeps its velocity.
                    if (alongNormal > 0.0f) {
                        if ((mode == 4) && (ball == view.ball)) {
                            // In mode 4 a hit from the main ball faster than 200 cracks the wall,
                            // with the sound played once; faster than 320 breaks it and drops
                            // bounceFactor to 0.1.
                            if (alongNormal > 200) {
                                if (!cracked)
                                    view.playSound(view.crackSound);

                                cracked = true;
                            }

                            // Tested after the crack check, so a hit above 320 both cracks the
                            // wall (with the sound if it is the first crack) and shatters it.
                            if (alongNormal > 320) {
                                running = false;
                                view.shatterWall(this);
                                bounceFactor = 0.1F;
                            }
                        }

                        // Bump volume ramps linearly between 100 and 200; for example, normal
                        // speed 150 plays at 0.5, and anything from 200 up plays at the default.
                        // Mode 2 walls make no bump sound.
                        if (alongNormal > 100) {
                            if ((ball == view.ball) && (mode != 2)) {
                                if (alongNormal < 200) {
                                    view.playSound(view.bumpSound, (alongNormal - 100) / 100.0f);
                                } else {
                                    view.playSound(view.bumpSound);
                                }
                            }
                        }

                        // always let the ball preserve its momentum in the
                        // direction of the wall...
                        theview.scaleVector(view.tempVector, -alongNormal - alongNormal * ball.bounciness * bounceFactor);
                        // tempVector now holds -(v + v·bounciness·bounceFactor) along the normal.
                        // For example, v 100, bounciness 0.5 and factor 1 give -150, cancelling
                        // the approach and leaving 50 outward.
                        ball.addVelocity(view.tempVector);
                        // After normalizing, the vector points away from the wall, and the spin
                        // and mode 5 steps below use that unit direction.
                        theview.normalize(view.tempVector);

                        if (ball == view.ball) {
                            view.setSpinFromContact(view.tempVector.posX, view.tempVector.posY);

                            // if the ball ended up inside the wall, move it back
                            if (containsCenterPoint(view.ball.posX, view.ball.posY)) {
                                view.ball.posX = view.ballRestoreX;
                                view.ball.posY = view.ballRestoreY;
                            }
                        }

                        if (mode == 5) {
                            // Mode 5 adds 85 units of speed away from the wall. If the total speed
                            // then exceeds 2000, 1.01 times that push is added back the other way,
                            // so the net change is slightly toward the wall.
                            theview.scaleVector(view.tempVector, 85);
                            ball.addVelocity(view.tempVector);

                            if (theview.distance(ball.velocityX, ball.velocityY, 0, 0) > 2000) {
                                view.tempVector.posX *= -1.01;
                                view.tempVector.posY *= -1.01;
                                ball.addVelocity(view.tempVector);
                            }
                        }
                    }
                }
            }

            return collided;
        } else {
            // do circle collision
            alongNormal = radius + ball.size - theview.distance(centerX, centerY, ball.posX, ball.posY);
            // The overlap is radius plus ball size minus center distance; for example, radius 30,
            // size 10 and distance 35 overlap by 5.
            if (alongNormal < 0) {
                return false;
            }

            // The normal points from the ball to the circle's center, so the push below moves the
            // ball straight out.
            view.tempVector.posX = centerX - ball.posX;
            view.tempVector.posY = centerY - ball.posY;
            theview.normalize(view.tempVector);
            ball.posX -= view.tempVector.posX * alongNormal;
            ball.posY -= view.tempVector.posY * alongNormal;
            alongNormal = theview.dotProduct(view.tempVector.posX, view.tempVector.posY, ball.velocityX, ball.velocityY);

            // From here the rebound, sounds, spin and mode handling match the polygon branch, with
            // a single contact per call.
            if (alongNormal > 0.0f) {
                if ((mode == 4) && (ball == view.ball)) {
                    if (alongNormal > 200) {
                        if (!cracked)
                            view.playSound(view.crackSound);

                        cracked = true;
                    }

                    if (alongNormal > 320) {
                        running = false;
                        view.shatterWall(this);
                        bounceFactor = 0.1F;
                    }
                }

                if (alongNormal > 100) {
                    if ((ball == view.ball) && (mode != 2)) {
                        if (alongNormal < 200) {
                            view.playSound(view.bumpSound, (alongNormal - 100) / 100.0f);
                        } else {
                            view.playSound(view.bumpSound);
                        }
                    }
                }

                theview.scaleVector(view.tempVector, -alongNormal - alongNormal * ball.bounciness * bounceFactor);
                ball.addVelocity(view.tempVector);
                theview.normalize(view.tempVector);

                if (ball == view.ball) {
                    view.setSpinFromContact(view.tempVector.posX, view.tempVector.posY);

                    if (containsCenterPoint(view.ball.posX, view.ball.posY)) {
                        view.ball.posX = view.ballRestoreX;
                        view.ball.posY = view.ballRestoreY;
                    }
                }

                if (mode == 5) {
                    theview.scaleVector(view.tempVector, 85);
                    ball.addVelocity(view.tempVector);

                    if (theview.distance(ball.velocityX, ball.velocityY, 0, 0) > 2000) {
                        view.tempVector.posX *= -1.01;
                        view.tempVector.posY *= -1.01;
                        ball.addVelocity(view.tempVector);
                    }
                }

                return true;
            }

            return true;
        }
    }

    /**
     * Call this after the last addPoint. A self-crossing outline turns running off with a message,
     * but the center and bounds are recomputed either way.
     */
    public final void finishShape() {
        if (!isSimple()) {
            running = false;
            view.showMessage("segments can't intersect");
        }

        updateCenter();
    }

    /**
     * Rounds the corners to whole units in the order left-high, right-high, right-low, left-low,
     * while the center keeps the unrounded x and y. For example, x 10.4 with width 5 gives xs of 8
     * and 13.
     */
    public final void setRect(float x, float y, float newWidth, float newHeight) {
        running = true;
        isCircle = false;
        xs = new float[4];
        ys = new float[4];
        xs[0] = Math.round(x - newWidth / 2);
        ys[0] = Math.round(y + newHeight / 2);
        xs[1] = Math.round(x + newWidth / 2);
        ys[1] = Math.round(y + newHeight / 2);
        xs[2] = Math.round(x + newWidth / 2);
        ys[2] = Math.round(y - newHeight / 2);
        xs[3] = Math.round(x - newWidth / 2);
        ys[3] = Math.round(y - newHeight / 2);
        centerX = x;
        centerY = y;
        updateBounds();
    }

    /**
     * First a cheap squared-distance check against the bounding radius, then the even-odd test for
     * polygons; for circles, being inside the radius is enough.
     */
    public final boolean containsCenterPoint(float cx, float cy) {
        float distSquared = theview.distanceSquared(centerX, centerY, cx, cy);

        if (distSquared > radiusSquared)
            return false;

        if (!isCircle) {
            return containsPoint(cx, cy);
        } else {
            return true;
        }
    }

    /**
     * bounceFactor scales the bounciness term of the bounce; mode 5 uses 1/bounciness, so that term
     * equals the normal speed itself.
     */
    public final void updateBounceFactor() {
        // Mode 0 gives full bounce, or half when subMode is 2. Mode 1 gives none and mode 2 half.
        // Modes 3 and 4 give full bounce, and any other mode gives 0.
        if (mode == 0) {
            if (subMode == 2) {
                bounceFactor = 0.5F;
            } else {
                bounceFactor = 1.0F;
            }
        } else if ((mode == 1) || (mode == 2)) {
            bounceFactor = 0.0F;

            if (mode == 2) {
                bounceFactor = 0.5F;
            }
        } else if (mode == 3) {
            bounceFactor = 1.0F;
        } else if (mode == 4) {
            bounceFactor = 1.0F;
        } else if (mode == 5) {
            // Reads the main ball's bounciness at call time, so a later change to it needs another
            // call.
            bounceFactor = 1.0F / view.ball.bounciness;
        } else {
            bounceFactor = 0.0F;
        }
    }

    /**
     * Removes each vertex equal to its next neighbour, wrapping around, and steps i back so the
     * new neighbour is checked too. Two vertices always stay, so the first edge below exists.
     */
    public final void removeDuplicateVertices() {
        if (!isCircle) {
            for (int i = 0; i < xs.length; i++) {
                // For the last vertex, n is 0, so the last vertex is compared with the first.
                int n = (i + 1) % xs.length;

                if ((xs.length > 2) && (xs[i] == xs[n]) && (ys[i] == ys[n])) {
                    float[] newXs = new float[xs.length - 1];
                    float[] newYs = new float[ys.length - 1];

                    for (int j = 0; j < newXs.length; j++) {
                        // The copy skips index n, the second of the equal pair; for example, xs
                        // 1,2,2,3 with i 1 drops index 2, giving 1,2,3.
                        if (j < n) {
                            newXs[j] = xs[j];
                            newYs[j] = ys[j];
                        } else {
                            newXs[j] = xs[j + 1];
                            newYs[j] = ys[j + 1];
                        }
                    }

                    xs = newXs;
                    ys = newYs;
                    i--;
                }
            }

            // reverse the vertex order when a point just beside the first
            // edge lies inside the polygon
            float ang = (float)Math.atan2(ys[1] - ys[0], xs[1] - xs[0]) + 0.07853982F;
            // The probe point lies half the first edge's length out from vertex 0, at 0.0785 rad
            // (4.5°) off the edge direction.
            float len = theview.distance(xs[0], ys[0], xs[1], ys[1]) / 2;

            // The reversed copy keeps the same vertices; only the winding direction and the
            // starting vertex change.
            if (containsPoint(xs[0] + FloatMath.cos(ang) * len, ys[0] + FloatMath.sin(ang) * len)) {
                float[] newXs = new float[xs.length];
                float[] newYs = new float[ys.length];

                for (int i = 0; i < newXs.length; i++) {
                    newXs[i] = xs[newXs.length - 1 - i];
                    newYs[i] = ys[newXs.length - 1 - i];
                }

                xs = newXs;
                ys = newYs;
            }
        }
    }
}
