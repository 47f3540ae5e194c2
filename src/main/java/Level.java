/*
 * Runs one level of a tile game on a grid of 14-pixel cells: it reads a level pack and an enemy
 * settings file, turns packed entity ints into the player, enemies, crates and pickups, and then
 * advances and draws the level one frame at a time. The map lives in four parallel per-cell byte
 * arrays indexed as column + row*mapColumns; the actor lists, the 16.16 fixed-point camera, the
 * projectile list and the effect slots are static, so static helpers can reach them directly. The
 * call order is loadLevel (which returns the entities), then init(entities, level), which loads
 * sprites and calls buildWorld, loadState and createCells in that order, centres the camera and
 * starts the opening reveal. After that, update advances one step and paint draws the result. Cell
 * types 51 and above block both walking and projectiles, and findPath runs an A* search over
 * reusable PathNode cells. The camera shake, snow with lightning and the expanding shock ring are
 * advanced from update and drawn from paint.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold the HUD, pause-menu, message and free-look scroll state. Static fields hold
 * the map, the actor lists, the camera, sprites, projectiles and effects, which lets static
 * helpers such as ignite, fireShots, findActorAt and updateShots work without a Level reference.
 */
public class Level {

    /**
     * Scales the level clock. paint subtracts elapsed*100/gameSpeed milliseconds, so at 100 the
     * clock runs in real time, at 200 a 50 ms frame takes only 25 ms off, and at 0 the clock
     * stops. loadState replaces it for each level with a value from 0 to 255.
     */
    public static short gameSpeed = 100;
    /**
     * The single PlayerActor, created by addPlayer and also stored in actors. update, paint, the
     * radar and projectile hits all read it, so a level needs a type 0 entity for it to be set.
     */
    public static PlayerActor player;
    /**
     * TileActor list holding the player and every Chaser built by buildWorld. drawOrder stores
     * indices into this list, so every removal must be followed by rebuildDrawOrder, as
     * removeDeadActors does.
     */
    public static Vector actors;
    /**
     * Crate Actors of kind 7. While a crate is intact, its cell carries type 52, which blocks
     * movement and projectiles. ignite and updateShock set the cell to 50 and explode the crate,
     * and update drops crates once they expire.
     */
    public static Vector crates;
    /**
     * Pickup Actors of kinds 8 to 13. They come either from the level file or from dead Chasers.
     * collectPickup marks a taken one expired, and update then removes it.
     */
    public Vector pickups;
    /**
     * Packed entities of the loaded level: the type is in bits 0-7, the column in bits 8-15 and
     * the row in bits 16-23. loadLevel builds them, and buildWorld, addPlayer and addEnemy unpack
     * them.
     */
    public static int[] entities;
    /**
     * Holds 0 through 20 in order, one value for each entry of spriteNames.
     */
    public static final byte[] spriteOrder = {0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,0x0C,0x0D,0x0E,0x0F,0x10,0x11,0x12,0x13,0x14};
    /**
     * Maps a sprite type, which is the same index used for spriteNames, to its slot in
     * GameScreen.sprites. loadSprite indexes this array, so it can only handle types 0 to 15; the
     * boss types 16 to 20 get their images in addEnemy instead. Types 9 to 13 share slot 0x0B, and
     * init marks every slot listed here in spriteLoaded.
     */
    public static final byte[] spriteTypeIds = new byte[]{0x04,     // player
                                                  0x05,     // croco
                                                  0x06,     // poulpe
                                                  0x09,     // requin
                                                  0x0D,     // skull
                                                  0x0C,     // tortue
                                                  0x18,     // vortex
                                                  0x1C,     // caisse
                                                  0x1A,     // piece
                                                  0x0B,     // bonus
                                                  0x0B,     // bonus
                                                  0x0B,     // bonus
                                                  0x0B,     // bonus
                                                  0x0B,     // bonus
                                                  0x01,     // explosion
                                                  0x1B    // mtc
    };
    /**
     * Indices into actors, in painting order. rebuildDrawOrder resets it to 0..n-1 whenever actors
     * changes size. sortDrawOrder keeps it ascending by getDepth, so later entries paint over
     * earlier ones.
     */
    public static byte[] drawOrder;
    /**
     * Time of the last clock deduction. paint charges the time elapsed since then to
     * timeRemaining. updatePause and the end of a free-look glide refresh it, so time spent paused
     * or panning is not charged.
     */
    public long lastMoveTick;
    /**
     * Milliseconds left on the level clock. init sets it to 99000, so the HUD starts at 99. paint
     * shows it in whole seconds and stops the level once fewer than 1000 ms remain.
     */
    public static long timeRemaining;
    /**
     * init resets this to 0.
     */
    public static byte pendingPowerUp;
    /**
     * The horizontal and vertical view offsets, in 16.16 fixed point: pixels shifted left by 16.
     */
    public static int cameraX;
    /**
     * Both camera values are written directly by drawMap (for maps smaller than the view),
     * centerCamera, scrollCamera and updateShake. Shifting right by 16 gives the map pixel drawn
     * at the view's top-left corner.
     */
    public static int cameraY;
    /**
     * True during free look, which the hash key starts. While it is set, update runs scrollCamera
     * instead of the game step, and paint hides projectiles and overlays and shows the pause label
     * with the edge arrows.
     */
    public boolean scrolling;
    /**
     * False while the player pans with the direction keys. Hash or fire sets it, and scrollCamera
     * then glides the camera back to the scroll target before free look ends.
     */
    public boolean scrollArrived; // deplacer camera
    /**
     * Camera value in 16.16, saved when free look starts so the glide can return to it. For a map
     * narrower or shorter than the view, scrollCamera swaps in the centred value that drawMap also
     * uses.
     */
    public int scrollTargetX;
    public int scrollTargetY;
    /**
     * Glide direction for each axis, -1 or 1, fixed once when the glide starts.
     */
    public byte scrollDirX;
    public byte scrollDirY;
    /**
     * Glide speed for each axis. The axis with the longer distance gets 500 and the other a
     * proportional share, so both reach the target on about the same update.
     */
    public short scrollSpeedX;
    public short scrollSpeedY;
    /**
     * Makes the first glide call compute the targets, speeds and directions once. It is set when
     * panning ends.
     */
    public boolean recenterPending;
    /**
     * Pause menu flag. While it is set, update only runs updatePause and paint only draws the
     * menu, so both the game step and the HUD stop.
     */
    public boolean showingMenu;
    /**
     * Selected pause entry: 0 is continue, 1 restart and 2 quit, in the order drawPauseMenu shows
     * them. updatePause keeps it between 0 and 2.
     */
    public byte menuIndex;
    /**
     * Tile built in init from sprite type 14, with step 5 set on it.
     */
    public static Tile explosion;
    /**
     * Remaining enemies. addEnemy counts types 1 to 5 and the bosses 16 to 20 but not type 6.
     * removeDeadActors lowers it for each dead Chaser, update declares the level won when it
     * reaches 0, and paint draws it on the HUD.
     */
    public byte enemyCount;
    /**
     * Forces paint to redraw the static HUD background on its next call. paint clears it
     * afterwards.
     */
    public boolean redrawNeeded;
    /**
     * Base names that loadSprite passes to GameScreen.loadPngSprite when the sprite slot for a
     * type is still empty. They are indexed like spriteTypeIds.
     */
    public static final String[] spriteNames = new String[]{"player",
                                                    "croco",
                                                    "poulpe",
                                                    "requin",
                                                    "skull",
                                                    "tortue",
                                                    "vortex",
                                                    "caisse",
                                                    "piece",
                                                    "bonus",
                                                    "bonus",
                                                    "bonus",
                                                    "bonus",
                                                    "bonus",
                                                    "explosion",
                                                    "mtc",
                                                    "boss1",
                                                    "boss2",
                                                    "boss3",
                                                    "boss4",
                                                    "boss5"};
    /**
     * Map width in tiles, read by loadLevel. With 14-pixel tiles the map is mapColumns*14 pixels
     * wide, and every cell index in this class is column + row*mapColumns.
     */
    public static byte mapColumns = 1;
    /**
     * Map height in tiles. The map is mapRows*14 pixels tall.
     */
    public static byte mapRows;
    /**
     * Outcome passed to GameScreen.awardScore. update sets it false when the level is stopped or
     * the player animation has finished, and true when no enemies remain.
     */
    public static boolean levelWon;
    /**
     * Set by paint when the clock runs out. update then treats the level as lost, and paint stops
     * draining the clock.
     */
    public boolean levelStopped;
    /**
     * A pickup message is showing. paint draws it through drawBonusMessage, which clears this flag
     * 1500 ms after messageTime. While it is set, update holds the game step unless messageIndex
     * is -1.
     */
    public boolean messageShown;
    /**
     * Time the current message appeared, set by collectPickup.
     */
    public long messageTime;
    /**
     * Text drawn by drawBonusMessage, chosen by pickup kind in collectPickup.
     */
    public String messageText;
    /**
     * Picture index for drawBonusMessage. Values 0 to 4 draw a picture above the text; -1 shows
     * the text alone and lets play continue underneath.
     */
    public int messageIndex;
    /**
     * Holds the tile sheets during the first loadLevel. Afterwards it stays non-null even though
     * its elements are set to null, and that is what stops later loadLevel calls from slicing
     * frameImages again.
     */
    public static Image[] fileImages = null;
    /**
     * Sliced 14x14 tile frames, with 16 slots per sheet. drawMap reads slot sheet*16 + frame.
     */
    public static Image[] frameImages;
    /**
     * Frames per row of each sheet, which is the sheet width divided by 14.
     */
    public static byte[] frameCounts;
    /**
     * Sheet names without their extension. They are needed only during loadLevel, which sets this
     * to null at its end.
     */
    public static String[] fileNames;
    /**
     * Stays -1 until the clock first reaches 30 seconds or fewer. After that, paint flashes a box
     * behind the timer and re-arms this deadline after each flash.
     */
    public static long blinkDeadline;
    /**
     * Last time drawMap flipped the once-per-second animation of cell type 53.
     */
    public static long lastSecondTick;
    /**
     * Last time drawMap stepped the 400 ms animations of cell types 48 and 49.
     */
    public static long lastFrameTick;
    /**
     * For each cell, the tile sheet to draw from.
     */
    public static byte[] cellFrames;
    /**
     * For each cell, the frame within its sheet, from 0 to 15. drawMap changes it for animated
     * cell types.
     */
    public static byte[] cellPhases;
    /**
     * For each cell, a code that drawMap turns into a drawRegion transform. Code 0 and unknown
     * codes draw untransformed.
     */
    public static byte[] cellKinds;
    /**
     * Gameplay type of each cell. isWalkable accepts types below 51, and types 51 and above stop
     * projectiles. Type 52 marks an intact crate, 50 a blown one, and 48, 49 and 53 animate in
     * drawMap.
     */
    public static byte[] cellTypes;
    /**
     * One PathNode per cell, built by createCells and reset by resetCells before every findPath
     * search.
     */
    public static PathNode[] cells;
    /**
     * Three-entry offset tables. swayYBack and jumpYBack are swayY and jumpY negated.
     */
    public static final int[] swayX = {8, 0, -8};
    public static final int[] swayY = {9, 4, 9};
    public static final int[] swayYBack = {-9, -4, -9};
    public static final int[] jumpX = {12, 0, -12};
    public static final int[] jumpY = {10, 2, 10};
    public static final int[] jumpYBack = {-10, -2, -10};
    /**
     * Digit strip read by drawText. Each glyph is 6x9 pixels, and digit d starts at x = 6*d.
     */
    public static SpriteImage digitSprites;
    /**
     * The sprite fields from here on are filled from GameScreen.sprites in init or loaded on
     * demand. releaseSprites or unload set them back to null.
     */
    public static SpriteImage bulletSprite = null;
    public static SpriteImage slimeSprite = null;
    public static SpriteImage boneSprite = null;
    public static SpriteImage borderSprite = null;
    public static SpriteImage cornerSprite = null;
    public static SpriteImage hudItemsSprite = null;
    public static SpriteImage textBgLeftSprite = null;
    public static SpriteImage textBgMiddleSprite = null;
    public static SpriteImage menuArrowSprite = null;
    public static SpriteImage scoreSprite = null;
    public static SpriteImage pictoSprite = null;
    public static SpriteImage pauseArrowSprite = null;
    public static SpriteImage radarArrowSprite = null;
    public static SpriteImage radarEdgeSprite = null;
    /**
     * Each boss image loads once, on first use in addEnemy, and is shared by every boss of that
     * type. init and unload clear them.
     */
    public static SpriteImage boss1Sprite = null;
    public static SpriteImage boss2Sprite = null;
    public static SpriteImage boss3Sprite = null;
    public static SpriteImage boss4Sprite = null;
    public static SpriteImage boss5Sprite = null;
    /**
     * Opening reveal in progress. paint masks everything outside a growing window, and update
     * grows that window, holding game steps until it covers the play area.
     */
    public static boolean wipeRunning;
    public static boolean hideLines;
    /**
     * Reveal window in screen pixels. All four values at 0 means the reveal has not started yet,
     * and paint then seeds a window around the player.
     */
    public static int wipeX;
    public static int wipeY;
    public static int wipeWidth;
    public static int wipeHeight;
    /**
     * Makes awardScore run once per level, even though the score panel is painted every frame.
     */
    public static boolean scoreShown;
    /**
     * Screen size, copied from GameScreen in init. The HUD positions below are derived from it.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    /**
     * These values use the 128x128 defaults until init recomputes them.
     */
    public static int timerX = screenWidth / 2 - 54;
    public static int timerY = screenHeight - 24;
    /**
     * Left edge of the 30-pixel radar circle. On a 128-wide screen this is 64 + 32 = 96, so the
     * circle spans 96 to 126.
     */
    public static int radarX = screenWidth / 2 + 64 - 30 - 2;
    /**
     * Top of the radar circle. It is 93 on a 128-high screen, which leaves 5 pixels below the
     * circle.
     */
    public static int radarY = screenHeight - 35;
    /**
     * Position for a one-digit enemy count. It sits 3 pixels right of levelLabelX, about half of a
     * 6-pixel glyph, so a single digit lands near the middle of the two-digit slot.
     */
    public static int scoreX = screenWidth / 2 + 17 + 3;
    public static int levelLabelX = screenWidth / 2 + 17;
    /**
     * Row for the enemy count, 24 pixels above the bottom, the same as timerY.
     */
    public static int labelY = screenHeight - 24;


