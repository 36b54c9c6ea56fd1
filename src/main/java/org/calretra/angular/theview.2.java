package org.calretra.angular;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Random;

class theview extends SurfaceView implements SurfaceHolder.Callback {
	float elevation;
	float spawnTimeLimit;
	boolean grappleHeld;
	boolean dragging;
	boolean velocityChanged;
	int initialInput;
	float lastX;
	float lastY;
	float messageY1;
	float messageY2;
	Wall selectedWall;
	Sprite selectedBall;
	boolean dragging2;
	Sprite[] ballsCopy;
	double elapsedSeconds;
	float dragCoeff;
	float dragDistance;
	float lastG;
	boolean hintShown;
	boolean levelEdited;
	int airstreamStrength;
	int gravControlStrength;
	int boundaryIndex;
	Rope[] balls3;
	Wall[] walls;
	int[] scores;
	String[] labels; // names for the best scores
	int[][] gridValues;
	String[][] gridLabels; // i.e. lists of best scores
	boolean hasRecord;
	float bitmapScale;
	int levelId;
	long lastFrameTime;
	int buttonSound;
	volatile angular activity;
	int state;
	float cameraZoom;
	boolean canSave;
	boolean displayOnline;
	int viewWidth = 480;
	float zoom = 1.0f;
	float zoom2 = zoom;
	float offsetX = 0.0f;
	float offsetY = 0.0f;
	float viewWidth2 = 480.0f;
	int phase = 0;
	boolean soundOn = true;
	boolean debugMode = false;
	boolean finishOnExit = false;
	float gravity = -200;
	int tool = 0;
	int actionTarget = 0;
	int activeTool = 1; // e.g. gravity beam zero G or negative G.
	String hintMessage = "";
	float boundLeft = 0.0f, boundRight = 1000.0f, boundTop = 0.0f, bottomWall = 1000.0f;
	// what gets generated on each edge
	int attempts = 0, coinCount = 0, bottomEdgeIndex = 0, bottomCount = 0;
	int leftEdgeColor = 0, jumpCount = 0, bottomEdgeColor = 0, bottomType = 0;
	int screenHeight = 1; // used for inverting y axis on image drawing
	boolean hasMenu = false;
	SurfaceHolder holder = getHolder();
	volatile Handler handler;
	private RenderThread gameThread;
	Drawable[][] animationFrames;
	int[] spriteWidths;
	int[] spriteHeights;

