/*
 * Keeps one media Player for each loaded resource file, keyed by file name, and plays it with a
 * repeat count. load creates and registers a player, and play stores the count and starts the
 * player. As the listener, playerUpdate restarts a player at end of media while its count is
 * positive or -1, and lowers a positive count by one each time. currentPlayer holds whichever
 * player was used last. Media exceptions are caught and ignored.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundManager implements PlayerListener
{
    private Hashtable playersByName;
    private Vector playerNames;
    /**
     * Repeats left for each Player: a positive count goes down by one, -1 repeats forever, and 0
     * ends play at end of media.
     */
    private Hashtable loopCounts;
    private Player currentPlayer;

    SoundManager()
    {
        playersByName = new Hashtable();
        playerNames = new Vector();
        loopCounts = new Hashtable();
    }

    public void load(String fileName, String type)
    {
        currentPlayer = createPlayer(fileName, type);
        // A sound that cannot be loaded is left out, so play and stop skip it.
        if (currentPlayer == null)
            return;
        playersByName.put(fileName, currentPlayer);
        playerNames.addElement(fileName);
        // The count starts at 0, so a player plays once unless play sets another count.
        Integer n = new Integer(0);
        loopCounts.put(currentPlayer, n);
    }

    public void playerUpdate(Player p, String ev, Object evData)
    {
        try
        {
            if( ev.equals(PlayerListener.END_OF_MEDIA) )  {
                Integer n = (Integer) loopCounts.get(p);
                p.stop();
                p.deallocate();

                // A count of 2 plays three times in all: 2 becomes 1, 1 becomes 0, and at 0 the
                // player is not restarted.
                if ( n.intValue() > 0  ||  n.intValue() == -1) 
                {
                   if ( n.intValue() > 0 )
                      n = new Integer( n.intValue() - 1 ); 
                    loopCounts.put(p, n);
                    p.start();
                }
                
            }          
         }
         catch (Exception e)  { }
    }

    public void play(String fileName, int numReps)
    {
        if ( !playersByName.containsKey( fileName ) )
           return;  // The player was not loaded 

        currentPlayer = (Player) playersByName.get(fileName); 
 
        if (currentPlayer != null)
            try 
           {
            
            // A player that is already playing is left alone, and its repeat count is kept.
            if (currentPlayer.getState() == Player.STARTED)
                  return;
               if (currentPlayer.getState() == Player.PREFETCHED)
               {
                  currentPlayer.deallocate();
                  return;
               }
                  
                  Integer n = new Integer(numReps);
                  loopCounts.put(currentPlayer, n);
                  currentPlayer.start();
           }
         catch (Exception e)  { }
    }
    
    public void stop(String fileName)
    {
        if ( !playersByName.containsKey( fileName ) )
           return;  // The player was not loaded 

        currentPlayer = (Player) playersByName.get(fileName);
        
        if (currentPlayer != null)
        {
            try
            {
                currentPlayer.stop();
                currentPlayer.deallocate();
            }
            catch (MediaException me) { }
        }
    }    

    private Player createPlayer(String fileName, String type)
    {
        Player p = null;
        try
        {
            // The file is looked up from the classpath root through the active canvas's class. A
            // failure in the lookup or in creation is caught, and null is returned, which load
            // then skips.
            InputStream is = GameScreen.activeCanvas.getClass().getResourceAsStream( "/" + fileName);
            p = Manager.createPlayer( new DataInputStream(is), type);

            if (p.getState() == Player.PREFETCHED)
                p.deallocate();
            
            p.addPlayerListener(this);          
        }
        catch (Exception e) { }

        return p;
    }
}
