package org.calretra.angular;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

class theview extends SurfaceView implements SurfaceHolder.Callback {

boolean running;
boolean dragging;
int backgroundIndex;
boolean ballVisible;
float touchX;
float touchY;
float dragOffsetX;
float distToPlayer;
Wall selectedWall;
Rope draggedWall;
Sprite selectedBall;
int selectedIndex;
boolean hasUndo;
String levelName2;
Ball ball;
Sprite[] balls2;
Cannon[] bgTiles;
Cannon[] effectsB;
float dragStartX;
float dragStartY;
boolean dragging3;
float dragDistance;
float dragDistance2;
boolean hintShown;
int lineColor;
int menuIndex;
int buttonIndex;
Ball2[] hinges;
Rope[] balls3;
Wall[] walls;
Bitmap background;
int levelId;
boolean levelDone;
boolean gameWon;
boolean canRestart;
boolean finished;
float checkA;
float checkASq;
float checkAFarSq;
long lastFrameTime;
int easeFrames;
volatile angular activity;
float touchX2;
float touchY2;
boolean canSave;
boolean dead;
boolean soundPlaying;
boolean challengeModeOn;
int viewWidth=480;
float zoom=1.0f;
float zoom2=zoom;
float offsetX=0;
float offsetY=0;
float viewWidth2=480;
float boardDepth=854;
int phase=0;
int currentLevel=1;
boolean debugMode=false;
boolean menuHidden=false;
boolean finishOnExit=false;
String levelCode="";
int tool=0;
int actionTarget=0;
float dragX=0;
float dragY=0;
float accumX=0;
float accumY=0;
float boundLeft=0;
float boundRight=1000;
float boundTop=0;
float bottomWall=1000;
int attempts=0;
int coinCount=0;
int bottomEdgeIndex=0;
int bottomCount=0;
int leftEdgeColor=0;
int jumpCount=0;
int bottomEdgeColor=0;
int bottomType=0;
String authorName="";
String creator="";
String comment="";
String hintLine4="";
String authorName2="";
int cachedKey=-1;
int screenWidth=1;
int screenHeight=1;
float[] ballX=new float[28];
float[] ballY=new float[ballX.length];
float[] ballVx=new float[ballX.length];
float[] ballVy=new float[ballX.length];
volatile Handler handler;
Resources res;

	private void handleTouch(float touchX,float touchY){	
	boolean useThisOne=false;
	// Once finished, only the two button areas respond: the right one dims and marks the level
	// done (outside debug), and the left one restarts or starts a free run.
	if(canRestart && finished){
		if(touchX>731 && touchX<824 && touchY<336 && touchY>262)useThisOne=true;
	if(useThisOne){dimLevel();if(debugMode==false)levelDone=true;}
	if(touchX>30 && touchX<123 && touchY<336 && touchY>262)useThisOne=true;
	else useThisOne=false;
	if(useThisOne){dimLevel();if(debugMode)startFreeRun();else{loadLevel(levelId);}}
	}
	else{
	float actualX,actualY;
		actualX=screenToWorldX(touchX);actualY=screenToWorldY(touchY);

	// A touch in the top-left 140 pixel corner starts dragging instead of grabbing.
	if(touchX>=-10 && touchX<140 && touchY<140 && touchY>-10) dragging=true;
	else{

	// A touch while the grab marker is shown only hides it.
	if(ballVisible){ballVisible=false;}
	else{boolean setOver=false;
	
		// When zoomed out, the grab point is clamped to a box around the ball, plus or minus 427
		// horizontally, plus 264 below and minus 240 above. Clamping plays a sound.
		if(zoom2<1){
			if(actualX>ball.posX+427){setOver=true;actualX=ball.posX+427;}
			if(actualX<ball.posX-427){setOver=true;actualX=ball.posX-427;}
			if(actualY>ball.posY+264){setOver=true;actualY=ball.posY+264;}
			if(actualY<ball.posY-240){setOver=true;actualY=ball.posY-240;}
			if(setOver)playSound(easeFrames,(float)0.2);
	
		}
		if(ball.running){
	// try the touched spot first, then spots shifted along the ball's orientation
	float[] mx={0,0,0,-0.05f,0.05f,-0.1f,0.1f,-0.15f,0.15f};
	float[] my={0,-0.05f,0.05f,0,0,0,0,0,0};
	for(int d=0;d<mx.length;d++){	float sX=(ball.shiftX*mx[d])+actualX+(ball.shiftY*my[d]);
		float sY=(ball.shiftY*mx[d])+actualY+(ball.shiftX*my[d]);
		if(isFreeSpot(sX,sY)){
			startGrab(sX,sY);
			return;
		}
	}
		}
		// This sound plays when no candidate spot was free or the ball isn't running.
		playSound(easeFrames,(float)0.2);}
	} 
	}
	}

/**
 * Returns true only if every record was written and the file closed; an IO error shows a message
 * and returns false.
 */
private boolean saveLevel(String toFile){
	boolean returnV = false;
	try{
		new File(Environment.getExternalStorageDirectory(), "/AngularVelocityEditor").mkdir();

		new File(Environment.getExternalStorageDirectory(), "/AngularVelocityEditor/TemporaryFiles").mkdir();
		
		File file = new File(Environment.getExternalStorageDirectory(), toFile);
		// The old file is deleted first so the output fully replaces it.
		file.delete();
			
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));