	/**
	 * Uses a fixed seed of 7, so a level gets the same decoration layout every time it is built.
	 * Does nothing when soundOn is false.
	 */
	private void spawnLevelParticles() {
		if (!soundOn) { return; }
		Random generator = new Random(7);
		int timedWallCount = 0;
		for (Wall wall : walls) {
			if (wall.running) {
				// Duplicate vertices are removed first, so the edges walked below have nonzero
				// length before any position is divided by it.
				if (canSave) { wall.removeDuplicateVertices(); }
				boolean isFlat = (wall.mode == 0 && wall.subMode == 0);
				boolean isCeiling = (wall.mode == 0 && wall.subMode == 1);
				boolean isSlanted = (wall.mode == 1 && wall.subMode == 0);
				boolean isTimed = (wall.mode == 2 && wall.subMode == 0);
				if (isTimed) { timedWallCount++; }
				if (isFlat || isSlanted) {
					// Flat walls get about one particle per 400 units of edge and slanted walls
					// one per 700; the start point is a random fraction of one spacing.
					float spacing = 400; // aim to spawn one particle per X length
					if (wall.mode == 1) { spacing = 700; }
					if (!wall.isCircle) {
						float distance = spacing * generator.nextFloat();
						for (int i = 0; i < wall.xs.length; i++) {
							int next = i + 1;
							// The last vertex joins back to the first, so the outline is walked as
							// a closed polygon.
							if (next >= wall.xs.length) { next = 0; }
							float length = distance(wall.xs[i], wall.ys[i], wall.xs[next], wall.ys[next]);
							int loops = 0;
							// At most 10 particles per edge, however long the edge is.
							while (distance < length && loops < 10) {
								// place a particle along the edge.
								loops++;
								int hue = wall.mode;
								int saturation = wall.subMode;
								Sprite pt = obtainParticle(generator, hue);
								pt.posX = wall.xs[i] + (distance / length) * (wall.xs[next] - wall.xs[i]);
								pt.posY = wall.ys[i] + (distance / length) * (wall.ys[next] - wall.ys[i]);
								aimAt(pt, wall.xs[next], wall.ys[next]);
								keepInBounds(pt, wall);
								distance += generator.nextFloat() * spacing;
							}
							// The leftover distance carries over to the next edge, so spacing
							// stays even across corners instead of restarting at each vertex.
							distance -= length;
						}
					} else { // it is a circle.
						// Spacing is turned into an angle step, spacing / radius. With radius 200
						// and spacing 400 each step is up to 2 radians, so only a few particles
						// fit round the circle.
						float arc = generator.nextFloat() * spacing / wall.radius;
						int loops = 0;
						while (arc < 2 * Math.PI && loops < 10) {
							loops++;
							int hue = wall.mode;
							int saturation = wall.subMode;
							Sprite pt = obtainParticle(generator, hue);
							pt.posX = wall.radius * FloatMath.cos(arc) + wall.centerX;
							pt.posY = wall.radius * FloatMath.sin(arc) + wall.centerY;
							// The angle is a quarter turn behind the position angle, so the
							// particle lies along the rim.
							pt.angle = arc - 3.1415927f / 2;
							keepInBounds(pt, wall);
							arc += generator.nextFloat() * spacing / wall.radius;
						}
					}
				}
				if (isFlat || isCeiling) {
					float width = wall.bounds.right - wall.bounds.left;
					float height = wall.bounds.top - wall.bounds.bottom;
					// One interior particle per 400x400 area, with the random fraction rounding
					// the count up or down. A wall 800 wide and 600 high gives 3 plus a random
					// fraction, so 3 or 4 particles.
					int loops = (int) (width * height / (400 * 400) + generator.nextFloat());
					// Capped at half the pool, so interior fill cannot take every free sprite.
					if (loops > ballsCopy.length / 2) { loops = ballsCopy.length / 2; }
					for (int i = 0; i < loops; i++) {
						int hue = wall.mode;
						int saturation = wall.subMode;
						Sprite pt = ballsCopy[findFreeSprite(ballsCopy)];
						if (hue == 0 && saturation == 0) {
							pt.kind = 26;
							pt.angle = (float) (Math.random() * Math.PI * 2);
						} else {
							pt.kind = 27;
							pt.angle = 3.1415927f / 2 * (int) (Math.random() * 2);
						}
						pt.posX = wall.bounds.left + generator.nextFloat() * width;
						pt.posY = wall.bounds.bottom + generator.nextFloat() * height;
						// Points from the bounding box that fall outside the shape are turned off
						// rather than moved.
						if (!wall.containsCenterPoint(pt.posX, pt.posY)) { pt.running = false; }
						else { keepInBounds(pt, wall); }
						// Also turns off points within 12 units of the rim.
						if (distanceSquaredTo(pt, wall.centerX, wall.centerY) > (wall.radius - 12) * (wall.radius - 12)) {
							pt.running = false;
						}
					}
				}
			}
		} // end for-each wall
		// With no timed walls the limit never runs out; otherwise it allows 1000 per timed wall,
		// so two walls give 2000.
		if (timedWallCount == 0) { elevation = Float.MAX_VALUE; }
		else { elevation = timedWallCount * 1000; }
		spawnTimeLimit = elevation;
		// Runs once for each level boundary: left, right, top, bottom. Each is inset 15 units at
		// both ends, so its usable length is the span minus 30.
		for (int i = 0; i < 4; i++) {
			float length, xinc, yinc, offset, x, y;
			int hue, saturation;
			if (i == 0) { // left edge
				hue = attempts;
				saturation = leftEdgeColor;
				x = boundLeft;
				y = boundTop + 15;
				length = bottomWall - boundTop - 30;
				xinc = 0.0f; yinc = 1;
				offset = -3.1415927f / 2;
			} else if (i == 1) { // right
				hue = coinCount;
				saturation = jumpCount;
				x = boundRight;
				y = boundTop + 15;
				length = bottomWall - boundTop - 30;
				xinc = 0.0f; yinc = 1;
				offset = 3.1415927f / 2;
			} else if (i == 2) { // top
				hue =  bottomEdgeIndex;
				saturation = bottomEdgeColor;
				x = boundLeft + 15;
				y = boundTop;
				length = boundRight - boundLeft - 30;
				xinc = 1; yinc = 0.0f;
				offset = 0;
			} else {
				hue = bottomCount;
				saturation = bottomType;
				x = boundLeft + 15;
				y = bottomWall;
				length = boundRight - boundLeft - 30;
				xinc = 1; yinc = 0.0f;
				offset = 3.1415927f;
			}
			// The bottom edge never counts as flat, so it only gets particles when slanted, at the
			// 700 spacing.
			boolean isFlat = (hue == 0 && saturation == 0 && i != 3);
			boolean isSlanted = (hue == 1 && saturation == 0);
			float spacing = 400; // aim to spawn a particle per X length
			if (!isFlat) { spacing = 700; }
			if (isFlat || isSlanted) {
				// The start point is up to two spacings in, and each boundary is capped at 15
				// particles.
				float distance = spacing * 2 * generator.nextFloat();
				int loops = 0;
				while (distance < length && loops < 15) {
					// place a particle along the edge.
					loops++;
					Sprite pt = obtainParticle(generator, hue);
					pt.posX = x + distance * xinc;
					pt.posY = y + distance * yinc;
					pt.angle = offset;
					// Particles that land inside any running wall are hidden, so boundary
					// decoration never shows over solid walls.
					for (Wall wall : walls) {
						if (wall.running && wall.containsCenterPoint(pt.posX, pt.posY)) {
							pt.running = false;
						}
					}
					distance += generator.nextFloat() * spacing;
				}
			}
		}
	}

