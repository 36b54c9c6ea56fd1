/*
 * Runs a grappling-ball game on an Android SurfaceView. Built-in asset levels and levels stored on
 * external storage are parsed into fixed object pools, simulated by the static updateFrame and
 * painted by the static drawFrame, both of which take the view as an argument. The int field state
 * selects the screen: 0 is the menu or level select, 2 is paused or the title card, 3 is the
 * promotion page, 4 is playing and 5 is the level editor, whose menus, touch tools and numbered
 * undo files make up much of the class. Free run mode replaces the level file with terrain
 * generated ahead of the ball and a deadly wall chasing it. Work for the UI side is requested by
 * sending the handler a Message whose arg1 is a code, and shared view state is changed under the
 * holder lock.
 */
package org.calretra.angular;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Random;
public class theview
  extends SurfaceView
  implements SurfaceHolder.Callback
{
  /**
   * Upper bound for the random delay drawWorld draws after each smoke puff from a hot wall.
   * spawnLevelParticles sets it to 1000 per hot wall (mode 2, sub-mode 0), or to Float.MAX_VALUE
   * when the level has none.
   */
  float maxSpawnDelay;
  /**
   * Countdown shared by all hot walls. drawWorld lowers it by frameDelta times each hot wall's
   * perimeter, and when it drops below zero one wall emits smoke and the countdown is re-armed.
   */
  float spawnTimeLimit;
  boolean dirty;
  /**
   * Set by a touch in the bottom-left 140 by 140 reference units during play and consumed by the
   * next updateFrame, which pulls the ball toward the anchor only if canPull holds at that moment.
   */
  boolean pullRequested;
  /**
   * True while the rope is longer than 90% of ropeLength and the ball is not moving toward the
   * anchor faster than 20 units per second. It gates the pull and chooses the lit or grayed spring
   * button.
   */
  boolean canPull;
  int ballImage;
  /**
   * Horizontal steering input: the negated tilt from setTilt, or plus or minus 19 from the d-pad.
   * drawFrame turns it into gravityX as tiltInput / 19 * 70, clamped to plus or minus 70, and a
   * magnitude of 19 or more switches the gravity arrow to its gray image.
   */
  float tiltInput;
  /**
   * Sideways gravity in units per second squared, recomputed by drawFrame from tiltInput.
   */
  float gravityX;
  /**
   * Ball speed measured in updateFrame before the ball moves; scrollWorld uses it to choose the
   * free run zoom.
   */
  float currentBallSpeed;
  /**
   * Seconds of zero gravity left. Contact with a zero-gravity control sets it to that control's
   * gravityTime, and updateFrame counts it down.
   */
  float zeroGravityTimer;
  /**
   * Seconds of reversed gravity left, set and counted down like zeroGravityTimer.
   */
  float reverseGravityTimer;
  /**
   * Seconds since the level was loaded, advanced only outside the editor; its value when the last
   * goal breaks decides the stars.
   */
  float levelTime;
  /**
   * The completion time rounded to hundredths, shown on the results panel.
   */
  float seconds;
  /**
   * Stars earned on the last completed level, 1 to 3.
   */
  int starCount;
  /**
   * Background style: 0 sky, 1 space, 2 cave. It is read from the e record and cycled by the
   * editor.
   */
  int backgroundIndex;
  boolean ropeAttached;
  /**
   * World point the rope is anchored to.
   */
  float grabX;
  float grabY;
  /**
   * Maximum rope length, equal to the ball-to-anchor distance when the grab started; updateFrame
   * keeps the ball within it.
   */
  float ropeLength;
  /**
   * Current ball-to-anchor distance, refreshed each update. The spring drawing divides it by
   * ropeLength to decide how far the coils open.
   */
  float distToPlayer;
  /**
   * Wall that the editor's vertex, flip, rotate and scale actions work on.
   */
  Wall selectedWall;
  /**
   * Fan created at touch-down by the fan tool, then reshaped while dragging and on release.
   */
  Rope draggedFan;
  /**
   * Object chosen by the transform or move tool; it equals selectedWall when a wall was chosen.
   */
  Sprite selectedObject;
  /**
   * Index of the chosen vertex in selectedWall; for a circle, 0 means the centre and 1 the radius.
   */
  int selectedIndex;
  /**
   * Editor menu state: -1 nothing open, 0 to 3 the Level, Add, Edit and Wall Type tabs, and 4 a
   * tool in use, which replaces the menu with the tool's hint bar and buttons.
   */
  int editMode;
  /**
   * Set on load when the level has at least one goal. Completion needs this set and no goal still
   * running, so a level without goals never completes.
   */
  boolean goalReached;
  /**
   * Marks an editor change not yet recorded as an undo step; resetEditState writes the step and
   * clears the flag.
   */
  boolean hasUndo;
  /**
   * True when the editor's level matches its saved file, so leaving the editor needs no
   * confirmation.
   */
  boolean editsSaved;
  String linkUrl;
  /**
   * The player ball lives in a one-element array so the same pool helpers can process it; ball is
   * that element.
   */
  Ball[] balls;
  Ball ball;
  /**
   * Pool of 16 debris pieces from broken goals and shattered walls.
   */
  Bomb[] fragments;
  /**
   * Pool of 20 arrow sprites, placed by level files and by the free run generator.
   */
  Sprite[] arrows;
  /**
   * Pool of 35 decorative sprites placed along wall edges and inside walls.
   */
  Sprite[] sceneryParticles;
  /**
   * The on-screen gravity indicator, drawn at fixed reference coordinates rather than in the
   * world.
   */
  Sprite gravityArrow;
  /**
   * Pools of 10 gravity controls each; touching one sets zeroGravityTimer or reverseGravityTimer
   * to its gravityTime.
   */
  Cannon[] zeroGravityControls;
  Cannon[] reverseGravityControls;
  /**
   * Pool of 10 timed sprites, cleared with each level.
   */
  TimedSprite[] sparks;
  /**
   * Position of the last touch-down during play, in reference units.
   */
  double touchStartX;
  double touchStartY;
  /**
   * Set to the ball's start by placeBall and overwritten by finger movement during play.
   */
  float ballRestoreX;
  float ballRestoreY;
  float touchDownX;
  float touchDownY;
  /**
   * Canvas of the frame being drawn, stored by drawFrame.
   */
  Canvas canvas;
  /**
   * Canvas over levelBackground while a thumbnail is rendered.
   */
  Canvas thumbnailCanvas;
  /**
   * Start of the current editor drag in world units, set at touch-down.
   */
  float dragStartX;
  float dragStartY;
  /**
   * True while an editor touch that missed every button is being dragged; move and release events
   * do nothing otherwise.
   */
  boolean editorDragging;
  /**
   * World point of the latest drag position, the end of the preview line.
   */
  float dragEndX;
  float dragEndY;
  /**
   * Row of the wall-type grid last chosen, used as the mode of new walls; mode 5 is drawn as a
   * pulsing fill instead of a texture.
   */
  int wallTypeMode;
  /**
   * Shows the green line from drag start to drag end while a tool drag is in progress.
   */
  boolean dragLineVisible;
  /**
   * For the fan and gravity control tools: false while their settings buttons show, true once Done
   * is pressed.
   */
  boolean toolConfirmed;
  /**
   * Fan speed for new fans and for the fan being edited, kept between 100 and 1500 by the buttons;
   * choosing the fan tool raises values under 100 to 500.
   */
  int airstreamStrength;
  /**
   * Seconds a new gravity control lasts; it becomes 5 on first use and the buttons never take it
   * below 1.
   */
  int gravControlTime;
  /**
   * Which bound the bounds tool moves next: 1 left, 2 right, 3 top, 4 bottom, 0 none.
   */
  int boundaryIndex;
  /**
   * Corners placed so far by the polygon tool.
   */
  int cornerCount;
  /**
   * Level-select modes in which the next two level touches swap or copy level files instead of
   * opening a level.
   */
  boolean swapMode;
  boolean copyMode;
  /**
   * Seconds to beat for two and three stars; 20 and 10 unless the level file sets them.
   */
  int twoStarTime;
  int threeStarTime;
  /**
   * Red channel of the pulsing highlight, moving between 128 and 255.
   */
  int highlightLevel;
  Paint highlightPaint;
  /**
   * Images for the six levels on the current level-select page.
   */
  Drawable[] levelThumbnails;
  /**
   * Stars saved for each of the six levels on the page.
   */
  int[] pageStarCounts;
  /**
   * Pool of 30 short-lived sprites: smoke, fan airflow particles and, in the editor, fan direction
   * markers.
   */
  PreciseTimedSprite[] markers;
  /**
   * Pool of 5 breakable goals; breaking all of them completes the level.
   */
  Ball2[] goals;
  /**
   * Pool of 10 fans, which push balls that are inside their stream area.
   */
  Rope[] fans;
  /**
   * Ten background sprites moved with parallax: clouds on the sky background, stars on the others.
   */
  Sprite[] backdrop;
  /**
   * Scratch vector reused for directions, so the frame loop allocates nothing for them.
   */
  ViewPoint tempVector;
  /**
   * Scratch rectangle reused for clipping and text measurement.
   */
  Rect clipRect;
  Sprite ghost;
  /**
   * Pool of 100 walls. Later entries are in front: drawing runs from index 0, while hit tests in
   * canGrabAt and objectAt run from the end.
   */
  Wall[] walls;
  /**
   * Chosen sub-mode for each wall-type row, indexed by wallTypeMode.
   */
  int[] wallTypeSubModes;
  /**
   * Local best table for the current level in hundredths, with the names alongside.
   */
  int[] scores;
  String[] scoreNames;
  /**
   * Three online tables of 8 entries each; onlineTitles names them, and a title of 'null' marks a
   * missing table.
   */
  int[][] onlineScores;
  String[][] onlineNames;
  /**
   * True once the online tables for the current level are available; nextLevel clears it.
   */
  boolean onlineScoresLoaded;
  boolean hasTempFile;
  /**
   * Seconds during which editor touches are ignored; drawFrame counts it down by wall-clock time.
   */
  float touchCooldown;
  /**
   * Seconds into the online-table rotation; each table shows for 5 seconds.
   */
  float scorePageTimer;
  /**
   * Cave background tile offset in pixels, moved by parallax and wrapped into one tile in
   * drawFrame; tileRow keeps the row parity of the staggered pattern.
   */
  float tileOffsetX;
  float tileOffsetY;
  int tileRow;
  /**
   * Pixels per reference unit, min(width / 854, height / 480), so the 854x480 layout fits the
   * screen; invScale is its reciprocal.
   */
  float bitmapScale;
  float invScale;
  /**
   * Scratch path reused for clipping walls, menu cells and panels.
   */
  Path clipPath;
  RectF viewRect;
  /**
   * Free run generator state: terrainEndX and terrainEndY end the ground built so far, slopeAngle
   * is the next slope in radians, and heightDelta is the negated net climb, used to pull the
   * terrain back toward its start height.
   */
  float terrainEndX;
  float terrainEndY;
  float slopeAngle;
  float heightDelta;
  /**
   * bestDist is the free run distance, baseDist plus the ball's best x; it is shown divided by 10.
   */
  int baseDist;
  int bestDist;
  float freeRunTime;
  /**
   * Highest ball y reached in free run, shown divided by 10.
   */
  float maxHeight;
  /**
   * Screen-sized background built by initBackground, also used as the target canvas for
   * thumbnails.
   */
  Bitmap levelBackground;
  /**
   * Last decoded menu background, kept for the kind stored in cachedKey.
   */
  Bitmap cachedBackground;
  /**
   * Titles of the three online tables.
   */
  String[] onlineTitles;
  /**
   * Current level number; 0 in free run.
   */
  int levelId;
  /**
   * Seconds left before the results panel is set up after the last goal breaks.
   */
  float endDelay;
  /**
   * Set by the results panel's next button; the next updateFrame then loads the next level.
   */
  boolean advanceRequested;
  boolean gameWon;
  /**
   * levelDone marks the last goal broken; endHandled becomes true once the results panel has been
   * set up after endDelay.
   */
  boolean levelDone;
  boolean endHandled;
  /**
   * Free run: true after the final distance has been submitted, so it is submitted only once.
   */
  boolean finished;
  /**
   * True from a deadly contact until the restart, while restartCountdown runs down from 1.5
   * seconds.
   */
  boolean dying;
  float restartCountdown;
  float timerY;
  float timerScale;
  /**
   * Clock of the current frame in milliseconds, read by updateFrame and animateSprites.
   */
  long frameTime;
  /**
   * Seconds simulated this frame: 0 in the editor and while paused, and at most 0.05 otherwise.
   */
  float frameDelta;
  /**
   * Wall-clock time at the start of drawFrame, and the seconds since lastDrawTime; the message
   * timer and touch cooldown use elapsedSeconds.
   */
  double frameNow;
  double elapsedSeconds;
  /**
   * Whether the message lines show this frame; messageTimer holds the seconds left.
   */
  boolean showMessage;
  float messageTimer;
  /**
   * Paints are created in surfaceChanged for the current screen scale.
   */
  Paint whiteMediumPaint;
  Paint blackRightPaint;
  Paint blackCenterPaint;
  Paint linePaint;
  Paint greenLinePaint;
  Paint darkBrownPaint;
  Paint brownPaint;
  Paint dotPaint;
  Paint translucentGreenPaint;
  Paint scorePaint;
  Paint whiteLabelPaint;
  /**
   * Rest length of each of the 27 segments between the 28 rope points, set by startGrab;
   * segmentRestLengthSq is its square.
   */
  float segmentRestLength;
  float segmentRestLengthSq;
  /**
   * Square of four rest lengths, set by startGrab.
   */
  float farRestLengthSq;
  /**
   * Clock of the last simulated frame in ms; setting it ahead of frameTime holds updates back
   * until the clock passes it.
   */
  long lastFrameTime;
  /**
   * Used by drawFrame to compute elapsedSeconds.
   */
  long lastDrawTime;
  /**
   * Sound pool and the ids of the effects loaded into it.
   */
  SoundPool soundPool;
  int bumpSound;
  int breakSound;
  int crackSound;
  int soundGrapple;
  int failureSound;
  int buttonSound;
  int flameSound;
  Paint whiteSmallPaint;
  Paint translucentWhitePaint;
  Paint glowPaint;
  Paint greyOverlayPaint;
  Paint blueOverlayPaint;
  Paint blackRightSmallPaint;
  Paint darkOutlinePaint;
  Paint lightOutlinePaint;
  Paint yellowTitlePaint;
  Paint resultsPaint;
  Paint whiteCenterPaint;
  Paint timerPaint;
  Paint distancePaint;
  /**
   * Code and file path of a level fetched by downloadLevel, used by loadDownloadedLevel.
   */
  String downloadedLevelCode;
  String levelFile;
  /**
   * The owning activity, the source of preferences, assets and package information.
   */
  volatile angular activity;
  /**
   * Screen selector: 0 menu, 1 draws nothing and any touch moves to 3, 2 paused or title card, 3
   * promotion page, 4 playing, 5 editor.
   */
  int state;
  /**
   * Mode and sub-mode the free run generator gives the ground it lays; lastRampX is the terrain
   * end at the last ramp, keeping ramps at least 1500 units apart.
   */
  private int freeRunKind;
  private int freeRunVariant;
  private float lastRampX;
  /**
   * End of the last laid ground segment in free run; drawTiledRect and drawWorld also anchor their
   * tile grids at -lastX and -lastY.
   */
  float lastX;
  float lastY;
  /**
   * True when levels come from files on external storage and open in the editor; false for the
   * built-in asset levels.
   */
  boolean customLevelMode;
  /**
   * setState starts music only while this is true, the state is 0, 1 or 3, and the level-select
   * page is not showing; loadLevel sets it.
   */
  boolean dead;
  /**
   * Set by requestDownloads: the next Main Game touch loads level 1 directly instead of opening
   * level select.
   */
  boolean downloadRequested;
  /**
   * Options read from preferences by loadPreferences.
   */
  boolean soundOn;
  boolean fancyRope;
  boolean displayOnline;
  /**
   * Top of the editor's menu grid in reference units, the screen height in those units.
   */
  int menuTop = 480;
  /**
   * Play zoom, 1.0 for the near view or 0.7 for the far view; outside free run, currentZoom
   * returns to it on resume.
   */
  float defaultZoom = 1.0F;
  float currentZoom = defaultZoom;
  /**
   * Visible world rectangle. cameraLeft and cameraBottom are moved directly, and updateCamera
   * derives cameraRight and cameraTop from them, the screen size and currentZoom.
   */
  float cameraLeft = 0.0F;
  float cameraBottom = 0.0F;
  float cameraTop = 480.0F;
  float cameraRight = 854.0F;
  /**
   * In state 2: 0 shows the pause menu and 1 the level's title card.
   */
  int phase = 0;
  /**
   * 0 main menu, 1 level select.
   */
  int menuPage = 0;
  /**
   * Highest level open for play, stored as hl in preferences.
   */
  int highestUnlockedLevel = 1;
  /**
   * First level on the select page; it stays at 1 plus a multiple of 6.
   */
  int pageFirstLevel = 1;
  /**
   * Number of built-in levels; initResources sets it to 20.
   */
  int levelCount = 1;
  /**
   * Decorations are spawned only while this preference is on.
   */
  boolean sceneryOn = true;
  /**
   * True while an endless free run is active.
   */
  boolean freeRunMode = false;
  /**
   * Set while renderThumbnail loads a level, so loadLevelFile skips decorations and the pause it
   * does for play.
   */
  boolean backgroundReady = false;
  int lastLevelPlayed = 1;
  int lastCustomLevelPlayed = 1;
  /**
   * When set, the next loadLevel exits the process.
   */
  boolean finishOnExit = false;
  /**
   * Whether the options panel is open on the menu or pause screen.
   */
  boolean optionsOpen = false;
  /**
   * Title and text for the UI side, read through getAlertTitle and getAlertMessage after
   * postAlert.
   */
  String alertTitle = "";
  String alertMessage = "";
  /**
   * True on the sky background; picks the dark rope and score paints.
   */
  boolean lightTheme = true;
  /**
   * Vertical gravity, reset to -200 each update and then zeroed or flipped by active controls.
   */
  float gravity = -200.0F;
  /**
   * Level code from the e record; a code of 0 makes getLevelCode fall back to the last downloaded
   * code.
   */
  String levelCode = "";
  /**
   * Editor tool in use, 0 for none; the values match the menu entries in menuLabel and the cases
   * of handleEditorRelease.
   */
  int tool = 0;
  /**
   * Step within the current tool, for example 11 to 14 while editing a wall's vertices.
   */
  int toolStep = 0;
  int gravControlType = 1;
  /**
   * Last finger position and the fractional movement not yet applied, for drag edits in
   * handleEditorDrag.
   */
  float dragX = 0.0F;
  float dragY = 0.0F;
  float accumX = 0.0F;
  float accumY = 0.0F;
  /**
   * Levels picked in swap or copy mode; 0 means none yet.
   */
  int selectedFirst = 0;
  int selectedSecond = 0;
  /**
   * Instruction shown in the editor's hint bar.
   */
  String hintMessage = "";
  /**
   * undoPosition is the undo file matching the current level; undoCount is the highest file
   * written, so files between them can be redone.
   */
  int undoCount = 0;
  int undoPosition = 0;
  /**
   * Playable area. The ball bounces off these lines, and space beyond them is drawn with the
   * edge's texture.
   */
  float boundLeft = 0.0F;
  float boundRight = 1000.0F;
  float boundBottom = 0.0F;
  float boundTop = 1000.0F;
  /**
   * Behaviour of each boundary, given as a wall mode: 2 kills the player, 1 stops motion across
   * it, 2 and 3 refuse the grapple, and 5 draws a pulsing fill.
   */
  int leftEdgeMode = 0;
  int rightEdgeMode = 0;
  int bottomEdgeMode = 0;
  int topEdgeMode = 0;
  /**
   * Texture variant of each boundary.
   */
  int leftEdgeSubMode = 0;
  int rightEdgeSubMode = 0;
  int bottomEdgeSubMode = 0;
  int topEdgeSubMode = 0;
  /**
   * Area fitView frames: the bounds plus a 15 unit margin once a level file has set them.
   */
  float fitTop = boundTop;
  float fitLeft = boundLeft;
  float fitRight = boundRight;
  float fitBottom = boundBottom;
  /**
   * Direction the highlight pulse is moving.
   */
  boolean brightUp = true;
  /**
   * Seconds toward the next frame of the animated textures, whose current frames are hotSpaceFrame
   * and caveTorchFrame.
   */
  float textureFrameTimer = 0.0F;
  int hotSpaceFrame = 0;
  int caveTorchFrame = 0;
  /**
   * popupPending asks updateFrame to show an announcement after a completed level; the popup
   * strings are what getInfoLines returns.
   */
  boolean popupPending = false;
  /**
   * Title and three hint lines of the level, shown on its title card.
   */
  String levelTitle = "";
  String hintLine1 = "";
  String hintLine2 = "";
  String hintLine3 = "";
  /**
   * Author of a custom level, shown on its title card.
   */
  String levelAuthor = "";
  /**
   * Whether levelThumbnails holds this page's images.
   */
  boolean thumbnailsReady = false;
  /**
   * Name shown with the cached best score in the results tables.
   */
  String playerName = "";
  String popupId = "";
  String popupMaxVersion = "";
  String popupMessage = "";
  String popupOkLabel = "";
  String popupUrl = "";
  String popupCancelLabel = "";
  /**
   * Best score shown beside playerName; filled from scores[0] while still 0.
   */
  int bestScoreCache = 0;
  int deviceId = 0;
  float colorRed = 0.33F;
  float colorGreen = 0.33F;
  float colorBlue = 0.33F;
  /**
   * While set, level-select touches and refreshPage do nothing; it is volatile because it is read
   * across threads.
   */
  volatile boolean busy = false;
  /**
   * The two lines drawn by the message overlay.
   */
  String messageLine = "";
  String messageDetail = "";
  String editName = "";
  String editText = "";
  /**
   * Deadly wall that chases the ball in free run; startFreeRun points it at the last slot of the
   * wall pool.
   */
  Wall chaseWall = new Wall(this);
  /**
   * Kind of the bitmap in cachedBackground; -1 makes the next getBackground decode again.
   */
  int cachedKey = -1;
  /**
   * Screen size in pixels; it starts at 1 rather than 0 until surfaceChanged sets it.
   */
  int screenWidth = 1;
  int screenHeight = 1;
  /**
   * True while the preferences screen opened from the options panel is showing.
   */
  boolean preferencesOpen = false;
  /**
   * Counts updates from 0 to 199 and wraps; the rope wave reads it.
   */
  int frameCounter = 0;
  float starTimer = 0.0F;
  int starIndex = 0;
  /**
   * Whether a downloaded level is also written to its level file.
   */
  boolean editAfterLoad = false;
  /**
   * Rope points from the ball (index 0) to the anchor (last index), with their previous positions
   * for verlet integration.
   */
  float[] ropeX = new float[28];
  float[] ropeY = new float[ropeX.length];
  float[] ropePrevY = new float[ropeX.length];
  float[] ropePrevX = new float[ropeX.length];
  /**
   * Seconds left of the wave that follows a pull.
   */
  float ropeWaveTime = 0.0F;
  /**
   * Side, 1 or -1, toward which the pull wave pushes the rope; chosen at random on each pull.
   */
  float spinDirection = 1.0F;
  /**
   * True while the rope is at full length and drawn straight; false lets the points sag under
   * gravity.
   */
  boolean ropeTaut = true;
  /**
   * Set by a hard jerk on the rope; it adds a sine wave to the straight rope.
   */
  boolean ropeWaving = false;
  /**
   * Loop flag for the render thread, cleared by stopThread.
   */
  boolean threadRunning = false;
  /**
   * Kept by startMusic and stopMusic.
   */
  boolean musicPlaying = false;
  /** The running game's activity, for the full version's screens. */
  public static volatile angular settings;
  /**
   * The surface holder, also the lock held while state shared with drawing is changed.
   */
  SurfaceHolder holder = getHolder();
  /**
   * Handler that receives arg1 codes for work on the UI side.
   */
  volatile Handler handler;
  Resources resources;
  /**
   * Drawing and update thread; a new one replaces it when the old one has ended.
   */
  private RenderThread gameThread;
  /**
   * Images indexed by sprite kind, then animation frame; the kind numbers used throughout index
   * this array.
   */
  Drawable[][] animationFrames;
  /**
   * Per-kind sizes: spriteWidths and spriteHeights in pixels, imageWidths and imageHeights in
   * reference units, all filled by initGraphics.
   */
  int[] spriteWidths;
  int[] spriteHeights;
  int[] imageWidths;
  int[] imageHeights;
  /**
   * Button and icon images drawn at reference coordinates; the intrinsic sizes of some also serve
   * as touch areas in onTouch and handleOptionsTouch.
   */
  Drawable mainGameButton;
  Drawable restartButton;
  Drawable exitGameButton;
  Drawable endGameButton;
  Drawable buyGameButton;
  Drawable resumeButton;
  Drawable freeRunButton;
  Drawable skipButton;
  Drawable changeNameButton;
  Drawable bigFullVersionButton;
  Drawable bigBackButton;
  Drawable optionsButton;
  Drawable optionsButtonDark;
  Drawable settingsButtonDown;
  Drawable settingsButtonUp;
  Drawable ballButton;
  Drawable viewButtonClose;
  Drawable zoomInIcon;
  Drawable zoomOutIcon;
  Drawable viewButtonFar;
  Drawable starFull;
  Drawable starEmpty;
  Drawable starSmallFull;
  Drawable starSmallEmpty;
  Drawable lockIcon;
  Drawable grappleIcon;
  Drawable customLevelsButton;
  Drawable leftArrow;
  Drawable rightArrow;
  Drawable returnArrow;
  Drawable springButton;
  Drawable springButtonGrayed;
  /**
   * Wall textures by mode and sub-mode; iconFor maps a pair to one of them.
   */
  Drawable textureGrass;
  Drawable textureHot;
  Drawable textureMud;
  Drawable textureGray;
  Drawable textureGlass;
  Drawable textureGlassCracked;
  Drawable textureGrassSpace;
  Drawable textureGrassCave;
  /**
   * Three-frame animations for the hot space texture and the cave torch tiles, advanced every 0.1
   * s by pulseHighlight.
   */
  Drawable[] textureHotSpace;
  Drawable textureMudSpace;
  Drawable textureGraySpace;
  Drawable[] caveTorches;
  /**
   * The eight ball looks; the chosen one becomes kind 16.
   */
  Drawable[] ballImages;

  /**
   * Registers this view for surface callbacks, creates the handler and an unstarted render thread,
   * builds the object pools and loads every image. Sizes that depend on the screen come later,
   * from surfaceChanged.
   */
  public theview(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    //These methods set up view and other functionality.
    holder.addCallback(this);
    this.handler = new GameHandler(this);
    this.resources = context.getApplicationContext().getResources();
    this.gameThread = new RenderThread(this);
    setFocusable(true);//Make sure we get key events.
    // initResources builds the pools and loads the sounds before the image tables below are
    // filled.
    initResources(context);

    context.getApplicationContext();

    //Fill the sprite array. Use an array of drawables.
    animationFrames = new Drawable[30][1];
    spriteWidths = new int[30];
    spriteHeights = new int[30];
    imageWidths = new int[30];
    imageHeights = new int[30];

    mainGameButton = this.resources.getDrawable(R.drawable.maingamebutton);

    restartButton = this.resources.getDrawable(R.drawable.restartbutton);

    exitGameButton = this.resources.getDrawable(R.drawable.exitgamebutton);

    endGameButton = this.resources.getDrawable(R.drawable.endgamebutton);
    buyGameButton = this.resources.getDrawable(R.drawable.buygamebutton);
    resumeButton = this.resources.getDrawable(R.drawable.resumebutton);
    freeRunButton = this.resources.getDrawable(R.drawable.freerunbutton);
    skipButton = this.resources.getDrawable(R.drawable.skipbutton);
    changeNameButton = this.resources.getDrawable(R.drawable.changenamebutton);
    bigFullVersionButton = this.resources.getDrawable(R.drawable.bigfullversionbutton);
    bigBackButton = this.resources.getDrawable(R.drawable.bigbackbutton);
    optionsButton = this.resources.getDrawable(R.drawable.optionsbutton);
    optionsButtonDark = this.resources.getDrawable(R.drawable.optionsbuttondark);
    settingsButtonDown = this.resources.getDrawable(R.drawable.settingsbuttondown);
    settingsButtonUp = this.resources.getDrawable(R.drawable.settingsbuttonup);
    ballButton = this.resources.getDrawable(R.drawable.ballbutton);
    viewButtonClose = this.resources.getDrawable(R.drawable.viewbuttonclose);
    zoomInIcon = this.resources.getDrawable(R.drawable.zoominicon);
    zoomOutIcon = this.resources.getDrawable(R.drawable.zoomouticon);
    viewButtonFar = this.resources.getDrawable(R.drawable.viewbuttonfar);
    starFull = this.resources.getDrawable(R.drawable.starfull);
    starEmpty = this.resources.getDrawable(R.drawable.starempty);
    starSmallFull = this.resources.getDrawable(R.drawable.starsmallfull);
    starSmallEmpty = this.resources.getDrawable(R.drawable.starsmallempty);
    lockIcon = this.resources.getDrawable(R.drawable.lock);
    grappleIcon = this.resources.getDrawable(R.drawable.grapple);
    customLevelsButton = this.resources.getDrawable(R.drawable.customlevelsbutton);
    leftArrow = this.resources.getDrawable(R.drawable.leftarrow);
    rightArrow = this.resources.getDrawable(R.drawable.rightarrow);
    returnArrow = this.resources.getDrawable(R.drawable.returnarrow);
    springButton = this.resources.getDrawable(R.drawable.springbutton);
    springButtonGrayed = this.resources.getDrawable(R.drawable.springbuttongrayed);
    textureGrass = this.resources.getDrawable(R.drawable.texturegrass);
    textureHot = this.resources.getDrawable(R.drawable.texturehot);
    textureMud = this.resources.getDrawable(R.drawable.texturemud);
    textureGray = this.resources.getDrawable(R.drawable.texturegray);
    textureGlass = this.resources.getDrawable(R.drawable.textureglass);
    textureGlassCracked = this.resources.getDrawable(R.drawable.textureglasscracked);
    textureGrassSpace = this.resources.getDrawable(R.drawable.texturegrassspace);
    textureGrassCave = this.resources.getDrawable(R.drawable.texturegrasscave);
    textureHotSpace = new Drawable[3];
    textureHotSpace[0] = this.resources.getDrawable(R.drawable.texturehotspace1);
    textureHotSpace[1] = this.resources.getDrawable(R.drawable.texturehotspace2);
    textureHotSpace[2] = this.resources.getDrawable(R.drawable.texturehotspace3);
    textureMudSpace = this.resources.getDrawable(R.drawable.texturemudspace);
    textureGraySpace = this.resources.getDrawable(R.drawable.texturegrayspace);
    caveTorches = new Drawable[3];
    caveTorches[0] = this.resources.getDrawable(R.drawable.cavetorch1);
    caveTorches[1] = this.resources.getDrawable(R.drawable.cavetorch2);
    caveTorches[2] = this.resources.getDrawable(R.drawable.cavetorch3);
    ballImages = new Drawable[8];
    ballImages[0] = this.resources.getDrawable(R.drawable.ball);
    ballImages[1] = this.resources.getDrawable(R.drawable.basketball);
    ballImages[2] = this.resources.getDrawable(R.drawable.ball2);
    ballImages[3] = this.resources.getDrawable(R.drawable.ball3);
    ballImages[4] = this.resources.getDrawable(R.drawable.ball4);
    ballImages[5] = this.resources.getDrawable(R.drawable.ball5);
    ballImages[6] = this.resources.getDrawable(R.drawable.ball6);
    ballImages[7] = this.resources.getDrawable(R.drawable.ball7);

    // Kind 1, the fan, animates over three frames; drawFrame steps it every 40 ms during play.
    animationFrames[1] = new Drawable[3];
    animationFrames[1][0] = this.resources.getDrawable(R.drawable.fan1);
    animationFrames[1][1] = this.resources.getDrawable(R.drawable.fan2);
    animationFrames[1][2] = this.resources.getDrawable(R.drawable.fan3);

    animationFrames[0] = new Drawable[3];
    animationFrames[0][0] = this.resources.getDrawable(R.drawable.ballhalf1);
    animationFrames[0][1] = this.resources.getDrawable(R.drawable.ballhalf2);
    animationFrames[0][2] = this.resources.getDrawable(R.drawable.ballhalf3);

    animationFrames[2][0] = this.resources.getDrawable(R.drawable.blacksmoke);
    animationFrames[4][0] = this.resources.getDrawable(R.drawable.glasspiece);
    animationFrames[3][0] = this.resources.getDrawable(R.drawable.fansmoke);
    animationFrames[5][0] = this.resources.getDrawable(R.drawable.gcontrolnormal);
    animationFrames[6][0] = this.resources.getDrawable(R.drawable.gcontroloff);
    animationFrames[8][0] = this.resources.getDrawable(R.drawable.glasspiece2);
    animationFrames[7][0] = this.resources.getDrawable(R.drawable.cloud1);
    animationFrames[9][0] = this.resources.getDrawable(R.drawable.glasspiece3);
    animationFrames[10][0] = this.resources.getDrawable(R.drawable.gdircontrolnormal);
    animationFrames[11] = new Drawable[4];
    animationFrames[11][0] = this.resources.getDrawable(R.drawable.asteroid1);
    animationFrames[11][1] = this.resources.getDrawable(R.drawable.asteroid2);
    animationFrames[11][2] = this.resources.getDrawable(R.drawable.asteroid3);
    animationFrames[11][3] = this.resources.getDrawable(R.drawable.asteroid4);

    animationFrames[12][0] = this.resources.getDrawable(R.drawable.gdircontroloff);
    animationFrames[13][0] = this.resources.getDrawable(R.drawable.blacksmoke);
    animationFrames[14][0] = this.resources.getDrawable(R.drawable.blacksmoke);
    animationFrames[15][0] = this.resources.getDrawable(R.drawable.window);
    // Kind 16 is the ball; loadPreferences and the options panel replace this with the chosen ball
    // image.
    animationFrames[16][0] = ballImages[0];
    animationFrames[17][0] = this.resources.getDrawable(R.drawable.arrow);
    animationFrames[18][0] = this.resources.getDrawable(R.drawable.garrownormal);
    animationFrames[19][0] = this.resources.getDrawable(R.drawable.garrowgray);
    animationFrames[20][0] = this.resources.getDrawable(R.drawable.grassclump1);
    animationFrames[21][0] = this.resources.getDrawable(R.drawable.grassclump2);
    animationFrames[22][0] = this.resources.getDrawable(R.drawable.grassclump3);
    animationFrames[23][0] = this.resources.getDrawable(R.drawable.root1);
    animationFrames[24][0] = this.resources.getDrawable(R.drawable.root2);
    animationFrames[25][0] = this.resources.getDrawable(R.drawable.root3);
    animationFrames[26][0] = this.resources.getDrawable(R.drawable.bug);
    animationFrames[27][0] = this.resources.getDrawable(R.drawable.dipchip);
    animationFrames[28][0] = this.resources.getDrawable(R.drawable.stars);
    animationFrames[29][0] = this.resources.getDrawable(R.drawable.stars2);
  }

  /**
   * Removes vertex selectedIndex by copying the other vertices into arrays one shorter, refusing
   * when only three remain. With 5 vertices and selectedIndex 4, the new arrays take entries 0 to
   * 3, and selectedIndex wraps to 0.
   */
  private void deleteVertex()//This method deletes the selected vertex.
  {
    // Three is the fewest a polygon wall may have, so a deletion must leave at least that many.
    if(selectedWall.xs.length > 3){
      float[] xPoints = selectedWall.xs;
      float[] yPoints = selectedWall.ys;
      // Create new arrays to hold the modified vertices
      float[] newX = new float[xPoints.length - 1];
      float[] newY = new float[yPoints.length - 1];

      // Copy the vertices to the new arrays, except for the selected one
      for(int index = 0; index < newX.length; index++)
      {
        if(index < selectedIndex)
        {
          // Copy the vertices that come before the one to delete
          newX[index] = xPoints[index];
          newY[index] = yPoints[index];
        }
        else
        {
          // Copy the vertices that come after the one to delete, shifting them down by
          // one index
          newX[index] = xPoints[index + 1];
          newY[index] = yPoints[index + 1];
        }
      }
      // When the last vertex was removed, the selection moves to the first.
      if(selectedIndex >= newX.length)
      {
        selectedIndex = 0;
      }

      // Set the vertices of the wall to the modified arrays
      selectedWall.xs = newX;
      selectedWall.ys = newY;
      hasUndo = true;
      showMessage("Deleted");
      return;
    }
    showMessage("Walls need at least 3 vertices");
  }

  /**
   * Ends the current tool. It clears the tool state, turns off polygons left with too few corners
   * and, if anything changed, writes a new numbered undo file and a temp copy of the level.
   */
  private void resetEditState(){
    // Tool 11 can leave repeated vertices in the selected wall, so they are cleaned up before the
    // tool is cleared. A polygon left with fewer than 3 corners is turned off below instead.
    if(tool == 11 && cornerCount >= 3) selectedWall.removeDuplicateVertices();
    //Set all tool and editing states to the default, "neutral" state where nothing in particular is being edited.
    tool = 0;
    toolStep = 0;
    cornerCount = 0;
    boundaryIndex = 0;
    editsSaved = false;
    toolConfirmed = false;

    // Turn off any running wall that is not a circle and has fewer than 3 vertices.
    for(int i=0; i<walls.length; i++){
      Wall eachWall = walls[i];
      if(eachWall.running){
        if(eachWall.isCircle || eachWall.xs.length >= 3)
          {eachWall.running = true;}
        else
          {eachWall.running = false;}
      }
    }
    editMode = -1;
    // Writing the next undo file and setting undoCount to it drops any redo steps past this point.
    // Example: at position 2 with count 4, a new edit writes undo3 and leaves the count at 3.
    if(hasUndo){
      hasUndo = false;
      // Advance the undo counter
      undoPosition++;
      undoCount = undoPosition;
      // Save undo level to file
      saveLevel("AngularVelocityEditor/TemporaryFiles/undo"+undoPosition);
      // Save a copy of the level to the temp file so it can be restored later.
      saveLevel("AngularVelocityEditor/TemporaryFiles/custom-level-"+levelId+"-temp");
    }
  }

  /**
   * Switches to the editor on the current level, reports when a newer unsaved temp copy exists,
   * and restarts the undo history from the level as loaded.
   */
  private void openInEditor(){
    // The ad would lie over the editor's tabs, so it is off as in play.
    disableAd();
    // The state switch, level load and camera move happen under the holder lock, which
    // surfaceChanged and renderThumbnail also take.
    synchronized(holder){
      state = 5;
      editMode = -1;
      editorDragging = false;
      currentZoom = defaultZoom;
      loadLevelData(levelId);
      // scrollWorld brings the ball into the camera's middle band at the reset zoom.
      scrollWorld();
      // If the temp file is newer than the saved level, notify the user that they have unsaved work that has been recovered.
      String tempPath, lvlPath;
      tempPath = "AngularVelocityEditor/TemporaryFiles/custom-level-"+levelId+"-temp";
      lvlPath = "AngularVelocityEditor/custom-level-"+levelId+".lvl";
      File temporary = new File(Environment.getExternalStorageDirectory(), tempPath);
      File actual = new File(Environment.getExternalStorageDirectory(), lvlPath);
      if(temporary.exists() && actual.exists()){
        if(temporary.lastModified() > actual.lastModified()){
          // arg1 11 tells the UI side that recovered work is available.
          Message message = handler.obtainMessage();
          message.arg1 = 11;
          handler.sendMessage(message);
        }
      }
    }
    // Reset the counter representing the number of undo files that have been saved so far.
    undoPosition = 0;
    undoCount = 0;
    // Delete the undo files one by one until no file with the next number exists
    for(int i=0; true; i++){
      // Get the path of a potential undo file
      File undoLevel = new File(Environment.getExternalStorageDirectory(), "/AngularVelocityEditor/TemporaryFiles/undo"+i);
      // If there is no undo file named with the current integer, stop going through undo files
      if(undoLevel.delete() == false)
        { break; }
    }
    // Save the current level as the first undo step.
    saveLevel("AngularVelocityEditor/TemporaryFiles/undo"+undoPosition);
    hasUndo = false;
  }

  /**
   * Saves the current level to its .lvl file and returns true only when that write succeeds. When
   * customLevelMode is false or no card is mounted, it returns false without touching any file.
   */
  private boolean saveLevel(){
    boolean result = false;
    if(customLevelMode){
      String path = "AngularVelocityEditor/custom-level-"+levelId+".lvl";
      String cardStatus = Environment.getExternalStorageState();
      // Saving needs mounted external storage. The temp copy is deleted only after saveLevel(path)
      // succeeds, so unsaved work stays recoverable after a failed write.
      if(!cardStatus.equals(Environment.MEDIA_MOUNTED))
        { showMessage("No SD card was found. Unable to save."); }
      else if(saveLevel(path)){
        // Delete temp file
        String tempPath = "AngularVelocityEditor/TemporaryFiles/custom-level-"+levelId+"-temp";
        File temporary = new File(Environment.getExternalStorageDirectory(), tempPath);
        if(temporary.exists())
          temporary.delete();
        result = true;
      }
    }else{
      showMessage("That feature is not working currently");
    }
    return result;
  }

  private void resetLevel()//Clears the level of all objects but does not yet create new ones.
  {
    // Every pool is emptied by clearing running, so objects are reused rather than reallocated.
    clearArray(markers);
    clearArray(sparks);
    clearArray(goals);
    clearArray(zeroGravityControls);
    clearArray(walls);
    clearArray(goals);
    clearArray(arrows);
    clearArray(sceneryParticles);
    clearArray(zeroGravityControls);
    clearArray(reverseGravityControls);
    clearArray(fragments);
    clearArray(fans);
    // A grapple anchor from the previous level must not carry over.
    ropeAttached = false;
    // Reset the timers.
    zeroGravityTimer = 0;
    reverseGravityTimer = 0;
    dying = false;
    tileOffsetX = 0;
    // The cave background's tile rows start at the screen height in pixels.
    tileOffsetY = screenHeight;
    boundLeft = 0;
    boundBottom = 0;
    boundRight = 1000;
    // The default top bound is 600, while the field's initial value is 1000.
    boundTop = 600;
    backgroundIndex = 0;
    leftEdgeSubMode = 0;
    rightEdgeSubMode = 0;
    bottomEdgeSubMode = 0;
    topEdgeSubMode = 0;
    leftEdgeMode = 0;
    rightEdgeMode = 0;
    bottomEdgeMode = 0;
    topEdgeMode = 0;
    levelTitle = "";
    hintLine1 = "";
    hintLine2 = "";
    hintLine3 = "";
    levelTime = 0;
    levelDone = false;
    endHandled = false;
    ball.spin = 0;
    // The ball starts at (200, 100) unless the level file's p record moves it.
    placeBall(200,100);
  }


	/**
	 * Uses a fixed seed of 7, so a level gets the same decoration layout every time it is built.
	 * Does nothing when sceneryOn is false.
	 */
	private void spawnLevelParticles() {
		if (!sceneryOn) { return; }
		// A fixed seed repeats positions and looks; only the angles of the inner decorations
		// further down come from Math.random instead.
		Random generator = new Random(7);
		int timedWallCount = 0;
		for (Wall wall : walls) {
			if (wall.running) {
				if (customLevelMode) { wall.removeDuplicateVertices(); }
				// Mode 0 sub-mode 0 walls get edge tufts and inner decorations, mode 0 sub-mode 1
				// only inner ones, and mode 1 sub-mode 0 only edge tufts; mode 2 sub-mode 0 walls
				// are counted as smoke sources.
				boolean isFlat = (wall.mode == 0 && wall.subMode == 0);
				boolean isCeiling = (wall.mode == 0 && wall.subMode == 1);
				boolean isSlanted = (wall.mode == 1 && wall.subMode == 0);
				boolean isTimed = (wall.mode == 2 && wall.subMode == 0);
				if (isTimed) { timedWallCount++; }
				if (isFlat || isSlanted) {
					float spacing = 400; // aim to spawn one particle per X length
					// Mode 1 edges get sparser tufts, about one per 700 units instead of 400.
					if (wall.mode == 1) { spacing = 700; }
					if (!wall.isCircle) {
						// The first tuft lands a random fraction of one spacing along the first
						// edge, and each next one a further random fraction, so gaps average half
						// a spacing.
						float distanceAlong = spacing * generator.nextFloat();
						for (int i = 0; i < wall.xs.length; i++) {
							int next = i + 1;
							// The last vertex connects back to the first to close the outline.
							if (next >= wall.xs.length) { next = 0; }
							float length = distance(wall.xs[i], wall.ys[i], wall.xs[next], wall.ys[next]);
							int loops = 0;
							// At most 10 tufts per edge, which bounds how many pool slots one long
							// edge can take.
							while (distanceAlong < length && loops < 10) {
								// place a particle along the edge.
								loops++;
								int wallMode = wall.mode;
								Sprite pt = obtainParticle(generator, wallMode);
								pt.posX = wall.xs[i] + (distanceAlong / length) * (wall.xs[next] - wall.xs[i]);
								pt.posY = wall.ys[i] + (distanceAlong / length) * (wall.ys[next] - wall.ys[i]);
								// Aiming at the edge's end vertex lays the tuft along the edge.
								aimAt(pt, wall.xs[next], wall.ys[next]);
								hideIfBlockedOrOutside(pt, wall);
								distanceAlong += generator.nextFloat() * spacing;
							}
							// The leftover distance carries over to the next edge, so spacing
							// stays even across corners instead of restarting at each vertex; an
							// edge that hit the cap carries nothing.
							distanceAlong = Math.max(0, distanceAlong - length);
						}
					} else { // it is a circle.
						// For a circle the distance becomes an angle by dividing by the radius:
						// radius 200 and spacing 400 give steps of up to 2 radians, about six
						// tufts around on average, capped at 10.
						float arc = generator.nextFloat() * spacing / wall.radius;
						int loops = 0;
						while (arc < 2 * Math.PI && loops < 10) {
							loops++;
							int wallMode = wall.mode;
							Sprite pt = obtainParticle(generator, wallMode);
							pt.posX = wall.radius * FloatMath.cos(arc) + wall.centerX;
							pt.posY = wall.radius * FloatMath.sin(arc) + wall.centerY;
							// The tuft's angle is the tangent, a quarter turn back from the radius
							// direction.
							pt.angle = arc - 3.1415927f / 2;
							hideIfBlockedOrOutside(pt, wall);
							arc += generator.nextFloat() * spacing / wall.radius;
						}
					}
				}
				if (isFlat || isCeiling) {
					float width = wall.bounds.right - wall.bounds.left;
					float height = wall.bounds.top - wall.bounds.bottom;
					// One inner decoration per 400x400 area plus a random fraction that sometimes
					// rounds up: an 800x600 box gives 3 plus a fraction below 1, so 3 or 4.
					int loops = (int) (width * height / (400 * 400) + generator.nextFloat());
					// Capped at half the pool, 17 of 35 slots.
					if (loops > sceneryParticles.length / 2) { loops = sceneryParticles.length / 2; }
					for (int i = 0; i < loops; i++) {
						int wallMode = wall.mode;
						int wallSubMode = wall.subMode;
						Sprite pt = sceneryParticles[freeSlot(sceneryParticles)];
						if (wallMode == 0 && wallSubMode == 0) {
							// Kinds 26 and 27 are the inner decorations; kind 27 gets an angle of
							// 0 or a quarter turn.
							pt.kind = 26;
							pt.angle = (float) (Math.random() * Math.PI * 2);
						} else {
							pt.kind = 27;
							pt.angle = 3.1415927f / 2 * (int) (Math.random() * 2);
						}
						pt.posX = wall.bounds.left + generator.nextFloat() * width;
						pt.posY = wall.bounds.bottom + generator.nextFloat() * height;
						// A random point of the bounding box that falls outside the wall itself is
						// hidden.
						if (!wall.containsCenterPoint(pt.posX, pt.posY)) { pt.running = false; }
						else { hideIfBlockedOrOutside(pt, wall); }
						// Also hidden when farther than radius minus 12 from the wall's centre.
						if (distanceSquaredTo(pt, wall.centerX, wall.centerY) > (wall.radius - 12) * (wall.radius - 12)) {
							pt.running = false;
						}
					}
				}
			}
		} // end for-each wall
		// Each hot wall adds 1000 to the smoke delay limit; with none it is set to
		// Float.MAX_VALUE.
		if (timedWallCount == 0) { maxSpawnDelay = Float.MAX_VALUE; }
		else { maxSpawnDelay = timedWallCount * 1000; }
		spawnTimeLimit = maxSpawnDelay;
		// Runs once for each level boundary: left, right, bottom, top. Each is inset 15 units at
		// both ends, so its usable length is the span minus 30.
		for (int i = 0; i < 4; i++) {
			float length, xinc, yinc, edgeAngle, x, y;
			int wallMode, wallSubMode;
			if (i == 0) { // left edge
				wallMode = leftEdgeMode;
				wallSubMode = leftEdgeSubMode;
				x = boundLeft;
				y = boundBottom + 15;
				length = boundTop - boundBottom - 30;
				xinc = 0.0f; yinc = 1;
				edgeAngle = -3.1415927f / 2;
			} else if (i == 1) { // right
				wallMode = rightEdgeMode;
				wallSubMode = rightEdgeSubMode;
				x = boundRight;
				y = boundBottom + 15;
				length = boundTop - boundBottom - 30;
				xinc = 0.0f; yinc = 1;
				edgeAngle = 3.1415927f / 2;
			} else if (i == 2) { // bottom
				wallMode =  bottomEdgeMode;
				wallSubMode = bottomEdgeSubMode;
				x = boundLeft + 15;
				y = boundBottom;
				length = boundRight - boundLeft - 30;
				xinc = 1; yinc = 0.0f;
				edgeAngle = 0;
			} else {
				wallMode = topEdgeMode;
				wallSubMode = topEdgeSubMode;
				x = boundLeft + 15;
				y = boundTop;
				length = boundRight - boundLeft - 30;
				xinc = 1; yinc = 0.0f;
				edgeAngle = 3.1415927f;
			}
			// The top edge never counts as flat, so it only gets particles when slanted, at the
			// 700 spacing.
			boolean isFlat = (wallMode == 0 && wallSubMode == 0 && i != 3);
			boolean isSlanted = (wallMode == 1 && wallSubMode == 0);
			float spacing = 400; // aim to spawn a particle per X length
			if (!isFlat) { spacing = 700; }
			if (isFlat || isSlanted) {
				// Boundaries start up to two spacings in, and allow up to 15 tufts each.
				float distanceAlong = spacing * 2 * generator.nextFloat();
				int loops = 0;
				while (distanceAlong < length && loops < 15) {
					// place a particle along the edge.
					loops++;
					Sprite pt = obtainParticle(generator, wallMode);
					pt.posX = x + distanceAlong * xinc;
					pt.posY = y + distanceAlong * yinc;
					pt.angle = edgeAngle;
					// A tuft on a boundary is hidden where any running wall covers it.
					for (Wall wall : walls) {
						if (wall.running && wall.containsCenterPoint(pt.posX, pt.posY)) {
							pt.running = false;
						}
					}
					distanceAlong += generator.nextFloat() * spacing;
				}
			}
		}
	}

	/**
	 * Plays the button click at 30% volume.
	 */
	private void playButtonSound() {
		playSound(buttonSound, 0.3f);
	}
	
	/**
	 * Checked and changed under the holder lock, so the render thread never sees a half-applied
	 * pause.
	 */
	private void pauseIfPlaying() {
		synchronized (holder) {
			if (state == 4) {
				setState(2);
			}
		}
	}
	
	/**
	 * While paused, phase 1 is cleared on the first call, and only a later call resumes. While
	 * playing, it pauses.
	 */
	private void togglePause() {
		if (state == 2) {
			if (phase == 1) { phase = 0; }
			else { startPlaying(); }
		} else if (state == 4) {
			phase = 0;
			pauseIfPlaying();
		}
		// In the editor the same keys ask to leave instead.
		if (state == 5) { requestEditorExit(); }
	}
	
	/**
	 * Leaves at once when the edits are saved; otherwise arg1 10 asks the UI side to confirm.
	 */
	private void requestEditorExit() {
		if (editsSaved) { leaveState(); }
		else {
			Message m = handler.obtainMessage();
			m.arg1 = 10;
			handler.sendMessage(m);
		}
	}

	/**
	 * Resumes from state 2 into state 4.
	 */
	private void startPlaying() {
		if (state == 2) {
			synchronized (holder) {
				// Pushing the frame time 100 ms ahead keeps the first frame after resuming from
				// jumping forward.
				lastFrameTime = System.currentTimeMillis() + 100; // slightly delay next frame to avoid catch-up
				// Outside free run the zoom returns to the player's default, replacing the
				// overview zoom fitView set for the pause screen.
				if (!freeRunMode) { currentZoom = defaultZoom; }
			}
			setState(4);
		}
	}

	/**
	 * Code 1 asks the UI handler to turn the ad off; enableAd uses code 0 to turn it on.
	 */
	private void disableAd() {
		Message m = handler.obtainMessage();
		m.arg1 = 1;
		handler.sendMessage(m);
	}
	
	final void enableAd() {
		Message m = handler.obtainMessage();
		m.arg1 = 0;
		handler.sendMessage(m);
	}
	
	/**
	 * A Java thread cannot be started twice, so a finished one is replaced with a new
	 * RenderThread. threadRunning is set before start so the loop sees it from its first pass.
	 */
	private void startThread() {
		if (gameThread.getState() == Thread.State.NEW) {
			threadRunning = true;
			gameThread.start();
		} else if (gameThread.getState() == Thread.State.TERMINATED) {
			gameThread = new RenderThread(this);
			threadRunning = true;
			gameThread.start();
		} else { threadRunning = true; }
	}
	
	/**
	 * Clearing threadRunning tells the render loop to end. The join is retried after an interrupt, so
	 * this only returns once the thread has stopped.
	 */
	private void stopThread() {
		threadRunning = false;
		boolean retry = true;
		while (retry) {
			try {
				gameThread.join();
				retry = false;
			} catch (InterruptedException e) { }
		}
	}
	
	/**
	 * Straight-line distance between two points.
	 */
	static final float distance(float x1, float y1, float x2, float y2) {
		return FloatMath.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}
	
	/**
	 * Angle in radians from the first sprite to the second, counterclockwise from +x.
	 */
	private static float angleBetween(Sprite fromSprite, Sprite toSprite) {
		return (float) Math.atan2(toSprite.posY - fromSprite.posY, toSprite.posX - fromSprite.posX);
	}
	
	static final float vectorLength(ViewPoint s) {
		return FloatMath.sqrt(s.posX * s.posX + s.posY * s.posY);
	}

	/**
	 * Claims a slot, places it at (x, y) and returns its index. Other fields keep their old
	 * values, so callers set velocity, kind and lifetime themselves.
	 */
	private static int addParticle(Sprite[] particles, float x, float y) {
		int free = freeSlot(particles);
		particles[free].posX = x;
		particles[free].posY = y;
		return free;
	}

	/**
	 * Returns the text for the button at buttonRow, buttonCol. When applyPress is true the press is also
	 * applied, so the same call both labels and handles the button.
	 */
	private String getButtonLabel(int buttonRow, int buttonCol, boolean applyPress) {
		// Fan settings: shown while the fan tool is unconfirmed, or while a fan's speed is changed
		// through the transform tool (toolStep 1).
		if ((tool == 0x10 && !toolConfirmed) || toolStep == 1) { // rope stuff
			if (buttonCol == 1) {
				switch (buttonRow) {
				case 1: return "Speed: " + airstreamStrength;
				default: return "";
				}
			} else if (buttonCol == 2) {
				switch (buttonRow) {
				case 1:
					// Rope speed moves in steps of 100 and is held between 100 and 1500. It is
					// written to the selected rope only while that rope is being edited
					// (toolStep 1).
					if (applyPress) { airstreamStrength += 100;
					if (airstreamStrength > 1500) { airstreamStrength = 1500; }
					if (toolStep == 1) { ((Rope) selectedObject).airSpeed = airstreamStrength; }
					}
					return "+100";
				case 2:
					if (applyPress) { airstreamStrength -= 100;
					if (airstreamStrength < 100) { airstreamStrength = 100; }
					if (toolStep == 1) { ((Rope) selectedObject).airSpeed = airstreamStrength; }
					}
					return "-100";
				default: return "";
				}
			}
		} else if (tool == 0x1C && !toolConfirmed) { // gravity zone settings
			// Gravity control settings before placement: type, and duration in steps of 1 or 10
			// seconds.
			if (buttonCol == 1) {
				switch (buttonRow) {
				case 1: return "Type: ";
				case 2: return "Time = " + gravControlTime;
				case 3: return "seconds";
				default: return "";
				}
			} else if (buttonCol == 2) {
				switch (buttonRow) {
				case 1:
					// The type cycles 1, 2, 1: zero gravity or reversed gravity.
					if (applyPress) { gravControlType++;
					if (gravControlType > 2) { gravControlType = 1; }
					}
					return gravControlType == 1 ? "Zero G" : "Negative G";
				case 2:
					// Adding has no upper limit; subtracting stops at 1.
					if (applyPress) { gravControlTime++;
					}
					return "+1";
				case 3:
					if (applyPress) { gravControlTime--;
					if (gravControlTime <= 0) { gravControlTime = 1; }
					}
					return "-1";
				default: return "";
				}
			} else if (buttonCol == 3) {
				switch (buttonRow) {
				case 1: return "";
				case 2:
					if (applyPress) { 
					gravControlTime += 10;
					}
					return "+10";
				case 3:
					if (applyPress) {
					gravControlTime -= 10;
					if (gravControlTime <= 0) { gravControlTime = 1; }
					}
					return "-10";
				default: return "";
				}
			}
		} else if (tool == 0x12 && toolStep == 13) {
			// Vertex editing on the chosen wall (tool 18, step 13); for circles only Change
			// selection has a label.
			if (buttonRow == 1) {
				switch (buttonCol) {
				case 0:
					if (applyPress && !selectedWall.isCircle) {
						deleteVertex();
					}
					return selectedWall.isCircle ? "" : "Delete vertex";
				case 1:
					if (applyPress && !selectedWall.isCircle) {
						hintMessage = "Touch to place a new vertex";
						// Step 14 waits for a touch that becomes a new vertex after the selected
						// one.
						toolStep = 14;
					}
					return selectedWall.isCircle ? "" : "Add new vertex";
				case 2:
					if (applyPress) {
						toolStep = 12;
						if (selectedWall.isCircle) { hintMessage = "Touch center to move; touch outside to change radius."; }
						else { hintMessage = "Touch a vertex"; }
					}
					return selectedWall.isCircle ? "Change selection" : "Change vertex";
				case 3:
					if (selectedWall.isCircle) { return ""; }
					// alignWall(true) snaps the vertex's y to its closer neighbour's;
					// alignWall(false) snaps x.
					if (applyPress) { alignWall(true); }
					return "U/D align";
				default: return "";
				}
			} else if (buttonRow == 2) {
				switch (buttonCol) {
				case 3:
					if (selectedWall.isCircle) { return ""; }
					if (applyPress) { alignWall(false); }
					return "L/R align";
				default: return "";
				}
			}
		} else if (tool == 0x1a) { // move and scale stuff
			// Transform tool 26 after an object was chosen: the flips apply at once, while rotate,
			// scale and move set a toolStep that handleEditorDrag acts on.
			if (buttonRow == 1) {
				switch (buttonCol) {
				case 2:
					// selectedObject equal to selectedWall means a wall is selected. Otherwise only
					// the Rope class, compared against fans[0], offers a speed setting.
					if (selectedObject != selectedWall) {
						// Matching fans[0]'s class identifies a Rope, whose airSpeed is read into
						// airstreamStrength for the speed buttons.
						if (selectedObject.getClass() == fans[0].getClass()) {
							if (applyPress) {
								toolStep = 1;
								airstreamStrength = (int) ((Rope) selectedObject).airSpeed;
							}
							return "Change speed";
						}
						return "";
					}
					if (selectedWall.isCircle) { return ""; }
					if (applyPress) { flipWall(true); }
					return "Flip up/down";
				case 3:
					if (selectedObject != selectedWall) { return ""; }
					if (selectedWall.isCircle) { return ""; }
					if (applyPress) { flipWall(false); }
					return "Flip L/R";
				default: return "";
				}
			} else if (buttonRow == 2) {
				switch (buttonCol) {
				case 2:
					if (selectedObject == selectedWall && selectedWall.isCircle) { return ""; }
					if (applyPress) {
						// Toolsteps 2, 3 and 4 make drags rotate, scale or move the object.
						toolStep = 2;
						hintMessage = "Swipe up/down to rotate";
					}
					return "Rotate";
				case 3:
					if (selectedObject == selectedWall) {
						if (applyPress) {
							toolStep = 3;
							hintMessage = "Swipe up/down to scale";
						}
						return "Scale";
					}
					return "";
				default: return "";
				}
			} else if (buttonRow == 3) {
				switch (buttonCol) {
				case 3:
					if (applyPress) {
						toolStep = 4;
						hintMessage = "Swipe to move";
					}
					return "Move";
				default: return "";
				}
			} // end move stuff
		}  // end tool 26
		
		else if (tool == 6 || tool == 7) { // push walls to background
			// Push and pull share one screen; the buttons switch between tools 6 and 7.
			if (buttonRow == 1) {
				switch (buttonCol) {
				case 2:
					if (applyPress) { tool = 6; hintMessage = "Select wall to push to background"; }
					return tool == 6 ? "Pushing" : "Push";
				case 3:
					if (applyPress) { tool = 7; hintMessage = "Select wall to pull to foreground"; }
					return tool == 7 ? "Pulling" : "Pull";
				default:
					return "";
				}
			}
		}
		
		else if (tool == 1 || tool == 3) { // main edit menu
			// Player and grapple placement share one screen; the buttons switch between tools 1
			// and 3.
			if (buttonRow == 1) {
				switch (buttonCol) {
				case 2:
					if (applyPress) {
						tool = 1; // player placement tool
						hintMessage = "Touch to place player";
					}
					return tool == 1 ? "Placing player" : "Place player";
				case 3:
					if (applyPress) { tool = 3; // becomes grapple placement tool
						hintMessage = "Set grapple, or touch empty space to remove.";
					}
					return tool == 3 ? "Placing grapple" : "Place grapple";
				default:
					return "";
				} // end edit menu
			}
		}
		
		else if (tool == 2) {
			// Bounds tool: each button picks which boundary the next touch moves.
			if (buttonRow == 1) {
				switch (buttonCol) {
				case 2:
					if (applyPress) {
						boundaryIndex = 3;
						hintMessage = "Touch to place level's top boundary";
					}
					return "^ Top";
				case 3:
					if (applyPress) {
						boundaryIndex = 2;
						hintMessage = "Touch to place level's right boundary";
					}
					return "Right >";
				default: return "";
				}
			} else if (buttonRow == 2) {
				switch (buttonCol) {
				case 2: // left
					if (applyPress) {
						boundaryIndex = 1;
						hintMessage = "Touch to place level's left boundary";
					}
					return "< Left";
				case 3: // bottom
					if (applyPress) {
						boundaryIndex = 4;
						hintMessage = "Touch to place level's bottom boundary";
					}
					return "Bottom v";
				default:
					return "";
				}
			}
		}
			
		// Unlisted cells are empty; an empty label tells the caller the touch hit no button.
		return "";
		}

	/**
	 * Picks the look by weighted chance. For wall mode 0: 30% kind 21, 20% kind 22, 50% kind 20. For
	 * other modes, about a third each of 23, 24 and 25.
	 */
	private Sprite obtainParticle(Random generator, int wallMode) {
		// obtain new particle
		Sprite pt = sceneryParticles[freeSlot(sceneryParticles)];
		
		// assign correct appearance
		float random = generator.nextFloat();
		// The seeded generator picks the look, so layouts repeat.
		if (wallMode == 0) {
			if (random < 0.3f) { pt.kind = 21; }
			else if (random < 0.5f) { pt.kind = 22; }
			else { pt.kind = 20; }
		} else {
			if (random < 0.33f) { pt.kind = 23; }
			else if (random < 0.67f) { pt.kind = 24; }
			else { pt.kind = 25; }
		}
		// done assigning appearance
		return pt;
	}

	/**
	 * (pointX, pointY) is the point and segStart to segEnd is the segment. The result goes in
	 * toClosest as the vector from the point to the nearest point of the segment.
	 */
	static final void closestPointOnSegment(float pointX, float pointY,
			float segStartX, float segStartY, float segEndX, float segEndY, ViewPoint toClosest) {
		// returns a vector from the collision point, with length reflecting depth inside, and
		// direction pointing towards closest point of segment.

		float dist;
		dist = distance(segStartX, segStartY, segEndX, segEndY);
		// A zero-length segment has no direction, so the vector points to its end.
		if (dist == 0f) {
			// seg is a point. just use it
			toClosest.posX = segEndX - pointX; 
			toClosest.posY = segEndY - pointY;
		} else {
			// project sx, sy onto segment, clipping at the ends
			float unitX = (segEndX - segStartX) / dist, unitY = (segEndY - segStartY) / dist; // lengths set to 1
			// A dot product with the unit direction gives how far along the segment the point
			// projects. Example: segment (0,0) to (10,0) and point (4,3) give projection 4, inside
			// the segment, so the result is (0,-3).
			float projection = (pointX - segStartX) * unitX + (pointY - segStartY) * unitY; // actual meaning is distance along segment from start
			if (projection > dist) { // closest point is the end.
				toClosest.posX = segEndX - pointX;
				toClosest.posY = segEndY - pointY;
			} else if (projection < 0) { // closest point is the start
				toClosest.posX = segStartX - pointX;
				toClosest.posY = segStartY - pointY;
			} else { // closest point is somewhere in between. calculate vector to it.
				pointX -= segStartX; pointY -= segStartY;
				toClosest.posX = -(pointX - projection * unitX);  toClosest.posY = -(pointY - projection * unitY);
			}
		}
	}

	/**
	 * Draws sprites like drawSprites but with sizes multiplied by thumbnailRatio, since
	 * spriteWidths and spriteHeights hold pixel sizes for the full screen while the thumbnail
	 * canvas is smaller.
	 */
	private void drawThumbnailSprites(float thumbnailRatio, Canvas thumbCanvas, Sprite[] spritesToDraw) {
		for (Sprite s : spritesToDraw) {
			if (s.running) {
				int bmWidth = Math.round(spriteWidths[s.kind] * currentZoom * thumbnailRatio);
				int bmHeight = Math.round(spriteHeights[s.kind] * currentZoom * thumbnailRatio);
				float y = toCanvasY(s.posY);
				float x = toCanvasX(s.posX);
				if (s.customSize) {
						bmWidth = Math.round(s.customWidth * currentZoom * thumbnailRatio);
						bmHeight = Math.round(s.customHeight * currentZoom * thumbnailRatio);
				}
				// Rotation or mirroring is undone by the matching restore after drawing.
				if (s.drawRotated || s.drawMirrored) { thumbCanvas.save(); }
				if (s.drawRotated) {
					float angle = (float) (-1.0f * s.angle * 180 / Math.PI);
					if (s.drawMirrored && Math.abs(s.angle) > Math.PI / 2) { // straighten particles sometimes
						thumbCanvas.scale(1, -1, x, screenHeight - y);
						angle *= -1;
					}
					thumbCanvas.rotate(angle, x, screenHeight - y);
				}
				else if (s.drawMirrored && s.velocityX < 0) { thumbCanvas.scale(-1, 1, x, screenHeight - y); }
				// Canvas y grows downward, so the sprite's top is screenHeight minus its upper
				// edge.
				y = screenHeight - (int) (y + s.drawOffsetY * bitmapScale * currentZoom + bmHeight/2);
				x = (int) (x - bmWidth / 2 + s.drawOffsetX * bitmapScale * currentZoom);
				animationFrames[s.kind][s.frame].setBounds((int) x, (int) y, (int) (x + bmWidth),
						(int) (y + bmHeight));
				animationFrames[s.kind][s.frame].draw(thumbCanvas);
				if (s.drawRotated || s.drawMirrored) { thumbCanvas.restore(); }
			}
		}
	}

	/**
	 * Records a finished time or distance in the local top 8 for levelId, inserts it into the
	 * online tables held in memory and, with online display on, uploads it on a background thread.
	 */
	private void submitScore(float score, boolean lowerIsBetter) {
		SharedPreferences scorePrefs = activity.getPrefs();
		String name = scorePrefs.getString("lastname", "Player");
		// Stored as an int in hundredths: 12.5 becomes 1250.
		int scoreHundredths = Math.round(score * 100);
		for (int i = 0; i < scores.length; i++) {
			// Missing entries read as 99999 for times, so any time beats them, or as 0 for
			// distances.
			if (lowerIsBetter) { scores[i] = scorePrefs.getInt(levelId + "score" + i, 99999); }
			else { scores[i] = scorePrefs.getInt(levelId + "score" + i, 0); }
			scoreNames[i] = scorePrefs.getString(levelId + "name" + i, "-");
		}
		// Insertion from the bottom: each entry the new score beats moves down one place and the
		// new score takes its slot, and the last entry falls off. Example with times 100, 200, 300
		// and a new 150: 300 becomes 150, then 200 moves down and 150 moves up, giving 100, 150,
		// 200.
		for (int i = scores.length - 1; i >= 0; i--) {
			if ((lowerIsBetter && scores[i] > scoreHundredths) || (!lowerIsBetter && scores[i] < scoreHundredths)) {
				if (i < scores.length - 1) {
					scores[i+1] = scores[i];
					scoreNames[i+1] = scoreNames[i];
				}
				scores[i] = scoreHundredths;
				scoreNames[i] = name;
			}
		}
		
		SharedPreferences.Editor prefsEditor = scorePrefs.edit();
		for (int i = 0; i < scores.length; i++) {
			prefsEditor.putInt(levelId + "score" + i, scores[i]);
			prefsEditor.putString(levelId + "name" + i, scoreNames[i]);
		}
		prefsEditor.commit();
				
		// update high scores
		if (onlineScoresLoaded) {
			// The same insertion into each of the three online tables, so they show the new score
			// at once.
			for (int mode = 0; mode < 3; mode++) {
				for (int i = onlineScores[mode].length - 1; i >= 0; i--) {
					if ((onlineScores[mode][i] > scoreHundredths && lowerIsBetter)
						|| (onlineScores[mode][i] < scoreHundredths && !lowerIsBetter)) {
						if (i < onlineScores[mode].length - 1) {
							onlineScores[mode][i+1] = onlineScores[mode][i];
							onlineNames[mode][i+1] = onlineNames[mode][i];
						}
						onlineScores[mode][i] = scoreHundredths;
						onlineNames[mode][i] = name;
					}
				}
			}
		}
		
		if (displayOnline) {
			int random = (int) (Math.random() * 30000);
			// Three check values go with the upload; ScoreUploader receives them along with the
			// name, score, level and random value.
			int a = 1, b = 1, c = 1;
			// The three check values are computed only when customLevelMode is false; otherwise they stay
			// 1.
			if (!customLevelMode) {
				a = ((levelId * scoreHundredths - levelId + 986)) % 5986;
				b = ((scoreHundredths * scoreHundredths + levelId * levelId + 13)) % 20351;
				c = ((levelId * scoreHundredths - scoreHundredths + 53 + random)) % 25448;
			}
			// The upload runs on its own thread, so the game does not wait for it.
			Thread background = new Thread(new ScoreUploader(this, name, scoreHundredths, levelId, random, a, b, c));
			background.start();
		}
	}


    /**
     * Allocates the game objects and loads the sound effects.
     */
    private final void initResources(Context context) {
		// Local best table of 8, and three online tables of 8.
		scores = new int[8];
		scoreNames = new String[8];
		onlineScores = new int[3][8];
		onlineNames = new String[3][8];
		onlineTitles = new String[3];
		// The number of built-in levels.
		levelCount = 20;
		editName = "";
		editText = "";

		// Each pool is filled with objects once; levels then reuse them through freeSlot instead
		// of allocating.
		balls = new Ball[1];
		for (int i = 0; i < balls.length; i++) {
			balls[i] = new Ball(this);
		}
		ball = balls[0];

		fragments = new Bomb[16];
		for (int i = 0; i < fragments.length; i++) {
			fragments[i] = new Bomb(this);
		}
		arrows = new Sprite[20];
		for (int i = 0; i < arrows.length; i++) {
			arrows[i] = new Sprite(this);
			arrows[i].drawRotated = true;
			// Kind 17 is the arrow image.
			arrows[i].kind = 17;
		}

		sceneryParticles = new Sprite[35];
		for (int i = 0; i < sceneryParticles.length; i++) {
			sceneryParticles[i] = new Sprite(this);
			sceneryParticles[i].drawRotated = true;
			sceneryParticles[i].kind = 20;
			// drawOffsetY moves the drawn image 12 units off the anchor point, in the sprite's
			// rotated frame.
			sceneryParticles[i].drawOffsetY = 12.0F;
		}

		gravityArrow = new Sprite(this);
		gravityArrow.drawRotated = true;
		// The gravity arrow sits at (60, 420) in reference units, near the top-left of the screen,
		// and is drawn without the camera.
		gravityArrow.posX = 60.0F;
		gravityArrow.posY = 420.0F;
		gravityArrow.drawOffsetX = 22.0F;
		gravityArrow.kind = 18;
		gravityArrow.running = true;

		zeroGravityControls = new Cannon[10];
		for(int i = 0; i < zeroGravityControls.length; i++) {
			zeroGravityControls[i] = new Cannon(this);
		}

		reverseGravityControls = new Cannon[10];
		for (int i = 0; i < reverseGravityControls.length; i++) {
			reverseGravityControls[i] = new Cannon(this);
			// Kind 10 is the reversed gravity control image; updateFrame swaps it for kind 12
			// while that effect is active.
			reverseGravityControls[i].kind = 10;
		}
		
		sparks = new TimedSprite[10];
		for(int i = 0; i < sparks.length; i++) {
			sparks[i] = new TimedSprite(this);
		}

		markers = new PreciseTimedSprite[30];
		for (int i = 0; i < markers.length; i++) {
			markers[i] = new PreciseTimedSprite(this);
		}
		goals = new Ball2[5];
		for (int i = 0; i < goals.length; i++) {
			goals[i] = new Ball2(this);
		}
		
		fans = new Rope[10];
		for (int i = 0; i < fans.length; i++) {
			fans[i] = new Rope(this);
		}
		backdrop = new Sprite[10];
		for (int i = 0; i < backdrop.length; i++) {
			backdrop[i] = new Sprite(this);
		}

		walls = new Wall[100]; 
		for (int i = 0; i < walls.length; i++) {
			walls[i] = new Wall(this);
		}

		wallTypeSubModes = new int[6];
		
		tempVector = new ViewPoint(this);
		clipRect = new Rect();
		ghost = new Sprite(this);
		
		clipPath = new Path();
		viewRect = new RectF();
		
		pageStarCounts = new int[6];
		// Up to 4 sounds can play at once on the music stream. The returned ids are what playSound
		// and similar calls use to play them.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

		failureSound = soundPool.load(context, R.raw.failure, 1);
		
		crackSound = soundPool.load(context, R.raw.windowcrack, 1);
		soundGrapple = soundPool.load(context, R.raw.spring, 1);
		bumpSound = soundPool.load(context, R.raw.bump1, 1);
		breakSound = soundPool.load(context, R.raw.windowbreak, 1);
		buttonSound = soundPool.load(context, R.raw.button, 1);
		flameSound = soundPool.load(context, R.raw.flame, 1);
	}
    
	/**
     * Draws the editor's selection markers, the drag line and the menu grid.
     */
	private void drawEditorOverlay(Canvas anchorCanvas) {
        // Dots on the corners placed so far by the polygon tool.
        if(cornerCount > 0) {
           			for(int i = 0; i < selectedWall.xs.length; i++) {
    					anchorCanvas.drawCircle(toCanvasX(selectedWall.xs[i]), screenHeight-toCanvasY(selectedWall.ys[i]), 7, dotPaint);
    				}
    	}
		// Move tool with an object chosen: dots on a wall's vertices, or one dot on the object.
		if(tool == 19 && toolStep == 21) {
			if (selectedObject.getClass() == walls[0].getClass()) {
				for(int i = 0; i < selectedWall.xs.length; i++) {
					anchorCanvas.drawCircle(toCanvasX(selectedWall.xs[i]), screenHeight-toCanvasY(selectedWall.ys[i]), 7, dotPaint);
				}
			} else {
				anchorCanvas.drawCircle(toCanvasX(selectedObject.posX), screenHeight-toCanvasY(selectedObject.posY), 7, dotPaint);
			}
		}
		// Vertex dots while editing a wall, or while the transform tool has a wall chosen.
		if (tool == 18 && toolStep != 11 || tool == 26 && selectedObject == selectedWall) {		
			for (int i = 0; i < selectedWall.xs.length; i++) {
				// the selected corner blinks while it is being moved
				if (toolStep != 13 || i != selectedIndex || frameTime % 500 < 250) {
					anchorCanvas.drawCircle(toCanvasX(selectedWall.xs[i]), screenHeight-toCanvasY(selectedWall.ys[i]), 7, dotPaint);
				}
			}
		}
		if (dragLineVisible) {
			drawLine(anchorCanvas, toScreenX(dragStartX), toScreenY(dragStartY), toScreenX(dragEndX), toScreenY(dragEndY), greenLinePaint);
		}
		// With no tool running, the tab row and the open tab's menu are drawn; cells are 213 by 55
		// units, with rows counting down from menuTop.
		if (editMode != 4) {
     	for (int row = 0; row < 10; row++) {
   			for (int col = 0; col < 4; col++) {
   				String menuCellLabel = menuLabel(row, col, false);
   				// Cells without a label are left undrawn.
   				if (menuCellLabel.length() == 0) continue;
				
   				if (row == 0 && col == 3) {
   					// The Wall Type tab shows the current type's texture, or the pulsing highlight
   					// for type 5.
   					if (wallTypeMode == 5) {
   			           highlightLevel = 0;
   			           pulseHighlight();
    				   drawBorderedBox(anchorCanvas, col*213, menuTop-row*55, 
   							(col+1)*213-2, menuTop-((row+1)*55-2), 
   							linePaint, highlightPaint);   				   
   				   } else {
   					drawTiledCell(anchorCanvas, row, col, iconFor(wallTypeMode, wallTypeSubModes[wallTypeMode]));
   				   }
   				   drawText("Wall Type", anchorCanvas, (col + 0.5f) * 213, menuTop - (row + 0.7f) * 55, blackCenterPaint);
   				   
   				} else if (row == 0 && col == editMode) { 
   				    // The open tab is shaded grey.
   				    drawBorderedBox(anchorCanvas, col * 213, menuTop-row * 55, 
   						(col+1) * 213-2, menuTop-((row+1) * 55-2), 
   						linePaint, greyOverlayPaint);
   				    drawFittedText(menuCellLabel, anchorCanvas, (col + 0.5f) * 213 -1, 
   					menuTop - (row + 0.7f) * 55, blackCenterPaint, 209);
   				} else {
   				  drawLabeledCell(anchorCanvas, row, col, menuCellLabel);
   				}
			}
		}
     	// The Wall Type tab fills rows 1 to 9 with the texture grid.
     	if (editMode == 3) {
     		for (int row = 1; row < 10; row++) {
       			for (int col = 0; col < 4; col++) {
       				drawCell(anchorCanvas, row, col, false);
       			}
       		}
     	}
		} else {
			// With a tool running, the top row holds the hint text across three columns and a Done
			// cell.
			drawScaledRect(anchorCanvas, 0, menuTop, 
   					641, menuTop-55, glowPaint);
			drawFittedText(hintMessage, anchorCanvas, 
					631, menuTop - 38.5f, blackRightSmallPaint, 626);
			drawLabeledCell(anchorCanvas, 0, 3, "Done");
			for (int row = 1; row < 5; row++) {
				for (int col = 0; col < 4; col++) {
					String buttonLabel = getButtonLabel(row, col, false);
					if (buttonLabel.length() == 0) continue;
					// Columns 0 and 1 show their labels on a band without border lines, except in
					// the wall edit tool, where every cell is a bordered button.
					if (col > 1 || tool == 18) {
						drawLabeledCell(anchorCanvas, row, col, buttonLabel);
					} else {
						drawScaledRect(anchorCanvas, col*213, menuTop-row*55, 
  								(col+1)*213-2, menuTop-((row+1)*55-2), 
  								glowPaint);
						drawFittedText(buttonLabel, anchorCanvas, (col + 0.5f) * 213, 
    								menuTop - (row + 0.7f) * 55, blackCenterPaint, 209);
					}
				}
			}
		}
     	
      	// Zoom buttons at (5,75) and (80,75); onTouch tests the same 70 by 70 boxes.
      	drawIcon(anchorCanvas, zoomInIcon, 5, 75);
     	
       	drawIcon(anchorCanvas, zoomOutIcon, 80, 75);
     
	}
	
	/**
	 * Draws a line given in reference units with y measured upward.
	 */
	private void drawLine(Canvas anchorCanvas, float ax, float ay, float bx, float by, Paint paint) {
		anchorCanvas.drawLine(bitmapScale*ax, this.screenHeight - bitmapScale*ay, bitmapScale*bx, screenHeight - bitmapScale*by, 
				paint);
	}
	
	/**
	 * Fills a box given in reference units with y measured upward, then outlines it; topY is the
	 * larger y.
	 */
	private void drawBorderedBox(Canvas anchorCanvas, float leftX, float topY, float rightX, float bottomY, Paint border, Paint fill) {
		anchorCanvas.drawRect(bitmapScale*leftX, this.screenHeight - bitmapScale*topY, bitmapScale*rightX, screenHeight - bitmapScale*bottomY, fill);
		anchorCanvas.drawLine(bitmapScale*leftX, this.screenHeight - bitmapScale*bottomY, bitmapScale*leftX, screenHeight - bitmapScale*topY, 
				border);
		anchorCanvas.drawLine(bitmapScale*rightX, this.screenHeight - bitmapScale*bottomY, bitmapScale*rightX, screenHeight - bitmapScale*topY, 
				border);
		anchorCanvas.drawLine(bitmapScale*leftX, this.screenHeight - bitmapScale*topY, bitmapScale*rightX, screenHeight - bitmapScale*topY, 
				border);
		anchorCanvas.drawLine(bitmapScale*leftX, this.screenHeight - bitmapScale*bottomY, bitmapScale*rightX, screenHeight - bitmapScale*bottomY, 
				border);	
	}	
	
	/** 
	 * Draws a menu cell filled with the given drawable repeated as tiles.
	 */
	private void drawTiledCell(Canvas anchorCanvas, int row, int col, Drawable icon) {					    
	  	drawBorderedBox(anchorCanvas, col*213, menuTop-row*55, 
					(col+1)*213-2, menuTop-((row+1)*55-2), 
					linePaint, glowPaint);
		// The cell rectangle in pixels, with y still measured upward.
		clipRect.bottom = (int) ((menuTop-((row+1)*55-2))*bitmapScale);
		clipRect.top = (int) ((menuTop-row*55)*bitmapScale);
		clipRect.left = (int) (col*213*bitmapScale);
		clipRect.right = (int) (((col+1)*213-2)*bitmapScale);			
		clipPath.reset();			
		clipPath.moveTo(clipRect.left, screenHeight-clipRect.bottom);
		clipPath.lineTo(clipRect.left, screenHeight-clipRect.top);
		clipPath.lineTo(clipRect.right, screenHeight-clipRect.top);
		clipPath.lineTo(clipRect.right, screenHeight-clipRect.bottom);
		
		anchorCanvas.save();
		anchorCanvas.clipPath(clipPath);
		
		int size = 200;
		int startX;
		// Steps left from the screen's right edge in 200 px tiles until at or left of the cell's
		// left edge, so the tiles line up on a grid anchored at the right edge.
		for (startX = screenWidth; startX > clipRect.left; startX -= size) {}
		int y;
		// Steps up from 0 to the first tile row at or above the cell top.
		for (y = 0; y < clipRect.top; y += size) {}
		
		int x = startX;
		// Rows go downward until they pass the cell bottom; the clip trims the overhang.
		while (y > clipRect.bottom) {
			for (; x < clipRect.right; x += size) {
				drawTile(anchorCanvas, icon, x, y);
			}
			y -= size;
			x = startX;
		}
		
		anchorCanvas.restore();
	}
	
	private void drawLabeledCell(Canvas anchorCanvas, int row, int col, String text) {
		drawBorderedBox(anchorCanvas, col*213, menuTop-row*55, 
				(col+1)*213-2, menuTop-((row+1)*55-2), 
				linePaint, glowPaint);
		drawFittedText(text, anchorCanvas, (col + 0.5f) * 213 - 1, 
				menuTop- (row + 0.7f) * 55, blackCenterPaint, 209);
	}
	
	/**
	 * 
	 * @param anchorCanvas Where to draw it
	 * @param iconDrawable The drawable at its original size
	 * @param x Left coordinate of iconDrawable to draw
	 * @param y Top coordinate of iconDrawable to draw 
	 */
	private void drawIcon(Canvas anchorCanvas, Drawable iconDrawable, float x, float y)  {
		y = screenHeight - bitmapScale*y;
		x = bitmapScale * x;
		iconDrawable.setBounds(Math.round(x), Math.round(y), Math.round(x+bitmapScale*iconDrawable.getIntrinsicWidth()), Math.round(y+bitmapScale*iconDrawable.getIntrinsicHeight()));
		iconDrawable.draw(anchorCanvas);
	}
	
	/** Draw all image-based animated sprites
	 */
	private void drawSprites(Canvas anchorCanvas,
			Sprite[] sprites) {
		for (Sprite g : sprites) {
			if (!g.running) continue;
			
			// Per-kind pixel size times zoom; the kind number indexes spriteWidths and
			// spriteHeights.
			int width = Math.round(spriteWidths[g.kind]*currentZoom), height = Math.round(spriteHeights[g.kind]*currentZoom);
			float y = toCanvasY(g.posY), x = toCanvasX(g.posX);
			// Sprites with customSize take their drawn size from customWidth and customHeight
			// instead of the per-kind image size.
			if (g.customSize) {
				width = Math.round(g.customWidth*currentZoom);
				height = Math.round(g.customHeight*currentZoom);
			}
			
			if (g.drawRotated || g.drawMirrored) anchorCanvas.save();

			if (g.drawRotated) {
				// World angles are counterclockwise radians, and Canvas.rotate takes clockwise
				// degrees, so the sign flips.
				float angle = (float) (-1 * g.angle*180/Math.PI);
				// A mirrored sprite turned past a quarter turn is flipped vertically first, so it
				// does not show upside down.
				if (g.drawMirrored && Math.abs(g.angle) > Math.PI/2) {
					anchorCanvas.scale(1, -1, x, screenHeight - y);
					angle = -1 * angle;
				} 
				anchorCanvas.rotate(angle,
						x,
						screenHeight - y);				
			} else if (g.drawMirrored && g.velocityX < 0) {				
				// A mirrored, unrotated sprite faces left while moving left.
				anchorCanvas.scale(-1, 1, x, screenHeight-y);
			}
		
			// drawOffsetY and drawOffsetX act as drawing offsets in level units here, scaled by the bitmap
			// scale and the zoom.
			float fudgeY = g.drawOffsetY*bitmapScale*currentZoom; 
			final int top = screenHeight - (int) (y+fudgeY+height/2), left = (int) (x-width/2	+ (g.drawOffsetX*bitmapScale*currentZoom));
			
			animationFrames[g.kind][g.frame].setBounds(left, 
					top, 
					left+width, 
					top+height);
			animationFrames[g.kind][g.frame].draw(anchorCanvas);
			if (g.drawRotated || g.drawMirrored) anchorCanvas.restore();
			
		}
	}
	
	/**
	 * Tiles a pixel rectangle with 200 px tiles whose grid is anchored at screenWidth - lastX and
	 * -lastY.
	 */
	private void drawTiledRect(Drawable tile, Rect  r, Canvas anchorCanvas) {
		int size = 200;
		float startX;
		for (startX = screenWidth - lastX; startX > r.left; startX -= size) {}
		
		float y;
		for (y = -lastY; y < r.top; y += size) {}
		
		float x = startX;
		while (y > r.bottom) {
			for (; x < r.right; x += size) {
				drawTile(anchorCanvas, tile, x, y);	
			}
			y -= size;
			x = startX;
		}
	}
	
	/**
	 * 
	 * @param text
	 * @param x Horizontal position of label
	 * @param y Baseline of label, measured upward
	 */
	final void drawText(String text, Canvas anchorCanvas, float x, float y, Paint paint) {
		anchorCanvas.drawText(text, bitmapScale * x, screenHeight - bitmapScale*y, paint);
	}
	
    /**
     *  Adjust text size to fit string within given width
     * @param text
     * @param anchorCanvas
     * @param x Horizontal position of label
     * @param y Baseline of label, measured upward
     */
    private void drawFittedText(String text, Canvas anchorCanvas, float x, float y, Paint paint, int maxWidth) {
    	// The paint's size is saved and restored, so the shrink affects only this text.
    	float size = paint.getTextSize();
		paint.getTextBounds(text, 0, text.length(), clipRect);
		// Shrinks in steps of 2 until the measured width fits; maxWidth is in reference units, so
		// it is multiplied by bitmapScale.
		while (clipRect.right > maxWidth*bitmapScale) {
			paint.setTextSize(paint.getTextSize()-2);
			paint.getTextBounds(text, 0, text.length(), clipRect); 
		}
		drawText(text, anchorCanvas, x, y, paint);
		paint.setTextSize(size);
    }
    /**
     * Stores the alert text first, then sends arg1 8, so the UI side can read it through
     * getAlertTitle and getAlertMessage.
     */
    private void postAlert(String title, String text) {
    	alertTitle = title;
    	alertMessage = text;
    	Message message = handler.obtainMessage();
    	message.arg1 = 8;
    	handler.sendMessage(message);
    }

	/**
	 * Applies the ball's contacts with gravity controls and goals; updateFrame calls it after each
	 * move step.
	 */
	private void handleContacts(Ball ball) {
		// When several cannons overlap the ball, the last one hit in array order sets the time.
		for(Cannon cannon : zeroGravityControls) {
			if (cannon.running && cannon.collide(ball)) {
				zeroGravityTimer = cannon.gravityTime;
			}
		}
		
		for(Cannon cannon : reverseGravityControls) {
			if (cannon.running && cannon.collide(ball)) {
				reverseGravityTimer = cannon.gravityTime;
			}
		}
		// A goal is hit when the ball's centre lies inside its rotated rectangle.
		for (Ball2 b : goals) {
			if (b.running && containsPointInSprite(b, ball.posX, ball.posY)) {
				b.running = false;
				playSound(breakSound);
				// break it into a 2x4 grid of fragments thrown away from the ball
		      	for (int x = 0; x < 2; x++) {
		      		for (int y = 0; y < 4; y++) {
		      			Bomb fragment = fragments[freeSlot(fragments)];
		      			// Offsets in the goal's own frame from kind 15's size, two columns by four
		      			// rows. For a 60x80 image the x offsets are -20 and 20 and the y offsets
		      			// -30, -10, 10 and 30; the cos and sin terms rotate them by the goal's
		      			// angle.
		      			float offsetX = -imageWidths[15]/3 + imageWidths[15]*x*2/3, offsetY = -imageHeights[15]/2 + imageHeights[15]/4*y+imageHeights[15]/8;
			      		fragment.posX = b.posX + FloatMath.cos(b.angle) * offsetX - FloatMath.sin(b.angle) * offsetY;
			      		fragment.posY = b.posY + offsetX * FloatMath.sin(b.angle) + offsetY * FloatMath.cos(b.angle);
			      		// Each piece keeps half the ball's velocity, plus a push away from the
			      		// ball of half its speed on each axis.
			      		fragment.velocityX = ball.velocityX/2;
			      		fragment.velocityY = ball.velocityY/2;
			      		float angle = angleBetween(ball, fragment);
			      		fragment.velocityX += Math.abs(ball.velocityX)/2 * FloatMath.cos(angle);
			      		fragment.velocityY += Math.abs(ball.velocityY)/2 * FloatMath.sin(angle);
			      		fragment.spawnRandom();
		      		}
		      	}
			}
		}		
	}	
	
	/**
	 * Point the sprite at the given location and stop it.
	 * @param sprite
	 * @param goalX
	 * @param goalY
	 */
	public static void aimAt(Sprite sprite, float goalX, float goalY) {
		sprite.angle = (float) Math.atan2(goalY-sprite.posY, goalX-sprite.posX);
		// Multiplying by 0 leaves velocityX and velocityY at zero, which stops the sprite. Only the
		// angle is kept, as the aim.
		sprite.velocityX = 0 * FloatMath.cos(sprite.angle);
		sprite.velocityY = 0 * FloatMath.sin(sprite.angle);
	}
	
	// Hides the sprite when it lies inside another wall or outside the level bounds.
	private void hideIfBlockedOrOutside(Sprite placedSprite, Wall source) {
		
		for(Wall otherWall : walls) {
			if (otherWall.running && otherWall != source && otherWall.containsCenterPoint(placedSprite.posX, placedSprite.posY)) {
				placedSprite.running = false;
			}
		}
		
		if (placedSprite.posX > boundRight) {
			placedSprite.running = false;
		} else if (placedSprite.posX < boundLeft) {
			placedSprite.running = false;
		} else if (placedSprite.posY > boundTop) {
			placedSprite.running = false;
		} else if (placedSprite.posY < boundBottom) {
			placedSprite.running = false;
		}
	}
	
	final static void scaleVector(ViewPoint v, float scale) {
		v.posX *= scale;
		v.posY *= scale;
	}
	


	/**
	 * Paints one frame: the level and HUD in states 2, 4 and 5, the promotion page in state 3, and
	 * the menu or level select in state 0. It also counts the message timer and touch cooldown
	 * down by wall-clock time and steps the fancy rope simulation with frameDelta.
	 */
	static void drawFrame(theview view, Canvas canvas) {
		// Nothing is drawn without a canvas.
		if (canvas != null) {
			view.frameNow = System.currentTimeMillis();
			view.elapsedSeconds = (view.frameNow - view.lastDrawTime) / 1000.0;
			// lastDrawTime takes frameTime, not frameNow, so elapsedSeconds on the next
			// frame is measured from wherever frameTime was last set.
			view.lastDrawTime = view.frameTime;
			// A negative touchCooldown counts as stopped. It keeps decreasing only while it is
			// zero or above, so it can finish slightly below zero.
			if (view.touchCooldown >= 0.0F) {
				view.touchCooldown = (float) (view.touchCooldown - view.elapsedSeconds);
			}
			// States 2, 4 and 5 draw the level.
			int playing = view.state == 4 ? 1 : 0;
			int playingOrIntro = (view.state == 2 ? 1 : 0) | playing;
			if (((view.state == 5 ? 1 : 0) | playingOrIntro) != 0) {
				view.canvas = canvas;
				if (view.state == 2) {
					// frameDelta 0 freezes the rope and the score rotation while paused.
					view.frameDelta = 0.0F;
				}
				// The background is built on first use and again by loadLevelFile.
				if (view.levelBackground == null) {
					view.initBackground();
				}
				if (view.backgroundIndex != 2) {
					if (view.freeRunMode) {
						// sky colour changes with distance travelled and height
						int red = (int) (255.0F - (view.ball.posX - view.chaseWall.xs[0]) / 8.0F);
						int blue = (int) ((5000.0F - view.ball.posY + 500.0F) / 5000.0F * 255.0F);
						int redClamped = Math.min(Math.max(0, red), 255);
						int blueClamped = Math.min(Math.max(0, blue), 255);
						canvas.drawARGB(255, redClamped, (int) (0.2 * blueClamped), blueClamped);
					} else {
						canvas.drawBitmap(view.levelBackground, 0.0F, 0.0F, null);
					}
					// Clouds or stars go on top, at pixel positions that scrollWorld moves.
					for (Sprite sprite : view.backdrop) {
						view.drawTile(canvas, view.animationFrames[sprite.kind][sprite.frame], sprite.posX, sprite.posY);
					}
				} else {
					Drawable tile = view.caveTorches[view.caveTorchFrame];
					float tileWidth = tile.getIntrinsicWidth();
					float tileHeight = tile.getIntrinsicHeight();
					// Moves tileOffsetX back by one tile whenever it leaves the range -tileWidth
					// to 0, so the tiles always cover the left edge.
					if (view.tileOffsetX > 0.0F) {
						view.tileOffsetX -= tileWidth;
					} else if (view.tileOffsetX < -tileWidth) {
						view.tileOffsetX += tileWidth;
					}
					// Keeps tileOffsetY within one tile above screenHeight; tileRow follows each
					// shift so the staggered rows keep their parity.
					if (view.tileOffsetY > view.screenHeight + tileHeight) {
						view.tileOffsetY -= tileHeight;
						view.tileRow--;
					} else if (view.tileOffsetY < view.screenHeight) {
						view.tileOffsetY += tileHeight;
						view.tileRow++;
					}
					int startX = (int) view.tileOffsetX;
					int tileY = (int) view.tileOffsetY + 1;
					int row = view.tileRow;
					int tileX = startX;
					// Rows are drawn from the top of the screen, y measured upward, down past 0.
					while (tileY > 0) {
						// every other row is shifted by half a tile
						if (row % 2 == 0) {
							tileX = (int) (startX - tileWidth / 2.0F);
						}
						row++;
						for (; tileX < view.screenWidth; tileX = (int) (tileX + tileWidth)) {
							view.drawTile(canvas, tile, tileX, tileY);
						}
						tileY = (int) (tileY - tileHeight);
						tileX = startX;
					}
				}
				view.drawWorld(canvas);
				// Decorations are hidden in the editor.
				if (view.state != 5) {
					view.drawSprites(canvas, view.sceneryParticles);
				}
				if (view.state == 4) {
					view.animateSprites(view.fans, 40);
				}
				// Draw order back to front: fans, arrows, goals, ball, debris, gravity controls.
				view.drawSprites(canvas, view.fans);
				view.drawSprites(canvas, view.arrows);
				view.drawSprites(canvas, view.goals);
				view.drawSprites(canvas, view.balls);
				if (view.state == 4) {
					view.animateSprites(view.fragments, 90);
				}
				view.drawSprites(canvas, view.fragments);
				view.drawSprites(canvas, view.zeroGravityControls);
				view.drawSprites(canvas, view.reverseGravityControls);
				if (view.ropeAttached) {
					Paint linePaint;
					if (view.lightTheme) {
						linePaint = view.linePaint;
					} else {
						linePaint = view.greenLinePaint;
					}
					// Rope width follows zoom.
					linePaint.setStrokeWidth(4.0F * view.bitmapScale * view.currentZoom);
					// The 7 unit offsets centre the anchor icon on the grab point.
					view.drawIcon(canvas, view.grappleIcon, view.toScreenX(view.grabX) - 7.0F,
							view.toScreenY(view.grabY) + 7.0F);
					if (view.fancyRope) {
						// rope between the ball and the touch point, simulated with verlet integration
						if (view.state == 4) {
							// At full length the points are laid on the straight line; copying
							// them into the previous positions zeroes their velocity, so slack
							// starts from rest.
							if (view.ropeTaut) {
								float spanX = view.grabX - view.ball.posX;
								float spanY = view.grabY - view.ball.posY;
								for (int n = 0; n < view.ropeX.length; n++) {
									view.ropePrevX[n] = view.ropeX[n];
									view.ropePrevY[n] = view.ropeY[n];
									view.ropeX[n] = view.ball.posX + n * spanX / (view.ropeX.length - 1);
									view.ropeY[n] = view.ball.posY + n * spanY / (view.ropeX.length - 1);
								}
								if (view.ropeWaving || view.ropeWaveTime > 0.0F) {
									// frameCounter above 100 flips the wave. Every 60 counter units
									// add one more full sine period along the rope, for example
									// frameCounter 130 gives 3 waves.
									float sign = view.frameCounter > 100 ? -1.0F : 1.0F;
									// Example: frameCounter 130 gives sign -1 and 3 waves, each
									// point moved by 0.6 times the sine of its place along the
									// rope.
									int waves = view.frameCounter / 60 + 1;
									for (int n = 0; n < view.ropeX.length; n++) {
										float offset = 0.6F * sign
												* FloatMath.sin((float) n / (view.ropeX.length - 1) * 6.2831855F * waves);
										view.ropeX[n] += offset;
										view.ropeY[n] += offset;
									}
								}
								System.arraycopy(view.ropeX, 0, view.ropePrevX, 0, view.ropeX.length);
								System.arraycopy(view.ropeY, 0, view.ropePrevY, 0, view.ropeX.length);
							} else {
								// Slack rope: a verlet step for the inner points, position plus
								// last movement plus gravity times frameDelta squared; the ends
								// are pinned afterwards.
								for (int n = 1; n < view.ropeX.length - 1; n++) {
									float oldX = view.ropeX[n];
									float oldY = view.ropeY[n];
									view.ropeX[n] += view.ropeX[n] - view.ropePrevX[n]
											+ view.gravityX * view.frameDelta * view.frameDelta;
									view.ropeY[n] += view.ropeY[n] - view.ropePrevY[n]
											+ view.gravity * view.frameDelta * view.frameDelta;
									view.ropePrevX[n] = oldX;
									view.ropePrevY[n] = oldY;
								}
							}
							if (view.ropeWaveTime > 0.0F) {
								view.ropeWaveTime -= view.frameDelta;
								// For a quarter second after a pull, the first third of the rope
								// is pushed toward the anchor and sideways, to the side set by
								// spinDirection.
								float strength = 0.1F * view.spinDirection;
								view.tempVector.posX = view.grabX - view.ball.posX;
								view.tempVector.posY = view.grabY - view.ball.posY;
								normalize(view.tempVector);
								float pushX = (view.tempVector.posY * strength - view.tempVector.posX) * view.frameDelta * 80.0F;
								float pushY = 80.0F * ((-strength * view.tempVector.posX - view.tempVector.posY) * view.frameDelta);
								for (int n = 1; n < view.ropeX.length / 3; n++) {
									view.ropeX[n] += pushX;
									view.ropeY[n] += pushY;
								}
							}
							// More relaxation passes when frames are short: 50 below 1/30 s, else
							// 15.
							int iterations = view.frameDelta < 0.033333335F ? 50 : 15;
							// A joint that bends more than 20% of a rest length on either axis is
							// half straightened before the length correction.
							float maxBend = view.segmentRestLength * 0.2F;
							for (int pass = 0; pass < iterations; pass++) {
								view.ropeX[0] = view.ball.posX;
								view.ropeY[0] = view.ball.posY;
								view.ropeX[view.ropeX.length - 1] = view.grabX;
								view.ropeY[view.ropeX.length - 1] = view.grabY;
								float prevDx = view.ropeX[1] - view.ropeX[0];
								float prevDy = view.ropeY[1] - view.ropeY[0];
								int n = 1;
								while (n < view.ropeX.length) {
									float segDx = view.ropeX[n] - view.ropeX[n - 1];
									float segDy = view.ropeY[n] - view.ropeY[n - 1];
									float bendX = segDx - prevDx;
									float bendY = segDy - prevDy;
									float adjDx;
									float adjDy;
									if (!(bendX > maxBend) && !(bendY > maxBend) && !(bendX < -maxBend) && !(bendY < -maxBend)) {
										adjDy = segDy;
										adjDx = segDx;
									} else {
										adjDx = bendX * 0.5F + segDx;
										adjDy = bendY * 0.5F + segDy;
									}
									// pull both ends of the segment towards its rest length
									float factor = view.segmentRestLengthSq / (adjDx * adjDx + adjDy * adjDy + view.segmentRestLengthSq) - 0.5F;
									float moveX = adjDx * factor;
									float moveY = adjDy * factor;
									view.ropeX[n - 1] -= moveX;
									view.ropeY[n - 1] -= moveY;
									view.ropeX[n] += moveX;
									view.ropeY[n] += moveY;
									n++;
									prevDy = segDy;
									prevDx = segDx;
								}
							}
							// Ends are pinned again after the last pass.
							view.ropeX[0] = view.ball.posX;
							view.ropeY[0] = view.ball.posY;
							view.ropeX[view.ropeX.length - 1] = view.grabX;
							view.ropeY[view.ropeX.length - 1] = view.grabY;
						}
						for (int n = 1; n < view.ropeX.length; n++) {
							view.drawLine(canvas, view.toScreenX(view.ropeX[n - 1]), view.toScreenY(view.ropeY[n - 1]),
									view.toScreenX(view.ropeX[n]), view.toScreenY(view.ropeY[n]), linePaint);
						}
					} else {
						// zigzag spring whose coils straighten as it is cracked
						float ratio = view.distToPlayer / view.ropeLength;
						// Spring drawing whose coils open as the ball nears the anchor. Example:
						// ropeLength 200 gives 10 segments of 20; at distance 100 the ratio 0.5
						// gives a 60 degree coil angle, each segment covers 10 along the line, and
						// the zigzag ends 100 away, at the anchor.
						float coilAngle;
						// At a ratio of 0.995 or more the coil angle is 0 and the spring is a
						// straight line.
						if (ratio < 0.995) {
							coilAngle = (float) Math.acos(ratio);
						} else {
							coilAngle = 0.0F;
						}
						int segments = (int) FloatMath.ceil(view.ropeLength / 40.0F) * 2;
						float segmentLength = view.ropeLength / segments;
						float direction = angleTo(view.ball, view.grabX, view.grabY);
						float x = view.ball.posX;
						float y = view.ball.posY;
						for (int n = 0; n < segments; n++) {
							float turn;
							// Segment turns follow the pattern plus, minus, minus, plus of the
							// coil angle, so each group of four returns to the line.
							if (n % 4 != 1 && n % 4 != 2) {
								turn = coilAngle;
							} else {
								turn = -coilAngle;
							}
							float nextX = x + FloatMath.cos(direction + turn) * segmentLength;
							float nextY = y + FloatMath.sin(turn + direction) * segmentLength;
							view.drawLine(canvas, view.toScreenX(x), view.toScreenY(y), view.toScreenX(nextX),
									view.toScreenY(nextY), linePaint);
							y = nextY;
							x = nextX;
						}
					}
				}
				// Editor: three markers across each fan, repeated every 140 units along it, show
				// the airflow direction. Markers 0 to 2 are reused and drawn at each step, then
				// hidden.
				if (view.state == 5) {
					clearArray(view.markers);
					view.markers[0].running = true;
					view.markers[1].running = true;
					view.markers[2].running = true;
					for (Rope plank : view.fans) {
						if (plank.running) {
							for (float along = plank.ropeLength - 65.0F; along >= 65.0F; along -= 140.0F) {
								for (int n = 0; n < 3; n++) {
									float across;
									if (n == 0) {
										across = 0.5F * plank.ropeWidth - 19.0F;
									} else if (n == 1) {
										across = 0.0F;
									} else {
										across = -0.5F * plank.ropeWidth + 19.0F;
									}
									PreciseTimedSprite marker = view.markers[n];
									marker.posX = plank.posX - FloatMath.sin(plank.angle) * across
											+ FloatMath.cos(plank.angle) * along;
									marker.posY = across * FloatMath.cos(plank.angle) + plank.posY
											+ FloatMath.sin(plank.angle) * along;
									marker.kind = 3;
									marker.angle = plank.angle;
								}
								view.drawSprites(canvas, view.markers);
							}
						}
					}
					view.markers[0].running = false;
					view.markers[1].running = false;
					view.markers[2].running = false;
				}
				view.drawSprites(canvas, view.markers);
				// gravityX is derived here from the tilt every frame: tiltInput 9.5 gives 35.
				view.gravityX = Math.min(Math.max(-70.0F, view.tiltInput / 19.0F * 70.0F), 70.0F);
				// In far view a rounded box shows the grapple's reach, 427 units either side of
				// the ball, 264 above and 240 below, the same limits handleTouch applies.
				if (view.currentZoom < 1.0F) {
					view.viewRect.left = view.toCanvasX(view.ball.posX - 427.0F);
					view.viewRect.right = view.toCanvasX(view.ball.posX + 427.0F);
					view.viewRect.top = view.screenHeight - view.toCanvasY(view.ball.posY + 264.0F);
					view.viewRect.bottom = view.screenHeight - view.toCanvasY(view.ball.posY - 240.0F);
					if (view.backgroundIndex == 0) {
						canvas.drawRoundRect(view.viewRect, 20.0F, 20.0F, view.darkOutlinePaint);
					} else {
						canvas.drawRoundRect(view.viewRect, 20.0F, 20.0F, view.lightOutlinePaint);
					}
				}
				// HUD during play: spring button and gravity arrow.
				if (!view.endHandled && view.state != 5) {
					if (view.canPull && view.ropeAttached) {
						view.drawIcon(canvas, view.springButton, 20.0F, 120.0F);
					} else {
						view.drawIcon(canvas, view.springButtonGrayed, 20.0F, 120.0F);
					}
					// The arrow points along the gravity vector.
					view.gravityArrow.angle = (float) Math.atan2(view.gravity, view.gravityX);
					if (Math.abs(view.tiltInput) < 19.0F) {
						view.gravityArrow.kind = 18;
					} else {
						view.gravityArrow.kind = 19;
					}
					// With no vertical gravity the arrow is cracked in proportion to horizontal
					// strength, reaching full base width at |gravityX| = 70.
					if (view.gravity == 0.0F) {
						view.gravityArrow.customSize = true;
						view.gravityArrow.customHeight = view.imageHeights[18];
						view.gravityArrow.customWidth = view.imageWidths[18] * (Math.abs(view.gravityX) / 70.0F);
					} else {
						view.gravityArrow.customSize = false;
					}
					// The gravity arrow uses reference coordinates times bitmapScale, ignoring
					// camera and zoom.
					for (Sprite sprite : new Sprite[]{view.gravityArrow}) {
						if (sprite.running) {
							int width = view.spriteWidths[sprite.kind];
							int height = view.spriteHeights[sprite.kind];
							float pixelY = view.bitmapScale * sprite.posY;
							float pixelX = view.bitmapScale * sprite.posX;
							if (sprite.customSize) {
								width = Math.round(sprite.customWidth * view.bitmapScale);
								height = Math.round(sprite.customHeight * view.bitmapScale);
							}
							if (sprite.drawRotated || sprite.drawMirrored) {
								canvas.save();
							}
							if (sprite.drawRotated) {
								float degrees = (float) (-1.0F * sprite.angle * 180.0F / Math.PI);
								if (sprite.drawMirrored && Math.abs(sprite.angle) > Math.PI / 2) {
									canvas.scale(1.0F, -1.0F, pixelX, view.screenHeight - pixelY);
									degrees *= -1.0F;
								}
								canvas.rotate(degrees, pixelX, view.screenHeight - pixelY);
							} else if (sprite.drawMirrored && sprite.velocityX < 0.0F) {
								canvas.scale(-1.0F, 1.0F, pixelX, view.screenHeight - pixelY);
							}
							int top = view.screenHeight - (int) (pixelY + sprite.drawOffsetY * view.bitmapScale + height / 2);
							int left = (int) (pixelX - width / 2 + sprite.drawOffsetX * view.bitmapScale);
							view.animationFrames[sprite.kind][sprite.frame].setBounds(left, top, width + left, height + top);
							view.animationFrames[sprite.kind][sprite.frame].draw(canvas);
							if (sprite.drawRotated || sprite.drawMirrored) {
								canvas.restore();
							}
						}
					}
				}
				// showMessage(String) sets the timer; the lines stay up until it runs out.
				view.showMessage = view.messageTimer > 0.0F;
				view.messageTimer -= view.elapsedSeconds;
				if (view.showMessage) {
					canvas.drawText(view.messageLine, view.screenWidth / 2, 20.0F * view.bitmapScale, view.translucentWhitePaint);
					canvas.drawText(view.messageDetail, view.screenWidth / 2, 20.0F * view.bitmapScale + view.translucentWhitePaint.getFontSpacing(),
							view.translucentWhitePaint);
				}
				// Remaining zero or reversed gravity seconds, rounded up.
				if (view.zeroGravityTimer > 0.0F) {
					view.drawText(Integer.toString((int) FloatMath.ceil(view.zeroGravityTimer)), canvas, 150.0F, 400.0F, view.timerPaint);
				} else if (view.reverseGravityTimer > 0.0F) {
					view.drawText(Integer.toString((int) FloatMath.ceil(view.reverseGravityTimer)), canvas, 150.0F, 400.0F, view.timerPaint);
				}
				// Results once endHandled is set: distance and height in free run,
				// drawLevelComplete for levels.
				if (view.state == 4 && view.levelDone && view.endHandled) {
					if (view.freeRunMode) {
						float iconWidth = view.starFull.getIntrinsicWidth();
						float boxLeft = 427.0F - iconWidth - iconWidth / 2.0F;
						// The panel is placed like drawLevelComplete's, with a restart button but
						// no next button.
						float textY = 480.0F - 2.0F * view.resultsPaint.getFontSpacing();
						view.drawScaledRect(canvas, iconWidth / 2.0F + boxLeft, 477.0F, boxLeft + iconWidth * 2.5F, textY - 7.0F, view.greyOverlayPaint);
						view.drawText("Distance: " + view.bestDist / 10.0F, canvas, 427.0F,
								view.resultsPaint.getFontSpacing() + textY + 3.0F, view.resultsPaint);
						view.drawText("Max Height: " + (int) (view.maxHeight / 10.0F), canvas, 427.0F, textY + 3.0F, view.resultsPaint);
						view.drawIcon(canvas, view.restartButton, 30.0F, 336.0F);
						if (view.displayOnline) {
							Paint scorePaint;
							if (view.lightTheme) {
								scorePaint = view.scorePaint;
							} else {
								scorePaint = view.whiteLabelPaint;
							}
							// The score tables repeat drawLevelComplete's layout: three local
							// names and times, then the rotating online table in two columns of
							// four.
							scorePaint.setTextAlign(Paint.Align.valueOf("LEFT"));
							float lineHeight = scorePaint.getFontSpacing();
							view.drawText("Local Best:", canvas, 30.0F, 215.0F, scorePaint);
							if (view.scoreNames != null) {
								int row = 0;
								int rowY = 215;
								while (true) {
									if (row >= 3) {
										scorePaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
										int timeY = 215;
										for (int n = 0; n < 3; n++) {
											timeY = (int) (timeY - lineHeight);
											// 99999 marks an empty entry, which is not drawn.
											if (view.scores[n] != 99999) {
												view.drawText(Float.toString(view.scores[n] / 100.0F), canvas, 200.0F, timeY,
														scorePaint);
											}
										}
										if (view.onlineScoresLoaded) {
											int bestY = (int) (timeY - lineHeight);
											scorePaint.setTextAlign(Paint.Align.valueOf("LEFT"));
											if (view.bestScoreCache == 0) {
												view.bestScoreCache = view.scores[0];
											}
											view.drawText(new StringBuilder(String.valueOf(view.playerName)).append(" ")
													.append(view.bestScoreCache / 100.0F).toString(), canvas, 30.0F, bestY, scorePaint);
											// online score pages rotate every five seconds, skipping empty ones
											view.scorePageTimer += view.frameDelta;
											// Tables show for 5 seconds each; a table titled
											// 'null' is skipped by moving the timer.
											int page;
											if (view.scorePageTimer < 5.0F) {
												page = 0;
												if (view.onlineTitles[0].equalsIgnoreCase("null")) {
													view.scorePageTimer = 5.0F;
													page = 1;
												}
											} else if (view.scorePageTimer < 10.0F) {
												page = 1;
												if (view.onlineTitles[1].equalsIgnoreCase("null")) {
													page = 0;
													view.scorePageTimer = 0.0F;
												}
											} else if (view.scorePageTimer < 15.0F) {
												page = 2;
												if (view.onlineTitles[2].equalsIgnoreCase("null")) {
													page = 0;
													view.scorePageTimer = 0.0F;
												}
											} else {
												page = 0;
												view.scorePageTimer = 0.0F;
											}
											scorePaint.setTextAlign(Paint.Align.valueOf("LEFT"));
											view.drawText(view.onlineTitles[page], canvas, 310.0F, 215.0F, scorePaint);
											int nameY = 215;
											for (int n = 0; n < 4; n++) {
												nameY = (int) (nameY - lineHeight);
												view.drawText(view.onlineNames[page][n], canvas, 310.0F, nameY, scorePaint);
											}
											scorePaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
											int onlineTimeY = 215;
											for (int n = 0; n < 4; n++) {
												onlineTimeY = (int) (onlineTimeY - lineHeight);
												if (view.onlineScores[page][n] != 99999) {
													view.drawText(Float.toString(view.onlineScores[page][n] / 100.0F), canvas,
															480.0F, onlineTimeY, scorePaint);
												}
											}
											scorePaint.setTextAlign(Paint.Align.valueOf("LEFT"));
											int secondNameY = 215;
											for (int n = 4; n < view.onlineNames[page].length; n++) {
												secondNameY = (int) (secondNameY - lineHeight);
												view.drawText(view.onlineNames[page][n], canvas, 550.0F, secondNameY, scorePaint);
											}
											scorePaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
											int secondTimeY = 215;
											for (int n = 4; n < view.onlineNames[page].length; n++) {
												secondTimeY = (int) (secondTimeY - lineHeight);
												if (view.onlineScores[page][n] != 99999) {
													view.drawText(Float.toString(view.onlineScores[page][n] / 100.0F), canvas,
															720.0F, secondTimeY, scorePaint);
												}
											}
										}
										break;
									}
									rowY = (int) (rowY - lineHeight);
									if (view.scoreNames[row] == null) {
										break;
									}
									view.drawText(view.scoreNames[row], canvas, 30.0F, rowY, scorePaint);
									row++;
								}
							}
						}
					} else {
						view.drawLevelComplete(canvas);
					}
				}
				// State 2 draws the pause buttons or the title card over a fitView of the whole
				// level.
				if (view.state == 2) {
					if (view.phase == 0) {
						view.fitView();
						view.drawIcon(canvas, view.restartButton, 118.0F, 180.0F);
						view.drawIcon(canvas, view.resumeButton, 260.0F, 180.0F);
						view.drawIcon(canvas, view.endGameButton, 544.0F, 180.0F);
						view.drawOptionsPanel(canvas);
					} else if (view.phase == 1) {
						view.fitView();
						canvas.drawARGB(120, 0, 0, 0);
						float textY = 360.0F - view.yellowTitlePaint.getFontSpacing();
						view.drawText(view.levelTitle, canvas, 427.0F, 360.0F, view.yellowTitlePaint);
						view.drawText(view.hintLine1, canvas, 427.0F, textY, view.whiteMediumPaint);
						view.drawText(view.hintLine2, canvas, 427.0F, textY - view.whiteMediumPaint.getFontSpacing(), view.whiteMediumPaint);
						view.drawText(view.hintLine3, canvas, 427.0F, textY - 2.0F * view.whiteMediumPaint.getFontSpacing(), view.whiteMediumPaint);
						if (view.levelAuthor.length() != 0) {
							view.whiteSmallPaint.setTextSkewX(-0.25F);
							view.drawText("Custom level by " + view.levelAuthor, canvas, 427.0F,
									textY - (int) (3.5 * view.whiteMediumPaint.getFontSpacing()), view.whiteSmallPaint);
							view.whiteSmallPaint.setTextSkewX(0.0F);
						}
						view.drawText("(touch to start)", canvas, 427.0F, 57.6F, view.whiteSmallPaint);
					}
				}
				if (view.freeRunMode) {
					view.drawText(Float.toString(view.bestDist / 10.0F), canvas, 844.0F, 430.0F, view.distancePaint);
				}
			} else if (view.state != 1) {
				// State 3 is the promotion page; its buttons match the boxes tested in onTouch.
				if (view.state == 3) {
					canvas.drawBitmap(view.getBackground(2), 0.0F, 0.0F, null);
					view.drawText("You've completed the free version!", canvas, 427.0F, 400.0F, view.resultsPaint);
					view.drawText("The full version has many more levels,", canvas, 427.0F,
							400.0F - view.resultsPaint.getFontSpacing(), view.resultsPaint);
					view.drawText(" plus new gameplay elements.", canvas, 427.0F,
							400.0F - 2.0F * view.resultsPaint.getFontSpacing(), view.resultsPaint);
					view.drawIcon(canvas, view.bigFullVersionButton, 477.0F, 240.0F);
					view.drawIcon(canvas, view.bigBackButton, 177.0F, 240.0F);
				} else if (view.state == 0) {
					// State 0: main menu buttons, or the level-select page.
					if (view.menuPage == 0) {
						canvas.drawBitmap(view.getBackground(0), 0.0F, 0.0F, null);
						view.drawIcon(canvas, view.mainGameButton, 260.0F, 180.0F);
						view.drawIcon(canvas, view.buyGameButton, 402.0F, 180.0F);
						view.drawIcon(canvas, view.exitGameButton, 544.0F, 180.0F);
						view.drawOptionsPanel(canvas);
					} else if (view.menuPage == 1) {
						view.drawLevelSelect(canvas);
					}
				}
			}
			// The editor overlay is drawn last, over the world.
			if (view.state == 5) {
				view.drawEditorOverlay(canvas);
			}
		}
	}



    /**
     * For each active rope and each active ball within the rope's reach, pushes the ball's shift
     * along the rope direction until its component along that direction reaches the rope's
     * airSpeed. Velocity already beyond airSpeed is left unchanged.
     */
    private void applyFans(final Ball[] mobiles) {
        for (final Rope fan : this.fans) {
            if (fan.running) {
                for (final Ball mobile : mobiles) {
                    if (mobile.running && fan.view.containsPointInSprite(fan.streamArea, mobile.posX, mobile.posY)) {
                        float dotProduct = fan.direction.posX * mobile.velocityX + fan.direction.posY * mobile.velocityY;
                        float speedShortfall = fan.airSpeed - dotProduct;
                        if (speedShortfall > 0.0f) {
                            // Half the shortfall per second: with airSpeed 500, a ball speed of
                            // 100 along the stream and frameDelta 0.02, the impulse is 4.
                            float impulse = speedShortfall * 0.5f * fan.view.frameDelta;
                            mobile.velocityX += fan.direction.posX * impulse;
                            mobile.velocityY += fan.direction.posY * impulse;
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls update with the frame's seconds on every element, running or not.
     */
    private static final void stepAll(final Updatable[] mobiles, final float delta) {
        for (final Updatable mobile : mobiles) {
            mobile.update(delta);
        }
    }

    /**
     * Marks every element unused.
     */
    private static void clearArray(final Sprite[] mobiles) {
        for (Sprite mobile : mobiles) {
            mobile.running = false;
        }
    }

    /**
     * Steps each sprite to its next animation frame once its nextFrameTime has passed, then schedules
     * the next step millis after the current frameTime. The frame index wraps to 0 at the end of
     * that sprite kind's frame array.
     */
    private void animateSprites(final Sprite[] mobiles, final int millis) {
        for (final Sprite mobile : mobiles) {
            if (mobile.nextFrameTime <= frameTime) {
                ++mobile.frame;
                mobile.nextFrameTime = frameTime + millis;
                if (mobile.frame >= this.animationFrames[mobile.kind].length) {
                    mobile.frame = 0;
                }
            }
        }
    }

    /**
     * True when segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4) cross at a point strictly inside
     * both. The lines are intersected in slope-intercept form with vertical segments handled
     * apart; parallel lines and two vertical segments count as not crossing.
     */
    static final boolean segmentsIntersect(float x1, float y1, float x2, float y2, float x3, float y3, float x4,
            float y4) {
        float crossX = 0.0f;
        float crossY = 0.0f;
        float x2minusx1 = x2 - x1;
        float y2minusy1 = y2 - y1;
        float x4minusx3 = x4 - x3;
        float y4minusy3 = y4 - y3;
        if (x2minusx1 != 0.0f && x4minusx3 != 0.0f) {
            float slope = y2minusy1 / x2minusx1;
            float slope2 = y4minusy3 / x4minusx3;
            float c = y1 - slope * x1;
            float c2 = y3 - slope2 * x3;
            if (slope == slope2) {
                return false;
            }
            // Example: (0,0)-(2,2) and (0,2)-(2,0) have slopes 1 and -1 and intercepts 0 and 2, so
            // they cross at (1,1).
            crossX = (c2 - c) / (slope - slope2);
            crossY = (slope * c2 - slope2 * c) / (slope - slope2);
        } else if (x4minusx3 != 0.0f) {
            // First segment vertical: the crossing is on x = x1.
            float slope2 = y4minusy3 / x4minusx3;
            float c2 = y3 - slope2 * x3;
            crossX = x1;
            crossY = slope2 * x1 + c2;
        } else {
            // Second segment vertical: the crossing is on x = x3.
            if (x2minusx1 == 0.0f) {
                return false;
            }
            float slope = y2minusy1 / x2minusx1;
            float c = y1 - slope * x1;
            crossX = x3;
            crossY = slope * x3 + c;
        }

        final float squaredLength1 = distanceSquared(x1, y1, x2, y2);
        final float squaredLength2 = distanceSquared(x3, y3, x4, y4);

        // The crossing lies within a segment when it is closer than the segment's length to both
        // of its ends, compared as squared distances.
        if ((distanceSquared(crossX, crossY, x1, y1) < squaredLength1) && (distanceSquared(crossX, crossY, x2, y2) < squaredLength1)
                && distanceSquared(crossX, crossY, x3, y3) < squaredLength2 && distanceSquared(crossX, crossY, x4, y4) < squaredLength2) {
            return true;
        }
        return false;
    }

    /**
     * Handles one cell of the wall-type grid: draws it, or when click is true selects it. Returns
     * false for cells that have no icon (those that fall back to springButton), so the caller can
     * stop there.
     */
    private boolean drawCell(final Canvas canvas, final int row, final int col, final boolean click) {
        boolean retval = true;
        // The grid is mirrored, so screen column 3 is sub-mode 0. Example: row 2, column 3 is mode
        // 1, sub-mode 0, the mud texture.
        int arrayCol = 3 - col, arrayRow = row - 1;

        // Row 6, column 3 is mode 5, drawn as the pulsing highlight rather than a texture.
        if (arrayCol == 0 && arrayRow == 5) {
            if (click) {
                this.wallTypeMode = arrayRow;
                // Selecting a cell records arrayRow as the colour index and stores arrayCol in
                // wallTypeSubModes at that index, then closes the menu.
                this.wallTypeSubModes[this.wallTypeMode] = arrayCol;
                this.editMode = -1;
            } else {
                this.highlightLevel = 0;
                pulseHighlight();
                // Each cell is 213 px wide and 55 px tall, with rows counted down from the top
                // edge (menuTop). The 2 px trimmed from the far edges leaves a gap between
                // neighbouring boxes.
                drawBorderedBox(canvas, col * 213, this.menuTop - row * 55, (col + 1) * 213 - 2,
                        this.menuTop - ((row + 1) * 55 - 2), linePaint, this.highlightPaint);
            }
        } else if (iconFor(arrayRow, arrayCol) != this.springButton) {
            if (click) {
                this.wallTypeMode = arrayRow;
                this.wallTypeSubModes[this.wallTypeMode] = arrayCol;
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
     * Routes a touch by state: menu and level-select buttons, promotion page, pause menu and title
     * card, editor buttons and drags, or the grapple during play. Coordinates become reference
     * units with y measured upward.
     */
    private boolean onTouch(final MotionEvent event) {
        int action = event.getAction();
        // Example: on a 1280x720 screen invScale is about 0.667, so a touch at x 640, 360 px from
        // the top becomes about (427, 240).
        float y = screenHeight - event.getY();
        float x = event.getX();
        x *= this.invScale;
        y *= this.invScale;

        if (this.state != 4) {
            if (action == MotionEvent.ACTION_DOWN) {
                // Main menu: the left button is Main Game; otherwise Buy, Exit or the options
                // panel.
                if (state == 0 && menuPage == 0) {
                    if (isOnLeftIcon(x, y)) {
                        playButtonSound();
                        customLevelMode = false;
                        // After requestDownloads, Main Game opens level 1 directly.
                        if (this.downloadRequested) {
                            this.loadLevel(1);
                            this.downloadRequested = false;
                        } else {
                            this.refreshPage(true);
                        }
                        // A quarter second of touch cooldown follows.
                        this.touchCooldown = 0.25f;
                    } else {
                        if (x > 5 && x < this.freeRunButton.getIntrinsicWidth() + 5 && y < 180) {
                            this.freeRunButton.getIntrinsicHeight();
                        }
                        // Buy button: arg1 2 to the UI side.
                        if (x > 402 && x < buyGameButton.getIntrinsicWidth() + 402 && y < 180
                                && y > 180 - buyGameButton.getIntrinsicHeight()) {
                            playButtonSound();
                            final Message msg = handler.obtainMessage();
                            msg.arg1 = 2;
                            handler.sendMessage(msg);
                        } else if (isOnRightIcon(x, y)) {
                            // Exit button: arg1 3.
                            playButtonSound();
                            final Message msg = handler.obtainMessage();
                            msg.arg1 = 3;
                            handler.sendMessage(msg);
                        } else {
                            handleOptionsTouch(x, y);
                        }
                    }
                } else if (state == 0 && menuPage == 1) {
                    // Return arrow back to the main menu.
                    if (x > 381 && x < 474 && y < 94 && y > 20) {
                        menuPage = 0;
                    } else if (!busy) {
                        // Page and level touches wait while busy is set.
                        boolean success = false;
                        if (x > 741 && x < 834 && y < 94 && y > 20) {
                            // Paging forward moves six levels, one page of the 3x2 grid. It is
                            // allowed only while the next page start is still within levelCount,
                            // unless customLevelMode is set.
                            if (pageFirstLevel + 6 <= levelCount) {
                                pageFirstLevel += 6;
                                success = true;
                            } else {
                                if (this.customLevelMode) {
                                    pageFirstLevel += 6;
                                    success = true;
                                }
                            }
                            if (success) {
                                refreshPage(false);
                            }
                        } else if (x > 20 && x < 113 && y < 94 && y > 20) {
                            // Paging back is blocked once it would take the page start to 0 or
                            // below, so pageFirstLevel stays at least 1.
                            if (pageFirstLevel - 6 > 0) {
                                pageFirstLevel -= 6;
                                success = true;
                            }
                            if (success) {
                                refreshPage(false);
                            }
                        } else {
                            // Custom levels add a toolbar: row 0, column 2 toggles swap mode and
                            // column 3 copy mode, each cancelling the other.
                            boolean toolbarHit = false;
                            if (this.customLevelMode) {
                                int row = (int) FloatMath.floor((this.menuTop - y) / 55.0f);
                                int column = (int) FloatMath.floor(x / 213.0f);
                                if (row == 0) {
                                    if (column == 2) {
                                        if (state == 0 && menuPage == 1) {
                                            if (swapMode) {
                                                swapMode = false; // selection canceled
                                                selectedSecond = selectedFirst = 0; // deselect
                                                showMessage("Swap cancelled");
                                                toolbarHit = true;
                                            } else {
                                                swapMode = true;
                                                copyMode = false;
                                                selectedSecond = selectedFirst = 0; // deselect
                                                showMessage("Touch first level");
                                            }
                                        }
                                        toolbarHit = true;
                                    } else if (column == 3) {
                                        if (state == 0 && menuPage == 1) {
                                            if (copyMode) {
                                                copyMode = false; // selection canceled
                                                selectedSecond = selectedFirst = 0; // deselect
                                                showMessage("Copy cancelled");
                                                toolbarHit = true;
                                            } else {
                                                copyMode = true;
                                                swapMode = false;
                                                selectedSecond = selectedFirst = 0; // deselect
                                                showMessage("Touch level to copy");
                                            }
                                        }
                                        toolbarHit = true;
                                    }
                                }
                            }
                            if (!toolbarHit) {
                                // The level grid starts 60 px from the left with 243 px wide cells
                                // and 180 px tall rows measured down from 480. For example, a
                                // touch at x=400, y=200 gives col 1 and rr 1, which opens level
                                // pageFirstLevel + 4.
                                int col = (int) FloatMath.floor((x - 60) / 243.0f);
                                if (col >= 0 && col <= 2) {
                                    int gridRow = (int) FloatMath.floor((480.0f - y) / 180.0f);
                                    if (gridRow >= 0 && gridRow <= 1) {
                                        int levelNumber = col + gridRow * 3 + pageFirstLevel;
                                        // Outside customLevelMode mode, a level opens only if it is both
                                        // within levelCount and not past highestUnlockedLevel.
                                        if (this.customLevelMode || (levelNumber <= levelCount && levelNumber <= highestUnlockedLevel)) {
                                            if (swapMode || copyMode) {
                                                swapOrCopyLevel(levelNumber);
                                            } else {
                                                loadLevel(levelNumber);
                                                // custom levels open in the editor
                                                if (customLevelMode) {
                                                    openInEditor();
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                } else {
                    // Promotion page: the full version button sends arg1 2 and counts the view;
                    // the back button returns to the menu.
                    if (state == 3) {
                        if (x > 477 && x < 677 && y < 240 && y > 119) {
                            playButtonSound();
                            Message msg = handler.obtainMessage();
                            msg.arg1 = 2;
                            handler.sendMessage(msg);
                            incrementCounter("angularfullviews");
                        } else if (x > 177 && x < 377 && y < 240 && y > 119) {
                            playButtonSound();
                            menuPage = 0;
                            setState(0);
                        }
                    } else if (state == 2) { // in game

                        // Pause menu: the left icon resumes, the right icon quits to the menu, and
                        // the box at x 118 restarts.
                        if (phase == 0) {
                            if (isOnLeftIcon(x, y)) {
                                playButtonSound();
                                startPlaying();
                                this.touchCooldown = 0.25f;
                            } else if (isOnRightIcon(x, y)) {
                                playButtonSound();
                                setState(0);
                                if (menuPage == 1) {
                                    refreshPage(true);
                                }
                            } else if (x > 118 && x < 211 && y < 180 && y > 106) {
                                // Restart replays the free run or reloads the level.
                                playButtonSound();
                                if (freeRunMode) {
                                    this.startFreeRun();
                                } else {
                                    loadLevel(levelId);
                                }
                            } else {
                                handleOptionsTouch(x, y);
                            }
                        } else if (phase == 1) {
                            // Title card: any touch starts play and hides the ad.
                            disableAd();
                            startPlaying();
                            phase = 0;
                        }
                        return true;
                    } else if (state == 5) {
                        // While touchCooldown is positive, editor input is ignored until the transition
                        // settles.
                        if (this.touchCooldown > 0) {
                            return true;
                        }
                        boolean buttonHit = false;
                        // Zoom in by 1.5; the camera shift keeps the view centre, cameraLeft + 427
                        // / zoom, about where it was.
                        if (x > 5 && x < 75 && y < 75 && y > 5) {
                            currentZoom *= 1.5;
                            // Values within 0.12 of 1 snap to exactly 1, so stepping back returns
                            // to normal zoom: about 0.667 times 1.5 snaps to 1.
                            if (Math.abs(currentZoom - 1) < 0.12f) {
                                currentZoom = 1;
                            }
                            cameraLeft += 213.5 / currentZoom;
                            cameraBottom += 120.0 / currentZoom;
                            updateCamera();
                            buttonHit = true;
                            showMessage((int) (currentZoom * 100) + "% zoom");
                        } else if (x > 80 && x < 150 && y < 75 && y > 5) {
                            cameraLeft -= 213.5 / currentZoom;
                            cameraBottom -= 120.0 / currentZoom;
                            currentZoom /= 1.5;
                            if (Math.abs(currentZoom - 1) < 0.12f) {
                                currentZoom = 1;
                            }
                            updateCamera();
                            buttonHit = true;
                            showMessage((int) (currentZoom * 100) + "% zoom");
                        } else {

                            final int row = (int) FloatMath.floor((this.menuTop - y) / 55.0f);
                            final int column = (int) FloatMath.floor(x / 213.0f);

                            // With a tool running, row 0 column 3 is Done: it leaves a transform's
                            // sub-step, confirms fan or gravity control settings, or ends the
                            // tool.
                            if (editMode == 4) {
                                if (row == 0 && column == 3) {
                                    if (tool == 26 && toolStep != 0) {
                                        toolStep = 0;
                                        this.hintMessage = "Choose a transformation";
                                    } else if (tool == 16 && !this.toolConfirmed) {
                                        this.toolConfirmed = true;
                                    } else if (tool == 28 && !toolConfirmed) {
                                        toolConfirmed = true;
                                        hintMessage = "Touch to place";
                                    } else {
                                        resetEditState();
                                        editMode = -1;
                                    }

                                    buttonHit = true;
                                } else {
                                    buttonHit = (getButtonLabel(row, column, true).length() != 0);
                                }
                            } else {
                                // Otherwise the wall-type grid, when open, or the menu is tried;
                                // drawCell and menuLabel with click true apply the choice.
                                buttonHit = (editMode == 3 && drawCell(null, row, column, true))
                                        || (menuLabel(row, column, true).length() != 0);
                            }
                        }
                        // A touch that hit no button starts a drag, recorded in world units.
                        if (!buttonHit) {
                            this.editorDragging = true;
                            this.dragStartX = screenToWorldX(x);
                            this.dragStartY = screenToWorldY(y);
                            this.dragX = x;
                            this.dragY = y;
                            this.accumX = 0;
                            this.accumY = 0;
                            if (tool == 16) {
                                // The fan tool creates its fan at touch-down, 1 unit long, and the
                                // drag stretches it.
                                draggedFan = fans[freeSlot(fans)];
                                draggedFan.setLine(dragStartX, dragStartY, dragStartX + 1, dragStartY, airstreamStrength, true);
                            }
                        } else {
                            this.editorDragging = false;
                        }
                    }
                    // State 1 moves to the promotion page on any touch.
                    if (state == 1) {
                        setState(3);
                    }
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (state == 5) {
                    if (this.touchCooldown > 0) {
                        return true;
                    }
                    // Release carries out the tool.
                    this.handleEditorRelease(x, y);
                }
                this.dirty = false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (state == 5) {
                    if (this.touchCooldown > 0) {
                        return true;
                    }
                    this.handleEditorDrag(x, y);
                }
            }
        } else if (action == MotionEvent.ACTION_DOWN) {
            // During play a touch goes to handleTouch: grab, release, pull or results buttons.
            this.touchDownX = x;
            this.touchDownY = y;
            this.touchStartX = x;
            this.touchStartY = y;
            this.handleTouch(x, y);
        } else if (action == MotionEvent.ACTION_UP) {
            this.dirty = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (this.touchCooldown > 0) {
                return true;
            }
            // A drag during play records the finger in ballRestoreX and ballRestoreY.
            ballRestoreX = x;
            ballRestoreY = y;
        }
        return true;
    }

    /**
     * World x to reference units on screen; toCanvasX also multiplies by bitmapScale for pixels.
     */
    private float toScreenX(final float worldX) {
        return (worldX - cameraLeft) * currentZoom;
    }

    static final float distanceSquared(final float x1, final float y1, final float x2, final float y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    static final float distanceSquaredTo(final Sprite sprite, final float x, final float y) {
        return (sprite.posX - x) * (sprite.posX - x) + (sprite.posY - y) * (sprite.posY - y);
    }

    /**
     * Maps a wall mode (row) and sub-mode (column) to its icon. Any unlisted pair returns
     * springButton, which drawCell treats as an empty cell.
     */
    private Drawable iconFor(final int wallMode, final int wallSubMode) {
        if (wallMode == 0) {
            switch (wallSubMode) {
            case 0:
                return this.textureGrass;
            case 1:
                return this.textureGrassSpace;
            case 2:
                return this.textureGrassCave;
            }
        } else if (wallMode == 1) {
            switch (wallSubMode) {
            case 0:
                return this.textureMud;
            case 1:
                return this.textureMudSpace;
            }
        } else if (wallMode == 2) {
            switch (wallSubMode) {
            case 0:
                return this.textureHot;
            case 1:
                return this.textureHotSpace[this.hotSpaceFrame];
            }
        } else if (wallMode == 3) {
            switch (wallSubMode) {
            case 0:
                return this.textureGray;
            }
        } else if (wallMode == 4) {
            switch (wallSubMode) {
            case 0:
                return this.textureGlass;
            }
        }
        return this.springButton;

    }

    private Drawable iconForWall(final Wall wall) {
        // Mode 4 objects show the active or idle goal icon depending on cracked, regardless of
        // sub-mode.
        return (wall.mode != 4) ? iconFor(wall.mode, wall.subMode) : wall.cracked ? this.textureGlassCracked : this.textureGlass;
    }

    /**
     * Returns the label of editor menu cell (row, col) and, when click is true, performs it. Row 0
     * holds the four tabs; the rows below depend on editMode.
     */
    private String menuLabel(final int row, final int col, final boolean click) {
        String labelString = "";
        if (row == 0) {
            // Touching the open tab closes it; touching another tab opens it.
            switch (col) {
            case 0:
                if (click) {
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
            // Add tab: each entry sets a tool, its hint and editMode 4.
            if (col == 1) {
                switch (row) {
                case 1:
                    if (click) {
                        tool = 10;
                        hintMessage = "Drag from center to circle's edge";
                        editMode = 4;
                        // With all 100 walls running the warning shows; freeSlot would then hand
                        // back slot 0.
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
                        // Corners are counted from zero for the new polygon.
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
                        toolConfirmed = false;
                        // Fan speed starts at 500 when not yet set.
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
                        // Gravity controls start as zero gravity, and at 5 seconds when no time
                        // was set.
                        gravControlType = 1;
                        toolConfirmed = false;
                        if (gravControlTime == 0) {
                            gravControlTime = 5;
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
            // Edit tab, column 2: tools that act on existing objects.
            if (col == 2) {
                switch (row) {
                case 1:
                    if (click) {
                        tool = 19;
                        toolStep = 20;
                        hintMessage = "Touch wall or object";
                        editMode = 4;
                    }
                    labelString = "Move Object";
                    break;
                case 2:
                    if (click) {
                        tool = 18;
                        toolStep = 11;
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
                // Edit tab, column 1: player, bounds and delete.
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
            // Level tab, column 0: dialogs (arg1 6 for title and hints, 7 for star times),
            // background, revert, previous level and exit.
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
                        // The background cycles 0, 1, 2 and is rebuilt at once.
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
                        // Revert reloads the saved file and records it as an undo step.
                        loadLevelData(levelId);
                        showMessage("Level reloaded");
                        hasUndo = true;
                        resetEditState();
                        editMode = -1;
                        editsSaved = true;
                    }
                    labelString = "Revert";
                    break;
                case 5:
                    if (click) {
                        // Minus 2, then plus 1 in nextLevel: from level 5 this opens level 4.
                        levelId -= 2;
                        nextLevel();
                        openInEditor();
                        editMode = -1;
                    }
                    labelString = "Prev lvl";
                    break;
                case 6:
                    if (click) {
                        requestEditorExit();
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
                    // arg1 5 opens the sign dialog.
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
                        // Undo loads the previous numbered file; the position stays between 0 and
                        // undoCount.
                        if (undoPosition > 0) {
                            undoPosition--;
                            loadLevelFile("AngularVelocityEditor/TemporaryFiles/undo" + undoPosition, levelId);
                            editMode = -1;
                        }
                    }
                    labelString = (undoPosition > 0) ? "Undo" : "Can't Undo";
                    break;
                case 3:
                    if (click) {
                        if (undoPosition < undoCount) {
                            undoPosition++;
                            loadLevelFile("AngularVelocityEditor/TemporaryFiles/undo" + undoPosition, levelId);
                            editMode = -1;
                        }
                    }
                    // Returning here skips the close check, so touching an empty Redo cell leaves
                    // the menu open.
                    return (undoPosition < undoCount) ? "Redo" : "";
                case 4:
                    if (click) {
                        if (saveLevel()) {
                            showMessage("Level saved");
                            editsSaved = true;
                        }
                        editMode = -1;
                    }
                    labelString = "Save";
                    break;
                case 5:
                    if (click) {
                        nextLevel();
                        openInEditor();
                        editMode = -1;
                    }
                    labelString = "Next lvl";
                    break;
                case 6:
                    if (click) {
                        saveLevel();
                        editMode = -1;
                        editsSaved = true;
                        editorDragging = false;
                        currentZoom = defaultZoom;
                        loadLevelData(levelId);
                        // Save and Play reloads the saved file and shows its title card in state
                        // 2.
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
                // Column 2: help pages opened through openUrl.
                switch (row) {
                case 2:
                    if (click) {
                        openUrl("http://levels.example/instructions");
                        editMode = -1;
                    }
                    labelString = "Editor Howto...";
                    break;
                case 3:
                    if (click) {
                        openUrl("http://levels.example/instructions#submit");
                        editMode = -1;
                    }
                    labelString = "Submit level...";
                    break;
                case 6:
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


	
	// Draws the level complete panel: star targets, the time taken and the best scores.
	private void drawLevelComplete(Canvas canvas) {
		float w = starFull.getIntrinsicWidth();
		float h = starFull.getIntrinsicHeight();
		float left = 427.0f - w - w/2.0f;
				
		float y = 480.0f - resultsPaint.getFontSpacing()*2;
			
		// Star targets are skipped for levels 1 to 3 outside custom mode.
		if (levelId > 3 || customLevelMode) {
			drawIcon(canvas, starFull, left, y);
			if (starCount >= 2) {
				drawIcon(canvas, starFull, left + w, y);
			} else {
				drawIcon(canvas, starEmpty, left + w, y);				
			}
			// The two-star time sits under the second star and the three-star time under the
			// third.
			drawText(twoStarTime + "s", canvas, 427.0f, y - h/2 - blackCenterPaint.getFontSpacing() / 2, blackCenterPaint);
			if (starCount >= 3) {
				drawIcon(canvas, starFull, left + 2*w, y);
			} else {
				drawIcon(canvas, starEmpty, left + 2*w, y);					
			}
			drawText(threeStarTime + "s", canvas, 427.0f + w, y - h/2 - blackCenterPaint.getFontSpacing() / 2, blackCenterPaint);
		}
		
		// Grey panel behind the result text.
		drawScaledRect(canvas, left + w/2.0f, 477.0f, left + 2.5f*w, y - 7, greyOverlayPaint);		
			
		drawText("Level Complete", canvas, 427.0f, y + resultsPaint.getFontSpacing() + 3, resultsPaint);
		drawText(seconds + " seconds", canvas, 427.0f, y + 3, resultsPaint);
		
		drawIcon(canvas, restartButton, 30, 336);
		drawIcon(canvas, rightArrow, 731, 336);
		
		// Score tables only for built-in levels above 3 with online display on.
		if (levelId <= 3 || !displayOnline || customLevelMode) return;
		Paint tablePaint = (lightTheme) ? scorePaint : whiteLabelPaint;
		tablePaint.setTextAlign(Paint.Align.valueOf("LEFT"));
		float textSpacing = tablePaint.getFontSpacing();
		int top = 215;
		int curY = top;
		drawText("Local Best:", canvas, 30, curY, tablePaint);
		if (scoreNames==null) return;
		// Up to three local names, stopping at an empty one.
		for (int i=0; i<3; ++i) {
			curY -= textSpacing;
			if (scoreNames[i]==null) break;
			drawText(scoreNames[i], canvas, 30, curY, tablePaint);
		}
		tablePaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
		curY = top;
		for (int i=0; i<3; ++i) {
			curY -= textSpacing;
			if (scores[i]!=99999) {
				drawText(Float.toString(scores[i]/100f), canvas, 200, curY, tablePaint);
			}
		}
		
		if (!onlineScoresLoaded) return;
		
		curY -= textSpacing;
		tablePaint.setTextAlign(Paint.Align.valueOf("LEFT"));
		// bestScoreCache is filled from the local best once and then kept.
		if (bestScoreCache==0) bestScoreCache = scores[0];
		drawText(playerName + " " + (bestScoreCache / 100f), canvas, 30, curY, tablePaint);
		
		// Cycle through the score tables over time, skipping the missing ones
		scorePageTimer += frameDelta;
		int scorePage;
		if (scorePageTimer < 5.0f) {
			scorePage = 0;
			if (onlineTitles[0].equalsIgnoreCase("null")) {
				scorePageTimer = 5.0f;
				scorePage = 1;
			}
		} else {
			if (scorePageTimer < 10.0f) {
				scorePage = 1;
				if (onlineTitles[1].equalsIgnoreCase("null")) {
					scorePage = 0;
					scorePageTimer = 0;
				}
			} else {
				if (scorePageTimer < 15.0f) {
					scorePage = 2;
					if (onlineTitles[2].equalsIgnoreCase("null")) {
						scorePage = 0;
						scorePageTimer = 0;
					}
				} else {
					scorePage = 0;
					scorePageTimer = 0;					
				}
			}
		}
		tablePaint.setTextAlign(Paint.Align.valueOf("LEFT"));
		drawText(onlineTitles[scorePage], canvas, 310, top, tablePaint);
		
		curY = top;
		// The online table is split in two columns: entries 0 to 3 with names at x 310 and times
		// at 480, then entry 4 onward at 550 and 720.
		for (int i=0; i<4; ++i) {
			curY -= textSpacing;
			drawText(onlineNames[scorePage][i], canvas, 310, curY, tablePaint);
		}
		
		tablePaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
		curY = top;
		for (int i=0; i<4; ++i) {
			curY -= textSpacing;
			if (onlineScores[scorePage][i]!=99999) {
				drawText(Float.toString(onlineScores[scorePage][i]/100f), canvas, 480, curY, tablePaint);				
			}
		}
		
		tablePaint.setTextAlign(Paint.Align.valueOf("LEFT"));
		curY = top;
		for (int i=4; i<onlineNames[scorePage].length; ++i) {
			curY -= textSpacing;
			drawText(onlineNames[scorePage][i], canvas, 550, curY, tablePaint);
		}
		
		tablePaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
		curY = top;
		for (int i=4; i<onlineNames[scorePage].length; ++i) {
			curY -= textSpacing;
			if (onlineScores[scorePage][i]!=99999) {
				drawText(Float.toString(onlineScores[scorePage][i]/100f), canvas, 720, curY, tablePaint);
			}
		}		
		
	}
	
	/**
	 * Converts from bottom-up layout units to canvas pixels: x and y are scaled by bitmapScale and
	 * y is flipped against screenHeight.
	 */
	final void drawScaledRect(Canvas canvas, float left, float top, float right, float bottom, Paint paint) {
		canvas.drawRect(left*bitmapScale, screenHeight - top*bitmapScale, right*bitmapScale, screenHeight - bottom*bitmapScale, paint);
	}
	
	/**
	 * Places a drawable at its intrinsic pixel size, with its top 'top' pixels up from the bottom
	 * of the screen.
	 */
	private void drawTile(Canvas canvas, Drawable drawable, float left, float top) {
		float screenTop = screenHeight - top;
		drawable.setBounds(Math.round(left), Math.round(screenTop), Math.round(left + drawable.getIntrinsicWidth()), Math.round(screenTop + drawable.getIntrinsicHeight()));
		drawable.draw(canvas);
	}
	
	// Loads a level from an asset file, or in save mode from the SD card: each record is a tag line
	// followed by its values, one per line.
	private void loadLevelFile(String fName, int level) {
		// A level always arrives paused on its title card.
		phase = 1;
		pauseIfPlaying();
		levelId = level;
    	resetLevel();
    	try {
			AssetManager mgr = activity.getAssets();
			InputStream inputStream;
			try {
				// Custom levels are read from external storage, built-in ones from the assets.
				inputStream = customLevelMode ? new FileInputStream(new File(Environment.getExternalStorageDirectory(), fName)) : mgr.open(fName);
			} catch (IOException e) {
				// On a missing file the level stays empty but still gets a background.
				Log.e("tag",e.getMessage());
				initBackground();
				return;
			}
			String textLine;  
    		int vertexCount = 0;    		
    		Wall currentWall = null;
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream),2048);
			// Custom files start with two lines, w and v, written by saveLevel before the records;
			// they are skipped here.
			if (customLevelMode) {
				r.readLine();
				r.readLine();
			}
    		while (true) {
    			textLine = r.readLine();
    			if (textLine==null) break;
    			// Any line other than v or blank ends the polygon being read, so its vertices run
    			// until the next tag.
    			if (currentWall!=null && !textLine.equals("v") && !textLine.equals("")) {
    				currentWall.finishShape();
    				currentWall = null;
    			}
    			// Tags: w polygon (mode, sub-mode, then v lines), v vertex (x, y), c circle (mode,
    			// sub-mode, x, y, radius), p player, g goal and a arrow (x, y, angle), ga and gd
    			// gravity controls (x, y, seconds), gr grapple (x, y), f fan (x, y, angle, length,
    			// speed), e level settings.
    			if (textLine.equals("w")) {
    				// Each tag claims a free slot in its fixed pool through freeSlot; the pool
    				// sizes bound how many objects a level can hold.
    				currentWall = walls[freeSlot(walls)];
    				textLine = r.readLine();    				
    				if (textLine != null) currentWall.mode = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) currentWall.subMode = Integer.parseInt(textLine);
    				// Bounce depends on the mode, so it is updated after the mode is read.
    				currentWall.updateBounceFactor();
    				vertexCount = 0;
    			} else if (textLine.equals("v")) {
    				float posX = 0;
					textLine = r.readLine();    				
					if (textLine != null) posX = Float.parseFloat(textLine);
					float posY = 0;
					textLine = r.readLine();    				
					if (textLine != null) posY = Float.parseFloat(textLine);
					// true on the first vertex starts a new outline.
					currentWall.addPoint(posX,posY,vertexCount==0);
					vertexCount++;
    			} else if (textLine.equals("c")) {
    				Wall w = walls[freeSlot(walls)];
    				textLine = r.readLine();    				
    				if (textLine != null) w.mode = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) w.subMode = Integer.parseInt(textLine);
					float posX = 0;
					textLine = r.readLine();    				
					if (textLine != null) posX = Float.parseFloat(textLine);
					float posY = 0;
					textLine = r.readLine();    				
					if (textLine != null) posY = Float.parseFloat(textLine);
					float radius = 0;
					textLine = r.readLine();    				
					if (textLine != null) radius = Float.parseFloat(textLine);
					w.setCircle(posX, posY, radius);
    				currentWall = null;
    			} else if (textLine.equals("p")) {
    				float posX = 0;
					textLine = r.readLine();    				
					if (textLine != null) posX = Float.parseFloat(textLine);
					float posY = 0;
					textLine = r.readLine();    				
					if (textLine != null) posY = Float.parseFloat(textLine);
    				placeBall(posX, posY);
    			} else if (textLine.equals("g")) {
    				Ball2 b = goals[freeSlot(goals)];
    				textLine = r.readLine();    				
    				if (textLine != null) b.posX = Float.parseFloat(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) b.posY = Float.parseFloat(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) b.angle = Float.parseFloat(textLine);
    			} else if (textLine.equals("a")) {
    				Sprite b = arrows[freeSlot(arrows)];
    				textLine = r.readLine();    				
    				if (textLine != null) b.posX = Float.parseFloat(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) b.posY = Float.parseFloat(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) b.angle = Float.parseFloat(textLine);
    			} else if (textLine.equals("ga")) {
    				Cannon b = zeroGravityControls[freeSlot(zeroGravityControls)];
    				float posX = 0;
					textLine = r.readLine();    				
					if (textLine != null) posX = Float.parseFloat(textLine);
					float posY = 0;
					textLine = r.readLine();    				
					if (textLine != null) posY = Float.parseFloat(textLine);
					float controlTime = 0;
					textLine = r.readLine();    				
					if (textLine != null) controlTime = Float.parseFloat(textLine);
    				b.placeAt(posX, posY);
    				b.gravityTime = controlTime;
    			} else if (textLine.equals("gd")) {
    				Cannon b = reverseGravityControls[freeSlot(reverseGravityControls)];
    				float posX = 0;
					textLine = r.readLine();    				
					if (textLine != null) posX = Float.parseFloat(textLine);
					float posY = 0;
					textLine = r.readLine();    				
					if (textLine != null) posY = Float.parseFloat(textLine);
					float controlTime = 0;
					textLine = r.readLine();    				
					if (textLine != null) controlTime = Float.parseFloat(textLine);
    				b.placeAt(posX, posY);
    				b.gravityTime = controlTime;
    			} else if (textLine.equals("gr")) {
    				float posX = 0;
					textLine = r.readLine();    				
					if (textLine != null) posX = Float.parseFloat(textLine);
					float posY = 0;
					textLine = r.readLine();    				
					if (textLine != null) posY = Float.parseFloat(textLine);
					// The grapple may be read before p moves the ball; it is set again after the
					// whole file is read.
					startGrab(posX, posY);
    			} else if (textLine.equals("f")) {
    				Rope b = fans[freeSlot(fans)];
    				float posX = 0;
					textLine = r.readLine();    				
					if (textLine != null) posX = Float.parseFloat(textLine);
					float posY = 0;
					textLine = r.readLine();    				
					if (textLine != null) posY = Float.parseFloat(textLine);
					float angle = 0;
					textLine = r.readLine();    				
					if (textLine != null) angle = Float.parseFloat(textLine);
					float length = 0;
					textLine = r.readLine();    				
					if (textLine != null) length = Float.parseFloat(textLine);
					float radius = 0;
					textLine = r.readLine();    				
					if (textLine != null) radius = Float.parseFloat(textLine);
    				// The end point comes from angle and length: angle 0 and length 300 put it 300
    				// units right of (x, y).
    				b.setLine(posX, posY, 
    						posX + FloatMath.cos(angle)*length, 
    						posY + FloatMath.sin(angle)*length, 
    						radius, false);
    			} else if (textLine.equals("e")) {
    				// Settings order: background, level code, a placeholder read into boundLeft
    				// and then overwritten, left, right, bottom, top, edge modes left, right,
    				// bottom, top, title, three hints, two- and three-star seconds, edge sub-modes
    				// and author. Missing trailing lines keep the defaults set here.
    				textLine = r.readLine();    				
    				if (textLine != null) backgroundIndex = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) levelCode = new String(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) boundLeft = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) boundLeft = Float.parseFloat(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) boundRight = Float.parseFloat(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) boundBottom = Float.parseFloat(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) boundTop = Float.parseFloat(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) leftEdgeMode = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) rightEdgeMode = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) bottomEdgeMode = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) topEdgeMode = Integer.parseInt(textLine);
    				// Framing bounds with a 15 unit margin, for fitView.
    				fitTop = boundTop + 15.0f;
    				fitLeft = boundLeft - 15.0f;
    				fitRight = boundRight + 15.0f;
    				fitBottom = boundBottom - 15.0f;
    				levelTitle = "New level";
    				hintLine2 = "";
    				hintLine1 = "Hint text goes here";
    				hintLine3 = "";
    				textLine = r.readLine();    				
    				if (textLine != null) levelTitle = new String(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) hintLine1 = new String(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) hintLine2 = new String(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) hintLine3 = new String(textLine);
    				twoStarTime = 20;
    				threeStarTime = 10;
    				textLine = r.readLine();    				
    				// Blank star lines keep 20 and 10.
    				if (textLine != null && textLine.length()>0) twoStarTime = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null && textLine.length()>0) threeStarTime = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) leftEdgeSubMode = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) rightEdgeSubMode = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) bottomEdgeSubMode = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) topEdgeSubMode = Integer.parseInt(textLine);
    				textLine = r.readLine();    				
    				if (textLine != null) levelAuthor = new String(textLine);
    			}
    		}
    		// A polygon still open at the end of the file is finished here.
    		if (currentWall!=null) {
				currentWall.finishShape();
				Log.w("", "finished adding at end.");
			}
			r.close();
		} catch (IOException e) {
		}  
		initBackground();
		// Setting the anchor again from the final ball position makes ropeLength the actual
		// distance.
		if (ropeAttached) {
			startGrab(grabX, grabY);
		}
		// For thumbnails the decorations and the pause are skipped.
		if (!backgroundReady) {
			// Polygons with fewer than three points cannot be used
			for (Wall w : walls) {
				if (w.running && !w.isCircle && w.xs.length < 3) {
					w.running = false;
				}
			}
			spawnLevelParticles();
			// goalReached records whether the level has any goals.
			if (countActive(goals) == 0) {
				goalReached = false;		
			} else {
				goalReached = true;
			}
			phase = 1;
			pauseIfPlaying();
		}
	}
	
	/**
	 * Scales to length 1; a zero vector stays zero.
	 */
	static final void normalize(ViewPoint v) {
		if (vectorLength(v)!=0.0f) scaleVector(v, 1.0f/vectorLength(v)); 
	}
    

















    /** Advances the simulation by the time elapsed since the last frame. */
    static void updateFrame(theview view) {
        // A lastFrameTime ahead of frameTime, as set on resume, skips simulation until the clock
        // passes it.
        if (view.lastFrameTime <= view.frameTime) {
            view.frameDelta = (view.frameTime - view.lastFrameTime) / 1000.0F;
            if (view.state != 5) {
                // Capped at 0.05 s: a 200 ms stall advances the world only 50 ms.
                if (view.frameDelta > 0.05F) {
                    view.frameDelta = 0.05F;
                }
                view.levelTime += view.frameDelta;
                // After a death the level reloads when restartCountdown runs out; in free run the
                // results panel shows instead.
                if (view.dying) {
                    view.restartCountdown -= view.frameDelta;
                    if (view.restartCountdown < 0.0F) {
                        if (view.freeRunMode) {
                            view.levelDone = true;
                            view.endHandled = true;
                            view.levelId = 0;
                            if (!view.finished) {
                                // The free run score is bestDist divided by 10, higher is better,
                                // submitted once.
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
                    // Example: at 10 seconds the wall moves 120 units per second, at 40 seconds
                    // 380.
                    if (view.chaseWall != null) {
                        view.chaseWall.xs[0] += speed * view.frameDelta;
                        // The wall is a triangle whose front vertex xs[0] advances, with the other
                        // two kept 9000 units behind, one at y 0 and one at y 9000.
                        view.chaseWall.xs[1] = view.chaseWall.xs[2] = view.chaseWall.xs[0] - 9000.0F;
                        view.chaseWall.ys[2] = 9000.0F;
                        // After the run ends, the back vertices are pulled to 100 units left of
                        // the camera.
                        if (view.finished && view.chaseWall.xs[1] > view.cameraLeft - 100.0F) {
                            view.chaseWall.xs[1] = view.chaseWall.xs[2] = view.cameraLeft - 100.0F;
                        }
                        view.chaseWall.updateCenter();
                        // A ball left of the back vertices is killed too, besides the contact
                        // check in collideBalls.
                        if (view.ball.posX < view.chaseWall.xs[1] && !view.dying) {
                            view.killPlayer();
                        }
                    }
                    // Terrain is extended ahead of the camera on each update.
                    view.generateWorld(false);
                }
                if (countActive(view.goals) == 0 && view.goalReached) {
                    if (!view.levelDone) {
                        view.levelDone = true;
                        view.endHandled = false;
                        float time = view.levelTime;
                        // Levels numbered past levelCount are not scored.
                        if (view.levelId <= view.levelCount) {
                            // Example: 12.346 s shows as 12.35; with targets 20 and 10, 15 s earns
                            // 2 stars and 9 s earns 3.
                            view.seconds = Math.round(time * 100.0F) / 100.0F;
                            view.starCount = 1;
                            if (time < view.twoStarTime) {
                                view.starCount = 2;
                            }
                            if (time < view.threeStarTime) {
                                view.starCount = 3;
                            }
                            SharedPreferences preferences = view.activity.getPrefs();
                            int savedStars = preferences.getInt("wavestar" + view.levelId, 0);
                            // Stars are saved only when they beat the stored count, and never for
                            // custom levels.
                            if (view.starCount > savedStars && !view.customLevelMode) {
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
                        // After endDelay the panel is set up once, the next level unlocked, and a
                        // pending announcement may be sent.
                        view.showLevelComplete();
                        view.endHandled = true;
                        if (!view.customLevelMode) {
                            view.unlockLevel(view.levelId + 1);
                        }
                        int versionCode;
                        try {
                            versionCode = view.activity.getPackageManager()
                                    .getPackageInfo(view.activity.getPackageName(), 0).versionCode;
                        } catch (Exception e) {
                            view.logMessage("exception");
                            versionCode = 0;
                        }
                        // An announcement with popupId is shown at most once, only while
                        // versionCode is below 999 and not above popupMaxVersion; an unparsable
                        // popupMaxVersion cancels it. arg1 9 asks the UI side to show it.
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
                                editor.putBoolean("popup" + view.popupId, true);
                                editor.commit();
                                Message message = view.handler.obtainMessage();
                                message.arg1 = 9;
                                view.handler.sendMessage(message);
                            }
                        }
                    }
                    if (view.advanceRequested) {
                        view.nextLevel();
                    }
                } else {
                    view.advanceRequested = false;
                }
                // Gravity starts at -200 each update. Zero-gravity time sets it to 0 and reversed
                // time negates it, so with both active it stays 0. The control images show kinds 6
                // and 12 while active, 5 and 10 otherwise.
                view.gravity = -200.0F;
                if (view.zeroGravityTimer > 0.0F) {
                    view.gravity = 0.0F;
                    view.zeroGravityTimer -= view.frameDelta;
                    for (Cannon cannon : view.zeroGravityControls) {
                        cannon.kind = 6;
                    }
                } else {
                    for (Cannon cannon : view.zeroGravityControls) {
                        cannon.kind = 5;
                    }
                }
                if (view.reverseGravityTimer > 0.0F) {
                    view.gravity *= -1.0F;
                    view.reverseGravityTimer -= view.frameDelta;
                    for (Cannon cannon : view.reverseGravityControls) {
                        cannon.kind = 12;
                    }
                } else {
                    for (Cannon cannon : view.reverseGravityControls) {
                        cannon.kind = 10;
                    }
                }
                if (view.ropeAttached) {
                    view.ropeTaut = false;
                    // Rope: the ball is held within ropeLength of the anchor.
                    float distance = distanceTo(view.ball, view.grabX, view.grabY);
                    view.tempVector.posX = view.grabX - view.ball.posX;
                    view.tempVector.posY = view.grabY - view.ball.posY;
                    normalize(view.tempVector);
                    float velX = view.ball.velocityX;
                    float velY = view.ball.velocityY;
                    // velocity component towards the anchor
                    float towardAnchor = velX * view.tempVector.posX + velY * view.tempVector.posY;
                    // The 4 unit margin marks the rope as taut slightly before it is fully
                    // cracked, so drawing does not flicker at the limit.
                    if (distance > view.ropeLength - 4.0F) {
                        view.ropeTaut = true;
                    }
                    // Moving outward past the limit, the ball gets back 1.5 times its outward
                    // speed along the rope: at -100 it ends moving 50 toward the anchor. Spin
                    // stops and the ball faces the anchor.
                    if (distance > view.ropeLength && towardAnchor <= 0.0F) {
                        scaleVector(view.tempVector, -towardAnchor * 1.5F);
                        view.ball.addVelocity(view.tempVector);
                        view.ball.angle = angleTo(view.ball, view.grabX, view.grabY);
                        view.ball.spin = 0.0F;
                        // A jerk faster than 400 outward starts the rope wave drawing.
                        if (towardAnchor < -400.0F) {
                            view.ropeWaving = true;
                        }
                    }
                    // More than half a unit past the limit, the ball is moved back onto the circle
                    // of radius ropeLength.
                    if (distance > view.ropeLength + 0.5F) {
                        view.tempVector.posX = view.grabX - view.ball.posX;
                        view.tempVector.posY = view.grabY - view.ball.posY;
                        normalize(view.tempVector);
                        scaleVector(view.tempVector, distance - view.ropeLength);
                        view.ball.posX += view.tempVector.posX;
                        view.ball.posY += view.tempVector.posY;
                        view.ropeTaut = true;
                    }
                    view.canPull = distance > view.ropeLength * 0.9F && towardAnchor < 20.0F;
                    // A pull adds 220 toward the anchor, starts a quarter-second wave to a random
                    // side and plays the spring sound.
                    if (view.pullRequested) {
                        view.pullRequested = false;
                        if (view.canPull) {
                            view.tempVector.posX = view.grabX - view.ball.posX;
                            view.tempVector.posY = view.grabY - view.ball.posY;
                            normalize(view.tempVector);
                            scaleVector(view.tempVector, 220.0F);
                            view.ball.addVelocity(view.tempVector);
                            view.ball.angle = angleTo(view.ball, view.grabX, view.grabY);
                            view.ropeWaveTime = 0.25F;
                            if (Math.random() < 0.5) {
                                view.spinDirection = 1.0F;
                            } else {
                                view.spinDirection = -1.0F;
                            }
                            view.playSound(view.soundGrapple, 0.5F);
                        }
                    }
                }
                // Debris moves, falls, feels the fans and collides before the ball is processed.
                view.moveAll(view.markers);
                view.moveAll(view.fragments);
                view.applyGravity(view.fragments);
                view.applyFans(view.fragments);
                view.collideBalls(view.fragments);
                view.applyGravity(view.balls);
                view.applyFans(view.balls);
                view.currentBallSpeed = FloatMath.sqrt(view.ball.velocityX * view.ball.velocityX + view.ball.velocityY * view.ball.velocityY);
                // a fast ball is moved in sub-steps so it cannot pass through walls
                if (view.ball.running && view.currentBallSpeed * view.frameDelta > view.ball.size / 2.0F) {
                    int steps = (int) FloatMath.ceil(view.currentBallSpeed * view.frameDelta / (view.ball.size / 2.0F));
                    for (int step = 0; step < steps; step++) {
                        view.ball.posX += view.ball.velocityX * view.frameDelta / steps;
                        view.ball.posY += view.ball.velocityY * view.frameDelta / steps;
                        view.collideBalls(view.balls);
                        view.handleContacts(view.ball);
                    }
                } else {
                    view.moveAll(view.balls);
                    view.collideBalls(view.balls);
                    view.handleContacts(view.ball);
                }
                // Spin turns the ball image.
                view.ball.angle += view.ball.spin * view.frameDelta;
                for (Bomb bomb : view.fragments) {
                    if (bomb.running) {
                        // Emitting debris leaves a smoke sprite (kind 14) every 0.2 s and expires
                        // when lifeLeft runs out.
                        if (bomb.emitting) {
                            bomb.smokeTimer -= view.frameDelta;
                            if (bomb.smokeTimer <= 0.0F) {
                                bomb.smokeTimer = 0.2F;
                                int slot = addParticle(view.markers, bomb.posX, bomb.posY);
                                view.markers[slot].velocityY = 0.0F;
                                view.markers[slot].timeLeft = 4.0;
                                view.markers[slot].velocityX = 4.0F;
                                view.markers[slot].kind = 14;
                            }
                        }
                        bomb.lifeLeft -= view.frameDelta;
                        if (bomb.lifeLeft < 0.0F) {
                            bomb.running = false;
                        }
                    }
                }
                view.distToPlayer = distanceTo(view.ball, view.grabX, view.grabY);
                // Each fan emits an airflow particle every 0.2 s at its base, at a random offset
                // across its width, with the fan's particle velocity and lifetime.
                for (Rope rope : view.fans) {
                    if (rope.running) {
                        rope.emitTimer -= view.frameDelta;
                        if (rope.emitTimer < 0.0F) {
                            rope.emitTimer = 0.2F;
                            float offset = ((float) Math.random() - 0.5F) * rope.ropeWidth;
                            PreciseTimedSprite particle = view.markers[freeSlot(view.markers)];
                            particle.posX = rope.posX - FloatMath.sin(rope.angle) * offset
                                    + view.spriteWidths[3] / 2 * FloatMath.cos(rope.angle);
                            particle.posY = offset * FloatMath.cos(rope.angle) + rope.posY
                                    + view.spriteWidths[3] / 2 * FloatMath.sin(rope.angle);
                            particle.kind = 3;
                            particle.angle = rope.angle;
                            particle.velocityX = rope.particleVelX;
                            particle.velocityY = rope.particleVelY;
                            particle.timeLeft = rope.particleLife;
                        }
                    }
                }
                // frameCounter runs 0 to 199 for the rope wave.
                view.frameCounter++;
                if (view.frameCounter >= 200) {
                    view.frameCounter = 0;
                }
                // Marker sprites update with this frame's seconds.
                stepAll(view.markers, view.frameDelta);
                // Marks this clock value as simulated.
                view.lastFrameTime = view.frameTime;
                if (view.state == 4) {
                    // The camera follows the ball only while playing.
                    view.scrollWorld();
                }
                return;
            }
            // In the editor time does not advance.
            view.frameDelta = 0.0F;
            view.lastFrameTime = view.frameTime;
        }
    }

    /**
     * Extends free run terrain until it reaches 500 units past the camera's right edge, and
     * records distance and height. Each pass picks the difficulty from the ball's x, lays the
     * ground segment computed by the previous pass, may add a pillar or a ramp on a downward
     * slope, and then picks the next slope and length.
     */
    private void generateWorld(boolean init)
    {
        // Distance and height are updated only while the ball sets a new best x.
        if (baseDist + ball.posX > bestDist) {
            bestDist = baseDist + (int) ball.posX;
            if (ball.posY > maxHeight) {
                maxHeight = ball.posY;
            }
            if (ball.posX > Integer.MAX_VALUE) {
                Log.w("freerun", "integer overflow");
            }
        }
        int loop = 0;
        Wall wall;
        Wall circleWall;
        Sprite sprite;
        Rope rope;
        // Terrain is generated until terrainEndX runs 500 units past cameraRight, the world x of the
        // screen's right edge, which updateCamera moves with the camera.
        while (this.terrainEndX < cameraRight + 500.0f) {

            // On the first pass, pieces more than 1000 units left of the camera are freed; the
            // chasing wall is kept.
            if (loop == 0) {
                // drop pieces left far behind the camera
                for (Wall staleWall : walls) {
                    if (staleWall.running && staleWall.bounds.right < (this.cameraLeft - 1000.0f)
                            && staleWall != this.chaseWall) {
                        staleWall.running = false;
                    }
                }

                for (Sprite staleSprite : arrows) {
                    if (staleSprite.posX < (this.cameraLeft - 1000.0f)) {
                        staleSprite.running = false;
                    }
                }

                for (Rope staleRope : fans) {
                    if (staleRope.posX < (this.cameraLeft - 1000.0f)) {
                        staleRope.running = false;
                    }
                }
            }
            loop++;

            float lengthRange;
            float flatLength;
            float steepLength;
            // Difficulty bands of 4000 units set the ground type and segment lengths: flat
            // segments of flatLength plus up to lengthRange, steep ones of steepLength plus up to
            // lengthRange.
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

            // Lays the ground from lastX to the current terrain end, the segment the previous pass
            // computed.
            spawnFreeRunWalls();

            // At the start, the grapple is set 180 units above the first terrain end.
            if (init && loop == 1) {
                startGrab(this.terrainEndX, this.terrainEndY + 180.0f);
            }

            // On a downward slope: half the time a pillar with a round cap inside a 1000 unit flat
            // stretch, otherwise sometimes a ramp, if 1500 units have passed since the last one.
            if (this.slopeAngle < 0.0f) {
                double rand = Math.random();

                if (rand < 0.5d) {

                    float startX = this.terrainEndX;
                    float startY = this.terrainEndY;
                    this.terrainEndX += 500.0f;
                    sprite = arrows[freeSlot(arrows)];
                    sprite.posX = startX;
                    sprite.posY = startY;
                    aimAt(sprite, this.terrainEndX, this.terrainEndY + 150.0f);

                    wall = walls[freeSlot(walls)];
                    wall.setRectFromCorners(this.terrainEndX - 30.0f, this.terrainEndY
                                    - 1200.0f, this.terrainEndX + 30.0f, this.terrainEndY);

                    // The pillar takes mode 1 sub-mode 1 on that course type, otherwise mode 3.
                    if ((this.freeRunKind == 1) && (this.freeRunVariant == 1)) {
                        wall.mode = 1;
                        wall.subMode = 1;
                    } else {
                        wall.mode = 3;
                        wall.subMode = 0;
                    }
                    wall.updateBounceFactor();

                    circleWall = walls[freeSlot(walls)];
                    circleWall.setCircle(this.terrainEndX, this.terrainEndY, 60.0f + (float) Math.random() * 40.0f);
                    circleWall.mode = this.freeRunKind;
                    circleWall.subMode = this.freeRunVariant;
                    circleWall.updateBounceFactor();

                    float prevMaxX = this.terrainEndX;
                    float prevMaxY = this.terrainEndY;
                    this.terrainEndX += 500.0f;
                    sprite = arrows[freeSlot(arrows)];
                    sprite.posX = prevMaxX;
                    sprite.posY = prevMaxY + 150.0f;
                    aimAt(sprite, this.terrainEndX, this.terrainEndY);

                    spawnFreeRunWalls();

                } else if (rand < 0.8d && this.terrainEndX - this.lastRampX > 1500.0f) {

                    // Ramp: two upward arrows, a vertical fan 800 long with speed 1000, then an 80
                    // unit thick ramp 1200 long with a fan along it at speed 1800.
                    float localX = this.terrainEndX + 150.0f;
                    float localY = this.terrainEndY;
                    sprite = arrows[freeSlot(arrows)];
                    sprite.posX = localX;
                    sprite.posY = localY;
                    sprite.angle = 1.5707964f;

                    localY += 75.0f;
                    sprite = arrows[freeSlot(arrows)];
                    sprite.posX = localX;
                    sprite.posY = localY;
                    sprite.angle = 1.5707964f;

                    localY += 150.0f;
                    rope = this.fans[freeSlot(this.fans)];
                    rope.setLine(localX, localY, localX
                                    + 800.0f * FloatMath.cos(1.5707964f), localY + 800.0f
                                    * FloatMath.sin(1.5707964f), 1000.0f, false);

                    localY += 750.0f;
                    localX += 40.0f;

                    // Ramp angle between 0.3 and 1.3 times 45 degrees, about 13.5 to 58.5 degrees.
                    float rampAngle = 0.7853982f * (0.3f + (float) Math.random());

                    wall = walls[freeSlot(walls)];
                    wall.addPoint(localX, localY - 80.0f, true);
                    wall.addPoint(localX, localY, false);
                    wall.addPoint(localX + 1200.0f * FloatMath.cos(rampAngle), localY + 1200.0f
                                    * FloatMath.sin(rampAngle), false);
                    wall.addPoint(localX + 1200.0f * FloatMath.cos(rampAngle),
                            localY + 1200.0f * FloatMath.sin(rampAngle) - 80.0f, false);
                    wall.finishShape();
                    wall.mode = 1;
                    wall.subMode = 1;
                    wall.updateBounceFactor();

                    rope = this.fans[freeSlot(this.fans)];
                    rope.setLine(localX + 20.0f, localY + 40.0f, localX
                                    + 20.0f + 1200.0f * FloatMath.cos(rampAngle), localY + 40.0f
                                    + 1200.0f * FloatMath.sin(rampAngle), 1800.0f,
                            false);

                    float launchVelX = 1080.0f * FloatMath.cos(rampAngle);
                    float launchVelY = 1080.0f * FloatMath.sin(rampAngle);

                    // place stepping stones along the ballistic path off the ramp
                    float t = Math.abs(launchVelY / this.gravity);

                    // t is the time to the top of the jump off the ramp end at launch speed 1080.
                    // At 45 degrees, a vertical speed of about 764 with gravity -200 gives about
                    // 3.8 s, about 2916 units ahead and 1458 higher; the first stone goes 180
                    // above that.
                    localX = wall.xs[2] + launchVelX * t;
                    localY = 180.0f + (wall.ys[2] + launchVelY * t + 0.5f * this.gravity * t * t);
                    // Seven glass circles (mode 4), each 200 to 400 units right of the last and up
                    // to 150 lower.
                    for (int l = 0; l < 7; l++) {
                        wall = walls[freeSlot(walls)];
                        wall.setCircle(localX, localY, 50.0f + (float) Math.random() * 100.0f);
                        wall.mode = 4;
                        wall.subMode = 0;
                        wall.updateBounceFactor();
                        localX += 200.0f + (float) Math.random() * 200.0f;
                        localY -= (float) Math.random() * 150.0f;
                    }

                    this.lastRampX = this.terrainEndX;
                }
            }

            // The slope wanders by up to 45 degrees each segment.
            this.slopeAngle += (float) (1.5707963267948966d * (Math.random() - 0.5d));
            // heightDelta falls as the ground rises: after a net 200 up the slope may not climb,
            // and after a net 200 down a falling slope is turned 15 degrees upward.
            if (this.heightDelta < -200.0f && this.slopeAngle > 0.0f) {
                this.slopeAngle = 0.0f;
            }
            if (this.heightDelta > 200.0f && this.slopeAngle < 0.0f) {
                this.slopeAngle += 0.2617994f;
            }
            // The slope stays between -60 and 30 degrees.
            this.slopeAngle = Math.max(-1.0471976f, Math.min(this.slopeAngle, 0.5235988f));

            float prevMaxX = this.terrainEndX;
            float prevMaxY = this.terrainEndY;
            float length = 0.0f;
            boolean jump = false;
            if (this.slopeAngle > Math.toRadians(20.0d)) {
                length = (float) Math.random() * lengthRange + steepLength;
            } else {
                length = (float) Math.random() * lengthRange + flatLength;
                // One flat segment in ten is a 1100 unit jump, marked by two extra arrows.
                if (Math.random() < 0.1f) {
                    jump = true;
                    length = 1100.0f;
                }
            }

            this.terrainEndX += FloatMath.cos(this.slopeAngle) * length;
            this.terrainEndY += length * FloatMath.sin(this.slopeAngle);
            // The ground never ends below 300; it is lifted to 320 and moved 150 further right.
            if (this.terrainEndY < 300.0f) {
                this.terrainEndY = 320.0f;
                this.terrainEndX += 150.0f;
            }
            this.heightDelta -= this.terrainEndY - prevMaxY;

            // An arrow at the segment start points along it.
            sprite = arrows[freeSlot(arrows)];
            sprite.posX = prevMaxX;
            sprite.posY = prevMaxY;
            aimAt(sprite, this.terrainEndX, this.terrainEndY);

            if (jump) {
                sprite = arrows[freeSlot(arrows)];
                sprite.posX = prevMaxX + 25.0f * FloatMath.cos(this.slopeAngle);
                sprite.posY = prevMaxY + 25.0f * FloatMath.sin(this.slopeAngle);
                aimAt(sprite, this.terrainEndX, this.terrainEndY);
                sprite = arrows[freeSlot(arrows)];
                sprite.posX = prevMaxX + 50.0f * FloatMath.cos(this.slopeAngle);
                sprite.posY = prevMaxY + 50.0f * FloatMath.sin(this.slopeAngle);
                aimAt(sprite, this.terrainEndX, this.terrainEndY);
            }
        }
    }

    /**
     * Collides balls with every running wall and the four level edges; mode 2 walls and mode 2
     * edges kill the player ball.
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
                float impactSpeed = 0.0f;
                // Each edge bounce reflects velocity scaled by bounciness and snaps the ball 25
                // units inside; mode 1 then stops that axis entirely.
                if (localBall.posX - this.boundLeft < 25.0f && localBall.velocityX < 0.0f) {
                    // setSpinFromContact gets the edge's inward normal.
                    setSpinFromContact(1.0f, 0.0f);
                    impactSpeed = -localBall.velocityX;
                    localBall.velocityX = (-localBall.velocityX * localBall.bounciness);
                    localBall.posX = (this.boundLeft + 25.0f);
                    if ((this.leftEdgeMode == 2) && (localBall == ball)) {
                        killPlayer();
                    }
                    if (this.leftEdgeMode == 1) {
                        localBall.velocityX = 0.0f;
                    }
                }
                if (this.boundRight - localBall.posX < 25.0f && localBall.velocityX > 0.0f) {
                    setSpinFromContact(-1.0f, 0.0f);
                    impactSpeed = localBall.velocityX;
                    localBall.velocityX = (-localBall.velocityX * localBall.bounciness);
                    localBall.posX = (this.boundRight - 25.0f);
                    if ((this.rightEdgeMode == 2) && (localBall == ball)) {
                        killPlayer();
                    }
                    if (this.rightEdgeMode == 1) {
                        localBall.velocityX = 0.0f;
                    }
                }
                if (localBall.posY - this.boundBottom < 25.0f && localBall.velocityY < 0.0f) {
                    setSpinFromContact(0.0f, 1.0f);
                    impactSpeed = -localBall.velocityY;
                    localBall.velocityY = (-localBall.velocityY * localBall.bounciness);
                    localBall.posY = (this.boundBottom + 25.0f);
                    if ((this.bottomEdgeMode == 2) && (localBall == ball)) {
                        killPlayer();
                    }
                    if (this.bottomEdgeMode == 1) {
                        localBall.velocityY = 0.0f;
                    }
                }
                if (this.boundTop - localBall.posY < 25.0f && localBall.velocityY > 0.0f) {
                    setSpinFromContact(0.0f, -1.0f);
                    impactSpeed = localBall.velocityY;
                    localBall.velocityY = (-localBall.velocityY * localBall.bounciness);
                    localBall.posY = (this.boundTop - 25.0f);
                    if ((this.topEdgeMode == 2) && (localBall == ball)) {
                        killPlayer();
                    }
                    if (this.topEdgeMode == 1) {
                        localBall.velocityY = 0.0f;
                    }
                }
                // Bump volume: speeds 100 to 200 scale from 0 to 1, so 150 gives 0.5; faster
                // impacts play at full volume.
                if ((localBall == ball) && impactSpeed > 100.0f) {
                    if (impactSpeed < 200.0f) {
                        playSound(this.bumpSound, (impactSpeed - 100.0f) / 100.0f);
                    } else {
                        playSound(this.bumpSound);
                    }
                }
            }
        }
    }

    /**
     * Adds gravityX and gravity times frameDelta to the velocities of running sprites.
     */
    private void applyGravity(Sprite[] objects) {
        for (Sprite o : objects) {
            if (o.running) {
                o.velocityX += this.gravityX * frameDelta;
                o.velocityY += this.gravity * frameDelta;
            }
        }
    }





	



	















	

	



	
	
		
	
	
	

	/**
	 * Whether the grapple may anchor at a world point. Outside the bounds the first edge found
	 * beyond the point, tested right, left, top then bottom, decides, refusing modes 2 and 3;
	 * inside, the frontmost running wall under the point decides the same way, and empty space
	 * refuses.
	 */
	private boolean canGrabAt(float x, float y) {
		if(x>boundRight){
			if(this.rightEdgeMode==3 || this.rightEdgeMode ==2) return false;
			else return true;
		}
		else if(x<boundLeft){
			if(this.leftEdgeMode==3 || this.leftEdgeMode==2) return false;
			else return true;
		}
		else if(y>boundTop){
			if(this.topEdgeMode==3 || this.topEdgeMode==2) return false;
			else return true;
		}
		else if(y<boundBottom){
			if(this.bottomEdgeMode==3 || this.bottomEdgeMode==2) return false;
			else return true;  
		}
		else{	
			// in the central area: the frontmost wall under the point decides, later walls are in front
			for(int i=walls.length-1;i>=0;i--){
				Wall w=walls[i];
				if(!w.running){
					continue;
				}
				if(w.containsCenterPoint(x,y)){
					if(w.mode==3 || w.mode==2){
						return false;
					}
					else{
						return true;
					}
				}
			}
			//if it isn't in a box, it doesn't count.
			return false;
		}
	}


	private float toScreenY(float y) {
		return (y-cameraBottom)*currentZoom;
	}


	static final float dotProduct(float x, float y, float x2, float y2) {
		return x*x2+y*y2;
	}


	/**
	 * Counts running elements.
	 */
	private static int countActive(Sprite[] a) {
		int activeCount=0;
		for(Sprite s:a) if(s.running) activeCount++;
		return activeCount;
	}


	/**
	 * Smoke puff: kind 14, rising at 45 and drifting right at 8 for 1.5 s.
	 */
	private PreciseTimedSprite spawnSmoke(float x, float y) {
		PreciseTimedSprite particle=markers[addParticle(markers,x,y)];
		particle.velocityY=45.0F;
		particle.timeLeft=1.5;
		particle.velocityX=8.0F;
		particle.kind=14;
		return particle;
	}


	/**
	 * The page grid has 2 rows of 3 levels. Slot col+row*3 shows level pageFirstLevel+col+row*3, with
	 * columns 243 units apart and rows 180 apart. Slots past levelCount stay empty.
	 */
	private void drawLevelSelect(Canvas canvas) {
		canvas.drawBitmap(getBackground(1),0,0,null);
		if(this.thumbnailsReady){
			int actualLevel; //temp for display
			for(int row=0;row<=1;row++){
				for(int col=0; col<=2;col++){
					actualLevel = this.pageFirstLevel+col+row*3;
					if(actualLevel<=this.levelCount){
						// Thumbnail at x 60 plus 243 per column, top at 420 minus 180 per row.
						drawIcon(canvas, this.levelThumbnails[col+row*3],col*243+60, 420-row*180);
						// Locked levels are covered with the lock icon outside custom mode.
						if(actualLevel>this.highestUnlockedLevel && !this.customLevelMode){
							drawIcon(canvas, this.lockIcon, col*243+60, 420-row*180);							
						}
						
						drawText(Integer.toString(actualLevel), canvas, col*243+66, 430-row*180, this.whiteLabelPaint);
						// With customLevelMode set, levels show no lock and no stars. Otherwise the first
						// three levels show no stars.
						if(actualLevel>3 && ! this.customLevelMode){
							//no stars required for first couple of levels.
							for(int star=0;star<=2;star++){
								if(this.pageStarCounts[col+3*row]>star){
									drawIcon(canvas, this.starSmallFull, star*57+102+col*243, 476-row*180);
								}
								else{
									drawIcon(canvas, this.starSmallEmpty, star*57+102+col*243, 476-row*180);
								}
							}
						}
					}
				}
			}
		}

		// The arrows show only when a previous or next page of six exists, or always on the right
		// when customLevelMode is set.
		if(pageFirstLevel-6>0) drawIcon(canvas,leftArrow,20,94);
		if(pageFirstLevel+6<=levelCount || this.customLevelMode) drawIcon(canvas,rightArrow,741,94);
		drawIcon(canvas,returnArrow,381,94);
	}

	/**
	 * Draws a drawable at twice its size times the zoom.
	 * @param canvas
	 * @param d
	 * @param left
	 * @param bottom measured from the bottom of the screen
	 */
	private void drawScaledDrawable(Canvas canvas,Drawable d,float left,float bottom) {
		bottom = this.screenHeight-bottom;
		d.setBounds(Math.round(left),Math.round(bottom),Math.round(left+d.getIntrinsicWidth()*currentZoom*2f),Math.round(bottom+d.getIntrinsicHeight()*currentZoom*2f));
		d.draw(canvas);
	}

	/**
	 * Opens level select at the current page, or at the last played page when isAutoJump is set,
	 * reads the page's stars and starts loading its thumbnails.
	 */
	private void refreshPage(boolean isAutoJump) {
		disableAd();
		if(!busy){
			SharedPreferences prefs=this.activity.getPrefs();
			highestUnlockedLevel=prefs.getInt("hl",1);
			if(isAutoJump){
				if(customLevelMode){
					// Jumps to the page holding the last played level: level 8 gives (7 / 6) * 6 +
					// 1 = 7.
					pageFirstLevel = (lastCustomLevelPlayed-1)/6*6+1;

				}
				else{
					pageFirstLevel = (lastLevelPlayed -1)/6*6 +1;
				}
			}
			// Reads the star counts for the six levels on this page, starting at pageFirstLevel.
			// Levels never played read as 0.
			for(int i=0; i<6;i++){
				pageStarCounts[i]=prefs.getInt("wavestar"+(i+pageFirstLevel), 0);
			}

			menuPage=1;
			setState(0);

			// load the page's drawables in the background
			Thread canvasLoader = new Thread(new LoadDrawablesTask(this));
			canvasLoader.start();
		}
	}


	/**
	 * Hit test for a sprite treated as a rotated rectangle. Sprites without customSize take their
	 * half-size from imageWidths and imageHeights by kind; the others use their own customWidth and
	 * customHeight.
	 */
	private boolean containsPointInSprite(Sprite s, float x, float y) {
		float width;
		float height;
		if(!s.customSize){
			width=imageWidths[s.kind]/2;
			height=imageHeights[s.kind]/2;
		}
		else{
			width = s.customWidth/2.0F;
			height = s.customHeight/2.0F;
		}
		float centerDistance =distanceTo(s,x, y);
		float maxHalfSize =Math.max(width, height);
		// Quick reject beyond the larger half-size times about the square root of 2, which reaches
		// a square's corners.
		if(centerDistance >maxHalfSize*1.414f){
			return false;
		}
		// corners a, b and d of the rotated rectangle; the point must project onto both edges ab and ad
		float aX = s.posX+FloatMath.cos(s.angle)*width + FloatMath.cos(s.angle+1.5707964F)*height;
		float aY = s.posY+FloatMath.sin(s.angle)*width + FloatMath.sin(s.angle+1.5707964F)*height;
		float bX= s.posX+FloatMath.cos(s.angle)*width + FloatMath.cos(s.angle-1.5707964F)*height;
		float bY= s.posY+FloatMath.sin(s.angle)*width + FloatMath.sin(s.angle-1.5707964F)*height;
		float dX = s.posX-FloatMath.cos(s.angle)*width + FloatMath.cos(s.angle+1.5707964F)*height;
		float dY = s.posY-FloatMath.sin(s.angle)*width + FloatMath.sin(s.angle+1.5707964F)*height;
		float abX = bX-aX;
		float abY = bY-aY;
		float adX = dX-aX;
		float adY = dY-aY;
		float amX = x-aX;
		float amY = y-aY;
		float amab = amX*abX+amY*abY;
		float amad= amX*adX+amY*adY;
		// The point is inside when its projections onto edges ab and ad fall between 0 and each
		// edge's squared length.
		if(amab<0 || amab> abX*abX+abY*abY) return false;
		if(amad<0 || amad>adX*adX+adY*adY) return false;
		return true;
	}


	/**
	 * World x to pixels: camera offset, zoom and screen scale.
	 */
	private float toCanvasX(float x) {
		return (x-cameraLeft)*currentZoom*bitmapScale;
	}
	/**
	 * Angle in radians from the sprite to a point.
	 */
	static float angleTo(Sprite s, float posX, float posY) {
		return(float)Math.atan2(posY-s.posY, posX-s.posX);
	}


	/**
	 * Puts the ball at rest at (x, y); with a grapple set, the rope length becomes the new
	 * distance, so the rope starts at full length. Always returns 0.
	 */
	private int placeBall(float x, float y) {
		ball.running=true;
		ball.posX=x; ball.posY=y;
		ball.velocityX=0;
		ball.velocityY=0;
		ball.angle=0;
		ballRestoreX=x;
		ballRestoreY=y;
		hasUndo=true;
		if(ropeAttached){
			distToPlayer=distanceTo(ball,grabX,grabY);
			ropeLength=distToPlayer;
		}
		return 0;
	}

	/**
	 * Returns the first unused slot, marking it running at frame 0; callers fill in the rest. A
	 * full pool hands back slot 0, overwriting whatever was there.
	 */
	private static int freeSlot(Sprite[] a) {
		for(int i=0;i<a.length;i++) if(!a[i].running) {
			a[i].running=true;a[i].frame=0;
			return i;
		}
		a[0].running=true; //none free: reuse the first
		a[0].frame=0;
		return 0;
	}

	/**
	 * Options gear at (657,180); when open, a tinted panel with zoom, skip (not on the main menu),
	 * change name, ball image and preferences buttons.
	 */
	private void drawOptionsPanel(Canvas canvas) {
		int skipPosX=260;
		int skipPosY=274;
		if(optionsOpen){ //options menu is showing
			drawIcon(canvas, settingsButtonUp,657,180);

			// translucent panel behind the options
			clipPath.reset();
			// Panel from x 250 to 760 and y 190 to 472 in reference units.
			clipPath.moveTo(250*bitmapScale, (screenHeight-190*bitmapScale));
			clipPath.lineTo(250*bitmapScale,(screenHeight-472*bitmapScale));
			clipPath.lineTo(760*bitmapScale,(screenHeight-472*bitmapScale));
			clipPath.lineTo(760*bitmapScale,(screenHeight-190*bitmapScale));

			canvas.save();
			canvas.clipPath(clipPath);
			canvas.drawARGB(200,140,170,255);
			canvas.restore();
		
			
			drawText("Zoom Setting is:  ", canvas,657, 462-blackRightPaint.getFontSpacing(),blackRightPaint);

			if(defaultZoom==1.0F){
				drawIcon(canvas, this.viewButtonClose,657,462);	
			}
			else{
				drawIcon(canvas, this.viewButtonFar,657,462);
			}
			
			if(state!=0){
				drawIcon(canvas,this.skipButton,skipPosX,skipPosY);
			}

			drawIcon(canvas,this.changeNameButton,skipPosX,skipPosY+94);
			
			drawText("Ball Image:  ", canvas,657, 368-blackRightPaint.getFontSpacing(),blackRightPaint);
			//change ball graphic button
			drawIcon(canvas,this.ballButton,657,368);
			// The current ball image is drawn inside its button.
			drawIcon(canvas,this.animationFrames[16][0],657+21,368-12);

		
			if(this.preferencesOpen){
				drawIcon(canvas, this.optionsButtonDark, skipPosX+142, skipPosY);		
			}
			else{
				drawIcon(canvas, this.optionsButton,skipPosX+142, skipPosY);
			}
			return;
		}
		else{
			//options closed: only the settings button
			drawIcon(canvas, settingsButtonDown,657,180);
		} 
		
	}



	private float toCanvasY(float y) {
		return (y-cameraBottom)*currentZoom*bitmapScale;
	}
	static float distanceTo(Sprite s, float x, float y) {
		float offX=s.posX-x, offY=s.posY-y;
		return  FloatMath.sqrt(offX*offX+offY*offY);
	}




	/**
	 * Hit tests match drawOptionsPanel's 93 by 74 icons: the gear toggles the panel, and while it
	 * is open the ball image, zoom, name, skip and preferences buttons respond.
	 */
	private void handleOptionsTouch(float x, float y) {
	

		boolean inOptionsRegion=(x>657 && x<657+93 && y<180 && y>180-74); 

		if(inOptionsRegion){			
			optionsOpen=!optionsOpen;
			return;
		}
		else if(optionsOpen){
			boolean inChangeBallImageRegion= (x>657 && x<657+93 && y<368 && y>368-74);
			if(inChangeBallImageRegion){
				playButtonSound();				
				// Cycles through the eight ball images and saves the choice.
				this.ballImage++;
				//loop around to the beginning of the ball images
				if(this.ballImage>=ballImages.length){
					this.ballImage=0;
				}
				animationFrames[16][0]=ballImages[ballImage];
				SharedPreferences prefs=activity.getPrefs();
				SharedPreferences.Editor edit=prefs.edit();
				edit.putInt("currentballimg", this.ballImage);
				edit.commit();
				return;
			}

			boolean inChangeViewRegion=(x>657 && x<657+93 && y<462 && y>462-74);
			if(inChangeViewRegion){

				playButtonSound();
				SharedPreferences prefs=activity.getPrefs();
				SharedPreferences.Editor edit=prefs.edit();

				// Toggles between near (1.0) and far (0.7) zoom; the first switch to far shows an
				// explanation.
				if(defaultZoom!=1.0F){
					defaultZoom=1.0F;
				}
				else{
					//show help balloon for the far view once.
					defaultZoom=0.7F;
					if(!prefs.getBoolean("hasusedfarview", false)){
						edit.putBoolean("hasusedfarview", true);
						postAlert("Zoom Level","In the far view, the box around the ball shows the limit of your grapple. You can't grab things outside the box.");
					}
				}

				edit.putFloat("defaultzoomfactor", defaultZoom);
				edit.commit();
				return;
			}
			
			boolean changeNameTouch=(x>260 && x<382 && y<368 && y>368-74);
			if(changeNameTouch){
				playButtonSound();				
				Message msg=handler.obtainMessage();
				// arg1 4 opens the name dialog.
				msg.arg1=4;
				handler.sendMessage(msg);
				return;

			}
			
			// Skip, not offered on the main menu, jumps to the next level.
			boolean isSkipButton=(state!=0 && x>260 && x<382 && y<274 && y>274-74);
			if(isSkipButton){
				playButtonSound();
				nextLevel();
				return;
			}
			
			boolean isOptions=(x>402 && x<402+optionsButton.getIntrinsicWidth() && y<274 && y>274-optionsButton.getIntrinsicHeight());
			if(isOptions){		    	
				// arg1 16 opens the preferences screen; preferencesOpen darkens the button
				// meanwhile.
				preferencesOpen=true;
				Message msg=handler.obtainMessage();
				msg.arg1=16;
				
				handler.sendMessage(msg);
			
				return;

			}
		}
	
	return;
	}
	
	/**
	 * Draws walls clipped to their outlines and filled with their textures, emits smoke from hot
	 * walls, then fills the space beyond each level bound with that edge's texture.
	 */
	private void drawWorld(Canvas canvas){
		
		int screenRight =this.screenWidth;
		int screenBottom =this.screenHeight;

		pulseHighlight();
		
		walloop:
		for(Wall w:walls){
			if(!w.running){
				continue;
			}
			//draw only if the bounding box is on the screen
			if(!(w.bounds.right<cameraLeft || w.bounds.left>cameraRight
					|| w.bounds.top<cameraBottom || w.bounds.bottom>cameraTop)){
				//clip to the wall's outline
				if(!w.isCircle){
					 clipPath.reset();
					 clipPath.moveTo(toCanvasX(w.xs[0])
							 , screenBottom-toCanvasY(w.ys[0]));
					 for(int i=1;i<w.xs.length;i++){
						 clipPath.lineTo(toCanvasX(w.xs[i]),
								 screenBottom-toCanvasY(w.ys[i]));
					 }
				 }
				 else{
					 clipPath.reset();
					 clipPath.addCircle(toCanvasX(w.centerX),screenBottom-toCanvasY(w.centerY), w.radius*bitmapScale*currentZoom,Path.Direction.CW);
				 }
				 canvas.save();
				 canvas.clipPath(clipPath);
				 // Mode 5 walls are filled with the pulsing highlight.
				 if(w.mode!=5){
					 // In free run the texture is drawn at twice its size times zoom, spaced 400
					 // times zoom, so it scales with the view.
					 if(freeRunMode){
						 
					 Drawable d=iconForWall(w);
					 Rect r=w.bounds;
		             float spacing=400*currentZoom;
		
		             
		             //make start position correct in x and y
		             float startX;
		             for(startX=-this.lastX; startX<toCanvasX(r.left); startX+=spacing);
		             startX-=spacing;
		             float startY;
		             for(startY=-this.lastY; startY<toCanvasY(r.top); startY+=spacing);
		             float x=startX;
		             float y=startY;
		             float tileEndY=toCanvasY(r.bottom);
		             float tileEndX=toCanvasX(r.right);
		             while(y>tileEndY){ 
		                 while(x<tileEndX){
		                	 drawScaledDrawable(canvas,d, x,y);
		                     x+=spacing;
		                 }
		                 x=startX;
		             	y-=spacing;  // this draw one row at a time
		             }
				 }
					 else{
						 // Otherwise 200 px tiles in screen space, unaffected by zoom.
						 Drawable d=iconForWall(w);
						 Rect r=w.bounds;
			             float spacing=200;
			
			             
			             //make start position correct in x and y
			             float startX;
			             for(startX=screenWidth-this.lastX; startX>toCanvasX(r.left); startX-=spacing);
			             float startY;
			             for(startY=-this.lastY; startY<toCanvasY(r.top); startY+=spacing);
			             float x=startX;
			             float y=startY;
			             while(y>(int)toCanvasY(r.bottom)){ 
			                 while(x<(int)toCanvasX(r.right)){
			                     drawTile(canvas,d,x,y);
			                     x+=spacing;
			                 }
			                 x=startX;
			             	y-=spacing;  // this draw one row at a time
			             }
						 
					 }
				 }
				 else{
					 canvas.drawPaint(highlightPaint);
				 }
				 canvas.restore();
			}
			 
			 // Only hot walls (mode 2, sub-mode 0) emit smoke.
			 if(w.mode!=2 || w.subMode!=0) continue;
			// The timer runs down in proportion to the perimeter, so longer outlines emit more
			// often. The next delay is random, between 0 and maxSpawnDelay.
			spawnTimeLimit-=frameDelta*w.perimeter;
			 if(spawnTimeLimit<0){
				 spawnTimeLimit=maxSpawnDelay*(float)Math.random();
				 float distAlong, side;
				 if(!w.isCircle){
					 // pick a random point along the outline
					 distAlong=(float)Math.random()*w.perimeter;
					 // A random distance along the perimeter is walked edge by edge to find the
					 // point it lands on.
					 int i=0;
					 int j=1;
					 for(;;) {
						 side=distance(w.xs[i],w.ys[i],w.xs[j],w.ys[j]);
						 if(distAlong<side) {
							 PreciseTimedSprite particle;
							 // Points on edges running right to left emit nothing this time.
							 if(w.xs[j]<w.xs[i]) continue walloop;
							 // Smoke starts 15 units above the edge and rises at 40.
							 particle=spawnSmoke( distAlong/side*(w.xs[j]-w.xs[i])+w.xs[i],distAlong/side*(w.ys[j]-w.ys[i])+w.ys[i]+15.0F); 
							 particle.velocityY=40.0F; 
			    			 hideIfBlockedOrOutside(particle,w);
			    			 continue walloop;
						 }
						 distAlong-=side;
						 i++;
						 if(i>=w.xs.length) i=0;
						 j=i+1;
						 if(j>=w.xs.length) j=0;
					 }
				 }
				 else{
					 // Circles emit half the time, from their upper half.
					 if(Math.random()>0.5) continue walloop;
					 float angle=(float)(Math.random()*Math.PI);
					 PreciseTimedSprite particle=spawnSmoke(w.radius*FloatMath.cos(angle)+w.centerX,w.radius*FloatMath.sin(angle)+w.centerY+15.0F); 
					 particle.velocityY=40.0F; 
					 hideIfBlockedOrOutside(particle,w);
				 }
			 }
		}

		 
		 // Below the bottom bound: filled with the bottom edge's texture, scaled in free run like
		 // walls.
		 if(cameraBottom<boundBottom){
			 clipPath.reset();
			 clipPath.moveTo(0,screenBottom);
			 clipPath.lineTo(screenRight,screenBottom);
			 clipPath.lineTo(screenRight, screenBottom-toCanvasY(boundBottom));
			 clipPath.lineTo(0, screenBottom-toCanvasY(boundBottom));
			 clipRect.top=(int)toCanvasY(boundBottom);
			 clipRect.bottom=0; 
			 clipRect.left=0;
			 clipRect.right=screenRight;
			 
			 canvas.save();
			 canvas.clipPath(clipPath);
			 if(bottomEdgeMode==5){
				 canvas.drawPaint(highlightPaint); 
			 }
			 else if(freeRunMode){
				 Drawable d=iconFor(bottomEdgeMode,bottomEdgeSubMode);
				 Rect r=clipRect;
	             float spacing=400*currentZoom;
	
	             
	             //make start position correct in x and y
	             float startX;
	             for(startX=-this.lastX; startX<r.left; startX+=spacing);
	             startX-=spacing; 
	             float startY;
	             for(startY=-this.lastY; startY<r.top; startY+=spacing);
	             
	             
	             float x=startX;
	             float y=startY;
	             while(y>r.bottom){ 
	                 while(x<r.right){
	                	 drawScaledDrawable(canvas,d, x,y);
	                 	x+=spacing;
	                 }
	                 x=startX;
	             	y-=spacing;  // this draw one row at a time
	             }
			 }
			 else{
				 
			 drawTiledRect(iconFor(bottomEdgeMode,bottomEdgeSubMode),clipRect,canvas);
			 }
			 canvas.restore(); 
			 }
		 // Above the top bound.
		 if(cameraTop>boundTop){
			 clipPath.reset();
			 clipPath.moveTo(0,0);
			 clipPath.lineTo(screenRight,0);
			 clipPath.lineTo(screenRight, screenBottom-toCanvasY(boundTop));
			 clipPath.lineTo(0, screenBottom-toCanvasY(boundTop));
			 clipRect.top =screenBottom;
			 clipRect.bottom=(int)toCanvasY(boundTop);
			 clipRect.left=0;
			 clipRect.right=screenRight;
			 canvas.save();
			 canvas.clipPath(clipPath);
			 if(topEdgeMode==5){
				 canvas.drawPaint(highlightPaint);  
			 }
			 else{
			 drawTiledRect(iconFor(topEdgeMode,topEdgeSubMode),clipRect,canvas);
			 }
			 canvas.restore();
		 }
		 // Left of the left bound.
		 if(cameraLeft<boundLeft){
			 clipPath.reset();
			 clipPath.moveTo(0,0);
			 clipPath.lineTo(0,screenBottom);
			 clipPath.lineTo(toCanvasX(boundLeft),screenBottom);
			 clipPath.lineTo(toCanvasX(boundLeft),0);
			 canvas.save();
			 canvas.clipPath(clipPath);
			 clipRect.right=(int)toCanvasX(boundLeft);
			 clipRect.left=0;
			 clipRect.top=screenBottom;
			 clipRect.bottom=0;
			 if(leftEdgeMode==5) canvas.drawPaint(highlightPaint);
			 else drawTiledRect(iconFor(leftEdgeMode,leftEdgeSubMode),clipRect,canvas);
			 canvas.restore();
		 }
		 // Right of the right bound, tested with the 854 unit reference width.
		 if(cameraLeft+854.0F/currentZoom>boundRight){
			 clipPath.reset();
			 clipPath.moveTo(screenRight,0);
			 clipPath.lineTo(screenRight,screenBottom);
			 clipPath.lineTo(toCanvasX(boundRight),screenBottom);
			 clipPath.lineTo(toCanvasX(boundRight),0);
			 clipRect.left=(int)toCanvasX(boundRight);
			 clipRect.right=screenRight;
			 clipRect.top=screenBottom;
			 clipRect.bottom=0;
			 canvas.save();
			 canvas.clipPath(clipPath);
			 if(rightEdgeMode==5) canvas.drawPaint(highlightPaint); 
			 else drawTiledRect(iconFor(rightEdgeMode,rightEdgeSubMode),clipRect,canvas);
			 canvas.restore();
		 }

	}
	
	
	
	
	// snaps the selected vertex to the x or y of its closer neighbor
	private void alignWall(boolean vertically) {
		int prev,next;
		prev=selectedIndex-1;
		next=selectedIndex+1;
		if(prev<0) prev=selectedWall.xs.length-1;
		if(next>=selectedWall.xs.length) next=0;
		float coords[];
		if(vertically){
			coords=selectedWall.ys;
		}
		else{
			coords=selectedWall.xs;
		}
		float oldValue=coords[selectedIndex];
		float nextDistance=Math.abs(coords[next]-coords[selectedIndex]);
		float prevDistance=Math.abs(coords[prev]-coords[selectedIndex]);
		// Example: neighbours at y 100 and 140 with the vertex at 130 snap it to 140. The change
		// is undone if the outline would cross itself.
		boolean setNext=nextDistance<prevDistance;
		if(setNext){
			coords[selectedIndex]=coords[next];
		}
		else{
			coords[selectedIndex]=coords[prev];
		}
		if(!selectedWall.isSimple()){
			showMessage("segments can't intersect.");
			coords[selectedIndex]=oldValue;
		}
		else{
			if(vertically) showMessage("Aligned to neighbor y");
			else showMessage("Aligned to neighbor x");
			hasUndo=true;
		}
	}



	/**
	 * Moves running sprites by velocity times frameDelta.
	 */
	private void moveAll(Sprite[] a) {
		for(Sprite s: a) if(s.running) {
			s.posX+=s.velocityX*frameDelta;
			s.posY+=s.velocityY*frameDelta;
		}
		
	}
	/**
	 * Inverse of toScreenX.
	 */
	private float screenToWorldX(float x) {
		return x/currentZoom+cameraLeft;
	}



	/**
	 * Mirrors the selected polygon wall about its center, vertically or horizontally.
	 * @param vertical
	 */
	private void flipWall(boolean vertical) {
		if(selectedWall.isCircle) {
			return;
		}
	    int length=selectedWall.xs.length; int i;
	    float flippedXs[]=new float[length];
	    float flippedYs[]=new float[length];
	    // Vertices are taken in reverse order, since mirroring alone would reverse the outline's
	    // winding. Example: with centerY 100, a vertex at y 130 moves to 70.
	    for(i=0;i<length;i++) {
	       flippedXs[i]=selectedWall.xs[length-1-i];
	       flippedYs[i]=selectedWall.ys[length-1-i];
	       if(vertical) flippedYs[i]-=(flippedYs[i]-selectedWall.centerY)*2;
	       else       flippedXs[i]-=(flippedXs[i]-selectedWall.centerX)*2;
	    }
	    selectedWall.xs=flippedXs;
	    selectedWall.ys=flippedYs;
	    hasUndo=true;
	}
	



	/**
	 * Play-state touch. On the results panel it handles next and restart; otherwise a bottom-left
	 * corner touch asks for a pull, a touch while hooked lets go, and any other touch tries to
	 * hook the grapple near the touched point.
	 */
	private void handleTouch(float tapX,float tapY){	
	boolean onButton=false;
	if(levelDone && endHandled){
		// Next button at (731,336); in free run it only plays the click.
		if(tapX>731 && tapX<824 && tapY<336 && tapY>262)onButton=true;
	if(onButton){playButtonSound();if(freeRunMode==false)advanceRequested=true;}
	// Restart button at (30,336).
	if(tapX>30 && tapX<123 && tapY<336 && tapY>262)onButton=true;
	else onButton=false;
	if(onButton){playButtonSound();if(freeRunMode)startFreeRun();else{loadLevel(levelId);}}
	}
	else{
	float grabPointX,grabPointY;
		grabPointX=screenToWorldX(tapX);grabPointY=screenToWorldY(tapY);

	// A touch in the top-left 140 pixel corner requests a pull instead of grabbing.
	if(tapX>=-10 && tapX<140 && tapY<140 && tapY>-10) pullRequested=true;
	else{

	if(ropeAttached){ropeAttached=false;}
	else{boolean clampedGrab=false;
	
		// In far view the target is clamped to the reach box drawn around the ball, with a failure
		// sound.
		if(currentZoom<1){
			if(grabPointX>ball.posX+427){clampedGrab=true;grabPointX=ball.posX+427;}
			if(grabPointX<ball.posX-427){clampedGrab=true;grabPointX=ball.posX-427;}
			if(grabPointY>ball.posY+264){clampedGrab=true;grabPointY=ball.posY+264;}
			if(grabPointY<ball.posY-240){clampedGrab=true;grabPointY=ball.posY-240;}
			if(clampedGrab)playSound(failureSound,0.2f);
	
		}
		if(ball.running){
	// try the touched spot first, then spots shifted along the ball's orientation
	float[] mx={0,0,0,-0.05f,0.05f,-0.1f,0.1f,-0.15f,0.15f};
	// Nine candidates: the point itself, then shifts of 5%, 10% and 15% of the ball's velocity
	// forward and back, and 5% sideways. Example: velocity (400,0) tries x shifts of 20, 40 and 60
	// each way and y shifts of 20 each way.
	float[] my={0,-0.05f,0.05f,0,0,0,0,0,0};
	for(int d=0;d<mx.length;d++){	float candidateX=(ball.velocityX*mx[d])+grabPointX+(ball.velocityY*my[d]);
		float candidateY=(ball.velocityY*mx[d])+grabPointY+(ball.velocityX*my[d]);
		if(canGrabAt(candidateX,candidateY)){
			startGrab(candidateX,candidateY);
			return;
		}
	}
		}
		// No valid anchor, or no running ball: failure sound.
		playSound(failureSound,0.2f);}
	} 
	}
	}

/**
 * Writes the level as the tagged text loadLevelFile reads, replacing any file at the path under
 * external storage, and returns whether the write finished; on an IO error it shows a message.
 */
private boolean saveLevel(String filePath){
	boolean wasWritten = false;
	try{
		// The editor folder and its temporary folder are created when missing.
		new File(Environment.getExternalStorageDirectory(), "/AngularVelocityEditor").mkdir();

		new File(Environment.getExternalStorageDirectory(), "/AngularVelocityEditor/TemporaryFiles").mkdir();
		
		File file = new File(Environment.getExternalStorageDirectory(), filePath);
		file.delete();
			
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));

			// Custom files begin with lines w and v, which loadLevelFile skips.
			if(customLevelMode){
				writer.write("w");writer.newLine();
				writer.write("v");writer.newLine();
			}
		
		
			for(Wall savedWall:walls){
				
			   if(savedWall.running){
				   if(savedWall.isCircle==false){
						   // Polygons with fewer than three points are not written.
						   if(savedWall.xs.length>=3){
		        	
		  // Records start with a line break rather than end with one.
		  writer.newLine();writer.write("w");writer.newLine();
		   writer.write(Integer.toString(savedWall.mode));writer.newLine();
		   writer.write(Integer.toString(savedWall.subMode));
		   
		            for(int vertexIndex=0;vertexIndex<savedWall.xs.length;vertexIndex++){
		                writer.newLine();writer.write("v");writer.newLine();
		                        writer.write(Float.toString(savedWall.xs[vertexIndex]));writer.newLine();
		                        writer.write(Float.toString(savedWall.ys[vertexIndex]));
		            }
		       			}		    	  
			}
			else{// circle
		   		writer.newLine();writer.write("c");writer.newLine();
		   		writer.write(Integer.toString(savedWall.mode));writer.newLine();									
		   		writer.write(Integer.toString(savedWall.subMode));writer.newLine();
		   		writer.write(Float.toString(savedWall.centerX));writer.newLine();
		   		writer.write(Float.toString(savedWall.centerY));writer.newLine();
		   		writer.write(Float.toString(savedWall.radius));
		   			}
		    }
		 }
			for(Ball2 savedGoal:goals)
			   if(savedGoal.running){
		   writer.newLine();writer.write("g");writer.newLine();
		   writer.write(Float.toString(savedGoal.posX));writer.newLine();
		   writer.write(Float.toString(savedGoal.posY));writer.newLine();
		   writer.write(Float.toString(savedGoal.angle));
	   			}
			
			for(Sprite savedArrow:arrows)
		    if(savedArrow.running){
		    	writer.newLine();writer.write("a");writer.newLine();
		   writer.write(Float.toString(savedArrow.posX));writer.newLine();
		   writer.write(Float.toString(savedArrow.posY));writer.newLine();
		   writer.write(Float.toString(savedArrow.angle));
	    	}
			
			for(Cannon savedControl:zeroGravityControls)
		    if(savedControl.running){
		    	writer.newLine();writer.write("ga");writer.newLine();
		   writer.write(Float.toString(savedControl.posX));writer.newLine();
		   writer.write(Float.toString(savedControl.posY));writer.newLine();
		   writer.write(Float.toString(savedControl.gravityTime));
	    	}
			
			for(Cannon savedControl:reverseGravityControls)
		    if(savedControl.running){
		    	writer.newLine();writer.write("gd");writer.newLine();
		   writer.write(Float.toString(savedControl.posX));writer.newLine();
		   writer.write(Float.toString(savedControl.posY));writer.newLine();
		   writer.write(Float.toString(savedControl.gravityTime));
	    	}
			
			// The grapple is written only while attached.
			if(ropeAttached){
				writer.newLine();writer.write("gr");writer.newLine();
			   writer.write(Float.toString(grabX));writer.newLine();
			   writer.write(Float.toString(grabY));
			}
		
			for(Rope rope:fans){
				if(rope.running){
					   writer.newLine();
					   writer.write("f");
					   writer.newLine();
					   writer.write(Float.toString(rope.posX));
					   writer.newLine();
					   writer.write(Float.toString(rope.posY));writer.newLine();
					   writer.write(Float.toString(rope.angle));writer.newLine();
					   writer.write(Float.toString(rope.ropeLength));writer.newLine();
					   writer.write(Float.toString(rope.airSpeed));
	
				}
			}
	
	         //write player position
		    writer.newLine();
		    writer.write("p");
		    writer.newLine();
		    writer.write(Float.toString(ball.posX));
		    writer.newLine();
		    writer.write(Float.toString(ball.posY));
		    
		    // level settings
		    writer.newLine();writer.write("e");writer.newLine();
	    
		   // Settings in the order the e record is read; the 0 line fills the slot loadLevelFile
		   // reads just before boundLeft.
		   writer.write(backgroundIndex+"");writer.newLine();
			
writer.write(levelCode);writer.newLine();

		   writer.write("0");writer.newLine();
		   writer.write(boundLeft+"");writer.newLine();
		   writer.write(boundRight+"");writer.newLine();
		   writer.write(boundBottom+"");writer.newLine();
		   writer.write(boundTop+"");writer.newLine();
		   writer.write(leftEdgeMode+"");writer.newLine();
		   writer.write(rightEdgeMode+"");writer.newLine();
		   writer.write(bottomEdgeMode+"");writer.newLine();
		   writer.write(topEdgeMode+"");writer.newLine();
		   
		                writer.write(levelTitle);writer.newLine();
			writer.write(hintLine1);writer.newLine();
			writer.write(hintLine2);writer.newLine();
			writer.write(hintLine3);
			writer.newLine();writer.write(twoStarTime+"");
			writer.newLine();writer.write(threeStarTime+"");
			writer.newLine();writer.write(""+leftEdgeSubMode);
			writer.newLine();writer.write(""+rightEdgeSubMode);
			writer.newLine();writer.write(""+bottomEdgeSubMode);
			writer.newLine();writer.write(""+topEdgeSubMode);
			writer.newLine();writer.write(levelAuthor);
			writer.newLine();
		   writer.flush();writer.close();
		   wasWritten=true;
		    }
			catch (IOException e)
			{ e.printStackTrace(); Log.w(this.getClass().getName(), "error");showMessage("couldn't write to SD");}   
		return wasWritten;
}

	private float screenToWorldY(float y){
		// Example: currentZoom 2, cameraBottom 100, screen y 50 gives world y 125.
		return ((y/currentZoom)+cameraBottom);
	}

	/**
	 * Anchors the rope at the target: its length is the current distance, and the 28 rope points
	 * are laid evenly along the line.
	 */
	private void startGrab(float targetX,float targetY){
	pullRequested=false;ropeAttached=true;grabX=targetX;grabY=targetY;
	ropeLength=distanceTo(ball,grabX,grabY);
	distToPlayer=ropeLength;
	float ropeDx=grabX-ball.posX,ropeDy=grabY-ball.posY;
	// evenly spaced points on the line from the ball to the grab point
	for(int n=0;n<ropeX.length;n++){
		ropeX[n]=ball.posX+(ropeDx*n)/(ropeX.length-1);
		ropeY[n]=ball.posY+(ropeDy*n)/(ropeX.length-1);
	}
	// The previous positions are seeded with the starting positions.
	System.arraycopy(ropeX,0,ropePrevX,0,ropeX.length);
	System.arraycopy(ropeY,0,ropePrevY,0,ropeX.length);
	// segmentRestLength is 95 percent of the spacing between neighbouring points. For a 270 unit grab over 27
	// gaps, the spacing is 10, so segmentRestLength is 9.5, segmentRestLengthSq is 90.25 and farRestLengthSq is 38 squared,
	// or 1444.
	segmentRestLength=distance(ball.posX,ball.posY,grabX,grabY)/(ropeX.length-1)*0.95f;segmentRestLengthSq=segmentRestLength*segmentRestLength;
	farRestLengthSq=segmentRestLength*4;farRestLengthSq*=farRestLengthSq;
}

	/**
	 * Only raises the stored highest level; a lower value changes nothing. Each new unlock is
	 * counted, and unlocking level 4 sets gameWon.
	 */
	private void unlockLevel(int unlockedLevel){

	SharedPreferences levelPrefs=activity.getPrefs();
	
	if(unlockedLevel>levelPrefs.getInt("hl",0)){
	SharedPreferences.Editor prefsEditor = levelPrefs.edit();
	prefsEditor.putInt("hl",unlockedLevel);
	prefsEditor.commit();
	highestUnlockedLevel=unlockedLevel;
	
	incrementCounter("angularlevel"+unlockedLevel);
	
	if(unlockedLevel==4){
		gameWon=true;
	}
}}

private void openUrl(String url){
	linkUrl=url;
	// arg1 13 tells the handler to open linkUrl, so it must be set before the message is sent.
	Message message = handler.obtainMessage();
		message.arg1 = 13;
		handler.sendMessage(message);	
}

	/**
	 * Editor drag. For drag-edit steps it accumulates finger movement scaled by zoom and applies
	 * whole units as rotation, scaling, vertex moves or translation; for other tools it updates
	 * the preview line or the fan being drawn.
	 */
	private void handleEditorDrag(float dragToX,float dragToY){
	if(editorDragging){
		if(isDragEditAction()){
			// Smaller steps when zoomed in: 0.05 above 1.1, 0.4 below 0.5, else 0.2. A 30 unit
			// drag at 0.2 gives 6.
			float dragCoeff=0.2f;
			if(currentZoom>1.1)dragCoeff=0.05f;if(currentZoom<0.5f)dragCoeff=0.4f;
			accumX+=(dragToX-dragX)*dragCoeff;accumY+=(dragToY-dragY)*dragCoeff;
			dragX=dragToX;dragY=dragToY;
			// only whole units of accumulated movement are applied
			if(Math.abs(accumX)>1 || Math.abs(accumY)>1){
				int moveX=(int)accumX;accumX-=moveX;
				int moveY=(int)accumY;accumY-=moveY;
				hasUndo=true;
				if(tool!=19 && toolStep!=4) {
					if(toolStep==2){
						// rotate
						double shiftVal=(moveX+moveY)*0.01f;
						
						// Rotation by 0.01 radians per unit; objects turn in place, and walls turn
						// their vertices about the centre.
						if(selectedObject!=selectedWall){selectedObject.angle+=shiftVal;}
						else{
							if(!selectedWall.isCircle){
							for(int vertexIndex=0;vertexIndex<selectedWall.xs.length;vertexIndex++){
								double vertexAngle=Math.atan2(selectedWall.ys[vertexIndex]-selectedWall.centerY,selectedWall.xs[vertexIndex]-selectedWall.centerX);
								double vertexDistance=distance(selectedWall.xs[vertexIndex],selectedWall.ys[vertexIndex],selectedWall.centerX,selectedWall.centerY);
								
								selectedWall.xs[vertexIndex]=(float)(selectedWall.centerX+(Math.cos(vertexAngle+shiftVal)*vertexDistance));
								selectedWall.ys[vertexIndex]=(float)(selectedWall.centerY+(Math.sin(vertexAngle+shiftVal)*vertexDistance));
							}
							selectedWall.updateCenter();
							}
						}
					}
					else if(toolStep==3){
						// resize
						if(selectedWall.isCircle){double grow=moveX+moveY;if(selectedWall.radius+grow>=10.0){selectedWall.radius=(float)(grow+selectedWall.radius);selectedWall.updateBounds();}}
						else{
							// Circles grow one unit of radius per unit and stay at least 10;
							// polygons scale by 0.5% per unit and refuse when radius times the
							// factor drops below 10.
							double shiftVal=1.0+((moveX+moveY)*0.005);
							if(selectedWall.radius*shiftVal<10)return;else{
							for(int vertexIndex=0;vertexIndex<selectedWall.xs.length;vertexIndex++){
								double vertexAngle=Math.atan2(selectedWall.ys[vertexIndex]-selectedWall.centerY,selectedWall.xs[vertexIndex]-selectedWall.centerX);
								double vertexDistance=distance(selectedWall.xs[vertexIndex],selectedWall.ys[vertexIndex],selectedWall.centerX,selectedWall.centerY);
								
								selectedWall.xs[vertexIndex]=(float)(selectedWall.centerX+(Math.cos(vertexAngle)*(vertexDistance*shiftVal)));
								selectedWall.ys[vertexIndex]=(float)(selectedWall.centerY+(Math.sin(vertexAngle)*(vertexDistance*shiftVal)));
								}
							selectedWall.updateCenter();
							}
						}
					}
					else if(tool==18 && toolStep==13){
						// moving a single vertex, or a circle's centre or radius
						if(selectedWall.isCircle==false){
						// The vertex move is undone when the outline would cross itself; for a
						// circle, index 0 moves the centre and 1 changes the radius by both axes'
						// movement.
						float vertexOldX=selectedWall.xs[selectedIndex];
						float vertexOldY=selectedWall.ys[selectedIndex];
						selectedWall.xs[selectedIndex]+=moveX;
						selectedWall.ys[selectedIndex]+=moveY;
							selectedWall.updateCenter();
							if(selectedWall.isSimple()==false){
								showMessage("segments can't intersect");
								selectedWall.xs[selectedIndex]=vertexOldX;
								selectedWall.ys[selectedIndex]=vertexOldY;
								selectedWall.updateCenter();
							}
							
					
						}
						else{
							showMessage("moving circle");
							if(selectedIndex==0){
						selectedWall.centerX+=moveX;
						selectedWall.centerY+=moveY;
						selectedWall.updateBounds();
							}
							else{
								selectedWall.radius+=moveX;
								selectedWall.radius+=moveY;
								selectedWall.updateBounds();
							}
							
						}
					}
					
				}
				else{
					// Move tool or Move step: walls translate all vertices or the centre, other
					// objects their position.
					if(selectedObject.getClass()==walls[0].getClass()){
						if(selectedWall.isCircle==false){
						for(int i=0;i<selectedWall.xs.length;i++){
							
							selectedWall.xs[i]+=moveX;
							selectedWall.ys[i]+=moveY;
						}
						
							selectedWall.updateCenter();
						}
						else{
							selectedWall.centerX+=moveX;
							selectedWall.centerY+=moveY;
							selectedWall.updateBounds();
						}
					}
					else{
					selectedObject.posX+=moveX;selectedObject.posY+=moveY;
					}
			}
		}
		}
		else{
		
		// Other tools track the drag end; the fan tool stretches its fan live instead of showing
		// the line.
		dragEndX=screenToWorldX(dragToX);
		dragEndY=screenToWorldY(dragToY);
			if(tool==16){
				draggedFan.setLine(dragStartX,dragStartY,dragEndX,dragEndY,airstreamStrength,true);
				
				dragLineVisible=false;
			}
			else{dragLineVisible=true;}
		}
	}
}

	/**
	 * Starts level theLevel: nextLevel increments levelId from theLevel - 1 and loads it, then the
	 * level is shown paused on its title card.
	 */
	private void loadLevel(int theLevel){
	// With finishOnExit set, the process ends instead.
	if(finishOnExit)System.exit(0);
		levelId=theLevel;
		dead=true;
		levelId=theLevel-1;
		
		nextLevel();
		ball.running=true;
		setState(4);
		// The first simulated frame waits 100 ms.
		lastFrameTime=System.currentTimeMillis()+100L;
		phase=1;pauseIfPlaying();
		dead=true;
	}

 /**
  * Returns a menu background for a kind (1 level select, 2 promotion, any other the intro image)
  * scaled to the screen, caching one bitmap. The cache key is stored only once the screen size is
  * known, so an early call decodes again later.
  */
 final Bitmap getBackground(int backgroundKind){
	Bitmap bgToReturn;
	if(backgroundKind==cachedKey)bgToReturn=cachedBackground;
	else{
		
		if(backgroundKind!=0){
			if(backgroundKind==1)
				cachedBackground=BitmapFactory.decodeResource(resources,R.drawable.levelselectbackground);
			else if(backgroundKind==2)
				cachedBackground=BitmapFactory.decodeResource(resources,R.drawable.promobg);
			else
				cachedBackground=BitmapFactory.decodeResource(resources,R.drawable.bounceintroimage);
			
			}
		else{cachedBackground=BitmapFactory.decodeResource(resources,R.drawable.bounceintroimage);}
		
		if(screenWidth>10){
			
			cachedBackground=Bitmap.createScaledBitmap(cachedBackground,screenWidth,screenHeight,true);
			cachedKey=backgroundKind;
		}
			bgToReturn=cachedBackground;
		
	}
	return bgToReturn;
}


    /**
     * Moves the camera so the ball stays inside a central band: x 341.6 to 469.7 reference units
     * normally, 256.2 to 341.6 in free run so more of the course ahead shows, and y 168 to 216.
     * Backdrop sprites and cave tiles then move by 30% of the shift for parallax.
     */
    final void scrollWorld() {
        float rightEdge = 341.6F;
        float leftEdge;
        if (freeRunMode) {
            leftEdge = 256.2F;
            // The target zoom is 300 / currentBallSpeed, clamped to 0.25..0.75. For example,
            // currentBallSpeed 600 gives 0.5, and currentBallSpeed 200 gives 1.5, which is clamped to 0.75.
            float targetZoom = Math.min(Math.max(0.25F, 300.0F / currentBallSpeed), 0.75F);
            // currentZoom eases toward the target instead of jumping. With frameDelta 0.1, each frame
            // moves it 5% of the way.
            float blend = frameDelta * 0.5F;
            // A ball at rest gives 300 / 0, infinity, which clamps to 0.75.
            this.currentZoom = targetZoom * blend + (1.0F - blend) * this.currentZoom;
        } else {
            rightEdge = 469.7F;
            leftEdge = 341.6F;
        }
        float ballScreenX = toScreenX(ball.posX);
        float ballScreenY = toScreenY(ball.posY);
        float dx;
        // dx is how far, in world units, the ball has passed the edge. Shifting cameraLeft by it
        // puts the ball back exactly on the edge.
        if (ballScreenX > rightEdge) {
            dx = ball.posX - screenToWorldX(rightEdge);
        } else {
            dx = 0.0F;
        }
        if (ballScreenX < leftEdge) {
            dx = -(screenToWorldX(leftEdge) - ball.posX);
        }
        float dy;
        if (ballScreenY > 216.0F) {
            dy = ball.posY - screenToWorldY(216.0F);
        } else {
            dy = 0.0F;
        }
        if (ballScreenY < 168.0F) {
            dy = -(screenToWorldY(168.0F) - ball.posY);
        }
        cameraLeft += dx;
        cameraBottom += dy;
        updateCamera();
        // the backdrop moves slower than the world for a parallax effect
        float parallaxX = dx * (bitmapScale * -0.3F * this.currentZoom);
        float parallaxY = bitmapScale * -0.3F * this.currentZoom * dy;
        tileOffsetX += parallaxX;
        tileOffsetY += parallaxY;
        for (Sprite b : backdrop) {
            b.posX += parallaxX;
            b.posY += parallaxY;
            if (b.posX < -220.0F) {
                b.posX += screenWidth + 220;
            } else if (b.posX > screenWidth) {
                b.posX -= screenWidth + 220;
            }
            if (b.posY < 0.0F) {
                b.posY += screenHeight + 220;
                // In freeRunMode, sprites that wrap while the ball is above 1600 world units get
                // type 28 or 29 at even odds. Wrapping the other way while the ball is below 1600
                // + 5 screen heights sets type 7.
                if (freeRunMode && ball.posY > 1600.0F) {
                    if (Math.random() < 0.5) {
                        b.kind = 28;
                    } else {
                        b.kind = 29;
                    }
                }
            } else if (b.posY > screenHeight + 220) {
                b.posY -= screenHeight + 220;
                if (freeRunMode && ball.posY <= 1600.0F + screenHeight * 5.0F) {
                    b.kind = 7;
                }
            }
        }
    }

    /**
     * Sets offset and zoom so the whole bounded area fits the 854x480 reference view. In freeRunMode
     * the bounds first become a fixed box around the ball: 427 to the left, 1281 to the right and
     * 480 above and below.
     */
    final void fitView() {
        if (freeRunMode) {
            fitRight = ball.posX + 1281.0F;
            fitLeft = ball.posX - 427.0F;
            fitTop = ball.posY + 480.0F;
            fitBottom = ball.posY - 480.0F;
        }
        float areaWidth = fitRight - fitLeft;
        float areaHeight = fitTop - fitBottom;
        cameraLeft = fitLeft;
        cameraBottom = fitBottom;
        // Taking the smaller ratio keeps both dimensions inside the view. For an area of 1708x480,
        // the ratios are 0.5 and 1.0, so currentZoom is 0.5.
        currentZoom = Math.min(854.0F / areaWidth, 480.0F / areaHeight);
        float visibleHeight = 480.0F / currentZoom;
        float visibleWidth = 854.0F / currentZoom;
        // center vertically?
        if (visibleHeight > areaHeight) {
            cameraBottom -= (visibleHeight - areaHeight) / 2.0F;
        }
        // center horizontally?
        if (visibleWidth > areaWidth) {
            cameraLeft -= (visibleWidth - areaWidth) / 2.0F;
        }
        updateCamera();
    }

    /**
     * Bounces highlightLevel between 128 and 255 in steps of 20, alternating direction at each limit.
     * It tints highlightPaint from yellow to dark yellow, with green at 0.89 of red. Nothing animates
     * while state is 5.
     */
    private void pulseHighlight() {
        // glow highlighted
        if (state != 5) {
            if (brightUp) {
                highlightLevel += 20;
            } else {
                highlightLevel -= 20;
            }
            if (highlightLevel > 255) {
                highlightLevel = 255;
                brightUp = false;
            } else if (highlightLevel < 128) {
                highlightLevel = 128;
                brightUp = true;
            }
            highlightPaint.setARGB(255, highlightLevel, (int) (highlightLevel * 0.89F), 0);
            textureFrameTimer += frameDelta;
            if (textureFrameTimer > 0.1F) {
                textureFrameTimer = 0.0F;
                hotSpaceFrame++;
                caveTorchFrame++;
                if (hotSpaceFrame >= textureHotSpace.length) {
                    hotSpaceFrame = 0;
                }
                if (caveTorchFrame >= caveTorches.length) {
                    caveTorchFrame = 0;
                }
            }
        }
    }

    private boolean isDragEditAction() {
        return toolStep == 2 || toolStep == 4 || toolStep == 3 || toolStep == 21 || toolStep == 13;
    }

    /**
     * Draws a level into levelBackground at a temporary 426x240 screen size, then returns a 213x120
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
            this.bitmapScale = Math.min(this.screenWidth / 854.0F, this.screenHeight / 480.0F);
            this.invScale = 1.0F / this.bitmapScale;
            float adjustment = this.bitmapScale / oldScale;
            loadLevelData(lvl);
            fitView();
            thumbnailCanvas = new Canvas(levelBackground);
            drawWorld(thumbnailCanvas);
            drawThumbnailSprites(adjustment, thumbnailCanvas, arrows);
            drawThumbnailSprites(adjustment, thumbnailCanvas, goals);
            drawThumbnailSprites(adjustment, thumbnailCanvas, balls);
            drawThumbnailSprites(adjustment, thumbnailCanvas, fans);
            drawThumbnailSprites(adjustment, thumbnailCanvas, zeroGravityControls);
            drawThumbnailSprites(adjustment, thumbnailCanvas, reverseGravityControls);
            // swap scaling back to old values
            this.bitmapScale = oldScale;
            this.invScale = oldInvScale;
            this.screenWidth = oldScreenWidth;
            this.screenHeight = oldScreenHeight;
        }
        // Scaling happens outside the lock because it only reads levelBackground. backgroundReady
        // stays true until the drawable is built.
        Bitmap thumbnailBitmap = Bitmap.createScaledBitmap(levelBackground, 213, 120, true);
        thumbnailBitmap.setDensity(0);
        backgroundReady = false;
        return new BitmapDrawable(thumbnailBitmap);
    }

    final Bundle saveState(Bundle outState) {
        synchronized (holder) {}
        return outState;
    }

    final String getLastName() {
        return activity.getPrefs().getString("lastname", "Player");
    }

    final void setTilt(float tilt) {
        tiltInput = -tilt;
    }

    /**
     * Sets spin from the 2D cross product of the velocity and the surface normal (pointing from the
     * contact toward the ball's centre), divided by the radius, so the ball rolls along the surface.
     * For normal (1,0) and velocity (0,5) with radius 10, cross is -5 and spin is 0.5.
     */
    public final void setSpinFromContact(float normalX, float normalY) {
        float cross = -normalX * ball.velocityY + ball.velocityX * normalY;
        ball.spin = -cross / ball.size;
    }

    public final void playSound(int soundId, float volume) {
        if (soundOn) {
            soundPool.play(soundId, volume, volume, 0, 0, 1.0F);
        }
    }

    final void setTimeLimit(int value, int index) {
        if (index == 0) {
            this.twoStarTime = value;
        } else if (index == 1) {
            threeStarTime = value;
            updateLevelInfo();
        }
    }

    public final void showMessage(String message) {
        this.messageLine = message;
        messageDetail = "";
        messageTimer = 4.0F;
    }

    final void setLevelText(String text, int index) {
        if (index == 0) {
            this.levelTitle = text;
        } else if (index == 1) {
            hintLine1 = text;
        } else if (index == 2) {
            hintLine2 = text;
        } else if (index == 3) {
            hintLine3 = text;
            updateLevelInfo();
        }
    }

    public final void setGame(angular activity) {
        this.activity = activity;
        settings = activity;
    }

    /** True the first time it is asked for a key; the answer is kept in the preferences. */
    public static boolean showOnce(String key) {
        SharedPreferences preferences = settings.getPrefs();
        if (preferences.getBoolean(key, false)) {
            return false;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, true);
        editor.commit();
        return true;
    }

    public final void shatterWall(Wall wall) {
        playSound(breakSound);
        if (!canGrabAt(grabX, grabY)) {
            ropeAttached = false;
        }
        // scatter fragments at random visible points inside the wall
        for (int i = 0; i < 14; i++) {
            int attempt = 0;
            while (attempt < 15) {
                float minX = Math.max(wall.bounds.left, this.cameraLeft);
                float maxX = Math.min(wall.bounds.right, cameraRight);
                float minY = Math.max(wall.bounds.bottom, cameraBottom);
                float maxY = Math.min(wall.bounds.top, this.cameraTop);
                float x = minX + (maxX - minX) * (float) Math.random();
                float y = (float) Math.random() * (maxY - minY) + minY;
                if (wall.containsCenterPoint(x, y)) {
                    Bomb fragment = fragments[freeSlot(fragments)];
                    fragment.posX = x;
                    fragment.posY = y;
                    fragment.velocityX = ball.velocityX / 2.0F;
                    fragment.velocityY = ball.velocityY / 2.0F;
                    double angle = angleBetween(ball, fragment);
                    fragment.velocityX = (float) (fragment.velocityX + Math.abs(ball.velocityX) / 2.0F * Math.cos(angle));
                    double baseVelY = fragment.velocityY;
                    double speedY = Math.abs(ball.velocityY) / 2.0F;
                    fragment.velocityY = (float) (Math.sin(angle) * speedY + baseVelY);
                    fragment.spawnRandom();
                    attempt = 9999;
                    continue;
                }
                attempt++;
            }
        }
    }

    final void setOnline(boolean displayOnline) {
        this.displayOnline = displayOnline;
        SharedPreferences.Editor editor = activity.getPrefs().edit();
        editor.putBoolean("displayonline", displayOnline);
        editor.commit();
    }

    public final void playSound(int soundId) {
        if (soundOn) {
            soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }
    }

    final void setAuthor(String authorName) {
        this.levelAuthor = authorName;
        SharedPreferences.Editor editor = activity.getPrefs().edit();
        editor.putString("author", authorName);
        editor.commit();
    }

    public final String[] getInfoLines() {
        return new String[]{popupMessage, popupOkLabel, popupUrl, popupCancelLabel, popupId};
    }

    final String getAuthor() {
        return activity.getPrefs().getString("author", "");
    }

    final String getLevelText(int index) {
        return index == 0 ? levelTitle : index == 1 ? hintLine1 : index == 2 ? hintLine2 : index == 3 ? hintLine3 : "";
    }

    final void setLastName(String name) {
        SharedPreferences.Editor editor = activity.getPrefs().edit();
        editor.putString("lastname", name);
        editor.commit();
    }

    public final String getLevelCode() {
        return !levelCode.equals("0") ? levelCode : activity.getPrefs().getString("lastLevelCode", "");
    }

    final String getTimeLimitText(int index) {
        return index == 0 ? Integer.toString(twoStarTime) : index == 1 ? Integer.toString(threeStarTime) : "";
    }

    final void downloadLevel(String code) {
        hasTempFile = false;
        SharedPreferences.Editor editor = activity.getPrefs().edit();
        editor.putString("lastLevelCode", code);
        editor.commit();
        showMessage("Connecting...");
        new Thread(new LevelDownloader(this, code)).start();
    }

    final void loadDownloadedLevel() {
        loadLevelFile(levelFile, levelId);
        levelCode = downloadedLevelCode;
        saveLevel("AngularVelocityEditor/TemporaryFiles/custom-level-" + levelId + "-temp");
        if (editAfterLoad) {
            saveLevel();
        }
        showMessage("Load complete.");
    }

    public final void incrementCounter(String name) {
        new Thread(new PlayCounter(this, name)).start();
    }

    final boolean handleKey(int keyCode) {
        boolean handled = true;
        if (keyCode == 4) { // back
            if (state == 0) {
                if (menuPage != 0) {
                    menuPage = 0;
                } else {
                    Message message = handler.obtainMessage();
                    message.arg1 = 3;
                    handler.sendMessage(message);
                }
            } else {
                togglePause();
            }
        } else if (keyCode == 82) { // menu
            togglePause();
        } else {
            // The d-pad only steers (tiltInput ±19, or 0 to stop) in state 4. All other keys report
            // unhandled.
            if (state == 4) {
                // d-pad right, left, down and center
                if (keyCode == 22) {
                    tiltInput = 19.0F;
                    return handled;
                }
                if (keyCode == 21) {
                    tiltInput = -19.0F;
                    return handled;
                }
                if (keyCode == 20 || keyCode == 23) {
                    tiltInput = 0.0F;
                    return handled;
                }
            }
            handled = false;
        }
        return handled;
    }

    public final void loadPreferences() {
        preferencesOpen = false;
        SharedPreferences preferences = activity.getPrefs();
        soundOn = preferences.getBoolean("soundon", true);
        sceneryOn = preferences.getBoolean("sceneryOn", true);
        if (!sceneryOn && sceneryParticles != null) {
            clearArray(sceneryParticles);
        }
        fancyRope = preferences.getBoolean("fancyRope", true);
        displayOnline = preferences.getBoolean("displayonline", true);
        ballImage = preferences.getInt("currentballimg", 6);
        lastLevelPlayed = preferences.getInt("lastlevelplayed", 1);
        defaultZoom = preferences.getFloat("defaultzoomfactor", 1.0F);
        if (animationFrames != null && ballImages != null && ballImages[ballImage] != null) {
            animationFrames[16][0] = ballImages[ballImage];
        }
    }

    final void setState(int state) {
        synchronized (holder) {
            this.state = state;
            if (this.state != 0 && this.state != 1 && this.state != 3 || !dead) {
                stopMusic();
            } else if (menuPage != 1) {
                startMusic();
            } else {
                stopMusic();
            }
            // Entering state 0 always leaves debug mode, reloads preferences and turns the ad
            // view back on.
            if (this.state == 0) {
                freeRunMode = false;
                loadPreferences();
                enableAd();
            }
        }
    }

    final void restoreTempLevel() {
        loadLevelFile("AngularVelocityEditor/TemporaryFiles/custom-level-" + levelId + "-temp", levelId);
    }

    final synchronized void backToMenu() {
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

    final void saveAndExit() {
        saveLevel();
        leaveState();
    }

    final void leaveState() {
        setState(0);
        if (menuPage == 1) {
            refreshPage(true);
        }
    }

    final String getAlertTitle() {
        return alertTitle;
    }

    final String getAlertMessage() {
        return alertMessage;
    }

    public final void requestDownloads() {
        downloadRequested = true;
        incrementCounter("angulardownloads");
    }

    final void pauseGame() {
        pauseIfPlaying();
        if (state != 5 && state != 2 && state != 4) {
            SharedPreferences.Editor editor = activity.getPrefs().edit();
            editor.putBoolean("oncustomlevels", false);
            editor.putInt("lastlevel", 0);
            editor.putInt("laststate", state);
            editor.commit();
        } else {
            SharedPreferences.Editor editor = activity.getPrefs().edit();
            editor.putBoolean("oncustomlevels", customLevelMode);
            editor.putInt("lastlevel", levelId);
            editor.putInt("laststate", state);
            editor.commit();
        }
        stopThread();
    }

    final void onSurfaceReady() {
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
        return onTouch(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            pauseIfPlaying();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (this.holder) {
            this.screenWidth = width;
            this.screenHeight = height;
            bitmapScale = Math.min(this.screenWidth / 854.0F, this.screenHeight / 480.0F);
            // snap scales close to 1 to exactly 1
            if (bitmapScale < 1.03 && bitmapScale > 0.97) {
                bitmapScale = 1.0F;
            }
            invScale = 1.0F / bitmapScale;
            // menuTop is the screen height in reference units. A 720 px tall screen at scale
            // 1.499 gives about 480.
            menuTop = (int) (this.screenHeight * invScale);
            translucentGreenPaint = new Paint();
            translucentGreenPaint.setAntiAlias(true);
            translucentGreenPaint.setARGB(150, 36, 236, 116);
            highlightPaint = new Paint();
            highlightPaint.setARGB(255, 255, 210, 0);
            darkOutlinePaint = new ScaledPaint(this);
            darkOutlinePaint.setAntiAlias(true);
            darkOutlinePaint.setARGB(40, 0, 0, 0);
            darkOutlinePaint.setStyle(Paint.Style.STROKE);
            darkOutlinePaint.setPathEffect(null);
            darkOutlinePaint.setStrokeWidth(2.0F);
            lightOutlinePaint = new ScaledPaint(this);
            lightOutlinePaint.setAntiAlias(true);
            lightOutlinePaint.setARGB(40, 255, 255, 255);
            lightOutlinePaint.setStyle(Paint.Style.STROKE);
            lightOutlinePaint.setPathEffect(null);
            lightOutlinePaint.setStrokeWidth(2.0F);
            yellowTitlePaint = new ScaledPaint(this);
            yellowTitlePaint.setAntiAlias(true);
            yellowTitlePaint.setARGB(170, 255, 255, 0);
            yellowTitlePaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            yellowTitlePaint.setTextSize(42.0F * bitmapScale);
            blackRightPaint = new Paint();
            blackRightPaint.setAntiAlias(true);
            blackRightPaint.setARGB(255, 0, 0, 0);
            blackRightPaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
            blackRightPaint.setTextSize(bitmapScale * 40.0F);
            blackCenterPaint = new ScaledPaint(this);
            blackCenterPaint.setAntiAlias(true);
            blackCenterPaint.setARGB(255, 0, 0, 0);
            blackCenterPaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            blackCenterPaint.setTextSize(34.0F * bitmapScale);
            blackRightSmallPaint = new ScaledPaint(this);
            blackRightSmallPaint.setAntiAlias(true);
            blackRightSmallPaint.setARGB(255, 0, 0, 0);
            blackRightSmallPaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
            blackRightSmallPaint.setTextSize(34.0F * bitmapScale);
            resultsPaint = new ScaledPaint(this);
            resultsPaint.setAntiAlias(true);
            resultsPaint.setARGB(255, 255, 255, 255);
            resultsPaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            resultsPaint.setTextSize(bitmapScale * 40.0F);
            whiteCenterPaint = new ScaledPaint(this);
            whiteCenterPaint.setAntiAlias(true);
            whiteCenterPaint.setARGB(255, 255, 255, 255);
            whiteCenterPaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            whiteCenterPaint.setTextSize(bitmapScale * 40.0F);
            timerPaint = new ScaledPaint(this);
            timerPaint.setAntiAlias(true);
            timerPaint.setARGB(255, 0, 246, 0);
            timerPaint.setTextAlign(Paint.Align.valueOf("LEFT"));
            timerPaint.setTextSize(65.0F * bitmapScale);
            timerPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/sevensegment.ttf"));
            distancePaint = new ScaledPaint(this);
            distancePaint.setAntiAlias(true);
            distancePaint.setARGB(255, 0, 0, 0);
            distancePaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
            distancePaint.setTextSize(55.0F * bitmapScale);
            distancePaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/sevensegment.ttf"));
            translucentWhitePaint = new ScaledPaint(this);
            translucentWhitePaint.setAntiAlias(true);
            translucentWhitePaint.setARGB(150, 255, 255, 255);
            translucentWhitePaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            translucentWhitePaint.setTextSize(bitmapScale * 40.0F);
            whiteSmallPaint = new ScaledPaint(this);
            whiteSmallPaint.setAntiAlias(true);
            whiteSmallPaint.setARGB(255, 255, 255, 255);
            whiteSmallPaint.setTextSize(24.0F * bitmapScale);
            whiteSmallPaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            whiteMediumPaint = new ScaledPaint(this);
            whiteMediumPaint.setAntiAlias(true);
            whiteMediumPaint.setARGB(255, 255, 255, 255);
            whiteMediumPaint.setTextAlign(Paint.Align.valueOf("CENTER"));
            whiteMediumPaint.setTextSize(30.0F * bitmapScale);
            glowPaint = new Paint();
            glowPaint.setARGB(100, 255, 255, 255);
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
            dotPaint = new Paint();
            dotPaint.setAntiAlias(true);
            dotPaint.setARGB(255, 36, 236, 116);
            linePaint = new Paint();
            linePaint.setAntiAlias(true);
            linePaint.setARGB(255, 71, 38, 0);
            linePaint.setStrokeWidth(4.0F * bitmapScale);
            greenLinePaint = new Paint();
            greenLinePaint.setAntiAlias(true);
            greenLinePaint.setARGB(255, 36, 236, 116);
            greenLinePaint.setStrokeWidth(5.0F * bitmapScale);
            scorePaint = new ScaledPaint(this);
            scorePaint.setAntiAlias(true);
            scorePaint.setARGB(255, 0, 0, 0);
            scorePaint.setTextSize(26.0F * bitmapScale);
            whiteLabelPaint = new ScaledPaint(this);
            whiteLabelPaint.setAntiAlias(true);
            whiteLabelPaint.setARGB(255, 255, 255, 255);
            whiteLabelPaint.setTextSize(26.0F * bitmapScale);
            initGraphics();
            cachedKey = -1;
            if (state == 0) {
                // resume the level that was open when the view was last saved
                SharedPreferences preferences = activity.getPrefs();
                int lastLevel = preferences.getInt("lastlevel", 0);
                if (lastLevel > 0) {
                    customLevelMode = preferences.getBoolean("oncustomlevels", false);
                    loadLevel(lastLevel);
                    if (customLevelMode && 5 == preferences.getInt("laststate", 2)) {
                        openInEditor();
                    }
                }
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startThread();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopThread();
    }

    /**
     * Stores each kind's image size: imageWidths/imageHeights in level units (the images' own size) and
     * spriteWidths/spriteHeights in pixels for the current bitmapScale.
     */
    private void initGraphics() {
        for (int kind = 0; kind < animationFrames.length; kind++) {
            imageWidths[kind] = animationFrames[kind][0].getIntrinsicWidth();
            imageHeights[kind] = animationFrames[kind][0].getIntrinsicHeight();
            spriteWidths[kind] = Math.round(imageWidths[kind] * bitmapScale);
            spriteHeights[kind] = Math.round(imageHeights[kind] * bitmapScale);
        }
    }

    /**
     * Builds the level background for backgroundIndex at the current screen size: 0 is the sky
     * with clouds, 1 space with stars, 2 the cave (drawn as tiles, the bitmap only backs
     * thumbnails). Light backgrounds take the dark text paints.
     */
    private void initBackground() {
        levelBackground = Bitmap.createBitmap(Math.max(screenWidth, 1), Math.max(screenHeight, 1), Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas(levelBackground);
        if (backgroundIndex == 0) {
            backgroundCanvas.drawARGB(255, 120, 190, 255);
        } else if (backgroundIndex == 1) {
            backgroundCanvas.drawARGB(255, 5, 5, 30);
        } else {
            backgroundCanvas.drawARGB(255, 50, 30, 15);
        }
        lightTheme = backgroundIndex == 0;
        for (Sprite b : backdrop) {
            if (backgroundIndex == 0) {
                b.kind = 7;
            } else {
                b.kind = Math.random() < 0.5 ? 28 : 29;
            }
            b.posX = (float) Math.random() * (screenWidth + 220) - 220.0F;
            b.posY = (float) Math.random() * (screenHeight + 220);
        }
    }

    /**
     * Recomputes the visible world rectangle after the camera moved: cameraRight is the world x of
     * the right screen edge and cameraTop the world y of the top edge.
     */
    private void updateCamera() {
        cameraRight = cameraLeft + screenWidth * invScale / currentZoom;
        cameraTop = cameraBottom + screenHeight * invScale / currentZoom;
    }

    /** The 93x74 button drawn at (260,180): Main Game on the menu, Resume on the pause page. */
    private boolean isOnLeftIcon(float x, float y) {
        return x > 260 && x < 353 && y < 180 && y > 106;
    }

    /** The 93x74 button drawn at (544,180): Exit on the menu, Quit on the pause page. */
    private boolean isOnRightIcon(float x, float y) {
        return x > 544 && x < 637 && y < 180 && y > 106;
    }

    /**
     * Loads the level after levelId and makes it current; past the last free level the promo
     * page (state 3) shows instead. Online tables for a built-in level are fetched as it starts.
     */
    private void nextLevel() {
        levelId++;
        if (!customLevelMode && levelId > levelCount) {
            setState(3);
            return;
        }
        if (customLevelMode) {
            lastCustomLevelPlayed = levelId;
        } else {
            lastLevelPlayed = levelId;
            SharedPreferences.Editor editor = activity.getPrefs().edit();
            editor.putInt("lastlevelplayed", levelId);
            editor.commit();
        }
        onlineScoresLoaded = false;
        if (displayOnline && !customLevelMode) {
            new Thread(new ScoreLoader(this)).start();
        }
        loadLevelData(levelId);
    }

    /** Loads level n into the world: a custom level from the SD card in save mode, else an asset. */
    private void loadLevelData(int level) {
        if (customLevelMode) {
            loadLevelFile("AngularVelocityEditor/custom-level-" + level + ".lvl", level);
        } else {
            loadLevelFile("levels/level" + level + ".lvl", level);
        }
    }

    /**
     * Starts the death countdown once; deadly contact calls this every frame until updateFrame
     * restarts the level.
     */
    private void killPlayer() {
        if (dying) {
            return;
        }
        dying = true;
        restartCountdown = 1.5F;
        ropeAttached = false;
        playSound(flameSound);
    }

    /** The results panel starts its rotation of the online tables from the first one. */
    private void showLevelComplete() {
        scorePageTimer = 0.0F;
    }

    private void logMessage(String text) {
        Log.w("angular", text);
    }

    /** After the last editor dialog of a set the edited level info becomes an undo step. */
    private void updateLevelInfo() {
        hasUndo = true;
        resetEditState();
    }

    // No music track ships with the game; the flag keeps the state setState asks for.
    private void startMusic() {
        musicPlaying = true;
    }

    private void stopMusic() {
        musicPlaying = false;
    }

    /**
     * Free run: an endless course generated ahead of the ball, with a deadly wall chasing from
     * behind. It keeps the last slot of the wall pool, so the generator never reuses it.
     */
    private void startFreeRun() {
        synchronized (holder) {
            freeRunMode = true;
            resetLevel();
            levelId = 0;
            goalReached = false;
            finished = false;
            boundLeft = -10000000.0F;
            boundRight = 10000000.0F;
            boundTop = 10000000.0F;
            freeRunTime = 0.0F;
            baseDist = 0;
            bestDist = 0;
            maxHeight = 0.0F;
            terrainEndX = 0.0F;
            terrainEndY = 320.0F;
            slopeAngle = 0.0F;
            heightDelta = 0.0F;
            lastRampX = 0.0F;
            lastX = -1000.0F;
            lastY = 320.0F;
            chaseWall = walls[walls.length - 1];
            chaseWall.addPoint(-600.0F, 0.0F, true);
            chaseWall.addPoint(-9600.0F, 0.0F, false);
            chaseWall.addPoint(-9600.0F, 9000.0F, false);
            chaseWall.running = true;
            chaseWall.mode = 2;
            chaseWall.subMode = 0;
            chaseWall.updateBounceFactor();
            chaseWall.finishShape();
            placeBall(0.0F, 400.0F);
            fitView();
            generateWorld(true);
            phase = 0;
            setState(4);
            lastFrameTime = System.currentTimeMillis() + 100L;
        }
    }

    /** Lays the ground from the last built point to (terrainEndX, terrainEndY), solid down to y = 0. */
    private void spawnFreeRunWalls() {
        Wall ground = walls[freeSlot(walls)];
        ground.addPoint(lastX, lastY, true);
        ground.addPoint(terrainEndX, terrainEndY, false);
        ground.addPoint(terrainEndX, 0.0F, false);
        ground.addPoint(lastX, 0.0F, false);
        ground.mode = freeRunKind;
        ground.subMode = freeRunVariant;
        ground.updateBounceFactor();
        ground.finishShape();
        lastX = terrainEndX;
        lastY = terrainEndY;
    }

    /** New walls take the type chosen in the Wall Type menu. */
    private void setWallType(Wall wall) {
        wall.mode = wallTypeMode;
        wall.subMode = wallTypeSubModes[wallTypeMode];
        wall.updateBounceFactor();
    }

    /**
     * The running object under a world point: goals, arrows, grav controls and fans first, then
     * walls from the front; null when there is none.
     */
    private Sprite objectAt(float x, float y, boolean wallsOnly) {
        if (!wallsOnly) {
            Sprite[][] groups = {goals, arrows, zeroGravityControls, reverseGravityControls, fans};
            for (Sprite[] group : groups) {
                for (Sprite s : group) {
                    if (s.running && containsPointInSprite(s, x, y)) {
                        return s;
                    }
                }
            }
        }
        for (int i = walls.length - 1; i >= 0; i--) {
            if (walls[i].running && walls[i].containsCenterPoint(x, y)) {
                return walls[i];
            }
        }
        return null;
    }

    /**
     * The editor's touch-up: carries out the current tool between the drag start (dragStartX,
     * dragStartY) and the point where the finger was lifted; with no tool the drag pans the view.
     * Touches that hit a menu cell started no drag and are ignored.
     */
    private void handleEditorRelease(float x, float y) {
        if (!editorDragging) {
            return;
        }
        editorDragging = false;
        dragLineVisible = false;
        float endX = screenToWorldX(x);
        float endY = screenToWorldY(y);
        Sprite touched = null;
        if (tool == 6 || tool == 7 || tool == 9 || tool == 27 || tool == 18 && toolStep == 11) {
            touched = objectAt(endX, endY, true);
        } else if (tool == 8 || tool == 19 && toolStep == 20 || tool == 25) {
            touched = objectAt(endX, endY, false);
        }
        switch (tool) {
        case 0: // no tool: the drag pans the view
            cameraLeft += dragStartX - endX;
            cameraBottom += dragStartY - endY;
            updateCamera();
            break;
        case 1: // place player
            placeBall(endX, endY);
            break;
        case 2: // level bounds
            if (boundaryIndex == 1) {
                boundLeft = endX;
            } else if (boundaryIndex == 2) {
                boundRight = endX;
            } else if (boundaryIndex == 3) {
                boundTop = endY;
            } else if (boundaryIndex == 4) {
                boundBottom = endY;
            }
            hasUndo = true;
            break;
        case 3: // grapple
            if (canGrabAt(endX, endY)) {
                startGrab(endX, endY);
            } else {
                ropeAttached = false;
            }
            hasUndo = true;
            break;
        case 6: // push back: drawn first, hit last
        case 7: // pull forward
            if (touched != null) {
                int from = 0;
                while (walls[from] != touched) {
                    from++;
                }
                if (tool == 6) {
                    System.arraycopy(walls, 0, walls, 1, from);
                    walls[0] = (Wall) touched;
                } else {
                    System.arraycopy(walls, from + 1, walls, from, walls.length - 1 - from);
                    walls[walls.length - 1] = (Wall) touched;
                }
                hasUndo = true;
            }
            break;
        case 8: // delete
            if (touched != null) {
                touched.running = false;
                hasUndo = true;
            }
            break;
        case 9: // copy wall, placed a little beside the original
            if (touched != null) {
                Wall original = (Wall) touched;
                Wall copy = walls[freeSlot(walls)];
                if (original.isCircle) {
                    copy.setCircle(original.centerX + 20.0F, original.centerY - 20.0F, original.radius);
                } else {
                    copy.addPoint(original.xs[0] + 20.0F, original.ys[0] - 20.0F, true);
                    for (int i = 1; i < original.xs.length; i++) {
                        copy.addPoint(original.xs[i] + 20.0F, original.ys[i] - 20.0F, false);
                    }
                    copy.finishShape();
                }
                copy.mode = original.mode;
                copy.subMode = original.subMode;
                copy.updateBounceFactor();
                hasUndo = true;
            }
            break;
        case 10: { // circle wall
            Wall wall = walls[freeSlot(walls)];
            setWallType(wall);
            wall.setCircle(dragStartX, dragStartY, distance(dragStartX, dragStartY, endX, endY));
            hasUndo = true;
            break;
        }
        case 11: // polygon wall, one corner per touch
            if (cornerCount == 0) {
                selectedWall = walls[freeSlot(walls)];
                selectedWall.addPoint(endX, endY, true);
                setWallType(selectedWall);
            } else {
                selectedWall.addPoint(endX, endY, false);
            }
            cornerCount++;
            if (cornerCount >= 3) {
                selectedWall.finishShape();
            }
            hasUndo = true;
            break;
        case 13: { // rectangle wall
            Wall wall = walls[freeSlot(walls)];
            setWallType(wall);
            wall.setRectFromCorners(dragStartX, dragStartY, endX, endY);
            hasUndo = true;
            break;
        }
        case 14: { // goal, its back toward the drag end
            Ball2 goal = goals[freeSlot(goals)];
            goal.posX = dragStartX;
            goal.posY = dragStartY;
            aimAt(goal, endX, endY);
            hasUndo = true;
            break;
        }
        case 15: { // arrow, pointing to the drag end
            Sprite arrow = arrows[freeSlot(arrows)];
            arrow.posX = dragStartX;
            arrow.posY = dragStartY;
            aimAt(arrow, endX, endY);
            hasUndo = true;
            break;
        }
        case 16: // fan, made at touch-down and cracked by the drag
            draggedFan.setLine(dragStartX, dragStartY, endX, endY, airstreamStrength, true);
            hasUndo = true;
            break;
        case 18: // edit wall
            if (toolStep == 11) {
                if (touched != null) {
                    selectedWall = (Wall) touched;
                    selectedObject = selectedWall;
                    toolStep = 12;
                    hintMessage = selectedWall.isCircle ? "Touch center to move; touch outside to change radius." : "Touch a vertex";
                }
            } else if (toolStep == 12) {
                if (selectedWall.isCircle) {
                    selectedIndex = selectedWall.containsCenterPoint(endX, endY) ? 0 : 1;
                } else {
                    selectedIndex = 0;
                    for (int i = 1; i < selectedWall.xs.length; i++) {
                        if (distance(selectedWall.xs[i], selectedWall.ys[i], endX, endY)
                                < distance(selectedWall.xs[selectedIndex], selectedWall.ys[selectedIndex], endX, endY)) {
                            selectedIndex = i;
                        }
                    }
                }
                toolStep = 13;
                hintMessage = "Drag to move";
            } else if (toolStep == 14) {
                // the new vertex goes after the selected one
                float[] oldXs = selectedWall.xs;
                float[] oldYs = selectedWall.ys;
                int at = selectedIndex + 1;
                float[] newXs = new float[oldXs.length + 1];
                float[] newYs = new float[oldYs.length + 1];
                for (int i = 0; i < newXs.length; i++) {
                    int from = i < at ? i : i - 1;
                    newXs[i] = i == at ? endX : oldXs[from];
                    newYs[i] = i == at ? endY : oldYs[from];
                }
                selectedWall.xs = newXs;
                selectedWall.ys = newYs;
                if (selectedWall.isSimple()) {
                    selectedIndex = at;
                    hasUndo = true;
                } else {
                    showMessage("segments can't intersect");
                    selectedWall.xs = oldXs;
                    selectedWall.ys = oldYs;
                }
                selectedWall.updateCenter();
                toolStep = 13;
                hintMessage = "Drag to move";
            }
            break;
        case 19: // move object
            if (toolStep == 20 && touched != null) {
                selectedObject = touched;
                if (touched.getClass() == walls[0].getClass()) {
                    selectedWall = (Wall) touched;
                }
                toolStep = 21;
                hintMessage = "Drag to move";
            }
            break;
        case 25: // transform: choose the object first
            if (touched != null) {
                selectedObject = touched;
                if (touched.getClass() == walls[0].getClass()) {
                    selectedWall = (Wall) touched;
                }
                tool = 26;
                toolStep = 0;
                hintMessage = "Choose a transformation";
            }
            break;
        case 27: // set wall type
            if (touched != null) {
                setWallType((Wall) touched);
                hasUndo = true;
            }
            break;
        case 28: // grav control, once its type and time are set
            if (toolConfirmed) {
                Cannon control = gravControlType == 1 ? zeroGravityControls[freeSlot(zeroGravityControls)] : reverseGravityControls[freeSlot(reverseGravityControls)];
                control.placeAt(endX, endY);
                control.gravityTime = gravControlTime;
                hasUndo = true;
            }
            break;
        default:
            break;
        }
    }

    /**
     * In swap or copy mode the first custom level touched is remembered; the second is swapped
     * with it, or overwritten by a copy of it, and the page is reloaded.
     */
    private void swapOrCopyLevel(int level) {
        if (selectedFirst == 0) {
            selectedFirst = level;
            showMessage(swapMode ? "Touch second level" : "Touch level to copy to");
            return;
        }
        selectedSecond = level;
        File first = new File(Environment.getExternalStorageDirectory(), "AngularVelocityEditor/custom-level-" + selectedFirst + ".lvl");
        File second = new File(Environment.getExternalStorageDirectory(), "AngularVelocityEditor/custom-level-" + selectedSecond + ".lvl");
        if (swapMode) {
            File swap = new File(Environment.getExternalStorageDirectory(), "AngularVelocityEditor/TemporaryFiles/swap");
            swap.delete();
            first.renameTo(swap);
            second.renameTo(first);
            swap.renameTo(second);
            showMessage("Levels swapped");
        } else {
            try {
                // the source is opened first: a missing one leaves the target as it was
                InputStream in = new FileInputStream(first);
                second.delete();
                OutputStream out = new FileOutputStream(second);
                byte[] buffer = new byte[2048];
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.close();
                showMessage("Level copied");
            } catch (IOException e) {
                showMessage("Nothing to copy");
            }
        }
        swapMode = false;
        copyMode = false;
        selectedFirst = 0;
        selectedSecond = 0;
        refreshPage(false);
    }
}
