import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * First screen that startApp shows. It sets the sound prompt (scene 24) and, once shown, hands
 * the display to the GameScreen that runs every scene.
 */
public class MainScreen extends Canvas
{
    GameScreen screen;

    public MainScreen(GameMIDlet midlet, GameScreen screen)
    {
        this.screen = screen;
        GameScreen.setScene((byte) 24);
    }

    protected void showNotify()
    {
        GameMIDlet.display.setCurrent(screen);
    }

    protected void paint(Graphics g)
    {
    }
}
