package org.calretra.angular;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class theview extends SurfaceView implements SurfaceHolder.Callback
{
	float bgPower;
	float effectPower;
	Wall selectedWall;
	Sprite selectedBall;
	int selectedIndex;
	int editMode;
	Ball[] balls;
	Ball ball;
	Bomb[] fragments;
	Sprite[] balls2;
	Sprite[] ballsCopy;
	Sprite needle;
	Cannon[] bgTiles;
	Cannon[] effectsB;
	TimedSprite[] sparks;
	float tilt;
	Canvas recycledCanvas;
	Canvas buffer;
	float dragStartX;
	float dragCoeff;
	boolean dragActive;
	float dragDistance;
	float elapsed2;
	int colorIndex;
	boolean hintShown;
	int cornerCount;
	int pendingSelection;
	Paint wallTypePaint;
	int[] ballCounts;
	PreciseTimedSprite[] chainLinks;
	Ball2[] hinges;
	Rope[] balls3;
	Sprite[] spareSprites;
	ViewPoint scaleVec;
	Rect clipRect;
	Sprite ghost;
	Wall[] walls;
	int[] ammo;
	int[] slotValues;
	String[] slotNames;
	int[][] pageSlotValues;
	String[][] pageSlotNames;
	float bitmapScale;
	Path clipPath;
	RectF boundsRect;
	String[] pageTitles;
	long frameTime;
	Paint gridPaint2;
	Paint brownStrokePaint;
	Paint ballPaint;
	Paint dotPaint;
	SoundPool soundPool;
	int tone;
	int highTone;
	int clank;
	int soundGrapple;
	int easeFrames;
	int buttonSound;
	int flameSound;
	Paint glowPaint;
	Paint borderPaint;
	Paint shinePaint;
	float tileOffsetX;
	float tileOffsetY;
	boolean touched;
	boolean ready;
	boolean started;
	int menuTop = 480;
	float defaultZoom = 1.0F;
	float zoom = defaultZoom;
	float originX = 0.0F;
	float originY = 0.0F;
	float viewHeight = 480.0F;
	int countLimit = 1;
	int step = 1;
	String hint = "";
	String levelAuthor = "";
	int tool = 0;
	int actionTarget = 0;
	String hintMessage = "";
	float boundLeft = 0.0F;
	float boundRight = 1000.0F;
	float boundTop = 0.0F;
	float bottomWall = 1000.0F;
	String editName = "";
	String editText = "";
	int screenWidth = 1;
	int screenHeight = 1;
	volatile Handler handler;
	Drawable[][] animationFrames;
	int[] spriteWidths;
	int[] spriteHeights;
	int[] ballIds;
	int[] ballColors;
	Drawable soundIcon;
	Drawable helpIcon;

    /**
     * Allocates the game objects and loads the sound effects.
     */
    private final void initResources(Context context) {
		slotValues = new int[8];
		slotNames = new String[8];
		pageSlotValues = new int[3][8];
		pageSlotNames = new String[3][8];
		pageTitles = new String[3];
		// countLimit caps the number of balls2 items in play and matches that array's length of
		// 20.
		countLimit = 20;
		editName = "";
		editText = "";

		balls = new Ball[1];
		for (int i = 0; i < balls.length; i++) {
			balls[i] = new Ball(this);
		}
		ball = balls[0];

		fragments = new Bomb[16];
		for (int i = 0; i < fragments.length; i++) {
			fragments[i] = new Bomb(this);
		}
		balls2 = new Sprite[20];
		for (int i = 0; i < balls2.length; i++) {
			balls2[i] = new Sprite(this);
			balls2[i].visible = true;
			balls2[i].kind = 17;
		}

		ballsCopy = new Sprite[35];
		for (int i = 0; i < ballsCopy.length; i++) {
			ballsCopy[i] = new Sprite(this);
			ballsCopy[i].visible = true;
			ballsCopy[i].kind = 20;
			ballsCopy[i].speed = 12.0F;
		}

		needle = new Sprite(this);
		needle.visible = true;
		needle.posX = 60.0F;
		needle.posY = 420.0F;
		needle.velX = 22.0F;
		needle.kind = 18;
		needle.running = true;

		bgTiles = new Cannon[10];
		for(int i = 0; i < bgTiles.length; i++) {
			bgTiles[i] = new Cannon(this);
		}

		effectsB = new Cannon[10];
		for (int i = 0; i < effectsB.length; i++) {
			effectsB[i] = new Cannon(this);
			effectsB[i].kind = 10;
		}
		
		sparks = new TimedSprite[10];
		for(int i = 0; i < sparks.length; i++) {
			sparks[i] = new TimedSprite(this);
		}

		chainLinks = new PreciseTimedSprite[30];
		for (int i = 0; i < chainLinks.length; i++) {
			chainLinks[i] = new PreciseTimedSprite(this);
		}
		hinges = new Ball2[5];
		for (int i = 0; i < hinges.length; i++) {
			hinges[i] = new Ball2(this);
		}
		
		balls3 = new Rope[10];
		for (int i = 0; i < balls3.length; i++) {
			balls3[i] = new Rope(this);
		}
		spareSprites = new Sprite[10];
		for (int i = 0; i < spareSprites.length; i++) {
			spareSprites[i] = new Sprite(this);
		}

		// The editor's wall pool is fixed at 100. Sprites and effects likewise come from fixed
		// pools that are reused, not reallocated.
		walls = new Wall[100]; 
		for (int i = 0; i < walls.length; i++) {
			walls[i] = new Wall(this);
		}

		ammo = new int[6];
		
		scaleVec = new ViewPoint(this);
		clipRect = new Rect();
		ghost = new Sprite(this);
		
		clipPath = new Path();
		boundsRect = new RectF();
		
		ballCounts = new int[6];
		// Up to 4 sounds can play at once on the music stream. The returned ids are what playClick
		// and similar calls use to play them.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);

		easeFrames = soundPool.load(context, R.raw.failure, 1);
		
		clank = soundPool.load(context, R.raw.windowcrack, 1);
		soundGrapple = soundPool.load(context, R.raw.spring, 1);
		tone = soundPool.load(context, R.raw.bump1, 1);
		highTone = soundPool.load(context, R.raw.windowbreak, 1);
		buttonSound = soundPool.load(context, R.raw.button, 1);
		flameSound = soundPool.load(context, R.raw.flame, 1);
	}
    
	/**
     * Draws the editor's selection markers, the drag line and the menu grid.
     */
	private void drawScene(Canvas anchorCanvas) {
        if(cornerCount > 0) {
           			for(int i = 0; i < selectedWall.xs.length; i++) {
    					anchorCanvas.drawCircle(toPixelX(selectedWall.xs[i]), screenHeight-toPixelY(selectedWall.ys[i]), 7, dotPaint);
    				}
    	}
		if(tool == 19 && actionTarget == 21) {
			// Comparing classes against walls[0] tells whether the selection is a Wall. If so, all
			// of its corners get markers instead of a single dot at its position.
			if (selectedBall.getClass() == walls[0].getClass()) {
				for(int i = 0; i < selectedWall.xs.length; i++) {
					anchorCanvas.drawCircle(toPixelX(selectedWall.xs[i]), screenHeight-toPixelY(selectedWall.ys[i]), 7, dotPaint);
				}
			} else {
				anchorCanvas.drawCircle(toPixelX(selectedBall.posX), screenHeight-toPixelY(selectedBall.posY), 7, dotPaint);
			}
		}
		if (tool == 18 && actionTarget != 11 || tool == 26 && selectedBall == selectedWall) {		
			for (int i = 0; i < selectedWall.xs.length; i++) {
				// the selected corner blinks while it is being moved
				if (actionTarget != 13 || i != selectedIndex || frameTime % 500 < 250) {
					anchorCanvas.drawCircle(toPixelX(selectedWall.xs[i]), screenHeight-toPixelY(selectedWall.ys[i]), 7, dotPaint);
				}
			}
		}
		if (hintShown) {
			drawSegment(anchorCanvas, toScreenX(dragStartX), toScreenY(dragCoeff), toScreenX(dragDistance), toScreenY(elapsed2), ballPaint);
		}
		if (editMode != 4) {
     	// The menu is a grid of 4 columns, each 213 units wide, and rows 55 units tall. Rows go
     	// downward from menuTop, and each box is 2 units short on the right and bottom to leave a
     	// gap. Cells with an empty label are skipped.
     	for (int row = 0; row < 10; row++) {
   			for (int col = 0; col < 4; col++) {
   				String hsh = menuLabel(row, col, false);
   				if (hsh.length() == 0) continue;
				
   				// The top-right menu cell shows the current wall type. Colour index 5 is drawn as
   				// a plain box in wallTypePaint, and any other index is drawn as a tiled cell of
   				// that type's icon.
   				if (row == 0 && col == 3) {
   					if (colorIndex == 5) {
   			           pendingSelection = 0;
   			           // This refreshes the selection state as a side effect of drawing, so it
   			           // runs on every frame in which this cell is drawn.
   			           updateSelection();
    				   drawWallBox(anchorCanvas, col*213, menuTop-row*55, 
   							(col+1)*213-2, menuTop-((row+1)*55-2), 
   							brownStrokePaint, wallTypePaint);   				   
   				   } else {
   					drawTiledCell(anchorCanvas, row, col, iconFor(colorIndex, ammo[colorIndex]));
   				   }
   				   drawLabel("Wall Type", anchorCanvas, (col + 0.5f) * 213, menuTop - (row + 0.7f) * 55, gridPaint2);
   				   
   				} else if (row == 0 && col == editMode) { 
   				    drawWallBox(anchorCanvas, col * 213, menuTop-row * 55, 
   						(col+1) * 213-2, menuTop-((row+1) * 55-2), 
   						brownStrokePaint, borderPaint);
   				    drawFittedText(hsh, anchorCanvas, (col + 0.5f) * 213 -1, 
   					menuTop - (row + 0.7f) * 55, gridPaint2, 209);
   				} else {
   				  drawLabeledCell(anchorCanvas, row, col, hsh);
   				}
			}
		}
     	if (editMode == 3) {
     		for (int row = 1; row < 10; row++) {
       			for (int col = 0; col < 4; col++) {
       				drawCell(anchorCanvas, row, col, false);
       			}
       		}
     	}
		} else {
			fillBox(anchorCanvas, 0, menuTop, 
   					641, menuTop-55, glowPaint);
			drawFittedText(hintMessage, anchorCanvas, 
					631, menuTop - 38.5f, shinePaint, 626);
			drawLabeledCell(anchorCanvas, 0, 3, "Done");
			for (int row = 1; row < 5; row++) {
				for (int col = 0; col < 4; col++) {
					String sbl = getButtonLabel(row, col, false);
					if (sbl.length() == 0) continue;
					// Only columns 2 and 3, or every column under tool 18, get the bordered button
					// look.
					if (col > 1 || tool == 18) {
						drawLabeledCell(anchorCanvas, row, col, sbl);
					} else {
						fillBox(anchorCanvas, col*213, menuTop-row*55, 
  								(col+1)*213-2, menuTop-((row+1)*55-2), 
  								glowPaint);
						drawFittedText(sbl, anchorCanvas, (col + 0.5f) * 213, 
    								menuTop - (row + 0.7f) * 55, gridPaint2, 209);
					}
				}
			}
		}
     	
      	drawIcon(anchorCanvas, soundIcon, 5, 75);
     	
       	drawIcon(anchorCanvas, helpIcon, 80, 75);
     
	}
	
	private void drawSegment(Canvas anchorCanvas, float ax, float ay, float bx, float by, Paint paint) {
		anchorCanvas.drawLine(bitmapScale*ax, this.screenHeight - bitmapScale*ay, bitmapScale*bx, screenHeight - bitmapScale*by, 
				paint);
	}
	
	private void drawWallBox(Canvas anchorCanvas, float leftX, float topY, float rightX, float bottomY, Paint border, Paint fill) {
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
	  	drawWallBox(anchorCanvas, col*213, menuTop-row*55, 
					(col+1)*213-2, menuTop-((row+1)*55-2), 
					brownStrokePaint, glowPaint);
		// The cell rectangle is kept in upward-measured scaled units here (top greater than
		// bottom). The path flips each edge with screenHeight minus the value, so the clip lands
		// in canvas coordinates.
		clipRect.bottom = (int) ((menuTop-((row+1)*55-2))*bitmapScale);
		clipRect.top = (int) ((menuTop-row*55)*bitmapScale);
		clipRect.left = (int) (col*213*bitmapScale);
		clipRect.right = (int) (((col+1)*213-2)*bitmapScale);			
		clipPath.reset();			
		clipPath.moveTo(clipRect.left, screenHeight-clipRect.bottom);
		clipPath.lineTo(clipRect.left, screenHeight-clipRect.top);
		clipPath.lineTo(clipRect.right, screenHeight-clipRect.top);
		clipPath.lineTo(clipRect.right, screenHeight-clipRect.bottom);
		
		// Save and restore bracket the clip so the tiles cannot spill into neighbouring cells.
		// Later drawing is unclipped.
		anchorCanvas.save();
		anchorCanvas.clipPath(clipPath);
		
		Rect tile = this.clipRect;
		int size = 200;
		int startX;
		// Walk startX down from the screen's right edge in 200-pixel steps until it is at or left
		// of the clip's left edge, so tiles line up with the right edge of the screen rather than
		// with the cell.
		for (startX = screenWidth; startX > tile.left; startX -= size) {}
		int y;
		// Walk y up from 0 in 200-pixel steps to the first multiple of 200 at or above the clip's
		// top. The loop below then steps downward from there until it passes the bottom.
		for (y = 0; y < tile.top; y += size) {}
		
		int x = startX;
		while (y > tile.bottom) {
			for (; x < tile.right; x += size) {
				drawTile(anchorCanvas, icon, x, y);
			}
			y -= size;
			x = startX;
		}
		
		anchorCanvas.restore();
	}
	
	private void drawLabeledCell(Canvas anchorCanvas, int row, int col, String text) {
		drawWallBox(anchorCanvas, col*213, menuTop-row*55, 
				(col+1)*213-2, menuTop-((row+1)*55-2), 
				brownStrokePaint, glowPaint);
		drawFittedText(text, anchorCanvas, (col + 0.5f) * 213 - 1, 
				menuTop- (row + 0.7f) * 55, gridPaint2, 209);
	}
	
	/**
	 * 
	 * @param anchorCanvas Where to draw it
	 * @param anchor The drawable at its original size
	 * @param x Left coordinate of anchor to draw
	 * @param y Top coordinate of anchor to draw 
	 */
	private void drawIcon(Canvas anchorCanvas, Drawable anchor, float x, float y)  {
		// Convert from upward-measured level units to canvas pixels. The icon is scaled by
		// bitmapScale from its intrinsic size.
		y = screenHeight - bitmapScale*y;
		x = bitmapScale * x;
		anchor.setBounds(Math.round(x), Math.round(y), Math.round(x+bitmapScale*anchor.getIntrinsicWidth()), Math.round(y+bitmapScale*anchor.getIntrinsicHeight()));
		anchor.draw(anchorCanvas);
	}
	
	/** Draw all image-based animated sprites
	 */
	private void drawSprites(Canvas anchorCanvas,
			Sprite[] sprites) {
		final Drawable[][] frames = animationFrames;
		for (Sprite g : sprites) {
			if (!g.running) continue;
			
			int width = Math.round(spriteWidths[g.kind]*zoom), height = Math.round(spriteHeights[g.kind]*zoom);
			float y = toPixelY(g.posY), x = toPixelX(g.posX);
			// Anchored sprites take their drawn size from their own length and width instead of
			// the per-kind image size.
			if (g.anchored) {
				width = Math.round(g.length*zoom);
				height = Math.round(g.width*zoom);
			}
			
			// Save only when this sprite will rotate or flip, and the restore below is guarded by
			// the same condition, so the canvas save stack stays balanced.
			if (g.visible || g.active) anchorCanvas.save();

			if (g.visible) {
				// Sprite angles are radians measured counter-clockwise with y pointing up. The
				// canvas rotates clockwise in degrees, hence the sign flip.
				float angle = (float) (-1 * g.angle*180/3.141592653589793);
				// Once the angle passes 90 degrees either way, the sprite is mirrored vertically
				// so it is not drawn upside down. The angle is negated to match the mirror.
				if (g.active && Math.abs(g.angle) > Math.PI/2) {
					final float yToCenter = screenHeight - y;
					anchorCanvas.scale(1, -1, x, yToCenter);
					angle = -1 * angle;
				} 
				anchorCanvas.rotate(angle,
						x,
						screenHeight - y);				
			} else if (g.active && g.shiftX < 0) {				
				anchorCanvas.scale(-1, 1, x, screenHeight-y);
			}
		
			// speed and velX act as drawing offsets in level units here, scaled by the bitmap
			// scale and the zoom.
			float fudgeY = g.speed*bitmapScale*zoom; 
			final int top = screenHeight - (int) (y+fudgeY+height/2), left = (int) (x-width/2	+ (g.velX*bitmapScale*zoom));
			
			frames[g.kind][g.frame].setBounds(left, 
					top, 
					left+width, 
					top+height);
			frames[g.kind][g.frame].draw(anchorCanvas);
			if (g.visible || g.active) anchorCanvas.restore();
			
		}
	}
	
	private void drawTiledRect(Drawable tile, Rect  r, Canvas anchorCanvas) {
		int size = 200;
		float startX;
		// Same right-edge alignment as drawTiledCell, shifted by tileOffsetX and tileOffsetY so
		// the tiled background can scroll.
		for (startX = screenWidth - tileOffsetX; startX > r.left; startX -= size) {}
		
		float y;
		for (y = -tileOffsetY; y < r.top; y += size) {}
		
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
	final void drawLabel(String text, Canvas anchorCanvas, float x, float y, Paint paint) {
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
    	float size = paint.getTextSize();
		paint.getTextBounds(text, 0, text.length(), clipRect);
		// Shrink by 2 until the measured width fits maxWidth scaled to pixels. For example, a
		// 209-unit cell at bitmapScale 1.5 allows 313 pixels. This loop never ends if the text
		// cannot fit even as the size drops toward zero.
		while (clipRect.right > maxWidth*bitmapScale) {
			paint.setTextSize(paint.getTextSize()-2);
			paint.getTextBounds(text, 0, text.length(), clipRect); 
		}
		drawLabel(text, anchorCanvas, x, y, paint);
		// Put back the caller's size, because the same Paint is shared by every label.
		paint.setTextSize(size);
    }
    private void showMessage(String x1, String boxBuffer) {
    	hint = x1;
    	levelAuthor = boxBuffer;
    	Message message = handler.obtainMessage();
    	message.arg1 = 8;
    	handler.sendMessage(message);
    }

	private void checkBallHits(Ball ball) {
		// When several cannons overlap the ball, the last one hit in array order sets the power.
		for(Cannon cannon : bgTiles) {
			if (cannon.running && cannon.hitBy(ball)) {
				bgPower = cannon.power;
			}
		}
		
		for(Cannon cannon : effectsB) {
			if (cannon.running && cannon.hitBy(ball)) {
				effectPower = cannon.power;
			}
		}
		for (Ball2 b : hinges) {
			if (b.running && hitsFlipper(b, ball.posX, ball.posY)) {
				b.running = false;
				playClick(highTone);
				// break it into a 2x4 grid of fragments thrown away from the ball
		      	for (int x = 0; x < 2; x++) {
		      		for (int y = 0; y < 4; y++) {
		      			Bomb fragment = fragments[freeFragmentIndex(fragments)];
		      			float offsetX = -ballIds[15]/3 + ballIds[15]*x*2/3, offsetY = -ballColors[15]/2 + ballColors[15]/4*y+ballColors[15]/8;
			      		fragment.posX = b.posX + FloatMath.cos(b.angle) * offsetX - FloatMath.sin(b.angle) * offsetY;
			      		fragment.posY = b.posY + offsetX * FloatMath.sin(b.angle) + offsetY * FloatMath.cos(b.angle);
			      		// Each fragment starts with half the ball's velocity. On top of that it
			      		// gets a push away from the ball whose size is half the ball's speed on
			      		// each axis.
			      		fragment.shiftX = ball.shiftX/2;
			      		fragment.shiftY = ball.shiftY/2;
			      		float angle = angleBetween(ball, fragment);
			      		fragment.shiftX += Math.abs(ball.shiftX)/2 * FloatMath.cos(angle);
			      		fragment.shiftY += Math.abs(ball.shiftY)/2 * FloatMath.sin(angle);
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
		// Multiplying by 0 leaves shiftX and shiftY at zero, which stops the sprite. Only the
		// angle is kept, as the aim.
		sprite.shiftX = 0 * FloatMath.cos(sprite.angle);
		sprite.shiftY = 0 * FloatMath.sin(sprite.angle);
	}
	
	// Hides the sprite when it lies inside another wall or outside the level bounds.
	private void keepInBounds(Sprite anchor, Wall source) {
		
		for(Wall element : walls) {
			// source is excluded so that a sprite spawned from a wall is not hidden by that same
			// wall.
			if (element.running && element != source && element.containsPoint(anchor.posX, anchor.posY)) {
				anchor.running = false;
			}
		}
		
		// The bounds are inclusive: a sprite lying exactly on a bound keeps running.
		if (anchor.posX > boundRight) {
			anchor.running = false;
		} else if (anchor.posX < boundLeft) {
			anchor.running = false;
		} else if (anchor.posY > bottomWall) {
			anchor.running = false;
		} else if (anchor.posY < boundTop) {
			anchor.running = false;
		}
	}
	
	final static void scaleVector(ViewPoint v, float scale) {
		v.posX *= scale;
		v.posY *= scale;
	}
	
}
