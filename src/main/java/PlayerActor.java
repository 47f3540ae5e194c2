/*
 * Player-controlled tile actor. update reads the held direction keys from GameScreen static flags
 * only while no move is under way, and counts down spawn and hit flashing. Pressing the direction
 * opposite the current facing first only turns the actor. The step then waits until that key is
 * still held 250 ms later, while any other direction steps at once. setAnimation and paint choose
 * the animation, facing and flash layer and draw short trail lines. fire runs the action held in
 * pendingAction: a shot that may nudge the sprite, a hunter spawn, a shock, or a reset.
 */
import javax.microedition.lcdui.Graphics;

public class PlayerActor extends TileActor
{
    public static byte preloadFlag;
    /**
     * Chooses what fire does: 0 to 3 shoot, 4 starts a shock, 5 spawns a hunter and 6 resets to 0.
     */
    public byte pendingAction;
    /**
     * pendingAction goes back to this value after the one-shot actions 4 and 5.
     */
    public byte idleAction;
    public byte trigger;
    public boolean wasHit;
    /**
     * Static, so it is set by fire and cleared by the next paint of any PlayerActor.
     */
    public static boolean recoil;
    public int moveDirection;
    /**
     * -1 means no turn is pending; otherwise it is the time a reverse turn was made, and the next
     * step in that direction waits until more than 250 ms have passed.
     */
    public long lastToggleTime;
    
    public PlayerActor(Tile board,int startTileX,int startTileY,int kind)
    {
        super(board,startTileX,startTileY,kind);
        pendingAction = 0;
        idleAction = 0;
        team = 1;
        speed = 1376256;
        wasHit = false;
        lastToggleTime = -1L;
        // Because recoil is static, creating a player also drops any nudge still pending from
        // another one.
        recoil = false;
        // Extra lives are copied from GameScreen.extraLives at creation.
        extraLives = (byte)GameScreen.extraLives;
        flashing = true;
        // Starting at -20 and ending at 20, spawn flashing lasts 40 calls of update.
        hitElapsed = -20L;
    }
    
    public void update()
    {
        // Once animDone is set, update does nothing at all, including the flash and stuck timers.
        if(!animDone)
        {
            //recover from stuck state after 10s
            if(stuck && System.currentTimeMillis() - hitTime >= 10000L)
            {
                stuck = false;
                dying = false;
                flashing = false;
            }
            //end invulnerability after 20 ticks
            if(flashing)
            {
                hitElapsed++;
                // While stuck, flashing goes on past 20 until the 10-second release above.
                if(!stuck && hitElapsed >= 20L)
                {
                    dying = false;
                    flashing = false;
                }
            }
            // A stopped actor only updates its score; it reads no input and does not step.
            if(stopped)
            {
                tickScore();
                return;
            }
            Thread.yield();
            // Input is read only between moves (moveState 0) or while hidden, and hidden is
            // cleared as soon as input is taken.
            if(moveState == 0 || hidden)
            {
                // The target starts as the current tile, so a frame with no accepted key leaves it
                // unchanged.
                nextTileX = tileX;
                nextTileY = tileY;
                nextTileIndex = tileIndex;
                hidden = false;
                //check movement input (debounced by 250ms)
                if(GameScreen.downHeld || GameScreen.downAltHeld)
                {
                    // Facing up (3) and pressing down only turns the actor and starts the timer.
                    // If down is still held after more than 250 ms, the step happens. From any
                    // other facing, lastToggleTime is -1 and the step is taken at once.
                    if(animFrame == 3)
                    {
                        animFrame = 4;
                        lastToggleTime = System.currentTimeMillis();
                    }
                    else if(lastToggleTime == -1L || System.currentTimeMillis() - lastToggleTime > 250L)
                    {
                        lastToggleTime = -1L;
                        animFrame = 4;
                        moveState = 4;
                        nextTileY++;
                        // In the flat index, one row down adds Level.mapColumns.
                        nextTileIndex += Level.mapColumns;
                        moveReady = true;
                    }
                }
                else if(GameScreen.rightHeld)
                {
                    if(animFrame == 1)
                    {
                        animFrame = 2;
                        lastToggleTime = System.currentTimeMillis();
                    }
                    else if(lastToggleTime == -1L || System.currentTimeMillis() - lastToggleTime > 250L)
                    {
                        lastToggleTime = -1L;
                        animFrame = 2;
                        moveState = 2;
                        nextTileX++;
                        nextTileIndex++;
                        moveReady = true;
                    }
                }
                else if(GameScreen.upHeld || GameScreen.upAltHeld)
                {
                    // Up mirrors down: facing down (4) turns first, and the same timer gates the
                    // step.
                    if(animFrame == 4)
                    {
                        animFrame = 3;
                        lastToggleTime = System.currentTimeMillis();
                    }
                    else if(lastToggleTime == -1L || System.currentTimeMillis() - lastToggleTime > 250L)
                    {
                        lastToggleTime = -1L;
                        animFrame = 3;
                        moveState = 3;
                        nextTileY--;
                        nextTileIndex -= Level.mapColumns;
                        moveReady = true;
                    }
                }
                else if(GameScreen.leftHeld)
                {
                    // Left mirrors right: facing right (2) only turns first.
                    if(animFrame == 2)
                    {
                        animFrame = 1;
                        lastToggleTime = System.currentTimeMillis();
                    }
                    else if(lastToggleTime == -1L || System.currentTimeMillis() - lastToggleTime > 250L)
                    {
                        lastToggleTime = -1L;
                        animFrame = 1;
                        moveState = 1;
                        nextTileX--;
                        nextTileIndex--;
                        moveReady = true;
                    }
                }
            }
            //facing changed while moving or turning
            if((moveReady || lastToggleTime != -1L) && lastFacing != animFrame)
                placeAt(getCenterX() / 14,getCenterY() / 14);
            // Recording the facing every frame makes the test above fire only on the frame the
            // facing changes.
            lastFacing = animFrame;
            step();
        }
    }
    