			if(canSave){
				writer.write("w");writer.newLine();
				writer.write("v");writer.newLine();
			}
		
		
			// Each record starts on a new line with its tag line, followed by one value per line.
			// Only running objects are written, and polygons with fewer than 3 vertices are
			// skipped.
			for(Wall faceUp:walls){
				
			   if(faceUp.running){
				   if(faceUp.isCircle==false){
						   if(faceUp.xs.length>=3){
		        	
		  writer.newLine();writer.write("w");writer.newLine();
		   writer.write(Integer.toString(faceUp.mode));writer.newLine();
		   writer.write(Integer.toString(faceUp.subMode));
		   
		            for(int mapped=0;mapped<faceUp.xs.length;mapped++){
		                writer.newLine();writer.write("v");writer.newLine();
		                        writer.write(Float.toString(faceUp.xs[mapped]));writer.newLine();
		                        writer.write(Float.toString(faceUp.ys[mapped]));
		            }
		       			}		    	  
			}
			else{// circle
		   		writer.newLine();writer.write("c");writer.newLine();
		   		writer.write(Integer.toString(faceUp.mode));writer.newLine();									
		   		writer.write(Integer.toString(faceUp.subMode));writer.newLine();
		   		writer.write(Float.toString(faceUp.centerX));writer.newLine();
		   		writer.write(Float.toString(faceUp.centerY));writer.newLine();
		   		writer.write(Float.toString(faceUp.radius));
		   			}
		    }
		 }
			for(Ball2 firstFrom:hinges)
			   if(firstFrom.running){
		   writer.newLine();writer.write("g");writer.newLine();
		   writer.write(Float.toString(firstFrom.posX));writer.newLine();
		   writer.write(Float.toString(firstFrom.posY));writer.newLine();
		   writer.write(Float.toString(firstFrom.angle));
	   			}
			
			for(Sprite secondFrom:balls2)
		    if(secondFrom.running){
		    	writer.newLine();writer.write("a");writer.newLine();
		   writer.write(Float.toString(secondFrom.posX));writer.newLine();
		   writer.write(Float.toString(secondFrom.posY));writer.newLine();
		   writer.write(Float.toString(secondFrom.angle));
	    	}
			
			for(Cannon fshFrom:bgTiles)
		    if(fshFrom.running){
		    	writer.newLine();writer.write("ga");writer.newLine();
		   writer.write(Float.toString(fshFrom.posX));writer.newLine();
		   writer.write(Float.toString(fshFrom.posY));writer.newLine();
		   writer.write(Float.toString(fshFrom.power));
	    	}
			
			for(Cannon fshFrom:effectsB)
		    if(fshFrom.running){
		    	writer.newLine();writer.write("gd");writer.newLine();
		   writer.write(Float.toString(fshFrom.posX));writer.newLine();
		   writer.write(Float.toString(fshFrom.posY));writer.newLine();
		   writer.write(Float.toString(fshFrom.power));
	    	}
			
			// The grab point is stored in world coordinates, and only while it is visible.
			if(ballVisible){
				writer.newLine();writer.write("gr");writer.newLine();
			   writer.write(Float.toString(touchX));writer.newLine();
			   writer.write(Float.toString(touchY));
			}
		
			for(Rope rope:balls3){
				if(rope.running){
					   writer.newLine();
					   writer.write("f");
					   writer.newLine();
					   writer.write(Float.toString(rope.posX));
					   writer.newLine();
					   writer.write(Float.toString(rope.posY));writer.newLine();
					   writer.write(Float.toString(rope.angle));writer.newLine();
					   writer.write(Float.toString(rope.ropeLength));writer.newLine();
					   writer.write(Float.toString(rope.stiffness));
	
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
	    
		   writer.write(backgroundIndex+"");writer.newLine();
			
writer.write(levelCode);writer.newLine();

		   writer.write("0");writer.newLine();
		   writer.write(boundLeft+"");writer.newLine();
		   writer.write(boundRight+"");writer.newLine();
		   writer.write(boundTop+"");writer.newLine();
		   writer.write(bottomWall+"");writer.newLine();
		   writer.write(attempts+"");writer.newLine();
		   writer.write(coinCount+"");writer.newLine();
		   writer.write(bottomEdgeIndex+"");writer.newLine();
		   writer.write(bottomCount+"");writer.newLine();
		   
		                writer.write(authorName);writer.newLine();
			writer.write(creator);writer.newLine();
			writer.write(comment);writer.newLine();
			writer.write(hintLine4);
			writer.newLine();writer.write(menuIndex+"");
			writer.newLine();writer.write(buttonIndex+"");
			writer.newLine();writer.write(""+leftEdgeColor);
			writer.newLine();writer.write(""+jumpCount);
			writer.newLine();writer.write(""+bottomEdgeColor);
			writer.newLine();writer.write(""+bottomType);
			writer.newLine();writer.write(authorName2);
			writer.newLine();
		   writer.flush();writer.close();
		   returnV=true;
		    }
			catch (IOException e)
			{ e.printStackTrace(); Log.w(this.getClass().getName(), "error");showMessage("couldn't write to SD");}   
		return returnV;
}

