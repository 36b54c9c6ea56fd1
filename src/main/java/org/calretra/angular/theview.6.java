package org.calretra.angular;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class theview extends SurfaceView implements SurfaceHolder.Callback {

	float dragX;
	float dragY;
	boolean dragging;
	float seconds;
	int frameCount;
	int backgroundIndex;
	boolean ballVisible;
	float touchX;
	float touchY;
	boolean goalReached;
	Sprite[] balls2;
	Cannon[] bgTiles;
	Cannon[] effectsB;
	float scrollPos;
	boolean scrolling;
	float scrollVelocity;
	boolean paused;
	int menuIndex;
	int buttonIndex;
	Ball2[] hinges;
	Rope[] balls3;
	Wall[] walls;
	int[] scores;
	String[] labels;
	int[][] gridValues;
	String[][] gridLabels;
	boolean hasRecord;
	float bounce;
	float objectScale;
	String[] answers;
	int levelId;
	float frameDelta;
	Paint outlinePaint;
	Paint bestTextPaint;
	Paint bestTextPaintAlt;
	Paint barPaint;
	Paint ballLabelPaint;
	volatile angular activity;
	float timeScale;
	boolean canSave;
	boolean online;
	int viewWidth = 480;
	float zoom = 1.0f;
	float zoom2 = zoom;
	float offsetX2 = 0.0f;
	float offsetY = 0.0f;
	float viewWidth2 = 480.0f;
	float boardDepth = 854.0f;
	int phase = 0;
	boolean soundOn = true;
	boolean backgroundReady = false;
	boolean animate = true;
	String levelCode = "";
	int actionTarget = 0;
	float boundLeft = 0f;
	float boundRight = 1000f;
	float boundTop = 0f;
	float bottomWall = 1000f;
	int attempts = 0;
	int coinCount = 0;
	int bottomEdgeIndex = 0;
	int bottomCount = 0;
	int leftEdgeColor = 0;
	int jumpCount = 0;
	int bottomEdgeColor = 0;
	int bottomType = 0;
	float viewTop = bottomWall;
	float rotationStart = boundLeft;
	float rotationEnd = boundRight;
	float viewBottom = boundTop;
	String authorName = "";
	String creator = "";
	String comment = "";
	String hintLine4 = "";
	String authorName2 = "";
	String playerName = "";
	int bestScoreCache = 0;
	int screenHeight = 1;
	Drawable buttonBack;
	Drawable iconDistance;
	Drawable starEmpty;
	Drawable rightArrow;
	
	// Draws the level complete panel: star targets, the time taken and the best scores.
	private void drawLevelComplete(Canvas canvas) {
		float w = iconDistance.getIntrinsicWidth();
		float h = iconDistance.getIntrinsicHeight();
		// The three star icons are centred on x = 427: with w = 40 the left edge is 427 - 60 = 367
		// and the stars span 367 to 487.
		float left = 427.0f - w - w/2.0f;
				
		float y = 480.0f - ballLabelPaint.getFontSpacing()*2;
			
		if (levelId > 3 || canSave) {
			drawIcon(canvas, iconDistance, left, y);
			// The star counts are thresholds: two or more earns the second star and three earns
			// the third; the first is always filled.
			if (frameCount >= 2) {
				drawIcon(canvas, iconDistance, left + w, y);
			} else {
				drawIcon(canvas, starEmpty, left + w, y);				
			}
			drawLabel(menuIndex + "s", canvas, 427.0f, y - h/2 - outlinePaint.getFontSpacing() / 2, outlinePaint);
			if (frameCount >= 3) {
				drawIcon(canvas, iconDistance, left + 2*w, y);
			} else {
				drawIcon(canvas, starEmpty, left + 2*w, y);					
			}
			drawLabel(buttonIndex + "s", canvas, 427.0f + w, y - h/2 - outlinePaint.getFontSpacing() / 2, outlinePaint);
		}
		
		drawScaledRect(canvas, left + w/2.0f, 477.0f, left + 2.5f*w, y - 7, barPaint);		
			
		drawLabel("Level Complete", canvas, 427.0f, y + ballLabelPaint.getFontSpacing() + 3, ballLabelPaint);
		drawLabel(seconds + " seconds", canvas, 427.0f, y + 3, ballLabelPaint);
		
		drawIcon(canvas, buttonBack, 30, 336);
		drawIcon(canvas, rightArrow, 731, 336);
		
		// Online best-score tables are shown only for levels above 3, when online, and never in
		// save mode; the star targets above are drawn in every one of those cases.
		if (levelId <= 3 || !online || canSave) return;
		Paint outlinePaint2 = (animate) ? bestTextPaint : bestTextPaintAlt;
		outlinePaint2.setTextAlign(Paint.Align.valueOf("LEFT"));
		float textSpacing = outlinePaint2.getFontSpacing();
		int top = 215;
		int curY = top;
		drawLabel("Local Best:", canvas, 30, curY, outlinePaint2);
		// The local table stops at the first missing label, so any rows after a gap are not drawn.
		if (labels==null) return;
		for (int i=0; i<3; ++i) {
			curY -= textSpacing;
			if (labels[i]==null) return;
			drawLabel(labels[i], canvas, 30, curY, outlinePaint2);
		}
		outlinePaint2.setTextAlign(Paint.Align.valueOf("RIGHT"));
		curY = top;
		for (int i=0; i<3; ++i) {
			curY -= textSpacing;
			// The value 99999 marks an empty slot and is skipped; stored scores are hundredths of
			// a second, so 1234 shows as 12.34.
			if (scores[i]!=99999) {
				drawLabel(Float.toString(scores[i]/100f), canvas, 200, curY, outlinePaint2);
			}
		}
		
		if (!hasRecord) return;
		
		curY -= textSpacing;
		outlinePaint2.setTextAlign(Paint.Align.valueOf("LEFT"));
		// The player's best is taken from the top local score only while the cache is zero, so a
		// later lower score does not replace it during this panel.
		if (bestScoreCache==0) bestScoreCache = scores[0];
		drawLabel(playerName + " " + (bestScoreCache / 100f), canvas, 30, curY, outlinePaint2);
		
		// Cycle through the score tables over time, skipping the missing ones
		bounce += frameDelta;
		int index;
		if (bounce < 5.0f) {
			index = 0;
			// A table named "null" (any case) is skipped by moving the timer to the next slot; an
			// empty table 1 or 2 restarts the cycle at table 0.
			if (answers[0].equalsIgnoreCase("null")) {
				bounce = 5.0f;
				index = 1;
			}
		} else {
			if (bounce < 10.0f) {
				index = 1;
				if (answers[1].equalsIgnoreCase("null")) {
					index = 0;
					bounce = 0;
				}
			} else {
				if (bounce < 15.0f) {
					index = 2;
					if (answers[2].equalsIgnoreCase("null")) {
						index = 0;
						bounce = 0;
					}
				} else {
					index = 0;
					bounce = 0;					
				}
			}
		}
		outlinePaint2.setTextAlign(Paint.Align.valueOf("LEFT"));
		drawLabel(answers[index], canvas, 310, top, outlinePaint2);
		
		curY = top;
		// The first four entries of a table go in the middle column; any entries from index 4
		// onward go in the right column, level with them.
		for (int i=0; i<4; ++i) {
			curY -= textSpacing;
			drawLabel(gridLabels[index][i], canvas, 310, curY, outlinePaint2);
		}
		
		outlinePaint2.setTextAlign(Paint.Align.valueOf("RIGHT"));
		curY = top;
		for (int i=0; i<4; ++i) {
			curY -= textSpacing;
			if (gridValues[index][i]!=99999) {
				drawLabel(Float.toString(gridValues[index][i]/100f), canvas, 480, curY, outlinePaint2);				
			}
		}
		
		outlinePaint2.setTextAlign(Paint.Align.valueOf("LEFT"));
		curY = top;
		for (int i=4; i<gridLabels[index].length; ++i) {
			curY -= textSpacing;
			drawLabel(gridLabels[index][i], canvas, 550, curY, outlinePaint2);
		}
		
		outlinePaint2.setTextAlign(Paint.Align.valueOf("RIGHT"));
		curY = top;
		for (int i=4; i<gridLabels[index].length; ++i) {
			curY -= textSpacing;
			if (gridValues[index][i]!=99999) {
				drawLabel(Float.toString(gridValues[index][i]/100f), canvas, 720, curY, outlinePaint2);
			}
		}		
		
	}
	
	/**
	 * Converts from bottom-up layout units to canvas pixels: x and y are scaled by objectScale and
	 * y is flipped against screenHeight.
	 */
	final void drawScaledRect(Canvas canvas, float left, float top, float right, float bottom, Paint paint) {
		canvas.drawRect(left*objectScale, screenHeight - top*objectScale, right*objectScale, screenHeight - bottom*objectScale, paint);
	}
	
	/**
	 * Only the top edge is flipped, not scaled, so the drawable hangs down from screenHeight - top
	 * at its intrinsic size.
	 */
	private void drawDrawable(Canvas canvas, Drawable drawable, float left, float top) {
		float top2 = screenHeight - top;
		drawable.setBounds(Math.round(left), Math.round(top2), Math.round(left + drawable.getIntrinsicWidth()), Math.round(top2 + drawable.getIntrinsicHeight()));
		drawable.draw(canvas);
	}
	
	// Loads a level from an asset file: each record is a tag line followed by its values, one per line.
	private void loadLevelFile(String fName, int level) {
		phase = 1;
		resumeGame();
		levelId = level;
    	resetLevel();
    	try {
			AssetManager mgr = activity.getAssets();
			InputStream inputStream;
			try {
				inputStream = mgr.open(fName);
			} catch (IOException e) {
				Log.e("tag",e.getMessage());
				return;
			}
			String command;  
    		int vertexCount = 0;    		
    		Wall currentWall = null;
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream),2048);
			// In save mode the file begins with two header lines that are not records and are
			// skipped.
			if (canSave) {
				r.readLine();
				r.readLine();
			}
    		while (true) {
    			command = r.readLine();
    			if (command==null) break;
    			// A wall collects "v" records until any other non-blank tag arrives; that tag
    			// closes the shape before it is handled.
    			if (currentWall!=null && !command.equals("v") && !command.equals("")) {
    				currentWall.finishShape();
    				currentWall = null;
    			}
    			if (command.equals("w")) {
    				// Each tag claims a free slot in its fixed pool through findFree; the pool
    				// sizes bound how many objects a level can hold.
    				currentWall = walls[findFree(walls)];
    				command = r.readLine();    				
    				// A line missing at end of file leaves the field at its previous value; a
    				// non-numeric line throws NumberFormatException, which this loop does not
    				// catch.
    				if (command != null) currentWall.mode = Integer.parseInt(command);
    				command = r.readLine();    				
    				if (command != null) currentWall.subMode = Integer.parseInt(command);
    				currentWall.updateDragFactor();
    				vertexCount = 0;
    			} else if (command.equals("v")) {
    				float posX = 0;
					command = r.readLine();    				
					if (command != null) posX = Float.parseFloat(command);
					float posY = 0;
					command = r.readLine();    				
					if (command != null) posY = Float.parseFloat(command);
					// The first vertex after a "w" is flagged so the wall starts a new outline; a
					// "v" with no open wall fails on the null currentWall.
					currentWall.addPoint(posX,posY,vertexCount==0);
					vertexCount++;
    			} else if (command.equals("c")) {
    				Wall w = walls[findFree(walls)];
    				command = r.readLine();    				
    				if (command != null) w.mode = Integer.parseInt(command);
    				command = r.readLine();    				
    				if (command != null) w.subMode = Integer.parseInt(command);
					float posX = 0;
					command = r.readLine();    				
					if (command != null) posX = Float.parseFloat(command);
					float posY = 0;
					command = r.readLine();    				
					if (command != null) posY = Float.parseFloat(command);
					float radius = 0;
					command = r.readLine();    				
					if (command != null) radius = Float.parseFloat(command);
					w.setCircle(posX, posY, radius);
    				currentWall = null;
    			} else if (command.equals("p")) {
    				float posX = 0;
					command = r.readLine();    				
					if (command != null) posX = Float.parseFloat(command);
					float posY = 0;
					command = r.readLine();    				
					if (command != null) posY = Float.parseFloat(command);
    				addLevelPoint(posX, posY);
    			} else if (command.equals("g")) {
    				Ball2 b = hinges[findFree(hinges)];
    				command = r.readLine();    				
    				if (command != null) b.posX = Float.parseFloat(command);
    				command = r.readLine();    				
    				if (command != null) b.posY = Float.parseFloat(command);
    				command = r.readLine();    				
    				if (command != null) b.angle = Float.parseFloat(command);
    			} else if (command.equals("a")) {
    				Sprite b = balls2[findFree(balls2)];
    				command = r.readLine();    				
    				if (command != null) b.posX = Float.parseFloat(command);
    				command = r.readLine();    				
    				if (command != null) b.posY = Float.parseFloat(command);
    				command = r.readLine();    				
    				if (command != null) b.angle = Float.parseFloat(command);
    			} else if (command.equals("ga")) {
    				Cannon b = bgTiles[findFree(bgTiles)];
    				float posX = 0;
					command = r.readLine();    				
					if (command != null) posX = Float.parseFloat(command);
					float posY = 0;
					command = r.readLine();    				
					if (command != null) posY = Float.parseFloat(command);
					float power = 0;
					command = r.readLine();    				
					if (command != null) power = Float.parseFloat(command);
    				b.containsPoint(posX, posY);
    				b.power = power;
    			} else if (command.equals("gd")) {
    				Cannon b = effectsB[findFree(effectsB)];
    				float posX = 0;
					command = r.readLine();    				
					if (command != null) posX = Float.parseFloat(command);
					float posY = 0;
					command = r.readLine();    				
					if (command != null) posY = Float.parseFloat(command);
					float power = 0;
					command = r.readLine();    				
					if (command != null) power = Float.parseFloat(command);
    				b.containsPoint(posX, posY);
    				b.power = power;
    			} else if (command.equals("gr")) {
    				float posX = 0;
					command = r.readLine();    				
					if (command != null) posX = Float.parseFloat(command);
					float posY = 0;
					command = r.readLine();    				
					if (command != null) posY = Float.parseFloat(command);
					startGrab(posX, posY);
    			} else if (command.equals("f")) {
    				Rope b = balls3[findFree(balls3)];
    				float posX = 0;
					command = r.readLine();    				
					if (command != null) posX = Float.parseFloat(command);
					float posY = 0;
					command = r.readLine();    				
					if (command != null) posY = Float.parseFloat(command);
					float angle = 0;
					command = r.readLine();    				
					if (command != null) angle = Float.parseFloat(command);
					float length = 0;
					command = r.readLine();    				
					if (command != null) length = Float.parseFloat(command);
					float radius = 0;
					command = r.readLine();    				
					if (command != null) radius = Float.parseFloat(command);
    				// The rope end is found from polar values: angle in radians and length from
    				// the start, e.g. start (100,50), angle 0, length 30 gives (130,50).
    				b.setLine(posX, posY, 
    						posX + FloatMath.cos(angle)*length, 
    						posY + FloatMath.sin(angle)*length, 
    						radius, false);
    			} else if (command.equals("e")) {
    				command = r.readLine();    				
    				if (command != null) backgroundIndex = Integer.parseInt(command);
    				command = r.readLine();    				
    				if (command != null) levelCode = new String(command);
    				command = r.readLine();    				
    				// The same field is read twice from two lines, so the second, float value is
    				// the one kept.
    				if (command != null) boundLeft = (float)(Integer.parseInt(command));
    				command = r.readLine();    				
    				if (command != null) boundLeft = Float.parseFloat(command);
    				command = r.readLine();    				
    				if (command != null) boundRight = Float.parseFloat(command);
    				command = r.readLine();    				
    				if (command != null) boundTop = Float.parseFloat(command);
    				command = r.readLine();    				
    				if (command != null) bottomWall = Float.parseFloat(command);
    				command = r.readLine();    				
    				if (command != null) attempts = Integer.parseInt(command);
    				command = r.readLine();    				
    				if (command != null) coinCount = Integer.parseInt(command);
    				command = r.readLine();    				
    				if (command != null) bottomEdgeIndex = Integer.parseInt(command);
    				command = r.readLine();    				
    				if (command != null) bottomCount = Integer.parseInt(command);
    				// The outer view limits sit 15 units outside the level bounds on every side.
    				viewTop = bottomWall + 15.0f;
    				rotationStart = boundLeft - 15.0f;
    				rotationEnd = boundRight + 15.0f;
    				viewBottom = boundTop - 15.0f;
    				authorName = "New level";
    				comment = "";
    				creator = "Hint text goes here";
    				hintLine4 = "";
    				command = r.readLine();    				
    				if (command != null) authorName = new String(command);
    				command = r.readLine();    				
    				if (command != null) creator = new String(command);
    				command = r.readLine();    				
    				if (command != null) comment = new String(command);
    				command = r.readLine();    				
    				if (command != null) hintLine4 = new String(command);
    				// Defaults of 20 and 10 seconds are used for the star times when those lines
    				// are absent or blank.
    				menuIndex = 20;
    				buttonIndex = 10;
    				command = r.readLine();    				
    				if (command != null && command.length()>0) menuIndex = Integer.parseInt(command);
    				command = r.readLine();    				
    				if (command != null && command.length()>0) buttonIndex = Integer.parseInt(command);
    				command = r.readLine();    				
    				if (command != null) leftEdgeColor = Integer.parseInt(command);
    				command = r.readLine();    				
    				if (command != null) jumpCount = Integer.parseInt(command);
    				command = r.readLine();    				
    				if (command != null) bottomEdgeColor = Integer.parseInt(command);
    				command = r.readLine();    				
    				if (command != null) bottomType = Integer.parseInt(command);
    				command = r.readLine();    				
    				if (command != null) authorName2 = new String(command);
    			}
    		}
    		// A wall still open when the file ends is closed here so its last shape is not lost.
    		if (currentWall!=null) {
				currentWall.finishShape();
				Log.w("", "finished adding at end.");
			}
		} catch (IOException e) {
		}  
		initBackground();
		if (ballVisible) {
			startGrab(touchX, touchY);
		}
		if (!backgroundReady) {
			// Polygons with fewer than three points cannot be used
			for (Wall w : walls) {
				// Walls with fewer than three points are turned off so they never reach the
				// physics.
				if (w.running && !w.isCircle && w.xs.length < 3) {
					w.running = false;
				}
			}
			spawnLevelParticles();
			// Whether the goal starts reached depends only on whether any "g" objects are active
			// after loading.
			if (countActive(hinges) == 0) {
				goalReached = false;		
			} else {
				goalReached = true;
			}
			phase = 1;
			resumeGame();
		}
	}
	
	/**
	 * Scales v to unit length; a zero vector is left unchanged to avoid dividing by zero.
	 */
	static final void normalize(ViewPoint v) {
		if (length2(v)!=0.0f) scaleVector(v, 1.0f/length2(v)); 
	}
    
}