    /**
     * Directions pair up as 1/5, 0/4, 2/6 and 3/7. stepCount picks the board animation, and
     * transform becomes the facing drawn in paint. Calls are ignored once the actor is stopped or
     * finished.
     */
    public void setAnimation(int dir,int base)
    {
        if(animDone || stopped)
            return;
        frameCounter = 0;
        moveDirection = dir;
        // transform resets to 0, so a direction outside 0 to 7 draws unflipped and keeps the
        // previous stepCount.
        transform = 0;
        switch(moveDirection)
        {
            case 1:
            case 5:
                stepCount = 0; break;
            case 0:
            case 4:
                stepCount = 0; transform = 2; break;
            case 2:
            case 6:
                stepCount = 1; break;
            case 3:
            case 7:
                stepCount = 1; transform = 1; break;
        }
        board.computePosition(0,stepCount);
    }
    
    public void paint(Graphics gfx)
    {
        // A stopped actor is drawn with drawSprite alone: no nudge, flash or trail lines.
        if(stopped)
        {
            drawSprite(gfx);
            return;
        }
        int dx = 0,dy = 0;
        // The static one-shot nudge is set by fire. It shifts the sprite 3 pixels against
        // the facing for one frame; a left facing gets +3 in x.
        if(recoil)
        {
            recoil = false;
            switch(animFrame)
            {
                case 1: dx = 3; dy = 0; break;
                case 2: dx = -3; dy = 0; break;
                case 3: dx = 0; dy = 3; break;
                case 4: dx = 0; dy = -3; break;
            }
        }
        // Subtraction binds before the shift, so the camera-relative 16.16 fixed-point position is
        // shifted down to its integer part before the nudge is added.
        board.offsetX = (fixedX - Level.cameraX >> 16) + dx;
        board.offsetY = (fixedY - Level.cameraY >> 16) + dy;
        board.transform = transform;
        //flash during invulnerability
        if(flashing && (hitElapsed / 2L & 1L) == 0L)
            board.tileMap = buffer;
        else
            board.tileMap = mapLayer;
        board.draw(gfx);
        //draw particle trail lines
        gfx.setColor(170,192,255);
        if(!Level.hideLines)
        {
            // Up to three jittered lines are drawn per frame, each with fresh random offsets.
            for(int i = 0; i < 3; i++)
            {
                int x1,y1,x2,y2;
                switch(moveDirection)
                {
                    // Any moveDirection other than 4 to 7 returns from paint, so only those four
                    // directions draw trails.
                    default: return;
                    // Lines start one pixel past the right edge and run 3 to 10 pixels further
                    // right, since nextRandom() & 7 gives 0 to 7 before 3 is added.
                    case 4:
                        x1 = board.offsetX + board.cellWidth;
                        y1 = y2 = board.offsetY + (board.cellHeight>>1) + GameData.nextRandom() % 5 - 2 + 5;
                        x2 = x1 + (GameData.nextRandom() & 7) + 3;
                        break;
                    case 5:
                        x1 = board.offsetX - 1;
                        y1 = y2 = board.offsetY + (board.cellHeight>>1) + GameData.nextRandom() % 5 - 2 + 5;
                        x2 = x1 - (GameData.nextRandom() & 7) - 3;
                        break;
                    // Vertical lines start at the bottom edge and extend 3 to 10 pixels, plus 2,
                    // below it. Then x1 moves 1 pixel and x2 moves 2 pixels away from the
                    // horizontal centre, so the line slants outward.
                    case 6:
                        x1 = x2 = board.offsetX + (board.cellWidth>>1) + GameData.nextRandom() % 5 - 2;
                        y1 = (y2 = board.offsetY + board.cellHeight) + (GameData.nextRandom() & 7) + 3;
                        if(board.offsetX + board.cellWidth/2 > x1) { x1--; x2 -= 2; }
                        else { x1++; x2 += 2; }
                        y1 += 2;
                        break;
                    case 7:
                        x1 = x2 = board.offsetX + (board.cellWidth>>1) + GameData.nextRandom() % 5 - 2;
                        y1 = (y2 = board.offsetY) - (GameData.nextRandom() & 7) - 3;
                        if(board.offsetX + board.cellWidth/2 > x1) { x1--; x2 -= 2; }
                        else { x1++; x2 += 2; }
                        y1 -= 2;
                        break;
                }
                // Each line runs from (x1, y2) to (x2, y1), shifted by the view origin.
                gfx.drawLine(GameScreen.viewX + x1,GameScreen.viewY + y2,GameScreen.viewX + x2,GameScreen.viewY + y1);
            }
        }
    }
    