	private float screenToWorldY(float from){
		// Example: zoom2 2, offsetY 100, screen y 50 gives world y 125.
		return ((from/zoom2)+offsetY);
	}

	private void startGrab(float targetX,float targetY){
	dragging=false;ballVisible=true;touchX=targetX;touchY=targetY;
	dragOffsetX=grabDistance(ball,touchX,touchY);
	distToPlayer=dragOffsetX;
	float diffX2=touchX-ball.posX,diffY2=touchY-ball.posY;
	// evenly spaced points on the line from the ball to the grab point
	for(int n=0;n<ballX.length;n++){
		ballX[n]=ball.posX+(diffX2*n)/(ballX.length-1);
		ballY[n]=ball.posY+(diffY2*n)/(ballX.length-1);
	}
	// The velocity arrays are seeded with the starting positions, and the axes are crossed: x goes
	// into ballVy and y into ballVx.
	System.arraycopy(ballX,0,ballVy,0,ballX.length);
	System.arraycopy(ballY,0,ballVx,0,ballX.length);
	// checkA is 95 percent of the spacing between neighbouring points. For a 270 unit grab over 27
	// gaps, the spacing is 10, so checkA is 9.5, checkASq is 90.25 and checkAFarSq is 38 squared,
	// or 1444.
	checkA=distance(ball.posX,ball.posY,touchX,touchY)/(ballX.length-1)*(float)0.95;checkASq=checkA*checkA;
	checkAFarSq=checkA*(float)4;checkAFarSq*=checkAFarSq;
}

	private void unlockLevel(int toLevel){

	SharedPreferences settings=activity.getAppPrefs();
	
	// The stored highest level only ever rises; replaying an earlier level leaves it unchanged.
	if(toLevel>settings.getInt("hl",0)){
	SharedPreferences.Editor Ed = settings.edit();
	Ed.putInt("hl",toLevel);
	Ed.commit();
	currentLevel=toLevel;
	
	fetchLevelList("angularlevel"+toLevel);
	
	// Reaching level 4 marks the game as won.
	if(toLevel==4){
		gameWon=true;
	}
}}

private void setStatusText(String text){
	levelName2=text;
	// arg1 13 tells the handler to show levelName2, so it must be set before the message is sent.
	Message message = handler.obtainMessage();
		message.arg1 = 13;
		handler.sendMessage(message);	
}