    /**
     * Reads the level pack and keeps only entry levelIndex. The pack holds a count byte, that many
     * NUL-terminated file names and a level count. Each level then has a column byte, a row byte,
     * four tile arrays of columns*rows bytes, a run of byte pairs ended by a pair starting with
     * 255, an entity count, and three bytes per entity. Any read error is swallowed, so a
     * truncated pack keeps whatever was read. If levelIndex is not found, entities keeps its
     * earlier value.
     */
    public static int[] loadLevel(String fileName, int levelIndex) {
        // Collects one file name at a time and is cleared after each name.
        StringBuffer stringBuffer = new StringBuffer(64);
        // The resource path is the pack name prefixed with '/', resolved through the class of the
        // active canvas.
        DataInputStream dataInputStream = new DataInputStream(GameScreen.activeCanvas.getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).toString()));
        // Tile sheets are sliced only when none were loaded before.
        boolean firstLoad = fileImages == null;

        try {
            // Number of tile sheet names that follow.
            short totalFiles = (short)(byte)(dataInputStream.readByte() & 255);
            short levelCount;
            // Only the first load sizes the image and frame-count arrays, because later loads keep
            // the frames sliced then.
            if(firstLoad) {
                fileImages = new Image[totalFiles];
                frameCounts = new byte[totalFiles];
            }

            // Names are read on every call, because the reader must pass over them even when no
            // images are rebuilt.
            fileNames = new String[totalFiles];

            short levels;
            byte ch;
            for(levels = 0; levels < totalFiles; ++levels) {
                // Each byte becomes one char until a NUL byte, so names are single-byte text.
                while((ch = dataInputStream.readByte()) != 0) {
                    stringBuffer.append((char)ch);
                }

                // Cuts the name at its last '.', so "sea.png" becomes "sea". A name without a '.'
                // makes substring throw, which ends reading, and the catch below swallows the
                // error.
                fileNames[levels] = new String(stringBuffer.toString().substring(0, stringBuffer.toString().lastIndexOf(46)));
                stringBuffer.delete(0, stringBuffer.length());
            }

            // Number of levels in the pack.
            levelCount = (short)(byte)(dataInputStream.readByte() & 255);


            for(levels = 0; levels < levelCount; ++levels) {
                // The size is read even for levels that are skipped, because the skip lengths
                // depend on it.
                mapColumns = (byte)(dataInputStream.readByte() & 255);
                mapRows = (byte)(dataInputStream.readByte() & 255);
                // Tile count: for example, 20 columns by 15 rows gives 300.
                short totalTiles = (short)(mapColumns * mapRows);

                if(levelIndex != levels) {
                    // Skips the four tile arrays, totalTiles*4 bytes, which is 1200 for a 20x15
                    // map.
                    dataInputStream.skipBytes(totalTiles << 2);

                    // Reads byte pairs until the first byte of a pair is 255. That lone 255 ends
                    // the run without a partner byte.
                    while((dataInputStream.readByte() & 255) != 255) {
                        dataInputStream.readByte();
                    }

                    // Skips three bytes per entity.
                    dataInputStream.skipBytes(3 * (byte)(dataInputStream.readByte() & 255));
                    continue;
                }

                // Fresh arrays for the chosen level. The arrays of the previous level are dropped.
                cellFrames = new byte[totalTiles];
                cellPhases = new byte[totalTiles];
                cellTypes = new byte[totalTiles];
                cellKinds = new byte[totalTiles];
                // The four arrays are stored back to back in this order.
                dataInputStream.read(cellFrames, 0, totalTiles);
                dataInputStream.read(cellPhases, 0, totalTiles);
                dataInputStream.read(cellTypes, 0, totalTiles);
                dataInputStream.read(cellKinds, 0, totalTiles);

                // The chosen level's pair run is read and discarded as well.
                while((dataInputStream.readByte() & 255) != 255) {
                    dataInputStream.readByte();
                }

                // totalFiles is reused here as the entity count.
                totalFiles = (short)(byte)(dataInputStream.readByte() & 255);
                entities = new int[totalFiles];

                for(int i = 0; i < totalFiles; ++i) {
                    short x = (short)(byte)(dataInputStream.readByte() & 255);
                    short y = (short)(byte)(dataInputStream.readByte() & 255);
                    short type = (short)(byte)(dataInputStream.readByte() & 255);
                    // Packs one entity. Column 3, row 5 and type 7 give 5<<16 | 3<<8 | 7 = 328455.
                    entities[i] = x << 8 | y << 16 | type;
                }
                // Stops after the requested level and leaves later levels unread.
                break;
            }
        } catch (Exception ignored) {

        }
        // Closes the stream even when reading failed.
        try { dataInputStream.close(); } catch (Exception ignored) { }
        if(firstLoad) {
            // Reserves sixteen frame slots per sheet.
            frameImages = new Image[fileNames.length * 16];

            for(short j = 0; j < fileNames.length; ++j) {
                // Sheets are read from "<name>.bin".
                fileImages[j] = GameScreen.loadImage(new StringBuffer().append(fileNames[j]).append(".bin").toString());
                // A sheet 56 pixels wide gives 4 frames per row.
                frameCounts[j] = (byte)(fileImages[j].getWidth() / 14);

                for(int x = j * 16; x < 16 + j * 16; ++x) {
                    // Slot k of a sheet is cut from column k % perRow and row k / perRow. With 4
                    // frames per row, slot 6 is cut at (28,14), so each sheet needs room for 16
                    // frames.
                    frameImages[x] = Image.createImage(fileImages[j], (x - j * 16) % frameCounts[j] * 14, (x - j * 16) / frameCounts[j] * 14, 14, 14, 0);
                }

                // Keeps only the slices and releases the full sheet.
                fileImages[j] = null;
            }
        }
        fileNames = null;
        // Restarts both animation clocks, so drawMap's first changes come a full interval after
        // loading.
        lastSecondTick =  System.currentTimeMillis();
        lastFrameTick =  System.currentTimeMillis();
        // If levelIndex was not in the pack, this is still the array from the previous call.
        return entities;
    }

    /**
     * Draws the visible part of the map into the view and advances animated cells. Only visible
     * cells are visited, so animated cells off screen keep their phase until they scroll into
     * view.
     */
    public static void drawMap(Graphics g) {
        // One pixel past the right edge, so a partly visible last column is still drawn.
        int rightX = GameScreen.viewX + GameScreen.viewWidth + 1;
        int bottomY = GameScreen.viewY + GameScreen.viewHeight;
        int phase = 0;
        boolean shouldChange = false;
        // Centres a map narrower than the view by overriding cameraX. With a 6-column map (84
        // pixels), halfViewWidth 64 and viewX 0, cameraX becomes -22 pixels, and the map spans 22
        // to 106.
        if(GameScreen.viewWidth > 14 * mapColumns) {
            cameraX = 14 * mapColumns / 2 - GameScreen.halfViewWidth + GameScreen.viewX << 16;
        }

        // Does the same for height: a negative cameraY pushes the rows down by half the spare
        // height.
        if(GameScreen.viewHeight > 14 * mapRows) {
            cameraY = 14 * mapRows - GameScreen.viewHeight >> 1 << 16;
        }

        int pixelX = cameraX >> 16;
        int pixelY = cameraY >> 16;
        // A negative camera starts at column or row 0. The negative offset below then moves the
        // first tile right or down.
        byte startCol = (byte)(pixelX < 0?0:pixelX / 14);
        byte startRow = (byte)(pixelY < 0?0:pixelY / 14);
        // How far the first visible tile is scrolled past the view edge. At pixelX 30 the first
        // column is 2, and it starts 2 pixels left of viewX.
        int leftXOffset = pixelX - startCol * 14;
        int topYOffset = pixelY - startRow * 14;
        // phase is set at most once per second and shouldChange at most once per 400 ms. Both are
        // decided once per call, so every visible cell of a given type changes on the same frame.
        if(System.currentTimeMillis() - lastSecondTick > 1000L) {
            phase = 1;
            lastSecondTick = System.currentTimeMillis();
        }

        if(System.currentTimeMillis() - lastFrameTick > 400L) {
            shouldChange = true;
            lastFrameTick = System.currentTimeMillis();
        }

        int drawY = GameScreen.viewY - topYOffset;
        byte row = startRow;
        // Cell index of the top-left visible tile.
        short rowStart = (short)(startCol + startRow * mapColumns);
        // Stops at the view edge or the map edge, whichever comes first.
        while(drawY < bottomY && row < mapRows) {
            int drawX = GameScreen.viewX - leftXOffset;
            byte col = startCol;
            short cell = rowStart;
            while(drawX < rightX && col < mapColumns) {
                byte frame;
                // Type 53 alternates between frames 10 and 14 once per second.
                if(cellTypes[cell] == 53 && phase != 0) {
                    if(cellPhases[cell] == 14) {
                        cellPhases[cell] = 10;
                        frame = 10;
                    } else {
                        cellPhases[cell] = 14;
                        frame = 14;
                    }
                } else if(cellTypes[cell] == 48 && shouldChange) {
                    if(cellPhases[cell] == 2) {
                        cellPhases[cell] = 1;
                        frame = 1;
                    } else {
                        cellPhases[cell] = 2;
                        frame = 2;
                    }
                } else if(cellTypes[cell] == 49 && shouldChange) {
                    if(cellPhases[cell] == 14) {
                        cellPhases[cell] = 12;
                        frame = 12;
                    } else {
                        frame = cellPhases[cell]++;
                    }
                } else {
                    frame = cellPhases[cell];
                }

                // Sheet index. Together with the frame it selects slot image*16 + frame, so sheet
                // 2 frame 5 is slot 37.
                byte image = cellFrames[cell];
                int transform;
                // The codes map to the standard MIDP Sprite transforms: 1 is mirror-rot180, 2
                // mirror, 3 rot180, 4 rot90 and 5 rot270.
                switch(cellKinds[cell]) {
                    case 1:
                        transform = 1;
                        break;
                    case 2:
                        transform = 2;
                        break;
                    case 3:
                        transform = 3;
                        break;
                    case 4:
                        transform = 5;
                        break;
                    case 5:
                        transform = 6;
                        break;
                    default:
                        transform = 0;
                        break;
                }

                // Untransformed tiles are drawn with drawImage directly.
                if(transform != 0) {
                    g.drawRegion(frameImages[image * 16 + frame], 0, 0, 14, 14, transform, drawX, drawY, 0);
                } else {
                    g.drawImage(frameImages[image * 16 + frame], drawX, drawY, 0);
                }

                // Moves one tile right; cell stays in step with col.
                drawX += 14;
                col++;
                cell++;
            }

            drawY += 14;
            row++;
            // The next row starts mapColumns cells later.
            rowStart += mapColumns;
        }

    }

    /**
     * Centres the view on a map pixel and clamps the result to 0 through mapSize - viewSize - 1.
     * For a 30-column map (420 pixels) and a 128-pixel view, maxX is 292, so a target of 400 gives
     * 336, which is clamped to 291.
     */
    public static void centerCamera(int targetX, int targetY) {
        int posX = targetX - (GameScreen.viewWidth >> 1);
        int posY = targetY - (GameScreen.viewHeight >> 1);
        int maxX = mapColumns * 14 - GameScreen.viewWidth;
        int maxY = mapRows * 14 - GameScreen.viewHeight;
        // When the map is smaller than the view, max is negative and the result can be negative.
        // drawMap then replaces it with its centred value.
        if(posX < 0) {
            posX = 0;
        } else if(posX >= maxX) {
            posX = maxX - 1;
        }

        if(posY < 0) {
            posY = 0;
        } else if(posY >= maxY) {
            posY = maxY - 1;
        }

        // Stored in 16.16 with the fraction cleared.
        cameraX = posX << 16;
        cameraY = posY << 16;
    }

    /**
     * Builds one PathNode per map cell, so it must run after loadLevel has set mapColumns and
     * mapRows. init calls it after buildWorld and loadState.
     */
    public static void createCells() {
        short totalCells = (short)(mapColumns * mapRows);
        cells = new PathNode[totalCells];

        for(short i = 0; i < totalCells; ++i) {
            cells[i] = new PathNode(i);
        }

    }

    /**
     * Clears every node's search state and returns a new, all-false visited array sized to the
     * map. findPath calls it at the start of each search.
     */
    public static boolean[] resetCells() {
        short totalCells = (short)(mapColumns * mapRows);
        boolean[] flags = new boolean[totalCells];

        for(int i = 0; i < totalCells; ++i) {
            flags[i] = false;
            cells[i].reset();
        }

        return flags;
    }

    /**
     * Keeps the open list ascending by fCost using a linear scan. The node goes in front of the
     * first entry whose fCost is equal or higher, so among ties the newest node is taken first.
     */
    public static void insertSorted(Vector queue, PathNode node) {
        int insertIndex;
        for(insertIndex = 0; insertIndex < queue.size() && node.fCost() > ((PathNode)queue.elementAt(insertIndex)).fCost(); ++insertIndex) {
            ;
        }

        queue.insertElementAt(node, insertIndex);
    }

    /**
     * Matches by cellIndex rather than by identity, so the node must be in the queue.
     */
    public static void removeFromQueue(Vector queue, PathNode node) {
        int i;
        for(i = 0; i < queue.size() && node.cellIndex() != ((PathNode)queue.elementAt(i)).cellIndex(); ++i) {
            ;
        }

        queue.removeElementAt(i);
    }

    /**
     * A type listed in requiredTypes counts as walkable even at 51 or above. With {52}, crate
     * tiles become passable for that search.
     */
    public static boolean isWalkable(short index, TileActor actor, byte[] requiredTypes) {
        if(requiredTypes != null) {
            for(int i = 0; i < requiredTypes.length; ++i) {
                if(cellTypes[index] == requiredTypes[i]) {
                    return true;
                }
            }
        }

        // Default rule: types below 51 can be entered, which matches the limit at which
        // projectiles stop.
        return cellTypes[index] < 51;
    }

    /**
     * A* search over the 4-neighbour grid. It returns the cell indices from the first step after
     * startIndex through endIndex, or null when the open list runs dry. All searches share the
     * cells array.
     */
    public static short[] findPath(int startIndex, int endIndex, TileActor actor, byte[] requiredTypes) {
        PathNode startNode = new PathNode((short)startIndex);
        PathNode endNode = new PathNode((short)endIndex);
        Vector openList = new Vector();
        short[] neighbors = new short[4];
        boolean[] visited = resetCells();
        PathNode current = cells[startNode.cellIndex()];
        PathNode currentNode = current;
        current.setCostsFrom(current, endNode);
        insertSorted(openList, cells[startNode.cellIndex()]);

        while(!openList.isEmpty()) {
            currentNode = (PathNode)openList.firstElement();
            removeFromQueue(openList, currentNode);
            // A node is closed once it is taken from the front of the list, where the lowest fCost
            // sits.
            visited[currentNode.cellIndex()] = true;
            // The goal test compares row and column.
            if(currentNode.row == endNode.row && currentNode.col == endNode.col) {
                short pathLength = 0;
                PathNode node = currentNode;

                // Counts steps back to the node that is its own parent; that node is not included
                // in the path. A path from cell 0 to cell 2 along a row has length 2 and holds {1,
                // 2}.
                while(node != node.parent) {
                    node = node.parent;
                    ++pathLength;
                }

                short[] path = new short[pathLength];
                PathNode step = currentNode;

                // Fills the array from the end, so the path reads from start to goal.
                for(int i = pathLength - 1; i >= 0; --i) {
                    path[i] = step.cellIndex();
                    step = step.parent;
                }

                return path;
            }

            // Neighbours are taken in the order right, up, left, down. -1 marks a side that leaves
            // the map, so rows never wrap into each other.
            neighbors[0] = currentNode.col + 1 >= mapColumns?-1:(short)(currentNode.cellIndex() + 1);
            neighbors[1] = currentNode.row < 1?-1:(short)(currentNode.cellIndex() - mapColumns);
            neighbors[2] = currentNode.col < 1?-1:(short)(currentNode.cellIndex() - 1);
            neighbors[3] = currentNode.row + 1 >= mapRows? -1:(short)(currentNode.cellIndex() + mapColumns);

            for(byte j = 0; j < 4; ++j) {
                if(neighbors[j] != -1) {
                    short neighborIndex = neighbors[j];
                    PathNode neighbor = cells[neighborIndex];
                    if(isWalkable(neighborIndex, actor, requiredTypes) && !visited[neighborIndex]) {
                        // A null parent means the neighbour has not been reached since resetCells.
                        if(neighbor.parent == null) {
                            neighbor.setCostsFrom(currentNode, endNode);
                            insertSorted(openList, cells[neighborIndex]);
                        } else if(neighbor.gCost > neighbor.costThrough(currentNode)) {
                            removeFromQueue(openList, neighbor);
                            neighbor.setParent(currentNode);
                            insertSorted(openList, neighbor);
                        }
                    }
                }
            }
        }

        // The goal cannot be reached.
        return null;
    }

    /**
     * Paints four bands that leave only the window (x, y, width, height) open, within the area
     * above the 40-pixel HUD. The band sizes run past the screen edges and rely on clipping, and
     * the current colour is used for the fill.
     */
    public static void drawBorder(Graphics g, int x, int y, int width, int height) {
        int leftX = x;
        int rightX = x + width;
        int topY = y;
        int bottomY = y + height;
        g.fillRect(0, 0, leftX, GameScreen.screenHeight - 40);
        g.fillRect(leftX, 0, GameScreen.screenWidth, topY);
        g.fillRect(rightX, topY, GameScreen.screenWidth, GameScreen.screenHeight - 40);
        g.fillRect(0, bottomY, rightX, GameScreen.screenHeight - 40);
    }

    /**
     * Drops the references held for the finished level, clears the effects and stops the shock.
     * Shared HUD sprites stay loaded; releaseSprites frees those.
     */
    public void unload() {
        boss1Sprite = null;
        boss2Sprite = null;
        boss3Sprite = null;
        boss4Sprite = null;
        boss5Sprite = null;
        clearEffects();
        stopShock();
        player = null;
        actors = null;
        crates = null;
        pickups = null;
        drawOrder = null;
        cellTypes = null;
        cellFrames = null;
        cellPhases = null;
        cellKinds = null;
        entities = null;
        fileNames = null;
        cells = null;
        frameCounts = null;
    }

    /**
     * Frees the HUD and projectile sprites that unload keeps, after GameScreen.clearSprites.
     */
    public static void releaseSprites() {
        GameScreen.clearSprites();
        digitSprites = null;
        explosion = null;
        bulletSprite = null;
        slimeSprite = null;
        boneSprite = null;
        scoreSprite = null;
        borderSprite = null;
        cornerSprite = null;
        hudItemsSprite = null;
        textBgLeftSprite = null;
        textBgMiddleSprite = null;
        menuArrowSprite = null;
        pictoSprite = null;
    }

    public void init(int[] levels, int level) {
        // Bosses load fresh for the new level.
        boss1Sprite = null;
        boss2Sprite = null;
        boss3Sprite = null;
        boss4Sprite = null;
        boss5Sprite = null;
        // Recomputes the HUD layout for the real screen, using the same formulas as the field
        // initialisers.
        screenWidth = GameScreen.screenWidth;
        screenHeight = GameScreen.screenHeight;
        timerX = screenWidth / 2 - 54;
        timerY = screenHeight - 24;
        scoreX = screenWidth / 2 + 17 + 3;
        levelLabelX = screenWidth / 2 + 17;
        labelY = screenHeight - 24;
        radarX = screenWidth / 2 + 64 - 30 - 2;
        radarY = screenHeight - 35;
        scoreShown = false;
        GameScreen.levelOver = false;
        // Sets spriteLoaded for every GameScreen.sprites slot read back below, and for every slot
        // in spriteTypeIds, before loadSprites runs.
        GameScreen.spriteLoaded[15] = true;
        GameScreen.spriteLoaded[14] = true;
        GameScreen.spriteLoaded[34] = true;
        GameScreen.spriteLoaded[33] = true;
        GameScreen.spriteLoaded[37] = true;
        GameScreen.spriteLoaded[8] = true;
        GameScreen.spriteLoaded[31] = true;
        GameScreen.spriteLoaded[23] = true;
        GameScreen.spriteLoaded[35] = true;
        GameScreen.spriteLoaded[36] = true;
        GameScreen.spriteLoaded[30] = true;

        for(int i = 0; i < spriteTypeIds.length; ++i) {
            GameScreen.spriteLoaded[spriteTypeIds[i]] = true;
        }

        GameScreen.spriteLoaded[20] = true;
        GameScreen.spriteLoaded[25] = true;
        GameScreen.spriteLoaded[29] = true;
        // The sprites are read from GameScreen.sprites only after loadSprites has run.
        GameScreen.loadSprites();
        GameScreen.advanceLoading();
        bulletSprite = GameScreen.sprites[20];
        slimeSprite = GameScreen.sprites[25];
        boneSprite = GameScreen.sprites[29];
        digitSprites = GameScreen.sprites[15];
        pauseArrowSprite = GameScreen.sprites[14];
        radarArrowSprite = GameScreen.sprites[34];
        radarEdgeSprite = GameScreen.sprites[33];
        scoreSprite = GameScreen.sprites[30];
        borderSprite = GameScreen.sprites[37];
        hudItemsSprite = GameScreen.sprites[8];
        cornerSprite = GameScreen.sprites[31];
        textBgLeftSprite = GameScreen.sprites[23];
        textBgMiddleSprite = GameScreen.sprites[35];
        menuArrowSprite = GameScreen.sprites[36];
        // Widens the middle text background to 12 before both text pieces get the same colour
        // shift.
        textBgMiddleSprite.scaleWidth((short)12);
        textBgLeftSprite.addColor((short)-48, (short)-32, (short)-208);
        textBgMiddleSprite.addColor((short)-48, (short)-32, (short)-208);
        // Loaded separately by file name, for the pickup message pictures.
        pictoSprite = GameScreen.loadSprite("bonus_pictos.bin");
        // The explosion tile uses sprite type 14, which is slot 0x01.
        explosion = new Tile(loadSprite(14, true), 1, 5, 1);
        explosion.setStep((byte)5, 0);
        GameScreen.advanceLoading();
        // The order matters: buildWorld needs loadLevel's entities, loadState reads the actors
        // that buildWorld added, createCells needs the map size, and centerCamera needs the
        // player.
        buildWorld(levels);
        GameScreen.advanceLoading();
        loadState("opponents.bin", level);
        GameScreen.advanceLoading();
        createCells();
        // A new projectile list for each level.
        shots = new Vector();
        lastMoveTick = System.currentTimeMillis();
        // 99 seconds.
        timeRemaining = 99000L;
        levelStopped = false;
        showingMenu = false;
        scrolling = false;
        scrollArrived = false;
        // Starts the camera on the player.
        centerCamera(player.getCenterX(), player.getCenterY());
        redrawNeeded = true;
        messageShown = false;
        pendingPowerUp = 0;
        blinkDeadline = -1L;
        GameScreen.score = 0;
        GameScreen.advanceLoading();
        nextShotTick = -1L;
        messageText = "";
        messageIndex = -1;
        // The reveal starts with an all-zero window, and the first paint seeds it around the
        // player.
        wipeRunning = true;
        wipeHeight = 0;
        wipeWidth = 0;
        wipeY = 0;
        wipeX = 0;
    }

    /**
     * Reads the enemy settings for entry index of the file. Each entry starts with an unsigned
     * 16-bit length that is used only for skipping. Values are consumed in actors order and only
     * for Chaser entries, so the file must list enemies in the order buildWorld added them. A read
     * error ends silently and leaves later enemies as they were built.
     */
    public void loadState(String fileName, int index) {
        DataInputStream stream = new DataInputStream(GameScreen.activeCanvas.getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).toString()));

        try {
            for(int entry = 0; entry < index; ++entry) {
                // Entry lengths are unsigned, so 0xFFFF reads as 65535 rather than -1.
                int length = stream.readShort() & '\uffff';
                int skipped = 0;
                int skipBytes;
                // skipBytes can skip fewer bytes than asked, so this loops until the whole entry
                // is passed or no progress is made.
                do {
                    skipBytes = stream.skipBytes(length - skipped);
                    skipped += skipBytes;
                } while(skipBytes > 0 && skipped < length);
            }

            byte option = 0;
            byte mode = 0;
            // The chosen entry's own length is read but not used.
            stream.readShort();
            // Negative bytes map to 127 - b, so -1 gives 128 and -128 gives 255, and gameSpeed
            // covers 0 to 255.
            if((gameSpeed = (short)stream.readByte()) < 0) {
                gameSpeed = (short)(-gameSpeed + 127);
            }

            // One byte is skipped.
            stream.readByte();

            // Values go only to Chaser actors, in actors order.
            for(int i = 0; i < actors.size(); ++i) {
                if(actors.elementAt(i) instanceof Chaser) {
                    Chaser enemy = (Chaser)actors.elementAt(i);
                    boolean pursuit;
                    // A pursuit byte of 1 brings two more bytes. Otherwise option and mode keep
                    // the values from the previous read, which are 0 for the first enemy.
                    if(pursuit = stream.readByte() == 1) {
                        option = stream.readByte();
                        mode = stream.readByte();
                    }

                    enemy.setPursuit(pursuit, option, mode);
                    mode = stream.readByte();
                    // The stored speed is offset by 100, so 0 in the file gives 100.
                    short speed = (short)(stream.readShort() + 100);
                    boolean noValue;
                    // A zero byte sets noValue, and no option byte follows.
                    if(!(noValue = stream.readByte() == 0)) {
                        option = stream.readByte();
                    }

                    enemy.setBehavior(mode, speed, noValue, option);
                    // Patrol option, followed by a short length and that many shorts.
                    option = stream.readByte();
                    short routeLength;
                    short[] route = new short[routeLength = stream.readShort()];

                    for(short step = 0; step < routeLength; ++step) {
                        route[step] = stream.readShort();
                    }

                    enemy.setPatrolRoute(route, option);
                    // Stores the lives byte minus one, floored at 0: 3 gives 2 extra lives, and 0
                    // gives 0.
                    enemy.extraLives = (byte)(stream.readByte() - 1);
                    if(enemy.extraLives < 0) {
                        enemy.extraLives = 0;
                    }

                    enemy.dropKind = stream.readByte();
                    // dropKind values 0..5 are shifted to 8..13, so 2 becomes 10. removeDeadActors
                    // later drops a pickup of this kind.
                    if(enemy.dropKind <= 5) {
                        enemy.dropKind += 8;
                    }
                }
            }
            return;
        } catch (Exception ignored) {
            return;
        } finally {
            try { stream.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Draws the static HUD background only when redrawNeeded or repaintAll is set. Then come the
     * map, crates, pickups, crate explosions, shots, actors by depth, the wipe mask, bars around
     * a small map, overlays and the HUD values. The clip is set back to the view before each
     * map-space pass.
     */
    public void paint(Graphics g) {
        // The pause menu replaces the whole frame.
        if(showingMenu) {
            drawPauseMenu(g);
        } else {
            int x;
            // Static HUD background, drawn only when needed.
            if(redrawNeeded || GameScreen.repaintAll) {
                g.setColor(0);
                g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // Clears the whole screen.
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

                // Tiles the border strip across the view width: one row directly under the view
                // and one flipped row at the screen bottom.
                for(x = GameScreen.viewX; x < GameScreen.viewX + GameScreen.viewWidth; x += borderSprite.width) {
                    borderSprite.drawRegionAt(g, 0, 0, x, GameScreen.viewY + GameScreen.viewHeight, borderSprite.width, borderSprite.height, 0, true);
                    borderSprite.drawRegionAt(g, 0, 0, x, GameScreen.screenHeight - borderSprite.height, borderSprite.width, borderSprite.height, 1, true);
                }

                g.setColor(9595709);
                // Fills the HUD panel between the two border rows.
                g.fillRect(GameScreen.viewX, GameScreen.viewY + GameScreen.viewHeight + borderSprite.height, GameScreen.screenWidth, GameScreen.screenHeight - (GameScreen.viewY + GameScreen.viewHeight + (borderSprite.height << 1)));
                g.setColor(5579264);
                // Four circles behind the HUD icons, two on each side of the centre.
                g.fillArc(GameScreen.centerX - 55, GameScreen.screenHeight - 22, 15, 15, 0, 360);
                g.fillArc(GameScreen.centerX - 55, GameScreen.screenHeight - 37, 15, 15, 0, 360);
                g.fillArc(GameScreen.centerX + 15, GameScreen.screenHeight - 37, 15, 15, 0, 360);
                g.fillArc(GameScreen.centerX + 15, GameScreen.screenHeight - 22, 15, 15, 0, 360);
                menuArrowSprite.drawRegionAt(g, 0, 0, GameScreen.centerX - 59, GameScreen.screenHeight - 24, menuArrowSprite.width, menuArrowSprite.height, 0, true);
                menuArrowSprite.drawRegionAt(g, 0, 0, GameScreen.centerX + 11, GameScreen.screenHeight - 24, menuArrowSprite.width, menuArrowSprite.height, 0, true);
                // Corner pieces at both ends of the upper border; the right one is mirrored.
                cornerSprite.drawRegionAt(g, 0, 0, 0, GameScreen.viewY + GameScreen.viewHeight + 1, cornerSprite.width, cornerSprite.height, 0, true);
                cornerSprite.drawRegionAt(g, 0, 0, GameScreen.screenWidth - cornerSprite.width, GameScreen.viewY + GameScreen.viewHeight + 1, cornerSprite.width, cornerSprite.height, 2, true);
                g.setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.viewHeight);
                redrawNeeded = false;
            }

            // Map-space drawing is clipped to the view.
            g.setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.viewHeight);
            drawMap(g);

            int i;
            // Crates are drawn first, then pickups, then crate explosions, so a blast covers any
            // pickup on its tile.
            for(i = 0; i < crates.size(); ++i) {
                ((Actor)crates.elementAt(i)).draw(g);
            }

            for(i = 0; i < pickups.size(); ++i) {
                ((Actor)pickups.elementAt(i)).draw(g);
            }

            for(i = 0; i < crates.size(); ++i) {
                ((Actor)crates.elementAt(i)).drawExplosion(g);
            }

            // Projectiles are hidden during free look.
            if(!scrolling) {
                drawShots(g);
            }

            // Actors are drawn in depth order from sortDrawOrder.
            for(i = 0; i < drawOrder.length; ++i) {
                ((TileActor)actors.elementAt(drawOrder[i])).paint(g);
            }

            if(wipeRunning) {
                g.setColor(0);
                // Seeds a 30x30 window starting 10 pixels above and left of the player's board
                // offset; update then grows it.
                if(wipeX == 0 && wipeY == 0 && wipeWidth == 0 && wipeHeight == 0) {
                    wipeX = player.board.offsetX - 10;
                    wipeY = player.board.offsetY - 10;
                    wipeWidth = 30;
                    wipeHeight = 30;
                }

                drawBorder(g, wipeX, wipeY, wipeWidth, wipeHeight);
            }

            // Full-screen clip for the bars and the HUD.
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // These bars fill the sides of the view that drawMap leaves empty for a narrow map.
            // With halfViewWidth 64, viewX 0 and 6 columns, each bar is 64 - 42 = 22 pixels wide,
            // matching drawMap's 22-pixel offset.
            if(GameScreen.viewWidth > 14 * mapColumns) {
                g.setColor(0);
                g.fillRect(GameScreen.viewX, GameScreen.viewY, GameScreen.halfViewWidth - 7 * mapColumns - GameScreen.viewX, GameScreen.viewHeight);
                g.fillRect(GameScreen.centerX + 7 * mapColumns, GameScreen.viewY, GameScreen.halfViewWidth - 7 * mapColumns - GameScreen.viewX, GameScreen.viewHeight);
                // Side art appears only on screens wider than 128. Its width is the margin plus 8,
                // capped at the sprite width, and the right copy uses another transform so it
                // faces the left one.
                if(GameScreen.screenWidth > 128 && GameScreen.sideSprite != null) {
                    x = (GameScreen.screenWidth - 14 * mapColumns) / 2 + 8;
                    if(x > GameScreen.sideSprite.width) {
                        x = GameScreen.sideSprite.width;
                    }

                    int sideHeight;
                    if((sideHeight = GameScreen.viewHeight) > GameScreen.sideSprite.height) {
                        sideHeight = GameScreen.sideSprite.height;
                    }

                    GameScreen.sideSprite.drawRegionAt(g, GameScreen.sideSprite.width - x, 0, 0, 0, x, sideHeight, 1, true);
                    GameScreen.sideSprite.drawRegionAt(g, GameScreen.sideSprite.width - x, 0, GameScreen.screenWidth - x, 0, x, sideHeight, 2, true);
                }
            }

            // Top and bottom bars for a map shorter than the view.
            if(GameScreen.viewHeight > 14 * mapRows) {
                g.setColor(0);
                g.fillRect(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.halfPlayHeight - 7 * mapRows - GameScreen.viewY);
                g.fillRect(GameScreen.viewX, (GameScreen.viewHeight - 14 * mapRows >> 1) + 14 * mapRows, GameScreen.viewWidth, GameScreen.viewHeight - 14 * mapRows >> 1);
            }

            g.setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.viewHeight);
            // Overlays are drawn only in normal play.
            if(!scrolling) {
                if(shockActive) {
                    drawShock(g);
                }

                drawTarget(g);
                drawWeather(g);
                if(messageShown) {
                    drawBonusMessage(g);
                }
            } else {
                // In free look, draws a centred label with a two-step shadow, then arrows at the
                // four view edges.
                String str = GameScreen.pickByIndex(GameData.pauseLabel);
                g.setFont(Font.getFont(0, 1, 16));
                g.setColor(0);
                // Anchor 16|1 is TOP|HCENTER.
                g.drawString(str, GameScreen.midX + 1, GameScreen.midY - 9, 16 | 1);
                g.drawString(str, GameScreen.midX + 2, GameScreen.midY - 8, 16 | 1);
                g.setColor(11583743);
                g.drawString(str, GameScreen.midX, GameScreen.midY - 10, 16 | 1);
                pauseArrowSprite.drawRegionAt(g, 0, 0, GameScreen.midX - 12, 0, pauseArrowSprite.width, pauseArrowSprite.height, 0, true);
                pauseArrowSprite.drawRegionAt(g, 0, 0, 0, GameScreen.midY - 12, pauseArrowSprite.width, pauseArrowSprite.height, 6, true);
                pauseArrowSprite.drawRegionAt(g, 0, 0, GameScreen.midX - 12, GameScreen.viewHeight + GameScreen.viewY - 24, pauseArrowSprite.width, pauseArrowSprite.height, 1, true);
                pauseArrowSprite.drawRegionAt(g, 0, 0, GameScreen.viewWidth + GameScreen.viewY - 24, GameScreen.midY - 12, pauseArrowSprite.width, pauseArrowSprite.height, 7, true);
            }

            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // Line along the bottom of the view.
            g.setColor(1114112);
            g.drawLine(0, GameScreen.viewY + GameScreen.viewHeight, GameScreen.screenWidth, GameScreen.viewY + GameScreen.viewHeight);
            g.setColor(5579264);
            // HUD icons and text backgrounds.
            g.fillRect(GameScreen.centerX - 55, GameScreen.screenHeight - 30, 15, 19);
            g.fillRect(GameScreen.centerX + 15, GameScreen.screenHeight - 30, 15, 19);
            hudItemsSprite.drawRegionAt(g, 0, 0, GameScreen.centerX - 53, GameScreen.screenHeight - 37, 10, 10, 0, true);
            hudItemsSprite.drawRegionAt(g, 11, 0, GameScreen.centerX - 55, GameScreen.screenHeight - 10, 14, 5, 0, true);
            hudItemsSprite.drawRegionAt(g, 25, 0, GameScreen.centerX + 15, GameScreen.screenHeight - 38, 14, 12, 0, true);
            hudItemsSprite.drawRegionAt(g, 11, 5, GameScreen.centerX + 16, GameScreen.screenHeight - 13, 13, 9, 0, true);
            textBgLeftSprite.drawRegionAt(g, 0, 0, GameScreen.centerX - 39, GameScreen.screenHeight - 36, textBgLeftSprite.width, textBgLeftSprite.height, 0, true);
            textBgLeftSprite.drawRegionAt(g, 0, 0, GameScreen.centerX - 1, GameScreen.screenHeight - 36, textBgLeftSprite.width, textBgLeftSprite.height, 2, true);
            textBgMiddleSprite.drawRegionAt(g, 0, 0, GameScreen.centerX - 25, GameScreen.screenHeight - 36, textBgMiddleSprite.width, textBgMiddleSprite.height, 0, true);
            // drawRadar sets its own clip and restores the view clip when it finishes.
            g.setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.viewHeight);
            drawRadar(g);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            // Enemy count: one digit goes at scoreX, two digits at levelLabelX.
            if(enemyCount < 10) {
                drawText(g, new StringBuffer().append("").append(enemyCount).toString(), scoreX, labelY);
            } else {
                drawText(g, new StringBuffer().append("").append(enemyCount).toString(), levelLabelX, labelY);
            }

            // the clock only runs while the level is actually being played
            if((!scrolling && !messageShown || messageShown && messageIndex == -1) && !levelStopped && enemyCount != 0 && !player.animDone) {
                // Scaled drain of elapsed*100/gameSpeed: at 100, a 40 ms frame costs 40 ms of
                // clock.
                if(gameSpeed != 0) {
                    timeRemaining -= (System.currentTimeMillis() - lastMoveTick) * 100L / gameSpeed;
                }

                // Reset even when gameSpeed is 0, so resuming does not charge the frozen time.
                lastMoveTick = System.currentTimeMillis();
            }

            // Whole seconds left.
            if(timeRemaining / 1000L > 0L) {
                // At 30 seconds or fewer, arms the blink 300 ms ahead.
                if(timeRemaining / 1000L <= 30L && blinkDeadline < 0L) {
                    blinkDeadline = System.currentTimeMillis() + 300L;
                }

                // From each deadline the timer box is filled for 500 ms and then re-armed 300 ms
                // ahead, giving an 800 ms cycle.
                if(blinkDeadline > 0L && System.currentTimeMillis() >= blinkDeadline) {
                    g.setColor(15663104);
                    g.fillRect(timerX - 1, timerY, 14, 10);
                    if(System.currentTimeMillis() >= blinkDeadline + 500L) {
                        blinkDeadline = System.currentTimeMillis() + 300L;
                    }
                }

                // A single digit is moved 3 pixels right so it sits in the middle of the two-digit
                // space.
                if(timeRemaining / 1000L < 10L) {
                    drawText(g, new StringBuffer().append("").append(timeRemaining / 1000L).toString(), timerX + 3, timerY);
                } else {
                    drawText(g, new StringBuffer().append("").append(timeRemaining / 1000L).toString(), timerX, timerY);
                }
            } else {
                // Clamped so a negative remainder never shows. The clock running out loses the level.
                timeRemaining = 0L;
                levelStopped = true;
            }

            // Box behind the score sprite and the score digits.
            g.setColor(3381708);
            g.fillRect(GameScreen.centerX - 27, GameScreen.screenHeight - 31, 28, 9);
            g.setColor(0);
            g.fillRect(GameScreen.centerX - 27, GameScreen.screenHeight - 22, 28, 9);
            scoreSprite.drawRegionAt(g, 0, 0, GameScreen.centerX - 27, GameScreen.screenHeight - 30, scoreSprite.width, scoreSprite.height, 0, true);
            // Shows extraLives + 1, or 0 once the player is stopped.
            drawText(g, new StringBuffer().append("").append(player.stopped?0:player.extraLives + 1).toString(), GameScreen.halfViewWidth - 7, GameScreen.screenHeight - 31);
            String scoreText;
            // Pads the score to three digits: 7 shows as 007, and 42 as 042.
            if(GameScreen.score < 10) {
                scoreText = new StringBuffer().append("00").append(GameScreen.score).toString();
            } else if(GameScreen.score < 100) {
                scoreText = new StringBuffer().append("0").append(GameScreen.score).toString();
            } else {
                scoreText = new StringBuffer().append("").append(GameScreen.score).toString();
            }

            drawText(g, scoreText, GameScreen.centerX - 19, GameScreen.screenHeight - 22);
            // awardScore runs once, while the panel is drawn on every frame after levelOver.
            if(GameScreen.levelOver) {
                if(!scoreShown) {
                    GameScreen.awardScore(levelWon);
                    scoreShown = true;
                }

                GameScreen.drawScorePanel(g);
            }

            // Leaves the view clip in place for later drawing.
            g.setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.viewHeight);
        }
    }

    /**
     * Draws the message picture and text in the middle of the view. It also clears messageShown
     * itself 1500 ms after messageTime, so a message only times out while paint keeps calling it.
     */
    public void drawBonusMessage(Graphics g) {
        switch(messageIndex) {
            // Index 0 draws a 46x23 strip twice; the lower copy uses transform 1 to mirror the
            // upper one.
            case 0:
                pictoSprite.drawRegionAt(g, 0, 0, GameScreen.midX - 23, GameScreen.midY - 23 - 5, 46, 23, 0, true);
                pictoSprite.drawRegionAt(g, 0, 0, GameScreen.midX - 23, GameScreen.midY - 5, 46, 23, 1, true);
                break;
            // Indexes 1 to 4 draw a 23x46 half and its mirror beside it, making a 46x46 picture.
            case 1:
                pictoSprite.drawRegionAt(g, 0, 23, GameScreen.midX - 23, GameScreen.midY - 23 - 5, 23, 46, 0, true);
                pictoSprite.drawRegionAt(g, 0, 23, GameScreen.midX, GameScreen.midY - 23 - 5, 23, 46, 2, true);
                break;
            case 2:
                pictoSprite.drawRegionAt(g, 23, 23, GameScreen.midX - 23, GameScreen.midY - 23 - 5, 23, 46, 0, true);
                pictoSprite.drawRegionAt(g, 23, 23, GameScreen.midX, GameScreen.midY - 23 - 5, 23, 46, 2, true);
                break;
            case 3:
                pictoSprite.drawRegionAt(g, 0, 69, GameScreen.midX - 23, GameScreen.midY - 23 - 5, 23, 46, 0, true);
                pictoSprite.drawRegionAt(g, 0, 69, GameScreen.midX, GameScreen.midY - 23 - 5, 23, 46, 2, true);
                break;
            case 4:
                pictoSprite.drawRegionAt(g, 23, 69, GameScreen.midX - 23, GameScreen.midY - 23 - 5, 23, 46, 0, true);
                pictoSprite.drawRegionAt(g, 23, 69, GameScreen.midX, GameScreen.midY - 23 - 5, 23, 46, 2, true);
                break;
            default:
                break;
        }

        // The text sits below the picture, or near the centre when there is no picture.
        g.setFont(Font.getFont(0, 1, 0));
        // The shadow is drawn first, then the coloured text one pixel up and left of it.
        g.setColor(0);
        if(messageIndex >= 0 && messageIndex < 5) {
            g.drawString(messageText, GameScreen.midX, GameScreen.midY + 23 - 1, 16 | 1);
        } else {
            g.drawString(messageText, GameScreen.midX, GameScreen.midY - 5, 16 | 1);
        }

        g.setColor(-2035457);
        if(messageIndex >= 0 && messageIndex < 5) {
            g.drawString(messageText, GameScreen.midX - 1, GameScreen.midY + 23, 16 | 1);
        } else {
            g.drawString(messageText, GameScreen.midX - 1, GameScreen.midY - 4, 16 | 1);
        }

        if(System.currentTimeMillis() - messageTime >= 1500L) {
            messageShown = false;
        }

    }

    /**
     * Runs one game step. Play proceeds only when the opening wipe is done (wipeRunning false), the
     * camera is not free-scrolling, and no message is up unless it is the text-only one (index
     * -1). Returns true only when fire is pressed on an end state, or from updatePause.
     */
    public boolean update() {
        // The pause menu takes the input, and the game does not advance.
        if(showingMenu) {
            return updatePause();
        } else {
            if(!wipeRunning && !scrolling && !messageShown || !wipeRunning && !scrolling && messageShown && messageIndex == -1) {
                // A stopped level and a finished player animation both count as a loss. Fire
                // returns true; otherwise levelOver makes paint show the score panel.
                if(levelStopped) {
                    levelWon = false;
                    if(GameScreen.fireHeld) {
                        GameScreen.fireHeld = false;
                        return true;
                    }

                    GameScreen.levelOver = true;
                    return false;
                }

                if(player.animDone) {
                    levelWon = false;
                    if(GameScreen.fireHeld) {
                        GameScreen.fireHeld = false;
                        return true;
                    }

                    GameScreen.levelOver = true;
                    return false;
                }

                // Every remaining enemy is stopped and not giving up. With none left the level is
                // won; otherwise only the non-player actors keep stepping.
                if(enemyCount - countStoppedEnemies() == 0) {
                    if(enemyCount == 0) {
                        levelWon = true;
                        if(GameScreen.fireHeld) {
                            GameScreen.fireHeld = false;
                            return true;
                        }

                        GameScreen.levelOver = true;
                        return false;
                    }

                    // When every remaining enemy is stopped, dead actors are removed and only the
                    // other actors step, so the player freezes.
                    removeDeadActors();

                    for(int index = 0; index < actors.size(); ++index) {
                        if(actors.elementAt(index) != player) {
                            ((TileActor)actors.elementAt(index)).update();
                        }
                    }

                    return false;
                }

                removeDeadActors();
                // While the shock runs, crates, pickups and actors are frozen.
                if(shockActive) {
                    updateShock();
                    tickEffects();
                    return false;
                }

                // A normal step runs in this order: crates, pickups, actors, contact damage,
                // pickup collection, a second pickup update, player.step, sorting, projectiles,
                // camera, target and effects.
                int index;
                for(index = 0; index < crates.size(); ++index) {
                    Actor crate;
                    (crate = ((Actor)crates.elementAt(index))).update();
                    if(crate.expired) {
                        // Steps back so the element shifted into this slot is not skipped.
                        // markCrateTiles then re-marks the tiles of the crates still intact.
                        crates.removeElementAt(index--);
                        markCrateTiles();
                    }
                }

                for(index = 0; index < pickups.size(); ++index) {
                    Actor pickup;
                    (pickup = ((Actor)pickups.elementAt(index))).update();
                    if(pickup.expired) {
                        pickups.removeElementAt(index--);
                    }
                }

                for(index = 0; index < actors.size(); ++index) {
                    ((TileActor)actors.elementAt(index)).update();
                }

                TileActor hitActor;
                // Touching an actor hurts the player unless it is already dying or stopped. The
                // other actor is hit too only if it is a Chaser.
                if((hitActor = findActorAt(player, player.tileX, player.tileY)) != null) {
                    if(!player.dying && !player.stopped) {
                        player.onHit();
                    }

                    if(hitActor instanceof Chaser) {
                        hitActor.onHit();
                    }
                }

                // Takes at most one pickup per update.
                collectPickup();

                // Pickups update a second time in the same step, after collection.
                for(index = 0; index < pickups.size(); ++index) {
                    ((Actor)pickups.elementAt(index)).update();
                }

                // The player moves after collisions were checked against its current tile.
                player.step();
                // Re-sorts the draw order after every actor has moved.
                sortDrawOrder();
                updateShots();
                centerCamera(player.getCenterX(), player.getCenterY());
                // The nearest Hunter is tracked for drawTarget only while pendingAction is 5,
                // which a kind 12 pickup gives.
                followTarget = player.pendingAction != 5?null: Hunter.findNearest();
                tickEffects();
                Thread.yield();
                // At most one input acts per update. Hash starts free look (but not over a
                // message), star or soft right opens the pause menu, and fire fires; each clears
                // its own flag.
                if(GameScreen.hashHeld && !messageShown) {
                    // Free look remembers the current camera, so the glide can return to it.
                    scrollTargetX = cameraX;
                    scrollTargetY = cameraY;
                    scrolling = true;
                    scrollArrived = false;
                    GameScreen.hashHeld = false;
                } else if(GameScreen.starHeld || GameScreen.softRightHeld) {
                    menuIndex = 0;
                    showingMenu = true;
                    GameScreen.starHeld = false;
                } else if(GameScreen.fireHeld) {
                    player.fire();
                    GameScreen.fireHeld = false;
                }
            } else if(!messageShown && !wipeRunning) {
                // Free-look panning. It does not run while a message is showing or the reveal is
                // still running.
                scrollCamera();
            }

            // Opening wipe: the window grows 4 px per side per update, clamped to the play area
            // above the 40-pixel HUD. Once it covers all of it, wipeRunning turns false and play
            // starts. A 30x30 window at (50,50) becomes 38x38 at (46,46).
            if(wipeRunning && (wipeX != 0 || wipeY != 0 || wipeWidth != 0 || wipeHeight != 0)) {
                wipeX -= 4;
                wipeY -= 4;
                wipeWidth += 8;
                wipeHeight += 8;
                if(wipeX < 0) {
                    wipeX = 0;
                }

                if(wipeY < 0) {
                    wipeY = 0;
                }

                if(wipeX + wipeWidth > GameScreen.screenWidth) {
                    wipeWidth = GameScreen.screenWidth - wipeX;
                }

                if(wipeY + wipeHeight > GameScreen.screenHeight - 40) {
                    wipeHeight = GameScreen.screenHeight - 40 - wipeY;
                }

                // The clamps above make the window reach exactly x 0, y 0 and the full play size
                // once it has grown past every edge, so this equality test is met.
                if(wipeX == 0 && wipeY == 0 && wipeWidth == GameScreen.screenWidth && wipeHeight == GameScreen.screenHeight - 40) {
                    wipeRunning = false;
                }
            }

            return false;
        }
    }



    /**
     * Reuses the loaded slot for the type, or otherwise loads the PNG by name. type must be below
     * 16, the length of spriteTypeIds.
     */
    public static SpriteImage loadSprite(int type, boolean scale) {
        return GameScreen.sprites[spriteTypeIds[type]] == null? GameScreen.loadPngSprite(spriteNames[type], true):GameScreen.sprites[spriteTypeIds[type]];
    }

    /**
     * Draws the three entries 15 pixels apart, each with a black shadow and a normal face, then
     * redraws the selected entry on top in the highlight colour.
     */
    public void drawPauseMenu(Graphics g) {
        g.setColor(0);
        g.drawString(GameScreen.pickByIndex(GameData.continueLabel), GameScreen.midX + 1, GameScreen.midY - 14, 16 | 1);
        g.drawString(GameScreen.pickByIndex(GameData.restartLabel), GameScreen.midX + 1, GameScreen.midY + 1, 16 | 1);
        g.drawString(GameScreen.pickByIndex(GameData.quitLabel), GameScreen.midX + 1, GameScreen.midY + 16, 16 | 1);
        g.setColor(-8947849);
        g.drawString(GameScreen.pickByIndex(GameData.continueLabel), GameScreen.midX, GameScreen.midY - 15, 16 | 1);
        g.drawString(GameScreen.pickByIndex(GameData.restartLabel), GameScreen.midX, GameScreen.midY, 16 | 1);
        g.drawString(GameScreen.pickByIndex(GameData.quitLabel), GameScreen.midX, GameScreen.midY + 15, 16 | 1);
        g.setColor(-1);
        switch(menuIndex) {
            case 0:
                g.drawString(GameScreen.pickByIndex(GameData.continueLabel), GameScreen.midX, GameScreen.midY - 15, 16 | 1);
                return;
            case 1:
                g.drawString(GameScreen.pickByIndex(GameData.restartLabel), GameScreen.midX, GameScreen.midY, 16 | 1);
                return;
            case 2:
                g.drawString(GameScreen.pickByIndex(GameData.quitLabel), GameScreen.midX, GameScreen.midY + 15, 16 | 1);
            default:
        }
    }

    /**
     * Fire on Continue closes the menu. Fire on Restart or Quit returns true, leaving menuIndex to
     * tell which was chosen. Up and down move within 0 to 2, and only one key acts per call.
     */
    public boolean updatePause() {
        if(GameScreen.fireHeld) {
            GameScreen.fireHeld = false;
            if(menuIndex != 0) {
                return true;
            }

            showingMenu = false;
        } else if((GameScreen.upHeld || GameScreen.upAltHeld) && menuIndex > 0) {
            GameScreen.upHeld = false;
            GameScreen.upAltHeld = false;
            --menuIndex;
        } else if((GameScreen.downHeld || GameScreen.downAltHeld) && menuIndex < 2) {
            GameScreen.downHeld = false;
            GameScreen.downAltHeld = false;
            ++menuIndex;
        }

        // Refreshed on every paused call, so paint does not charge the pause time to the clock
        // when play resumes.
        lastMoveTick = System.currentTimeMillis();
        return false;
    }

    /**
     * Re-marks the tile of every live, not yet exploding crate as type 52. That type blocks walking
     * (51 and above) and ignites when a projectile reaches it.
     */
    public static void markCrateTiles() {
        for(int i = 0; i < crates.size(); ++i) {
            Actor crate;
            // Cells of removed crates are not reset here, because ignite and updateShock have
            // already set them to 50.
            if(!(crate = ((Actor)crates.elementAt(i))).expired && !crate.exploding) {
                cellTypes[crate.tileIndex] = 52;
            }
        }
    }

    /**
     * Out-of-map tiles are ignored. Matching crates set their tile to type 50, which is below 51
     * and so walkable, and explode once.
     */
    public static void ignite(int tileX, int tileY) {
        if(tileX >= 0 && tileX <= mapColumns - 1 && tileY >= 0 && tileY <= mapRows - 1) {
            for(int i = 0; i < crates.size(); ++i) {
                Actor crate;
                // Every matching crate on the tile is handled, not just the first.
                if((crate = ((Actor)crates.elementAt(i))).tileX == tileX && crate.tileY == tileY && !crate.exploding) {
                    cellTypes[crate.tileIndex] = 50;
                    crate.explode();
                }
            }
        }

    }

    /**
     * Counts enemies that are stopped and not giving up; update compares this with enemyCount.
     */
    public int countStoppedEnemies() {
        int activeCount = 0;
        for(int i = 0; i < actors.size(); ++i) {
            TileActor actor;
            if((actor = ((TileActor)actors.elementAt(i))).stopped && actor instanceof Chaser && !((Chaser)actor).givingUp) {
                ++activeCount;
            }
        }

        return activeCount;
    }

    /**
     * Removal shifts indices, so drawOrder is rebuilt afterwards. Each dead Chaser lowers
     * enemyCount and leaves a pickup of kind dropKind on its tile.
     */
    public void removeDeadActors() {
        boolean removed = false;
        for(int i = 0; i < actors.size(); ++i) {
            if(((TileActor)actors.elementAt(i)).animDone) {
                if(actors.elementAt(i) instanceof Chaser) {
                    --enemyCount;
                    Chaser deadEnemy = (Chaser)actors.elementAt(i);
                    // The drop uses dropKind both as the sprite type and as the pickup kind.
                    pickups.addElement(new Actor(loadSprite(deadEnemy.dropKind, true), deadEnemy.tileX, deadEnemy.tileY, deadEnemy.dropKind));
                }

                removed = true;
                // Steps back after removing, so the actor shifted into this slot is not skipped.
                actors.removeElementAt(i--);
            }
        }

        if(removed) {
            rebuildDrawOrder();
        }

    }

    /**
     * Collects the first pickup on the player's tile, sets the message text and picture, applies
     * the power-up and the score, and returns. Other pickups on the same tile wait for a later
     * update.
     */
    public void collectPickup() {
        for(int i = 0; i < pickups.size(); ++i) {
            Actor pickup;
            if((pickup = ((Actor)pickups.elementAt(i))).tileX == player.tileX && pickup.tileY == player.tileY) {
                // Every pickup sets player.trigger to 3 and clears lastRepeatTime.
                player.trigger = 3;
                player.lastRepeatTime = 0L;
                switch(pickup.kind) {
                    case 8:
                        messageText = GameScreen.pickByIndex(GameData.scorePlusOneLabel);
                        messageIndex = -1;
                        break;
                    case 9:
                        messageText = GameScreen.pickByIndex(GameData.rearCannonLabel);
                        messageIndex = 0;
                        break;
                    case 10:
                        messageText = GameScreen.pickByIndex(GameData.sideCannonsLabel);
                        messageIndex = 1;
                        break;
                    case 11:
                        messageText = GameScreen.pickByIndex(GameData.fireSpellLabel);
                        messageIndex = 2;
                        break;
                    case 12:
                        messageText = GameScreen.pickByIndex(GameData.magicBulletLabel);
                        messageIndex = 3;
                        break;
                    case 13:
                        messageText = GameScreen.pickByIndex(GameData.spiritShieldLabel);
                        messageIndex = 4;
                        break;
                    default:
                }

                // Kinds 9 and 10 OR the values 1 and 2 into the cannon state, while kinds 11 and
                // 12 replace pendingAction with 4 and 5, first saving a state of 3 or less in
                // idleAction. Example: with pendingAction 1, kind 10 gives 3; kind 11 then saves 3
                // in idleAction and sets 4; a later kind 9 goes into idleAction as 3 | 1.
                if(pickup.kind >= 8 && pickup.kind < 13) {
                    pickup.expired = true;
                    // Kind 8 only adds to the score.
                    if(pickup.kind != 8) {
                        if(player.pendingAction <= 3) {
                            player.idleAction = player.pendingAction;
                        }

                        if(pickup.kind > 10) {
                            player.pendingAction = (byte)(pickup.kind + 1 - 8);
                        } else if(player.pendingAction > 3) {
                            player.idleAction = (byte)(player.idleAction | (byte)(pickup.kind - 8));
                        } else {
                            player.pendingAction = (byte)(player.pendingAction | (byte)(pickup.kind - 8));
                        }
                    }
                }

                // Kind 13 sets the hit time and the dying, stuck and flashing flags on the player.
                if(pickup.kind == 13) {
                    pickup.expired = true;
                    player.hitTime = System.currentTimeMillis();
                    player.dying = true;
                    player.stuck = true;
                    player.flashing = true;
                    player.hitElapsed = 0L;
                }

                // Kind 8 scores 1; every other kind scores 5.
                switch(pickup.kind) {
                    case 8:
                        GameScreen.score++;
                        break;
                    default:
                        GameScreen.score += 5;
                }

                messageShown = true;
                messageTime = System.currentTimeMillis();
                return;
            }
        }

    }

    /**
     * Draws only digit characters, 6 pixels apart. Any other character leaves a gap, because x
     * still advances by the character's index.
     */
    public void drawText(Graphics g, String text, int x, int y) {
        for(int i = 0; i < text.length(); ++i) {
            if("0123456789".indexOf(text.charAt(i)) != -1 && text.charAt(i) >= 48 && text.charAt(i) <= 57) {
                digitSprites.drawRegionAt(g, 0 + 6 * (text.charAt(i) - 48), 0, x + 6 * i, y, 6, 9, 0, true);
            }
        }
    }

    /**
     * Leaves drawOrder alone if it is already ascending by depth. Otherwise it heap-sorts it
     * ascending, so actors with a larger depth are painted later and appear in front.
     */
    public void sortDrawOrder() {
        boolean isAlreadySorted = true;

        for(int i = 0; i < drawOrder.length - 1 && isAlreadySorted; ++i) {
            if(((TileActor)actors.elementAt(drawOrder[i])).getDepth() > ((TileActor)actors.elementAt(drawOrder[i + 1])).getDepth()) {
                isAlreadySorted = false;
                break;
            }
        }

        if(!isAlreadySorted) {
            // heap sort by depth
            int heapRoot = (drawOrder.length >> 1) - 1;

            while(heapRoot >= 0) {
                // Builds a max-heap from the last parent downward. (root+1)*2 is the right child
                // in 0-based terms, and one less is the left child, which is chosen when the right
                // child is missing or the left one is deeper.
                int leftChild = heapRoot + 1 << 1;
                while(true) {
                    if(leftChild >= drawOrder.length || ((TileActor)actors.elementAt(drawOrder[leftChild - 1])).getDepth() > ((TileActor)actors.elementAt(drawOrder[leftChild])).getDepth()) {
                        --leftChild;
                    }

                    if(((TileActor)actors.elementAt(drawOrder[leftChild])).getDepth() > ((TileActor)actors.elementAt(drawOrder[heapRoot])).getDepth()) {
                        byte tempOrder = drawOrder[leftChild];
                        drawOrder[leftChild] = drawOrder[heapRoot];
                        drawOrder[heapRoot] = tempOrder;
                        // Keeps sifting down while the swapped child still has children.
                        if(leftChild < drawOrder.length >> 1) {
                            heapRoot = leftChild;
                            leftChild = leftChild + 1 << 1;
                            continue;
                        }
                    }

                    --heapRoot;
                    break;
                }
            }

            // Each round moves the deepest entry to the end and sifts the new root down.
            int heapSize = drawOrder.length;
            while(heapSize > 0) {
                byte last = drawOrder[--heapSize];
                drawOrder[heapSize] = drawOrder[0];
                drawOrder[0] = last;
                int sortRoot = 0;
                int child;

                for(; sortRoot < heapSize >> 1; sortRoot = child) {
                    if((child = sortRoot + 1 << 1) == heapSize
                            || ((TileActor)actors.elementAt(drawOrder[child - 1])).getDepth() > ((TileActor)actors.elementAt(drawOrder[child])).getDepth()) {
                        --child;
                    }

                    // Stops when the root is at least as deep as its larger child.
                    if(((TileActor)actors.elementAt(drawOrder[sortRoot])).getDepth() >= ((TileActor)actors.elementAt(drawOrder[child])).getDepth()) {
                        break;
                    }

                    byte swapTemp = drawOrder[child];
                    drawOrder[child] = drawOrder[sortRoot];
                    drawOrder[sortRoot] = swapTemp;
                }
            }
        }

    }

    /**
     * Dispatches on the low byte of each entity: 0 player, 1-6 and 16-20 enemies, 7 into crates,
     * 8-13 pickups; other values are ignored. Bits 8-15 and 16-23 give tile column and row. The
     * list needs a type 0 entity, since update and paint use player.
     */
    public void buildWorld(int[] entities) {
        actors = new Vector();
        pickups = new Vector();
        crates = new Vector();
        enemyCount = 0;

        for(int i = 0; i < entities.length; ++i) {
            switch(entities[i] & 255) {
                case 0:
                    addPlayer(entities[i]);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    addEnemy(entities[i]);
                    break;
                case 7:
                    // A crate uses sprite type 7 and kind 7.
                    crates.addElement(new Actor(loadSprite(entities[i] & 255, true), entities[i] >> 8 & 255, entities[i] >> 16 & 255, 7));
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    // A pickup's kind equals its entity type.
                    pickups.addElement(new Actor(loadSprite(entities[i] & 255, true), entities[i] >> 8 & 255, entities[i] >> 16 & 255, (byte)(entities[i] & 255)));
                    break;
                default:
                    break;
            }
        }

        // Starts from identity order; sortDrawOrder sorts it during update.
        rebuildDrawOrder();
    }

    /**
     * Resets drawOrder to 0..n-1 for the current actors. sortDrawOrder restores depth order on the
     * next update.
     */
    public static void rebuildDrawOrder() {
        drawOrder = new byte[actors.size()];

        for(byte i = 0; i < (byte)actors.size(); ++i) {
            drawOrder[i] = i;
        }

    }

    /**
     * Builds the player from sprite type 0 at the entity's column and row, and passes the type
     * byte, 0, as the last argument.
     */
    public void addPlayer(int entity) {
        SpriteImage spritePtr = loadSprite(0, true);
        Tile anim;
        (anim = new Tile(spritePtr, 2, 2, 1)).setStep((byte)1, 0);
        anim.setStep((byte)1, 1);
        player = new PlayerActor(anim, entity >> 8 & 255, entity >> 16 & 255, (byte)(entity & 255));
        actors.addElement(player);
    }

    /**
     * Types 1 to 5 and the bosses 16 to 20 are counted in enemyCount. Type 6 gets a one-step
     * animation and is not counted. Each boss image loads once and is then shared.
     */
    public void addEnemy(int entity) {
        Tile anim = null;
        switch(entity & 255) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            {
                SpriteImage spritePtr = loadSprite(entity & 255, true);
                (anim = new Tile(spritePtr, 1, 1, 2)).setStep((byte)2, 0);
                ++enemyCount;
                break;
            }
            // Type 6 is built like types 1 to 5 but with 1 instead of 2 in the Tile and step, and
            // it is left out of enemyCount.
            case 6:
            {
                SpriteImage spritePtr = loadSprite(entity & 255, true);
                (anim = new Tile(spritePtr, 1, 1, 1)).setStep((byte)1, 0);
                break;
            }
            case 16:
                if(boss1Sprite == null) {
                    boss1Sprite = GameScreen.loadSprite("boss1.bin");
                }

                anim = new Tile(boss1Sprite, 1, 1, 2);
                ++enemyCount;
                break;
            case 17:
                if(boss2Sprite == null) {
                    boss2Sprite = GameScreen.loadSprite("boss2.bin");
                }

                anim = new Tile(boss2Sprite, 1, 1, 2);
                ++enemyCount;
                break;
            case 18:
                if(boss3Sprite == null) {
                    boss3Sprite = GameScreen.loadSprite("boss3.bin");
                }

                anim = new Tile(boss3Sprite, 1, 1, 2);
                ++enemyCount;
                break;
            case 19:
                if(boss4Sprite == null) {
                    boss4Sprite = GameScreen.loadSprite("boss4.bin");
                }

                anim = new Tile(boss4Sprite, 1, 1, 2);
                ++enemyCount;
                break;
            case 20:
                if(boss5Sprite == null) {
                    boss5Sprite = GameScreen.loadSprite("boss5.bin");
                }

                anim = new Tile(boss5Sprite, 1, 1, 2);
                ++enemyCount;
                break;
            default:
                break;
        }

        actors.addElement(new Chaser(anim, entity >> 8 & 255, entity >> 16 & 255, (byte)(entity & 255)));
    }

    /**
     * Returns the first actor on the tile other than excludeActor. A Hunter in state 0 and the
     * player never find each other. If the first match is stopped, the result is null even when
     * another actor stands on the same tile.
     */
    public static TileActor findActorAt(TileActor excludeActor, byte tileX, byte tileY) {
        for(int i = 0; i < actors.size(); ++i) {
            TileActor actor;
            if((actor = ((TileActor)actors.elementAt(i))) != excludeActor && actor.tileX == tileX && actor.tileY == tileY) {
                if(!(excludeActor instanceof Hunter) || ((Hunter)excludeActor).state != 0 || actor != player) {
                    if(excludeActor == player && actor instanceof Hunter && ((Hunter)actor).state == 0) {
                        continue;
                    }

                    if(actor.stopped) {
                        return null;
                    }

                    return actor;
                }
            }
        }

        return null;
    }

    public void scrollCamera() {
        if(!scrollArrived) {
            if(GameScreen.leftHeld && cameraX >> 16 > 0) {
                // 3670016 is 56 << 16, so panning moves 56 pixels per second: a 50 ms frame moves
                // 2.8 pixels. Only one direction acts per update, checked in the order left,
                // right, up, down.
                cameraX-= GameScreen.frameDelta * 3670016 / 1000;
                if(cameraX >> 16 < 0) {
                    cameraX = 0;
                }
            } else if(GameScreen.rightHeld && cameraX >> 16 < mapColumns * 14 - GameScreen.viewWidth - 1) {
                cameraX+= GameScreen.frameDelta * 3670016 / 1000;
                if(cameraX >> 16 > mapColumns * 14 - GameScreen.viewWidth - 1) {
                    cameraX = mapColumns * 14 - GameScreen.viewWidth - 1 << 16;
                }
            } else if((GameScreen.upHeld || GameScreen.upAltHeld) && cameraY >> 16 > 0) {
                cameraY-= GameScreen.frameDelta * 3670016 / 1000;
                if(cameraY >> 16 < 0) {
                    cameraY = 0;
                }
            } else if((GameScreen.downHeld || GameScreen.downAltHeld) && cameraY >> 16 < mapRows * 14 - GameScreen.viewHeight - 1) {
                cameraY+= GameScreen.frameDelta * 3670016 / 1000;
                if(cameraY >> 16 > mapRows * 14 - GameScreen.viewHeight - 1) {
                    cameraY = mapRows * 14 - GameScreen.viewHeight - 1 << 16;
                }
            } else if(GameScreen.hashHeld || GameScreen.fireHeld) {
                scrollArrived = true;
                recenterPending = true;
                GameScreen.hashHeld = false;
                GameScreen.fireHeld = false;
            }
        } else {
            byte flagX = 0;
            byte flagY = 0;
            if(recenterPending) {
                // Small maps glide to the same centred camera that drawMap uses.
                if(GameScreen.viewWidth > 14 * mapColumns) {
                    scrollTargetX = (14 * mapColumns >> 1) - GameScreen.halfViewWidth + GameScreen.viewX << 16;
                }

                if(GameScreen.viewHeight > 14 * mapRows) {
                    scrollTargetY = (14 * mapRows >> 1) - GameScreen.halfPlayHeight + GameScreen.viewY << 16;
                }

                int distX = scrollTargetX - cameraX >> 16;
                int distY = scrollTargetY - cameraY >> 16;
                // If the camera is already at the target, free look ends at once.
                if(distX == 0 && distY == 0) {
                    lastMoveTick = System.currentTimeMillis();
                    scrolling = false;
                    return;
                }

                byte signX = (byte)(distX < 0?-1:1);
                byte signY = (byte)(distY < 0?-1:1);
                scrollSpeedY = scrollSpeedX = 500;
                // Scales the speeds so both axes arrive together: distances (100, 25) give speedX
                // 500 and speedY 125.
                if(signX * distX > signY * distY) {
                    scrollSpeedY = (short)(signY * distY * 500 / (signX * distX));
                } else {
                    scrollSpeedX = (short)(signX * distX * 500 / (signY * distY));
                }

                scrollDirX = (byte)(scrollTargetX - cameraX >> 16 < 0?-1:1);
                scrollDirY = (byte)(scrollTargetY - cameraY >> 16 < 0?-1:1);
                recenterPending = false;
            }

            if(scrollDirX < 0 && cameraX >> 16 > scrollTargetX >> 16) {
                // 196608 is 3 << 16, so each update moves speed*3/100 pixels, which is 15 at 500
                // and 3.75 at 125, regardless of frameDelta.
                cameraX-=(scrollSpeedX * 196608 / 100);
            } else if(scrollDirX > 0 && cameraX >> 16 < scrollTargetX >> 16) {
                cameraX+=(scrollSpeedX * 196608 / 100);
            } else {
                flagX = 1;
            }

            if(scrollDirY < 0 && cameraY >> 16 > scrollTargetY >> 16) {
                cameraY-=(scrollSpeedY * 196608 / 100);
            } else if(scrollDirY > 0 && cameraY >> 16 < scrollTargetY >> 16) {
                cameraY+=(scrollSpeedY * 196608 / 100);
            } else {
                flagY = 1;
            }

            // Once both axes have reached or passed the target, the camera snaps exactly onto it,
            // free look ends, and the clock baseline restarts.
            if(flagX != 0 && flagY != 0) {
                cameraX = scrollTargetX;
                cameraY = scrollTargetY;
                scrolling = false;
                lastMoveTick = System.currentTimeMillis();
            }
        }

    }

    /**
     * Draws a crosshair over the followTarget tile, converting the tile position to screen
     * coordinates with the camera. followTarget may be an Actor or a TileActor, and both expose
     * tileX and tileY.
     */
    public static void drawTarget(Graphics g) {
        if(followTarget != null) {
            int x;
            int y;
            if(followTarget instanceof Actor) {
                x = ((Actor)followTarget).tileX * 14 - (cameraX >> 16) + GameScreen.viewX;
                y = ((Actor)followTarget).tileY * 14 - (cameraY >> 16) + GameScreen.viewY;
            } else {
                x = ((TileActor)followTarget).tileX * 14 - (cameraX >> 16) + GameScreen.viewX;
                y = ((TileActor)followTarget).tileY * 14 - (cameraY >> 16) + GameScreen.viewY;
            }

            // Skips targets whose tile is entirely off the view.
            if(x < GameScreen.viewWidth && y < GameScreen.viewHeight && x + 14 > 0 && y + 14 > 0) {
                g.setColor(-4186112);
                g.drawLine(x + 7, y + 7, x + 7 + 1, y + 7);
                g.drawArc(x + 3, y + 3, 9, 9, 0, 360);
                g.drawLine(x, y + 7, x + 4, y + 7);
                g.drawLine(x + 14 - 4, y + 7, x + 14, y + 7);
                g.drawLine(x + 7, y, x + 7, y + 4);
                g.drawLine(x + 7, y + 14 - 4, x + 7, y + 14);
            }
        }
    }

    /**
     * Moves every projectile and resolves its hits. Layout of shot: [0] x and [1] y in 16.16 map
     * pixels; [2] holds the owner in bits 0-7, a toggle in bit 8 and the travel direction in bits
     * 16-23; [3] is the sprite frame.
     */
    public static void updateShots() {
        boolean animate = false;
        if(shots != null && shots.size() != 0) {
            // One 300 ms animation tick is shared by all projectiles.
            if(nextShotTick == -1L || nextShotTick < System.currentTimeMillis()) {
                nextShotTick = System.currentTimeMillis() + 300L;
                animate = true;
            }

            nextEffect:
            for(int index = 0; index < shots.size(); ++index) {
                long[] shot;
                // Projectiles of owner 3 cycle through frames 0, 5, 2, 6, one step per tick.
                if(((shot = ((long[])shots.elementAt(index)))[2] & 255L) == 3L && animate) {
                    switch((int)shot[3]) {
                        case 0:
                            shot[3] = 5L;
                            break;
                        case 2:
                            shot[3] = 6L;
                            break;
                        case 5:
                            shot[3] = 2L;
                            break;
                        case 6:
                            shot[3] = 0L;
                            break;
                        default:
                            shot[3] = 0L;
                    }
                } else if((shot[2] & 255L) <= 2L) {
                    int toggle = (int)((shot[2] >> 8 & 255L) + 1L) & 1;
                    short arrowFrame = 0;
                    switch((byte)(shot[2] >> 16) & 255) {
                        case 0:
                            arrowFrame = (short)(arrowFrame | (toggle == 0?2:0));
                            break;
                        case 1:
                            if(toggle == 0) {
                                arrowFrame = 3;
                            } else {
                                arrowFrame = 1;
                            }
                            break;
                        case 2:
                            if(toggle == 0) {
                                arrowFrame = 4;
                            } else {
                                arrowFrame = 6;
                            }
                            break;
                        case 3:
                            if(toggle == 0) {
                                arrowFrame = 7;
                            } else {
                                arrowFrame = 5;
                            }
                            break;
                        default:
                            break;
                    }

                    // -65281L clears bits 8-15, so the new toggle replaces the old one in bit 8.
                    shot[2] = shot[2] & -65281L | (long)toggle << 8;
                    shot[3] = (long)arrowFrame;
                }

                // Tile before the move, used as a fallback hit test and as the start of the
                // crossing scan.
                byte startCol = (byte)((shot[0] >> 16) / 14L);
                byte startRow = (byte)((shot[1] >> 16) / 14L);
                long prevX = shot[0];
                long prevY = shot[1];
                moveShot(shot);
                // Projectiles that leave the map are removed.
                if((int)shot[0] >> 16 < mapColumns * 14 && (int)shot[1] >> 16 < mapRows * 14 && shot[0] >> 16 >= 0L && shot[1] >> 16 >= 0L) {
                    byte endCol = (byte)((shot[0] >> 16) / 14L);
                    byte endRow = (byte)((shot[1] >> 16) / 14L);
                    TileActor hitActor;
                    // A hit needs an actor that is not a Hunter, is not stopped, and whose
                    // team differs from the owner. Damage applies only if owner or target
                    // equals player.team. The projectile is removed either way.
                    if(((hitActor = findActorAt(null, endCol, endRow)) != null && (shot[2] & 255L) != hitActor.team
                            || (hitActor = findActorAt(null, startCol, startRow)) != null && (shot[2] & 255L) != hitActor.team)
                            && !(hitActor instanceof Hunter) && !hitActor.stopped) {
                        if((shot[2] & 255L) == player.team || hitActor.team == player.team) {
                            hitActor.onHit();
                        }

                        shots.removeElementAt(index);
                        index--;
                    } else {
                        // A fast step can cross more than one tile, so every column between start
                        // and end is tested on the end row. Starting at x 13, a 300 ms frame at 56
                        // pixels per second reaches 29.8, two tiles on, so column 1 is tested too.
                        if(endCol - startCol > 1 || endCol - startCol < -1) {
                            for(byte col = startCol; col != endCol + (endCol - startCol > 0?1:-1); col += endCol - startCol > 0?1:-1) {
                                TileActor crossed;
                                if((crossed = findActorAt(null, col, endRow)) != null && (shot[2] & 255L) != crossed.team
                                        && !(crossed instanceof Hunter) && !crossed.stopped) {
                                    if((shot[2] & 255L) == player.team || crossed.team == player.team) {
                                        crossed.onHit();
                                    }

                                    shots.removeElementAt(index);
                                    index--;
                                    continue nextEffect;
                                } else if(cellTypes[col + endRow * mapColumns] >= 51) {
                                    if(cellTypes[col + endRow * mapColumns] == 52) {
                                        ignite(col, endRow);
                                    }

                                    shots.removeElementAt(index);
                                    index--;
                                    continue nextEffect;
                                }
                            }
                        }

                        // The same scan runs down the column for vertical moves.
                        if(endRow - startRow > 1 || endRow - startRow < -1) {
                            for(byte row = startRow; row != endRow + (endRow - startRow > 0?1:-1); row += endRow - startRow > 0?1:-1) {
                                TileActor crossed;
                                if((crossed = findActorAt(null, endCol, row)) != null && (shot[2] & 255L) != crossed.team
                                        && !(crossed instanceof Hunter) && !crossed.stopped) {
                                    if((shot[2] & 255L) == player.team || crossed.team == player.team) {
                                        crossed.onHit();
                                    }

                                    shots.removeElementAt(index);
                                    index--;
                                    continue nextEffect;
                                } else if(cellTypes[endCol + row * mapColumns] >= 51) {
                                    if(cellTypes[endCol + row * mapColumns] == 52) {
                                        ignite(endCol, row);
                                    }

                                    shots.removeElementAt(index);
                                    index--;
                                    continue nextEffect;
                                }
                            }
                        }

                        // Types 51 and above stop projectiles, and type 52 also ignites the crate
                        // on that tile.
                        if(cellTypes[endCol + endRow * mapColumns] >= 51) {
                            if(cellTypes[endCol + endRow * mapColumns] == 52) {
                                ignite(endCol, endRow);
                            }

                            shots.removeElementAt(index);
                            index--;
                        }
                    }
                } else {
                    shots.removeElementAt(index);
                    index--;
                }
            }

        }
    }

    /**
     * Sprites are centred on the projectile position. Owner 3 uses boneSprite. Projectiles whose
     * owner equals player.team use bulletSprite, lifted 4 px when travelling left or right.
     * All others use slimeSprite.
     */
    public static void drawShots(Graphics g) {
        if(shots != null) {
            for(int index = 0; index < shots.size(); ++index) {
                long[] shot;
                if(((shot = ((long[])shots.elementAt(index)))[2] & 255L) == 3L) {
                    // Screen position is (shot - camera) >> 16 plus the view offset, minus half
                    // the sprite size. shot[3] chooses the frame.
                    boneSprite.drawClipped(g, 0, 0, ((int)shot[0] - cameraX >> 16) - (boneSprite.width >> 1) + GameScreen.viewX, ((int)shot[1] - cameraY >> 16) - (boneSprite.height >> 1) + GameScreen.viewY, boneSprite.width, boneSprite.height, (int)shot[3], true);
                } else if((shot[2] & 255L) == (long)player.team) {
                    byte yOffset = 0;
                    if((shot[2] >> 16 & 255L) == 3L || (shot[2] >> 16 & 255L) == 2L) {
                        yOffset = -4;
                    }

                    bulletSprite.drawClipped(g, 0, 0, ((int)shot[0] - cameraX >> 16) - (bulletSprite.width >> 1) + GameScreen.viewX, ((int)shot[1] - cameraY >> 16) - (bulletSprite.height >> 1) + GameScreen.viewY + yOffset, bulletSprite.width, bulletSprite.height, (int)shot[3], true);
                } else {
                    slimeSprite.drawClipped(g, 0, 0, ((int)shot[0] - cameraX >> 16) - (slimeSprite.width >> 1) + GameScreen.viewX, ((int)shot[1] - cameraY >> 16) - (slimeSprite.height >> 1) + GameScreen.viewY, slimeSprite.width, slimeSprite.height, (int)shot[3], true);
                }
            }
        }

    }

    /**
     * Fires from the tile edges of the actor. Facing comes from lastFacing while locked, else from
     * animFrame: 1 left, 2 right, 3 up, 4 down. Mode 1 fires ahead, mode 2 both ways along the
     * facing axis, mode 3 every way but backwards, mode 4 all four. Example: tile (2,3) fires left
     * from (29,49) and right from (41,49).
     */
    public static void fireShots(TileActor actor, byte mode) {
        byte realAnimFrame;
        if(actor.locked) {
            realAnimFrame = actor.lastFacing;
        } else {
            realAnimFrame = actor.animFrame;
        }

        // Directions are 0 up, 1 down, 2 left and 3 right, as moveShot uses them. Projectiles
        // spawn one pixel inside the tile edge, on the tile's centre line.
        switch(mode) {
            case 1:
                switch(realAnimFrame) {
                    case 1:
                        addShot((byte)2, actor.tileX * 14 + 1, actor.tileY * 14 + 7, actor.team);
                        break;
                    case 2:
                        addShot((byte)3, (actor.tileX + 1) * 14 - 1, actor.tileY * 14 + 7, actor.team);
                        break;
                    case 3:
                        addShot((byte)0, actor.tileX * 14 + 7, actor.tileY * 14 + 1, actor.team);
                        break;
                    case 4:
                        addShot((byte)1, actor.tileX * 14 + 7, (actor.tileY + 1) * 14 - 1, actor.team);
                }
                break;
            case 2:
                switch(realAnimFrame) {
                    case 1:
                    case 2:
                        addShot((byte)3, (actor.tileX + 1) * 14 - 1, actor.tileY * 14 + 7, actor.team);
                        addShot((byte)2, actor.tileX * 14 + 1, actor.tileY * 14 + 7, actor.team);
                        break;
                    case 3:
                    case 4:
                        addShot((byte)0, actor.tileX * 14 + 7, actor.tileY * 14 + 1, actor.team);
                        addShot((byte)1, actor.tileX * 14 + 7, (actor.tileY + 1) * 14 - 1, actor.team);
                }
                break;
            case 3:
                // Mode 3 leaves out the direction opposite the facing: facing left (1) skips the
                // right shot.
                if(realAnimFrame != 1) {
                    addShot((byte)3, (actor.tileX + 1) * 14 - 1, actor.tileY * 14 + 7, actor.team);
                }

                if(realAnimFrame != 2) {
                    addShot((byte)2, actor.tileX * 14 + 1, actor.tileY * 14 + 7, actor.team);
                }

                if(realAnimFrame != 4) {
                    addShot((byte)0, actor.tileX * 14 + 7, actor.tileY * 14 + 1, actor.team);
                }

                if(realAnimFrame != 3) {
                    addShot((byte)1, actor.tileX * 14 + 7, (actor.tileY + 1) * 14 - 1, actor.team);
                }
                break;
            case 4:
                addShot((byte)3, (actor.tileX + 1) * 14 - 1, actor.tileY * 14 + 7, actor.team);
                addShot((byte)2, actor.tileX * 14 + 1, actor.tileY * 14 + 7, actor.team);
                addShot((byte)0, actor.tileX * 14 + 7, actor.tileY * 14 + 1, actor.team);
                addShot((byte)1, actor.tileX * 14 + 7, (actor.tileY + 1) * 14 - 1, actor.team);
        }

    }

    /**
     * Owner and direction each keep one byte. 16711935L keeps bits 0-7 and 16-23, which also
     * leaves the bit-8 toggle at 0. Starting frames are 0 up, 1 down, 5 left and 6 right.
     */
    public static void addShot(byte direction, int x, int y, int owner) {
        long[] shot = new long[4];
        shot[0] = (long)(x << 16);
        shot[1] = (long)(y << 16);
        shot[2] = ((long)direction << 16 | (long)owner) & 16711935L;
        shot[3] = 0L;
        switch(direction) {
            case 0:
                shot[3] = 0L;
                break;
            case 1:
                shot[3] = 1L;
                break;
            case 2:
                shot[3] = 5L;
                break;
            case 3:
                shot[3] = 6L;
        }

        // shots must already exist, which init ensures.
        shots.addElement(shot);
    }

    /**
     * Moves 56 pixels per second in 16.16. A 20 ms frame gives (20*56 << 16)/1000 = 73400, about
     * 1.12 pixels.
     */
    public static void moveShot(long[] shot) {
        int step = (GameScreen.frameDelta * 56 << 16) / 1000;
        switch((byte)((int)shot[2] >> 16 & 255)) {
            case 0:
                shot[1] -= step;
                return;
            case 1:
                shot[1] += step;
                return;
            case 2:
                shot[0] -= step;
                return;
            case 3:
                shot[0] += step;
            default:
        }
    }

    /**
     * Starts the expanding ring at tile (tileX, tileY). Effect 0 with field 3 shakes the camera
     * with no duration, so the shake lasts until stopShock. vibrate takes milliseconds.
     */
    public static void startShock(short tileX, short tileY) {
        shockActive = true;
        shockCenterX = tileX;
        shockCenterY = tileY;
        shockRadius = 0;
        // A 24x20 fire sprite, warmed with three burnFire passes before its first draw.
        shockSprite = new SpriteImage(24, 20);
        shockSprite.initPalette(false);
        shockSprite.burnFire();
        shockSprite.burnFire();
        shockSprite.burnFire();
        // Lets drawShock fill the view once on its first call.
        shockCleared = false;
        setEffect((byte)0, 0, 0, 0, 0, 3, 0L);
        Display.getDisplay(GameScreen.app).vibrate(1);
    }

    /**
     * The radius grows by one per update and the shock stops at 16. The ring holds tiles whose
     * squared distance from the centre lies between radius and 2*radius; at radius 4, offsets
     * (2,0) and (2,2) are in it. Enemies in the ring are hit only if isOnScreen, and crates
     * only if on screen.
     */
    public void updateShock() {
        shockSprite.burnFire();
        ++shockRadius;
        if(shockRadius >= 16) {
            // The hit passes below still run on the call that reaches 16.
            stopShock();
        }

        int distX;
        int distY;
        int i;
        for(i = 0; i < actors.size(); ++i) {
            TileActor actor;
            if((actor = ((TileActor)actors.elementAt(i))) != player && !actor.stopped && (distX = shockCenterX - actor.tileX) * distX + (distY = shockCenterY - actor.tileY) * distY >= shockRadius && distX * distX + distY * distY <= shockRadius << 1 && actor.isOnScreen()) {
                actor.onHit();
            }
        }

        for(i = 0; i < crates.size(); ++i) {
            Actor crate;
            if(!(crate = ((Actor)crates.elementAt(i))).exploding && (distX = shockCenterX - crate.tileX) * distX + (distY = shockCenterY - crate.tileY) * distY >= shockRadius && distX * distX + distY * distY <= shockRadius << 1 && crate.isOnScreen()) {
                // A shocked crate turns its cell walkable, as ignite does.
                cellTypes[crate.tileIndex] = 50;
                crate.explode();
            }
        }

    }

    /**
     * Draws the fire sprite on every ring cell, using the same test as updateShock over offsets
     * -radius to radius-1, lifted 10 pixels.
     */
    public void drawShock(Graphics g) {
        for(short dx = (short)(-shockRadius); dx < shockRadius; ++dx) {
            for(short dy = (short)(-shockRadius); dy < shockRadius; ++dy) {
                int dx2;
                int dy2;
                if((dx2 = dx * dx) + (dy2 = dy * dy) >= shockRadius && dx2 + dy2 <= shockRadius << 1) {
                    shockSprite.drawClipped(g, 0, 0, GameScreen.viewX + ((dx + shockCenterX) * 14 - (cameraX >> 16)), GameScreen.viewY + ((dy + shockCenterY) * 14 - (cameraY >> 16) - 10), shockSprite.width, shockSprite.height - 1, 0, true);
                }
            }
        }

        // Flashes the whole view once at the start of the shock.
        if(!shockCleared) {
            g.setColor(-1);
            g.fillRect(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.viewHeight);
            shockCleared = true;
        }

    }

    /**
     * Ends the shake that startShock began and releases the sprite.
     */
    public void stopShock() {
        disableEffect((byte)0);
        shockActive = false;
        shockSprite = null;
    }

    /**
     * Draws a 30-pixel radar at one pixel per tile, centred on the player. Actors with dx² + dy² ≤
     * 120, about 11 tiles, appear as dots, and the nearest Chaser beyond that range gets an edge
     * arrow instead.
     */
    public void drawRadar(Graphics g) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(10066329);
        g.fillArc(radarX, radarY, 30, 30, 0, 360);
        g.setColor(16777215);
        g.drawArc(radarX, radarY, 29, 29, 0, 360);
        g.drawLine(radarX + 15 - 2, radarY + 15, radarX + 15 + 2, radarY + 15);
        g.drawLine(radarX + 15, radarY + 15 - 2, radarX + 15, radarY + 15 + 2);
        short nearestX = 0;
        short nearestY = 0;
        short nearestDist = -1;

        for(int index = 0; index < actors.size(); ++index) {
            TileActor actor;
            if((actor = ((TileActor)actors.elementAt(index))) instanceof Chaser) {
                short dx = (short)(actor.tileX - player.tileX);
                short dy = (short)(actor.tileY - player.tileY);
                short dist;
                // Only Chasers farther away than the dot range compete here; nearestDist -1 means
                // none was found.
                if((dist = (short)(dx * dx + dy * dy)) > 120 && (nearestDist > dist || nearestDist == -1)) {
                    nearestX = dx;
                    nearestY = dy;
                    nearestDist = dist;
                }
            }
        }

        if(nearestDist != -1) {
            drawRadarArrow(g, nearestX, nearestY);
        }

        for(int index = 0; index < actors.size(); ++index) {
            TileActor toDraw;
            if((toDraw = ((TileActor)actors.elementAt(index))) != player) {
                short dx = (short)(toDraw.tileX - player.tileX);
                short dy = (short)(toDraw.tileY - player.tileY);
                if(dx * dx + dy * dy <= 120) {
                    // The dot sits at the radar centre plus the tile offset: an enemy 5 columns
                    // right and 2 rows up is drawn at (radarX+20, radarY+13).
                    short leftX = (short)(dx + (radarX + 15));
                    short topY = (short)(dy + (radarY + 15));
                    if(toDraw instanceof Chaser) {
                        g.setColor(-65536);
                    } else {
                        g.setColor(-12311843);
                    }

                    g.fillArc(leftX - 2, topY - 2, 4, 4, 0, 360);
                    g.setColor(0);
                    g.drawArc(leftX - 2, topY - 2, 4, 4, 0, 360);
                }
            }
        }

        g.setColor(0);
        // Blacks out a 15-pixel strip at the top right, above the view.
        g.fillRect(GameScreen.screenWidth - 15, 0, 15, GameScreen.viewY);
        g.setClip(GameScreen.viewX, GameScreen.viewY, GameScreen.viewWidth, GameScreen.viewHeight);
    }

    /**
     * Offsets from -1 to 1 on an axis count as level with the player on that axis. Diagonal
     * offsets draw the corner piece with transforms 0 to 3, and straight ones draw the arrow at
     * the matching edge, so dx -5, dy 0 puts it on the left edge.
     */
    public void drawRadarArrow(Graphics g, short dx, short dy) {
        if(dx < -1) {
            if(dy < -1) {
                radarEdgeSprite.drawRegionAt(g, 0, 0, radarX + 4, radarY + 4, radarEdgeSprite.width, radarEdgeSprite.height, 0, true);
            } else if(dy > 1) {
                radarEdgeSprite.drawRegionAt(g, 0, 0, radarX + 4, radarY + 30 - 4 - radarEdgeSprite.height, radarEdgeSprite.width, radarEdgeSprite.height, 1, true);
            } else {
                radarArrowSprite.drawRegionAt(g, 0, 0, radarX, radarY + 15 - (radarArrowSprite.width >> 1), radarArrowSprite.width, radarArrowSprite.height, 6, true);
            }
        } else if(dx > 1) {
            if(dy < -1) {
                radarEdgeSprite.drawRegionAt(g, 0, 0, radarX + 30 - 4 - radarEdgeSprite.width, radarY + 4, radarEdgeSprite.width, radarEdgeSprite.height, 2, true);
            } else if(dy > 1) {
                radarEdgeSprite.drawRegionAt(g, 0, 0, radarX + 30 - 4 - radarEdgeSprite.width, radarY + 30 - 4 - radarEdgeSprite.height, radarEdgeSprite.width, radarEdgeSprite.height, 3, true);
            } else {
                radarArrowSprite.drawRegionAt(g, 0, 0, radarX + 30 - radarArrowSprite.height, radarY + 15 - (radarArrowSprite.width >> 1), radarArrowSprite.width, radarArrowSprite.height, 7, true);
            }
        } else if(dy < -1) {
            radarArrowSprite.drawRegionAt(g, 0, 0, radarX + 15 - (radarArrowSprite.width >> 1), radarY, radarArrowSprite.width, radarArrowSprite.height, 0, true);
        } else if(dy > 1) {
            radarArrowSprite.drawRegionAt(g, 0, 0, radarX + 15 - (radarArrowSprite.width >> 1), radarY + 30 - radarArrowSprite.height, radarArrowSprite.width, radarArrowSprite.height, 1, true);
        }

    }

    /**
     * Slot 0 is the camera shake and slot 1 is snow with lightning; slot 2 has no handler. The
     * array stays null until the first setEffect.
     */
    public static boolean[] effectEnabled = null;
    /**
     * End time for each slot; 0 means the effect runs until it is disabled.
     */
    public static long[] effectEndTimes = new long[3];