    /**
     * Runs the action that pendingAction selects. The shot sound plays only when sound
     * is enabled.
     */
    public void fire()
    {
        if(stopped || animDone)
            return;
        byte savedAnim = animFrame;
        // The sound plays before the switch on pendingAction. It therefore sounds for every
        // action, including spawn, shock and reset, and also for calls in which the 500 ms limit
        // below skips the shot.
        if(GameScreen.soundEnabled)
            GameScreen.sound.play(GameData.shotSound[0],0);
        // Cases 0 and 2 set the nudge and go on to the rate-limited shot; cases 1 and 3 shoot
        // without it.
        switch(pendingAction)
        {
            case 0:
            case 2:
                recoil = true;
                break;
            case 1:
            case 3:
                break;
            case 5:
                //spawn a new hunter from the level's spec
                if(Level.followTarget != null)
                {
                    Hunter relay = new Hunter(Level.followTarget);
                    Level.actors.addElement(relay);
                    Level.rebuildDrawOrder();
                    pendingAction = idleAction;
                    return;
                }
                // With no followTarget, pendingAction stays at 5, so the next fire tries the spawn
                // again.
                return;
            case 4:
                pendingAction = idleAction;
                Level.startShock((short)tileX,(short)tileY);
                return;
            case 6:
                // Case 6 resets to 0, not to idleAction.
                pendingAction = 0;
                return;
            default:
                return;
        }
        //repeat the action at most every 500ms
        if(System.currentTimeMillis() - lastRepeatTime >= 500L)
        {
            lastRepeatTime = System.currentTimeMillis();
            // The shot kind is pendingAction plus one, so action 2 fires kind 3.
            Level.fireShots(this,(byte)(pendingAction + 1));
        }
    }
}