	private void handleDrag(float touchX,float touchY){
	if(dragging3){
		if(isGameState()){
			float dragCoeff=(float)0.2;
			// The step shrinks when zoomed in past 1.1 and grows when zoomed out below 0.5, so the
			// on-screen feel stays roughly the same.
			if(zoom2>1.1)dragCoeff=(float)0.05;if(zoom2<(float).5)dragCoeff=(float)0.4;
			accumX+=(touchX-dragX)*dragCoeff;accumY+=(touchY-dragY)*dragCoeff;
			dragX=touchX;dragY=touchY;
			// only whole units of accumulated movement are applied
			if(Math.abs(accumX)>1 || Math.abs(accumY)>1){
				int moveX=(int)accumX;accumX-=moveX;
				int moveY=(int)accumY;accumY-=moveY;
				hasUndo=true;
				if(tool!=19 && actionTarget!=4) {
					if(actionTarget==2){
						// rotate
						double shiftVal=(moveX+moveY)*0.01f;
						
						// When the selection is not the selected wall, only the object's angle
						// changes.
						if(selectedBall!=selectedWall){selectedBall.angle+=shiftVal;}
						else{
							if(!selectedWall.isCircle){
							for(int r=0;r<selectedWall.xs.length;r++){
								double newAngle=Math.atan2(selectedWall.ys[r]-selectedWall.centerY,selectedWall.xs[r]-selectedWall.centerX);
								double oldLength=distance(selectedWall.xs[r],selectedWall.ys[r],selectedWall.centerX,selectedWall.centerY);
								
								selectedWall.xs[r]=(float)(selectedWall.centerX+(Math.cos(newAngle+shiftVal)*oldLength));
								selectedWall.ys[r]=(float)(selectedWall.centerY+(Math.sin(newAngle+shiftVal)*oldLength));
							}
							selectedWall.updateCenter();
							}
						}
					}
					else if(actionTarget==3){
						// resize
						if(selectedWall.isCircle){double grow=moveX+moveY;if(selectedWall.radius+grow>=10.0){selectedWall.radius=(float)(grow+selectedWall.radius);selectedWall.updateBounds();}}
						else{
							// Polygons are scaled about their centre by 0.5 percent per unit. A
							// step that would take the radius under 10 is dropped without being
							// applied.
							double shiftVal=1.0+((moveX+moveY)*0.005);
							if(selectedWall.radius*shiftVal<10)return;else{
							for(int r=0;r<selectedWall.xs.length;r++){
								double newAngle=Math.atan2(selectedWall.ys[r]-selectedWall.centerY,selectedWall.xs[r]-selectedWall.centerX);
								double oldLength=distance(selectedWall.xs[r],selectedWall.ys[r],selectedWall.centerX,selectedWall.centerY);
								
								selectedWall.xs[r]=(float)(selectedWall.centerX+(Math.cos(newAngle)*(oldLength*shiftVal)));
								selectedWall.ys[r]=(float)(selectedWall.centerY+(Math.sin(newAngle)*(oldLength*shiftVal)));
								}
							selectedWall.updateCenter();
							}
						}
					}
					else if(tool==18 && actionTarget==13){
						// moving a single vertex, or a circle's centre or radius
						if(selectedWall.isCircle==false){
						float tempX=selectedWall.xs[selectedIndex];
						float tempY=selectedWall.ys[selectedIndex];
						selectedWall.xs[selectedIndex]+=moveX;
						selectedWall.ys[selectedIndex]+=moveY;
							selectedWall.updateCenter();
							// A vertex move that makes the polygon self-intersect is undone by
							// restoring the saved coordinates.
							if(selectedWall.isSimple()==false){
								showMessage("segments can't intersect");
								selectedWall.xs[selectedIndex]=tempX;
								selectedWall.ys[selectedIndex]=tempY;
							}
							
					
						}
						else{
							showMessage("moving circle");
							// Index 0 moves a circle's centre. Any other index changes its radius
							// by moveX plus moveY.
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
					// A wall is recognised by its class matching walls[0]; it moves by shifting
					// every vertex, or a circle's centre, while other objects move by their
					// position.
					if(selectedBall.getClass()==walls[0].getClass()){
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
					selectedBall.posX+=moveX;selectedBall.posY+=moveY;
					}
			}
		}
		}
		else{
		
		dragDistance=screenToWorldX(touchX);
		dragDistance2=screenToWorldY(touchY);
			// Tool 16 previews a line from the drag start to the current world point; other tools
			// only show the hint.
			if(tool==16){
				draggedWall.setLine(dragStartX,dragStartY,dragDistance,dragDistance2,lineColor,true);
				
				hintShown=false;
			}
			else{hintShown=true;}
		}
	}
}

	private void loadLevel(int theLevel){
	if(finishOnExit)System.exit(0);
		levelId=theLevel;
		dead=true;
		// levelId is left one below theLevel when nextLevel() is called.
		levelId=theLevel-1;
		
		nextLevel();
		ball.running=true;
		setState(4);
		// The frame clock starts 100 ms ahead.
		lastFrameTime=System.currentTimeMillis()+100L;
		phase=1;resumeGame();
		dead=true;
	}

 final Bitmap getBackground(int whatBgToLoad){
	Bitmap bgToReturn;
	// cachedKey starts at -1, so the first call always decodes.
	if(whatBgToLoad==cachedKey)bgToReturn=background;
	else{
		
		if(whatBgToLoad!=0){
			if(whatBgToLoad==1)
				background=BitmapFactory.decodeResource(res,R.drawable.levelselectbackground);
			else if(whatBgToLoad==2)
				background=BitmapFactory.decodeResource(res,R.drawable.promobg);
			else
				background=BitmapFactory.decodeResource(res,R.drawable.bounceintroimage);
			
			}
		else{background=BitmapFactory.decodeResource(res,R.drawable.bounceintroimage);}
		
		// The bitmap is scaled and cached only once the screen size is known. Before that, every
		// call decodes again and returns the unscaled image.
		if(screenWidth>10){
			
			background=Bitmap.createScaledBitmap(background,screenWidth,screenHeight,true);
			cachedKey=whatBgToLoad;
		}
			bgToReturn=background;
		
	}
	return bgToReturn;
}
}
