/*
 * Runs a frame thread that, every frameDelay ms, bumps frameCount and repaints the shared
 * GameScreen, while startApp builds the menu and the exit dialog on the first start. frameCount
 * and frameDelay are static and are read or set by other classes. Clearing thread in destroyApp
 * ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable
{
    ExitDialog infoScreen;
    GameScreen canvas = new GameScreen();
    
    MainScreen mainScreen  = null;
    
    static short frameDelay = 100;
    static int frameCount = 0;
    Thread thread;

	//~ Static fields/initializers ===============================================

    static GameMIDlet instance;
    static Display display;

	//~ Constructors =============================================================

    public GameMIDlet()
    {
    	instance = this;
    	
        // The frame loop starts here, before startApp has created the screens or set the display,
        // and it runs until destroyApp.
        thread = new Thread(this);
	thread.start();
    }

	//~ Methods ==================================================================

    public void startApp()
    {   
        // mainScreen doubles as a first-start flag, so a resume after pauseApp keeps the existing
        // screens.
        if (mainScreen == null)
        {
            display = Display.getDisplay(this);        
           mainScreen = new MainScreen(this, this.canvas);

            infoScreen = new ExitDialog(this, this.canvas);
            display.setCurrent(mainScreen );

        }
    }

    public void pauseApp()
    {

    }

    public void destroyApp(boolean unconditional)
    {
        thread = null;
    }

    public static void quit()
    {
        // destroyApp stops the loop first, then notifyDestroyed tells the platform the MIDlet is
        // done.
        instance.destroyApp(true);

        instance.notifyDestroyed();
        instance = null;
    }

    public void run()
    {
        while (thread != null)
        {
            try
            {
                ++frameCount;
                Thread.sleep(frameDelay);

               canvas.repaint();

               // serviceRepaints blocks until the paint finishes, so frames never overlap; any
               // exception is swallowed and the loop goes on.
               canvas.serviceRepaints();
            }
            catch (Exception ex)
            {
            }
        }
    }
}