	private void dimLevel() {
		playSound(buttonSound, 0.3f);
	}
	
	/**
	 * Checked and changed under the holder lock, so the render thread never sees a half-applied
	 * resume.
	 */
	private void resumeGame() {
		synchronized (holder) {
			if (state == 4) {
				setState(2);
			}
		}
	}
	
	/**
	 * While playing, phase 1 is cleared on the first call, and only a later call pauses. While
	 * paused, it resumes.
	 */
	private void updateState() {
		if (state == 2) {
			if (phase == 1) { phase = 0; }
			else { beginPause(); }
		} else if (state == 4) {
			phase = 0;
			resumeGame();
			// cancel pause-game phase
		}
		if (state == 5) { postUpdate(); }
	}
	
	/**
	 * Either leaves the state directly or asks the UI handler, with code 10, to do it on its own
	 * thread.
	 */
	private void postUpdate() {
		if (dragging2) { leaveState(); }
		else {
			Message m = handler.obtainMessage();
			m.arg1 = 10;
			handler.sendMessage(m);
		}
	}

	private void beginPause() {
		if (state == 2) {
			synchronized (holder) {
				// Pushing the frame time 100 ms ahead keeps the first frame after pausing from
				// jumping forward.
				lastFrameTime = System.currentTimeMillis() + 100; // slightly delay next frame to avoid catch-up
				if (!debugMode) { zoom2 = zoom; }
			}
			setState(4);
		}
	}

	/**
	 * Code 1 asks the UI handler for the game-over screen; requestMainMenu uses code 0.
	 */
	private void requestGameOver() {
		Message m = handler.obtainMessage();
		m.arg1 = 1;
		handler.sendMessage(m);
	}
	
