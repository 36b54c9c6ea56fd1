package org.calretra.angular;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class theview extends SurfaceView implements SurfaceHolder.Callback {
	boolean armed;
	float tilt;
	float gravityX;
	float countdown;
	float timeLeft;
	int backgroundMode;
	boolean touching;
	float touchX;
	float touchY;
	float springCoilLength;
	float springDistance;
	Ball[] balls;
	Ball ball;
	Target[] targets;
	Sprite[] items;
	Sprite[] pathSprites;
	Sprite gravityArrow;
	Effect[] effects;
	Effect[] topEffects;
	Canvas canvas;
	float slideSpeed;
	float launchPower;
	int shotCount;
	Marker[] markers;
	Obstacle[] obstacles;
	Plank[] planks;
	Sprite[] backgroundSprites;
	Vector2 tempVector;
	int[] localBestTimes;
	String[] localBestNames;
	int[][] onlineTimes;
	String[][] onlineNames;
	boolean onlineScoresLoaded;
	float countdownTimer;
	float scorePageTimer;
	float tileOffsetX;
	float tileOffsetY;
	int tileRow;
	float density;
	RectF viewRect;
	int distance;
	float maxHeight;
	Bitmap backgroundBitmap;
	String[] onlinePageTitles;
	boolean resultsVisible;
	boolean levelOver;
	long frameStartTime;
	float frameDelta;
	double frameNow;
	double elapsedSeconds;
	boolean showMessage;
	Paint infoPaint;
	Paint linePaint;
	Paint linePaintAlt;
	Paint scorePaint;
	Paint scorePaintAlt;
	float ropeStiffness;
	float ropeRestLengthSq;
	long lastFrameTime;
	Paint notePaint;
	Paint messagePaint;
	Paint boxPaint;
	Paint viewRectPaint;
	Paint viewRectPaintAlt;
	Paint titlePaint;
	Paint resultsPaint;
	Paint countdownPaint;
	Paint distancePaint;
	int gameState;
	float playTime;
	boolean soundOn;
	boolean vibrateOn;
	boolean musicOn;
	boolean ropeMode;
	boolean showScores;
	int viewHeight = 480;
	float baseZoom = 1.0F;
	float zoom = baseZoom;
	float cameraX = 0.0F;
	float cameraY = 0.0F;
	float worldHeight = 480.0F;
	int introPage = 0;
	int menuPage = 0;
	int levelNumber = 1;
	int worldNumber = 1;
	int unlockedLevel = 1;
	boolean firstRun = true;
	boolean distanceMode = false;
	boolean editing = false;
	int levelPack = 1;
	int difficulty = 1;
	boolean fullVersion = false;
	boolean loaded = false;
	boolean lightTheme = true;
	float gravityY = -200.0F;
	int tileIndex = 0;
	String levelTitle = "";
	String levelDescription = "";
	String levelHint = "";
	String levelGoal = "";
	String levelAuthor = "";
	String bestLabel = "";
	int bestTime = 0;
	String messageLine = "";
	String messageDetail = "";
	LevelData levelData = new LevelData(this);
	int screenWidth = 1;
	int screenHeight = 1;
	int ropeWavePhase = 0;
	float[] ropeX = new float[28];
	float[] ropeY = new float[ropeX.length];
	float[] ropePrevY = new float[ropeX.length];
	float[] ropePrevX = new float[ropeX.length];
	float ropeWaveTime = 0.0F;
	float ropeWaveStrength = 1.0F;
	boolean ropeReset = true;
	boolean ropeWaving = false;
	Drawable[][] spriteImages;
	int[] imageWidths;
	int[] imageHeights;
	int[] baseWidths;
	int[] baseHeights;
	Drawable buttonPlay;
	Drawable buttonBack;
	Drawable buttonSettings;
	Drawable buttonNext;
	Drawable buttonLevels;
	Drawable buttonRetry;
	Drawable buttonBuy;
	Drawable buttonMenu;
	Drawable resultsIcon;
	Drawable touchMarker;
	Drawable gravityDialActive;
	Drawable gravityDial;
	Drawable[] tileDrawables;

	/**
	 * Renders one frame onto the given canvas and advances the frame timer, rope simulation,
	 * score-page timer and gravity reading as side effects. A null canvas skips everything,
	 * including the timer updates.
	 */
	static void drawFrame(theview view, Canvas canvas) {
		if (canvas != null) {
			view.frameNow = System.currentTimeMillis();
			view.elapsedSeconds = (view.frameNow - view.lastFrameTime) / 1000.0;
			// lastFrameTime takes frameStartTime, not frameNow, so elapsedSeconds on the next
			// frame is measured from wherever frameStartTime was last set.
			view.lastFrameTime = view.frameStartTime;
			// A negative countdownTimer counts as stopped. It keeps decreasing only while it is
			// zero or above, so it can finish slightly below zero.
			if (view.countdownTimer >= 0.0F) {
				view.countdownTimer = (float) (view.countdownTimer - view.elapsedSeconds);
			}
			int playing = view.gameState == 4 ? 1 : 0;
			int playingOrIntro = (view.gameState == 2 ? 1 : 0) | playing;
			// States 2, 4 and 5 all draw the level scene. Every other state except 1 draws a
			// full-screen page instead.
			if (((view.gameState == 5 ? 1 : 0) | playingOrIntro) != 0) {
				view.canvas = canvas;
				if (view.gameState == 2) {
					// State 2 shows the level before play, so a zero frameDelta keeps the rope
					// simulation and score timers from advancing.
					view.frameDelta = 0.0F;
				}
				if (view.backgroundBitmap == null) {
					view.buildBackground();
				}
				if (view.backgroundMode != 2) {
					if (view.distanceMode) {
						// sky colour changes with distance travelled and height
						int red = (int) (255.0F - (view.ball.posX - view.levelData.startX[0]) / 8.0F);
						// blue reaches 255 at posY 500 and falls to 0 at posY 5500. Both channels
						// are clamped to 0..255 before use because they run outside that range.
						int blue = (int) ((5000.0F - view.ball.posY + 500.0F) / 5000.0F * 255.0F);
						int redClamped = Math.min(Math.max(0, red), 255);
						int blueClamped = Math.min(Math.max(0, blue), 255);
						canvas.drawARGB(255, redClamped, (int) (0.2 * blueClamped), blueClamped);
					} else {
						canvas.drawBitmap(view.backgroundBitmap, 0.0F, 0.0F, null);
					}
					for (Sprite sprite : view.backgroundSprites) {
						view.drawAt(canvas, view.spriteImages[sprite.imageIndex][sprite.frameIndex], sprite.posX, sprite.posY);
					}
				} else {
					Drawable tile = view.tileDrawables[view.tileIndex];
					float tileWidth = tile.getIntrinsicWidth();
					float tileHeight = tile.getIntrinsicHeight();
					// This keeps tileOffsetX within (-tileWidth, 0], so the first column always
					// starts at or left of the screen edge. It moves by only one tile per frame,
					// so a large jump takes several frames to settle.
					if (view.tileOffsetX > 0.0F) {
						view.tileOffsetX -= tileWidth;
					} else if (view.tileOffsetX < -tileWidth) {
						view.tileOffsetX += tileWidth;
					}
					// tileRow follows every vertical shift of one tile, so the half-tile stagger
					// stays attached to the same rows as the pattern scrolls.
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
					// Rows are drawn from the bottom edge upward until tileY passes 0. Every other
					// row starts half a tile further left so it still covers the left edge.
					while (tileY > 0) {
						// every other row is shifted by half a tile
						if (row % 2 == 0) {
							tileX = (int) (startX - tileWidth / 2.0F);
						}
						row++;
						for (; tileX < view.screenWidth; tileX = (int) (tileX + tileWidth)) {
							view.drawAt(canvas, tile, tileX, tileY);
						}
						tileY = (int) (tileY - tileHeight);
						tileX = startX;
					}
				}
				view.drawScenery(canvas);
				if (view.gameState != 5) {
					view.drawSprites(canvas, view.pathSprites);
				}
				// Sprites animate only during play, so the preview and editor show frozen frames.
				if (view.gameState == 4) {
					view.animateSprites(view.planks, 40);
				}
				view.drawSprites(canvas, view.planks);
				view.drawSprites(canvas, view.items);
				view.drawSprites(canvas, view.obstacles);
				view.drawSprites(canvas, view.balls);
				if (view.gameState == 4) {
					view.animateSprites(view.targets, 90);
				}
				// The draw order here sets the layering. Targets, effects and topEffects cover
				// balls and obstacles because they are drawn later.
				view.drawSprites(canvas, view.targets);
				view.drawSprites(canvas, view.effects);
				view.drawSprites(canvas, view.topEffects);
				if (view.touching) {
					Paint linePaint;
					if (view.lightTheme) {
						linePaint = view.linePaint;
					} else {
						linePaint = view.linePaintAlt;
					}
					// The stroke width scales with both zoom and density, so the rope or spring
					// keeps the same thickness relative to the world.
					linePaint.setStrokeWidth(4.0F * view.density * view.zoom);
					view.drawCentered(canvas, view.touchMarker, view.toScreenX(view.touchX) - 7.0F,
							view.toScreenY(view.touchY) + 7.0F);
					if (view.ropeMode) {
						// rope between the ball and the touch point, simulated with verlet integration
						if (view.gameState == 4) {
							// On reset the rope is laid out as a straight line from the ball to
							// the touch point. Prev equals current, so it starts with no velocity.
							if (view.ropeReset) {
								float spanX = view.touchX - view.ball.posX;
								float spanY = view.touchY - view.ball.posY;
								for (int n = 0; n < view.ropeX.length; n++) {
									view.ropePrevX[n] = view.ropeX[n];
									view.ropePrevY[n] = view.ropeY[n];
									view.ropeX[n] = view.ball.posX + n * spanX / (view.ropeX.length - 1);
									view.ropeY[n] = view.ball.posY + n * spanY / (view.ropeX.length - 1);
								}
								if (view.ropeWaving || view.ropeWaveTime > 0.0F) {
									// ropeWavePhase above 100 flips the wave. Every 60 phase units
									// add one more full sine period along the rope, for example
									// phase 130 gives 3 waves.
									float sign = view.ropeWavePhase > 100 ? -1.0F : 1.0F;
									int waves = view.ropeWavePhase / 60 + 1;
									for (int n = 0; n < view.ropeX.length; n++) {
										float offset = 0.6F * sign
												* FloatMath.sin((float) n / (view.ropeX.length - 1) * 6.2831855F * waves);
										view.ropeX[n] += offset;
										view.ropeY[n] += offset;
									}
								}
								// Copying after the wave offset means the offset is not read as
								// motion by the verlet step.
								System.arraycopy(view.ropeX, 0, view.ropePrevX, 0, view.ropeX.length);
								System.arraycopy(view.ropeY, 0, view.ropePrevY, 0, view.ropeX.length);
							} else {
								// This is the verlet step: new = current + (current - previous) +
								// gravity*dt². The end points are skipped because they are pinned
								// below.
								for (int n = 1; n < view.ropeX.length - 1; n++) {
									float oldX = view.ropeX[n];
									float oldY = view.ropeY[n];
									view.ropeX[n] += view.ropeX[n] - view.ropePrevX[n]
											+ view.gravityX * view.frameDelta * view.frameDelta;
									view.ropeY[n] += view.ropeY[n] - view.ropePrevY[n]
											+ view.gravityY * view.frameDelta * view.frameDelta;
									view.ropePrevX[n] = oldX;
									view.ropePrevY[n] = oldY;
								}
							}
							if (view.ropeWaveTime > 0.0F) {
								view.ropeWaveTime -= view.frameDelta;
								float strength = 0.1F * view.ropeWaveStrength;
								view.tempVector.x = view.touchX - view.ball.posX;
								view.tempVector.y = view.touchY - view.ball.posY;
								normalize(view.tempVector);
								// pushX and pushY are the reverse of the unit rope direction plus
								// a sideways term scaled by strength. They are applied only to the
								// first third of the rope, next to the ball.
								float pushX = (view.tempVector.y * strength - view.tempVector.x) * view.frameDelta * 80.0F;
								float pushY = 80.0F * ((-strength * view.tempVector.x - view.tempVector.y) * view.frameDelta);
								for (int n = 1; n < view.ropeX.length / 3; n++) {
									view.ropeX[n] += pushX;
									view.ropeY[n] += pushY;
								}
							}
							// Frames faster than 30 fps get 50 relaxation passes and slower frames
							// get 15, which limits the cost when the device is already behind.
							int iterations = view.frameDelta < 0.033333335F ? 50 : 15;
							float maxBend = view.ropeStiffness * 0.2F;
							for (int pass = 0; pass < iterations; pass++) {
								// The ends are pinned again on every pass so each pass relaxes
								// toward the ball and the touch point, not toward wherever the
								// last pass moved them.
								view.ropeX[0] = view.ball.posX;
								view.ropeY[0] = view.ball.posY;
								view.ropeX[view.ropeX.length - 1] = view.touchX;
								view.ropeY[view.ropeX.length - 1] = view.touchY;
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
									// A segment that turns more than maxBend on either axis from
									// the previous one has half the bend added to the vector used
									// below, which stiffens sharp kinks.
									if (!(bendX > maxBend) && !(bendY > maxBend) && !(bendX < -maxBend) && !(bendY < -maxBend)) {
										adjDy = segDy;
										adjDx = segDx;
									} else {
										adjDx = bendX * 0.5F + segDx;
										adjDy = bendY * 0.5F + segDy;
									}
									// pull both ends of the segment towards its rest length
									float factor = view.ropeRestLengthSq / (adjDx * adjDx + adjDy * adjDy + view.ropeRestLengthSq) - 0.5F;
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
							// The ends are pinned once more after relaxing, so the drawn rope
							// always meets the ball and the touch point exactly.
							view.ropeX[0] = view.ball.posX;
							view.ropeY[0] = view.ball.posY;
							view.ropeX[view.ropeX.length - 1] = view.touchX;
							view.ropeY[view.ropeX.length - 1] = view.touchY;
						}
						for (int n = 1; n < view.ropeX.length; n++) {
							view.drawLine(canvas, view.toScreenX(view.ropeX[n - 1]), view.toScreenY(view.ropeY[n - 1]),
									view.toScreenX(view.ropeX[n]), view.toScreenY(view.ropeY[n]), linePaint);
						}
					} else {
						// zigzag spring whose coils straighten as it is stretched
						float ratio = view.springDistance / view.springCoilLength;
						float coilAngle;
						// ratio is stretch over coil length. Each zigzag segment leans by
						// acos(ratio), so it goes flat as ratio nears 1. For example, ratio 0.5
						// gives about 60°. At 0.995 and above the angle is forced to 0, which also
						// avoids acos of values above 1.
						if (ratio < 0.995) {
							coilAngle = (float) Math.acos(ratio);
						} else {
							coilAngle = 0.0F;
						}
						// The segment count is always even, at 2 per 40 units of coil, rounded up.
						// For example, length 100 gives 3*2 = 6 segments.
						int segments = (int) FloatMath.ceil(view.springCoilLength / 40.0F) * 2;
						float segmentLength = view.springCoilLength / segments;
						float direction = angleTo(view.ball, view.touchX, view.touchY);
						float x = view.ball.posX;
						float y = view.ball.posY;
						for (int n = 0; n < segments; n++) {
							float turn;
							// The pattern +,-,-,+ over each group of four segments makes a zigzag
							// whose net direction stays on the ball-to-touch line.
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
				if (view.gameState == 5) {
					resetSprites(view.markers);
					// In the editor the three markers are placed along each visible plank and
					// drawn right away. They are hidden again afterwards so the normal marker draw
					// below skips them.
					view.markers[0].visible = true;
					view.markers[1].visible = true;
					view.markers[2].visible = true;
					for (Plank plank : view.planks) {
						if (plank.visible) {
							// Marker rows sit at 140-unit steps, starting 65 units in from the
							// plank's far end and stopping 65 from its start. A plank shorter than
							// 130 gets no markers.
							for (float along = plank.length - 65.0F; along >= 65.0F; along -= 140.0F) {
								for (int n = 0; n < 3; n++) {
									float across;
									if (n == 0) {
										across = 0.5F * plank.width - 19.0F;
									} else if (n == 1) {
										across = 0.0F;
									} else {
										across = -0.5F * plank.width + 19.0F;
									}
									Marker marker = view.markers[n];
									marker.posX = plank.posX - FloatMath.sin(plank.angle) * across
											+ FloatMath.cos(plank.angle) * along;
									float plankY = plank.posY;
									marker.posY = across * FloatMath.cos(plank.angle) + plankY
											+ FloatMath.sin(plank.angle) * along;
									marker.imageIndex = 3;
									marker.angle = plank.angle;
								}
								view.drawSprites(canvas, view.markers);
							}
						}
					}
					view.markers[0].visible = false;
					view.markers[1].visible = false;
					view.markers[2].visible = false;
				}
				view.drawSprites(canvas, view.markers);
				// Tilt maps linearly to horizontal gravity at 70 per 19 tilt units, clamped to
				// ±70.
				view.gravityX = Math.min(Math.max(-70.0F, view.tilt / 19.0F * 70.0F), 70.0F);
				if (view.zoom < 1.0F) {
					// When zoomed out, the rounded rectangle outlines the area around the ball
					// that would be visible at zoom 1.
					view.viewRect.left = view.toPixelX(view.ball.posX - 427.0F);
					view.viewRect.right = view.toPixelX(view.ball.posX + 427.0F);
					view.viewRect.top = view.screenHeight - view.toPixelY(view.ball.posY + 264.0F);
					view.viewRect.bottom = view.screenHeight - view.toPixelY(view.ball.posY - 240.0F);
					if (view.backgroundMode == 0) {
						canvas.drawRoundRect(view.viewRect, 20.0F, 20.0F, view.viewRectPaint);
					} else {
						canvas.drawRoundRect(view.viewRect, 20.0F, 20.0F, view.viewRectPaintAlt);
					}
				}
				if (!view.levelOver && view.gameState != 5) {
					if (view.armed && view.touching) {
						view.drawCentered(canvas, view.gravityDialActive, 20.0F, 120.0F);
					} else {
						view.drawCentered(canvas, view.gravityDial, 20.0F, 120.0F);
					}
					view.gravityArrow.angle = (float) Math.atan2(view.gravityY, view.gravityX);
					if (Math.abs(view.tilt) < 19.0F) {
						view.gravityArrow.imageIndex = 18;
					} else {
						view.gravityArrow.imageIndex = 19;
					}
					// With no vertical gravity the arrow is stretched in proportion to horizontal
					// strength, reaching full base width at |gravityX| = 70.
					if (view.gravityY == 0.0F) {
						view.gravityArrow.customSize = true;
						view.gravityArrow.customHeight = view.baseHeights[18];
						view.gravityArrow.customWidth = view.baseWidths[18] * (Math.abs(view.gravityX) / 70.0F);
					} else {
						view.gravityArrow.customSize = false;
					}
					// The arrow is drawn with the sprite path inline, in screen coordinates scaled
					// by density, not through the camera transform.
					for (Sprite sprite : new Sprite[]{view.gravityArrow}) {
						if (sprite.visible) {
							int width = view.imageWidths[sprite.imageIndex];
							int height = view.imageHeights[sprite.imageIndex];
							float y = sprite.posY;
							float pixelY = view.density * y;
							float x = sprite.posX;
							float pixelX = view.density * x;
							if (sprite.customSize) {
								width = Math.round(sprite.customWidth * view.density);
								height = Math.round(sprite.customHeight * view.density);
							}
							// Save and restore are called only when the canvas is rotated or
							// scaled, so they always come in pairs.
							if (sprite.rotates || sprite.mirrors) {
								canvas.save();
							}
							if (sprite.rotates) {
								float degrees = (float) (-1.0F * sprite.angle * 180.0F / 3.141592653589793);
								// Mirrored sprites pointing left (|angle| > 90°) are flipped
								// vertically, so they are not drawn upside down after rotation.
								if (sprite.mirrors && Math.abs(sprite.angle) > 1.5707963267948966) {
									canvas.scale(1.0F, -1.0F, pixelX, view.screenHeight - pixelY);
									degrees *= -1.0F;
								}
								canvas.rotate(degrees, pixelX, view.screenHeight - pixelY);
							} else if (sprite.mirrors && sprite.velocityX < 0.0F) {
								canvas.scale(-1.0F, 1.0F, pixelX, view.screenHeight - pixelY);
							}
							int top = view.screenHeight - (int) (pixelY + sprite.drawOffsetY * view.density + height / 2);
							int left = (int) (pixelX - width / 2 + sprite.drawOffsetX * view.density);
							view.spriteImages[sprite.imageIndex][sprite.frameIndex].setBounds(left, top, width + left, height + top);
							view.spriteImages[sprite.imageIndex][sprite.frameIndex].draw(canvas);
							if (sprite.rotates || sprite.mirrors) {
								canvas.restore();
							}
						}
					}
				}
				if (view.showMessage) {
					canvas.drawText(view.messageLine, view.screenWidth / 2, 20.0F * view.density, view.messagePaint);
					canvas.drawText(view.messageDetail, view.screenWidth / 2, 20.0F * view.density + view.messagePaint.getFontSpacing(),
							view.messagePaint);
				}
				if (view.countdown > 0.0F) {
					view.drawText(Integer.toString((int) FloatMath.ceil(view.countdown)), canvas, 150.0F, 400.0F, view.countdownPaint);
				} else if (view.timeLeft > 0.0F) {
					view.drawText(Integer.toString((int) FloatMath.ceil(view.timeLeft)), canvas, 150.0F, 400.0F, view.countdownPaint);
				}
				if (view.gameState == 4 && view.resultsVisible && view.levelOver) {
					if (view.distanceMode) {
						float iconWidth = view.resultsIcon.getIntrinsicWidth();
						float boxLeft = 427.0F - iconWidth - iconWidth / 2.0F;
						float textY = 480.0F - 2.0F * view.resultsPaint.getFontSpacing();
						view.drawBox(canvas, iconWidth / 2.0F + boxLeft, 477.0F, boxLeft + iconWidth * 2.5F, textY - 7.0F, view.boxPaint);
						view.drawText("Distance: " + view.distance / 10.0F, canvas, 427.0F,
								view.resultsPaint.getFontSpacing() + textY + 3.0F, view.resultsPaint);
						view.drawText("Max Height: " + (int) (view.maxHeight / 10.0F), canvas, 427.0F, textY + 3.0F, view.resultsPaint);
						view.drawCentered(canvas, view.buttonBack, 30.0F, 336.0F);
						if (view.showScores) {
							Paint scorePaint;
							if (view.lightTheme) {
								scorePaint = view.scorePaint;
							} else {
								scorePaint = view.scorePaintAlt;
							}
							scorePaint.setTextAlign(Paint.Align.valueOf("LEFT"));
							float lineHeight = scorePaint.getFontSpacing();
							view.drawText("Local Best:", canvas, 30.0F, 215.0F, scorePaint);
							if (view.localBestNames != null) {
								int row = 0;
								int rowY = 215;
								while (true) {
									if (row >= 3) {
										scorePaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
										int timeY = 215;
										for (int n = 0; n < 3; n++) {
											timeY = (int) (timeY - lineHeight);
											// 99999 marks an empty score slot. Times are stored in
											// hundredths of a second.
											if (view.localBestTimes[n] != 99999) {
												view.drawText(Float.toString(view.localBestTimes[n] / 100.0F), canvas, 200.0F, timeY,
														scorePaint);
											}
										}
										if (view.onlineScoresLoaded) {
											int bestY = (int) (timeY - lineHeight);
											scorePaint.setTextAlign(Paint.Align.valueOf("LEFT"));
											// A bestTime of 0 is read as not set and falls back to
											// the top local time.
											if (view.bestTime == 0) {
												view.bestTime = view.localBestTimes[0];
											}
											view.drawText(new StringBuilder(String.valueOf(view.bestLabel)).append(" ")
													.append(view.bestTime / 100.0F).toString(), canvas, 30.0F, bestY, scorePaint);
											// online score pages rotate every five seconds, skipping empty ones
											view.scorePageTimer += view.frameDelta;
											int page;
											if (view.scorePageTimer < 5.0F) {
												page = 0;
												if (view.onlinePageTitles[0].equalsIgnoreCase("null")) {
													view.scorePageTimer = 5.0F;
													page = 1;
												}
											} else if (view.scorePageTimer < 10.0F) {
												page = 1;
												if (view.onlinePageTitles[1].equalsIgnoreCase("null")) {
													page = 0;
													view.scorePageTimer = 0.0F;
												}
											} else if (view.scorePageTimer < 15.0F) {
												page = 2;
												if (view.onlinePageTitles[2].equalsIgnoreCase("null")) {
													page = 0;
													view.scorePageTimer = 0.0F;
												}
											} else {
												page = 0;
												view.scorePageTimer = 0.0F;
											}
											scorePaint.setTextAlign(Paint.Align.valueOf("LEFT"));
											view.drawText(view.onlinePageTitles[page], canvas, 310.0F, 215.0F, scorePaint);
											int nameY = 215;
											for (int n = 0; n < 4; n++) {
												nameY = (int) (nameY - lineHeight);
												view.drawText(view.onlineNames[page][n], canvas, 310.0F, nameY, scorePaint);
											}
											scorePaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
											int onlineTimeY = 215;
											for (int n = 0; n < 4; n++) {
												onlineTimeY = (int) (onlineTimeY - lineHeight);
												if (view.onlineTimes[page][n] != 99999) {
													view.drawText(Float.toString(view.onlineTimes[page][n] / 100.0F), canvas,
															480.0F, onlineTimeY, scorePaint);
												}
											}
											scorePaint.setTextAlign(Paint.Align.valueOf("LEFT"));
											int secondNameY = 215;
											// Online entries past the first four go in a second
											// column.
											for (int n = 4; n < view.onlineNames[page].length; n++) {
												secondNameY = (int) (secondNameY - lineHeight);
												view.drawText(view.onlineNames[page][n], canvas, 550.0F, secondNameY, scorePaint);
											}
											scorePaint.setTextAlign(Paint.Align.valueOf("RIGHT"));
											int secondTimeY = 215;
											for (int n = 4; n < view.onlineNames[page].length; n++) {
												secondTimeY = (int) (secondTimeY - lineHeight);
												if (view.onlineTimes[page][n] != 99999) {
													view.drawText(Float.toString(view.onlineTimes[page][n] / 100.0F), canvas,
															720.0F, secondTimeY, scorePaint);
												}
											}
										}
										break;
									}
									rowY = (int) (rowY - lineHeight);
									// The local list stops at the first null name. After three
									// rows the time column and online scores are drawn.
									if (view.localBestNames[row] == null) {
										break;
									}
									view.drawText(view.localBestNames[row], canvas, 30.0F, rowY, scorePaint);
									row++;
								}
							}
						}
					} else {
						view.drawResults(canvas);
					}
				}
				if (view.gameState == 2) {
					if (view.introPage == 0) {
						view.drawLevelPreview();
						view.drawCentered(canvas, view.buttonBack, 118.0F, 180.0F);
						view.drawCentered(canvas, view.buttonRetry, 260.0F, 180.0F);
						view.drawCentered(canvas, view.buttonNext, 544.0F, 180.0F);
						view.drawMenuExtras(canvas);
					} else if (view.introPage == 1) {
						view.drawLevelPreview();
						canvas.drawARGB(120, 0, 0, 0);
						float textY = 360.0F - view.titlePaint.getFontSpacing();
						view.drawText(view.levelTitle, canvas, 427.0F, 360.0F, view.titlePaint);
						view.drawText(view.levelDescription, canvas, 427.0F, textY, view.infoPaint);
						view.drawText(view.levelHint, canvas, 427.0F, textY - view.infoPaint.getFontSpacing(), view.infoPaint);
						view.drawText(view.levelGoal, canvas, 427.0F, textY - 2.0F * view.infoPaint.getFontSpacing(), view.infoPaint);
						if (view.levelAuthor.length() != 0) {
							view.notePaint.setTextSkewX(-0.25F);
							view.drawText("Custom level by " + view.levelAuthor, canvas, 427.0F,
									textY - (int) (3.5 * view.infoPaint.getFontSpacing()), view.notePaint);
							view.notePaint.setTextSkewX(0.0F);
						}
						view.drawText("(touch to start)", canvas, 427.0F, 57.6F, view.notePaint);
					}
				}
				if (view.distanceMode) {
					view.drawText(Float.toString(view.distance / 10.0F), canvas, 844.0F, 430.0F, view.distancePaint);
				}
			} else if (view.gameState != 1) {
				if (view.gameState == 3) {
					canvas.drawBitmap(view.getBackground(2), 0.0F, 0.0F, null);
					view.drawText("You've completed the free version!", canvas, 427.0F, 400.0F, view.resultsPaint);
					view.drawText("The full version has many more levels,", canvas, 427.0F,
							400.0F - view.resultsPaint.getFontSpacing(), view.resultsPaint);
					view.drawText(" plus new gameplay elements.", canvas, 427.0F,
							400.0F - 2.0F * view.resultsPaint.getFontSpacing(), view.resultsPaint);
					view.drawCentered(canvas, view.buttonBuy, 477.0F, 240.0F);
					view.drawCentered(canvas, view.buttonMenu, 177.0F, 240.0F);
				} else if (view.gameState == 0) {
					if (view.menuPage == 0) {
						canvas.drawBitmap(view.getBackground(0), 0.0F, 0.0F, null);
						view.drawCentered(canvas, view.buttonPlay, 260.0F, 180.0F);
						view.drawCentered(canvas, view.buttonLevels, 402.0F, 180.0F);
						view.drawCentered(canvas, view.buttonSettings, 544.0F, 180.0F);
						view.drawMenuExtras(canvas);
					} else if (view.menuPage == 1) {
						view.drawHelpPage(canvas);
					}
				}
			}
			if (view.gameState == 5) {
				view.drawEditorOverlay(canvas);
			}
		}
	}
}
