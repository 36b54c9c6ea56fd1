package org.calretra.angular;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView that handles touch input for the level picker, the in-game screen and the level
 * editor, and draws the editor menus; which screen is active depends on state, backStack, phase
 * and editMode.
 */
class theview extends SurfaceView implements SurfaceHolder.Callback {

    boolean dirty;
    int counter;
    float savedX;
    float savedY;
    int backgroundIndex;
    Rope draggedWall;
    int editMode;
    boolean hasUndo;
    boolean dragging2;
    double elapsed;
    double elapsedTime2;
    float cameraX;
    float cameraY;
    float cameraZoom;
    float anchorX;
    Canvas bufferCanvas;
    float dragStartX;
    float dragCoeff;
    boolean dragging3;
    float lastValue;
    int colorIndex;
    boolean levelEdited;
    int airstreamStrength;
    int gravControlStrength;
    int cornerCount;
    boolean swapMode;
    boolean copyMode;
    int pendingSelection;
    Paint gridPaint;
    Rope[] balls3;
    Wall[] walls;
    int[] ammo;
    float friction;
    float invScale;
    int levelId;
    long frameTime;
    Paint brownStrokePaint;
    int state;
    float pointX;
    float pointY;
    boolean canSave;
    boolean downloadRequested;
    boolean pendingRefresh;
    int viewWidth = 480;
    float zoom = 1;
    float zoom2 = zoom;
    float offsetX2 = 0;
    float offsetY = 0;
    float viewWidth2 = 480;
    float boardDepth = 854.0f;
    int phase = 0;
    int backStack = 0;
    int currentLevel = 1;
    int difficulty = 1;
    int detail = 1;
    boolean firstRun = true;
    boolean debugMode = false;
    boolean backgroundReady = false;
    int startLevel = 1;
    String levelAuthor = "";
    String levelTitle = "";
    boolean enabled = true;
    int tool = 0;
    int actionTarget = 0;
    int activeTool = 1;
    float dragX = 0;
    float dragY = 0;
    float accumX = 0;
    float accumY = 0;
    int selectedFirst = 0;
    int selectedSecond = 0;
    String hintMessage = "";
    int undoCount = 0;
    int undoPosition = 0;
    int frameIndexA = 0;
    volatile boolean busy = false;
    int screenHeight = 1;
    volatile Handler handler;
    Drawable[][] animationFrames;
    Drawable buttonMenu;
    Drawable freeRunButton;
    Drawable arrowLeft;
    Drawable levelTabIcon;
    Drawable moveIcon;
    Drawable circleIcon;
    Drawable pushIcon;
    Drawable goalIcon;
    Drawable goalActiveIcon;
    Drawable addTabIcon;
    Drawable editTabIcon;
    Drawable[] frameSetA;
    Drawable gravIcon;

    /**
     * For each active rope and each active ball within the rope's reach, pushes the ball's shift
     * along the rope direction until its component along that direction reaches the rope's
     * stiffness. Velocity already beyond stiffness is left unchanged.
     */
    private void resolveBallCollisions(final Ball[] mobiles) {
        for (final Rope barrier : this.balls3) {
            if (barrier.running) {
                for (final Ball mobile : mobiles) {
                    if (mobile.running && barrier.view.isWithinReach(barrier.tip, mobile.posX, mobile.posY)) {
                        float dotProduct = barrier.direction.posX * mobile.shiftX + barrier.direction.posY * mobile.shiftY;
                        float relevantDist = barrier.stiffness - dotProduct;
                        if (relevantDist > 0.0f) {
                            // Only half of the missing velocity is added, scaled by the frame
                            // delta, so a ball approaches the target speed over several frames
                            // rather than jumping to it.
                            float impulse = relevantDist * 0.5f * barrier.view.frameDelta;
                            mobile.shiftX += barrier.direction.posX * impulse;
                            mobile.shiftY += barrier.direction.posY * impulse;
                        }
                    }
                }
            }
        }
    }

    private static final void stepAll(final Updatable[] mobiles, final float delta) {
        for (final Updatable mobile : mobiles) {
            mobile.update(delta);
        }
    }