	final void requestMainMenu() {
		Message m = handler.obtainMessage();
		m.arg1 = 0;
		handler.sendMessage(m);
	}
	
	/**
	 * A Java thread cannot be started twice, so a finished one is replaced with a new
	 * RenderThread. hasMenu is set before start so the loop sees it from its first pass.
	 */
	private void startGameThread() {
		if (gameThread.getState() == Thread.State.NEW) {
			hasMenu = true;
			gameThread.start();
		} else if (gameThread.getState() == Thread.State.TERMINATED) {
			gameThread = new RenderThread(this);
			hasMenu = true;
			gameThread.start();
		} else { hasMenu = true; }
	}
	
	/**
	 * Clearing hasMenu tells the render loop to end. The join is retried after an interrupt, so
	 * this only returns once the thread has stopped.
	 */
	private void stopGameThread() {
		hasMenu = false;
		boolean retry = true;
		while (retry) {
			try {
				gameThread.join();
				retry = false;
			} catch (InterruptedException e) { }
		}
	}
	
	static final float distance(float x1, float y1, float x2, float y2) {
		return FloatMath.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
	}
	
	private static float angleBetween(Sprite s1, Sprite h2) {
		return (float) Math.atan2(h2.posY - s1.posY, h2.posX - s1.posX);
	}
	
	static final float length2(ViewPoint s) {
		return FloatMath.sqrt(s.posX * s.posX + s.posY * s.posY);
	}

	/**
	 * Returns the pool index so the caller can set the rest of the sprite.
	 */
	private static int addParticle(Sprite[] particles, float x, float y) {
		int free = findFreeSprite(particles);
		particles[free].posX = x;
		particles[free].posY = y;
		return free;
	}

