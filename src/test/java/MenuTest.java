/*
 * Drives every main menu item of one running MIDlet by key presses, checking states, saved
 * settings and music. The test methods share that single run and build on each other, so
 * NAME_ASCENDING fixes their order. a_ leaves language 0, which f_ expects, and g_ quits, so it
 * must come last. After each test the error screen must not be showing, while open and back move
 * between the main menu and its items.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Each menu job from the main menu, by key presses; quitting comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startMidlet() {
        Midlet.toMainMenu();
    }

    @After
    public void noErrorScreen() {
        assertFalse(GameScreen.lastError, GameScreen.failed);
    }

    /** Moves the main menu cursor to an item and opens it. */
    static void open(int item) {
        // The loops go left while past the item and right while short of it; each press waits 250
        // ms, so menuCursor is current at the next check.
        while (GameScreen.menuCursor > item) {
            Midlet.press(Midlet.LEFT);
        }
        while (GameScreen.menuCursor < item) {
            Midlet.press(Midlet.RIGHT);
        }
        Midlet.press(Midlet.FIRE);
    }

    static void back() {
        // Soft right must return to the main menu state 0x02 with no submenu open.
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForState(0x02);
        assertFalse(GameScreen.inSubmenu);
    }

    @Test
    public void a_optionsLanguageChoosesAndSavesTheLanguage() {
        // Item 3 is Options, and the first FIRE inside it opens the language list, state 0x0B.
        open(3);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x0B);
        Midlet.press(Midlet.UP);
        // UP from language 0 wraps to 4, the last of five.
        assertEquals("up from the first wraps to the last", 4, GameData.language);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x02);
        assertEquals("Idioma", GameScreen.pickByIndex(GameData.languageLabel));
        // Clearing the in-memory language shows that the 4 read back by loadGame came from the
        // save.
        GameData.language = 0;
        GameData.loadGame();
        assertEquals("saved", 4, GameData.language);

        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x0B);
        Midlet.press(Midlet.DOWN);
        assertEquals("down from the last wraps to the first", 0, GameData.language);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x02);
        // Choosing a language returns to state 0x02 with the Options submenu still open, so back
        // is needed.
        assertTrue("the Options submenu stays open", GameScreen.inSubmenu);
        back();
    }

    @Test
    public void b_optionsToggleSoundMusicAndVibratorAndSaveEach() {
        open(3);
        // The player that SoundManager keeps for endingMusic[0] is the one playing in the menu.
        Player menuMusic = Midlet.player(GameData.endingMusic[0]);
        // RIGHT moves from the language item to the music toggle, and each FIRE flips it.
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.FIRE);
        assertFalse(GameScreen.musicEnabled);
        assertTrue("the menu music stops", menuMusic.getState() != Player.STARTED);
        Midlet.press(Midlet.FIRE);
        assertTrue(GameScreen.musicEnabled);
        assertEquals("and starts again", Player.STARTED, menuMusic.getState());

        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.FIRE);
        assertFalse(GameScreen.soundEnabled);
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.FIRE);
        assertFalse(GameScreen.vibrationOn);

        // Both are set on in memory, so only loadGame can turn them back off; music was turned on
        // again and stays on.
        GameScreen.soundEnabled = true;
        GameScreen.vibrationOn = true;
        GameData.loadGame();
        assertFalse("the Sound toggle was saved", GameScreen.soundEnabled);
        assertFalse("the Vibrator toggle was saved", GameScreen.vibrationOn);
        back();
    }

    @Test
    public void c_storyShowsFiveWrappedLinesAndScrolls() {
        // Item 1 opens the story, state 0x09.
        open(1);
        Midlet.waitForState(0x09);
        assertTrue(GameScreen.wrappedLines.size() > 5);
        assertEquals(GameScreen.wrappedLines.elementAt(0), GameScreen.visibleLines[0]);
        Midlet.press(Midlet.DOWN);
        assertEquals(GameScreen.wrappedLines.elementAt(1), GameScreen.visibleLines[0]);
        assertEquals(GameScreen.wrappedLines.elementAt(5), GameScreen.visibleLines[4]);
        Midlet.press(Midlet.UP);
        assertEquals(GameScreen.wrappedLines.elementAt(0), GameScreen.visibleLines[0]);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x02);
    }

    @Test
    public void d_controlsOpenAndGoBack() {
        open(2);
        Midlet.waitForState(0x0A);
        Midlet.sleep(200);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x02);
    }

    @Test
    public void e_scoresShowTheTopThreeFromTheRecordStore() {
        // The three scores are saved and then zeroed in memory, so the scores screen, item 4,
        // state 0x08, can only show them by reading the record store.
        GameData.score = 0;
        ScoreAndSaveTest.scores(500, 40, 3);
        GameData.saveGame(GameScreen.unlockedLevel);
        ScoreAndSaveTest.scores(0, 0, 0);
        open(4);
        Midlet.waitForState(0x08);
        ScoreAndSaveTest.assertScores(500, 40, 3);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForState(0x02);
    }

    @Test
    public void f_creditsTurnAPageAndGoBackKeepingTheSaveEachVisit() {
        // Item 5 is the credits, state 0x05.
        open(5);
        Midlet.waitForState(0x05);
        assertNotNull(GameData.creditsTable);
        // The page advances by itself; creditsPage reads it from the canvas.
        Midlet.waitFor("the next credits page", () -> creditsPage() == 1);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x02);
        // a_ left language 0, and the credits visit must change neither it nor the saved level.
        assertEquals("the save and its language stay", 0, GameData.language);
        assertEquals(GameScreen.unlockedLevel, GameData.loadGame());
        open(5);
        Midlet.waitForState(0x05);
        Midlet.sleep(200);
        assertNotNull("a second visit has its credits too", GameData.creditsTable);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x02);
        // One RIGHT after the second visit must land on item 1, so the main menu takes keys again.
        Midlet.press(Midlet.RIGHT);
        assertEquals(1, GameScreen.menuCursor);
    }

    /**
     * Reads GameScreen's private creditsPage field from the active canvas by reflection; any
     * reflection failure fails the test.
     */
    static int creditsPage() {
        try {
            Field field = GameScreen.class.getDeclaredField("creditsPage");
            field.setAccessible(true);
            return field.getInt(GameScreen.activeCanvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void g_quitEndsTheMidlet() {
        // Item 6 quits, and the test waits up to 15 seconds for HauntedTreasure.destroyed.
        open(6);
        Midlet.waitFor("the MIDlet to end", () -> HauntedTreasure.destroyed);
    }
}