    private static void clearMarked(final Sprite[] mobiles) {
        for (Sprite mobile : mobiles) {
            mobile.running = false;
        }
    }

    /**
     * Steps each sprite to its next animation frame once its startTime has passed, then schedules
     * the next step millis after the current frameTime. The frame index wraps to 0 at the end of
     * that sprite kind's frame array.
     */
    private void advanceAnimations(final Sprite[] mobiles, final int millis) {
        for (final Sprite mobile : mobiles) {
            if (mobile.startTime <= frameTime) {
                ++mobile.frame;
                mobile.startTime = frameTime + millis;
                if (mobile.frame >= this.animationFrames[mobile.kind].length) {
                    mobile.frame = 0;
                }
            }
        }
    }

    /**
     * Returns true only when the two segments cross strictly inside both of them; parallel
     * segments, and the case where both are vertical, return false.
     */
    static final boolean segmentsIntersect(float x1, float y1, float x2, float y2, float x3, float y3, float x4,
            float y4) {
        float xEnd = 0.0f;
        float yEnd = 0.0f;
        float x2minusx1 = x2 - x1;
        float y2minusy1 = y2 - y1;
        float x4minusx3 = x4 - x3;
        float y4minusy3 = y4 - y3;
        // Both segments non-vertical: write each as y = slope * x + c and solve for the crossing
        // point.
        if (x2minusx1 != 0.0f && x4minusx3 != 0.0f) {
            float slope = y2minusy1 / x2minusx1;
            float slope2 = y4minusy3 / x4minusx3;
            float c = y1 - slope * x1;
            float c2 = y3 - slope2 * x3;
            // Equal slopes mean the lines are parallel or the same line, so there is no single
            // crossing point.
            if (slope == slope2) {
                return false;
            }
            xEnd = (c2 - c) / (slope - slope2);
            // yEnd comes from solving both line equations together; for y = x and y = -x + 2, x =
            // (2 - 0) / (1 - (-1)) = 1 and y = (1 * 2 - (-1) * 0) / 2 = 1.
            yEnd = (slope * c2 - slope2 * c) / (slope - slope2);
        } else if (x4minusx3 != 0.0f) {
            float slope2 = y4minusy3 / x4minusx3;
            float c2 = y3 - slope2 * x3;
            xEnd = x1;
            yEnd = slope2 * x1 + c2;
        } else {
            // Both segments vertical: they are parallel, so there is no single crossing point.
            if (x2minusx1 == 0.0f) {
                return false;
            }
            float slope = y2minusy1 / x2minusx1;
            float c = y1 - slope * x1;
            // Second segment is vertical, so the crossing lies at x = x3 on the first line.
            xEnd = x3;
            yEnd = slope * x3 + c;
        }

        final float leng1 = distanceSquared(x1, y1, x2, y2);
        final float leng2 = distanceSquared(x3, y3, x4, y4);

        // The crossing is inside a segment when it is closer to each endpoint than the segment is
        // long, compared as squared lengths. For a segment from (0,0) to (2,0), the point (1,0) is
        // at squared distance 1 from both ends, below the squared length 4, so it counts. An
        // endpoint itself sits at distance 0 from one end but at the full length from the other,
        // which fails the strict test, so touching at an endpoint does not count.
        if ((distanceSquared(xEnd, yEnd, x1, y1) < leng1) && (distanceSquared(xEnd, yEnd, x2, y2) < leng1)
                && distanceSquared(xEnd, yEnd, x3, y3) < leng2 && distanceSquared(xEnd, yEnd, x4, y4) < leng2) {
            return true;
        }
        return false;
    }