/**
 * Maximum shake in pixels. It stays 6 unless setEffect passes a positive value.
 */
public static byte shakeAmount = 6;
/**
 * Milliseconds since the last shake move.
 */
public static short shakeTimer;


//storm
public static byte stormCount;
/**
 * Strikes planned for the current storm burst, from 1 to 3; 0 means none are pending.
 */
public static byte stormTarget;
/**
 * Milliseconds since the window start or the last strike.
 */
public static short stormClock;
/**
 * Delay in milliseconds before the next strike, from 0 to 1023.
 */
public static short nextLightning;

/**
 * Snow area in screen pixels.
 */
public static short snowX;
public static short snowY;
public static short snowWidth;
public static short snowHeight;
/**
 * Stored from setEffect's field. drawLightning uses it for the bolt segment height, and -1
 * switches to a height taken from the view.
 */
public static short windSpeed;
/**
 * True for one update after a strike, during which drawSnowFlakes draws the bolt and the flash.
 */
public static boolean lightningOn;
/**
 * Fifty flakes: x in pixels, y in 16.16, length in pixels and fall speed in pixels per second.
 */
public static short[] flakeX;
public static int[] flakeY;
public static byte[] flakeSize;
public static byte[] flakeSpeed;

/**
 * Projectiles stored as long[4]; updateShots describes the layout.
 */
