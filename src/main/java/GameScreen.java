/*
 * Runs the game's whole screen flow on one GameCanvas. A game thread calls updateState and then
 * repaints, at most once per 40 ms, and both dispatch on the shared static gameState byte to
 * per-screen enter, update, draw and exit methods. An update that returns a nonzero state makes
 * exitState tear down the old screen at once. The next tick then calls enterState for the new one,
 * and meanwhile paint shows only a loading bar, a clear, a flash or nothing. Key events set static
 * held flags, which the update methods read and clear. The title, menus, story, score panels, win
 * and lose screens and a shaded rotating cube for the credits share static layout, sprite and
 * sound state, with GameData holding texts, saves and scores and Level running play.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Implements Runnable so that its own run method is the game loop started by startGame.
 */
public class GameScreen extends GameCanvas implements Runnable {

    /**
     * Set together when an update, a sprite load or the level-count read throws. Once failed is
     * true, run stops calling updateState, paint shows only lastError, and the next key press ends
     * the app.
     */
    public static String lastError;
    public static boolean failed;
    public static String statusText = "";
    public static HauntedTreasure app;
    /**
     * run keeps looping while this is non-null. stopGame clears it, and volatile makes that write
     * visible to the game thread, which then leaves the loop and destroys the app.
     */
    public volatile Thread gameThread;
    /**
     * Set to 1 by the constructor when the game action of key code 0x35 (the '5' key) is not FIRE.
     */
    public byte keyMode;
    /**
     * Held flags are written by setKeyState from key events and read by the update methods. Those
     * methods mostly clear a flag after acting on it, so one press acts once. anyKeyHeld follows
     * the last key pressed or released, whatever its code.
     */
    public static boolean anyKeyHeld, upHeld, downHeld, leftHeld, rightHeld;
    public static boolean fireHeld, softLeftHeld, softRightHeld, upAltHeld, downAltHeld;
    public static boolean actionHeld, hashHeld, key9Held, starHeld;

    /**
     * While false, keyReleased leaves the flags alone, so a key counts as held until something
     * calls clearKeys.
     */
    public static boolean inputEnabled = true;
    public static long lastFrameTime;
    /**
     * Milliseconds since the previous updateState, capped at 120 so that a stall does not push
     * particles or sparks too far in one step.
     */
    public static int frameDelta;
    public static int screenWidth, screenHeight;
    public static int centerX, centerY;
    /**
     * The play view is the full screen width and the top screenHeight - 40 rows. Gameplay painting
     * is clipped to it, and burst coordinates are relative to it.
     */
    public static int viewX, viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int midX, midY;
    public static int halfViewWidth;
    public static int halfPlayHeight;
    /**
     * Points of the current level, kept apart from GameData.score, which is the running total;
     * awardScore adds this into the total.
     */
    public static int score;
    /**
     * Lives carried into the next level. They are reset to 2 on the menu and on a restart after a
     * loss, and raised by awardScore and exitGameplay.
     */
    public static int extraLives;
    /**
     * The single canvas instance. Static helpers use it to repaint and to reach getClass for
     * resource loading.
     */
    public static GameScreen activeCanvas;
    /**
     * Main-menu entry 0..6, dispatched in updateMainMenu and labelled in drawMainMenu in the order
     * play, story, controls, options, scores, credits, quit.
     */
    public static byte menuCursor = 0x00;
    /**
     * Asks paint to clear the whole screen to black before drawing. hideNotify and showNotify set
     * it, and it is cleared after a normal state draw.
     */
    public static boolean repaintAll = false;
    /**
     * Current screen code, 1 to 11. Each code maps to the methods named for one screen in the
     * switches of enterState, exitState, updateState and paint: 1 title, 2 main menu, 3 gameplay,
     * 4 intro, 5 credits, 6 win, 7 loose, 8 scores, 9 story, 10 controls, 11 language list.
     */
    public static byte gameState = 0x01;
    /**
     * Nonzero between an exitState and the matching enterState; paint skips the state's own
     * drawing while it is set.
     */
    public byte stateChanging;
    /**
     * True while the canvas is off screen; run then neither updates nor paints.
     */
    public static boolean hidden = false;
    public static Level level;
    public static SpriteImage titleImage;
    public static SpriteImage titleBase;
    public static SpriteImage scorePanel;
    public static SpriteImage footerSprite;
    public static SpriteImage letterSprite;
    public static SoundManager sound;
    /**
     * Target of the pending switch. An exitState handler may read it, as exitMainMenu does,
     * because updateState resets it only after exitState returns.
     */
    public static byte nextState;
    /**
     * flash sets these. The next paint fills the whole screen with flashColor once and clears
     * flashPending.
     */
    public static boolean flashPending = false;
    public static int flashColor = 0x00;
    /**
     * While 0 or more, each paint tiles frameBuffer, filled with fillColor, over the screen and
     * then counts this down by one.
     */
    public static int transitionCountdown = -1;
    public static int fillColor = 0x00000000;
    /**
     * A 32x32 pixel buffer used as the tile for the countdown fill in paint.
     */
    public static SpriteImage frameBuffer = new SpriteImage(32, 32);
    /**
     * Thirty rising particles for the title screen. x and y hold 16.16 fixed-point pixels, speed
     * is in px/s, and radius and sway bounds are in whole pixels.
     */
    public static int[] particleX;
    public static int[] particleY;
    public static short[] particleMinX;
    public static short[] particleMaxX;
    public static byte[] particleSpeed;
    public static byte[] particleRadius;
    public static byte[] particleDrift;
    /**
     * Time after which the title screen allocates its two clouds. It becomes -1 once they exist,
     * which also switches on cloud updates and drawing.
     */
    public static long timerDeadline;
    /**
     * Two clouds in whole pixels: fall speed per move tick, a sideways drift per tick between
     * cloudMinX and cloudMaxX, and a pulse 0..pulseMax that scales the drawn width.
     */
    public static short[] cloudX;
    public static short[] cloudMinX;
    public static short[] cloudMaxX;
    public static short[] cloudY;
    public static byte[] cloudFallSpeed;
    public static byte[] cloudSize;
    public static byte[] cloudDriftX;
    public static byte[] cloudPulse;
    public static boolean[] cloudPulseUp;
    /**
     * Full width step of a cloud pulse; at cloudPulse == pulseMax a cloud is drawn cloudSize wide.
     */
    public static byte pulseMax = 0x04;
    public static long cloudMoveTime;
    public static long cloudPulseTime;
    /**
     * Title blink phases. Both are -1 before the blink starts; then blinkIndex cycles 0..4 and
     * blinkFrame 0..2 every 200 ms, as the first rows of the striped redraw in drawTitle.
     */
    public static int blinkIndex;
    public static int blinkFrame;
    public static long blinkTime;
    /**
     * Start of the current title phase in ms. When the first phase ends it is set 1000 ms ahead,
     * so the blink begins a second later.
     */
    public static long stateStartTime;
    /**
     * True during the first title phase, which shows only footerSprite on white.
     */
    public static boolean showingTitle;
    public static boolean titleDrawn;
    public static SpriteImage hillTop;
    public static SpriteImage hillBottom;
    public static SpriteImage sideSprite;
    public static SpriteImage titleLogo;
    public static boolean backgroundDrawn;
    /**
     * Time after which the intro ends without a key.
     */
    public static long introDeadline;
    public static boolean vibrationOn = true;
    public static SpriteImage panelEdge;
    public static SpriteImage menuPanel;
    public static SpriteImage cursorSprite;
    /**
     * True once a main-menu entry has been opened, whether the level picker, the options list or a
     * screen reached from the menu. The exit handlers of those screens reset it.
     */
    public static boolean inSubmenu;
    /**
     * Level chosen in the picker, counted from 1; startLevel loads data index selectedLevel - 1.
     */
    public static byte selectedLevel;
    public static byte levelCount;
    /**
     * Highest level the save allows, read through GameData.loadGame. The picker stops at the
     * smaller of this and levelCount.
     */
    public static byte unlockedLevel;
    /**
     * Left x of the menu bar, 59 px left of centre. The bar is symmetric, so its right end is at
     * screenWidth - menuX.
     */
    public static int menuX;
    public static int menuY;
    public static int textBaseline;
    public static Font menuFont;
    public static boolean menuDrawn;
    /**
     * menuDrawn records whether the backdrop and the bar ends are on screen. drawMainMenu draws
     * the bar body and label only while menuDirty is true.
     */
    public static boolean menuDirty;
    /**
     * Options entry 0..3: language, music, sound, vibration.
     */
    public static int optionIndex;
    public static boolean musicEnabled;
    public static boolean soundEnabled;
    /**
     * Credits cube motion. The spin flags choose which axes turn each tick and are redrawn every
     * second after nextMoveTime. Position and velocity are whole pixels per update.
     */
    private long nextMoveTime;
    private boolean spinX, spinY, spinZ;
    private int velocityX, posX, velocityY, posY;
    /**
     * Bounce box for the cube centre, 20 px in from each screen edge.
     */
    private static int bounceMinX, bounceMinY, bounceMaxX, bounceMaxY;
    private int creditsPage;
    /**
     * Text color of the current credits page, stepping from 0 to 0xFFFFFF in gray steps.
     */
    private int creditsFade;
    /**
     * 0 before the page hold starts, a deadline while the page is held, and -1 while the burst
     * plays and the text is hidden.
     */
    private long creditsHoldTime;
    public static boolean resultSaved, scoreShown;
    /**
     * livesWon is the number of extra lives from the last award; timeBonus is the whole seconds
     * added to the total.
     */
    public static int livesWon, timeBonus;
    public static boolean scrollShown;
    /**
     * wrappedLines holds every story line; visibleLines is the five-line window that starts at
     * scrollOffset.
     */
    public static Vector wrappedLines;
    public static String visibleLines[];
    public static int scrollOffset;
    /**
     * On the win and loose screens this is true while the upper choice (next level or restart) is
     * marked, and false for the menu.
     */
    public static boolean resumeSelected;
    public static SpriteImage winSprite;
    public static SpriteImage dimCursorSprite;
    /**
     * Pixel width of the win or loose picture drawn so far. panelState is 0 while it reveals, 1
     * while the choices show, and 3 while it hides again.
     */
    public static int revealWidth;
    public static int panelState;
    public static SpriteImage looseSprite;
    /**
     * Parallel to GameData.imageNames. spriteLoaded marks the slots that loadSprites should fill,
     * and sprites holds the loaded images.
     */
    public static SpriteImage[] sprites = new SpriteImage[GameData.imageNames.length];
    public static boolean[] spriteLoaded = new boolean[GameData.imageNames.length];
    /**
     * While loading is true, paint draws only the progress bar, filled to
     * progressValue/progressMax. finishLoading sets progressValue to 0x7F as a one-shot request to
     * clear the screen.
     */
    public static boolean loading;
    public static int progressValue;
    public static int progressMax;
    public static int barX, barY, barWidth, barHeight;
    /**
     * Letters of the wave text and, for each letter, an index into GameData.waveOffsets that
     * advances every update.
     */
    public static String waveText;
    public static char waveChars[];
    public static int waveOffset[];
    /**
     * Fall of the lose text. fallFloor is the rest line and looseY the drawn y. fallPos is the
     * 16.16 start of the current arc, fallTicks/10 the time within it, and fallVelocity its 16.16
     * starting speed.
     */
    public static int fallFloor;
    public static int looseY;
    public static int fallTicks;
    public static int fallVelocity;
    public static int fallPos;
    /**
     * Index into themeColors for the cube's base color, set by selectTheme.
     */
    public static int themeIndex = 0x00;
    private static final int[] themeColors = {0x00CCFF, 0xFF0099, 0xFFBB00, 0xFFFF00, 0x33FF00};
    // Four corners (x, y, z) for each of the six cube faces
    private static final byte[] cubeVertices = {1, -1, -1, 1, 1, -1, 1, 1, 1, 1, -1, 1, 1, 1, -1, -1, 1, -1, -1, 1, 1, 1, 1, 1,
            -1, 1, -1, -1, -1, -1, -1, -1, 1, -1, 1, 1, -1, -1, -1, 1, -1, -1, 1, -1, 1, -1, -1, 1, 1, -1, 1, 1, 1, 1,
            -1, 1, 1, -1, -1, 1, 1, -1, -1, -1, -1, -1, -1, 1, -1, 1, 1, -1};
    /**
     * Sixty entries scaled by 65535, so one step is 6 degrees and index 15 is a quarter turn. This
     * table starts at its peak and sinTable starts at zero, so the two are a quarter turn apart.
     * All angle indices wrap modulo cosTable.length.
     */
    private static final int[] cosTable = {65535, 65176, 64103, 62328, 59870, 56755, 53019, 48702, 43852, 38521, 32767,
            26655, 20251, 13625, 6850, 0, -6850, -13625, -20251, -26655, -32767, -38521, -43852, -48702, -53019, -56755,
            -59870, -62328, -64103, -65176, -65535, -65176, -64103, -62328, -59870, -56755, -53019, -48702, -43852,
            -38521, -32767, -26655, -20251, -13625, -6850, 0, 6850, 13625, 20251, 26655, 32767, 38521, 43852, 48702,
            53019, 56755, 59870, 62328, 64103, 65176};
    private static final int[] sinTable = {0, 6850, 13625, 20251, 26655, 32767, 38521, 43852, 48702, 53019, 56755, 59870,
            62328, 64103, 65176, 65535, 65176, 64103, 62328, 59870, 56755, 53019, 48702, 43852, 38521, 32767, 26655,
            20251, 13625, 6850, 0, -6850, -13625, -20251, -26655, -32768, -38521, -43852, -48702, -53019, -56755,
            -59870, -62328, -64103, -65176, -65535, -65176, -64103, -62328, -59870, -56755, -53019, -48702, -43852,
            -38521, -32768, -26655, -20251, -13625, -6850};
    /**
     * Current rotation of the cube about x, y and z, as indices into cosTable and sinTable.
     */
    private static int angleA;
    private static int angleB;
    private static int angleC;
    /**
     * Half the cube's edge length, in pixels at zero depth.
     */
    private static int cubeScale;
    /**
     * Scratch arrays for one face: the four rotated corners with 16 fractional bits, and their
     * projected screen points.
     */
    private static int polyX[], polyY[], rotatedX[], rotatedY[], rotatedZ[];
    /**
     * Credits burst data. debris holds int[6] pieces {x, y, width, height, maxWidth, stage}.
     * sparks holds int[9] entries {x, y, width, height, speedX, speedY, life, color, shadow}, with
     * position and speed in 16.16.
     */
    private static Vector debris;
    private static Vector sparks;
    /**
     * Set when the language list is shown on first start. It makes fire in that list lead on to
     * the intro instead of the menu.
     */
    public static boolean canExit = false;
    public static boolean levelOver;

    /**
     * Busy-waits, yielding on each pass, until millis have passed. The thread never sleeps, so the
     * call always takes the full time.
     */
    public static void waitMillis(long millis) {
        long anchor = System.currentTimeMillis();
        while (System.currentTimeMillis() - anchor < millis) {
            Thread.yield();
        }
    }

    /**
     * The platform calls this when the canvas leaves the screen; run stops updating and painting
     * while hidden is set.
     */
    public final void hideNotify() {
        hidden = true;
        repaintAll = true;
    }

    /**
     * Called when the canvas returns. Keys are cleared so that no key counts as held from before,
     * and a running level is paused by opening its menu at entry 0.
     */
    public final void showNotify() {
        hidden = false;
        repaintAll = true;
        clearKeys();

        if (gameState == 0x03 && !level.showingMenu) {
            level.menuIndex = 0;
            level.showingMenu = true;
        }
    }