    /**
     * Handles one cell of the wall-type grid: draws it, or when click is true selects it. Returns
     * false for cells that have no icon (those that fall back to arrowLeft), so the caller can
     * stop there.
     */
    private boolean drawCell(final Canvas canvas, final int row, final int col, final boolean click) {
        boolean retval = true;
        // The grid is stored right to left and starting at row 1, so col 3 maps to array column 0.
        int arrayCol = 3 - col, arrayRow = row - 1;

        // The cell at array column 0, row 5 is drawn as a highlighted box instead of an icon.
        if (arrayCol == 0 && arrayRow == 5) {
            if (click) {
                this.colorIndex = arrayRow;
                // Selecting a cell records arrayRow as the colour index and stores arrayCol in
                // ammo at that index, then closes the menu.
                this.ammo[this.colorIndex] = arrayCol;
                this.editMode = -1;
            } else {
                this.pendingSelection = 0;
                pulseHighlight();
                // Each cell is 213 px wide and 55 px tall, with rows counted down from the top
                // edge (viewWidth). The 2 px trimmed from the far edges leaves a gap between
                // neighbouring boxes.
                drawWallBox(canvas, col * 213, this.viewWidth - row * 55, (col + 1) * 213 - 2,
                        this.viewWidth - ((row + 1) * 55 - 2), brownStrokePaint, this.gridPaint);
            }
        } else if (iconFor(arrayRow, arrayCol) != this.arrowLeft) {
            if (click) {
                this.colorIndex = arrayRow;
                this.ammo[this.colorIndex] = arrayCol;
                this.editMode = -1;
            } else {
                drawTiledCell(canvas, row, col, iconFor(arrayRow, arrayCol));
            }
        } else {
            retval = false;
        }

        return retval;
    }