public static Vector shots;
/**
 * Time of the next projectile animation tick; -1 makes the first updateShots call animate
 * immediately.
 */
public static long nextShotTick;

//shockwave
public static int shockCenterX;
/**
 * Shock centre, in tiles.
 */
public static int shockCenterY;
/**
 * Grows by one per updateShock call. The ring test compares it with squared tile distances.
 */
public static int shockRadius;
/**
 * While true, update freezes crates, pickups and actors.
 */
public static boolean shockActive = false;
/**
 * Whether drawShock has done its one-time flash.
 */
public static boolean shockCleared;
/**
 * Fire sprite for the ring, created by startShock and released by stopShock.
 */
static SpriteImage shockSprite;

//target
public static Object followTarget;
//radar
public static final int[] leftCrossX = {radarX + 6, radarX + 4 + 6, radarX + 3 + 6, radarX + 7 + 6, radarX + 5 + 6, radarX + 2 + 6, radarX + 6};
/**
 * These radar point tables are static finals computed from radarX and radarY when the class loads,
 * so they keep the 128x128 layout even after init moves the radar.
 */
public static final int[] leftCrossY = {radarY + 6, radarY + 6, radarY + 2 + 6, radarY + 6 + 6, radarY + 7 + 6, radarY + 3 + 6, radarY + 5 + 6};
public static final int[] topArrowX = {15 + radarX, 15 + radarX + 1, 15 + radarX + 1, 15 + radarX + 4, 15 + radarX, 15 + radarX - 4, 15 + radarX};
public static final int[] topArrowY = {radarY + 8, radarY + 8, radarY + 4, radarY + 4, radarY, radarY + 4, radarY + 4};
public static final int[] bottomArrowY = {30 + radarY - 8, 30 + radarY - 8, 30 + radarY - 4, 30 + radarY - 4, 30 + radarY, 30 + radarY - 4, 30 + radarY - 4};
public static final int[] bottomArrowX = {radarX + 8, radarX + 8, radarX + 4, radarX + 4, radarX, radarX + 4, radarX + 4};
public static final int[] leftArrowY = {15 + radarY - 1, 15 + radarY + 1, 15 + radarY + 1, 15 + radarY + 4, 15 + radarY, 15 + radarY - 4, 15 + radarY - 1};
public static final int[] rightArrowX = {30 + radarX - 8, 30 + radarX - 8, 30 + radarX - 4, 30 + radarX - 4, 30 + radarX, 30 + radarX - 4, 30 + radarX - 4};
public static final int[] rightCrossY = {30 + radarY - 6, 30 + radarY - 6, 30 + radarY - 2 - 6, 30 + radarY - 6 - 6, 30 + radarY - 7 - 6, 30 + radarY - 3 - 6, 30 + radarY - 5 - 6};
public static final int[] rightCrossX = {30 + radarX - 6, 30 + radarX - 4 - 6, 30 + radarX - 3 - 6, 30 + radarX - 7 - 6, 30 + radarX - 5 - 6, 30 + radarX - 2 - 6, 30 + radarX - 6};

