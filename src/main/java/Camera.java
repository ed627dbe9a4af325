/*
 * Tracks a view that scrolls sideways over a level and queues its backdrop into Renderer each
 * frame. moveTo or setPosition sets the static posX, clamped to the level, and moveTo also runs
 * shake, which drives posY. update then picks one full-screen effect by timer, or in the idle case
 * queues a black fill, the strip-built road and the background. posX and posY are static, so every
 * Camera shares them.
 */
import javax.microedition.lcdui.Graphics;

public class Camera {
	
	static int screenWidth;
	static int screenHeight;
	static int levelWidth;
	static int levelHeight;
	int halfWidth;// 屏幕宽度的一半
	int velocity;// 摄像机水平速度
	
	static int posX;// 摄像机左上角x坐标值
    static int posY;// 摄像机左上角y坐标值
	DuelScreen owner; 

    int hitTimer;// 受到攻击效果持续时间
	int flashTimer;// 角色被击效果持续时间
	static byte[] backgroundImages={1,2,3,4,5,6};// 各关卡背景的图片编号
	static byte[] roadImages={51,52,53,54,55,56};// 各关卡地面的图片编号
	
	int roadShiftX;// 地面远端偏移横坐标值
    int roadLift;// 地面与背景偏移纵坐标值
    int roadStrips;// 地面分条数
    int roadOffset;// 角色最高点纵坐标值
    static byte shakeTimer=0;// 抖动效果时间
    int stunTimer;// 僵直时间
	
	public Camera(int sw, int sh, DuelScreen screen) {
		screenWidth = sw;
		screenHeight = sh;
		this.owner = screen;
		
		halfWidth = sw / 2;	
		velocity = 0;		
        // Fixed at 300, so the clamp in moveTo and setPosition keeps posX between 0 and 300 minus
        // screenWidth.
        levelWidth = 300;	// 关卡右边界坐标值
		levelHeight = sh;
		
	}
	

	public void moveTo(int x, int y)
	{
		// 每帧最多移动20像素以跟随目标
		if(Math.abs(x-posX-halfWidth)>20)
		{
			if(x-posX-halfWidth>=20)
		    {
		      posX+=20;
		    }
		    else
		    {
		      posX-=20;
		    } 
		}
		else
		{
			posX = (short)(x-halfWidth); 
		}

		posX = (short)Math.max(posX,0);
		posX = (short)Math.min(posX,levelWidth-screenWidth);


        shake();
	}
	
	
	public void setPosition(int x, int y)
	{
		posX = (short)(x-halfWidth);

	        posX = (short)Math.max(posX,0);
		posX = (short)Math.min(posX,levelWidth-screenWidth);
	}
	
	public void update() { 
		// Timers are checked in a fixed priority of flash, then stun, then hit, so only one effect
		// is queued and only that timer counts down per call.
		if (flashTimer > 0) {		
			--flashTimer;
			drawRedFlash();
			if (flashTimer == 0) {
			    // The end of flashTimer restores the sleep of the GameMIDlet frame loop to 100 ms.
			    GameMIDlet.frameDelay=100;
			}
			    
		} else if (stunTimer > 0) {
			--stunTimer;
			drawWhiteFlash();
		} else if (hitTimer > 0) {
			--hitTimer;
			drawHit();			
		} else
			drawIdle();
	}

	
	private void drawIdle()
	{
		
		Renderer.addStyledShape((byte)1, posX,posY, screenWidth,screenHeight,true,Graphics.LEFT|Graphics.TOP,0x000000,0);
	
	// 关卡地面	
		
       drawRoad(-50,screenHeight-35,0,roadImages[GameScreen.stageIndex]);
		
	//关卡背景
		
	Renderer.addSpriteImage(backgroundImages[GameScreen.stageIndex],
	(posX-(posX*(293-screenWidth)/(levelWidth-screenWidth))),
	screenHeight-35-roadLift,Graphics.LEFT|Graphics.BOTTOM,
    (byte)0,0);
	}
	
	public void drawRoad(int dx, int dy, int layer, int image)
	{
	roadStrips = 25;
    // Example: screenWidth 240 and posX 200 gives roadShiftX = 80*160/240 = 53.
    roadShiftX = (posX-screenWidth/2)*(400-screenWidth)/(screenWidth);
    // e.g. screenHeight 320 and roadOffset 200 give 50 - 75/4 = 32, so the farthest strip rises
    // 32*24/25 = 30 pixels.
    roadLift = roadStrips*2 - (screenHeight-45-roadOffset)/4;

    // Strip i draws the two-pixel source rows starting at 2*(24-i), so strip 0 takes rows 48 and
    // 49 at dy, and each later strip is shifted and raised by a growing share of roadShiftX and
    // roadLift.
    for (int i = 0; i < roadStrips; i++)
    {
       Renderer.addSpriteRegion(image,
	   dx+(roadShiftX*i)/roadStrips,
	   dy-(roadLift*i)/roadStrips,
	   0,2 * (roadStrips - 1 - i),400,2,Graphics.BOTTOM | Graphics.LEFT,
	   (byte)0,layer);
    }
   }
	
	private void drawHit()
	{	Renderer.addStyledShape((byte)1, posX,posY, screenWidth,screenHeight,true,Graphics.LEFT|Graphics.TOP,0x000000,10);
	}
	
	private void drawRedFlash()
    {int color =(GameMIDlet.frameCount % 2 != 0)? 0xffffff: 0xff0000;
	Renderer.addStyledShape((byte)1, posX, posY,screenWidth, screenHeight,true,Graphics.LEFT | Graphics.TOP,color,10);}
	
	private void drawWhiteFlash()
	{int color =(GameMIDlet.frameCount % 2 != 0) ?  0xffffff : 0x000000;
    Renderer.addStyledShape((byte)1, posX, posY,screenWidth,screenHeight,true,Graphics.LEFT | Graphics.TOP,color,10);}
	
	public void shake(){
		if (shakeTimer > 0) {
	        --shakeTimer;
	        // After the decrement an odd count lifts posY by 5 and an even count drops it back, so
	        // from posY 0 and shakeTimer 4 the frames give -5, 0, -5, 0, and the next call with 0
	        // resets posY.
	        posY = (shakeTimer % 2!=0) ? (short)(posY - 5) : (short)(posY + 5);
	    } else {
	        posY = 0;
	    }
	}

}
