/*
 * Plays level 1 through the real MIDlet by key presses, in a fixed order because b_ continues from
 * the level state a_ leaves. The first test moves the ship and fires until one of the three
 * monsters dies. The second runs the clock out and checks that restarting from the loss panel
 * reloads level 1 with its starting monsters, lives and clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest {

    @BeforeClass
    public static void enterLevel1() {
        Midlet.toLevel1();
    }

    @Test
    public void a_movingAndFiringKillsAMonster() {
        int monsters = GameScreen.level.enemyCount;
        assertEquals(3, monsters);
        // 600 ms of RIGHT must carry the ship past column 2.
        Midlet.hold(Midlet.RIGHT, 600);
        assertTrue("the ship moved right", Level.player.tileX > 2);
        // The crocodile comes near, chases the ship along its row and meets its shots.
        for (int shot = 0; shot < 20 && GameScreen.level.enemyCount == monsters; shot++) {
            Midlet.press(Midlet.FIRE);
            Midlet.sleep(400);
        }
        assertEquals(monsters - 1, GameScreen.level.enemyCount);
        assertTrue("the kill scored", GameScreen.score > 0);
        assertFalse(GameScreen.lastError, GameScreen.failed);
    }

    @Test
    public void b_clockRunningOutLosesTheLevelAndRestartReloadsIt() {
        // With 1.5 s left, the clock runs out within the wait below.
        Level.timeRemaining = 1500;
        Midlet.waitFor("the score panel", () -> GameScreen.levelOver);
        assertTrue(GameScreen.level.levelStopped);
        assertFalse(Level.levelWon);
        assertEquals(0, Level.timeRemaining);
        Midlet.press(Midlet.FIRE);
        // FIRE on the score panel of a loss leads to state 0x07, whose choice panel restarts the
        // level.
        Midlet.waitForState(0x07);
        Midlet.waitFor("the choice", () -> GameScreen.panelState == 1);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x03);
        assertEquals(1, GameScreen.selectedLevel);
        assertEquals(3, GameScreen.level.enemyCount);
        assertEquals("the starting lives", 2, Level.player.extraLives);
        assertEquals(99000, Level.timeRemaining, 1000);
        assertFalse(GameScreen.lastError, GameScreen.failed);
    }
}