public static int transparentColor = -16777216;

/**
 * Enables a slot and starts it: the shake sets its amount, and snow builds its flakes. The slot
 * arrays are created on first use, and a duration of 0 leaves effectEndTimes untouched.
 */
public static void setEffect(byte index, int x, int y, int width, int height, int field, long duration) {
    if(effectEnabled == null) {
        effectEnabled = new boolean[3];

        for(int i = 0; i < 3; ++i) {
            effectEnabled[i] = false;
            effectEndTimes[i] = 0L;
        }
    }

    effectEnabled[index] = true;
    if(duration != 0L) {
        effectEndTimes[index] = System.currentTimeMillis() + duration;
    }

    switch(index) {
        case 0:
            setShakeAmount(field);
            break;
        case 1:
            initSnow(x, y, width, height, field);
    }

}

/**
 * Runs each enabled slot. A slot past its end time is disabled instead of updated on that call.
 */
public static void tickEffects() {
    if(effectEnabled != null) {
        for(int index = 0; index < 3; ++index) {
            if(effectEnabled[index]) {
                if(effectEndTimes[index] != 0L && System.currentTimeMillis() > effectEndTimes[index]) {
                    disableEffect((byte)index);
                } else {
                    switch(index) {
                        case 0:
                            updateShake();
                            break;
                        case 1:
                            updateSnow();
                    }
                }
            }
        }

    }
}

