/*
 * Entry point of the game as a platform application. The constructor builds the GameScreen.
 * startApp shows the screen and starts the game while running is true. The static destroyed flag
 * lets destroyApp's body run only once, which stops the game and clears the display before
 * notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//main midlet class for the game
public class HauntedTreasure extends MIDlet
{
    public GameScreen game;
    public boolean running;
    public static boolean destroyed;
    
    public HauntedTreasure()
    {
        running = true;
        game = new GameScreen(this);
    }
    
    //show the game canvas and start the game
    public final void startApp()
    {
        if(running)
        {
            Display.getDisplay(this).setCurrent(game);
            game.startGame();
        }
    }
    
    public final void pauseApp()
    {
    }
    
    public final void destroyApp(boolean conditional)
    {
        if(!destroyed)
        {
            destroyed = true;
            game.stopGame();
            Display.getDisplay(this).setCurrent(null);
            notifyDestroyed();
            running = false;
        }
    }
}