    /**
     * Touch input is first mapped to a bottom-left origin, then scaled into the fixed design
     * coordinates used by all the hard-coded button rectangles. Always returns true, so the view
     * keeps receiving the rest of the gesture.
     */
    private boolean onTouch(final MotionEvent event) {
        int action = event.getAction();
        // Flips y so that it grows upward, which is the direction all the y-range checks below
        // assume.
        float y = screenHeight - event.getY();
        float x = event.getX();
        x *= this.invScale;
        y *= this.invScale;

        if (this.state != 4) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (state == 0 && backStack == 0) {
                    if (isOnLeftIcon(x, y)) {
                        dimLevel();
                        canSave = false;
                        if (this.downloadRequested) {
                            this.loadLevel(1);
                            this.downloadRequested = false;
                        } else {
                            this.refreshPage(true);
                        }
                        this.friction = 0.25f;
                    } else {
                        // In this branch the result of getIntrinsicHeight is not used, and the
                        // touch falls through to the checks below.
                        if (x > 5 && x < this.freeRunButton.getIntrinsicWidth() + 5 && y < 180) {
                            this.freeRunButton.getIntrinsicHeight();
                        }
                        if (x > 402 && x < buttonMenu.getIntrinsicWidth() + 402 && y < 180
                                && y > 180 - buttonMenu.getIntrinsicHeight()) {
                            dimLevel();
                            final Message msg = handler.obtainMessage();
                            msg.arg1 = 2;
                            handler.sendMessage(msg);
                        } else if (isOnRightIcon(x, y)) {
                            dimLevel();
                            final Message msg = handler.obtainMessage();
                            msg.arg1 = 3;
                            handler.sendMessage(msg);
                        } else {
                            handleGridTouch(x, y);
                        }
                    }
                } else if (state == 0 && backStack == 1) {
                    if (x > 381 && x < 474 && y < 94 && y > 20) {
                        backStack = 0;
                    } else if (!busy) {
                        boolean success = false;
                        if (x > 741 && x < 834 && y < 94 && y > 20) {
                            // Paging forward moves six levels, one page of the 3x2 grid. It is
                            // allowed only while the next page start is still within detail,
                            // unless canSave is set.
                            if (difficulty + 6 <= detail) {
                                difficulty += 6;
                                success = true;
                            } else {
                                if (this.canSave) {
                                    difficulty += 6;
                                    success = true;
                                }
                            }
                            if (success) {
                                refreshPage(false);
                            }
                        } else if (x > 20 && x < 113 && y < 94 && y > 20) {
                            // Paging back is blocked once it would take the page start to 0 or
                            // below, so difficulty stays at least 1.
                            if (difficulty - 6 > 0) {
                                difficulty -= 6;
                                success = true;
                            }
                            if (success) {
                                refreshPage(false);
                            }
                        } else {
                            boolean exit2 = false;
                            if (this.canSave) {
                                // The editor toolbar row is measured down from the top, 55 px per
                                // row and 213 px per column. Row 0, columns 2 and 3 switch swap
                                // mode and copy mode.
                                int row = (int) FloatMath.floor((this.viewWidth - y) / 55.0f);
                                int column = (int) FloatMath.floor(x / 213.0f);
                                if (row == 0) {
                                    if (column == 2) {
                                        if (state == 0 && backStack == 1) {
                                            if (swapMode) {
                                                swapMode = false; // selection canceled
                                                selectedSecond = selectedFirst = 0; // deselect
                                                showMessage("Swap cancelled");
                                                exit2 = true;
                                            } else {
                                                // Swap mode and copy mode exclude each other, so
                                                // turning one on turns the other off.
                                                swapMode = true;
                                                copyMode = false;
                                                selectedSecond = selectedFirst = 0; // deselect
                                                showMessage("Touch first level");
                                            }
                                        }
                                        exit2 = true;
                                    } else if (column == 3) {
                                        if (state == 0 && backStack == 1) {
                                            if (copyMode) {
                                                copyMode = false; // selection canceled
                                                selectedSecond = selectedFirst = 0; // deselect
                                                showMessage("Copy cancelled");
                                                exit2 = true;
                                            } else {
                                                copyMode = true;
                                                swapMode = false;
                                                selectedSecond = selectedFirst = 0; // deselect
                                                showMessage("Touch level to copy");
                                            }
                                        }
                                        exit2 = true;
                                    }
                                }
                            }
                            if (!exit2) {
                                // The level grid starts 60 px from the left with 243 px wide cells
                                // and 180 px tall rows measured down from 480. For example, a
                                // touch at x=400, y=200 gives col 1 and rr 1, which opens level
                                // difficulty + 4.
                                int col = (int) FloatMath.floor((x - 60) / 243.0f);
                                if (col >= 0 && col <= 2) {
                                    int rr = (int) FloatMath.floor((480.0f - y) / 180.0f);
                                    if (rr >= 0 && rr <= 1) {
                                        int levelNumber = col + rr * 3 + difficulty;
                                        // Outside canSave mode, a level opens only if it is both
                                        // within detail and not past currentLevel.
                                        if (this.canSave || (levelNumber <= detail && levelNumber <= currentLevel)) {
                                            loadLevel(col + rr * 3 + difficulty);
                                        }
                                    }
                                }

                            }
                        }
                    }
                } else {
                    if (state == 3) {
                        if (x > 477 && x < 677 && y < 240 && y > 119) {
                            dimLevel();
                            Message msg = handler.obtainMessage();
                            msg.arg1 = 2;
                            handler.sendMessage(msg);
                            fetchLevelList("angularfullviews");
                        } else if (x > 177 && x < 377 && y < 240 && y > 119) {
                            dimLevel();
                            backStack = 0;
                            setState(0);
                        }
                    } else if (state == 2) { // in game

                        if (phase == 0) {
                            if (isOnLeftIcon(x, y)) {
                                dimLevel();
                                beginPause();
                                this.friction = 0.25f;
                            } else if (isOnRightIcon(x, y)) {
                                dimLevel();
                                setState(0);
                                if (backStack == 1) {
                                    refreshPage(true);
                                }
                            } else if (x > 118 && x < 211 && y < 180 && y > 106) {
                                dimLevel();
                                if (debugMode) {
                                    this.startFreeRun();
                                } else {
                                    loadLevel(levelId);
                                }
                            } else {
                                handleGridTouch(x, y);
                            }
                        } else if (phase == 1) {
                            // In phase 1, any touch ends the round and returns to phase 0.
                            requestGameOver();
                            beginPause();
                            phase = 0;
                        }
                        return true;
                    } else if (state == 5) {
                        // While friction is positive, editor input is ignored until the transition
                        // settles.
                        if (this.friction > 0) {
                            return true;
                        }
                        boolean exit = false;
                        if (x > 5 && x < 75 && y < 75 && y > 5) {
                            zoom2 *= 1.5;
                            // Zoom is snapped to exactly 1 when it comes within 12% of it, so
                            // repeated steps of 1.5 do not drift away from a 1:1 view.
                            if (Math.abs(zoom2 - 1) < 0.12f) {
                                zoom2 = 1;
                            }
                            // Shifting the offset by half the 427x240 view divided by the zoom
                            // keeps the view centred while zooming in.
                            offsetX2 += 213.5 / zoom2;
                            offsetY += 120.0 / zoom2;
                            updateCamera();
                            exit = true;
                            showMessage((int) (zoom2 * 100) + "% zoom");
                        } else if (x > 80 && x < 150 && y < 75 && y > 5) {
                            // Zooming out undoes the offset using the zoom value from before the
                            // division, which mirrors the zoom-in step.
                            offsetX2 -= 213.5 / zoom2;
                            offsetY -= 120.0 / zoom2;
                            zoom2 = (float) (zoom2 / 1.5);
                            if (Math.abs(zoom2 - 1) < 0.12f) {
                                zoom2 = 1;
                            }
                            updateCamera();
                            exit = true;
                            showMessage((int) (zoom2 * 100) + "% zoom");
                        } else {

                            final int row = (int) FloatMath.floor((this.viewWidth - y) / 55.0f);
                            final int column = (int) FloatMath.floor(x / 213.0f);

                            if (editMode == 4) {
                                // The top-right button cancels only the current sub-step when one
                                // is in progress (a chosen transform target, or a fan or grav
                                // control not yet confirmed). Otherwise it leaves the tool
                                // entirely.
                                if (row == 0 && column == 3) {
                                    if (tool == 26 && actionTarget != 0) {
                                        actionTarget = 0;
                                        this.hintMessage = "Choose a transformation";
                                    } else if (tool == 16 && !this.levelEdited) {
                                        this.levelEdited = true;
                                    } else if (tool == 28 && !levelEdited) {
                                        levelEdited = true;
                                        hintMessage = "Touch to place";
                                    } else {
                                        resetEditState();
                                        editMode = -1;
                                    }

                                    exit = true;
                                } else {
                                    exit = (getButtonLabel(row, column, true).length() != 0);
                                }
                            } else {
                                if (editMode == 3) {
                                    drawCell(null, row, column, true);
                                }
                                exit = (menuLabel(row, column, true).length() != 0);
                            }
                        }
                        // A touch that did not hit any menu entry starts a drag, recording the
                        // start point both in world coordinates and in screen coordinates.
                        if (!exit) {
                            this.dragging3 = true;
                            this.dragStartX = toWorldX(x);
                            this.dragCoeff = screenToWorldY(y);
                            this.dragX = x;
                            this.dragY = y;
                            this.accumX = 0;
                            this.accumY = 0;
                            if (tool == 16) {
                                // The fan tool places a new rope right away in a free slot, as a
                                // 1-unit line that the drag then stretches.
                                draggedWall = balls3[findFreeIndex(balls3)];
                                draggedWall.setLine(dragStartX, dragCoeff, dragStartX + 1, dragCoeff, airstreamStrength, true);
                            }
                        } else {
                            this.dragging3 = false;
                        }
                    }
                    if (state == 1) {
                        setState(3);
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (state == 5) {
                    if (this.friction > 0) {
                        return true;
                    }
                    this.handleTouch2(x, y);
                }
                this.dirty = false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (state == 5) {
                    if (this.friction > 0) {
                        return true;
                    }
                    this.handleDrag(x, y);
                }
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            // In state 4, the down position is stored in several fields before handleTouch runs.
            this.cameraZoom = x;
            this.anchorX = y;
            this.elapsed = x;
            this.elapsedTime2 = y;
            this.handleTouch(x, y);
        } else if (action == MotionEvent.ACTION_UP) {
            this.dirty = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (this.friction > 0) {
                return true;
            }
            cameraX = x;
            cameraY = y;
        }
        return true;
    }

    /**
     * Converts a world x to screen x; this is the inverse of the editor camera offset and zoom.
     */
    private float toScreenX(final float worldX) {
        return (worldX - offsetX2) * zoom2;
    }

    /**
     * Squared distance, used so comparisons need no square root.
     */
    static final float distanceSquared(final float x1, final float y1, final float x2, final float y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    static final float distanceSquaredTo(final Sprite sprite, final float x, final float y) {
        return (sprite.posX - x) * (sprite.posX - x) + (sprite.posY - y) * (sprite.posY - y);
    }

    /**
     * Maps a wall mode (row) and sub-mode (column) to its icon. Any unlisted pair returns
     * arrowLeft, which drawCell treats as an empty cell.
     */
    private Drawable iconFor(final int arrayRow, final int arrayCol) {
        if (arrayRow == 0) {
            switch (arrayCol) {
            case 0:
                return this.levelTabIcon;
            case 1:
                return this.addTabIcon;
            case 2:
                return this.editTabIcon;
            }
        } else if (arrayRow == 1) {
            switch (arrayCol) {
            case 0:
                return this.circleIcon;
            case 1:
                return this.gravIcon;
            }
        } else if (arrayRow == 2) {
            switch (arrayCol) {
            case 0:
                return this.moveIcon;
            case 1:
                return this.frameSetA[this.frameIndexA];
            }
        } else if (arrayRow == 3) {
            switch (arrayCol) {
            case 0:
                return this.pushIcon;
            }
        } else if (arrayRow == 4) {
            switch (arrayCol) {
            case 0:
                return this.goalIcon;
            }
        }
        return this.arrowLeft;

    }

    private Drawable iconForObject(final Wall wall) {
        // Mode 4 objects show the active or idle goal icon depending on stretched, regardless of
        // sub-mode.
        return (wall.mode != 4) ? iconFor(wall.mode, wall.subMode) : wall.stretched ? this.goalActiveIcon : this.goalIcon;
    }

    /**
     * Returns the label for an editor menu cell and, when click is true, carries out that entry's
     * action. Row 0 is the tab bar. The other rows depend on which tab editMode has open, with 0
     * to 3 being the tabs, 4 an active tool and -1 closed.
     */
    private String menuLabel(final int row, final int col, final boolean click) {
        String labelString = "";
        if (row == 0) {
            switch (col) {
            case 0:
                if (click) {
                    // Clicking the tab that is already open closes it.
                    if (this.editMode != 0) {
                        this.editMode = 0;
                    } else {
                        this.editMode = -1;
                    }
                }
                labelString = "Level";
                break;
            case 1:
                if (click) {
                    if (this.editMode != 1) {
                        this.editMode = 1;
                    } else {
                        this.editMode = -1;
                    }
                }
                labelString = "Add";
                break;
            case 2:
                if (click) {
                    if (this.editMode != 2) {
                        this.editMode = 2;
                    } else {
                        this.editMode = -1;
                    }
                }
                labelString = "Edit";
                break;
            case 3:
                if (click) {
                    if (this.editMode != 3) {
                        this.editMode = 3;
                    } else {
                        this.editMode = -1;
                    }
                }
                labelString = "Wall Type";
                break;
            default:
                if (click) {
                    this.editMode = -1;
                }
                break;
            }
        } else if (this.editMode == 1) {
            if (col == 1) {
                switch (row) {
                case 1:
                    if (click) {
                        tool = 10;
                        hintMessage = "Drag from center to circle's edge";
                        editMode = 4;
                        // A wall tool can still be chosen when every wall slot is used; the
                        // message only warns about this.
                        if (countActive(this.walls) == this.walls.length) {
                            showMessage("no more walls available!");
                        }
                    }
                    labelString = "Circle Wall";
                    break;
                case 2:
                    if (click) {
                        tool = 13;
                        hintMessage = "Drag from corner to opposite corner";
                        editMode = 4;
                        if (countActive(this.walls) == this.walls.length) {
                            showMessage("no more walls available!");
                        }
                    }
                    labelString = "Rectangle Wall";
                    break;
                case 3:
                    if (click) {
                        this.tool = 11;
                        this.hintMessage = "Touch all corners, moving clockwise";
                        this.editMode = 4;
                        cornerCount = 0;
                        if (countActive(this.walls) == this.walls.length) {
                            showMessage("no more walls available!");
                        }
                    }
                    labelString = "Polygon Wall";
                    break;
                case 4:
                    if (click) {
                        this.tool = 14;
                        this.hintMessage = "Drag from center toward back";
                        this.editMode = 4;
                    }
                    labelString = "Goal";
                    break;
                case 5:
                    if (click) {
                        tool = 15;
                        hintMessage = "Drag from center toward tip";
                        editMode = 4;
                    }
                    labelString = "Arrow";
                    break;
                case 6:
                    if (click) {
                        tool = 16;
                        levelEdited = false;
                        // A fan strength below 100 is reset to the default of 500.
                        if (airstreamStrength < 100) {
                            airstreamStrength = 500;
                        }
                        hintMessage = "Drag from fan center to end of airstream";
                        editMode = 4;
                    }
                    labelString = "Fan";
                    break;
                case 7:
                    if (click) {
                        tool = 28;
                        activeTool = 1;
                        levelEdited = false;
                        if (gravControlStrength == 0) {
                            gravControlStrength = 5;
                        }
                        hintMessage = "Configure, then touch to place";
                        editMode = 4;
                    }
                    labelString = "Grav control";
                    break;
                default:
                    if (click) {
                        this.editMode = -1;
                    }
                    break;
                }
            }
        } else if (this.editMode == 2) {
            if (col == 2) {
                switch (row) {
                case 1:
                    if (click) {
                        tool = 19;
                        actionTarget = 20;
                        hintMessage = "Touch wall or object";
                        editMode = 4;
                    }
                    labelString = "Move Object";
                    break;
                case 2:
                    if (click) {
                        tool = 18;
                        actionTarget = 11;
                        hintMessage = "Touch wall to adjust";
                        editMode = 4;
                    }
                    labelString = "Edit wall";
                    break;
                case 3:
                    if (click) {
                        tool = 9;
                        hintMessage = "Touch wall to copy";
                        editMode = 4;
                    }
                    labelString = "Copy wall";
                    break;
                case 4:
                    if (click) {
                        tool = 25;
                        hintMessage = "Choose the wall/object to transform";
                        editMode = 4;
                    }
                    labelString = "Transform";
                    break;
                case 5:
                    if (click) {
                        tool = 6;
                        hintMessage = "Select wall to push to background";
                        editMode = 4;
                    }
                    labelString = "Push back";
                    break;
                case 6:
                    if (click) {
                        tool = 27;
                        hintMessage = "Touch walls to change them to current wall type";
                        editMode = 4;
                    }
                    labelString = "Set wall type";
                    break;
                default:
                    if (click) {
                        this.editMode = -1;
                    }
                    break;
                }
            } else if (col == 1) {
                switch (row) {
                case 2:
                    if (click) {
                        tool = 1;
                        hintMessage = "Touch to place player";
                        editMode = 4;
                    }
                    labelString = "Place player";
                    break;
                case 3:
                    if (click) {
                        this.tool = 2;
                        this.hintMessage = "Select which boundary to move";
                        this.editMode = 4;
                    }
                    labelString = "Level bounds";
                    break;
                case 4:
                    if (click) {
                        this.tool = 8;
                        this.hintMessage = "Touch walls/objects to delete";
                        this.editMode = 4;
                    }
                    labelString = "Delete...";
                    break;
                default:
                    if (click) {
                        this.editMode = -1;
                    }
                    break;
                }
            }
        } else if (this.editMode == 0) {
            if (col == 0) {
                switch (row) {
                case 1:
                    if (click) {
                        final Message msg = handler.obtainMessage();
                        msg.arg1 = 6;
                        handler.sendMessage(msg);
                        editMode = -1;
                    }
                    labelString = "Title/Hint...";
                    break;
                case 2:
                    if (click) {
                        final Message msg = handler.obtainMessage();
                        msg.arg1 = 7;
                        handler.sendMessage(msg);
                        editMode = -1;
                    }
                    labelString = "Times...";
                    break;
                case 3:
                    if (click) {
                        this.backgroundIndex++;
                        if (backgroundIndex > 2) {
                            backgroundIndex = 0;
                        }
                        initBackground();
                        editMode = -1;
                    }
                    labelString = "Background";
                    break;
                case 4:
                    if (click) {
                        loadLevel2(levelId);
                        showMessage("Level reloaded");
                        hasUndo = true;
                        resetEditState();
                        editMode = -1;
                        dragging2 = true;
                    }
                    labelString = "Revert";
                    break;
                case 5:
                    if (click) {
                        // Going back two and then calling nextLevel moves back by one level
                        // overall.
                        levelId -= 2;
                        nextLevel();
                        revertToTemp();
                        editMode = -1;
                    }
                    labelString = "Prev lvl";
                    break;
                case 6:
                    if (click) {
                        postUpdate();
                    }
                    labelString = "Exit";
                    break;
                default:
                    if (click) {
                        this.editMode = -1;
                    }
                    break;
                }
            } else if (col == 1) {
                switch (row) {
                case 1:
                    if (click) {
                        final Message msg = handler.obtainMessage();
                        msg.arg1 = 5;
                        handler.sendMessage(msg);
                        editMode = -1;
                    }
                    labelString = "Sign...";
                    break;
                case 2:
                    if (click) {
                        if (undoPosition > 0) {
                            undoPosition--;
                            // Stepping through undo snapshots stays within the range 0 to
                            // undoCount.
                            writeUndoFile("AngularVelocityEditor/TemporaryFiles/undo" + undoPosition, levelId);
                            editMode = -1;
                        }
                    }
                    labelString = (undoPosition > 0) ? "Undo" : "Can't Undo";
                    break;
                case 3:
                    if (click) {
                        if (undoPosition < undoCount) {
                            undoPosition++;
                            writeUndoFile("AngularVelocityEditor/TemporaryFiles/undo" + undoPosition, levelId);
                            editMode = -1;
                        }
                    }
                    // Returns directly, so an empty Redo label does not fall through to the
                    // close-menu check below.
                    return (undoPosition < undoCount) ? "Redo" : "";
                case 4:
                    if (click) {
                        saveLevel();
                        showMessage("Level saved");
                        editMode = -1;
                        dragging2 = true;
                    }
                    labelString = "Save";
                    break;
                case 5:
                    if (click) {
                        nextLevel();
                        revertToTemp();
                        editMode = -1;
                    }
                    labelString = "Next lvl";
                    break;
                case 6:
                    if (click) {
                        saveLevel();
                        editMode = -1;
                        dragging2 = true;
                        dragging3 = false;
                        zoom2 = zoom;
                        loadLevel2(levelId);
                        phase = 1;
                        setState(2);
                    }
                    labelString = "Save and Play";
                    break;
                default:
                    if (click) {
                        this.editMode = -1;
                    }
                    break;
                }
            } else if (col == 2) {
                switch (row) {
                case 2:
                    if (click) {
                        setStatusText("http://levels.example/instructions");
                        editMode = -1;
                    }
                    labelString = "Editor Howto...";
                    break;
                case 3:
                    if (click) {
                        setStatusText("http://levels.example/instructions#submit");
                        editMode = -1;
                    }
                    labelString = "Submit level...";
                    break;
                case 6:
                    // This cell returns an empty label without closing the menu, even when
                    // clicked.
                    return "";
                default:
                    if (click) {
                        this.editMode = -1;
                    }
                    break;
                }
            }
        }

        // no menu entry matched: close the open menu
        if (click && labelString.length() == 0) {
            this.editMode = -1;
        }

        return labelString;
    }

}