/**
 * Only slot 1 draws here; the shake shows up through the moved camera.
 */
public static void drawWeather(Graphics g) {
    if(effectEnabled != null) {
        for(int index = 0; index < 3; ++index) {
            if(effectEnabled[index]) {
                switch(index) {
                    case 1:
                        drawSnowFlakes(g);
                }
            }
        }

    }
}
/**
 * Disables each active slot, which frees the snow arrays, then drops the slot arrays so setEffect
 * starts fresh.
 */
public static void clearEffects() {
    if(effectEnabled != null) {
        for(int index = 0; index < 3; ++index) {
            if(effectEnabled[index]) {
                disableEffect((byte)index);
            }
        }

        effectEnabled = null;
    }
}

/**
 * Only snow has state to release.
 */
public static void disableEffect(byte index) {
    if(effectEnabled != null && effectEndTimes != null) {
        effectEnabled[index] = false;
        effectEndTimes[index] = 0L;
        switch(index) {
            case 1:
                clearSnow();
        }

    }
}

/**
 * Restarts the shake timer. A value of 0 or less keeps the previous amount.
 */
public static void setShakeAmount(int spread) {
    shakeTimer = 0;
    if(spread > 0) {
        shakeAmount = (byte)spread;
    }

}

/**
 * Once frameDelta adds up to 50 ms, shakes the camera along a random axis by nextRandom() %
 * shakeAmount pixels. Moves toward negative stop at 0, and there is no upper clamp.
 */
