package org.calretra.angular;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class theview extends SurfaceView implements SurfaceHolder.Callback {
    boolean touchDown;
    boolean dragging;
    int ballImageIndex;
    float offsetX;
    float lastTouchX;
    float cameraScale;
    float lastTouchY;
    boolean ropeAttached;
    float ropeAnchorX;
    float ropeAnchorY;
    Ball[] balls;
    Ball ball;
    Fragment[] fragments;
    Sprite[] balls2;
    Sprite[] scenery;
    Cannon[] bgTiles;
    Cannon[] effectsB;
    float dragStartX;
    float dragStartY;
    float dragDistance;
    Canvas backCanvas;
    float pinchStartDistance;
    float pinchStartZoom;
    int infoNumber0;
    int infoNumber1;
    int highlightA;
    Paint gridPaint;
    Hinge[] hinges;
    Rope[] balls3;
    Sprite[] backdrop;
    boolean codeLoadFinished;
    float cloud_xfine;
    float cloud_yfine;
    float bitmapScale;
    float invScale;
    Bitmap background2;
    int levelNumber;
    float frameDelta;
    float messageTimer;
    Paint whiteMediumPaint;
    Paint blackRightPaint;
    Paint blackCenterPaint;
    Paint brownLinePaint;
    Paint greenLinePaint;
    Paint darkBrownPaint;
    Paint brownPaint;
    Paint greenPaint;
    Paint translucentGreenPaint;
    Paint blackLabelPaint;
    Paint whiteLabelPaint;
    SoundPool soundPool;
    int shatterSound;
    Paint whiteSmallPaint;
    Paint translucentWhitePaint;
    Paint whiteOverlayPaint;
    Paint greyOverlayPaint;
    Paint blueOverlayPaint;
    Paint blackRightSmallPaint;
    Paint darkOutlinePaint;
    Paint lightOutlinePaint;
    Paint yellowTitlePaint;
    Paint whiteCenterPaint;
    Paint whiteCenterPaint2;
    Paint timerPaint;
    Paint scorePaint;
    String downloadedCode;
    String downloadedFile;
    volatile angular activity;
    int state;
    float cursorX;
    float cursorY;
    boolean onCustomLevels;
    boolean musicEnabled;
    boolean browsingDownloads;
    boolean soundOn;
    boolean fancyRope;
    boolean displayOnline;
    int scaledHeight = 480;
    float zoom = 1.0F;
    float zoom2 = zoom;
    float offsetX2 = 0.0F;
    float offsetY = 0.0F;
    float viewTop = 480.0F;
    float viewRight = 854.0F;
    int pageOffset = 0;
    int menuPage = 0;
    int currentWorld = 1;
    int currentStage = 1;
    int stageCount = 1;
    boolean sceneryOn = true;
    boolean debugMode = false;
    boolean backgroundReady = false;
    int lastLevelPlayed = 1;
    int unlockedLevel = 1;
    boolean levelWon = false;
    String statusLine1 = "";
    String statusLine2 = "";
    boolean firstRun = true;
    float messageY = -200.0F;
    String levelCode = "";
    int actionTarget = 0;
    float topWall = defaultTop;
    float boundLeft = defaultLeft;
    float boundRight = defaultRight;
    float bottomWall = defaultBottom;
    boolean brightUp = true;
    float elapsed2 = 0.0F;
    int animFrame1 = 0;
    int animFrame2 = 0;
    String infoText0 = "";
    String infoText1 = "";
    String infoText2 = "";
    String infoText3 = "";
    String authorName = "";
    String infoLine4 = "";
    String infoLine0 = "";
    String infoLine1 = "";
    String infoLine2 = "";
    String infoLine3 = "";
    String messageLine1 = "";
    String messageLine2 = "";
    int highlightedItem = -1;
    int screenWidth = 1;
    int screenHeight = 1;
    boolean prefsChanged = false;
    boolean editAfterLoad = false;
    SurfaceHolder holder = getHolder();
    volatile Handler handler;
    Drawable[][] images;
    Drawable[] animFrames1;
    Drawable[] animFrames2;
    Drawable[] ballImages;

    /**
     * Keeps the ball inside a dead zone on screen by scrolling the world only when the ball leaves
     * it: horizontally between leftEdge and rightEdge, vertically between 168 and 216 screen
     * units. The backdrop sprites are then shifted by a fraction of the same motion.
     */
    final void scrollWorld() {
        float rightEdge = 341.6F;
        float leftEdge;
        if (debugMode) {
            leftEdge = 256.2F;
            if (ball.running) {
                float scale = cameraScale;
            }
            // The target zoom is 300 / cameraScale, clamped to 0.25..0.75. For example,
            // cameraScale 600 gives 0.5, and cameraScale 200 gives 1.5, which is clamped to 0.75.
            float targetZoom = Math.min(Math.max(0.25F, 300.0F / cameraScale), 0.75F);
            // zoom2 eases toward the target instead of jumping. With frameDelta 0.1, each frame
            // moves it 5% of the way.
            float blend = frameDelta * 0.5F;
            this.zoom2 = targetZoom * blend + (1.0F - blend) * this.zoom2;
        } else {
            rightEdge = 469.7F;
            leftEdge = 341.6F;
        }
        float x2 = toScreenX(ball.posX);
        float y2 = toScreenY(ball.posY);
        float dx;
        // dx is how far, in world units, the ball has passed the edge. Shifting offsetX2 by it
        // puts the ball back exactly on the edge.
        if (x2 > rightEdge) {
            dx = ball.posX - screenToWorldX(rightEdge);
        } else {
            dx = 0.0F;
        }
        // This is checked after the right edge and overrides it. Only one of the two can be true
        // while leftEdge is below rightEdge.
        if (x2 < leftEdge) {
            dx = -(screenToWorldX(leftEdge) - ball.posX);
        }
        float dy;
        if (y2 > 216.0F) {
            dy = ball.posY - screenToWorldY(216.0F);
        } else {
            dy = 0.0F;
        }
        if (y2 < 168.0F) {
            dy = -(screenToWorldY(168.0F) - ball.posY);
        }
        offsetX2 += dx;
        offsetY += dy;
        updateCamera();
        // the backdrop moves slower than the world for a parallax effect
        float re = dx * (bitmapScale * -0.3F * this.zoom2);
        float bg = bitmapScale * -0.3F * this.zoom2 * dy;
        cloud_xfine += re;
        cloud_yfine += bg;
        for (Sprite b : backdrop) {
            b.posX += re;
            b.posY += bg;
            // Backdrop sprites wrap over a horizontal span of screenWidth + 220, from -220 to
            // screenWidth. The 220 margin lets a sprite leave the screen fully before it reappears
            // on the other side.
            if (b.posX < -220.0F) {
                b.posX += (float) (screenWidth + 220);
            } else if (b.posX > screenWidth) {
                b.posX -= (float) (screenWidth + 220);
            }
            // Vertical wrap uses the same period, screenHeight + 220, over the range 0 to
            // screenHeight + 220.
            if (b.posY < 0.0F) {
                b.posY += (float) (screenHeight + 220);
                // In debugMode, sprites that wrap while the ball is above 1600 world units get
                // type 28 or 29 at even odds. Wrapping the other way while the ball is below 1600
                // + 5 screen heights sets type 7.
                if (debugMode && ball.posY > 1600.0F) {
                    if (Math.random() < 0.5) {
                        b.type = 28;
                    } else {
                        b.type = 29;
                    }
                }
            } else if (b.posY > screenHeight + 220) {
                b.posY -= (float) (screenHeight + 220);
                if (debugMode && ball.posY <= 1600.0F + screenHeight * 5.0F) {
                    b.type = 7;
                }
            }
        }
    }

    /**
     * Sets offset and zoom so the whole bounded area fits the 854x480 reference view. In debugMode
     * the bounds first become a fixed box around the ball: 427 to the left, 1281 to the right and
     * 480 above and below.
     */
    final void fitView() {
        if (debugMode) {
            boundRight = ball.posX + 1281.0F;
            boundLeft = ball.posX - 427.0F;
            topWall = ball.posY + 480.0F;
            bottomWall = ball.posY - 480.0F;
        }
        float areaWidth = boundRight - boundLeft;
        float areaHeight = topWall - bottomWall;
        offsetX2 = boundLeft;
        offsetY = bottomWall;
        // Taking the smaller ratio keeps both dimensions inside the view. For an area of 1708x480,
        // the ratios are 0.5 and 1.0, so zoom2 is 0.5.
        zoom2 = Math.min(854.0F / areaWidth, 480.0F / areaHeight);
        float sHeight = 480.0F / zoom2;
        float sWidth = 854.0F / zoom2;
        // center vertically?
        if (sHeight > areaHeight) {
            offsetY -= (sHeight - areaHeight) / 2.0F;
        }
        // center horizontally?
        if (sWidth > areaWidth) {
            offsetX2 -= (sWidth - areaWidth) / 2.0F;
        }
        updateCamera();
    }

    /**
     * Bounces highlightA between 128 and 255 in steps of 20, alternating direction at each limit.
     * It tints gridPaint from yellow to dark yellow, with green at 0.89 of red. Nothing animates
     * while state is 5.
     */
    private void pulseHighlight() {
        // glow highlighted
        if (state != 5) {
            if (brightUp) {
                highlightA += 20;
            } else {
                highlightA -= 20;
            }
            if (highlightA > 255) {
                highlightA = 255;
                brightUp = false;
            } else if (highlightA < 128) {
                highlightA = 128;
                brightUp = true;
            }
            gridPaint.setARGB(255, highlightA, (int) (highlightA * 0.89F), 0);
            elapsed2 += frameDelta;
            // Sprite animation frames advance at most once per 0.1 s of frameDelta, independent of
            // frame rate. Each counter wraps to 0 at the length of its own array.
            if (elapsed2 > 0.1F) {
                elapsed2 = 0.0F;
                animFrame1++;
                animFrame2++;
                if (animFrame1 >= animFrames1.length) {
                    animFrame1 = 0;
                }
                if (animFrame2 >= animFrames2.length) {
                    animFrame2 = 0;
                }
            }
        }
    }

    private boolean isGameState() {
        return actionTarget == 2 || actionTarget == 4 || actionTarget == 3 || actionTarget == 21 || actionTarget == 13;
    }

    /**
     * Draws a level into background2 at a temporary 426x240 screen size, then returns a 213x120
     * drawable. The real screen metrics are saved first and restored before the holder lock is
     * released, so the render thread never sees the thumbnail values.
     */
    public final Drawable renderThumbnail(int lvl) {
        backgroundReady = true;
        synchronized (holder) {
            float oldScale = this.bitmapScale;
            float oldInvScale = this.invScale;
            int oldScreenHeight = this.screenHeight;
            int oldScreenWidth = this.screenWidth;
            this.screenWidth = 426;
            this.screenHeight = 240;
            // min(426/854, 240/480) is about 0.4988, so the thumbnail uses roughly half the
            // reference scale.
            this.bitmapScale = Math.min(this.screenWidth / 854.0F, this.screenHeight / 480.0F);
            this.invScale = 1.0F / this.bitmapScale;
            // Draw calls get the ratio of thumbnail scale to screen scale. On a screen whose
            // bitmapScale is 1, this is about 0.4988.
            float adjustment = this.bitmapScale / oldScale;
            loadLevel2(lvl);
            fitView();
            backCanvas = new Canvas(background2);
            drawLevel(backCanvas);
            drawParticles(adjustment, backCanvas, balls2);
            drawHinges(adjustment, backCanvas, hinges);
            drawBalls(adjustment, backCanvas, balls);
            drawRopes(adjustment, backCanvas, balls3);
            drawCannons(adjustment, backCanvas, bgTiles);
            drawCannons(adjustment, backCanvas, effectsB);
            // swap scaling back to old values
            this.bitmapScale = oldScale;
            this.invScale = oldInvScale;
            this.screenWidth = oldScreenWidth;
            this.screenHeight = oldScreenHeight;
        }
        // Scaling happens outside the lock because it only reads background2. backgroundReady
        // stays true until the drawable is built.
        Bitmap bmp2 = Bitmap.createScaledBitmap(background2, 213, 120, true);
        bmp2.setDensity(0);
        backgroundReady = false;
        return new BitmapDrawable(bmp2);
    }

    final Bundle restoreState(Bundle mapState) {
        // Taking and releasing the lock waits for any frame in progress. The bundle is returned
        // unchanged.
        synchronized (holder) {}
        return mapState;
    }

    final String getLastName() {
        return activity.getAppPrefs().getString("lastname", "Player");
    }

    final void setTilt(float tilt) {
        offsetX = -tilt;
    }

    /**
     * Sets spin from the 2D cross product of the contact direction and the ball velocity, divided
     * by the radius. For direction (1,0) and velocity (0,5) with radius 10, cross is 5 and
     * angularVelocity is -0.5.
     */
    public final void setSpinFromContact(float directionX, float directionY) {
        float velX = ball.velX;
        float cross = -directionX * ball.velY + velX * directionY;
        ball.angularVelocity = -cross / ball.radius;
    }

    /**
     * The same volume goes to both channels, with priority 0, no looping and normal playback rate.
     * Nothing plays while soundOn is false.
     */
    public final void playSound(int soundId, float volume) {
        if (soundOn) {
            soundPool.play(soundId, volume, volume, 0, 0, 1.0F);
        }
    }

    /**
     * Only index 1 refreshes the level info. Indexes other than 0 and 1 are ignored.
     */
    final void setInfoNumber(int value, int index) {
        if (index == 0) {
            this.infoNumber0 = value;
        } else if (index == 1) {
            infoNumber1 = value;
            updateLevelInfo();
        }
    }

    public final void showMessage(String message) {
        this.messageLine1 = message;
        messageLine2 = "";
        // The message stays up for 4 seconds of timer.
        messageTimer = 4.0F;
    }

    /**
     * Only the last slot, index 3, triggers updateLevelInfo, so callers should set 0 to 2 first.
     */
    final void setInfoText(String text, int index) {
        if (index == 0) {
            this.infoText0 = text;
        } else if (index == 1) {
            infoText1 = text;
        } else if (index == 2) {
            infoText2 = text;
        } else if (index == 3) {
            infoText3 = text;
            updateLevelInfo();
        }
    }

    public final void setActivity(angular activity) {
        this.activity = activity;
    }

    public final void shatterWall(Wall wall) {
        playSound(shatterSound);
        // The rope stays attached only if its anchor is still on a wall after this one breaks.
        if (!isOnWall(ropeAnchorX, ropeAnchorY)) {
            ropeAttached = false;
        }
        // scatter fragments at random visible points inside the wall
        for (int i = 0; i < 14; i++) {
            int attempt = 0;
            while (attempt < 15) {
                // Sampling is limited to the part of the wall's bounding box that is on screen, so
                // fragments appear where they can be seen.
                float minX = Math.max(wall.bounds.left, this.offsetX2);
                float maxX = Math.min(wall.bounds.right, viewRight);
                float minY = Math.max(wall.bounds.bottom, offsetY);
                float maxY = Math.min(wall.bounds.top, this.viewTop);
                float x = minX + (maxX - minX) * (float) Math.random();
                float y = (float) Math.random() * (maxY - minY) + minY;
                if (wall.contains(x, y)) {
                    Fragment fragment = fragments[findFreeSlot(fragments)];
                    fragment.posX = x;
                    fragment.posY = y;
                    fragment.velX = ball.velX / 2.0F;
                    fragment.velY = ball.velY / 2.0F;
                    double angle = angleBetween(ball, fragment);
                    // Each fragment keeps half the ball's velocity and adds half the ball's speed
                    // on each axis along the angle from ball to fragment. This pushes pieces away
                    // from the impact.
                    fragment.velX = (float) (fragment.velX + Math.abs(ball.velX) / 2.0F * Math.cos(angle));
                    double baseVelY = fragment.velY;
                    double speedY = Math.abs(ball.velY) / 2.0F;
                    fragment.velY = (float) (Math.sin(angle) * speedY + baseVelY);
                    fragment.activate();
                    // A value above 15 ends the retry loop for this fragment once it is placed.
                    attempt = 9999;
                    continue;
                }
                attempt++;
            }
        }
    }

    final void setDisplayOnline(boolean displayOnline) {
        this.displayOnline = displayOnline;
        SharedPreferences.Editor editor = activity.getAppPrefs().edit();
        editor.putBoolean("displayonline", displayOnline);
        editor.commit();
    }

    public final void playSound(int soundId) {
        if (soundOn) {
            soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }
    }

    final void setAuthorName(String authorName) {
        this.authorName = authorName;
        SharedPreferences.Editor editor = activity.getAppPrefs().edit();
        editor.putString("author", authorName);
        editor.commit();
    }

    public final String[] getInfoLines() {
        return new String[]{infoLine0, infoLine1, infoLine2, infoLine3, infoLine4};
    }

    final String getSavedAuthor() {
        return activity.getAppPrefs().getString("author", "");
    }

    final String getInfoText(int index) {
        return index == 0 ? infoText0 : index == 1 ? infoText1 : index == 2 ? infoText2 : index == 3 ? infoText3 : "";
    }

    final void saveLastName(String name) {
        SharedPreferences.Editor editor = activity.getAppPrefs().edit();
        editor.putString("lastname", name);
        editor.commit();
    }

    /**
     * A code of "0" falls back to the last code stored in preferences.
     */
    public final String getLevelCode() {
        return !levelCode.equals("0") ? levelCode : activity.getAppPrefs().getString("lastLevelCode", "");
    }

    final String getInfoNumber(int index) {
        return index == 0 ? Integer.toString(infoNumber0) : index == 1 ? Integer.toString(infoNumber1) : "";
    }

    /**
     * The code is saved before the download starts, so getLevelCode can return it even if the load
     * fails.
     */
    final void loadLevelCode(String code) {
        codeLoadFinished = false;
        SharedPreferences.Editor editor = activity.getAppPrefs().edit();
        editor.putString("lastLevelCode", code);
        editor.commit();
        showMessage("Connecting...");
        new Thread(new LevelCodeTask(this, code)).start();
    }

    /**
     * Writes the loaded level to the temporary file that restoreTempLevel reads back.
     */
    final void onDownloadComplete() {
        loadLevelFile(downloadedFile, levelNumber);
        levelCode = downloadedCode;
        saveLevelFile("AngularVelocityEditor/TemporaryFiles/custom-level-" + levelNumber + "-temp");
        if (editAfterLoad) {
            commitLevel();
        }
        showMessage("Load complete.");
    }

    public final void fetchLevelList(String name) {
        new Thread(new DownloadTask(this, name)).start();
    }

    final boolean handleKey(int keyCode) {
        boolean handled = true;
        // Key codes are Android's: 4 is back, 82 is menu, and 22, 21, 20 and 23 are d-pad right,
        // left, down and center.
        if (keyCode == 4) { // back
            // Back on the first menu page posts message 3 to the handler. On any other menu page,
            // it returns to page 0.
            if (state == 0) {
                if (menuPage != 0) {
                    menuPage = 0;
                } else {
                    Message message = handler.obtainMessage();
                    message.arg1 = 3;
                    handler.sendMessage(message);
                }
            } else {
                showPauseMenu();
            }
        } else if (keyCode == 82) { // menu
            showPauseMenu();
        } else {
            // The d-pad only steers (offsetX ±19, or 0 to stop) in state 4. All other keys report
            // unhandled.
            if (state == 4) {
                // d-pad right, left, down and center
                if (keyCode == 22) {
                    offsetX = 19.0F;
                    return handled;
                }
                if (keyCode == 21) {
                    offsetX = -19.0F;
                    return handled;
                }
                if (keyCode == 20 || keyCode == 23) {
                    offsetX = 0.0F;
                    return handled;
                }
            }
            handled = false;
        }
        return handled;
    }

    public final void loadPreferences() {
        prefsChanged = false;
        SharedPreferences preferences = activity.getAppPrefs();
        soundOn = preferences.getBoolean("soundon", true);
        sceneryOn = preferences.getBoolean("sceneryOn", true);
        if (!sceneryOn && scenery != null) {
            hideSprites(scenery);
        }
        fancyRope = preferences.getBoolean("fancyRope", true);
        displayOnline = preferences.getBoolean("displayonline", true);
        // The default ball image index is 6. The drawable is swapped into images[16][0] only once
        // graphics are loaded and that index exists.
        ballImageIndex = preferences.getInt("currentballimg", 6);
        lastLevelPlayed = preferences.getInt("lastlevelplayed", 1);
        zoom = preferences.getFloat("defaultzoomfactor", 1.0F);
        if (images != null && ballImages != null && ballImages[ballImageIndex] != null) {
            images[16][0] = ballImages[ballImageIndex];
        }
    }

    final void setState(int state) {
        synchronized (holder) {
            this.state = state;
            // Music plays only in states 0, 1 and 3 when it is enabled and menu page 1 is not
            // showing. In every other case it is stopped.
            if (this.state != 0 && this.state != 1 && this.state != 3 || !musicEnabled) {
                stopMusic();
            } else if (menuPage != 1) {
                startMusic();
            } else {
                stopMusic();
            }
            // Entering state 0 always leaves debug mode and reloads preferences.
            if (this.state == 0) {
                debugMode = false;
                loadPreferences();
            }
        }
    }

    final void restoreTempLevel() {
        loadLevelFile("AngularVelocityEditor/TemporaryFiles/custom-level-" + levelNumber + "-temp", levelNumber);
    }

    /**
     * Checks run in sequence on the updated state, so state 4 steps back to 2 and state 1 drops to
     * 0.
     */
    final synchronized void exitToParentState() {
        synchronized (holder) {
            if (state == 4) {
                setState(2);
            }
            if (state == 1) {
                setState(0);
            }
            if (state == 0) {
                setState(0);
            }
        }
    }

    final void commitAndReturn() {
        commitLevel();
        returnToMenu();
    }

    final void returnToMenu() {
        setState(0);
        if (menuPage == 1) {
            refreshLevelList(true);
        }
    }

    final String getStatusLine1() {
        return statusLine1;
    }

    final String getStatusLine2() {
        return statusLine2;
    }

    public final void openDownloads() {
        browsingDownloads = true;
        fetchLevelList("angulardownloads");
    }

    final void pauseAndSave() {
        pauseGame();
        // Only states 5, 2 and 4 store the current level number. Any other state stores level 0,
        // so surfaceChanged will not resume a level.
        if (state != 5 && state != 2 && state != 4) {
            SharedPreferences.Editor editor = activity.getAppPrefs().edit();
            editor.putBoolean("oncustomlevels", false);
            editor.putInt("lastlevel", 0);
            editor.putInt("laststate", state);
            editor.commit();
        } else {
            SharedPreferences.Editor editor = activity.getAppPrefs().edit();
            editor.putBoolean("oncustomlevels", onCustomLevels);
            editor.putInt("lastlevel", levelNumber);
            editor.putInt("laststate", state);
            editor.commit();
        }
        stopThread();
    }

    final void resumeView() {
        startThread();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleKey(keyCode);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handleTouch(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            pauseGame();
        }
    }

    /**
     * Runs under the holder lock so the draw thread never sees half-updated scales or paints. All
     * paints are rebuilt because text and stroke sizes depend on bitmapScale.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (this.holder) {
            this.screenWidth = width;
            this.screenHeight = height;
            // The scale is relative to an 854x480 reference. A 1280x720 screen gives min(1.499,
            // 1.5) = 1.499.
            bitmapScale = Math.min(this.screenWidth / 854.0F, this.screenHeight / 480.0F);
            // snap scales close to 1 to exactly 1
            if (bitmapScale < 1.03 && bitmapScale > 0.97) {
                bitmapScale = 1.0F;
            }
            invScale = 1.0F / bitmapScale;
            // scaledHeight is the screen height in reference units. A 720 px tall screen at scale
            // 1.499 gives about 480.
            scaledHeight = (int) (this.screenHeight * invScale);
            translucentGreenPaint = new Paint();
            translucentGreenPaint.setAntiAlias(true);
            translucentGreenPaint.setARGB(150, 36, 236, 116);
            gridPaint = new Paint();
            gridPaint.setARGB(255, 255, 210, 0);
            darkOutlinePaint = new ViewPaint(this);
            darkOutlinePaint.setAntiAlias(true);
            darkOutlinePaint.setARGB(40, 0, 0, 0);
            darkOutlinePaint.setStyle(Paint.Style.STROKE);
            darkOutlinePaint.setPathEffect(null);
            darkOutlinePaint.setStrokeWidth(2.0F);
            lightOutlinePaint = new ViewPaint(this);
            lightOutlinePaint.setAntiAlias(true);
            lightOutlinePaint.setARGB(40, 255, 255, 255);
            lightOutlinePaint.setStyle(Paint.Style.STROKE);
            lightOutlinePaint.setPathEffect(null);
            lightOutlinePaint.setStrokeWidth(2.0F);
            yellowTitlePaint = new ViewPaint(this);
            yellowTitlePaint.setAntiAlias(true);
            yellowTitlePaint.setARGB(170, 255, 255, 0);
            yellowTitlePaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            yellowTitlePaint.setTextSize(42.0F * bitmapScale);
            blackRightPaint = new Paint();
            blackRightPaint.setAntiAlias(true);
            blackRightPaint.setARGB(255, 0, 0, 0);
            blackRightPaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
            blackRightPaint.setTextSize(bitmapScale * 40.0F);
            blackCenterPaint = new ViewPaint(this);
            blackCenterPaint.setAntiAlias(true);
            blackCenterPaint.setARGB(255, 0, 0, 0);
            blackCenterPaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            blackCenterPaint.setTextSize(34.0F * bitmapScale);
            blackRightSmallPaint = new ViewPaint(this);
            blackRightSmallPaint.setAntiAlias(true);
            blackRightSmallPaint.setARGB(255, 0, 0, 0);
            blackRightSmallPaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
            blackRightSmallPaint.setTextSize(34.0F * bitmapScale);
            whiteCenterPaint = new ViewPaint(this);
            whiteCenterPaint.setAntiAlias(true);
            whiteCenterPaint.setARGB(255, 255, 255, 255);
            whiteCenterPaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            whiteCenterPaint.setTextSize(bitmapScale * 40.0F);
            whiteCenterPaint2 = new ViewPaint(this);
            whiteCenterPaint2.setAntiAlias(true);
            whiteCenterPaint2.setARGB(255, 255, 255, 255);
            whiteCenterPaint2.setTextAlign(Paint.Align.valueOf("CENTER"));
            whiteCenterPaint2.setTextSize(bitmapScale * 40.0F);
            timerPaint = new ViewPaint(this);
            timerPaint.setAntiAlias(true);
            timerPaint.setARGB(255, 0, 246, 0);
            timerPaint.setTextAlign(Paint.Align.valueOf("LEFT"));
            timerPaint.setTextSize(65.0F * bitmapScale);
            timerPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/sevensegment.ttf"));
            scorePaint = new ViewPaint(this);
            scorePaint.setAntiAlias(true);
            scorePaint.setARGB(255, 0, 0, 0);
            scorePaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
            scorePaint.setTextSize(55.0F * bitmapScale);
            scorePaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/sevensegment.ttf"));
            translucentWhitePaint = new ViewPaint(this);
            translucentWhitePaint.setAntiAlias(true);
            translucentWhitePaint.setARGB(150, 255, 255, 255);
            translucentWhitePaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            translucentWhitePaint.setTextSize(bitmapScale * 40.0F);
            whiteSmallPaint = new ViewPaint(this);
            whiteSmallPaint.setAntiAlias(true);
            whiteSmallPaint.setARGB(255, 255, 255, 255);
            whiteSmallPaint.setTextSize(24.0F * bitmapScale);
            whiteSmallPaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            whiteMediumPaint = new ViewPaint(this);
            whiteMediumPaint.setAntiAlias(true);
            whiteMediumPaint.setARGB(255, 255, 255, 255);
            whiteMediumPaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            whiteMediumPaint.setTextSize(30.0F * bitmapScale);
            whiteOverlayPaint = new Paint();
            whiteOverlayPaint.setARGB(100, 255, 255, 255);
            greyOverlayPaint = new Paint();
            greyOverlayPaint.setARGB(180, 90, 90, 90);
            blueOverlayPaint = new Paint();
            blueOverlayPaint.setARGB(90, 0, 0, 150);
            darkBrownPaint = new Paint();
            darkBrownPaint.setAntiAlias(true);
            darkBrownPaint.setARGB(255, 71, 38, 0);
            brownPaint = new Paint();
            brownPaint.setAntiAlias(true);
            brownPaint.setARGB(255, 85, 46, 0);
            greenPaint = new Paint();
            greenPaint.setAntiAlias(true);
            greenPaint.setARGB(255, 36, 236, 116);
            brownLinePaint = new Paint();
            brownLinePaint.setAntiAlias(true);
            brownLinePaint.setARGB(255, 71, 38, 0);
            brownLinePaint.setStrokeWidth(4.0F * bitmapScale);
            greenLinePaint = new Paint();
            greenLinePaint.setAntiAlias(true);
            greenLinePaint.setARGB(255, 36, 236, 116);
            greenLinePaint.setStrokeWidth(5.0F * bitmapScale);
            blackLabelPaint = new ViewPaint(this);
            blackLabelPaint.setAntiAlias(true);
            blackLabelPaint.setARGB(255, 0, 0, 0);
            blackLabelPaint.setTextSize(26.0F * bitmapScale);
            whiteLabelPaint = new ViewPaint(this);
            whiteLabelPaint.setAntiAlias(true);
            whiteLabelPaint.setARGB(255, 255, 255, 255);
            whiteLabelPaint.setTextSize(26.0F * bitmapScale);
            initGraphics();
            highlightedItem = -1;
            if (state == 0) {
                // resume the level that was open when the view was last saved
                SharedPreferences preferences = activity.getAppPrefs();
                int lastLevel = preferences.getInt("lastlevel", 0);
                // A stored level above 0 is restarted. If that was a custom level saved in state
                // 5, the editor is reopened as well.
                if (lastLevel > 0) {
                    onCustomLevels = preferences.getBoolean("oncustomlevels", false);
                    startLevel(lastLevel);
                    if (onCustomLevels && 5 == preferences.getInt("laststate", 2)) {
                        resumeEditor();
                    }
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The drawing thread only runs while a surface exists. It starts here and stops when the
        // surface is destroyed.
        startThread();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopThread();
    }
}
