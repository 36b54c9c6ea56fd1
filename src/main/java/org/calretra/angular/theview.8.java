package org.calretra.angular;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class theview extends SurfaceView implements SurfaceHolder.Callback {

	Drawable[][] animationFrames;

	Drawable changeNameButton;

	Drawable viewButtonFar;
	Drawable viewButtonClose;

	Drawable lockIcon;
	Drawable skipButton;
	Drawable optionsButton;
	Drawable optionsButtonDark;
	Drawable leftArrow;
	Drawable rightArrow;
	Drawable returnArrow;
	Drawable ballButton;
	Drawable starSmallEmpty;
	Drawable starSmallFull;
	
	Drawable settingsButtonDown;
	Drawable settingsButtonUp;


	Drawable[] ballImages;

	//graphics stuff
	boolean dirty;
	
	int ballImage;

	float bitmapScale;

	float bitmapSize;

	float scrollSpeed;

	//draw related stuff
	int viewWidth=480;

	// the zoom the player picked in the options, and the zoom currently in use
	float zoomSetting=1.0F;
	float zoom=zoomSetting;

	float offsetX2=0.0F;
	float offsetY=0.0F;
	float viewWidth2=480.0F;
	float boardDepth=854.0F;

	float lastX;
	float lastY;

	int screenWidth=1;
	int screenHeight=1;

	Path clipPath;
	Rect clipRect;

	float frameDelta;

	volatile angular activity;

	int selectedIndex;
	Wall selectedWall;

	boolean hasUndo;
	boolean debugMode=false;
	int lastLevelPlayed=1;
	int ballSpeed=1;

	Ball ball;
	float tiltX;
	float tiltY;

	boolean ballVisible;
	float touchX;
	float touchY;
	
	float distToPlayer;
	float dragOffsetX;
	int colorIndex;
	boolean debugMode2=false;

	float spawnTimeLimit;
	
	float elevation;

	// world edges and how each edge is drawn
	float boundLeft=0.0F;
	float boundRight=1000.0F;
	float boundTop=0.0F;
	float bottomWall=1000.0F;
	int attempts=0;
	int coinCount=0;
	int bottomEdgeIndex=0;
	int bottomCount=0;
	int leftEdgeColor=0;
	int jumpCount=0;
	int bottomEdgeColor=0;
	int bottomType=0;

	Wall[] walls;
	PreciseTimedSprite[] chainLinks;

	// level select page
	int backStack=0;
	int currentLevel=1;
	int difficulty=1;
	int detail=1;
	boolean confirmDelete=false;
	volatile boolean busy=false;
	boolean menuOpen=false;
	
	int[] ballIds;
	int[] ballColors;
	int[] ballCounts;
	
	volatile Handler handler;
		
	Drawable starDrawables[];
	
	boolean canSave;
	
	boolean downloadRequested;
	
	int state;
	Paint debugPaint,fillPaint,gridPaint;

	/**
	 * Returns whether a world point may be used. Outside the bounds, the counter for the crossed
	 * edge acts as that edge's mode. Inside, the frontmost active wall under the point decides.
	 * Modes 2 and 3 refuse the point; any other mode allows it.
	 */
	private boolean isPointAllowed(float x, float y) {
		if(x>boundRight){
			if(this.coinCount==3 || this.coinCount ==2) return false;
			else return true;
		}
		else if(x<boundLeft){
			if(this.attempts==3 || this.attempts==2) return false;
			else return true;
		}
		else if(y>bottomWall){
			if(this.bottomCount==3 || this.bottomCount==2) return false;
			else return true;
		}
		else if(y<boundTop){
			if(this.bottomEdgeIndex==3 || this.bottomEdgeIndex==2) return false;
			else return true;  
		}
		else{	
			// in the central area: the frontmost wall under the point decides, later walls are in front
			for(int i=walls.length-1;i>=0;i--){
				Wall w=walls[i];
				if(!w.active){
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


	private float toCanvasYRaw(float y) {
		return (y-offsetY)*zoom;
	}


	/**
	 * Plain 2D dot product. It is not used by the rectangle test below, which writes the products
	 * out inline.
	 */
	static final float dotProduct(float x, float y, float x2, float y2) {
		return x*x2+y*y2;
	}


	private static int countActive(Sprite[] a) {
		int aDyingFire=0;
		for(Sprite s:a) if(s.running) aDyingFire++;
		return aDyingFire;
	}


	private PreciseTimedSprite spawnTimedSprite(float x, float y) {
		PreciseTimedSprite particle=chainLinks[addParticle(chainLinks,x,y)];
		particle.shiftY=45.0F;
		particle.timeLeft=1.5;
		particle.shiftX=8.0F;
		particle.kind=14;
		return particle;
	}


	/**
	 * The page grid has 2 rows of 3 levels. Slot col+row*3 shows level difficulty+col+row*3, with
	 * columns 243 units apart and rows 180 apart. Slots past detail stay empty.
	 */
	private void drawLevelSelect(Canvas canvas) {
		canvas.drawBitmap(getBackground(1),0,0,null);
		if(this.confirmDelete){
			int actualLevel; //temp for display
			for(int row=0;row<=1;row++){
				for(int col=0; col<=2;col++){
					actualLevel = this.difficulty+col+row*3;
					if(actualLevel<=this.detail){
						drawIcon(canvas, this.starDrawables[col+row*3],col*243+60, 420-row*180);
						if(actualLevel>this.currentLevel && !this.canSave){
							drawIcon(canvas, this.lockIcon, col*243+60, 420-row*180);							
						}
						
						drawLabel(Integer.toString(actualLevel), canvas, col*243+66, 430-row*180, this.debugPaint);
						// With canSave set, levels show no lock and no stars. Otherwise the first
						// three levels show no stars.
						if(actualLevel>3 && ! this.canSave){
							//no stars required for first couple of levels.
							for(int star=0;star<=2;star++){
								if(this.ballCounts[col+3*row]>star){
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
		// when canSave is set.
		if(difficulty-6>0) drawIcon(canvas,leftArrow,20,94);
		if(difficulty+6<=detail || this.canSave) drawIcon(canvas,rightArrow,741,94);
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
		// Callers give y from the bottom of the screen. It is flipped here into canvas
		// coordinates, which grow downward.
		bottom = this.screenHeight-bottom;
		d.setBounds(Math.round(left),Math.round(bottom),Math.round(left+d.getIntrinsicWidth()*zoom*2f),Math.round(bottom+d.getIntrinsicHeight()*zoom*2f));
		d.draw(canvas);
	}

	/**
	 * Opens the level-select page. Nothing happens while busy is set, so a page already loading is
	 * not loaded twice.
	 */
	private void loadLevelPage(boolean isAutoJump) {
		requestGameOver();
		if(!busy){
			SharedPreferences prefs=this.activity.getAppPrefs();
			currentLevel=prefs.getInt("hl",1);
			if(isAutoJump){
				if(canSave){
					// Rounds down to the first level of a six-level page. For example, 14 gives
					// (13/6)*6+1 = 13, and 6 gives 1.
					difficulty = (ballSpeed-1)/6*6+1;

				}
				else{
					difficulty = (lastLevelPlayed -1)/6*6 +1;
				}
			}
			// Reads the star counts for the six levels on this page, starting at difficulty.
			// Levels never played read as 0.
			for(int i=0; i<6;i++){
				int difficulty2 =  prefs.getInt("wavestar"+(i+difficulty), 0);
				ballCounts[i]=difficulty2;
			}

			backStack=1;
			setState(0);

			// load the page's drawables in the background
			Thread canvasLoader = new Thread(new LoadDrawablesTask(theview.this));
			canvasLoader.start();
		}
	}


	/**
	 * Hit test for a sprite treated as a rotated rectangle. Unanchored sprites take their
	 * half-size from ballIds and ballColors by kind; anchored sprites use their own length and
	 * width.
	 */
	private boolean containsPointInSprite(Sprite s, float x, float y) {
		float width;
		float height;
		if(!s.anchored){
			width=ballIds[s.kind]/2;
			height=ballColors[s.kind]/2;
		}
		else{
			width = s.length/2.0F;
			height = s.width/2.0F;
		}
		// distanceTo gives the plain distance, not its square.
		float sqDistance =distanceTo(s,x, y);
		float maxDistance =Math.max(width, height);
		// Quick reject: no point of the rectangle lies farther from its center than the larger
		// half-size times about sqrt(2). For example, half-sizes 30 and 20 reject anything beyond
		// 42.4.
		if(sqDistance >maxDistance*1.414f){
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
		// The point is inside only if its projection onto ab lies within 0..|ab|² and its
		// projection onto ad lies within 0..|ad|². Points on an edge count as inside.
		float amab = amX*abX+amY*abY;
		float adab= amX*adX+amY*adY;
		if(amab<0 || amab> abX*abX+abY*abY) return false;
		if(adab<0 || adab>adX*adX+adY*adY) return false;
		return true;
	}


	private float toCanvasX(float x) {
		return (x-offsetX2)*zoom*bitmapScale;
	}
	static float angleTo(Sprite s, float posX, float posY) {
		return(float)Math.atan2(posY-s.posY, posX-s.posX);
	}


	/**
	 * Resets the ball's motion and angle at the given point and marks an undo as available. The
	 * return value is always 0.
	 */
	private int placeBall(float x, float y) {
		ball.running=true;
		ball.posX=x; ball.posY=y;
		ball.shiftX=0;
		ball.shiftY=0;
		ball.angle=0;
		tiltX=x;
		tiltY=y;
		hasUndo=true;
		if(ballVisible){
			distToPlayer=distanceTo(ball,touchX,touchY);
			dragOffsetX=distToPlayer;
		}
		return 0;
	}

	/**
	 * Claims the first sprite that is not running and restarts its animation. When all are busy,
	 * slot 0 is taken over and whatever it was showing is lost.
	 */
	private static int acquireSprite(Sprite[] a) {
		for(int i=0;i<a.length;i++) if(!a[i].running) {
			a[i].running=true;a[i].frame=0;
			return i;
		}
		a[0].running=true; //none free: reuse the first
		a[0].frame=0;
		return 0;
	}

	private void drawOptionsPanel(Canvas canvas) {
		int skipPosX=260;
		int skipPosY=274;
		// While the panel is open, it is drawn over a translucent clipped rectangle. save and
		// restore keep that clip from affecting later drawing.
		if(debugMode2){ //options menu is showing
			drawIcon(canvas, settingsButtonUp,657,180);

			// translucent panel behind the options
			clipPath.reset();
			clipPath.moveTo(250*bitmapScale, (screenHeight-190*bitmapScale));
			clipPath.lineTo(250*bitmapScale,(screenHeight-472*bitmapScale));
			clipPath.lineTo(760*bitmapScale,(screenHeight-472*bitmapScale));
			clipPath.lineTo(760*bitmapScale,(screenHeight-190*bitmapScale));

			canvas.save();
			canvas.clipPath(clipPath);
			canvas.drawARGB(200,140,170,255);
			canvas.restore();
		
			
			drawLabel("Zoom Setting is:  ", canvas,657, 462-fillPaint.getFontSpacing(),fillPaint);

			if(zoomSetting==1.0F){
				drawIcon(canvas, this.viewButtonClose,657,462);	
			}
			else{
				drawIcon(canvas, this.viewButtonFar,657,462);
			}
			
			if(state!=0){
				drawIcon(canvas,this.skipButton,skipPosX,skipPosY);
			}

			drawIcon(canvas,this.changeNameButton,skipPosX,skipPosY+94);
			
			drawLabel("Ball Image:  ", canvas,657, 368-fillPaint.getFontSpacing(),fillPaint);
			//change ball graphic button
			drawIcon(canvas,this.ballButton,657,368);
			drawIcon(canvas,this.animationFrames[16][0],657+21,368-12);

		
			if(this.menuOpen){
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
		return (y-offsetY)*zoom*bitmapScale;
	}
	static float distanceTo(Sprite s, float x, float y) {
		float p=s.posX-x, q=s.posY-y;
		return  FloatMath.sqrt(p*p+q*q);
	}




	/**
	 * The hit boxes are 93 by 74 and end at the same y values where the options panel draws its
	 * icons. Moving an icon needs the same change here. Each touch handles at most one button.
	 */
	private void handleOptionsTouch(float x, float y) {
	

		boolean inOptionsRegion=(x>657 && x<657+93 && y<180 && y>180-74); 

		if(inOptionsRegion){			
			// Touching the settings button only opens or closes the panel. The other buttons
			// respond only while it is open.
			debugMode2=!debugMode2;
			return;
		}
		else if(debugMode2){
			boolean inChangeBallImageRegion= (x>657 && x<657+93 && y<368 && y>368-74);
			if(inChangeBallImageRegion){
				dimLevel();				
				this.ballImage++;
				//loop around to the beginning of the ball images
				if(this.ballImage>=ballImages.length){
					this.ballImage=0;
				}
				animationFrames[16][0]=ballImages[ballImage];
				SharedPreferences prefs=activity.getAppPrefs();
				SharedPreferences.Editor edit=prefs.edit();
				edit.putInt("currentballimg", this.ballImage);
				edit.commit();
				return;
			}

			boolean inChangeViewRegion=(x>657 && x<657+93 && y<462 && y>462-74);
			if(inChangeViewRegion){

				dimLevel();
				SharedPreferences prefs=activity.getAppPrefs();
				SharedPreferences.Editor edit=prefs.edit();

				// Zoom toggles between 1.0 and 0.7. The help message appears only the first time
				// the far view is chosen. The flag and the zoom are saved with the same commit.
				if(zoomSetting!=1.0F){
					zoomSetting=1.0F;
				}
				else{
					//show help balloon for the far view once.
					zoomSetting=0.7F;
					if(!prefs.getBoolean("hasusedfarview", false)){
						edit.putBoolean("hasusedfarview", true);
						showMessage("Zoom Level","In the far view, the box around the ball shows the limit of your grapple. You can't grab things outside the box.");
					}
				}

				edit.putFloat("defaultzoomfactor", zoomSetting);
				edit.commit();
				return;
			}
			
			boolean changeNameTouch=(x>260 && x<382 && y<368 && y>368-74);
			if(changeNameTouch){
				dimLevel();				
				Message msg=handler.obtainMessage();
				msg.arg1=4;
				handler.sendMessage(msg);
				return;

			}
			
			// Skip exists only outside state 0, matching where the options panel draws it.
			boolean isSkipButton=(state!=0 && x>260 && x<382 && y<274 && y>274-74);
			if(isSkipButton){
				dimLevel();
				nextLevel();
				return;
			}
			
			boolean isOptions=(x>402 && x<402+optionsButton.getIntrinsicWidth() && y<274 && y>274-optionsButton.getIntrinsicHeight());
			if(isOptions){		    	
				menuOpen=true;
				Message msg=handler.obtainMessage();
				msg.arg1=16;
				
				handler.sendMessage(msg);
			
				return;

			}
		}
	
	return;
	}
	
	private void drawWorld(Canvas canvas){
		
		int marginRight =this.screenWidth;
		int marginBottom =this.screenHeight;

		pulseHighlight();
		
		walloop:
		for(Wall w:walls){
			if(!w.active){
				continue;
			}
			//draw only if the bounding box is on the screen
			if(!(w.bounds.right<offsetX2 || w.bounds.left>boardDepth
					|| w.bounds.top<offsetY || w.bounds.bottom>viewWidth2)){
				//clip to the wall's outline
				if(!w.isCircle){
					 clipPath.reset();
					 clipPath.moveTo(toCanvasX(w.xs[0])
							 , marginBottom-toCanvasY(w.ys[0]));
					 for(int i=1;i<w.xs.length;i++){
						 clipPath.lineTo(toCanvasX(w.xs[i]),
								 marginBottom-toCanvasY(w.ys[i]));
					 }
				 }
				 else{
					 clipPath.reset();
					 clipPath.addCircle(toCanvasX(w.centerX),marginBottom-toCanvasY(w.centerY), w.radius*bitmapScale*zoom,Path.Direction.CW);
				 }
				 // Every save here is matched by the restore below. Otherwise the clip would carry
				 // over to the next wall.
				 canvas.save();
				 canvas.clipPath(clipPath);
				 if(w.mode!=5){
					 if(debugMode){
						 
					 Drawable d=iconForObject(w);
					 Rect r=w.bounds;
		             float spacing=400*zoom;
		
		             
		             //make start position correct in x and y
		             float startX;
		             // Steps from the scroll phase until passing the left edge, then backs off one
		             // step. This way the first tile starts at or before the edge and the tiles
		             // line up with neighbouring walls.
		             for(startX=-this.lastX; startX<toCanvasX(r.left); startX+=spacing);
		             startX-=spacing;
		             float startY;
		             for(startY=-this.lastY; startY<toCanvasY(r.top); startY+=spacing);
		             float x=startX;
		             float y=startY;
		             float sourceY=toCanvasY(r.bottom);
		             float sourceX=toCanvasX(r.right);
		             while(y>sourceY){ 
		                 while(x<sourceX){
		                	 drawScaledDrawable(canvas,d, x,y);
		                     x+=spacing;
		                 }
		                 x=startX;
		             	y-=spacing;  // this draw one row at a time
		             }
				 }
					 else{
						 Drawable d=iconForObject(w);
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
					 canvas.drawPaint(gridPaint);
				 }
				 canvas.restore();
			}
			 
			 // Only mode 2 walls with subMode 0 emit particles.
			 if(w.mode!=2 || w.subMode!=0) continue;
			// The timer runs down in proportion to the perimeter, so longer outlines emit more
			// often. The next delay is random, between 0 and elevation.
			spawnTimeLimit-=frameDelta*w.perimeter;
			 if(spawnTimeLimit<0){
				 spawnTimeLimit=elevation*(float)Math.random();
				 float param, side;
				 if(!w.isCircle){
					 // pick a random point along the outline
					 param=(float)Math.random()*w.perimeter;
					 int i=0;
					 int j=1;
					 for(;;) {
						 side=distance(w.xs[i],w.ys[i],w.xs[j],w.ys[j]);
						 if(param<side) {
							 PreciseTimedSprite particle;
							 // Segments running toward smaller x spawn nothing this time; the loop
							 // moves on to the next wall.
							 if(w.xs[j]<w.xs[i]) continue walloop;
							 // Interpolates along the segment. For example, param 30 on a side of
							 // length 60 picks its midpoint, then raises it 15 units.
							 particle=spawnTimedSprite( param/side*(w.xs[j]-w.xs[i])+w.xs[i],param/side*(w.ys[j]-w.ys[i])+w.ys[i]+15.0F); 
							 particle.shiftY=40.0F; 
			    			 keepInBounds(particle,w);
			    			 continue walloop;
						 }
						 param-=side;
						 i++;
						 if(i>=w.xs.length) i=0;
						 j=i+1;
						 if(j>=w.xs.length) j=0;
					 }
				 }
				 else{
					 // Circles emit on only about half of the triggers, and only from the half
					 // with angle 0..pi.
					 if(Math.random()>0.5) continue walloop;
					 float angle=(float)(Math.random()*Math.PI);
					 PreciseTimedSprite particle=spawnTimedSprite(w.radius*FloatMath.cos(angle)+w.centerX,w.radius*FloatMath.sin(angle)+w.centerY+15.0F); 
					 particle.shiftY=40.0F; 
					 keepInBounds(particle,w);
				 }
			 }
		}

		 
		 // Each exposed edge of the world gets its own clip. It is filled with the grid paint when
		 // the edge's counter is 5, otherwise with tiles chosen by the counter and its color.
		 if(offsetY<boundTop){
			 clipPath.reset();
			 clipPath.moveTo(0,marginBottom);
			 clipPath.lineTo(marginRight,marginBottom);
			 clipPath.lineTo(marginRight, marginBottom-toCanvasY(boundTop));
			 clipPath.lineTo(0, marginBottom-toCanvasY(boundTop));
			 clipRect.top=(int)toCanvasY(boundTop);
			 clipRect.bottom=0; 
			 clipRect.left=0;
			 clipRect.right=marginRight;
			 
			 canvas.save();
			 canvas.clipPath(clipPath);
			 if(bottomEdgeIndex==5){
				 canvas.drawPaint(gridPaint); 
			 }
			 else if(debugMode){
				 Drawable d=iconFor(bottomEdgeIndex,bottomEdgeColor);
				 Rect r=clipRect;
	             float spacing=400*zoom;
	
	             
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
				 
			 drawTiledRect(iconFor(bottomEdgeIndex,bottomEdgeColor),clipRect,canvas);
			 }
			 canvas.restore(); 
			 }
		 if(viewWidth2>bottomWall){
			 clipPath.reset();
			 clipPath.moveTo(0,0);
			 clipPath.lineTo(marginRight,0);
			 clipPath.lineTo(marginRight, marginBottom-toCanvasY(bottomWall));
			 clipPath.lineTo(0, marginBottom-toCanvasY(bottomWall));
			 clipRect.top =marginBottom;
			 clipRect.bottom=(int)toCanvasY(bottomWall);
			 clipRect.left=0;
			 clipRect.right=marginRight;
			 canvas.save();
			 canvas.clipPath(clipPath);
			 if(bottomCount==5){
				 canvas.drawPaint(gridPaint);  
			 }
			 else{
			 drawTiledRect(iconFor(bottomCount,bottomType),clipRect,canvas);
			 }
			 canvas.restore();
		 }
		 if(offsetX2<boundLeft){
			 clipPath.reset();
			 clipPath.moveTo(0,0);
			 clipPath.lineTo(0,marginBottom);
			 clipPath.lineTo(toCanvasX(boundLeft),marginBottom);
			 clipPath.lineTo(toCanvasX(boundLeft),0);
			 canvas.save();
			 canvas.clipPath(clipPath);
			 clipRect.right=(int)toCanvasX(boundLeft);
			 clipRect.left=0;
			 clipRect.top=(int)marginBottom;
			 clipRect.bottom=0;
			 if(attempts==5) canvas.drawPaint(gridPaint);
			 else drawTiledRect(iconFor(attempts,leftEdgeColor),clipRect,canvas);
			 canvas.restore();
		 }
		 // 854 is the view width at zoom 1, so this checks whether the right edge of the view
		 // passes boundRight.
		 if(offsetX2+854.0F/zoom>boundRight){
			 clipPath.reset();
			 clipPath.moveTo(marginRight,0);
			 clipPath.lineTo(marginRight,marginBottom);
			 clipPath.lineTo(toCanvasX(boundRight),marginBottom);
			 clipPath.lineTo(toCanvasX(boundRight),0);
			 clipRect.left=(int)toCanvasX(boundRight);
			 clipRect.right=marginRight;
			 clipRect.top=(int)marginBottom;
			 clipRect.bottom=0;
			 canvas.save();
			 canvas.clipPath(clipPath);
			 if(coinCount==5) canvas.drawPaint(gridPaint); 
			 else drawTiledRect(iconFor(coinCount,jumpCount),clipRect,canvas);
			 canvas.restore();
		 }

	}
	
	
	
	
	// snaps the selected vertex to the x or y of its closer neighbor
	private void alignToNeighbor(boolean vertically) {
		int prev,next;
		prev=selectedIndex-1;
		next=selectedIndex+1;
		if(prev<0) prev=selectedWall.xs.length-1;
		if(next>=selectedWall.xs.length) next=0;
		float s[];
		if(vertically){
			s=selectedWall.ys;
		}
		else{
			s=selectedWall.xs;
		}
		float holdValue=s[selectedIndex];
		float a=Math.abs(s[next]-s[selectedIndex]);
		float b=Math.abs(s[prev]-s[selectedIndex]);
		boolean setNext=a<b;
		if(setNext){
			s[selectedIndex]=s[next];
		}
		else{
			s[selectedIndex]=s[prev];
		}
		if(!selectedWall.isSimple()){
			showMessage("segments can't intersect.");
			s[selectedIndex]=holdValue;
		}
		else{
			if(vertically) showMessage("Aligned to neighbor y");
			else showMessage("Aligned to neighbor x");
			hasUndo=true;
		}
	}



	private void moveSprites(Sprite[] a) {
		for(Sprite s: a) if(s.running) {
			s.posX+=s.shiftX*frameDelta;
			s.posY+=s.shiftY*frameDelta;
		}
		
	}
	private float toWorldX(float x) {
		return x/zoom+offsetX2;
	}



	/**
	 * Mirrors the selected polygon wall about its center, vertically or horizontally.
	 * @param vertical
	 */
	private void mirrorSelectedWall(boolean vertical) {
		if(selectedWall.isCircle) {
			return;
		}
	    int length=selectedWall.xs.length; int i;
	    float nxs[]=new float[length];
	    float nys[]=new float[length];
	    for(i=0;i<length;i++) {
	       nxs[i]=selectedWall.xs[length-1-i];
	       nys[i]=selectedWall.ys[length-1-i];
	       if(vertical) nys[i]-=(nys[i]-selectedWall.centerY)*2;
	       else       nxs[i]-=(nxs[i]-selectedWall.centerX)*2;
	    }
	    selectedWall.xs=nxs;
	    selectedWall.ys=nys;
	    hasUndo=true;
	}
	
}