public static void updateShake() {
    int amount = GameData.nextRandom() % shakeAmount << 16;
    // The timer accumulates frame time and resets at 50 ms.
    shakeTimer = (short)(shakeTimer + GameScreen.frameDelta);
    if(shakeTimer >= 50) {
        shakeTimer = 0;
        switch(GameData.nextRandom() & 3) {
            case 0:
                // Only moves toward negative values clamp, to 0.
                if(amount > cameraY) {
                    cameraY = 0;
                } else {
                    cameraY-=amount;
                }
                break;
            case 1:
                cameraY+=amount;
                break;
            case 2:
                if(amount > cameraX) {
                    cameraX = 0;
                } else {
                    cameraX-=amount;
                }
                break;
            case 3:
                cameraX+=amount;
        }
    }

}

/**
 * Spreads the flakes across the area every width/50 pixels: for width 128 that is 2 pixels,
 * placing flakes at x+2 through x+100. Each y is random within the height.
 */
public static void initSnow(int x, int y, int width, int height, int wind) {
    snowX = (short)x;
    snowY = (short)y;
    snowWidth = (short)width;
    snowHeight = (short)height;
    windSpeed = (short)wind;
    flakeX = new short[50];
    flakeY = new int[50];
    flakeSize = new byte[50];
    flakeSpeed = new byte[50];

    for(int i = 0; i < 50; ++i) {
        flakeX[i] = (short)(snowX + snowWidth / 50 * (i + 1));
        flakeY[i] = (GameData.nextRandom() % height + y << 16);
        flakeSize[i] = (byte)(GameData.nextRandom() % 3 + 3);
        // For a non-negative random value, % -20 yields 0 to 19, so speeds run from 65 to 84
        // pixels per second; sizes run from 3 to 5 in the same way.
        flakeSpeed[i] = (byte)(GameData.nextRandom() % -20 + 65);
    }

}

