/*
 * Tests the in-level pause menu, hiding of the display and the error screen on one running MIDlet
 * that starts in level 1. The methods depend on each other's end state, so NAME_ASCENDING orders
 * them. a_ quits to the main menu, b_ starts the level again from there, and c_ ends the MIDlet,
 * so it must run last. restartFromPause restarts the current level from the pause menu and waits
 * until a new Level object is fully on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseAndErrorTest {

    @BeforeClass
    public static void enterLevel1() {
        Midlet.toLevel1();
    }

    static void restartFromPause() {
        // The old Level is kept so the wait can require a different object, not just any level in
        // place.
        Level before = GameScreen.level;
        // STAR opens the pause menu on Continue, and one DOWN moves to the restart item.
        Midlet.press(Midlet.STAR);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the level to load again", () -> GameScreen.level != before && GameScreen.level != null
                && GameScreen.activeCanvas.stateChanging == 0 && !Level.wipeRunning);
    }

    @Test
    public void a_pauseMenuContinuesWithoutCountingThePauseRestartsAndQuits() {
        Midlet.press(Midlet.STAR);
        assertTrue(GameScreen.level.showingMenu);
        assertEquals("Continue", 0, GameScreen.level.menuIndex);
        long clock = Level.timeRemaining;
        // Losing under 1000 ms across the 1.5 s pause and the 300 ms after it shows the paused
        // time was left off the clock.
        Midlet.sleep(1500);
        Midlet.press(Midlet.FIRE);
        assertFalse(GameScreen.level.showingMenu);
        Midlet.sleep(300);
        assertTrue("the pause was not counted", clock - Level.timeRemaining < 1000);

        // A clock far from full shows that the restart resets it, to about 99000 ms.
        Level.timeRemaining = 50000;
        restartFromPause();
        assertEquals(3, GameScreen.gameState);
        assertEquals(99000, Level.timeRemaining, 2000);

        // SOFT_RIGHT opens the same menu on Continue, and two DOWNs reach Quit.
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.press(Midlet.DOWN);
        Midlet.press(Midlet.DOWN);
        assertEquals("Quit", 2, GameScreen.level.menuIndex);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x02);
        assertFalse(GameScreen.lastError, GameScreen.failed);
    }

    @Test
    public void b_aLevelHiddenAndShownComesBackPaused() {
        // From the main menu that a_ left, one FIRE leads back into the level.
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x03);
        Midlet.waitFor("the opening wipe", () -> !Level.wipeRunning);
        Display display = Display.getDisplay(GameScreen.app);
        // Showing another Displayable hides the canvas as an incoming call would, which sets
        // GameScreen.hidden.
        display.setCurrent(new Form("Incoming call"));
        Midlet.waitFor("the game to be hidden", () -> GameScreen.hidden);
        long clock = Level.timeRemaining;
        Midlet.sleep(1000);
        display.setCurrent(GameScreen.activeCanvas);
        Midlet.waitFor("the game to be shown", () -> !GameScreen.hidden);
        // Shown again, the level waits in its pause menu on Continue, and the hidden second is
        // left off the clock.
        assertTrue(GameScreen.level.showingMenu);
        assertEquals("on Continue", 0, GameScreen.level.menuIndex);
        Midlet.press(Midlet.FIRE);
        assertFalse(GameScreen.level.showingMenu);
        assertTrue("the hidden time was not counted", clock - Level.timeRemaining < 1000);
        assertFalse(GameScreen.lastError, GameScreen.failed);
    }

    @Test
    public void c_anExceptionInAnUpdateShowsTheErrorScreenAndAKeyEndsTheMidlet() {
        restartFromPause();
        // The coin beside the start shows its text through a language index out of range.
        GameData.language = 9;
        // Holding UP for 3 s walks the ship to that coin.
        Midlet.hold(Midlet.UP, 3000);
        assertTrue(GameScreen.failed);
        assertTrue(GameScreen.lastError, GameScreen.lastError.startsWith("java.lang.ArrayIndexOutOfBoundsException"));
        // lastFrameTime staying the same over 200 ms shows the update loop halted after the
        // failure.
        long lastUpdate = GameScreen.lastFrameTime;
        Midlet.sleep(200);
        assertEquals("updates stopped", lastUpdate, GameScreen.lastFrameTime);
        assertEquals(3, GameScreen.gameState);
        // A key press with code 0x30 on the error screen ends the MIDlet.
        GameScreen.activeCanvas.keyPressed(0x30);
        Midlet.waitFor("the MIDlet to end", () -> HauntedTreasure.destroyed);
    }
}
