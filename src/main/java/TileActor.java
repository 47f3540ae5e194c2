/*
 * Moves actors between cells of a row-major tile map, 14 pixels per cell, keeping positions in
 * 16.16 fixed point. A subclass gives a route through setRoute; advance reads the next entry and
 * picks one of four directions and the neighbouring cell. step then checks that cell, moves by
 * elapsed frame time, and commits the new cell once the centre crosses the shared border. The two
 * methods share moveReady, moveState, pendingMove and the nextTile fields, so advance must set a
 * direction before step can start a route move. Hits, score ticking, explosion drawing and a
 * visibility test build on the same coordinates and on static state in Level and GameScreen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class TileActor {
    /**
     * Hits left before onHit stops the actor; while it is above zero, a hit uses one and starts
     * the dying flash instead.
     */
    public byte extraLives;
    public byte lastFacing;
    public boolean locked;
    public boolean stopped;
    public boolean reversed;  // route traversal reversed (ping-pong)
    public boolean waiting;  // route timing pause
    public long moveStartTime;  // route pause start
    public long lastRepeatTime;  // route pause repeat tick
    public short repeatInterval;  // route pause repeat interval
    public boolean circular;  // route circular traversal flag
    public short routeIndex;  // current route index
    public short[] route;  // move route table (tile indices / wait encodings)
    public boolean routeLoops;  // route loops when end reached
    public int stepCount;  // animation step counter
    public int frameCounter;  // animation frame counter
    public int transform;
    public boolean paused;
    public boolean hidden;
    /**
     * Top-left of the sprite cell in 16.16 fixed point; the pixel value is fixedX >> 16 and the
     * centre comes from getCenterX.
     */
    public int fixedX;
    public int fixedY;
    public int speed;  // move speed (fixed-point)
    public int yOffset;  // vertical draw offset
    /**
     * advance only acts while this is set; step clears it when it starts a move or finds the next
     * cell closed, and advance clears it when a route pause begins.
     */
    public boolean moveReady;
    /**
     * Set by advance for each route entry; on arrival it makes step snap the actor to the cell
     * centre through placeAt.
     */
    public boolean pendingMove;
    public byte pose;
    public byte team;
    public short tileIndex;  // current tile index (y*columns+x)
    public boolean animDone;
    public int moveTarget;  // target coordinate on the moving axis
    public int nextTarget;  // half-step coordinate where the tile position switches
    public byte nextTileX;
    public byte nextTileY;
    public short nextTileIndex;
    public byte tileX;
    public byte tileY;
    /**
     * 0 is idle, 1 left, 2 right, 3 up, 4 down; advance sets it and step returns it to 0 on
     * arrival or when blocked.
     */
    public byte moveState;  // movement state
    /**
     * Last facing, 1 to 4 in the same order as moveState; step uses it while idle to choose
     * standing animations 0 to 3.
     */
    public byte animFrame;
    /**
     * tickScore awards points by kind, and onHit ignores kind 6.
     */
    public byte kind;
    public long lastStepTime;
    /**
     * Extra cell types this actor may not enter; cell types 51 and above already stop every actor
     * in step.
     */
    public byte[] blockedTiles;
    public boolean dying;
    public boolean stuck;
    public boolean flashing;
    public long hitTime;
    public long hitElapsed;
    public Tile board;
    public SpriteImage buffer;
    public SpriteImage mapLayer;
    public abstract void update();
    public abstract void setAnimation(int anim, int frame);
    public abstract void paint(Graphics g);

    /**
     * Builds the actor on cell (startTileX, startTileY) and, when a board is given, a tinted copy
     * of its tile map in buffer. board is assigned before placeAt because setCenterX reads its
     * cell size. routeIndex -1 with route null marks no route, so advance does nothing until
     * setRoute.
     */
    public TileActor(Tile board, int startTileX, int startTileY, int kind) {
        lastFacing = -1;
        if (board != null) {
            mapLayer = board.tileMap;
            buffer = new SpriteImage(mapLayer.width, mapLayer.height);
            buffer.drawFrom(mapLayer, 0, 0);
            buffer.tint(-1);
        }
        yOffset = 0;
        tileX = (byte)(startTileX);
        tileY = (byte)(startTileY);
        // Level.mapColumns must be set before any actor is built, because the index is row-major.
        tileIndex = (short)(tileX + (tileY * Level.mapColumns));
        this.kind = (byte)(kind);
        // A first corner-based position; placeAt below replaces it with the centred one.
        fixedX = (tileX * 14) << 16;
        fixedY = (tileY * 14) << 16;
        pose = 0;
        moveState = 0;
        animFrame = 4;
        lastStepTime = 0;
        this.board = board;
        routeIndex = -1;
        route = null;
        routeLoops = false;
        moveTarget = 0;
        nextTarget = 0;
        nextTileX = 0;
        nextTileY = 0;
        nextTileIndex = 0;
        animDone = false;
        blockedTiles = null;
        placeAt(startTileX, startTileY);
        dying = false;
        stuck = false;
        flashing = false;
    }

    /**
     * Jumps to a cell and centres the sprite there: cell (3,2) gives a centre of (49,35) px,
     * passed in 16.16. step calls it to snap after a route move or a blocked step.
     */
    public void placeAt(int tx, int ty) {
        tileX = (byte)(tx);
        tileY = (byte)(ty);
        tileIndex = (short)(tileX + (tileY * Level.mapColumns));
        setCenterX((tileX * 14 + 7) << 16);
        setCenterY((tileY * 14 + 7) << 16);
    }

    /**
     * Starts a route from the front. A circular route begins at entry 0; others begin at 1, since
     * the actor is taken to stand on entry 0 already. Each entry is a cell next to the one before;
     * a cell written twice and then a duration marks a pause.
     */
    public void setRoute(short[] tiles, boolean loops, boolean circular) {
        if (circular) {
            routeIndex = 0;
        } else {
            routeIndex = 1;
        }
        this.circular = circular;
        route = tiles;
        routeLoops = loops;
        waiting = false;
        reversed = false;
    }

    /**
     * Chooses the next single-cell move from the route, or holds a pause. routeIndex -1 counts as
     * no route only when not reversed. Forward example: at cell 5 with route [5, 6, 6, 300] and
     * routeIndex 1, entry 6 is one higher, so the move is right and routeIndex becomes 2; once the
     * actor is on 6, entry 2 equals its cell, so it pauses and routeIndex jumps to 4, making
     * route[3] = 300 ms the pause.
     */
    public void advance() {
        if (moveReady) {
            if (((routeIndex == -1 && reversed) || routeIndex != -1) && route != null) {
                if (waiting) {
                    // While paused, the duration sits just before routeIndex going forward and
                    // just after it in reverse. A zero or positive value is a plain wait in
                    // milliseconds.
                    if (route[(reversed ? (routeIndex + 1) : (routeIndex - 1))] >= 0) {
                        if (System.currentTimeMillis() - moveStartTime < route[(reversed ? (routeIndex + 1) : (routeIndex - 1))]) {
                            return;
                        }
                        waiting = false;
                        moveReady = true;
                        // In reverse the pause left routeIndex just below the duration, and this
                        // moves it one entry further down before the route resumes.
                        if (reversed) {
                            routeIndex--;
                        }
                    } else {
                        // A negative duration pauses for its magnitude in milliseconds and calls
                        // fire at most once per repeatInterval in the meantime, then holds
                        // one more repeatInterval before moving on.
                        if (System.currentTimeMillis() - moveStartTime < -route[(reversed ? (routeIndex + 1) : (routeIndex - 1))]) {
                            if (System.currentTimeMillis() - lastRepeatTime > repeatInterval) {
                                fire();
                                lastRepeatTime = System.currentTimeMillis();
                            }
                            return;
                        } else if (System.currentTimeMillis() - moveStartTime < ((-route[(reversed ? (routeIndex + 1) : (routeIndex - 1))]) + repeatInterval)) {
                            return;
                        }
                        waiting = false;
                        moveReady = true;
                        if (reversed) {
                            routeIndex--;
                        }
                    }
                }
                // The next cell starts as the current one and is shifted one step below.
                nextTileX = tileX;
                nextTileY = tileY;
                nextTileIndex = tileIndex;
                // Past the last entry, circular routes wrap to 0, looping ones restart at 1, and
                // others turn back; routeIndex -= 2 skips the last entry, which after a move is
                // the cell just reached. With length 5, index 5 becomes 3.
                if (routeIndex >= route.length) {
                    if (circular) {
                        routeIndex = 0;
                    } else {
                        if (routeLoops) {
                            routeIndex = 1;
                        } else {
                            reversed = true;
                            routeIndex -= 2;
                        }
                    }
                }
                // Running below entry 0 in reverse turns forward again from entry 1, as setRoute
                // does for a non-circular route.
                if (reversed && routeIndex < 0) {
                    reversed = false;
                    routeIndex = 1;
                }
                if (routeIndex >= 0) {
                    pendingMove = true;
                    // Forward, standing on the entry starts a pause; in reverse, a pause starts
                    // when the two entries below routeIndex are the same cell.
                    if ((tileIndex == route[routeIndex] && !reversed) || (reversed && routeIndex >= 2 && route[routeIndex - 1] == route[routeIndex - 2])) {
                        moveState = 0;
                        animFrame = 0;
                        moveReady = false;
                        if (!reversed) {
                            routeIndex++;
                        }
                        waiting = true;
                        moveStartTime = System.currentTimeMillis();
                        lastRepeatTime = moveStartTime;
                    } else if ((tileIndex - route[routeIndex]) == 1) {
                        moveState = 1;
                        animFrame = 1;
                        nextTileX--;
                        nextTileIndex--;
                    } else if ((tileIndex - route[routeIndex]) == -1) {
                        moveState = 2;
                        animFrame = 2;
                        nextTileX++;
                        nextTileIndex++;
                    } else if ((tileIndex - route[routeIndex]) > 1) {
                        moveState = 3;
                        animFrame = 3;
                        nextTileY--;
                        nextTileIndex -= Level.mapColumns;
                    } else if ((tileIndex - route[routeIndex]) < -1) {
                        moveState = 4;
                        animFrame = 4;
                        nextTileY++;
                        nextTileIndex += Level.mapColumns;
                    }
                    if (reversed) {
                        routeIndex--;
                    } else {
                        routeIndex++;
                    }
                }
            }
        }
    }

    public abstract void fire();

    /**
     * Runs one frame of movement and returns true on the frame the actor reaches its target. A
     * next cell off the map, listed in blockedTiles or of type 51 or above stops the actor. A
     * fresh move, flagged by moveReady, gets its target and border once; later frames only move.
     * When the centre crosses the border the cell fields switch, and at the target the actor is
     * clamped or keeps its overshoot.
     */
    public boolean step() {
        byte tileType;
        int i;
        boolean arrived;
        int elapsed;
        boolean blocked;
        blocked = false;
        if (nextTileX < 0 || nextTileX >= Level.mapColumns || nextTileY < 0 || nextTileY >= Level.mapRows) {
            moveState = 0;
            moveReady = false;
            blocked = true;
        } else {
            tileType = Level.cellTypes[nextTileIndex];
            if (blockedTiles != null) {
                for (i = 0; i < blockedTiles.length; i++) {
                    if (tileType == blockedTiles[i]) {
                        blocked = true;
                        break;
                    }
                }
            }
            // Player and other actors alike are stopped by any type of 51 or more, 52 included;
            // the actor is then re-centred by placeAt further down.
            if (!blocked && ((this == Level.player && tileType >= 51 && tileType != 52) || tileType == 52 || this != Level.player && tileType >= 51)) {
                moveState = 0;
                blocked = true;
                moveReady = false;
            } else if (moveState != 0 && moveReady) {
                blocked = false;
                moveReady = false;
                switch (moveState) {
                    case 1:
                        // moveTarget holds the centre of the destination tile on whichever axis
                        // moves. nextTarget is 7 pixels (458752) behind it, at the tile border.
                        // Example: moving left into column 4 gives a target of 63 px and a border
                        // of 70 px.
                        moveTarget = nextTileX * 14 + 7 << 16;
                        nextTarget = moveTarget + 458752;
                        break;
                    case 2:
                        moveTarget = nextTileX * 14 + 7 << 16;
                        nextTarget = moveTarget - 458752;
                        break;
                    case 3:
                        moveTarget = nextTileY * 14 + 7 << 16;
                        nextTarget = moveTarget + 458752;
                        break;
                    case 4:
                        moveTarget = nextTileY * 14 + 7 << 16;
                        nextTarget = moveTarget - 458752;
                        break;
                }
            }
        }
        arrived = false;
        // speed times frameDelta, divided by 1000, is this frame's distance in 16.16: frameDelta
        // 50 and speed 3<<16 give 9830, about 0.15 px. If the product overflows negative it is
        // redone in whole pixels: frameDelta 400 and speed 100<<16 overflow, so the distance
        // becomes 40<<16.
        if ((elapsed = GameScreen.frameDelta * speed / 1000) >> 16 < 0) {
            elapsed = (GameScreen.frameDelta * (speed >> 16) / 1000) << 16;
        }
        switch (moveState) {
            case 0:
                // Idle: animFrame, the last facing, picks standing animation 0 to 3.
                switch (animFrame) {
                    case 1:
                        setAnimation(0, 0);
                        break;
                    case 2:
                        setAnimation(1, 0);
                        break;
                    case 3:
                        setAnimation(2, 0);
                        break;
                    case 4:
                        setAnimation(3, 0);
                        break;
                }
                break;
            case 1:
                setAnimation(4, frameCounter);
                fixedX -= elapsed;
                // nextTarget becomes -1 once the border is crossed, so the cell switches only once
                // per move.
                if (nextTarget != -1 && getCenterX() << 16 <= nextTarget) {
                    nextTarget = -1;
                    tileX = nextTileX;
                    tileIndex = nextTileIndex;
                }
                if (getCenterX() << 16 <= moveTarget) {
                    // At the target the overshoot is kept, not clamped, when the cell beyond is
                    // open and either the left key is held or this is not the player; otherwise
                    // the centre is pinned to the target.
                    if ((nextTileX - 1) >= 0 && Level.cellTypes[nextTileIndex - 1] < 51 && (GameScreen.leftHeld || this != Level.player)) {
                    } else {
                        setCenterX(moveTarget);
                    }
                    arrived = true;
                }
                break;
            case 2:
                setAnimation(5, frameCounter);
                fixedX += elapsed;
                if (nextTarget != -1 && getCenterX() << 16 >= nextTarget) {
                    nextTarget = -1;
                    tileX = nextTileX;
                    tileIndex = nextTileIndex;
                }
                if (getCenterX() << 16 >= moveTarget) {
                    // Same rule to the right, with rightHeld.
                    if ((nextTileX + 1) < Level.mapColumns && Level.cellTypes[nextTileIndex + 1] < 51 && (GameScreen.rightHeld || this != Level.player)) {
                    } else {
                        setCenterX(moveTarget);
                    }
                    tileY = nextTileY;
                    tileX = nextTileX;
                    tileIndex = nextTileIndex;
                    arrived = true;
                }
                break;
            case 3:
                setAnimation(6, frameCounter);
                fixedY -= elapsed;
                if (nextTarget != -1 && getCenterY() << 16 <= nextTarget) {
                    nextTarget = -1;
                    tileY = nextTileY;
                    tileIndex = nextTileIndex;
                }
                if (getCenterY() << 16 <= moveTarget) {
                    // Vertical moves clamp to the target when the cell beyond is off the map or
                    // closed, or when the player holds neither up key.
                    if ((nextTileY - 1) < 0 || Level.cellTypes[nextTileIndex - Level.mapColumns] >= 51 || ((!GameScreen.upHeld && !GameScreen.upAltHeld && this == Level.player))) {
                        setCenterY(moveTarget);
                    }
                    tileY = nextTileY;
                    tileX = nextTileX;
                    tileIndex = nextTileIndex;
                    arrived = true;
                }
                break;
            case 4:
                setAnimation(7, frameCounter);
                fixedY += elapsed;
                if (nextTarget != -1 && getCenterY() << 16 >= nextTarget) {
                    nextTarget = -1;
                    tileY = nextTileY;
                    tileIndex = nextTileIndex;
                }
                if (getCenterY() << 16 >= moveTarget) {
                    if ((nextTileY + 1) >= Level.mapRows || Level.cellTypes[nextTileIndex + Level.mapColumns] >= 51 || ((!GameScreen.downHeld && !GameScreen.downAltHeld && this == Level.player))) {
                        setCenterY(moveTarget);
                    }
                    tileY = nextTileY;
                    tileX = nextTileX;
                    tileIndex = nextTileIndex;
                    arrived = true;
                }
                break;
        }
        // Arrival ends the move so the next advance can pick another.
        if (arrived) {
            moveState = 0;
        }
        // Route moves and blocked steps finish through placeAt, which drops any kept overshoot and
        // recentres on the cell.
        if (arrived && pendingMove || blocked) {
            pendingMove = false;
            placeAt(tileX, tileY);
        }
        return arrived;
    }

    public int getDepth() {
        return (fixedY >> 16) + yOffset;
    }

    /**
     * Centre is the top row plus half the cell height rounded up: 14 gives +7, 15 gives +8.
     */
    public int getCenterY() {
        return (fixedY >> 16) + (board.cellHeight >> 1) + (board.cellHeight & 1);
    }

    public int getCenterX() {
        return ((fixedX >> 16) + (board.cellWidth >> 1) + (board.cellWidth & 1));
    }

    public void setCenterX(int centerX) {
        // Stores the top-left of the sprite cell in 16.16, taken from a centre coordinate;
        // cellWidth<<15 is half the width in 16.16. With an even width such as 14, getCenterX
        // gives the centre back: a centre of 49 stores 42, and 42+7 = 49.
        fixedX = centerX - (board.cellWidth << 15) + ((board.cellWidth & 1) << 16);
    }

    /**
     * Same conversion as setCenterX on the vertical axis.
     */
    public void setCenterY(int centerY) {
        fixedY = centerY - (board.cellHeight << 15) + ((board.cellHeight & 1) << 16);
    }

    /**
     * Ignored while dying and for kind 6. With lives left it spends one and starts the dying flash
     * timed from hitTime; with none it sets stopped and restarts the step and frame counters from
     * 0.
     */
    public void onHit() {
        if (!dying && kind != 6) {
            if (extraLives != 0) {
                extraLives--;
                hitTime = System.currentTimeMillis();
                dying = true;
                flashing = true;
                hitElapsed = 0;
            } else {
                stopped = true;
                stepCount = 0;
                frameCounter = 0;
            }
            // Vibration happens only for the player, with vibration on and at least one whole
            // second left.
            if (this == Level.player && GameScreen.vibrationOn && Level.timeRemaining / 1000 > 0) {
                Display.getDisplay(GameScreen.app).vibrate(100);
            }
        }
    }

    /**
     * Advances frameCounter at most once per 100 ms. From the fourth tick on, animDone is set and
     * points are added by kind: kinds 1 to 5 add their own number and kinds 16 to 20 add 10 to 50,
     * so kind 18 adds 30; other kinds add nothing. Since frameCounter is not reset here, the award
     * repeats on each later tick while calls continue.
     */
    public void tickScore() {
        if (System.currentTimeMillis() - lastStepTime >= 100) {
            lastStepTime = System.currentTimeMillis();
            frameCounter++;
            if (frameCounter >= 4) {
                animDone = true;
                switch (kind) {
                    case 1:
                        GameScreen.score++;
                        break;
                    case 2:
                        GameScreen.score += 2;
                        break;
                    case 3:
                        GameScreen.score += 3;
                        break;
                    case 4:
                        GameScreen.score += 4;
                        break;
                    case 5:
                        GameScreen.score += 5;
                        break;
                    case 16:
                        GameScreen.score += 10;
                        break;
                    case 17:
                        GameScreen.score += 20;
                        break;
                    case 18:
                        GameScreen.score += 30;
                        break;
                    case 19:
                        GameScreen.score += 40;
                        break;
                    case 20:
                        GameScreen.score += 50;
                        break;
                }
            }
        }
    }

    public void drawSprite(Graphics g) {
        int screenX;
        int screenY;
        // Drawn from the tile coordinates, not fixedX, so the sprite sits on the tile grid. The
        // shared Level.explosion sprite is centred on the tile centre.
        screenX = tileX * 14 - (Level.cameraX >> 16);
        screenY = tileY * 14 - (Level.cameraY >> 16);
        Level.explosion.offsetX = screenX + 7 - (Level.explosion.cellWidth >> 1);
        Level.explosion.offsetY = screenY + 7 - (Level.explosion.cellHeight >> 1);
        // frameCounter and stepCount are the counters tickScore advances and onHit zeroes.
        Level.explosion.computePosition(frameCounter, stepCount);
        Level.explosion.draw(g);
    }

    /**
     * 917504 is 14 << 16, one cell in 16.16. The sprite's 14-pixel cell must overlap the view
     * spanning viewWidth by viewHeight pixels from the camera corner; a sprite whose right edge
     * lies exactly on cameraX counts as off screen.
     */
    public boolean isOnScreen() {
        if ((fixedX + 917504) > Level.cameraX && fixedX < Level.cameraX + (GameScreen.viewWidth << 16) && (fixedY + 917504) > Level.cameraY && fixedY < Level.cameraY + (GameScreen.viewHeight << 16)) {
            return true;
        }
        return false;
    }
}