	/**
	 * Returns the text for button i in group groupNum. When arrayBack is true the press is also
	 * applied, so the same call both labels and handles the button.
	 */
	private String getButtonLabel(int i, int groupNum, boolean arrayBack) {
		if ((tool == 0x10 && !levelEdited) || actionTarget == 1) { // rope stuff
			if (groupNum == 1) {
				switch (i) {
				case 1: return "Speed: " + airstreamStrength;
				default: return "";
				}
			} else if (groupNum == 2) {
				switch (i) {
				case 1:
					// Rope speed moves in steps of 100 and is held between 100 and 1500. It is
					// written to the selected rope only while that rope is being edited
					// (actionTarget 1).
					if (arrayBack) { airstreamStrength += 100;
					if (airstreamStrength > 1500) { airstreamStrength = 1500; }
					if (actionTarget == 1) { ((Rope) selectedBall).stiffness = airstreamStrength; }
					}
					return "+100";
				case 2:
					if (arrayBack) { airstreamStrength -= 100;
					if (airstreamStrength < 100) { airstreamStrength = 100; }
					if (actionTarget == 1) { ((Rope) selectedBall).stiffness = airstreamStrength; }
					}
					return "-100";
				default: return "";
				}
			}
		} else if (tool == 0x1C && !levelEdited) { // gravity zone settings
			if (groupNum == 1) {
				switch (i) {
				case 1: return "Type: ";
				case 2: return "Time = " + gravControlStrength;
				case 3: return "seconds";
				default: return "";
				}
			} else if (groupNum == 2) {
				switch (i) {
				case 1:
					// Cycles between 1 (Zero G) and 2 (Negative G).
					if (arrayBack) { activeTool++;
					if (activeTool > 2) { activeTool = 1; }
					}
					return activeTool == 1 ? "Zero G" : "Negative G";
				case 2:
					if (arrayBack) { gravControlStrength++;
					}
					return "+1";
				case 3:
					if (arrayBack) { gravControlStrength--;
					// A decrement that reaches zero or below is reset to 1, so the time stays
					// positive.
					if (gravControlStrength <= 0) { gravControlStrength = 1; }
					}
					return "-1";
				default: return "";
				}
			} else if (groupNum == 3) {
				switch (i) {
				case 1: return "";
				case 2:
					if (arrayBack) { 
					gravControlStrength += 10;
					}
					return "+10";
				case 3:
					if (arrayBack) {
					gravControlStrength -= 10;
					if (gravControlStrength <= 0) { gravControlStrength = 1; }
					}
					return "-10";
				default: return "";
				}
			}
		} else if (tool == 0x12 && actionTarget == 13) {
			if (i == 1) {
				switch (groupNum) {
				case 0:
					if (arrayBack && !selectedWall.isCircle) {
						deleteVertex();
					}
					return selectedWall.isCircle ? "" : "Delete vertex";
				case 1:
					if (arrayBack && !selectedWall.isCircle) {
						hintMessage = "Touch to place a new vertex";
						actionTarget = 14;
					}
					return selectedWall.isCircle ? "" : "Add new vertex";
				case 2:
					if (arrayBack) {
						actionTarget = 12;
						if (selectedWall.isCircle) { hintMessage = "Touch center to move; touch outside to change radius."; }
						else { hintMessage = "Touch a vertex"; }
					}
					return selectedWall.isCircle ? "Change selection" : "Change vertex";
				case 3:
					if (selectedWall.isCircle) { return ""; }
					if (arrayBack) { alignWall(true); }
					return "U/D align";
				default: return "";
				}
			} else if (i == 2) {
				switch (groupNum) {
				case 3:
					if (selectedWall.isCircle) { return ""; }
					if (arrayBack) { alignWall(false); }
					return "L/R align";
				default: return "";
				}
			}
		} else if (tool == 0x1a) { // move and scale stuff
			if (i == 1) {
				switch (groupNum) {
				case 2:
					// selectedBall equal to selectedWall means a wall is selected. Otherwise only
					// the Rope class, compared against balls3[0], offers a speed setting.
					if (selectedBall != selectedWall) {
						if (selectedBall.getClass() == balls3[0].getClass()) {
							if (arrayBack) {
								actionTarget = 1;
								airstreamStrength = (int) ((Rope) selectedBall).stiffness;
							}
							return "Change speed";
						}
						return "";
					}
					// Circles have no vertices to mirror, so their flip buttons stay blank.
					if (selectedWall.isCircle) { return ""; }
					if (arrayBack) { flipWall(true); }
					return "Flip up/down";
				case 3:
					if (selectedBall != selectedWall) { return ""; }
					if (selectedWall.isCircle) { return ""; }
					if (arrayBack) { flipWall(false); }
					return "Flip L/R";
				default: return "";
				}
			} else if (i == 2) {
				switch (groupNum) {
				case 2:
					if (selectedBall == selectedWall && selectedWall.isCircle) { return ""; }
					if (arrayBack) {
						actionTarget = 2;
						hintMessage = "Swipe up/down to rotate";
					}
					return "Rotate";
				case 3:
					if (selectedBall == selectedWall) {
						if (arrayBack) {
							actionTarget = 3;
							hintMessage = "Swipe up/down to scale";
						}
						return "Scale";
					}
					return "";
				default: return "";
				}
			} else if (i == 3) {
				switch (groupNum) {
				case 3:
					if (arrayBack) {
						actionTarget = 4;
						hintMessage = "Swipe to move";
					}
					return "Move";
				default: return "";
				}
			} // end move stuff
		}  // end tool 26
		
		else if (tool == 6 || tool == 7) { // push walls to background
			if (i == 1) {
				switch (groupNum) {
				case 2:
					if (arrayBack) { tool = 6; hintMessage = "Select wall to push to background"; }
					return tool == 6 ? "Pushing" : "Push";
				case 3:
					if (arrayBack) { tool = 7; hintMessage = "Select wall to pull to foreground"; }
					return tool == 7 ? "Pulling" : "Pull";
				default:
					return "";
				}
			}
		}
		
		else if (tool == 1) { // main edit menu
			if (i == 1) {
				switch (groupNum) {
				case 2:
					if (arrayBack) {
						tool = 1; // player placement tool
						hintMessage = "Touch to place player";
					}
					return tool == 1 ? "Placing player" : "Place player";
				case 3:
					if (arrayBack) { tool = 3; // becomes grapple placement tool
						hintMessage = "Set grapple, or touch empty space to remove.";
					}
					return tool == 3 ? "Placing grapple" : "Place grapple";
				default:
					return "";
				} // end edit menu
			}
		}
		
		else if (tool == 2) {
			if (i == 1) {
				switch (groupNum) {
				case 2:
					if (arrayBack) {
						boundaryIndex = 3;
						hintMessage = "Touch to place level's top boundary";
					}
					return "^ Top";
				case 3:
					if (arrayBack) {
						boundaryIndex = 2;
						hintMessage = "Touch to place level's right boundary";
					}
					return "Right >";
				default: return "";
				}
			} else if (i == 2) {
				switch (groupNum) {
				case 2: // left
					if (arrayBack) {
						boundaryIndex = 1;
						hintMessage = "Touch to place level's left boundary";
					}
					return "< Left";
				case 3: // bottom
					if (arrayBack) {
						boundaryIndex = 4;
						hintMessage = "Touch to place level's bottom boundary";
					}
					return "Bottom v";
				default:
					return "";
				}
			}
		}
			
		return "";
		}