    /**
     * Recomputes the same layout as the constructor, so the two must stay in step. viewHeight
     * leaves a 40 px strip at the bottom. The shift binds after the minus, so viewX is
     * (screenWidth - viewWidth) / 2, which is 0 while viewWidth equals screenWidth. For a 176x208
     * screen: centerX 88, viewHeight 168, midY 84, barWidth 160, barX 8, barY 204.
     */
    protected void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        centerX = screenWidth >> 0x01;
        centerY = screenHeight >> 0x01;
        viewHeight = screenHeight - 0x28;
        viewWidth = screenWidth;
        viewX = screenWidth - viewWidth >> 0x01;
        viewY = 0x00;
        halfViewWidth = viewWidth >> 0x01;
        halfPlayHeight = viewHeight >> 0x01;
        midX = viewX + halfViewWidth;
        midY = viewY + halfPlayHeight;
        barWidth = viewWidth - 0x10;
        barHeight = 0x02;
        barX = midX - (barWidth >> 0x01);
        barY = screenHeight - barHeight - 0x02;
    }

    /**
     * Lays out the screen, enters the first state and touches several game classes. It must run
     * before any static helper, since those use activeCanvas.
     */
    public GameScreen(HauntedTreasure midlet) {
        // false keeps key events flowing to keyPressed and keyReleased, which the held flags
        // depend on.
        super(false);
        this.setFullScreenMode(true);
        app = midlet;

        // Seeds the frame clock, so the first frameDelta is measured from construction.
        lastFrameTime = System.currentTimeMillis();
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        centerX = screenWidth >> 0x01;
        centerY = screenHeight >> 0x01;
        viewHeight = screenHeight - 0x28;

        viewWidth = screenWidth;
        viewX = screenWidth - viewWidth >> 0x01;
        viewY = 0x00;
        halfViewWidth = viewWidth >> 0x01;
        halfPlayHeight = viewHeight >> 0x01;
        midX = viewX + halfViewWidth;
        midY = viewY + halfPlayHeight;
        // Static loaders call activeCanvas.getClass(), so this is set before enterState loads any
        // sprite.
        activeCanvas = this;
        loading = false;
        barWidth = viewWidth - 0x10;
        barHeight = 0x02;
        barX = midX - (barWidth >> 0x01);
        barY = screenHeight - barHeight - 0x02;
        // Runs the enter step of state 1 (loadTitleScreen) right away, because updateState calls
        // enterState only after a change.
        this.enterState(gameState);

        // Key code 0x35 is the '5' key; keyMode becomes 1 when the device does not report it as
        // FIRE.
        if (getGameAction(0x35) != Canvas.FIRE) {
            keyMode = 0x01;
        }

        GameData.score = 0;
        // These instances are dropped at once. Creating them, and writing the preloadFlag fields
        // below, makes each class load and run its static initialisers now instead of during play.
        new PathNode((short) 0);
        new SpriteImage(0x01, 0x01);
        new Tile(null, 0x01, 0x01, 0x01);
        new Actor(null, 0x00, 0x00, 0x00);
        Hunter.preloadFlag = 1;
        PlayerActor.preloadFlag = 1;
        Chaser.preloadFlag = 1;
    }

    /**
     * Starts the loop thread once; a second call while it runs does nothing.
     */
    public void startGame() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

    }

    /**
     * Makes run leave its loop at the next check, after which run calls destroyApp.
     */
    public void stopGame() {
        this.gameThread = null;
    }

    public void run() {
        Thread.yield();

        while (this.gameThread != null) {
            long frameStart = System.currentTimeMillis();

            // While hidden, a frame neither updates nor paints, but it still waits out its 40 ms.
            if (!hidden) {
                // After a failure, updates stop for good, but paint keeps showing the error.
                if (!failed) {
                    try {
                        this.updateState();
                    } catch (Exception e) {
                        lastError = e.toString();
                        failed = true;
                    }
                }

                // serviceRepaints blocks until paint has run. Drawing therefore sees the state
                // this update left, and the next update cannot overlap it.
                this.repaint();
                this.serviceRepaints();
            }

            // Pads each frame to at least 40 ms: it yields for the first 5 ms, then sleeps 5 ms at
            // a time. A frame whose update and paint took 25 ms ends after three sleeps, at 40 ms.
            while (System.currentTimeMillis() - frameStart < 0x28L) {
                try {
                    Thread.yield();

                    if (System.currentTimeMillis() - frameStart > 0x05L) {
                        Thread.sleep(0x05L);
                    }
                } catch (Exception e) {
                }
            }

        }

        // Reached only after stopGame has cleared gameThread.
        app.destroyApp(true);
    }

    /**
     * Maps a key code to one held flag. Fixed codes are checked first: -7 and '3' give the right
     * soft flag, -6 and '1' the left, 1 and 6 the alternate up and down, then '#', '*' and the
     * digits 2, 4, 5, 6, 8 and 9.
     */
    public void setKeyState(int keyCode, boolean pressed) {
        // Every press or release writes anyKeyHeld, so releasing one key clears it even while
        // another key is still down.
        anyKeyHeld = pressed;

        switch (keyCode) {
            case -0x07:
            case 0x33:
                softRightHeld = pressed;
                return;
            case -0x06:
            case 0x31:
                softLeftHeld = pressed;
                return;
            case 0x01:
                upAltHeld = pressed;
                return;
            case 0x06:
                downAltHeld = pressed;
                return;
            case 0x23:
                hashHeld = pressed;
                return;
            case 0x2A:
                starHeld = pressed;
                return;
            case 0x32:
                upHeld = pressed;
                return;
            case 0x34:
                leftHeld = pressed;
                return;
            case 0x35:
                fireHeld = pressed;
                return;
            case 0x36:
                rightHeld = pressed;
                return;
            case 0x38:
                downHeld = pressed;
                return;
            case 0x39:
                key9Held = pressed;
                return;
            default:
                // Only codes not listed above reach the game-action mapping, so arrow keys still
                // set the direction and fire flags. GAME_A sets actionHeld, and any other action
                // is ignored.
                switch (this.getGameAction(keyCode)) {
                    case Canvas.UP:
                        upHeld = pressed;
                        return;
                    case Canvas.LEFT:
                        leftHeld = pressed;
                        return;
                    case Canvas.RIGHT:
                        rightHeld = pressed;
                        return;
                    case Canvas.DOWN:
                        downHeld = pressed;
                        return;
                    case Canvas.FIRE:
                        fireHeld = pressed;
                        return;
                    case Canvas.GAME_A:
                        actionHeld = pressed;
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Once an error is showing, any key ends the app instead of reaching the game.
     */
    protected void keyPressed(int keyCode) {
        if (failed) {
            app.destroyApp(true);
            return;
        }

        this.setKeyState(keyCode, true);
    }

    /**
     * Releases are dropped after a failure and while inputEnabled is false.
     */
    protected void keyReleased(int keyCode) {
        if (!failed && inputEnabled) {
            this.setKeyState(keyCode, false);
        }

    }

    /**
     * Drops every held flag. Update methods call it so that each press is handled once, and
     * showNotify calls it when the canvas returns.
     */
    public static void clearKeys() {
        anyKeyHeld = false;

        upHeld = false;
        downHeld = false;

        leftHeld = false;
        rightHeld = false;

        fireHeld = false;
        softLeftHeld = false;
        softRightHeld = false;

        upAltHeld = false;
        downAltHeld = false;

        actionHeld = false;
        hashHeld = false;
        starHeld = false;
        key9Held = false;
    }

    /**
     * Builds the screen for a state code. It is called once from the constructor and otherwise
     * from updateState on the tick after a change.
     */
    public void enterState(int state) {
        // A collection request and a 50 ms busy wait come before every screen is built.
        System.gc();

        try {
            waitMillis(0x32L);
        } catch (Exception e) {
        }

        // Clears any leftover target, so the new screen starts with no pending switch.
        nextState = 0x00;

        switch (state) {
            case 0x01:
                this.loadTitleScreen();
                return;
            case 0x02:
                this.enterMainMenu();
                return;
            case 0x03:
                this.startLevel();
                return;
            case 0x04:
                selectedLevel = unlockedLevel = GameData.loadGame();

                // GameData.language is the index used by pickByIndex. A negative value sends the
                // game to the language list (0x0B) instead of the intro. gameState is set
                // directly, so exitState(0x04) does not run, and canExit makes the list lead on to
                // the intro afterwards. enterLanguageMenu sets the index to 0 so texts can be
                // looked up while the list shows.
                if (GameData.language < 0x00) {
                    gameState = 0x0B;
                    canExit = true;
                    this.enterLanguageMenu();
                    return;
                }

                this.beginIntro();
                return;
            case 0x05:
                this.enterCredits();
                return;
            case 0x06:
                enterWinScreen();
                return;
            case 0x07:
                enterLooseScreen();
                return;
            case 0x08:
                enterScores();
                return;
            case 0x09:
                enterStory();
                return;
            case 0x0A:
                enterControls();
                return;
            case 0x0B:
                this.enterLanguageMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Tears down the screen for a state code. updateState calls it before changing gameState, so a
     * handler still sees the old gameState and the new nextState.
     */
    public void exitState(int state) {
        switch (state) {
            case 0x01:
                this.exitTitle();
                return;
            case 0x02:
                this.exitMainMenu();
                return;
            case 0x03:
                this.exitGameplay();
                return;
            case 0x04:
                this.exitIntro();
                return;
            case 0x05:
                this.exitCredits();
                return;
            case 0x06:
                exitWinScreen();
                return;
            case 0x07:
                exitLooseScreen();
                return;
            case 0x08:
                exitScores();
                return;
            case 0x09:
                exitStory();
                return;
            case 0x0A:
                exitControls();
                return;
            case 0x0B:
                this.exitLanguageMenu();
                break;
            default:
                break;
        }

    }

    /**
     * Runs on the UI thread through repaint and serviceRepaints. The order is: an optional full
     * clear, then the error screen, then one pending transition overlay, and otherwise the current
     * state's own draw.
     */
    public void paint(Graphics graphics) {
        // Clears the whole screen whatever the current clip is, then restores the clip so the
        // state draw keeps its region.
        if (repaintAll) {
            graphics.setColor(0x00);

            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();

            graphics.setClip(0x00, 0x00, screenWidth, screenHeight);
            graphics.fillRect(0x00, 0x00, screenWidth, screenHeight);

            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        // The error screen replaces everything else, drawn in white on black at y 10 and y 20.
        if (failed) {
            graphics.setColor(0x00);
            graphics.fillRect(0x00, 0x00, screenWidth, screenHeight);
            graphics.setColor(0xFF, 0xFF, 0xFF);
            graphics.drawString("Error:", 0x00, 0x0A, 0x00);

            if (lastError != null) {
                graphics.drawString(lastError, 0x00, 0x14, 0x00);
            }

            return;
        }

        // While a switch, flash, load or countdown is pending, the state's own draw is skipped. If
        // none of the inner cases applies, for example during a switch with no bar, clear or
        // flash, nothing is drawn this frame.
        if (stateChanging != 0x00 || flashPending || loading || transitionCountdown >= 0x00) {
            if (loading) {
                graphics.setClip(0x00, 0x00, screenWidth, screenHeight);
                graphics.setColor(0x20, 0x20, 0xFF);
                graphics.fillRect(barX, barY, barWidth, barHeight);
                graphics.drawRect(barX, barY, barWidth, barHeight);
                graphics.setColor(0x00);
                // The filled part is drawn in black over the blue bar. With a 160 px bar and
                // startLoading(8), progressMax is 7, so after two advances the fill is 2 * 159 / 7
                // = 45 px wide.
                graphics.fillRect(barX + 0x01, barY + 0x01, progressValue * (barWidth - 0x01) / progressMax, barHeight - 0x01);
                graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                return;
            } else if (progressValue == 0x7F) {
                progressValue = 0x00;
                graphics.setColor(0x00);
                graphics.setClip(0x00, 0x00, screenWidth, screenHeight);
                graphics.fillRect(0x00, 0x00, screenWidth, screenHeight);
                return;
            } else if (flashPending) {
                graphics.setColor(flashColor);
                graphics.setClip(0x00, 0x00, screenWidth, screenHeight);
                graphics.fillRect(0x00, 0x00, screenWidth, screenHeight);
                flashPending = false;
                return;
            } else if (transitionCountdown >= 0x00) {
                // Fills the 32x32 tile with fillColor and stamps it in a grid over the whole
                // screen; a 176x208 screen takes 6 columns by 7 rows.
                for (int pixel = 0x00; pixel < frameBuffer.pixels.length; ++pixel) {
                    frameBuffer.pixels[pixel] = fillColor;
                }

                frameBuffer.cachedImage = null;

                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();

                graphics.setClip(0x00, 0x00, screenWidth, screenHeight);

                for (int tileY = 0x00; tileY < screenHeight; tileY += frameBuffer.height) {
                    for (int tileX = 0x00; tileX < screenWidth; tileX += frameBuffer.width) {
                        frameBuffer.drawRegionAt(graphics, 0x00, 0x00, tileX, tileY, frameBuffer.width, frameBuffer.height, 0x00, true);
                    }
                }

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                --transitionCountdown;
                return;
            }
        } else {
            switch (gameState) {
                case 0x01:
                    this.drawTitle(graphics);
                    break;
                case 0x02:
                    this.drawMainMenu(graphics);
                    break;
                case 0x03:
                    // Gameplay drawing is clipped to the play view above the 40 px bottom strip.
                    graphics.setClip(viewX, viewY, viewWidth, viewHeight);
                    this.drawGameplay(graphics);
                    break;
                case 0x04:
                    this.drawIntro(graphics);
                    break;
                case 0x05:
                    this.drawCredits(graphics);
                    break;
                case 0x06:
                    drawWinScreen(graphics);
                    break;
                case 0x07:
                    drawLooseScreen(graphics);
                    break;
                case 0x08:
                    drawScores(graphics);
                    break;
                case 0x09:
                    drawStory(graphics);
                    break;
                case 0x0A:
                    drawControls(graphics);
                    break;
                case 0x0B:
                    this.drawLanguageMenu(graphics);
                    break;
                default:
                    break;
            }

            // Cleared only after a normal state draw, so a full-clear request outlives any
            // transition frames.
            if (repaintAll) {
                repaintAll = false;
            }

            return;
        }
    }

    /**
     * One logic tick on the game thread; synchronized keeps two calls on this canvas from running
     * at once.
     */
    public synchronized void updateState() {
        long now = System.currentTimeMillis();
        frameDelta = (int) (now - lastFrameTime);

        // A long pause counts as 120 ms, not as the real gap.
        if (frameDelta > 0x78) {
            frameDelta = 0x78;
        }

        lastFrameTime = now;

        // The tick after a switch only builds the new screen. Its first update runs on the
        // following tick.
        if (stateChanging != 0x00) {
            this.enterState(gameState);
            stateChanging = 0x00;
            return;
        } else {
            switch (gameState) {
                case 0x01:
                    nextState = this.updateTitle();
                    break;
                case 0x02:
                    nextState = this.updateMainMenu();
                    break;
                case 0x03:
                    nextState = this.updateGameplay();
                    break;
                case 0x04:
                    nextState = this.updateIntro();
                    break;
                case 0x05:
                    nextState = this.updateCredits();
                    break;
                case 0x06:
                    nextState = updateWinScreen();
                    break;
                case 0x07:
                    nextState = updateLooseScreen();
                    break;
                case 0x08:
                    nextState = updateScores();
                    break;
                case 0x09:
                    nextState = updateStory();
                    break;
                case 0x0A:
                    nextState = updateControls();
                    break;
                case 0x0B:
                    nextState = this.updateLanguageMenu();
                    break;
                default:
                    break;
            }
        }

        // A switch runs the old screen's exit first, then changes gameState. stateChanging makes
        // the next tick call enterState for the new value.
        if (nextState != 0x00) {
            stateChanging = 0x01;
            this.exitState(gameState);
            gameState = nextState;
            nextState = 0x00;
        }

    }

    /**
     * Fills the whole screen with one color right now. The paint runs inside serviceRepaints
     * through the flashPending branch before this returns.
     */
    static void flash(int color) {
        flashColor = color;
        flashPending = true;
        activeCanvas.repaint(0x00, 0x00, screenWidth, screenHeight);
        activeCanvas.serviceRepaints();
    }

    public static void flashScreen(int color) {
        flash(color);
    }

    // Alpha-blends the ARGB overlay onto the base color
    public static int blendColor(int overlay, int base) {
        // A zero overlay counts as transparent and returns base untouched, alpha byte included.
        if (overlay == 0x00) {
            return base;
        }

        // Each channel is base*(255-alpha) + overlay*alpha, divided by 255. For overlay 0xAA0044EE
        // on white: alpha 170, red 21675/255 = 85, green (21675 + 68*170)/255 = 130, blue (21675 +
        // 238*170)/255 = 243, giving 0xFF5582F3.
        int alpha = overlay >> 0x18 & 0xFF;
        int red = (base >> 0x10 & 0xFF) * (0xFF - alpha) + (overlay >> 0x10 & 0xFF) * alpha;
        int green = (base >> 0x08 & 0xFF) * (0xFF - alpha) + (overlay >> 0x08 & 0xFF) * alpha;
        int blue = (base & 0xFF) * (0xFF - alpha) + (overlay & 0xFF) * alpha;
        red = (red / 0xFF & 0xFF) << 0x10;
        green = (green / 0xFF & 0xFF) << 0x08;
        blue = (blue / 0xFF & 0xFF) << 0x00;
        // The result is always fully opaque, whatever the base's alpha.
        return 0xFF000000 | red | green | blue;
    }

    /**
     * y starts at -1.0 in 16.16, which is at or above the top edge, so the first updateParticles
     * respawns all thirty at the bottom.
     */
    public void allocParticles() {
        particleX = new int[0x1E];
        particleY = new int[0x1E];
        particleMinX = new short[0x1E];
        particleMaxX = new short[0x1E];
        particleSpeed = new byte[0x1E];
        particleRadius = new byte[0x1E];
        particleDrift = new byte[0x1E];

        for (int index = 0x00; index < 0x1E; ++index) {
            particleY[index] = -65536;
        }

    }

    /**
     * After this call, updateParticles and drawParticles must not run again until allocParticles.
     */
    public void freeParticles() {
        particleX = null;
        particleMinX = null;
        particleMaxX = null;
        particleY = null;
        particleSpeed = null;
        particleRadius = null;
        particleDrift = null;
    }

    /**
     * Moves each particle up by its speed times frameDelta and sways it sideways, respawning any
     * that reach the top.
     */
    public void updateParticles() {
        for (int index = 0x00; index < 0x1E; ++index) {
            // A particle whose whole-pixel y is 0 or less restarts on the bottom edge with a new
            // x, speed 20..69 px/s, size 2..6, direction, and a sway range 1..3 px each side of
            // the new x. These ranges hold when nextRandom returns non-negative values.
            if (particleY[index] >> 0x10 <= 0x00) {
                particleX[index] = GameData.nextRandom() % screenWidth << 0x10;
                particleY[index] = screenHeight << 0x10;
                particleSpeed[index] = (byte) (GameData.nextRandom() % 0x32 + 0x14);
                particleRadius[index] = (byte) (GameData.nextRandom() % 0x05 + 0x02);
                particleDrift[index] = (byte) (GameData.nextRandom() % 0x02 == 0x00 ? -0x01 : 0x01);
                particleMaxX[index] = (short) ((particleX[index] >> 0x10) + (GameData.nextRandom() % 0x03 + 0x01));
                particleMinX[index] = (short) ((particleX[index] >> 0x10) - (GameData.nextRandom() % 0x03 + 0x01));
            } else {
                // Rise in 16.16: at speed 40 over a 40 ms frame, (40 << 16) * 40 / 1000 = 104857,
                // about 1.6 px. The product stays below 2^31 because speed is under 70 and
                // frameDelta is at most 120.
                particleY[index] -= (particleSpeed[index] << 0x10) * frameDelta / 0x3E8;

                if (particleDrift[index] > 0x00) {
                    // Sideways drift is a fixed 6 px/s, written as 6 << 16.
                    particleX[index] += 0x60000 * frameDelta / 0x3E8;
                } else {
                    particleX[index] -= 0x60000 * frameDelta / 0x3E8;
                }

                // The direction flips once the particle passes its sway bound, so it weaves within
                // a few pixels of its start x.
                if (particleDrift[index] > 0x00 && particleX[index] >> 0x10 > particleMaxX[index]) {
                    particleDrift[index] = -0x01;
                } else if (particleDrift[index] < 0x00 && particleX[index] >> 0x10 < particleMinX[index]) {
                    particleDrift[index] = 0x01;
                }
            }
        }

    }

    /**
     * Needs allocated arrays filled by updateParticles. Sizes up to 2 are squares. Larger ones are
     * a filled circle of size+1 with an outline of size, plus, from size 5, a lighter inner disc
     * offset 2 px right and 1 px down.
     */
    public void drawParticles(Graphics graphics) {
        for (int index = 0x00; index < 0x1E; ++index) {
            graphics.setColor(0xAABBEE);

            if (particleRadius[index] <= 0x02) {
                graphics.fillRect(particleX[index] >> 0x10, particleY[index] >> 0x10, particleRadius[index], particleRadius[index]);
            } else {
                graphics.fillArc(particleX[index] >> 0x10, particleY[index] >> 0x10, particleRadius[index] + 0x01, particleRadius[index] + 0x01, 0x00, 0x168);
                graphics.setColor(0xCCDDFF);

                if (particleRadius[index] >= 0x05) {
                    graphics.fillArc((particleX[index] >> 0x10) + 0x02, (particleY[index] >> 0x10) + 0x01, particleRadius[index] - 0x02, particleRadius[index] - 0x02, 0x00, 0x168);
                }

                graphics.drawArc(particleX[index] >> 0x10, particleY[index] >> 0x10, particleRadius[index], particleRadius[index], 0x00, 0x168);
            }
        }

    }

    /**
     * Sets up two clouds with fixed starts. Cloud 0 starts at half of centerX just above the top,
     * falling 3 and drifting left 2 per move. Cloud 1 starts at three quarters of the width, 50 px
     * above the top, falling 5 and swaying by 1.
     */
    public void allocClouds() {
        cloudX = new short[0x02];
        cloudMinX = new short[0x02];
        cloudMaxX = new short[0x02];
        cloudY = new short[0x02];
        cloudFallSpeed = new byte[0x02];
        cloudSize = new byte[0x02];
        cloudDriftX = new byte[0x02];
        cloudPulse = new byte[0x02];
        cloudPulseUp = new boolean[0x02];


        for (int index = 0x00; index < 0x02; ++index) {
            // Both start below the screen, so neither moves nor draws until placed; both are
            // placed just below.
            cloudY[index] = (short) (screenHeight + 0x01);
        }

        cloudMoveTime = System.currentTimeMillis();
        cloudX[0x00] = (short) (centerX >> 0x01);
        cloudFallSpeed[0x00] = 0x03;
        cloudSize[0x00] = 0x12;
        cloudY[0x00] = (short) (-cloudSize[0x00]);
        cloudDriftX[0x00] = -0x02;
        cloudPulse[0x00] = (byte) (GameData.nextRandom() % (pulseMax - 0x01) + 0x01);
        cloudPulseUp[0x00] = GameData.nextRandom() % 0x02 == 0x01;
        // Both bounds of cloud 0 are -cloudSize. updateClouds moves a cloud only while x >
        // -cloudSize, so cloud 0 drifts past the left edge and stays there, hidden.
        cloudMaxX[0x00] = (short) (-cloudSize[0x00]);
        cloudMinX[0x00] = (short) (-cloudSize[0x00]);
        cloudX[0x01] = (short) (screenWidth * 0x03 / 0x04);
        cloudFallSpeed[0x01] = 0x05;
        cloudY[0x01] = -0x32;
        cloudSize[0x01] = 0x0E;
        cloudDriftX[0x01] = (byte) (GameData.nextRandom() % 0x02 == 0x00 ? -0x01 : 0x01);
        cloudPulse[0x01] = (byte) (GameData.nextRandom() % (pulseMax - 0x01) + 0x01);
        cloudPulseUp[0x01] = GameData.nextRandom() % 0x02 == 0x01;
        // Any int modulo -1 is 0, so both offsets are exactly 2 and cloud 1 sways 2 px either side
        // of its start x.
        cloudMaxX[0x01] = (short) (cloudX[0x01] + (GameData.nextRandom() % -0x01 + 0x02));
        cloudMinX[0x01] = (short) (cloudX[0x01] - (GameData.nextRandom() % -0x01 + 0x02));
    }

    public void freeClouds() {
        cloudX = null;
        cloudMinX = null;
        cloudMaxX = null;
        cloudY = null;
        cloudFallSpeed = null;
        cloudSize = null;
        cloudDriftX = null;
        cloudPulse = null;
        cloudPulseUp = null;
    }

    /**
     * Uses two clocks, both read from the system time rather than frameDelta: the pulse steps
     * every 50 ms and movement every 100 ms.
     */
    public void updateClouds() {
        if (System.currentTimeMillis() - cloudPulseTime > 0x32L) {
            cloudPulseTime = System.currentTimeMillis();

            for (int index = 0x00; index < 0x02; ++index) {
                // The pulse bounces between 0 and pulseMax for clouds above the bottom edge; from
                // 3 rising it reaches 4, then turns and falls back to 0.
                if (cloudY[index] < screenHeight) {
                    if (cloudPulseUp[index]) {
                        ++cloudPulse[index];

                        if (cloudPulse[index] >= pulseMax) {
                            cloudPulseUp[index] = false;
                        }
                    } else {
                        --cloudPulse[index];

                        if (cloudPulse[index] <= 0x00) {
                            cloudPulseUp[index] = true;
                        }
                    }
                }
            }
        }

        if (System.currentTimeMillis() - cloudMoveTime > 0x64L) {
            cloudMoveTime = System.currentTimeMillis();

            for (int index = 0x00; index < 0x02; ++index) {
                // A cloud moves only while its x is on screen and it is not below the bottom edge.
                if (cloudY[index] <= screenHeight && cloudX[index] > 0x00 - cloudSize[index] && cloudX[index] < screenWidth) {
                    cloudY[index] += cloudFallSpeed[index];
                    cloudX[index] += cloudDriftX[index];

                    // After each swing the drift becomes ±1, whatever speed the cloud started
                    // with.
                    if (cloudDriftX[index] >= 0x00 && cloudX[index] > cloudMaxX[index]) {
                        cloudDriftX[index] = -0x01;
                    } else if (cloudDriftX[index] < 0x00 && cloudX[index] < cloudMinX[index]) {
                        cloudDriftX[index] = 0x01;
                    }
                }
            }
        }

    }

    /**
     * Each cloud is an ellipse cloudSize tall whose width is cloudSize * cloudPulse / pulseMax,
     * centred on cloudX. Size 18 at pulse 2 is 9 wide with its left edge at x - 4.
     */
    public void drawClouds(Graphics graphics) {
        for (int index = 0x00; index < 0x02; ++index) {
            if (cloudY[index] > -cloudSize[index] && cloudY[index] < screenHeight && cloudX[index] > -cloudSize[index] && cloudX[index] < screenWidth) {
                // A bright fill comes first, then a darker outline, then a darker inner fill inset
                // by 2 px.
                graphics.setColor(0xFFEE00);
                graphics.fillArc(cloudX[index] - (cloudSize[index] * cloudPulse[index] / pulseMax >> 0x01), cloudY[index], cloudSize[index] * cloudPulse[index] / pulseMax + 0x01, cloudSize[index] + 0x01, 0x00, 0x168);
                graphics.setColor(0xAA9900);
                graphics.drawArc(cloudX[index] - (cloudSize[index] * cloudPulse[index] / pulseMax >> 0x01), cloudY[index], cloudSize[index] * cloudPulse[index] / pulseMax, cloudSize[index], 0x00, 0x168);
                graphics.fillArc(cloudX[index] - (cloudSize[index] * cloudPulse[index] / pulseMax >> 0x01) + 0x02, cloudY[index] + 0x02, cloudSize[index] * cloudPulse[index] / pulseMax - 0x03, cloudSize[index] - 0x03, 0x00, 0x168);

                // At pulse 0 the ellipse has no width, so a bar 2 px wide and cloudSize tall is
                // drawn instead.
                if (cloudPulse[index] == 0x00) {

                    graphics.fillRect(cloudX[index] - (cloudSize[index] * cloudPulse[index] / pulseMax >> 0x01), cloudY[index], 0x02, cloudSize[index]);
                }
            }
        }

    }

    /**
     * Enter step for state 1. It flags and loads the title sprites, loads the logo and seven
     * sounds, and starts the timers and particles.
     */
    void loadTitleScreen() {

        // Slot numbers are positions in GameData.imageNames; loadSprites fills only flagged slots.
        spriteLoaded[0x07] = true;
        spriteLoaded[0x0A] = true;
        spriteLoaded[0x02] = true;
        spriteLoaded[0x24] = true;
        spriteLoaded[0x23] = true;
        spriteLoaded[0x17] = true;
        spriteLoaded[0x03] = true;
        // Edge pieces load only on screens taller or wider than 128 px.
        if (screenHeight > 0x80) {
            spriteLoaded[0x20] = true;
            spriteLoaded[0x16] = true;
        }

        if (screenWidth > 0x80) {
            spriteLoaded[0x00] = true;
        }

        loadSprites();
        scorePanel = sprites[0x02];
        menuPanel = sprites[0x23];
        panelEdge = sprites[0x17];
        cursorSprite = sprites[0x24];
        titleBase = sprites[0x07];
        titleImage = sprites[0x0A];
        titleLogo = loadSprite("title_screen.bin");
        footerSprite = sprites[0x03];
        showingTitle = true;

        // hillTop, hillBottom and sideSprite are taken only when the screen exceeds the logo, and
        // drawBackground checks them for null.
        if (screenHeight > titleLogo.height) {
            hillTop = sprites[0x20];
            hillBottom = sprites[0x16];
        }

        if (screenWidth > titleLogo.width) {
            sideSprite = sprites[0x00];
        }

        titleDrawn = false;
        blinkIndex = -0x01;
        blinkFrame = -0x01;
        stateStartTime = System.currentTimeMillis();
        // Clouds appear 2000 ms after this screen starts.
        timerDeadline = System.currentTimeMillis() + 0x7D0L;
        this.allocParticles();
        this.updateParticles();
        // The sound manager is created here and used by every later screen.
        sound = new SoundManager();
        sound.load(GameData.endingMusic[0x00], GameData.endingMusic[0x01]);
        sound.load(GameData.levelStartMusic[0x00], GameData.levelStartMusic[0x01]);
        sound.load(GameData.levelLooseMusic[0x00], GameData.levelLooseMusic[0x01]);
        sound.load(GameData.levelFinishMusic[0x00], GameData.levelFinishMusic[0x01]);
        sound.load(GameData.winMusic[0x00], GameData.winMusic[0x01]);
        sound.load(GameData.gameOverMusic[0x00], GameData.gameOverMusic[0x01]);
        sound.load(GameData.shotSound[0x00], GameData.shotSound[0x01]);
    }

    /**
     * Frees the title sprites and animations and blanks the screen. titleLogo, scorePanel,
     * menuPanel, panelEdge and cursorSprite stay referenced for the menu and later panels.
     */
    public void exitTitle() {
        clearSprites();
        titleBase = null;
        titleImage = null;
        footerSprite = null;
        showingTitle = false;
        flashScreen(0x00);
        this.freeParticles();
        this.freeClouds();
    }

    public void drawTitle(Graphics graphics) {
        if (showingTitle) {
            graphics.setColor(0xFF, 0xFF, 0xFF);
            graphics.fillRect(0x00, 0x00, screenWidth, screenHeight);
            // First phase: footerSprite centred on a white screen.
            footerSprite.drawRegionAt(graphics, 0x00, 0x00, centerX - (footerSprite.width >> 0x01), centerY - (footerSprite.height >> 0x01), footerSprite.width, footerSprite.height, 0x00, false);
        } else {
            // Second phase: titleImage sits 4 px above a band centred on centerY, with titleBase
            // just below it.
            int top = centerY - (titleImage.height >> 0x01) - 0x01;

            if (blinkIndex == -0x01) {
                graphics.setColor(0xFFFFFFFF);
            } else {
                // During the blink the background is white blended with the same overlay applied
                // to the sprites.
                graphics.setColor(blendColor(0xAA0044EE, 0xFFFFFFFF));
            }

            graphics.setClip(0x00, 0x00, screenWidth, screenHeight);
            graphics.fillRect(0x00, 0x00, screenWidth, screenHeight);

            if (blinkIndex == -0x01) {
                // The image is drawn twice, meeting at centerX; the right copy uses transform 2.
                titleImage.drawRegionAt(graphics, 0x00, 0x00, centerX - titleImage.width, top - 0x04, titleImage.width, titleImage.height, 0x00, false);
                titleImage.drawRegionAt(graphics, 0x00, 0x00, centerX, top - 0x04, titleImage.width, titleImage.height, 0x02, false);
            } else {
                titleImage.drawRegionAt(graphics, 0x00, 0x00, centerX - titleImage.width - 0x01, top - 0x04, titleImage.width, titleImage.height, 0x00, false);
                titleImage.drawRegionAt(graphics, 0x00, 0x00, centerX - 0x01, top - 0x04, titleImage.width, titleImage.height, 0x02, false);

                // While blinking, the main copy shifts 1 px left, and stripes 4 rows tall every 8
                // rows, starting at row blinkIndex, are redrawn at the unshifted place. The
                // stripes move down one row every 200 ms and repeat after five steps.
                for (int row = blinkIndex; row + 0x04 <= titleImage.height; row += 0x08) {
                    titleImage.drawRegionAt(graphics, 0x00, row, centerX - titleImage.width, top - 0x04 + row, titleImage.width, 0x04, 0x00, false);
                    titleImage.drawRegionAt(graphics, 0x00, row, centerX, top - 0x04 + row, titleImage.width, 0x04, 0x02, false);
                }
            }

            titleBase.drawRegionAt(graphics, 0x00, 0x00, centerX - (titleBase.width >> 0x01), top + titleImage.height, titleBase.width, titleBase.height, 0x00, false);

            if (blinkFrame != -0x01) {
                // titleBase gets the same treatment with 2-row stripes every 4 rows, followed by
                // the clouds once allocated and the particles.
                for (int row = blinkFrame; row + 0x02 <= titleBase.height; row += 0x04) {
                    titleBase.drawRegionAt(graphics, 0x00, row, centerX - (titleBase.width >> 0x01) + 0x01, top + titleImage.height + row, titleBase.width, 0x02, 0x00, false);
                }

                if (timerDeadline == -0x01L) {
                    this.drawClouds(graphics);
                }

                this.drawParticles(graphics);
            }

            titleDrawn = true;
        }
    }

    public byte updateTitle() {
        if (showingTitle) {
            // The first phase ends on any key other than the soft keys, or after 3000 ms.
            if (((anyKeyHeld && !softLeftHeld && !softRightHeld) || (System.currentTimeMillis() - stateStartTime >= 0xBB8L))) {
                clearKeys();
                showingTitle = false;
                stateStartTime = System.currentTimeMillis() + 0x3E8L;
            }
        } else {
            // Clouds are allocated once, when the 2000 ms deadline passes, and updated on every
            // tick after that.
            if (timerDeadline != -0x01 && System.currentTimeMillis() > timerDeadline) {
                this.allocClouds();
                timerDeadline = -0x01;
            } else if (timerDeadline == -0x01) {
                this.updateClouds();
            }

            this.updateParticles();

            // A second after the first phase ends, both sprites are blended with 0xAA0044EE once
            // and the blink starts.
            if (blinkIndex == -0x01 && System.currentTimeMillis() > stateStartTime) {
                titleBase.blend(0xAA0044EE);
                titleImage.blend(0xAA0044EE);
                blinkIndex = 0x00;
                blinkFrame = 0x00;
                stateStartTime = blinkTime = System.currentTimeMillis();
            } else if (blinkIndex != -0x01 && System.currentTimeMillis() - blinkTime > 0xC8L) {
                blinkTime = System.currentTimeMillis();
                blinkIndex = (blinkIndex + 0x01) % 0x05;
                blinkFrame = (blinkFrame + 0x01) % 0x03;
            }

            // The title hands over to the intro (4) 7000 ms into the blink, or on fire once the
            // blink has started.
            if (blinkIndex != -0x01 && ((System.currentTimeMillis() - stateStartTime > 0x1B58L || fireHeld))) {
                fireHeld = false;
                return 0x04;
            }
        }

        return 0x00;
    }

    void beginIntro() {
        // The intro lasts 5000 ms unless fire is pressed.
        introDeadline = System.currentTimeMillis() + 0x1388L;
        backgroundDrawn = false;
        selectedLevel = unlockedLevel = GameData.loadGame();

        if (musicEnabled) {
            sound.play(GameData.endingMusic[0x00], -0x01);
        }

    }

    void exitIntro() {
        inSubmenu = false;
    }

    /**
     * Leaves for the main menu (2) on fire or once the deadline has passed.
     */
    byte updateIntro() {
        if (!fireHeld && System.currentTimeMillis() <= introDeadline) {
            return 0x00;
        }

        fireHeld = false;
        return 0x02;
    }

    /**
     * Draws the logo centred, with hills above and below it on taller screens and side strips on
     * wider ones; titleLogo must be loaded.
     */
    public static void drawBackground(Graphics graphics) {
        if (screenHeight > titleLogo.height && hillTop != null && hillBottom != null) {
            int split = 0x00;

            // If the logo and both hill strips fit, the top half is cleared white, the bottom half
            // black, and the hills are drawn whole. Otherwise each hill is cut to the gap of
            // centerY - logo.height/2 above or below the logo, using the bottom rows of hillTop.
            if (screenHeight > titleLogo.height + hillTop.height + hillBottom.height) {
                split = 0x01;
                graphics.setColor(0xFF, 0xFF, 0xFF);
                graphics.fillRect(0x00, 0x00, screenWidth, screenHeight >> 0x01);
                graphics.setColor(0x00, 0x00, 0x00);
                graphics.fillRect(0x00, screenHeight >> 0x01, screenWidth, screenHeight >> 0x01);
            }

            // Hill pieces are tiled across the logo's width, starting at its left edge.
            for (int offset = 0x00; offset < titleLogo.width; offset += hillTop.width) {
                hillTop.drawRegionAt(graphics, 0x00, (split != 0x00 ? 0x00 : hillTop.height - (centerY - (titleLogo.height >> 0x01))), centerX - (titleLogo.width >> 0x01) + offset, (split != 0x00 ? centerY - (titleLogo.height >> 0x01) - hillTop.height : 0x00), hillTop.width, (split != 0x00 ? hillTop.height : centerY - (titleLogo.height >> 0x01)), 0x00, false);
            }

            for (int offset = 0x00; offset < titleLogo.width; offset += hillBottom.width) {
                hillBottom.drawRegionAt(graphics, 0x00, 0x00, centerX - (titleLogo.width >> 0x01) + offset, centerY - (titleLogo.height >> 0x01) + titleLogo.height, hillBottom.width, (split != 0x00 ? hillBottom.height : centerY - (titleLogo.height >> 0x01)), 0x00, false);
            }
        }

        titleLogo.drawRegionAt(graphics, 0x00, 0x00, centerX - (titleLogo.width >> 0x01), centerY - (titleLogo.height >> 0x01), titleLogo.width, titleLogo.height, 0x00, false);

        if (screenWidth > titleLogo.width && sideSprite != null) {
            int sideWidth;

            // The side strip width is half the spare width plus 8, at most the sprite's width: a
            // 240 px screen with a 176 px logo gives 32 + 8 = 40. The sprite's rightmost sideWidth
            // columns are used.
            if ((sideWidth = (screenWidth - titleLogo.width) / 0x02 + 0x08) > sideSprite.width) {
                sideWidth = sideSprite.width;
            }

            sideSprite.drawRegionAt(graphics, sideSprite.width - sideWidth, 0x00, 0x00, 0x00, sideWidth, sideSprite.height, 0x01, true);
            sideSprite.drawRegionAt(graphics, sideSprite.width - sideWidth, 0x00, screenWidth - sideWidth, 0x00, sideWidth, sideSprite.height, 0x02, true);

            // A second copy below the first covers screens taller than the sprite.
            if (screenHeight > sideSprite.height) {
                sideSprite.drawRegionAt(graphics, sideSprite.width - sideWidth, 0x00, 0x00, sideSprite.height, sideWidth, sideSprite.height, 0x01, true);
                sideSprite.drawRegionAt(graphics, sideSprite.width - sideWidth, 0x00, screenWidth - sideWidth, sideSprite.height, sideWidth, sideSprite.height, 0x02, true);
            }
        }

    }

    /**
     * The backdrop is drawn once per visit, and later frames leave the screen as it is.
     */
    void drawIntro(Graphics graphics) {
        if (!backgroundDrawn) {
            drawBackground(graphics);
            backgroundDrawn = true;
        }

    }

    /**
     * Reads the level count from the first byte of /spells.bin; a read error puts the game into
     * the failed state.
     */
    public void loadLevelCount() {
        DataInputStream stream = new DataInputStream(activeCanvas.getClass().getResourceAsStream("/spells.bin"));

        try {
            levelCount = stream.readByte();
        } catch (IOException e) {
            lastError = e.toString();
            failed = true;
        }

        try { stream.close(); } catch (IOException e) { }

    }

    void enterMainMenu() {
        if (musicEnabled) {
            sound.play(GameData.endingMusic[0x00], -0x01);
        }

        // Each visit to the menu resets the run's score, sets extraLives to 2 and switches all
        // three options back on.
        GameData.score = 0;
        extraLives = 0x02;
        // Two loading steps, so a single advanceLoading fills the bar.
        startLoading(0x02);
        menuDrawn = false;
        menuDirty = true;
        musicEnabled = true;
        soundEnabled = true;
        vibrationOn = true;
        this.loadLevelCount();
        selectedLevel = unlockedLevel = GameData.loadGame();

        // With no logo held, the menu pieces and the logo are loaded. Coming back from scores,
        // story or controls, they are still held, and only the footer for the current language is
        // loaded.
        if (titleLogo == null) {
            // One footer slot per language; with five entries, GameData.language must be 0..4
            // here.
            int[] footerIds = {
                0x15,
                0x11,
                0x10,
                0x12,
                0x13
            };
            spriteLoaded[footerIds[GameData.language]] = true;
            spriteLoaded[0x23] = true;
            spriteLoaded[0x17] = true;
            spriteLoaded[0x24] = true;
            advanceLoading();

            loadSprites();
            advanceLoading();

            footerSprite = sprites[footerIds[GameData.language]];
            menuPanel = sprites[0x23];
            panelEdge = sprites[0x17];
            cursorSprite = sprites[0x24];
            titleLogo = loadSprite("title_screen.bin");
        } else {
            int[] footerIds = {
                0x15,
                0x11,
                0x10,
                0x12,
                0x13
            };
            spriteLoaded[footerIds[GameData.language]] = true;
            loadSprites();
            footerSprite = sprites[footerIds[GameData.language]];

        }

        menuX = centerX - 0x3B;

        // menuY places the bar in the space below the logo. With a 208 px screen, a 100 px logo
        // and a 20 px edge: 208 > 134, so menuY = 208 - 20 - (54 - 30) / 2 = 176.
        if (screenHeight > titleLogo.height + 0x22) {
            menuY = screenHeight - panelEdge.height - (((screenHeight - titleLogo.height) / 0x02 - 0x1E) / 0x02);
        } else if (screenHeight > titleLogo.height) {
            menuY = screenHeight - panelEdge.height - 0x14;
        } else {
            menuY = centerY + (titleLogo.height >> 0x01) - panelEdge.height - 0x0F;
        }

        // Small plain system font. The label is centred vertically on the bar, then moved 2 px
        // lower.
        menuFont = Font.getFont(0x00, 0x00, 0x08);
        textBaseline = menuY + panelEdge.height / 0x02 - menuFont.getHeight() / 0x02 + 0x02;

        // The bar body spans screenWidth - 2*(panelEdge.width + menuX). On a 176 px screen with
        // menuX 29 and 10 px edges that is 98, and scaleWidth gets 49.
        if (menuPanel.width != screenWidth - (0x02 * (panelEdge.width + menuX))) {
            menuPanel.scaleWidth((short) ((screenWidth - (0x02 * (panelEdge.width + menuX))) / 0x02));
        }

        finishLoading();
    }

    public void exitMainMenu() {
        sound.stop(GameData.endingMusic[0x00]);
        clearSprites();

        // Scores, story and controls redraw the same backdrop and need the logo; nextState still
        // holds the target at this point.
        if (nextState != 0x08 && nextState != 0x09 && nextState != 0x0A) {
            titleLogo = null;
            menuPanel = null;
            panelEdge = null;
            cursorSprite = null;
        }

    }

    public void drawMainMenu(Graphics graphics) {
        if (menuDirty) {

            // The backdrop and bar ends are drawn only on the first frame or after a full clear.
            // The bar body and label are drawn on every call while menuDirty is true.
            if (!menuDrawn || repaintAll) {
                drawBackground(graphics);
                panelEdge.drawRegionAt(graphics, 0x00, 0x00, menuX, menuY, panelEdge.width, panelEdge.height, 0x00, true);
                panelEdge.drawRegionAt(graphics, 0x00, 0x00, screenWidth - panelEdge.width - menuX, menuY, panelEdge.width, panelEdge.height, 0x02, true);

                menuDrawn = true;
            }

            menuPanel.drawRegionAt(graphics, 0x00, 0x00, menuX + panelEdge.width, menuY, menuPanel.width, menuPanel.height, 0x00, true);
            boolean showLeft = false;
            boolean showRight = false;
            String label = "";

            // At the top level the left arrow is hidden on the first entry and the right arrow on
            // the last, so the ends of the list show.
            if (!inSubmenu) {
                switch (menuCursor) {
                    case 0x00:
                        label = pickByIndex(GameData.playLabel);
                        showRight = true;
                        break;
                    case 0x01:
                        label = pickByIndex(GameData.storyLabel);
                        showRight = true;
                        showLeft = true;
                        break;
                    case 0x02:
                        label = pickByIndex(GameData.controlsLabel);
                        showRight = true;
                        showLeft = true;
                        break;
                    case 0x03:
                        label = pickByIndex(GameData.optionsLabel);
                        showRight = true;
                        showLeft = true;
                        break;
                    case 0x04:
                        label = pickByIndex(GameData.scoresLabel);
                        showRight = true;
                        showLeft = true;
                        break;
                    case 0x05:
                        label = pickByIndex(GameData.creditsLabel);
                        showRight = true;
                        showLeft = true;
                        break;
                    case 0x06:
                        label = pickByIndex(GameData.quitLabel);
                        showLeft = true;
                        break;
                    default:
                        break;
                }
            } else {
                // Inside an entry, the footer sprite sits in the bottom-right corner.
                footerSprite.drawRegionAt(graphics, 0x00, 0x00, screenWidth - footerSprite.width, screenHeight - footerSprite.height, footerSprite.width, footerSprite.height, 0x00, false);

                switch (menuCursor) {
                    case 0x00:
                        if (selectedLevel > 0x01) {
                            showLeft = true;
                        }

                        // The label is the localised prefix plus the level number. Arrows show
                        // only where selectedLevel can still move within 1..min(unlockedLevel,
                        // levelCount).
                        label = pickByIndex(GameData.levelPrefix) + selectedLevel;

                        if (selectedLevel < unlockedLevel && selectedLevel < levelCount) {
                            showRight = true;
                        }
                        break;
                    case 0x03:
                        if (optionIndex == 0x00) {
                            label = pickByIndex(GameData.languageLabel);
                            showRight = true;
                            showLeft = false;
                        } else if (optionIndex == 0x01) {
                            // optionIndex 1 shows musicEnabled, 2 shows soundEnabled and 3 shows
                            // vibrationOn, matching the toggles in updateMainMenu.
                            label = pickByIndex(GameData.musicLabel) + (musicEnabled ? pickByIndex(GameData.onLabel) : pickByIndex(GameData.offLabel));
                            showRight = true;
                            showLeft = true;
                        } else if (optionIndex == 0x02) {
                            label = pickByIndex(GameData.soundLabel) + (soundEnabled ? pickByIndex(GameData.onLabel) : pickByIndex(GameData.offLabel));
                            showRight = true;
                            showLeft = true;
                        } else if (optionIndex == 0x03) {
                            label = pickByIndex(GameData.vibratorLabel) + (vibrationOn ? pickByIndex(GameData.onLabel) : pickByIndex(GameData.offLabel));
                            showRight = false;
                            showLeft = true;
                        }
                        break;
                    default:
                        break;
                }
            }

            // Black text is drawn first, then the colored copy 1 px left and up, which gives a
            // shadow.
            graphics.setFont(menuFont);
            graphics.setColor(0x00);
            graphics.drawString(label, centerX, textBaseline - 0x02, Graphics.TOP | Graphics.HCENTER);

            if (showLeft) {
                cursorSprite.drawRegionAt(graphics, 0x00, 0x00, menuX + panelEdge.width + 0x01, menuY + (menuPanel.height >> 0x01) - (cursorSprite.height >> 0x01) - 0x01, cursorSprite.width, cursorSprite.height, 0x02, false);
            }

            if (showRight) {
                cursorSprite.drawRegionAt(graphics, 0x00, 0x00, screenWidth - menuX - panelEdge.width - cursorSprite.width - 0x01, menuY + (menuPanel.height >> 0x01) - (cursorSprite.height >> 0x01) - 0x01, cursorSprite.width, cursorSprite.height, 0x00, false);
            }

            // A level below the highest unlocked one is shown in the darker color.
            if (inSubmenu && menuCursor == 0x00 && selectedLevel < unlockedLevel) {
                graphics.setColor(0xEFCE6D);
            } else {
                graphics.setColor(0xFFFE9D);
            }

            graphics.drawString(label, centerX - 0x01, textBaseline - 0x01 - 0x02, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Handles at most one key action per tick. It clears all keys on the way out, except when it
     * returns a new state.
     */
    byte updateMainMenu() {
        if (!inSubmenu) {
            // At the top level, left and right move over entries 0..6 and fire opens one. Story,
            // controls, scores and credits leave the menu, play and options stay as submenus, and
            // quit ends the app.
            if (rightHeld && menuCursor < 0x06) {
                menuDirty = true;
                ++menuCursor;
            } else if (leftHeld && menuCursor > 0x00) {
                menuDirty = true;
                --menuCursor;
            } else if (fireHeld) {
                menuDirty = true;
                optionIndex = 0x00;
                inSubmenu = true;
                fireHeld = false;

                switch (menuCursor) {
                    case 0x01:
                        return 0x09;
                    case 0x02:
                        return 0x0A;
                    case 0x04:
                        return 0x08;
                    case 0x05:
                        return 0x05;
                    case 0x06:
                        app.destroyApp(true);
                        break;
                    default:
                        break;
                }
            }
        } else if (softRightHeld) {
            menuDirty = true;
            inSubmenu = false;
            menuDrawn = false;
        } else if (menuCursor == 0x00) {
            if (leftHeld && selectedLevel > 0x01) {
                menuDirty = true;
                --selectedLevel;
            } else if (rightHeld && selectedLevel < levelCount && selectedLevel < unlockedLevel) {
                menuDirty = true;
                ++selectedLevel;
            } else if (fireHeld) {
                menuDirty = true;
                fireHeld = false;
                return 0x03;
            }
        } else if (menuCursor == 0x03) {
            if (rightHeld && optionIndex < 0x03) {
                menuDirty = true;
                ++optionIndex;
            } else if (leftHeld && optionIndex > 0x00) {
                menuDirty = true;
                --optionIndex;
            } else if (fireHeld) {
                menuDirty = true;

                // Language opens the language list (11). Since canExit is false here, fire in that
                // list comes back to the menu.
                if (optionIndex == 0x00) {
                    clearKeys();
                    return 0x0B;
                }

                if (optionIndex == 0x01) {
                    musicEnabled = !musicEnabled;

                    if (!musicEnabled) {
                        sound.stop(GameData.endingMusic[0x00]);
                    } else {
                        sound.play(GameData.endingMusic[0x00], -0x01);
                    }
                } else if (optionIndex == 0x02) {
                    soundEnabled = !soundEnabled;
                } else {
                    vibrationOn = !vibrationOn;
                }

                // Each toggle is saved at once, together with the selected level.
                GameData.saveGame(selectedLevel);
            } else if (softRightHeld) {
                menuDirty = true;
                inSubmenu = false;
                menuDrawn = false;
            }
        }

        clearKeys();
        return 0x00;
    }

    public void enterCredits() {
        bounceMinX = 0x14;
        bounceMinY = 0x14;
        bounceMaxX = screenWidth - 0x14;
        bounceMaxY = screenHeight - 0x14;
        // initCube sets start angles and selectTheme(0) resets them, but the random draws below
        // replace all three.
        initCube();

        this.nextMoveTime = System.currentTimeMillis() + 0x3E8L;
        selectTheme(0x00);
        // Each axis spins with chance one half; if none is chosen, one axis is forced on.
        this.spinX = (GameData.nextRandom() & 0x01) != 0;
        this.spinY = (GameData.nextRandom() & 0x01) != 0;
        this.spinZ = (GameData.nextRandom() & 0x01) != 0;
        angleA = GameData.nextRandom() % cosTable.length;
        angleB = GameData.nextRandom() % cosTable.length;
        angleC = GameData.nextRandom() % cosTable.length;

        if (!this.spinX && !this.spinY && !this.spinZ) {
            switch (GameData.nextRandom() % 0x03) {
                case 0x00:
                    this.spinX = true;
                    break;
                case 0x01:
                    this.spinY = true;
                    break;
                case 0x02:
                    this.spinZ = true;
                    break;
                default:
                    break;
            }
        }

        this.posX = centerX;
        this.posY = centerY;
        this.velocityX = 0x02;
        this.velocityY = 0x01;
        // The credits layout depends on the language, so it is built once the save is read.
        selectedLevel = unlockedLevel = GameData.loadGame();
        GameData.initCredits();

        if (musicEnabled) {
            sound.play(GameData.endingMusic[0x00], -0x01);
        }

        this.resetCredits();
    }

    /**
     * Draws lines in the bold medium system font as a block centred vertically on centerY and
     * horizontally on x: first a shadow pass at +1,+1, then the text. Three 16 px lines start 24
     * px above centerY.
     */
    public void drawCenteredLines(Graphics graphics, String[] lines, int x, int y, int color, int shadowColor) {
        graphics.setFont(Font.getFont(0x00, 0x01, 0x00));
        int lineHeight = graphics.getFont().getHeight();
        int totalHeight = lineHeight * lines.length;
        graphics.setColor(shadowColor);

        for (int line = 0x00; line < lines.length; ++line) {
            graphics.drawString(lines[line], x + 0x01, centerY - (totalHeight >> 0x01) + lineHeight * line + 0x01, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setColor(color);

        for (int line = 0x00; line < lines.length; ++line) {
            graphics.drawString(lines[line], x, centerY - (totalHeight >> 0x01) + lineHeight * line, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Starts page 0 at black with no hold, and creates fresh burst lists.
     */
    public void resetCredits() {
        creditsPage = 0x00;
        creditsHoldTime = 0x00L;
        allocDebris();
        creditsFade = 0x00;
    }

    /**
     * Runs the per-tick page cycle: fade in, hold, burst, then the next page.
     */
    public void updateCreditsText() {
        // The fade steps by 0x111111, so the text goes from black to white 0xFFFFFF in exactly 15
        // ticks.
        if (creditsFade != 0xFFFFFF) {
            creditsFade += 0x111111;
        } else {
            creditsFade = 0xFFFFFF;

            // The 3000 ms hold begins when the fade ends.
            if (creditsHoldTime == 0x00L) {
                creditsHoldTime = System.currentTimeMillis() + 0xBB8L;
            } else if (creditsHoldTime != -0x01L && creditsHoldTime < System.currentTimeMillis()) {
                creditsHoldTime = -0x01L;
                // The burst starts from one centred square a quarter of the view wide, which may
                // grow to half the view. A 176 px view gives size 44 at x 66 with maxWidth 88.
                // Coordinates are view-relative because drawDebris adds viewX and viewY.
                int size = viewWidth / 0x04;
                addDebris(centerX - (size / 0x02) - viewX, centerY - (size / 0x02) - viewY, size, size, viewWidth / 0x02);
            } else if (creditsHoldTime == -0x01L && updateDebris()) {
                creditsFade = 0x00;
                creditsHoldTime = 0x00L;
                creditsPage = (creditsPage + 0x01) % GameData.creditsTable.length;
            }
        }

    }

    public void freeCredits() {
        freeDebris();
        sound.stop(GameData.endingMusic[0x00]);
        GameData.creditsTable = null;
    }

    /**
     * Clears to black every frame, then draws the cube, the page text unless the burst is running,
     * and the burst.
     */
    public void drawCredits(Graphics graphics) {
        graphics.setColor(0x00);
        graphics.fillRect(0x00, 0x00, screenWidth, screenHeight);

        drawCube(graphics, this.posX, this.posY);

        if (creditsHoldTime != -0x01L) {
            this.drawCenteredLines(graphics, GameData.creditsTable[creditsPage], centerX, centerY, creditsFade, 0x00);
        }

        drawDebris(graphics);
    }

    public void exitCredits() {
        freeCube();
        this.freeCredits();
        inSubmenu = false;
        menuCursor = 0x00;
    }

    public byte updateCredits() {
        this.updateCreditsText();

        // A velocity flips when the next step would pass a bound, so the centre stays inside the
        // box drawn 20 px in from the edges.
        if (this.velocityX > 0x00 && this.posX + this.velocityX > bounceMaxX || this.velocityX < 0x00 && this.posX + this.velocityX < bounceMinX) {
            this.velocityX = -this.velocityX;
        }

        if (this.velocityY > 0x00 && this.posY + this.velocityY > bounceMaxY || this.velocityY < 0x00 && this.posY + this.velocityY < bounceMinY) {
            this.velocityY = -this.velocityY;
        }

        this.posX += this.velocityX;
        this.posY += this.velocityY;

        // Once a second the spinning axes are chosen again at random, with at least one kept.
        if (System.currentTimeMillis() > this.nextMoveTime) {
            this.nextMoveTime = System.currentTimeMillis() + 0x3E8L;
            this.spinX = (GameData.nextRandom() & 0x01) != 0;
            this.spinY = (GameData.nextRandom() & 0x01) != 0;
            this.spinZ = (GameData.nextRandom() & 0x01) != 0;

            if (!this.spinX && !this.spinY && !this.spinZ) {
                switch (GameData.nextRandom() % 0x03) {
                    case 0x00:
                        this.spinX = true;
                        break;
                    case 0x01:
                        this.spinY = true;
                        break;
                    case 0x02:
                        this.spinZ = true;
                        break;
                    default:
                        break;
                }
            }
        }

        // Each spinning axis advances one table step, 6 degrees, per tick.
        if (this.spinX) {
            angleA = (angleA + 0x01) % cosTable.length;
        }

        if (this.spinY) {
            angleB = (angleB + 0x01) % cosTable.length;
        }

        if (this.spinZ) {
            angleC = (angleC + 0x01) % cosTable.length;
        }

        // Fire or either soft key returns to the menu.
        if (!fireHeld && !softLeftHeld && !softRightHeld) {
            return 0x00;
        }

        fireHeld = false;
        softRightHeld = false;
        softLeftHeld = false;
        return 0x02;
    }

    public void startLevel() {
        score = 0;
        // Eight steps with only two advances, so the bar shows 2/7 when loading ends.
        startLoading(0x08);
        level = new Level();
        advanceLoading();
        // Levels are counted from 1 in the menu and from 0 in the data.
        int[] levelData = Level.loadLevel("levels.bin", selectedLevel - 0x01);
        advanceLoading();
        level.init(levelData, selectedLevel - 0x01);
        finishLoading();

        if (musicEnabled) {
            // The start tune plays with count 0, where the menu music passes -1.
            sound.play(GameData.levelStartMusic[0x00], 0x00);
        }

    }

    public void drawGameplay(Graphics graphics) {
        level.paint(graphics);
    }

    /**
     * Runs on every exit from gameplay, including a restart or quit from the pause menu.
     */
    public void exitGameplay() {
        if (Level.levelWon && !level.showingMenu) {
            // The next level starts with the lives left plus the extra lives of the score panel.
            extraLives = Level.player.extraLives + livesWon;
            // Beating the highest unlocked level moves both the selection and the save on by one,
            // capped at levelCount. Beating an older level only moves the selection.
            if (selectedLevel == unlockedLevel) {
                if (selectedLevel < levelCount) {
                    ++selectedLevel;
                }

                GameData.saveGame(selectedLevel);
                unlockedLevel = GameData.loadGame();
            } else if (selectedLevel < levelCount) {
                ++selectedLevel;
            }
        }

        clearSprites();
        level.unload();
        level = null;
    }

    /**
     * A true result from level.update ends this run of the level, and the outcome picks the next
     * state.
     */
    public byte updateGameplay() {
        if (level.update()) {
            resultSaved = false;

            if (level.showingMenu) {

                if (level.menuIndex == 0x02) {
                    Level.releaseSprites();
                    return 0x02;
                }

                // Pause-menu entries other than 2 (Quit) restart gameplay, which reloads the same
                // level.
                return 0x03;
            }

            if (Level.levelWon) {
                // A win on the last level goes to the credits (5), other wins to the win screen
                // (6), and losses to the loose screen (7).
                if (selectedLevel == levelCount) {
                    Level.releaseSprites();
                    return 0x05;
                }

                return 0x06;
            }


            return 0x07;
        }

        return 0x00;
    }

    /**
     * Adds this level's points and a time bonus to the run total, plays the finish or lose tune,
     * updates the top three and grants extra lives.
     */
    public static void awardScore(boolean won) {
        int previousScore = GameData.score;

        if (won && musicEnabled) {
            sound.play(GameData.levelFinishMusic[0x00], 0x00);
        } else if (musicEnabled) {

            sound.play(GameData.levelLooseMusic[0x00], 0x00);
        }

        scoreShown = true;
        livesWon = 0x00;
        timeBonus = 0x00;
        GameData.score += score;
        // The bonus is the whole seconds left and is never negative: 30500 ms gives 30. A loss, or
        // exactly 99 s left, gives no bonus.
        timeBonus = (int) (Level.timeRemaining / 0x3E8L);

        if (timeBonus < 0x00) {
            timeBonus = 0x00;
        }

        if (!won || timeBonus == 0x63) {
            timeBonus = 0x00;
        }

        GameData.score += timeBonus;

        if (won) {
            // One extra life for each full 100 points crossed during this award: 250 before and 430
            // after gives 4 - 2 = 2. It is added to extraLives at the end.
            livesWon = GameData.score / 0x64 - previousScore / 0x64;
        }


        // highScore, secondScore and thirdScore form a descending top three. A new entry pushes the
        // lower ones down one place, and the game is saved only when the list changes.
        if (GameData.score > GameData.highScore) {
            GameData.thirdScore = GameData.secondScore;
            GameData.secondScore = GameData.highScore;
            GameData.highScore = GameData.score;
            GameData.saveGame(selectedLevel);
        } else if (GameData.score > GameData.secondScore) {
            GameData.thirdScore = GameData.secondScore;
            GameData.secondScore = GameData.score;
            GameData.saveGame(selectedLevel);
        } else if (GameData.score > GameData.thirdScore) {
            GameData.thirdScore = GameData.score;
            GameData.saveGame(selectedLevel);
        }

        // Added last, so a loss adds nothing because livesWon stays 0.
        extraLives += livesWon;
    }

    /**
     * The shadow uses the bitwise complement of the current color, so white text gets a black
     * shadow 1 px right and down.
     */
    public static void drawShadowedText(Graphics graphics, String text, int x, int y, int anchor) {
        int color = graphics.getColor();
        graphics.setColor(~color);
        graphics.drawString(text, x + 0x01, y + 0x01, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * scorePanel is drawn as a top cap and, with transform 1, a bottom cap around a filled body.
     * Labels start at centerX - 60 and values are right-aligned at centerX + 60.
     */
    public static void drawScorePanel(Graphics graphics) {
        graphics.setFont(Font.getFont(0x00, 0x00, 0x08));
        int lineHeight = graphics.getFont().getHeight() - 0x01;
        int bodyHeight;
        // A sixth row is shown only when extra lives were won. On screens over 168 px the panel
        // stays clear of the 40 px bottom strip, and top never goes above 0.
        bodyHeight = (livesWon != 0x00 ? lineHeight * 0x06 : lineHeight * 0x05);
        int top;
        // With a 208 px screen, a 10 px cap and 14 px rows: the body is 70 and top = (208 - 40 -
        // 90) / 2 = 39.
        if (screenHeight > 0xA8) {
            top = (screenHeight - 0x28 - ((scorePanel.height << 0x01) + bodyHeight)) / 0x02;
        } else {
            top = (screenHeight - ((scorePanel.height << 0x01) + bodyHeight)) / 0x02;
        }

        if (top < 0x00) {
            top = 0x00;
        }

        int bodyTop = top + scorePanel.height;
        scorePanel.drawRegionAt(graphics, 0x00, 0x00, centerX - (scorePanel.width >> 0x01), top, scorePanel.width, scorePanel.height, 0x00, true);
        scorePanel.drawRegionAt(graphics, 0x00, 0x00, centerX - (scorePanel.width >> 0x01), bodyTop + bodyHeight, scorePanel.width, scorePanel.height, 0x01, true);
        graphics.setColor(0xCC66FF);
        graphics.fillRect(centerX - (scorePanel.width >> 0x01), bodyTop, scorePanel.width, bodyHeight);
        graphics.setColor(0xFFFFFFFF);
        drawShadowedText(graphics, pickByIndex(GameData.currencySymbol), centerX - 0x3C, bodyTop, Graphics.TOP | Graphics.LEFT);
        drawShadowedText(graphics, pickByIndex(GameData.timeBonusLabel), centerX - 0x3C, bodyTop + lineHeight, Graphics.TOP | Graphics.LEFT);
        drawShadowedText(graphics, pickByIndex(GameData.scoreLabel), centerX - 0x3C, bodyTop + (lineHeight << 0x01), Graphics.TOP | Graphics.LEFT);
        drawShadowedText(graphics, pickByIndex(GameData.totalLabel), centerX - 0x3C, bodyTop + lineHeight * 0x03, Graphics.TOP | Graphics.LEFT);
        drawShadowedText(graphics, pickByIndex(GameData.highscoreLabel), centerX - 0x3C, bodyTop + (lineHeight << 0x02), Graphics.TOP | Graphics.LEFT);

        // More than one extra life uses the plural label.
        if (livesWon > 0x01) {
            drawShadowedText(graphics, pickByIndex(GameData.extraLifeItemLabel), centerX - 0x3C, bodyTop + lineHeight * 0x05, Graphics.TOP | Graphics.LEFT);
        } else if (livesWon == 0x01) {
            drawShadowedText(graphics, pickByIndex(GameData.extraLifeLabel), centerX - 0x3C, bodyTop + lineHeight * 0x05, Graphics.TOP | Graphics.LEFT);
        }

        drawShadowedText(graphics, "" + score, centerX + 0x3C, bodyTop, Graphics.TOP | Graphics.RIGHT);
        drawShadowedText(graphics, "" + timeBonus, centerX + 0x3C, bodyTop + lineHeight, Graphics.TOP | Graphics.RIGHT);
        // Row three shows the level points plus the bonus, and row four the run total.
        drawShadowedText(graphics, "" + (score + timeBonus), centerX + 0x3C, bodyTop + (lineHeight << 0x01), Graphics.TOP | Graphics.RIGHT);
        drawShadowedText(graphics, "" + GameData.score, centerX + 0x3C, bodyTop + lineHeight * 0x03, Graphics.TOP | Graphics.RIGHT);
        drawShadowedText(graphics, "" + GameData.highScore, centerX + 0x3C, bodyTop + (lineHeight << 0x02), Graphics.TOP | Graphics.RIGHT);

        if (livesWon != 0x00) {
            drawShadowedText(graphics, "" + livesWon, centerX + 0x3C, bodyTop + lineHeight * 0x05, Graphics.TOP | Graphics.RIGHT);
        }

    }

    /**
     * Reloads the save, so the table shows the stored top three.
     */
    public static void enterScores() {
        scrollShown = false;
        GameData.loadGame();
    }

    public static void exitScores() {
        inSubmenu = false;
        menuCursor = 0x00;
    }

    /**
     * Fire or either soft key goes back to the menu.
     */
    public static byte updateScores() {
        if (fireHeld || softRightHeld || softLeftHeld) {
            fireHeld = false;
            softRightHeld = false;
            softLeftHeld = false;
            return 0x02;
        }

        return 0x00;
    }

    /**
     * Three rows, each with the label on the left and the score on the right in the purple body;
     * the backdrop and footer are redrawn every frame.
     */
    public static void drawScores(Graphics graphics) {
        graphics.setFont(Font.getFont(0x00, 0x00, 0x08));
        scrollShown = true;
        int lineHeight = graphics.getFont().getHeight();
        int bodyHeight = lineHeight * 0x03;
        int top = (screenHeight - ((scorePanel.height << 0x01) + bodyHeight)) / 0x02;

        if (top < 0x00) {
            top = 0x00;
        }

        int bodyTop = top + scorePanel.height;
        drawBackground(graphics);
        scorePanel.drawRegionAt(graphics, 0x00, 0x00, centerX - (scorePanel.width >> 0x01), top, scorePanel.width, scorePanel.height, 0x00, true);
        scorePanel.drawRegionAt(graphics, 0x00, 0x00, centerX - (scorePanel.width >> 0x01), bodyTop + bodyHeight, scorePanel.width, scorePanel.height, 0x01, true);
        graphics.setColor(0xCC66FF);
        graphics.fillRect(centerX - (scorePanel.width >> 0x01), bodyTop, scorePanel.width, bodyHeight);
        graphics.setColor(0xFFFFFFFF);
        drawShadowedText(graphics, pickByIndex(GameData.firstPlace), centerX - 0x3C, bodyTop, Graphics.TOP | Graphics.LEFT);
        drawShadowedText(graphics, pickByIndex(GameData.secondPlace), centerX - 0x3C, bodyTop + lineHeight, Graphics.TOP | Graphics.LEFT);
        drawShadowedText(graphics, pickByIndex(GameData.thirdPlace), centerX - 0x3C, bodyTop + (lineHeight << 0x01), Graphics.TOP | Graphics.LEFT);
        drawShadowedText(graphics, "" + GameData.highScore, centerX + 0x3C, bodyTop, Graphics.TOP | Graphics.RIGHT);
        drawShadowedText(graphics, "" + GameData.secondScore, centerX + 0x3C, bodyTop + lineHeight, Graphics.TOP | Graphics.RIGHT);
        drawShadowedText(graphics, "" + GameData.thirdScore, centerX + 0x3C, bodyTop + (lineHeight << 0x01), Graphics.TOP | Graphics.RIGHT);
        footerSprite.drawRegionAt(graphics, 0x00, 0x00, screenWidth - footerSprite.width, screenHeight - footerSprite.height, footerSprite.width, footerSprite.height, 0x00, false);
    }

    /**
     * Wraps the localised story to the panel width minus 4 in the small font, then fills the first
     * five-line window, padding with empty strings.
     */
    public static void enterStory() {
        wrappedLines = wrapText(pickByIndex(GameData.storyText), scorePanel.width - 0x04, Font.getFont(0x00, 0x00, 0x08));
        visibleLines = new String[0x05];

        for (int line = 0x00; line < 0x05; ++line) {
            if (line < wrappedLines.size()) {
                visibleLines[line] = (String) wrappedLines.elementAt(line);
            } else {
                visibleLines[line] = "";
            }
        }

        scrollOffset = 0x00;
        GameData.loadGame();
    }

    public static void exitStory() {
        inSubmenu = false;
        menuCursor = 0x00;
        wrappedLines = null;
        visibleLines = null;
    }

    public static byte updateStory() {
        // Each press scrolls one line and is consumed. The window never starts past size - 5, so a
        // story of five lines or fewer does not scroll.
        if ((downHeld || downAltHeld) && scrollOffset < wrappedLines.size() - 0x05) {
            ++scrollOffset;
            downAltHeld = false;
            downHeld = false;
        }

        if ((upHeld || upAltHeld) && scrollOffset > 0x00) {
            --scrollOffset;
            upAltHeld = false;
            upHeld = false;
        }

        // The window is rebuilt from scrollOffset on every tick.
        for (int line = scrollOffset; line < scrollOffset + 0x05; ++line) {
            if (line < wrappedLines.size()) {
                visibleLines[line - scrollOffset] = (String) wrappedLines.elementAt(line);
            } else {
                visibleLines[line - scrollOffset] = "";
            }
        }

        if (fireHeld || softRightHeld || softLeftHeld) {
            fireHeld = false;
            softRightHeld = false;
            softLeftHeld = false;
            return 0x02;
        } else {
            return 0x00;
        }
    }

    public static void drawStory(Graphics graphics) {
        graphics.setFont(Font.getFont(0x00, 0x00, 0x08));
        int lineHeight = graphics.getFont().getHeight() - 0x01;
        int bodyHeight = lineHeight * 0x05;
        int top = (screenHeight - ((scorePanel.height << 0x01) + bodyHeight)) / 0x02;

        if (top < 0x00) {
            top = 0x00;
        }

        int bodyTop = top + scorePanel.height;
        drawBackground(graphics);
        scorePanel.drawRegionAt(graphics, 0x00, 0x00, centerX - (scorePanel.width >> 0x01), top, scorePanel.width, scorePanel.height, 0x00, true);
        scorePanel.drawRegionAt(graphics, 0x00, 0x00, centerX - (scorePanel.width >> 0x01), bodyTop + bodyHeight, scorePanel.width, scorePanel.height, 0x01, true);
        graphics.setColor(0xCC66FF);
        graphics.fillRect(centerX - (scorePanel.width >> 0x01), bodyTop, scorePanel.width, bodyHeight);
        graphics.setColor(0xFFFFFFFF);

        for (int line = 0x00; line < 0x05; ++line) {
            drawShadowedText(graphics, visibleLines[line], centerX, bodyTop + lineHeight * line, Graphics.TOP | Graphics.HCENTER);
        }

        footerSprite.drawRegionAt(graphics, 0x00, 0x00, screenWidth - footerSprite.width, screenHeight - footerSprite.height, footerSprite.width, footerSprite.height, 0x00, false);
    }

    // Splits text into lines that fit the given width, breaking over-long words
    public static Vector wrapText(String text, int width, Font font) {
        Vector lines = new Vector();
        String line = "";
        String word = "";
        int lineWidth = 0x00;
        int spaceWidth = font.stringWidth(" ");
        // A width of 0 means the screen width.
        int maxWidth = width != 0x00 ? width : screenWidth;
        boolean atLineStart = true;

        for (int pos = 0x00; pos < text.length(); ++pos) {
            char ch = text.charAt(pos);

            // Leading spaces are skipped; pos ends on the first non-space or on the last
            // character.
            while (ch == 0x20 && pos < text.length() - 0x01) {
                ++pos;
                ch = text.charAt(pos);
            }

            // Spaces at the end of the text add nothing.
            if (ch == 0x20) {
                break;
            }

            // Collects one word and leaves pos on the space after it, or at the end of the text.
            while (ch != 0x20) {
                word += ch;
                ++pos;

                if (pos >= text.length()) {
                    break;
                }

                ch = text.charAt(pos);
            }

            int wordWidth = font.stringWidth(word);

            // The fit test adds one space width to the word. With maxWidth 100, space 4, a line at
            // 70 and a 28 px word, 28 + 4 + 70 = 102, so the line is closed and pos moves back to
            // just before the word, which the loop then reads again for a fresh line.
            if (wordWidth + spaceWidth + lineWidth > maxWidth && lineWidth != 0x00) {
                lines.addElement(line);
                line = "";
                lineWidth = 0x00;
                atLineStart = true;
                pos -= word.length() + 0x01;
                word = "";
            } else if (wordWidth + spaceWidth > maxWidth && lineWidth == 0x00) {
                int taken = 0x00;

                while (taken < word.length() && lineWidth < maxWidth) {
                    int charWidth = font.stringWidth("" + word.charAt(taken));

                    if (lineWidth + charWidth > maxWidth) {
                        break;
                    }

                    line += word.charAt(taken);
                    lineWidth = font.stringWidth(line);
                    ++taken;
                }

                pos -= word.length() - taken + 0x01;
                lines.addElement(line);
                line = "";
                word = "";
                text.charAt(pos);
                lineWidth = 0x00;
                atLineStart = true;
            } else {
                if (!atLineStart) {
                    line += " ";
                    lineWidth += spaceWidth;
                }

                if (atLineStart) {
                    atLineStart = false;
                }

                line += word;
                lineWidth += wordWidth;
                word = "";
            }
        }

        // Adds any word and line still pending when the text runs out.
        if (!word.toString().equals("")) {
            line += word;
        }

        if (!line.toString().equals("")) {
            lines.addElement(line);
        }

        return lines;
    }

    public static void enterControls() {
        scrollShown = false;
        GameData.loadGame();
    }

    public static void exitControls() {
        inSubmenu = false;
        menuCursor = 0x00;
    }

    public static byte updateControls() {
        if (fireHeld || softRightHeld || softLeftHeld) {
            fireHeld = false;
            softRightHeld = false;
            softLeftHeld = false;
            return 0x02;
        }

        return 0x00;
    }

    /**
     * Five label rows start 4 px above the body. The row height comes from the font set on
     * graphics before this call, because the small font is set only afterwards.
     */
    public static void drawControls(Graphics graphics) {
        scrollShown = true;
        int lineHeight = graphics.getFont().getHeight() - 0x01;
        int bodyHeight = lineHeight * 0x05;
        int top = (screenHeight - ((scorePanel.height << 0x01) + bodyHeight)) / 0x02;

        if (top < 0x00) {
            top = 0x00;
        }

        int bodyTop = top + scorePanel.height;
        drawBackground(graphics);
        scorePanel.drawRegionAt(graphics, 0x00, 0x00, centerX - (scorePanel.width >> 0x01), top, scorePanel.width, scorePanel.height, 0x00, true);
        scorePanel.drawRegionAt(graphics, 0x00, 0x00, centerX - (scorePanel.width >> 0x01), bodyTop + bodyHeight, scorePanel.width, scorePanel.height, 0x01, true);
        graphics.setColor(0xCC66FF);
        graphics.fillRect(centerX - (scorePanel.width >> 0x01), bodyTop, scorePanel.width, bodyHeight);
        graphics.setFont(Font.getFont(0x00, 0x00, 0x00));
        graphics.setColor(0xFFFFFFFF);
        graphics.setFont(Font.getFont(0x00, 0x00, 0x08));

        drawShadowedText(graphics, pickByIndex(GameData.leftControlLabel), centerX - 0x3C, bodyTop - 0x02 - 0x02, Graphics.TOP | Graphics.LEFT);
        drawShadowedText(graphics, pickByIndex(GameData.rightControlLabel), centerX - 0x3C, bodyTop - 0x02 - 0x02 + lineHeight, Graphics.TOP | Graphics.LEFT);
        drawShadowedText(graphics, pickByIndex(GameData.upControlLabel), centerX - 0x3C, bodyTop - 0x02 - 0x02 + 0x02 * lineHeight, Graphics.TOP | Graphics.LEFT);
        drawShadowedText(graphics, pickByIndex(GameData.downControlLabel), centerX - 0x3C, bodyTop - 0x02 - 0x02 + 0x03 * lineHeight, Graphics.TOP | Graphics.LEFT);
        drawShadowedText(graphics, pickByIndex(GameData.fireControlLabel), centerX - 0x3C, bodyTop - 0x02 - 0x02 + 0x04 * lineHeight, Graphics.TOP | Graphics.LEFT);
        footerSprite.drawRegionAt(graphics, 0x00, 0x00, screenWidth - footerSprite.width, screenHeight - footerSprite.height, footerSprite.width, footerSprite.height, 0x00, false);
    }

    public static void enterWinScreen() {
        // The wave letters are laid out from the localised win text before the sprites load.
        setWaveText(pickByIndex(GameData.winText));
        spriteLoaded[0x24] = true;
        loadSprites();
        cursorSprite = sprites[0x24];
        // dimCursorSprite is a grey-tinted copy of the cursor, used to mark the option that is not
        // selected.
        dimCursorSprite = new SpriteImage(cursorSprite.width, cursorSprite.height);
        dimCursorSprite.drawFrom(cursorSprite, 0x00, 0x00);
        winSprite = loadSprite("win_screen.bin");
        letterSprite = loadSprite("letters.bin");

        revealWidth = 0x00;
        panelState = 0x00;

        // The tint is applied after the copy, so only the dim copy changes.
        dimCursorSprite.tint(0xFF777777);
        resumeSelected = true;

        if (musicEnabled) {
            sound.play(GameData.winMusic[0x00], -0x01);
        }

    }

    /**
     * resultSaved becomes true when the player continues; the level sprites are released either
     * way.
     */
    public static void exitWinScreen() {
        sound.stop(GameData.winMusic[0x00]);
        clearWave();
        clearSprites();
        winSprite = null;
        cursorSprite = null;
        dimCursorSprite = null;
        letterSprite = null;

        if (resumeSelected) {
            resultSaved = true;
        }

        Level.releaseSprites();
    }

    public static void drawWinScreen(Graphics graphics) {
        graphics.setColor(0x00);
        graphics.fillRect(0x00, 0x00, screenWidth, screenHeight);

        // The picture is drawn with width revealWidth, so it is revealed and hidden from the left.
        winSprite.drawRegionAt(graphics, 0x00, 0x00, centerX - winSprite.width / 0x02, centerY - winSprite.height / 0x02 - 0x05, revealWidth, winSprite.height, 0x00, false);

        if (panelState == 0x01) {
            graphics.setFont(Font.getFont(0x00, 0x00, 0x00));
            graphics.setColor(0xFFFFFFFF);

            // The wave title sits 59 px above the centre with amplitude 2.
            drawWaveText(graphics, centerX, centerY - 0x3B, 0x02);
            int textOffset = (winSprite.height >> 0x01) + 0x02;
            int gap = 0x03;
            graphics.setFont(Font.getFont(0x00, 0x00, 0x08));
            graphics.setColor(resumeSelected ? 0xFFFFFFFF : 0xFF666666);
            graphics.drawString(pickByIndex(GameData.nextLevelLabel), centerX, centerY + textOffset, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(!resumeSelected ? 0xFFFFFFFF : 0xFF666666);
            graphics.drawString(pickByIndex(GameData.menuLabel), centerX,
                    centerY + textOffset + gap + graphics.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            // Markers sit 50 px left of centre, centred vertically on their rows, and the bright
            // one marks the current choice.
            int iconOffset = textOffset + (graphics.getFont().getHeight() >> 0x01) - (dimCursorSprite.height >> 0x01);

            if (resumeSelected) {
                cursorSprite.drawRegionAt(graphics, 0x00, 0x00, centerX - 0x32, centerY + iconOffset, dimCursorSprite.width, dimCursorSprite.height, 0x00, true);
                dimCursorSprite.drawRegionAt(graphics, 0x00, 0x00, centerX - 0x32, centerY + iconOffset + gap + graphics.getFont().getHeight(), dimCursorSprite.width, dimCursorSprite.height, 0x00, true);
            } else {
                dimCursorSprite.drawRegionAt(graphics, 0x00, 0x00, centerX - 0x32, centerY + iconOffset, dimCursorSprite.width, dimCursorSprite.height, 0x00, true);
                cursorSprite.drawRegionAt(graphics, 0x00, 0x00, centerX - 0x32, centerY + iconOffset + gap + graphics.getFont().getHeight(), dimCursorSprite.width, dimCursorSprite.height, 0x00, true);
            }
        }
    }

    public static byte updateWinScreen() {
        if (panelState == 0x00) {
            // The picture is revealed 4 px per tick and ends exactly at full width: a 120 px
            // picture takes 30 ticks, about 1.2 s at 40 ms each.
            if (revealWidth + 0x04 < winSprite.width) {
                revealWidth += 0x04;
            } else {
                revealWidth = winSprite.width;
                panelState = 0x01;
            }
        } else if (panelState == 0x03) {
            // The picture hides 4 px per tick. Once the next step would reach 0, the screen
            // flashes black and leaves: continuing goes to gameplay (3), and the menu choice opens
            // the level picker on entry 0.
            if (revealWidth - 0x04 <= 0x00) {
                flash(0x00);

                if (!resumeSelected) {
                    menuCursor = 0x00;
                    inSubmenu = true;
                    return 0x02;
                } else {
                    return 0x03;
                }
            }

            revealWidth -= 0x04;
        } else {
            // While the choices show, the wave moves, up or down picks a choice, and fire or the
            // left soft key confirms it.
            advanceWave();

            if (upHeld || upAltHeld) {
                resumeSelected = true;
            } else if (downHeld || downAltHeld) {
                resumeSelected = false;
            } else if (fireHeld || softLeftHeld) {
                fireHeld = false;
                panelState = 0x03;
            }
        }

        return 0x00;
    }

    /**
     * Same layout as the win screen, but the lose text falls from above instead of waving.
     */
    public static void enterLooseScreen() {
        // The text's rest line is 57 px above the centre.
        fallFloor = centerY - 0x39;
        resetFall();
        spriteLoaded[0x24] = true;
        loadSprites();
        looseSprite = loadSprite("loose_screen.bin");
        cursorSprite = sprites[0x24];
        dimCursorSprite = new SpriteImage(cursorSprite.width, cursorSprite.height);
        dimCursorSprite.drawFrom(cursorSprite, 0x00, 0x00);
        revealWidth = 0x00;
        panelState = 0x00;
        dimCursorSprite.tint(0xFF777777);
        resumeSelected = true;

        if (musicEnabled) {
            sound.play(GameData.gameOverMusic[0x00], -0x01);
        }

        letterSprite = loadSprite("letters.bin");
    }

    public static void exitLooseScreen() {
        sound.stop(GameData.gameOverMusic[0x00]);
        clearSprites();
        looseSprite = null;
        cursorSprite = null;
        dimCursorSprite = null;
        letterSprite = null;

        // A restart keeps the level's sprites; going to the menu releases them.
        if (!resumeSelected) {
            Level.releaseSprites();
        }
    }

    public static void drawLooseScreen(Graphics graphics) {
        graphics.setColor(0x00);
        graphics.fillRect(0x00, 0x00, screenWidth, screenHeight);

        looseSprite.drawRegionAt(graphics, 0x00, 0x00, centerX - looseSprite.width / 0x02, centerY - looseSprite.height / 0x02 - 0x05, revealWidth, looseSprite.height, 0x00, false);

        if (panelState == 0x01) {

            // The lose text is drawn 2 px above the current fall height.
            drawLetters(graphics, pickByIndex(GameData.loseText), centerX, looseY - 0x02);
            int textOffset = (looseSprite.height >> 0x01) + 0x02;
            int gap = 0x03;
            graphics.setFont(Font.getFont(0x00, 0x00, 0x08));
            graphics.setColor(resumeSelected ? 0xFFFFFFFF : 0xFF666666);
            graphics.drawString(pickByIndex(GameData.restartLabel), centerX, centerY + textOffset, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(!resumeSelected ? 0xFFFFFFFF : 0xFF666666);
            graphics.drawString(pickByIndex(GameData.menuLabel), centerX,
                    centerY + textOffset + gap + graphics.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
            int iconOffset = textOffset + (graphics.getFont().getHeight() >> 0x01) - (dimCursorSprite.height >> 0x01);

            if (resumeSelected) {
                cursorSprite.drawRegionAt(graphics, 0x00, 0x00, centerX - 0x32, centerY + iconOffset, dimCursorSprite.width, dimCursorSprite.height, 0x00, true);
                dimCursorSprite.drawRegionAt(graphics, 0x00, 0x00, centerX - 0x32, centerY + iconOffset + gap + graphics.getFont().getHeight(), dimCursorSprite.width, dimCursorSprite.height, 0x00, true);
            } else {
                dimCursorSprite.drawRegionAt(graphics, 0x00, 0x00, centerX - 0x32, centerY + iconOffset, dimCursorSprite.width, dimCursorSprite.height, 0x00, true);
                cursorSprite.drawRegionAt(graphics, 0x00, 0x00, centerX - 0x32, centerY + iconOffset + gap + graphics.getFont().getHeight(), dimCursorSprite.width, dimCursorSprite.height, 0x00, true);
            }
        }
    }

    public static byte updateLooseScreen() {
        if (panelState == 0x00) {
            if (revealWidth + 0x04 < looseSprite.width) {
                revealWidth += 0x04;
            } else {
                revealWidth = looseSprite.width;
                panelState = 0x01;
            }
        } else if (panelState == 0x03) {
            if (revealWidth - 0x04 <= 0x00) {
                flash(0x00);

                // Restart resets the scores and extraLives to the values a new run starts with.
                if (resumeSelected) {
                    extraLives = 0x02;
                    GameData.score = 0x00;
                    score = 0x00;
                    return 0x03;
                } else {
                    menuCursor = 0x00;
                    inSubmenu = true;
                    return 0x02;
                }
            }

            revealWidth -= 0x04;
        } else {
            stepFall();

            if (upHeld || upAltHeld) {
                resumeSelected = true;
            } else if (downHeld || downAltHeld) {
                resumeSelected = false;
            } else if (fireHeld || softLeftHeld) {
                fireHeld = false;
                panelState = 0x03;
            }
        }

        return 0x00;
    }

    /**
     * Reads /name as a big-endian int byte count followed by that many bytes, and builds a
     * SpriteImage from them. Any exception, including a missing resource, returns null without
     * setting failed.
     */
    public static SpriteImage loadSprite(String name) {
        InputStream input = null;

        try {
            input = activeCanvas.getClass().getResourceAsStream("/" + name);
            DataInputStream stream = new DataInputStream(input);
            byte[] data = new byte[stream.readInt()];
            int offset = 0x00;
            int read;

            // read may deliver fewer bytes than asked, so the loop repeats until the buffer is
            // full or no more bytes arrive.
            do {
                read = stream.read(data, offset, data.length - offset);
                offset += read;
            } while (read > 0x00 && offset < data.length);

            return new SpriteImage(data, true);
        } catch (Exception e) {
        } finally {
            try { input.close(); } catch (Exception e) { }
        }

        return null;
    }

    /**
     * Same framing as loadSprite, decoded by Image.createImage instead.
     */
    public static Image loadImage(String name) {
        InputStream input = null;

        try {
            input = activeCanvas.getClass().getResourceAsStream("/" + name);
            DataInputStream stream = new DataInputStream(input);
            byte[] data = new byte[stream.readInt()];
            int offset = 0x00;
            int read;

            do {
                read = stream.read(data, offset, data.length - offset);
                offset += read;
            } while (read > 0x00 && offset < data.length);

            return Image.createImage(data, 0x00, data.length);
        } catch (Exception e) {
        } finally {
            try { input.close(); } catch (Exception e) { }
        }

        return null;
    }

    /**
     * Loads /name.png. Unlike loadSprite, a failure sets failed, which brings up the error screen,
     * and null is returned.
     */
    public static SpriteImage loadPngSprite(String name, boolean allocate) {
        SpriteImage sprite = null;

        try {
            sprite = new SpriteImage(Image.createImage("/" + name + ".png"), allocate);
        } catch (Exception e) {
            lastError = e.toString();
            failed = true;
        }

        return sprite;
    }

    /**
     * Drops every slot and flag, so the next loadSprites loads only what the new screen flags.
     * Static fields that still refer to a sprite keep it in memory.
     */
    public static void clearSprites() {
        for (int index = 0x00; index < GameData.imageNames.length; ++index) {
            if (sprites[index] != null) {
                sprites[index] = null;
            }

            spriteLoaded[index] = false;
        }

    }

    /**
     * Loads each flagged slot that is still empty from /name.png and keeps slots already filled.
     * One failure marks the game failed but does not stop the other loads.
     */
    public static void loadSprites() {
        int count = GameData.imageNames.length;

        for (int index = 0x00; index < count; ++index) {
            if (sprites[index] == null && spriteLoaded[index]) {
                try {
                    sprites[index] = new SpriteImage(Image.createImage("/" + GameData.imageNames[index] + ".png"), true);
                } catch (Exception e) {
                    lastError = e.toString();
                    failed = true;
                }
            }
        }

    }

    /**
     * With n steps, the bar fills after n - 1 advances.
     */
    public static void startLoading(int steps) {
        loading = true;
        progressValue = 0x00;
        progressMax = steps - 0x01;
    }

    /**
     * Repaints at once from the calling thread. On the game thread this shows the bar between
     * loading steps inside a single update.
     */
    public static void advanceLoading() {
        if (progressValue < progressMax) {
            ++progressValue;
        }

        activeCanvas.repaint();
        activeCanvas.serviceRepaints();
    }

    public static void finishLoading() {
        progressValue = 0x7F;
        loading = false;
    }

    /**
     * Each letter starts one step further along GameData.waveOffsets than the letter before it,
     * wrapping at the table's length, so neighbouring letters sit at different points of the
     * table.
     */
    public static void setWaveText(String text) {
        waveText = text;
        waveOffset = new int[text.length()];
        waveChars = new char[text.length()];

        for (int index = 0x00; index < waveChars.length; ++index) {
            waveOffset[index] = index % GameData.waveOffsets.length;
            waveChars[index] = text.charAt(index);
        }

    }

    public static void clearWave() {
        waveOffset = null;
        waveChars = null;
    }

    /**
     * Moves every letter one step along the table on each call.
     */
    public static void advanceWave() {
        for (int index = 0x00; index < waveChars.length; ++index) {
            waveOffset[index] = (waveOffset[index] + 0x01) % GameData.waveOffsets.length;
        }

    }

    // Draws the wave text with the letter sheet: A-N on the top row, O-Z on the bottom row
    public static void drawWaveText(Graphics graphics, int x, int y, int amplitude) {
        // Letters are 15 px apart and centred on x: ten letters start 75 px left of x.
        int step = 0x0F;
        int drawX = x - (waveChars.length * 0x0F >> 0x01);

        for (int index = 0x00; index < waveChars.length; ++index) {
            int sourceY = 0x00;
            int sourceX = -0x01;

            if (waveChars[index] >= 0x41 && waveChars[index] <= 0x4E) {
                sourceX = step * (waveChars[index] - 0x41);
            } else {
                sourceY = letterSprite.height / 0x02;

                if (waveChars[index] >= 0x4F && waveChars[index] <= 0x5A) {
                    sourceX = step * (waveChars[index] - 0x4F);
                }

                // '!' uses column 13 and 0xC9 ('É') column 12 of the bottom row. Any other
                // character draws nothing but still takes up its 15 px.
                if (waveChars[index] == 0x21) {
                    sourceX = step * 0x0D;
                } else if (waveChars[index] == 0xC9) {
                    sourceX = step * 0x0C;
                }
            }

            if (sourceX != -0x01) {
                // The vertical offset is the table value times amplitude, shifted down 16 bits.
                letterSprite.drawRegionAt(graphics, sourceX, sourceY, drawX, y + (GameData.waveOffsets[waveOffset[index]] * amplitude >> 0x10), step, letterSprite.height / 0x02, 0x00, true);
            }

            drawX += step;
        }

    }

    /**
     * Like drawWaveText without the wave. Glyphs 15 px wide are placed 14 px apart, so neighbours
     * overlap by 1 px, and the row is centred using 14 px per character.
     */
    public static void drawLetters(Graphics graphics, String text, int x, int y) {
        int step = 0x0F;
        int drawX = x - (text.length() * (0x0F - 0x01) >> 0x01);

        for (int index = 0x00; index < text.length(); ++index) {
            char ch = text.charAt(index);
            int sourceY = 0x00;
            int sourceX = -0x01;

            if (ch >= 0x41 && ch <= 0x4E) {
                sourceX = step * (ch - 0x41);
            } else {
                sourceY = letterSprite.height / 0x02;

                if (ch >= 0x4F && ch <= 0x5A) {
                    sourceX = step * (ch - 0x4F);
                }

                if (ch == 0x21) {
                    sourceX = step * 0x0D;
                } else if (ch == 0xC9) {
                    sourceX = step * 0x0C;
                }
            }

            if (sourceX != -0x01) {
                letterSprite.drawRegionAt(graphics, sourceX, sourceY, drawX, y, step, letterSprite.height / 0x02, 0x00, true);
            }

            drawX += step - 0x01;
        }

    }

    /**
     * Starts the text at rest, 20 px above the top.
     */
    public static void resetFall() {
        fallTicks = 0x00;
        fallVelocity = 0x00;
        looseY = -0x14;
        fallPos = looseY << 0x10;
    }

    // Fixed-point fall with gravity 9.81 and a damped bounce at the floor
    public static void stepFall() {
        fallTicks += 0x09;
        // The distance is (g*T/2 + v)*T added to the arc's start, with T = fallTicks/10, g =
        // 981/100, and all values in 16.16. First tick from rest at -20:
        // ((9<<16)/10*981/100/2)*9/10 = 260375, plus -1310720, shifts down to -17.
        looseY = ((fallTicks << 0x10) / 0x0A * 0x3D5 / 0x64 / 0x02 + fallVelocity) * fallTicks / 0x0A + fallPos >> 0x10;

        // At the floor the arc restarts with the speed reached one step earlier, g*(T - 0.9) + v,
        // reversed and cut to nine tenths, so the bounces shrink.
        if (looseY >= fallFloor) {
            looseY = fallFloor;
            fallVelocity = -((fallTicks - 0x09 << 0x10) / 0x0A * 0x3D5 / 0x64 + fallVelocity) * 0x09 / 0x0A;
            fallPos = looseY << 0x10;
            fallTicks = 0x00;
        }

    }

    public static void initCube() {
        angleA = 0x14;
        angleB = 0x1B;
        angleC = 0x25;
        cubeScale = 0x16;
        polyX = new int[0x04];
        polyY = new int[0x04];
        rotatedX = new int[0x04];
        rotatedY = new int[0x04];
        rotatedZ = new int[0x04];
    }

    /**
     * Picks a base color and start angles. A negative id selects the last theme and larger ids
     * wrap, so 7 gives theme 2.
     */
    public static void selectTheme(int themeId) {
        if (themeId < 0) {
            themeIndex = themeColors.length - 1;
        } else {
            themeIndex = themeId % themeColors.length;
        }

        switch (themeIndex) {
            case 0:
                angleA = 0x14;
                angleB = 0x1B;
                angleC = 0x25;
                return;
            case 1:
                angleA = 0x14;
                angleB = 0x21;
                angleC = 0x2D;
                return;
            case 2:
                angleA = 0x14;
                angleB = 0x21;
                angleC = 0x25;
                return;
            case 3:
                angleA = 0x14;
                angleB = 0x1B;
                angleC = 0x2D;
                return;
            case 4:
                angleA = 0x14;
                angleB = 0x14;
                angleC = 0x0C;
                break;
            default:
                break;
        }
    }

    /**
     * Rotates (a, b) in the plane of the two outputs, writing a*cos + b*sin and -a*sin + b*cos.
     * The tables shifted by 8 are 8-bit fractions, so inputs with 8 fractional bits come out with
     * 16. At index 15, cos is 0 and sin is 255, so (a, b) becomes (255*b, -255*a).
     */
    private static void rotatePoint(int[] outA, int[] outB, int index, int angle, int a, int b) {
        outA[index] = (cosTable[angle] >> 0x08) * a + (sinTable[angle] >> 0x08) * b;
        outB[index] = -(sinTable[angle] >> 0x08) * a + (cosTable[angle] >> 0x08) * b;
    }

    // Brightens or darkens a color by the face normal against a light direction
    private static int blendShade(int color, int length, int normalX, int normalY, int normalZ, int lightX, int lightY, int lightZ) {
        // Each axis term is the light component times |normal| / length, masked to 8 bits; it is
        // added when the normal is negative and subtracted otherwise. With normal (0, -1000,
        // 1936): (191 << 16) / 3000 = 4172, times 1000 shifted by 16 gives 63, so the shade is +63
        // and 0x00CCFF becomes 0x3FFFFF.
        int shade = (normalX < 0x00 ? 0x01 : -0x01) * ((lightX << 0x10) / length * (normalX > 0x00 ? normalX : -normalX) >> 0x10 & 0xFF)
                + (normalY < 0x00 ? 0x01 : -0x01) * ((lightY << 0x10) / length * (normalY > 0x00 ? normalY : -normalY) >> 0x10 & 0xFF)
                + (normalZ < 0x00 ? 0x01 : -0x01) * ((lightZ << 0x10) / length * (normalZ > 0x00 ? normalZ : -normalZ) >> 0x10 & 0xFF);
        // Each channel is clamped to 0..255 after the shade is added.
        int red = (color >> 0x10 & 0xFF) + shade;

        if (red < 0x00) {
            red = 0x00;
        } else if (red > 0xFF) {
            red = 0xFF;
        }

        int green = (color >> 0x08 & 0xFF) + shade;

        if (green < 0x00) {
            green = 0x00;
        } else if (green > 0xFF) {
            green = 0xFF;
        }

        int blue = (color & 0xFF) + shade;

        if (blue < 0x00) {
            blue = 0x00;
        } else if (blue > 0xFF) {
            blue = 0xFF;
        }

        return red << 0x10 | green << 0x08 | blue;
    }

    /**
     * For each face, the four corners are rotated, projected around (x, y), back-face tested, and
     * filled as two triangles in a shade of the theme color.
     */
    public static void drawCube(Graphics graphics, int x, int y) {
        for (int face = 0x00; face < 0x06; ++face) {
            for (int corner = 0x00; corner < 0x04; ++corner) {
                // cubeVertices holds 12 bytes per face, 3 per corner. Each corner becomes
                // ±cubeScale units with 8 fractional bits.
                int vertexX = cubeVertices[face * 0x0C + corner * 0x03 + 0x00] * cubeScale << 0x08;
                int vertexY = cubeVertices[face * 0x0C + corner * 0x03 + 0x01] * cubeScale << 0x08;
                int vertexZ = cubeVertices[face * 0x0C + corner * 0x03 + 0x02] * cubeScale << 0x08;
                // Three rotations are applied in turn: about x (angleA, on y and z), then about y
                // (angleB, on x and the new z), then about z (angleC). After the third call
                // rotatedX, rotatedY and rotatedZ hold the rotated corner, each with 16 fractional
                // bits.
                rotatePoint(rotatedY, rotatedZ, corner, angleA, vertexY, vertexZ);
                // rotatedZ[corner] is read as an argument before the call overwrites it, so
                // passing a slot back into its own rotation works.
                rotatePoint(rotatedX, rotatedZ, corner, angleB, vertexX, rotatedZ[corner] >> 0x08);
                rotatePoint(rotatedX, rotatedY, corner, angleC, rotatedX[corner] >> 0x08, rotatedY[corner] >> 0x08);
                int depth;

                // Depth is 600 units (0x25800 with 8 fractional bits) minus z. perspective is 256
                // at z = 0, so a corner there keeps its x and y, while one 22 units further along
                // z is scaled by 265/256. A zero depth leaves the previous point in place.
                if ((depth = 0x25800 - (rotatedZ[corner] >> 0x08)) != 0x00) {
                    int perspective = 0x2580000 / depth;
                    polyX[corner] = (perspective * (rotatedX[corner] >> 0x08) >> 0x10) + x;
                    polyY[corner] = (perspective * (rotatedY[corner] >> 0x08) >> 0x10) + y;
                }
            }

            // These are the edges from corner 0 to corners 1 and 2. The sign of their cross
            // product's z decides visibility, so every face's corners in cubeVertices must share
            // one winding order.
            int edgeAX = rotatedX[0x01] - rotatedX[0x00];
            int edgeAY = rotatedY[0x01] - rotatedY[0x00];
            int edgeAZ = rotatedZ[0x01] - rotatedZ[0x00];
            int edgeBX = rotatedX[0x02] - rotatedX[0x00];
            int edgeBY = rotatedY[0x02] - rotatedY[0x00];
            int edgeBZ = rotatedZ[0x02] - rotatedZ[0x00];
            int normalZ = (edgeAX >> 0x08) * (edgeBY >> 0x08) - (edgeAY >> 0x08) * (edgeBX >> 0x08) >> 0x10;

            // Only faces turned towards the viewer are drawn
            if (normalZ > 0x32) {
                // The threshold of 50 also drops faces seen nearly edge-on; a face seen square-on
                // with 44-unit edges gives about 44 * 44 = 1936.
                int normalX = (edgeAY >> 0x08) * (edgeBZ >> 0x08) - (edgeAZ >> 0x08) * (edgeBY >> 0x08) >> 0x10;
                int normalY = (edgeAZ >> 0x08) * (edgeBX >> 0x08) - (edgeAX >> 0x08) * (edgeBZ >> 0x08) >> 0x10;
                int faceColor = blendShade(themeColors[themeIndex], 0xBB8, normalX, normalY, normalZ, 79, 191, 0);
                graphics.setColor(faceColor);
                // The quad is split along the diagonal from corner 0 to corner 2.
                graphics.fillTriangle(polyX[0x00], polyY[0x00], polyX[0x01], polyY[0x01], polyX[0x02], polyY[0x02]);
                graphics.fillTriangle(polyX[0x00], polyY[0x00], polyX[0x02], polyY[0x02], polyX[0x03], polyY[0x03]);
            }
        }

    }

    public static void freeCube() {
        polyX = null;
        polyY = null;
        rotatedX = null;
        rotatedY = null;
        rotatedZ = null;
    }

    public static void allocDebris() {
        debris = new Vector();
        sparks = new Vector();
    }

    public static void freeDebris() {
        debris = null;
        sparks = null;
    }

    /**
     * Adds a piece at stage 0. x, y, width and height are view-relative whole pixels.
     */
    public static void addDebris(int x, int y, int width, int height, int maxWidth) {
        int[] piece = new int[0x06];
        piece[0x00] = x;
        piece[0x01] = y;
        piece[0x02] = width;
        piece[0x03] = height;
        piece[0x04] = maxWidth;
        piece[0x05] = 0x00;
        debris.addElement(piece);
    }

    /**
     * Position and speed are stored in 16.16, and the spark lives for 8 updates.
     */
    public static void addSpark(int x, int y, int width, int height, int speedX, int speedY, int color, int shadow) {
        int[] spark = new int[0x09];
        spark[0x00] = x << 0x10;
        spark[0x01] = y << 0x10;
        spark[0x02] = width;
        spark[0x03] = height;
        spark[0x04] = speedX << 0x10;
        spark[0x05] = speedY << 0x10;
        spark[0x06] = 0x08;
        spark[0x07] = color;
        spark[0x08] = shadow;
        sparks.addElement(spark);
    }

    // Advances the burst animation; true once nothing is left to draw
    public static boolean updateDebris() {
        for (int index = 0x00; index < sparks.size(); ++index) {
            int[] spark = (int[]) sparks.elementAt(index);
            // Speed is in px/s: at 100 px/s a spark moves 40 * (100 << 16) / 1000 = 262144,
            // exactly 4 px, in a 40 ms frame.
            spark[0x00] += frameDelta * spark[0x04] / 0x3E8;
            spark[0x01] += frameDelta * spark[0x05] / 0x3E8;
            --spark[0x06];

            if (spark[0x06] == 0x00 || spark[0x00] >> 0x10 < 0x00 || spark[0x01] >> 0x10 < 0x00 || spark[0x00] >> 0x10 > screenWidth || spark[0x01] >> 0x10 > screenHeight) {
                // Stepping the index back after a removal keeps the next element from being
                // skipped.
                sparks.removeElementAt(index);
                --index;
            }
        }

        for (int index = 0x00; index < debris.size(); ++index) {
            int[] piece = (int[]) debris.elementAt(index);

            switch (piece[0x05]) {
                // Stage 0 widens the piece 12 px per tick, moving it left 6 to stay centred, until
                // it reaches maxWidth. With maxWidth 88, a width of 44 grows to 92 in four ticks.
                case 0x00:
                    piece[0x00] -= 0x06;
                    piece[0x02] += 0x0C;

                    if (piece[0x02] >= piece[0x04]) {
                        ++piece[0x05];
                    }
                    break;
                // Stage 1 trades width for height, 12 px per tick about the centre, until the
                // piece is a vertical bar 2 px wide.
                case 0x01:
                    piece[0x00] += 0x06;
                    piece[0x02] -= 0x0C;
                    piece[0x01] -= 0x06;
                    piece[0x03] += 0x0C;

                    if (piece[0x02] <= 0x02) {
                        piece[0x02] = 0x02;
                        ++piece[0x05];
                    }
                    break;
                // Stage 2 shrinks the height 16 px per tick about its centre down to 2 px, then
                // emits five sparks from the piece's top-left corner.
                case 0x02:
                    piece[0x01] += 0x08;
                    piece[0x03] -= 0x10;

                    if (piece[0x03] <= 0x02) {
                        piece[0x03] = 0x02;
                        ++piece[0x05];

                        for (int count = 0x00; count < 0x05; ++count) {
                            int signX = (GameData.nextRandom() & 0x01) == 0x01 ? 0x01 : -0x01;
                            int signY = (GameData.nextRandom() & 0x01) == 0x01 ? 0x01 : -0x01;
                            int speedX = signX * (GameData.nextRandom() % 0x64);
                            int speedY = signY * (GameData.nextRandom() % 0x64);

                            // A speed component under 40 px/s in size forces the other component
                            // to ±100, so no spark is slow on both axes; a zero component triggers
                            // neither rule.
                            if ((speedX > 0x00 && speedX < 0x28) || (speedX < 0x00 && speedX > -0x28)) {
                                speedY = (speedY > 0x00 ? 0x01 : -0x01) * 0x64;
                            }

                            if ((speedY > 0x00 && speedY < 0x28) || (speedY < 0x00 && speedY > -0x28)) {
                                speedX = (speedX > 0x00 ? 0x01 : -0x01) * 0x64;
                            }

                            addSpark(piece[0x00], piece[0x01], 0x04, 0x04, speedX, speedY, 0xFFFFFFFF, 0x00);
                        }
                    }
                    break;
                // Stage 3 grows 8 px per tick without being drawn and is removed once it is wider
                // than maxWidth.
                case 0x03:
                    piece[0x00] -= 0x04;
                    piece[0x02] += 0x08;
                    piece[0x01] -= 0x04;
                    piece[0x03] += 0x08;

                    if (piece[0x02] > piece[0x04]) {
                        debris.removeElementAt(index);
                        --index;
                    }
                    break;
                default:
                    break;
            }
        }

        return debris.size() + sparks.size() == 0;
    }

    /**
     * Sparks are drawn first, each with a black copy 1 px right and down when its shadow field is
     * nonzero; then pieces up to stage 2 are drawn in white.
     */
    public static void drawDebris(Graphics graphics) {
        int index;

        for (index = 0x00; index < sparks.size(); ++index) {
            int[] spark = (int[]) sparks.elementAt(index);

            if (spark[0x08] != 0x00) {
                graphics.setColor(0x00);
                graphics.fillRect(viewX + (spark[0x00] >> 0x10) + 0x01, viewY + (spark[0x01] >> 0x10) + 0x01, spark[0x02], spark[0x03]);
            }

            graphics.setColor(spark[0x07]);
            graphics.fillRect(viewX + (spark[0x00] >> 0x10), viewY + (spark[0x01] >> 0x10), spark[0x02], spark[0x03]);
        }
        graphics.setColor(0xFFFFFFFF);

        for (index = 0x00; index < debris.size(); ++index) {
            int[] piece = (int[]) debris.elementAt(index);

            if (piece[0x05] < 0x03) {
                graphics.fillRect(viewX + piece[0x00], viewY + piece[0x01], piece[0x02], piece[0x03]);
            }
        }

    }

    public static String pickByIndex(String[] texts) {
        // GameData.language is the index into every text table, so it must stay within
        // their bounds.
        return texts[GameData.language];
    }

    boolean enterLanguageMenu() {
        if (GameData.language < 0x00) {
            GameData.language = 0x0;
        }

        return true;
    }

    /**
     * Saves with the selected level and clears canExit, so later visits from the options return to
     * the menu.
     */
    void exitLanguageMenu() {
        GameData.saveGame(selectedLevel);
        canExit = false;
    }

    /**
     * Names are stacked with 5 px gaps and centred both ways. The current language is drawn in
     * style 0 and the rest in style 1.
     */
    void drawLanguageMenu(Graphics graphics) {
        graphics.setColor(0x86, 0x9B, 0xC5);
        graphics.fillRect(0x00, 0x00, screenWidth, screenHeight);
        int listHeight = GameData.languageNames.length * graphics.getFont().getHeight() + (GameData.languageNames.length - 0x01) * 0x05;
        int rowY = centerY - (listHeight >> 0x01);

        for (int index = 0x00; index < GameData.languageNames.length; ++index) {
            drawOutlinedText(graphics, GameData.languageNames[index], -0x01, rowY, index == GameData.language ? 0x00 : 0x01);

            rowY += graphics.getFont().getHeight() + 0x05;
        }

    }

    /**
     * Up and down move through the list, wrapping at both ends. The change shows at once, because
     * every text lookup reads GameData.language. Fire leads to the intro on first start (canExit)
     * and to the menu otherwise.
     */
    byte updateLanguageMenu() {
        if (fireHeld) {
            fireHeld = false;

            if (canExit) {
                return 0x04;
            }

            return 0x02;
        }

        if (upHeld) {
            clearKeys();
            --GameData.language;

            if (GameData.language < 0x00) {
                GameData.language = ((byte) (GameData.languageNames.length - 0x01));
            }
        }

        if (downHeld) {
            clearKeys();
            ++GameData.language;

            if (GameData.language >= GameData.languageNames.length) {
                GameData.language = 0x00;
            }
        }

        return 0x00;
    }

    /**
     * An x or y of -1 centres the text on the screen. Style -1 draws a black outline on four sides
     * under white text. Other styles draw a shadow at +1,+1 (white for styles 1 and 4, black
     * otherwise), then the text: white for 0, black for 1, and in the shadow's color for any other
     * style.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int style) {
        graphics.setFont(Font.getFont(0x00, 0x00, 0x08));

        if (x == -0x01) {
            x = centerX - (graphics.getFont().stringWidth(text) / 0x02);
        }

        if (y == -0x01) {
            y = centerY - (graphics.getFont().getHeight() / 0x02);
        }

        if (style == -0x01) {
            graphics.setColor(0x00);
            graphics.drawString(text, x - 0x01, y, 0x00);
            graphics.drawString(text, x + 0x01, y, 0x00);
            graphics.drawString(text, x, y - 0x01, 0x00);
            graphics.drawString(text, x, y + 0x01, 0x00);
            graphics.setColor(0xFF, 0xFF, 0xFF);
            graphics.drawString(text, x, y, 0x00);
        } else {
            if (style == 0x01 || style == 0x04) {

                graphics.setColor(0xFF, 0xFF, 0xFF);
            } else {
                graphics.setColor(0x00);
            }

            graphics.drawString(text, x + 0x01, y + 0x01, 0x00);

            switch (style) {
                case 0x00:
                    graphics.setColor(0xFF, 0xFF, 0xFF);
                    break;
                case 0x01:
                    graphics.setColor(0x00);
                    break;
                default:
                    break;
            }

            graphics.drawString(text, x, y, 0x00);
        }

    }

}
