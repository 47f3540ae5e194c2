import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.media.Player;

import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's headless mode and presses its keys. */
final class Midlet {

    static final int FIRE = 0x35, UP = 0x32, DOWN = 0x38, LEFT = 0x34, RIGHT = 0x36, STAR = 0x2A, HASH = 0x23,
            SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "HauntedTreasure"});
        waitFor("the title", () -> GameScreen.activeCanvas != null && GameScreen.showingTitle);
    }

    static void press(int key) {
        GameScreen.activeCanvas.keyPressed(key);
        sleep(150);
        GameScreen.activeCanvas.keyReleased(key);
        sleep(100);
    }

    static void waitFor(String what, Condition condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what + (GameScreen.failed ? ": " + GameScreen.lastError : ""),
                    System.currentTimeMillis() < deadline);
            sleep(20);
        }
    }

    static void waitForState(int state) {
        waitFor("state " + state, () -> GameScreen.gameState == state && GameScreen.activeCanvas.stateChanging == 0);
    }

    /** From the title to the language list that a first run opens before the intro. */
    static void toLanguageList() {
        start();
        press(FIRE);
        waitFor("the title blink", () -> GameScreen.blinkIndex != -1);
        press(FIRE);
        waitForState(0x0B);
    }

    /** From the title, through the first-run language list and the intro, to the main menu. */
    static void toMainMenu() {
        toLanguageList();
        press(FIRE);
        waitForState(0x04);
        press(FIRE);
        waitForState(0x02);
    }

    /** From the main menu: Play, then 5 on "Level 1", until the opening wipe is done. */
    static void toLevel1() {
        toMainMenu();
        press(FIRE);
        press(FIRE);
        waitForState(0x03);
        waitFor("the opening wipe", () -> !Level.wipeRunning);
    }

    static void hold(int key, long millis) {
        GameScreen.activeCanvas.keyPressed(key);
        sleep(millis);
        GameScreen.activeCanvas.keyReleased(key);
        sleep(100);
    }

    /** The player the game's SoundManager keeps for a sound file. */
    static Player player(String fileName) {
        return player(GameScreen.sound, fileName);
    }

    static Player player(SoundManager sound, String fileName) {
        try {
            Field players = SoundManager.class.getDeclaredField("playersByName");
            players.setAccessible(true);
            return (Player) ((Hashtable) players.get(sound)).get(fileName);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
