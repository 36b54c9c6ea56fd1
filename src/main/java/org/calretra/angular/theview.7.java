package org.calretra.angular;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class theview extends SurfaceView implements SurfaceHolder.Callback
{
    boolean pullRequested;
    boolean canPull;
    float gravityX;
    float ballSpeed;

    /** While positive, gravity is switched off. */
    float zeroGravityTimer;
    /** While positive, gravity is reversed. */
    float reverseGravityTimer;

    float levelTime;
    float finalTime;
    int starCount;

    boolean ropeAttached;
    float anchorX;
    float anchorY;
    float ropeLength;
    float anchorDistance;
    boolean levelActive;

    Ball[] balls;
    Ball ball;
    Bomb[] bombs;
    Sprite[] segments;
    Cannon[] gravityCannons;
    Cannon[] reverseCannons;
    float touchX;
    Canvas canvas;
    float touchY;
    boolean couldGrab;
    float dragOffsetX;
    int colorIndex;
    int twoStarTime;
    int threeStarTime;

    PreciseTimedSprite[] particles;
    Ball2[] targets;
    Rope[] ropes;
    ViewPoint tempVec;

    Wall[] walls;

    float maxX;
    float maxY;
    float angle;
    float heightDelta;
    int baseDist;
    int bestDist;
    float freeRunTime;
    float maxHeight;

    int levelId;
    float endDelay;
    boolean advanceRequested;
    boolean levelDone;
    boolean endHandled;
    boolean finished;
    boolean dying;
    float restartCountdown;
    long frameTime;
    float frameDelta;
    long lastFrameTime;
    int bumpSound;
    int soundGrapple;
    volatile angular activity;
    int state;

    private int freeRunKind;

    private int freeRunVariant;
    private float freeRunX;

    float lastX;
    float lastY;

    boolean customLevel;

    boolean dead;

    boolean downloadRequested;
    boolean busy2;
    boolean fancyRope;
    boolean displayOnline;
    int viewWidth = 480;
    float zoom = 1.0f;
    float zoom2 = zoom;
    float offsetX2 = 0.0f;
    float offsetY = 0.0f;
    float screenWidth = 480.0f;
    float screenHeight = 854.0f;
    int phase = 0;
    int backStack = 0;
    int levelCount = 1;
    boolean freeRunMode = false;
    int lastLevelPlayed = 1;

    float gravity = -200.0f;
    float boundLeft = 0.0f;
    float boundRight = 1000.0f;
    float boundTop = 0.0f;
    float boundBottom = 1000.0f;
    // edge behaviour: 1 stops the ball, 2 kills the player
    int leftEdgeMode = 0;
    int rightEdgeMode = 0;
    int topEdgeMode = 0;
    int bottomEdgeMode = 0;
    boolean popupPending = false;
    String popupId = "";
    String popupMaxVersion = "";
    Wall chaseWall = new Wall(this);
    int frameCounter = 0;
    float spinTimer = 0.0f;
    float spinDirection = 1.0f;
    boolean ropeTaut = true;
    boolean ropeJerked = false;
    volatile Handler handler;
    int[] spriteSizes;

    /** Advances the simulation by the time elapsed since the last frame. */
    static void updateFrame(theview view) {
        // A frame clock that went backwards is skipped without touching lastFrameTime, so the next
        // forward frame measures from the older stamp.
        if (view.lastFrameTime <= view.frameTime) {
            view.frameDelta = (view.frameTime - view.lastFrameTime) / 1000.0F;
            // State 5 freezes the simulation: the delta is zeroed and the clock resynced, so
            // resuming does not produce one huge step.
            if (view.state != 5) {
                // Capping the step at 0.05 s keeps a stalled frame from tunnelling objects or
                // overshooting the rope; a 200 ms hitch is simulated as 50 ms.
                if (view.frameDelta > 0.05F) {
                    view.frameDelta = 0.05F;
                }
                view.levelTime += view.frameDelta;
                if (view.dying) {
                    view.restartCountdown -= view.frameDelta;
                    if (view.restartCountdown < 0.0F) {
                        // In free run a death ends the session and submits the best distance once,
                        // guarded by finished; in normal play the same level is reloaded.
                        if (view.freeRunMode) {
                            view.levelDone = true;
                            view.endHandled = true;
                            view.levelId = 0;
                            if (!view.finished) {
                                // bestDist is stored in tenths of the submitted value, so 12345 is
                                // submitted as 1234.5.
                                view.submitScore(view.bestDist / 10.0F, false);
                                view.finished = true;
                            }
                        } else {
                            view.loadLevel(view.levelId);
                        }
                    }
                }
                if (view.freeRunMode) {
                    view.freeRunTime += view.frameDelta;
                    // the chasing wall speeds up as the run goes on
                    float speed = view.freeRunTime < 30.0F
                            ? 50.0F + view.freeRunTime * 7.0F
                            : 260.0F + (view.freeRunTime - 30.0F) * 12.0F;
                    if (view.chaseWall != null) {
                        float[] xs = view.chaseWall.xs;
                        float x0 = xs[0];
                        xs[0] = speed * view.frameDelta + x0;
                        // The wall's trailing edge sits 9000 units behind its front point, so it
                        // covers everything already passed.
                        view.chaseWall.xs[1] = view.chaseWall.xs[2] = view.chaseWall.xs[0] - 9000.0F;
                        view.chaseWall.ys[2] = 9000.0F;
                        // Once the run is finished the wall is held 100 units left of the camera
                        // so it stays on screen without catching up further.
                        if (view.finished && view.chaseWall.xs[1] > view.offsetX2 - 100.0F) {
                            view.chaseWall.xs[1] = view.chaseWall.xs[2] = view.offsetX2 - 100.0F;
                        }
                        view.chaseWall.rebuild();
                        // Passing behind the wall kills the player only once; the dying flag stops
                        // repeated kills while the restart countdown runs.
                        if (view.ball.posX < view.chaseWall.xs[1] && !view.dying) {
                            view.killPlayer();
                        }
                    }
                    view.generateWorld(false);
                }
                // levelDone splits completion into three frames of work: scoring once, waiting
                // endDelay, then showing the result once guarded by endHandled.
                if (countActive(view.targets) == 0 && view.levelActive) {
                    if (!view.levelDone) {
                        view.levelDone = true;
                        view.endHandled = false;
                        float time = view.levelTime;
                        // Levels above levelCount still complete but record no time, stars or
                        // score.
                        if (view.levelId <= view.levelCount) {
                            // The final time is rounded to hundredths, so 12.3456 becomes 12.35.
                            view.finalTime = Math.round(time * 100.0F) / 100.0F;
                            view.starCount = 1;
                            // Thresholds are checked in order, so a time under threeStarTime gives
                            // 3 stars even though it also passes the two star test.
                            if (time < view.twoStarTime) {
                                view.starCount = 2;
                            }
                            if (time < view.threeStarTime) {
                                view.starCount = 3;
                            }
                            SharedPreferences preferences = view.activity.getPrefs();
                            int savedStars = preferences.getInt("wavestar" + view.levelId, 0);
                            // Stars are only ever raised, never lowered, and custom levels never
                            // write them.
                            if (view.starCount > savedStars && !view.customLevel) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("wavestar" + view.levelId, view.starCount);
                                editor.commit();
                            }
                            view.submitScore(time, true);
                        }
                        view.endDelay = 0.8F;
                    } else if (view.endDelay > 0.0F) {
                        view.endDelay -= view.frameDelta;
                    } else if (!view.endHandled) {
                        view.showLevelComplete();
                        view.endHandled = true;
                        if (!view.customLevel) {
                            view.unlockLevel(view.levelId + 1);
                        }
                        int versionCode;
                        try {
                            versionCode = view.activity.getPackageManager()
                                    .getPackageInfo(view.activity.getPackageName(), 0).versionCode;
                        } catch (Exception e) {
                            view.logMessage("exception");
                            // If the version lookup fails it counts as 0, which still allows the
                            // popup path.
                            versionCode = 0;
                        }
                        // The popup is dropped if already shown for this id, if its maximum
                        // version is not a number, or if the installed version exceeds it.
                        if (view.popupPending && versionCode < 999) {
                            SharedPreferences preferences = view.activity.getPrefs();
                            if (preferences.getBoolean("popup" + view.popupId, false)) {
                                view.popupPending = false;
                            }
                            try {
                                int maxVersion = Integer.parseInt(view.popupMaxVersion);
                                if (view.activity.getPackageManager().getPackageInfo(view.activity.getPackageName(), 0).versionCode
                                        > maxVersion) {
                                    view.popupPending = false;
                                }
                            } catch (Exception e) {
                                view.popupPending = false;
                            }
                            if (view.popupPending) {
                                SharedPreferences.Editor editor = preferences.edit();
                                // The shown flag is saved before the message is sent so the popup
                                // cannot reappear on a later completion.
                                editor.putBoolean("popup" + view.popupId, true);
                                editor.commit();
                                Message message = view.handler.obtainMessage();
                                message.arg1 = 9;
                                view.handler.sendMessage(message);
                            }
                        }
                    }
                    if (view.advanceRequested) {
                        view.advanceLevel();
                    }
                } else {
                    // A request to advance made before the level is cleared is discarded each
                    // frame rather than queued.
                    view.advanceRequested = false;
                }
                // Gravity is rebuilt from the base value every frame; zero gravity is applied
                // first so reversing it still yields 0 when both timers run.
                view.gravity = -200.0F;
                if (view.zeroGravityTimer > 0.0F) {
                    view.gravity = 0.0F;
                    view.zeroGravityTimer -= view.frameDelta;
                    Cannon[] cannons = view.gravityCannons;
                    int length = cannons.length;
                    for (int i = 0; i < length; i++) {
                        cannons[i].frame = 6;
                    }
                } else {
                    Cannon[] cannons = view.gravityCannons;
                    int length = cannons.length;
                    for (int i = 0; i < length; i++) {
                        cannons[i].frame = 5;
                    }
                }
                if (view.reverseGravityTimer > 0.0F) {
                    view.gravity *= -1.0F;
                    view.reverseGravityTimer -= view.frameDelta;
                    Cannon[] cannons = view.reverseCannons;
                    int length = cannons.length;
                    for (int i = 0; i < length; i++) {
                        cannons[i].frame = 12;
                    }
                } else {
                    Cannon[] cannons = view.reverseCannons;
                    int length = cannons.length;
                    for (int i = 0; i < length; i++) {
                        cannons[i].frame = 10;
                    }
                }
                if (view.ropeAttached) {
                    view.ropeTaut = false;
                    // The rope is inelastic: past its length the outward velocity is cancelled
                    // with some rebound, then the position is pulled back onto the circle.
                    float distance = distanceTo(view.ball, view.anchorX, view.anchorY);
                    view.tempVec.x = view.anchorX - view.ball.posX;
                    view.tempVec.y = view.anchorY - view.ball.posY;
                    normalize(view.tempVec);
                    float velX = view.ball.shiftX;
                    float velY = view.ball.shiftY;
                    // velocity component towards the anchor
                    float towardAnchor = velX * view.tempVec.x + velY * view.tempVec.y;
                    // The 4 unit margin marks the rope as taut slightly before it is fully
                    // stretched, so drawing does not flicker at the limit.
                    if (distance > view.ropeLength - 4.0F) {
                        view.ropeTaut = true;
                    }
                    // Only motion away from the anchor is corrected; adding 1.5 times the outward
                    // speed inward leaves a rebound of half that speed.
                    if (distance > view.ropeLength && towardAnchor <= 0.0F) {
                        scale(view.tempVec, -towardAnchor * 1.5F);
                        view.ball.addVelocity(view.tempVec);
                        view.ball.angle = angleTo(view.ball, view.anchorX, view.anchorY);
                        view.ball.spin = 0.0F;
                        // An outward speed over 400 at the moment of catching counts as a jerk.
                        if (towardAnchor < -400.0F) {
                            view.ropeJerked = true;
                        }
                    }
                    // The 0.5 unit tolerance avoids correcting positions on every frame from float
                    // error alone.
                    if (distance > view.ropeLength + 0.5F) {
                        view.tempVec.x = view.anchorX - view.ball.posX;
                        view.tempVec.y = view.anchorY - view.ball.posY;
                        normalize(view.tempVec);
                        scale(view.tempVec, distance - view.ropeLength);
                        view.ball.posX += view.tempVec.x;
                        view.ball.posY += view.tempVec.y;
                        view.ropeTaut = true;
                    }
                    // A pull is allowed only near full extension and while the ball is not already
                    // moving inward faster than 20.
                    view.canPull = distance > view.ropeLength * 0.9F && towardAnchor < 20.0F;
                    if (view.pullRequested) {
                        // The request is consumed even when a pull is not allowed, so a tap does
                        // not fire later on its own.
                        view.pullRequested = false;
                        if (view.canPull) {
                            view.tempVec.x = view.anchorX - view.ball.posX;
                            view.tempVec.y = view.anchorY - view.ball.posY;
                            normalize(view.tempVec);
                            scale(view.tempVec, 220.0F);
                            view.ball.addVelocity(view.tempVec);
                            view.ball.angle = angleTo(view.ball, view.anchorX, view.anchorY);
                            view.spinTimer = 0.25F;
                            if (Math.random() < 0.5) {
                                view.spinDirection = 1.0F;
                            } else {
                                view.spinDirection = -1.0F;
                            }
                            view.playSound(view.soundGrapple, 0.5F);
                        }
                    }
                }
                // Bombs are moved, pulled by gravity and collided before the balls, so balls
                // collide against bomb positions from this frame.
                view.moveAll(view.particles);
                view.moveAll(view.bombs);
                view.applyGravity(view.bombs);
                view.collidePairs(view.bombs);
                view.collideBalls(view.bombs);
                view.applyGravity(view.balls);
                view.collidePairs(view.balls);
                view.ballSpeed = FloatMath.sqrt(view.ball.shiftX * view.ball.shiftX + view.ball.shiftY * view.ball.shiftY);
                // a fast ball is moved in sub-steps so it cannot pass through walls
                if (view.ball.running && view.ballSpeed * view.frameDelta > view.ball.radius / 2.0F) {
                    // Each sub-step moves at most half the ball radius, e.g. speed 1000, delta
                    // 0.05 and radius 20 give ceil(50/10) = 5 steps.
                    int steps = (int) FloatMath.ceil(view.ballSpeed * view.frameDelta / (view.ball.radius / 2.0F));
                    for (int step = 0; step < steps; step++) {
                        view.ball.posX += view.ball.shiftX * view.frameDelta / steps;
                        view.ball.posY += view.ball.shiftY * view.frameDelta / steps;
                        view.collideBalls(view.balls);
                        view.handleContacts(view.ball);
                    }
                } else {
                    view.moveAll(view.balls);
                    view.collideBalls(view.balls);
                    view.handleContacts(view.ball);
                }
                view.ball.angle += view.ball.spin * view.frameDelta;
                for (Bomb bomb : view.bombs) {
                    if (bomb.running) {
                        if (bomb.emitting) {
                            bomb.emitTimer -= view.frameDelta;
                            if (bomb.emitTimer <= 0.0F) {
                                bomb.emitTimer = 0.2F;
                                float x = bomb.posX;
                                float y = bomb.posY;
                                // Smoke particles are given a fixed slight rightward drift and a 4
                                // second life.
                                int slot = spawnAt(view.particles, x, y);
                                view.particles[slot].shiftY = 0.0F;
                                view.particles[slot].life = 4.0;
                                view.particles[slot].shiftX = 4.0F;
                                view.particles[slot].frame = 14;
                            }
                        }
                        bomb.lifetime -= view.frameDelta;
                        if (bomb.lifetime < 0.0F) {
                            bomb.running = false;
                        }
                    }
                }
                view.anchorDistance = distanceTo(view.ball, view.anchorX, view.anchorY);
                for (Rope rope : view.ropes) {
                    if (rope.running) {
                        rope.emitTimer -= view.frameDelta;
                        if (rope.emitTimer < 0.0F) {
                            rope.emitTimer = 0.2F;
                            float offset = ((float) Math.random() - 0.5F) * rope.width;
                            // Rope particles start at a random point across the rope width, offset
                            // half a sprite length along the rope's direction.
                            PreciseTimedSprite particle = view.particles[freeSlot(view.particles)];
                            particle.posX = rope.posX - FloatMath.sin(rope.angle) * offset
                                    + view.spriteSizes[3] / 2 * FloatMath.cos(rope.angle);
                            float y = rope.posY;
                            particle.posY = offset * FloatMath.cos(rope.angle) + y
                                    + view.spriteSizes[3] / 2 * FloatMath.sin(rope.angle);
                            particle.frame = 3;
                            particle.angle = rope.angle;
                            particle.shiftX = rope.particleVelX;
                            particle.shiftY = rope.particleVelY;
                            particle.life = rope.particleLife;
                        }
                    }
                }
                float delta = view.frameDelta;
                view.frameCounter++;
                // frameCounter cycles through 0 to 199.
                if (view.frameCounter >= 200) {
                    view.frameCounter = 0;
                }
                updateParticles(view.particles, delta);
                // lastFrameTime is only advanced after the step so the next delta covers the whole
                // interval.
                view.lastFrameTime = view.frameTime;
                if (view.state == 4) {
                    view.postFrameUpdate();
                }
                return;
            }
            view.frameDelta = 0.0F;
            view.lastFrameTime = view.frameTime;
        }
    }

    private void generateWorld(boolean init)
    {
        // bestDist is an int total of baseDist plus the ball's x; maxHeight only updates on frames
        // that set a new distance record.
        if (baseDist + ball.posX > bestDist) {
            bestDist = baseDist + (int) ball.posX;
            if (ball.posY > maxHeight) {
                maxHeight = ball.posY;
            }
            if (ball.posX > (float) Integer.MAX_VALUE) {
                Log.w("freerun", "integer overflow");
            }
        }
        int loop = 0;
        Wall wall;
        Wall wall2;
        Sprite sprite;
        Rope rope;
        // Terrain is generated until maxX runs 500 units past screenHeight, which is used here as
        // the look-ahead distance.
        while (this.maxX < screenHeight + 500.0f) {

            // Cleanup runs once per call, on the first pass only; the chase wall is never disabled
            // here.
            if (loop == 0) {
                // drop pieces left far behind the camera
                for (Wall wall3 : walls) {
                    if (wall3.running && wall3.bounds.right < (this.offsetX2 - 1000.0f)
                            && wall3 != this.chaseWall) {
                        wall3.running = false;
                    }
                }

                for (Sprite sprite1 : segments) {
                    if (sprite1.posX < (this.offsetX2 - 1000.0f)) {
                        sprite1.running = false;
                    }
                }

                for (Rope rope1 : ropes) {
                    if (rope1.posX < (this.offsetX2 - 1000.0f)) {
                        rope1.running = false;
                    }
                }
            }
            loop++;

            float lengthRange;
            float flatLength;
            float steepLength;
            // Difficulty rises by the ball's x in 4000 unit bands, with longer pieces and
            // different wall modes further along.
            if (this.ball.posX < 4000.0f) {
                this.freeRunKind = 0;
                this.freeRunVariant = 0;
                lengthRange = 150.0f;
                flatLength = 400.0f;
                steepLength = 300.0f;
            } else if (this.ball.posX < 8000.0f) {
                if (Math.random() < 0.6) {
                    this.freeRunKind = 1;
                } else {
                    this.freeRunKind = 0;
                }
                this.freeRunVariant = 0;
                lengthRange = 250.0f;
                flatLength = 400.0f;
                steepLength = 300.0f;
            } else if (this.ball.posX < 12000.0f) {
                this.freeRunKind = 0;
                this.freeRunVariant = 2;
                lengthRange = 300.0f;
                flatLength = 460.0f;
                steepLength = 350.0f;
            } else if (this.ball.posX < 16000.0f) {
                this.freeRunKind = 0;
                this.freeRunVariant = 1;
                lengthRange = 300.0f;
                flatLength = 500.0f;
                steepLength = 350.0f;
            } else {
                if (Math.random() < 0.6) {
                    this.freeRunKind = 1;
                } else {
                    this.freeRunKind = 0;
                }
                this.freeRunVariant = 1;
                lengthRange = 350.0f;
                flatLength = 550.0f;
                steepLength = 350.0f;
            }

            spawnFreeRunWalls();

            // On the first pass of an initial build the player starts grabbed 180 units above the
            // start point.
            if (init && loop == 1) {
                startGrab(this.maxX, this.maxY + 180.0f);
            }

            // Special features are only placed while the slope points downwards.
            if (this.angle < 0.0f) {
                double rand = Math.random();

                if (rand < 0.5d) {

                    float startX = this.maxX;
                    float startY = this.maxY;
                    this.maxX += 500.0f;
                    sprite = segments[freeSlot(segments)];
                    sprite.posX = startX;
                    sprite.posY = startY;
                    aimAt(sprite, this.maxX, this.maxY + 150.0f);

                    wall = walls[freeSlot(walls)];
                    wall.setRectFromCorners(this.maxX - 30.0f, this.maxY
                                    - 1200.0f, this.maxX + 30.0f, this.maxY);

                    if ((this.freeRunKind == 1) && (this.freeRunVariant == 1)) {
                        wall.mode = 1;
                        wall.subMode = 1;
                    } else {
                        wall.mode = 3;
                        wall.subMode = 0;
                    }
                    wall.updateDragFactor();

                    wall2 = walls[freeSlot(walls)];
                    wall2.setCircle(this.maxX, this.maxY, 60.0f + (float) Math.random() * 40.0f);
                    wall2.mode = this.freeRunKind;
                    wall2.subMode = this.freeRunVariant;
                    wall2.updateDragFactor();

                    float loc_maxX = this.maxX;
                    float loc_maxY = this.maxY;
                    this.maxX += 500.0f;
                    sprite = segments[freeSlot(segments)];
                    sprite.posX = loc_maxX;
                    sprite.posY = loc_maxY + 150.0f;
                    aimAt(sprite, this.maxX, this.maxY);

                    spawnFreeRunWalls();

                } else if (rand < 0.8d && this.maxX - this.freeRunX > 1500.0f) {

                    float localX = this.maxX + 150.0f;
                    float localY = this.maxY;
                    sprite = segments[freeSlot(segments)];
                    sprite.posX = localX;
                    sprite.posY = localY;
                    sprite.angle = 1.5707964f;

                    localY += 75.0f;
                    sprite = segments[freeSlot(segments)];
                    sprite.posX = localX;
                    sprite.posY = localY;
                    sprite.angle = 1.5707964f;

                    localY += 150.0f;
                    rope = this.ropes[freeSlot(this.ropes)];
                    rope.setLine(localX, localY, localX
                                    + 800.0f * FloatMath.cos(1.5707964f), localY + 800.0f
                                    * FloatMath.sin(1.5707964f), 1000.0f, false);

                    localY += 750.0f;
                    localX += 40.0f;

                    // The ramp angle lies between 0.3 and 1.3 times a quarter turn's half, about
                    // 13 to 58 degrees.
                    float angle2 = 0.7853982f * (0.3f + (float) Math.random());

                    wall = walls[freeSlot(walls)];
                    wall.addPoint(localX, localY - 80.0f, true);
                    wall.addPoint(localX, localY, false);
                    wall.addPoint(localX + 1200.0f * FloatMath.cos(angle2), localY + 1200.0f
                                    * FloatMath.sin(angle2), false);
                    wall.addPoint(localX + 1200.0f * FloatMath.cos(angle2),
                            localY + 1200.0f * FloatMath.sin(angle2) - 80.0f, false);
                    wall.mode = 1;
                    wall.subMode = 1;
                    wall.updateDragFactor();

                    rope = this.ropes[freeSlot(this.ropes)];
                    rope.setLine(localX + 20.0f, localY + 40.0f, localX
                                    + 20.0f + 1200.0f * FloatMath.cos(angle2), localY + 40.0f
                                    + 1200.0f * FloatMath.sin(angle2), 1800.0f,
                            false);

                    float deltaX = 1080.0f * FloatMath.cos(angle2);
                    float deltaY = 1080.0f * FloatMath.sin(angle2);

                    // place stepping stones along the ballistic path off the ramp
                    float t = Math.abs(deltaY / this.gravity);

                    localX = wall.xs[2] + deltaX * t;
                    localY = 180.0f + (wall.ys[2] + deltaY * t + 0.5f * this.gravity * t * t);
                    for (int l = 0; l < 7; l++) {
                        wall = walls[freeSlot(walls)];
                        wall.setCircle(localX, localY, 50.0f + (float) Math.random() * 100.0f);
                        wall.mode = 4;
                        wall.subMode = 0;
                        wall.updateDragFactor();
                        localX += 200.0f + (float) Math.random() * 200.0f;
                        localY -= (float) Math.random() * 150.0f;
                    }

                    this.freeRunX = this.maxX;
                }
            }

            // The slope wanders randomly by up to a quarter turn, is steered back when accumulated
            // height drifts past 200, and is clamped between -60 and 30 degrees.
            this.angle += (float) (1.5707963267948966d * (Math.random() - 0.5d));
            if (this.heightDelta < -200.0f && this.angle > 0.0f) {
                this.angle = 0.0f;
            }
            if (this.heightDelta > 200.0f && this.angle < 0.0f) {
                this.angle += 0.2617994f;
            }
            this.angle = Math.max(-1.0471976f, Math.min(this.angle, 0.5235988f));

            float loc_maxX = this.maxX;
            float loc_maxY = this.maxY;
            float length = 0.0f;
            boolean jump = false;
            if (this.angle > Math.toRadians(20.0d)) {
                length = (float) Math.random() * lengthRange + steepLength;
            } else {
                length = (float) Math.random() * lengthRange + flatLength;
                // On flatter pieces one in ten becomes a long 1100 unit jump segment with two
                // extra sprites.
                if (Math.random() < 0.1f) {
                    jump = true;
                    length = 1100.0f;
                }
            }

            this.maxX += FloatMath.cos(this.angle) * length;
            this.maxY += length * FloatMath.sin(this.angle);
            // The path never goes below 300: it is raised to 320 and pushed 150 further on.
            if (this.maxY < 300.0f) {
                this.maxY = 320.0f;
                this.maxX += 150.0f;
            }
            // heightDelta accumulates the negated height change, so it tracks net descent for the
            // steering above.
            this.heightDelta -= this.maxY - loc_maxY;

            sprite = segments[freeSlot(segments)];
            sprite.posX = loc_maxX;
            sprite.posY = loc_maxY;
            aimAt(sprite, this.maxX, this.maxY);

            if (jump) {
                sprite = segments[freeSlot(segments)];
                sprite.posX = loc_maxX + 25.0f * FloatMath.cos(this.angle);
                sprite.posY = loc_maxY + 25.0f * FloatMath.sin(this.angle);
                aimAt(sprite, this.maxX, this.maxY);
                sprite = segments[freeSlot(segments)];
                sprite.posX = loc_maxX + 50.0f * FloatMath.cos(this.angle);
                sprite.posY = loc_maxY + 50.0f * FloatMath.sin(this.angle);
                aimAt(sprite, this.maxX, this.maxY);
            }
        }
    }

    /**
     * Walls of mode 2 kill only the player ball; other balls just collide.
     */
    private void collideBalls(Ball[] objects) {
        for (Ball localBall : objects) {
            if (localBall.running) {
                for (Wall wall : walls) {
                    if (wall.running && wall.collide(localBall) && (wall.mode == 2)
                            && (localBall == ball)) {
                        killPlayer();
                    }
                }

                // speed of the hardest edge impact, used for the bump sound
                float sound = 0.0f;
                // Each edge bounce reflects velocity scaled by friction and snaps the ball 25
                // units inside; mode 1 then stops that axis entirely.
                if (localBall.posX - this.boundLeft < 25.0f && localBall.shiftX < 0.0f) {
                    applyTilt(1.0f, 0.0f);
                    sound = -localBall.shiftX;
                    localBall.shiftX = (-localBall.shiftX * localBall.friction);
                    localBall.posX = (this.boundLeft + 25.0f);
                    if ((this.leftEdgeMode == 2) && (localBall == ball)) {
                        killPlayer();
                    }
                    if (this.leftEdgeMode == 1) {
                        localBall.shiftX = 0.0f;
                    }
                }
                if (this.boundRight - localBall.posX < 25.0f && localBall.shiftX > 0.0f) {
                    applyTilt(-1.0f, 0.0f);
                    sound = localBall.shiftX;
                    localBall.shiftX = (-localBall.shiftX * localBall.friction);
                    localBall.posX = (this.boundRight - 25.0f);
                    if ((this.rightEdgeMode == 2) && (localBall == ball)) {
                        killPlayer();
                    }
                    if (this.rightEdgeMode == 1) {
                        localBall.shiftX = 0.0f;
                    }
                }
                if (localBall.posY - this.boundTop < 25.0f && localBall.shiftY < 0.0f) {
                    applyTilt(0.0f, 1.0f);
                    sound = -localBall.shiftY;
                    localBall.shiftY = (-localBall.shiftY * localBall.friction);
                    localBall.posY = (this.boundTop + 25.0f);
                    if ((this.topEdgeMode == 2) && (localBall == ball)) {
                        killPlayer();
                    }
                    if (this.topEdgeMode == 1) {
                        localBall.shiftY = 0.0f;
                    }
                }
                if (this.boundBottom - localBall.posY < 25.0f && localBall.shiftY > 0.0f) {
                    applyTilt(0.0f, -1.0f);
                    sound = localBall.shiftY;
                    localBall.shiftY = (-localBall.shiftY * localBall.friction);
                    localBall.posY = (this.boundBottom - 25.0f);
                    if ((this.bottomEdgeMode == 2) && (localBall == ball)) {
                        killPlayer();
                    }
                    if (this.bottomEdgeMode == 1) {
                        localBall.shiftY = 0.0f;
                    }
                }
                // Bumps slower than 100 are silent, 100 to 200 scale volume from 0 to 1, and
                // faster ones play a click.
                if ((localBall == ball) && sound > 100.0f) {
                    if (sound < 200.0f) {
                        playSound(this.bumpSound, (sound - 100.0f) / 100.0f);
                    } else {
                        playClick(this.bumpSound);
                    }
                }
            }
        }
    }

    private void applyGravity(Sprite[] objects) {
        for (Sprite o : objects) {
            if (o.running) {
                o.shiftX += this.gravityX * frameDelta;
                o.shiftY += this.gravity * frameDelta;
            }
        }
    }
}
