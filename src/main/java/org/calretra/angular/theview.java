package org.calretra.angular;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.File;

/**
 * Game surface view: loads all drawables at construction and holds the world, editor, menu and
 * timing state shared by the render thread and the handler.
 */
class theview
  extends SurfaceView
  implements SurfaceHolder.Callback
{
  float touchDownX;
  float touchDownY;
  boolean touchActive;
  boolean multiTouch;
  boolean touchMoved;
  int pointerCount;
  float lastTouchX;
  float lastTouchY;
  float gravityX;
  float bonusTimerA;
  float bonusTimerB;
  float elapsedTime;
  float gravityY;
  int frameCount;
  int backgroundIndex;
  boolean dragging;
  float dragStartX;
  float dragStartY;
  float dragCurrentX;
  float dragCurrentY;
  Wall selectedWall;
  Spring selectedSpring;
  GameObject heldObject;
  int selectedIndex;
  int editMode;
  boolean editorOpen;
  boolean hasUndo;
  boolean draggingVertex;
  String levelName;
  Ball[] balls;
  Ball ball;
  Fragment[] fragments;
  GameObject[] objects;
  GameObject[] spawnedObjects;
  GameObject goalObject;
  Decoration[] decorations;
  Decoration[] backgroundDecorations;
  Effect[] effects;
  double accelX;
  double accelY;
  float tiltX;
  float tiltY;
  float tiltZ;
  float baseTiltX;
  Canvas canvas;
  Canvas backCanvas;
  float pinchStartDistance;
  float pinchScale;
  boolean cameraDragging;
  float cameraDragX;
  float cameraDragY;
  int editorTab;
  boolean showGrid;
  boolean levelEdited;
  int menuPage;
  int menuSelection;
  int boundaryIndex;
  int cornerCount;
  boolean soundOn;
  boolean vibrateOn;
  int touchedButton;
  int highlightedButton;
  int pressedButton;
  Paint textPaint;
  Drawable[] levelIcons;
  int[] levelIconIds;
  Emitter[] emitters;
  Rope[] ropes;
  Spring[] springs;
  GameObject[] pickups;
  Vector2 tempVector;
  Rect drawRect;
  GameObject grappleTarget;
  Wall[] walls;
  int[] wallColors;
  int[] customLevelIds;
  String[] customLevelNames;
  int[][] levelScores;
  String[][] levelTexts;
  boolean listLoaded;
  boolean listScrolling;
  float listScrollY;
  float listVelocity;
  float levelTime;
  float levelTimeLimit;
  int levelsPlayed;
  float fadeAlpha;
  float fadeSpeed;
  Path wallPath;
  RectF ovalRect;
  float viewLeft;
  float viewTop;
  float viewRight;
  float viewBottom;
  int backgroundColor;
  int wallColor;
  float shakeX;
  float shakeY;
  Bitmap backgroundBitmap;
  Bitmap thumbnailBitmap;
  String[] levelNames;
  int levelId;
  float levelProgress;
  boolean levelComplete;
  boolean levelFailed;
  boolean canRestart;
  boolean finished;
  boolean paused;
  boolean hasLevelEnd;
  float timerX;
  float timerY;
  float timerScale;
  long startTime;
  float frameTime;
  double ballAngle;
  double ballAngularVelocity;
  boolean slowMotion;
  float slowFactor;
  Paint wallPaint;
  Paint fillPaint;
  Paint outlinePaint;
  Paint shadowPaint;
  Paint linePaint;
  Paint dashPaint;
  Paint gridPaint;
  Paint selectPaint;
  Paint vertexPaint;
  Paint goalPaint;
  Paint ropePaint;
  float windX;
  float windY;
  float windStrength;
  long lastFrameTime;
  long lastTouchTime;
  SoundPool soundPool;
  int bounceSound;
  int popSound;
  int glassSound;
  int springSound;
  int winSound;
  int loseSound;
  int clickSound;
  Paint titlePaint;
  Paint smallTextPaint;
  Paint buttonPaint;
  Paint buttonTextPaint;
  Paint scorePaint;
  Paint timerPaint;
  Paint hintPaint;
  Paint messagePaint;
  Paint overlayPaint;
  Paint bitmapPaint;
  Paint springPaint;
  Paint glassPaint;
  Paint highlightPaint;
  String playerName;
  String statusText;
  volatile angular activity;
  int state;
  private int canvasWidth;
  private int canvasHeight;
  private float density;
  float scaleX;
  float scaleY;
  boolean canSave;
  boolean showFps;
  boolean showHints;
  boolean firstRun;
  boolean fullVersion;
  boolean tiltControl;
  int referenceWidth = 480;
  float baseZoom = 1.0F;
  float zoom = baseZoom;
  float offsetX = 0.0F;
  float offsetY = 0.0F;
  float displayWidth = 480.0F;
  float displayHeight = 854.0F;
  int frameIndex = 0;
  int tickCount = 0;
  int gameSpeed = 1;
  int difficulty = 1;
  int ballStyle = 1;
  boolean drawEnabled = true;
  boolean editorMode = false;
  boolean testMode = false;
  int unlockedLevels = 1;
  int currentLevel = 1;
  boolean levelLoaded = false;
  boolean menuOpen = false;
  String message = "";
  String subMessage = "";
  boolean messageVisible = true;
  float messageY = -200.0F;
  String inputText = "";
  int tool = 0;
  int actionTarget = 0;
  int gridSize = 1;
  float selectStartX = 0.0F;
  float selectStartY = 0.0F;
  float selectEndX = 0.0F;
  float selectEndY = 0.0F;
  int hoverIndex = 0;
  int hoverWall = 0;
  String statusMessage = "";
  int undoCount = 0;
  int undoPosition = 0;
  float boundLeft = 0.0F;
  float boundRight = 1000.0F;
  float boundTop = 0.0F;
  float bottomWall = 1000.0F;
  int attempts = 0;
  int coinCount = 0;
  int bottomEdgeIndex = 0;
  int bottomCount = 0;
  int leftEdgeColor = 0;
  int jumpCount = 0;
  int bottomEdgeColor = 0;
  int bottomType = 0;
  float savedBottom = bottomWall;
  float savedLeft = boundLeft;
  float savedRight = boundRight;
  float savedTop = boundTop;
  boolean drawBackground = true;
  float backgroundOffset = 0.0F;
  int backgroundTileX = 0;
  int backgroundTileY = 0;
  boolean hasDescription = false;
  String authorName = "";
  String creator = "";
  String comment = "";
  String hintLine4 = "";
  String levelDescription = "";
  boolean customLevelsLoaded = false;
  String editName = "";
  String editAuthor = "";
  String editComment = "";
  String editHint = "";
  String editDescription = "";
  String editFileName = "";
  String selectedFileName = "";
  int customPage = 0;
  int customSelection = 0;
  float colorRed = 0.33F;
  float colorGreen = 0.33F;
  float colorBlue = 0.33F;
  volatile boolean surfaceReady = false;
  String hintLine1 = "";
  String hintLine2 = "";
  String hintLine3 = "";
  String hintTitle = "";
  Wall previewWall = new Wall(this);
  int lastSoundId = -1;
  int screenWidth = 1;
  int screenHeight = 1;
  boolean soundsLoaded = false;
  int starCount = 0;
  float starTimer = 0.0F;
  int starIndex = 0;
  boolean starsShown = false;
  float[] starX = new float[28];
  float[] starY = new float[starX.length];
  float[] starSpeed = new float[starX.length];
  float[] starSize = new float[starX.length];
  float cloudOffset = 0.0F;
  float cloudScale = 1.0F;
  boolean cloudsVisible = true;
  boolean musicPlaying = false;
  boolean musicPaused = false;
  SurfaceHolder holder = getHolder();
  volatile Handler handler;
  Resources resources;
  private RenderThread gameThread;
  Drawable[][] animationFrames;
  int[] spriteWidths;
  int[] spriteHeights;
  int[] ballIds;
  int[] ballColors;
  Drawable buttonPlay;
  Drawable buttonBack;
  Drawable buttonOptions;
  Drawable buttonHelp;
  Drawable buttonMenu;
  Drawable buttonRetry;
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
  Drawable soundIcon;
  Drawable helpIcon;
  Drawable viewButtonFar;
  Drawable iconDistance;
  Drawable starEmpty;
  Drawable starSmallFull;
  Drawable starSmallEmpty;
  Drawable lockIcon;
  Drawable grappleIcon;
  Drawable customLevelsButton;
  Drawable leftArrow;
  Drawable rightArrow;
  Drawable returnArrow;
  Drawable arrowLeft;
  Drawable arrowRight;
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
  Drawable textureGraySpace;
  Drawable[] caveTorches;
  Drawable[] ballImages;

  public theview(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    //These methods set up view and other functionality.
    holder.addCallback(this);
    this.handler = new GameHandler(this);
    this.resources = context.getApplicationContext().getResources();
    this.gameThread = new RenderThread(this);
    setFocusable(true);//Make sure we get key events.
    initResources(context);

    context.getApplicationContext();

    //Fill the sprite array. Use an array of drawables.
    animationFrames = new Drawable[30][1];
    spriteWidths = new int[30];
    spriteHeights = new int[30];
    ballIds = new int[30];
    ballColors = new int[30];

    buttonPlay = this.resources.getDrawable(R.drawable.maingamebutton);

    buttonBack = this.resources.getDrawable(R.drawable.restartbutton);

    buttonOptions = this.resources.getDrawable(R.drawable.exitgamebutton);

    buttonHelp = this.resources.getDrawable(R.drawable.endgamebutton);
    buttonMenu = this.resources.getDrawable(R.drawable.buygamebutton);
    buttonRetry = this.resources.getDrawable(R.drawable.resumebutton);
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
    soundIcon = this.resources.getDrawable(R.drawable.zoominicon);
    helpIcon = this.resources.getDrawable(R.drawable.zoomouticon);
    viewButtonFar = this.resources.getDrawable(R.drawable.viewbuttonfar);
    iconDistance = this.resources.getDrawable(R.drawable.starfull);
    starEmpty = this.resources.getDrawable(R.drawable.starempty);
    starSmallFull = this.resources.getDrawable(R.drawable.starsmallfull);
    starSmallEmpty = this.resources.getDrawable(R.drawable.starsmallempty);
    lockIcon = this.resources.getDrawable(R.drawable.lock);
    grappleIcon = this.resources.getDrawable(R.drawable.grapple);
    customLevelsButton = this.resources.getDrawable(R.drawable.customlevelsbutton);
    leftArrow = this.resources.getDrawable(R.drawable.leftarrow);
    rightArrow = this.resources.getDrawable(R.drawable.rightarrow);
    returnArrow = this.resources.getDrawable(R.drawable.returnarrow);
    arrowLeft = this.resources.getDrawable(R.drawable.springbutton);
    arrowRight = this.resources.getDrawable(R.drawable.springbuttongrayed);
    levelTabIcon = this.resources.getDrawable(R.drawable.texturegrass);
    moveIcon = this.resources.getDrawable(R.drawable.texturehot);
    circleIcon = this.resources.getDrawable(R.drawable.texturemud);
    pushIcon = this.resources.getDrawable(R.drawable.texturegray);
    goalIcon = this.resources.getDrawable(R.drawable.textureglass);
    goalActiveIcon = this.resources.getDrawable(R.drawable.textureglasscracked);
    addTabIcon = this.resources.getDrawable(R.drawable.texturegrassspace);
    editTabIcon = this.resources.getDrawable(R.drawable.texturegrasscave);
    frameSetA = new Drawable[3];
    frameSetA[0] = this.resources.getDrawable(R.drawable.texturehotspace1);
    frameSetA[1] = this.resources.getDrawable(R.drawable.texturehotspace2);
    frameSetA[2] = this.resources.getDrawable(R.drawable.texturehotspace3);
    gravIcon = this.resources.getDrawable(R.drawable.texturemudspace);
    textureGraySpace = this.resources.getDrawable(R.drawable.texturegrayspace);
    caveTorches = new Drawable[3];
    caveTorches[0] = this.resources.getDrawable(R.drawable.cavetorch1);
    caveTorches[1] = this.resources.getDrawable(R.drawable.cavetorch2);
    caveTorches[2] = this.resources.getDrawable(R.drawable.cavetorch3);
    // The 8 ball skins are indexed 0–7, so any index used to pick from ballImages must stay in
    // that range.
    ballImages = new Drawable[8];
    ballImages[0] = this.resources.getDrawable(R.drawable.ball);
    ballImages[1] = this.resources.getDrawable(R.drawable.basketball);
    ballImages[2] = this.resources.getDrawable(R.drawable.ball2);
    ballImages[3] = this.resources.getDrawable(R.drawable.ball3);
    ballImages[4] = this.resources.getDrawable(R.drawable.ball4);
    ballImages[5] = this.resources.getDrawable(R.drawable.ball5);
    ballImages[6] = this.resources.getDrawable(R.drawable.ball6);
    ballImages[7] = this.resources.getDrawable(R.drawable.ball7);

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
    // Slot 16 shares the first ball drawable instead of loading a new copy, so any bounds or state
    // set on one applies to both.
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

  private void deleteVertex()//This method deletes the selected vertex.
  {
    // A wall must keep at least 3 vertices, so a wall with exactly 3 is left unchanged and only
    // the message is shown.
    if(selectedWall.xPoints.length > 3){
      float[] xPoints = selectedWall.xPoints;
      float[] yPoints = selectedWall.yPoints;
      // Create new arrays to hold the modified vertices
      float[] newX = new float[xPoints.length - 1];
      float[] newY = new float[yPoints.length - 1];

      // Copy the vertices to the new arrays, except for the selected one
      for(int index = 0; index < newX.length; index++)
      {
        // Indices below selectedIndex copy straight across; from selectedIndex on, each slot takes
        // the next source vertex. For example, with 5 vertices and selectedIndex 2, newX becomes
        // source indices 0, 1, 3, 4.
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
      // After deleting the last vertex, selectedIndex would point one past the end of the shorter
      // arrays, so it wraps to 0. For example, with 4 vertices and selectedIndex 3, the new length
      // is 3 and selectedIndex becomes 0.
      if(selectedIndex >= newX.length)
      {
        selectedIndex = 0;
      }

      // Set the vertices of the wall to the modified arrays
      selectedWall.xPoints = newX;
      selectedWall.yPoints = newY;
      showMessage("Deleted");
      return;
    }
    showMessage("Walls need at least 3 vertices");
  }

  private void resetEditState(){
    // Tool 11 can leave repeated vertices in the selected wall, so they are cleaned up before the
    // tool is cleared. This needs selectedWall to be non-null whenever tool is 11.
    if(tool == 11) selectedWall.removeDuplicateVertices();
    //Set all tool and editing states to the default, "neutral" state where nothing in particular is being edited.
    tool = 0;
    actionTarget = 0;
    cornerCount = 0;
    boundaryIndex = 0;
    draggingVertex = false;
    levelEdited = false;

    // Turn off any running wall that is not a circle and has fewer than 3 vertices.
    for(int i=0; i<walls.length; i++){
      Wall eachWall = walls[i];
      if(eachWall.running){
        if(eachWall.isCircle || eachWall.xPoints.length >= 3)
          {eachWall.running = true;}
        else
          {eachWall.running = false;}
      }
    }
    editMode = -1;
    // A snapshot is written only when an edit has set hasUndo since the last snapshot, so neutral
    // resets do not add undo steps.
    if(hasUndo){
      hasUndo = false;
      // Advance the undo counter
      undoPosition++;
      // Recording a new step sets undoCount to undoPosition, which drops any redo steps past the
      // current position.
      undoCount = undoPosition;
      // Save undo level to file
      saveLevel("AngularVelocityEditor/TemporaryFiles/undo"+undoPosition);
      // Save a copy of the level to the temp file so it can be restored later.
      saveLevel("AngularVelocityEditor/TemporaryFiles/custom-level-"+levelId+"-temp");
    }
  }

  private void revertToTemp(){
    // Holding the surface holder's lock keeps the render thread from drawing while the level is
    // swapped out from under it.
    synchronized(holder){
      state = 5;
      editMode = -1;
      cameraDragging = false;
      zoom = baseZoom;
      loadCustomLevel(levelId);
      scrollWorld();
      // If the temp file is newer than the saved level, notify the user that they have unsaved work that has been recovered.
      String tempPath, lvlPath;
      tempPath = "AngularVelocityEditor/TemporaryFiles/custom-level-"+levelId+"-temp";
      lvlPath = "AngularVelocityEditor/custom-level-"+levelId+".lvl";
      File temporary = new File(Environment.getExternalStorageDirectory(), tempPath);
      File actual = new File(Environment.getExternalStorageDirectory(), lvlPath);
      if(temporary.exists() && actual.exists()){
        // Only a temp file newer than the saved level counts as recovered work; if either file is
        // missing, no message is sent.
        if(temporary.lastModified() > actual.lastModified()){
          Message message = handler.obtainMessage();
          // The handler reads arg1 to pick the action; 11 is the value this path uses to report
          // recovered work.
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
   * canSave is false or no card is mounted, it returns false without touching any file.
   */
  private boolean saveLevel(){
    boolean result = false;
    if(canSave){
      String path = "AngularVelocityEditor/custom-level-"+levelId+".lvl";
      String cardStatus = Environment.getExternalStorageState();
      // Saving requires external storage in the MEDIA_MOUNTED state; any other state shows a
      // message and skips the write.
      if(!cardStatus.equals(Environment.MEDIA_MOUNTED))
        { showMessage("No SD card was found. Unable to save."); }
      else if(saveLevel(path)){
        // Delete temp file
        String tempPath = "AngularVelocityEditor/TemporaryFiles/custom-level-"+levelId+"-temp";
        File temporary = new File(Environment.getExternalStorageDirectory(), tempPath);
        // Once the real file is saved, the temp copy is deleted so an old temp file cannot later
        // be reported as recovered work.
        if(temporary.exists())
          temporary.delete();
        result = true;
      }
    }else{
      showMessage("That feature is not working currently");
    }
    return result;
  }

  /**
   * Every object array is emptied before the bounds and counters go back to their defaults, so no
   * object from the previous level survives into the next load.
   */
  private void resetLevel()//Clears the level of all objects but does not yet create new ones.
  {
    clearArray(emitters);
    clearArray(effects);
    clearArray(ropes);
    clearArray(decorations);
    clearArray(walls);
    clearArray(ropes);
    clearArray(objects);
    clearArray(spawnedObjects);
    clearArray(decorations);
    clearArray(backgroundDecorations);
    // The fragments array is cast to GameObject[] so it can go through the same clearArray call as
    // the other arrays.
    clearArray((GameObject[])fragments);
    clearArray(springs);
    dragging = false;
    // Reset the timers.
    bonusTimerA = 0;
    bonusTimerB = 0;
    hasLevelEnd = false;
    levelTime = 0;
    // The time limit starts at the screen height in pixels, not at a fixed duration.
    levelTimeLimit = screenHeight;
    boundLeft = 0;
    boundTop = 0;
    boundRight = 1000;
    // The default bottom bound is 600, while the field's initial value is 1000.
    bottomWall = 600;
    backgroundIndex = 0;
    leftEdgeColor = 0;
    jumpCount = 0;
    bottomEdgeColor = 0;
    bottomType = 0;
    attempts = 0;
    coinCount = 0;
    bottomEdgeIndex = 0;
    bottomCount = 0;
    authorName = "";
    creator = "";
    comment = "";
    hintLine4 = "";
    elapsedTime = 0;
    canRestart = false;
    finished = false;
    // This needs ball to be non-null, so a ball must already exist before any level reset.
    ball.spin = 0;
    setViewOrigin(200,100);
  }
}