public static void clearSnow() {
    flakeX = null;
    flakeY = null;
    flakeSize = null;
    flakeSpeed = null;
}

/**
 * Starts the bolt at a random x in the middle three quarters of the area and runs it down in three
 * zigzag segments, alternating roughly 8 pixels left and right with 0 to 7 pixels of random
 * jitter. It then fills the snow area as a flash.
 */
public static void drawLightning(Graphics g) {
    int seqX = snowX + (snowWidth >> 3) + GameData.nextRandom() % (snowWidth * 3 >> 2);
    int seqY = 0;
    int fact;
    if(windSpeed == -1) {
        // With windSpeed -1, each segment's base height is viewHeight/6: 88 gives 14, so segments
        // drop 14 to 27 pixels for a non-negative random value.
        fact = GameScreen.viewHeight / 3 >> 1;
    } else {
        fact = windSpeed / 3;
    }

    g.setColor(-1);
    int doff = 0;

    for(int i = 0; i < 3; ++i) {
        doff = (doff < 0?8:-8) + (GameData.nextRandom() & 7);
        int dy = fact + GameData.nextRandom() % fact;
        g.drawLine(seqX, seqY, seqX + doff, seqY + dy);
        seqX+=doff;
        seqY+=dy;
    }

    g.setColor(-1);
    g.fillRect(snowX, snowY, snowWidth, snowY + snowHeight);
}

/**
 * Each flake is a vertical line flakeSize pixels long, and the bolt is drawn after the flakes.
 */
public static void drawSnowFlakes(Graphics g) {
    g.setColor(192, 192, 192);

    for(int i = 0; i < 50; ++i) {
        g.drawLine(flakeX[i], flakeY[i] >> 16, flakeX[i], (flakeY[i] >> 16) + flakeSize[i]);
    }

    if(lightningOn) {
        drawLightning(g);
    }

}

/**
 * In each 5120 ms window there is an even chance to plan 1 to 3 strikes. Each strike waits
 * nextLightning ms after the window start or the previous strike, since stormClock resets on every
 * strike, and the plan clears after the last one.
 */
public static void updateStorm() {
    lightningOn = false;
    stormClock = (short)(stormClock + GameScreen.frameDelta);
    if(stormClock >= 5120) {
        stormClock = 0;
        stormCount = 0;
        if((GameData.nextRandom() & 1) != 0) {
            stormTarget = (byte)(1 + GameData.nextRandom() % 3);
            nextLightning = (short)(GameData.nextRandom() & 1023);
        }
    } else if(stormTarget != 0 && stormCount < stormTarget && stormClock >= nextLightning) {
        stormClock = 0;
        nextLightning = (short)(GameData.nextRandom() & 1023);
        ++stormCount;
        lightningOn = true;
        if(stormCount >= stormTarget) {
            stormTarget = 0;
            stormCount = 0;
            nextLightning = 0;
        }
    }

}

/**
 * Moves each flake down by speed*frameDelta/1000 pixels: 65 pixels per second and a 20 ms frame
 * give 1.3 pixels. A flake that passes the bottom restarts at the top at a random x with a new
 * size and speed. The storm is stepped from here, so lightning runs only together with snow.
 */
public static void updateSnow() {
    for(int i = 0; i < 50; ++i) {
        flakeY[i]+=(flakeSpeed[i] << 16) * GameScreen.frameDelta / 1000;
        if(flakeY[i] >> 16 > snowHeight + snowY) {
            flakeX[i] = (short)(snowX + GameData.nextRandom() % snowWidth);
            flakeY[i] = snowY << 16;
            flakeSize[i] = (byte)(GameData.nextRandom() % 3 + 3);
            flakeSpeed[i] = (byte)(GameData.nextRandom() % -20 + 65);
        }
    }

    updateStorm();
}

}