	/**
	 * Picks the look by weighted chance. For hue 0: 30% kind 21, 20% kind 22, 50% kind 20. For
	 * other hues, about a third each of 23, 24 and 25.
	 */
	private Sprite obtainParticle(Random generator, int hue) {
		// obtain new particle
		Sprite pt = ballsCopy[findFreeSprite(ballsCopy)];
		
		// assign correct appearance
		float random = generator.nextFloat();
		if (hue == 0) {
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
	 * s is the point and e to d is the segment. The result goes in ezvec as the vector from the
	 * point to the nearest point of the segment.
	 */
	static final void closestPointOnSegment(float sx, float sy,
			float ex, float ey, float dx, float dy, ViewPoint ezvec) {
		// returns a vector from the collision point, with length reflecting depth inside, and
		// direction pointing towards closest point of segment.

		float dist;
		dist = distance(ex, ey, dx, dy);
		// Avoids dividing by zero when the segment has no length.
		if (dist == 0f) {
			// seg is a point. just use it
			ezvec.posX = dx - sx; 
			ezvec.posY = dy - sy;
		} else {
			// project sx, sy onto segment, clipping at the ends
			float endx = (dx - ex) / dist, endy = (dy - ey) / dist; // lengths set to 1
			float projection = (sx - ex) * endx + (sy - ey) * endy; // actual meaning is distance along segment from start
			// The projection is clamped to the segment, so a point past either end measures to
			// that endpoint.
			if (projection > dist) { // closest point is the end.
				ezvec.posX = dx - sx;
				ezvec.posY = dy - sy;
			} else if (projection < 0) { // closest point is the start
				ezvec.posX = ex - sx;
				ezvec.posY = ey - sy;
			} else { // closest point is somewhere in between. calculate vector to it.
				sx -= ex; sy -= ey;
				ezvec.posX = -(sx - projection * endx);  ezvec.posY = -(sy - projection * endy);
			}
		}
	}

	private void drawParticles(float tempScale, Canvas globe, Sprite[] particles) {
		for (Sprite s : particles) {
			if (s.running) {
				int bmWidth = Math.round(spriteWidths[s.kind] * zoom2 * tempScale);
				int bmHeight = Math.round(spriteHeights[s.kind] * zoom2 * tempScale);
				float y = screenY(s.posY);
				float x = screenX(s.posX);
				if (s.anchored) {
						bmWidth = Math.round(s.length * zoom2 * tempScale);
						bmHeight = Math.round(s.width * zoom2 * tempScale);
				}
				// save and restore are called under the same condition, so the canvas stack stays
				// balanced.
				if (s.visible || s.active) { globe.save(); }
				if (s.visible) {
					float angle = (float) (-1.0f * s.angle * 180 / Math.PI);
					if (s.active && Math.abs(s.angle) > Math.PI / 2) { // straighten particles sometimes
						// Screen y runs downward, so world y is flipped through screenHeight
						// before any rotation or mirroring.
						globe.scale(1, -1, x, screenHeight - y);
						angle *= -1;
					}
					globe.rotate(angle, x, screenHeight - y);
				}
				else if (s.active && s.shiftX < 0) { globe.scale(-1, 1, x, screenHeight - y); }
				y = screenHeight - (int) (y + s.speed * bitmapScale * zoom2 + bmHeight/2);
				x = (int) (x - bmWidth / 2 + s.velX * bitmapScale * zoom2);
				animationFrames[s.kind][s.frame].setBounds((int) x, (int) y, (int) (x + bmWidth),
						(int) (y + bmHeight));
				animationFrames[s.kind][s.frame].draw(globe);
				if (s.visible || s.active) { globe.restore(); }
			}
		}
	}

	private void saveScore(float score, boolean isSmaller) {
		SharedPreferences weapon = activity.getAppPrefs();
		String name = weapon.getString("lastname", "Player");
		// Stored in hundredths, so 12.345 becomes 1235.
		int seconds = Math.round(score * 100);
		int level = levelId;
		SharedPreferences settings = activity.getAppPrefs();
		for (int i = 0; i < scores.length; i++) {
			// Empty slots default to 99999 when lower is better and 0 otherwise, so any real score
			// beats them.
			if (isSmaller) { scores[i] = settings.getInt(level + "score" + i, 99999); }
			else { scores[i] = settings.getInt(level + "score" + i, 0); }
			labels[i] = settings.getString(level + "name" + i, "-");
		}
		// Walks from the worst slot upward, moving each beaten entry down one place. The last
		// entry falls off, and the new score ends up in the highest slot it beats.
		for (int i = scores.length - 1; i >= 0; i--) {
			if ((isSmaller && scores[i] > seconds) || (!isSmaller && scores[i] < seconds)) {
				if (i < scores.length - 1) {
					scores[i+1] = scores[i];
					labels[i+1] = labels[i];
				}
				scores[i] = seconds;
				labels[i] = name;
			}
		}
		
		SharedPreferences.Editor wp = weapon.edit();
		for (int i = 0; i < scores.length; i++) {
			wp.putInt(levelId + "score" + i, scores[i]);
			wp.putString(levelId + "name" + i, labels[i]);
		}
		wp.commit();
				
		// update high scores
		if (hasRecord) {
			// The same insertion is applied to each of the three in-memory score lists.
			for (int mode = 0; mode < 3; mode++) {
				for (int i = gridValues[mode].length - 1; i >= 0; i--) {
					if ((gridValues[mode][i] > seconds && isSmaller)
						|| (gridValues[mode][i] < seconds && !isSmaller)) {
						if (i < gridValues[mode].length - 1) {
							gridValues[mode][i+1] = gridValues[mode][i];
							gridLabels[mode][i+1] = gridLabels[mode][i];
						}
						gridValues[mode][i] = seconds;
						gridLabels[mode][i] = name;
					}
				}
			}
		}
		
		int levelNo = levelId;
		if (displayOnline) {
			int random = (int) (Math.random() * 30000);
			int a = 1, b = 1, c = 1;
			// The three check values are computed only when canSave is false; otherwise they stay
			// 1.
			if (!canSave) {
				a = ((levelNo * seconds - levelNo + 986)) % 5986;
				b = ((seconds * seconds + levelNo * levelNo + 13)) % 20351;
				c = ((levelNo * seconds - seconds + 53 + random)) % 25448;
			}
			// The upload runs on its own thread, so network time does not block this thread.
			Thread background = new Thread(new ScoreUploader(this, name, seconds, levelNo, random, a, b, c));
			background.start();
		}
	}
}
