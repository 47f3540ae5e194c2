/*
 * Plays a two-level run through the real MIDlet. Level 1 is won with one life lost and 150 points,
 * then the score panel's bonus, extra lives and save are checked. Level 2 is entered from the
 * choice panel and won, and it must lead to the credits state. killTheMonsters ends a level by
 * making every killable Chaser die on one hit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {

    @Test
    public void winningUnlocksTheNextLevelCarriesTheLivesAndTheLastLeadsToTheCredits() {
        Midlet.toLevel1();
        // After 400 ms of moving, onHit costs one of the two starting lives, leaving 1.
        Midlet.hold(Midlet.DOWN, 400);
        Level.player.onHit();
        GameScreen.score = 150;
        killTheMonsters();
        Midlet.waitFor("the score panel", () -> GameScreen.levelOver);
        assertTrue(Level.levelWon);
        int livesLeft = Level.player.extraLives;
        assertEquals(1, livesLeft);
        // For example, 150 level points plus a 95-second bonus give GameData.score 245, crossing
        // 100 and 200, so livesWon is 2.
        assertEquals("an extra life for each 100 points crossed", GameData.score / 100, GameScreen.livesWon);
        int timeBonus = (int) (Level.timeRemaining / 1000);
        assertEquals(timeBonus, GameScreen.timeBonus);
        assertEquals(GameScreen.score + timeBonus, GameData.score);

        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x06);
        assertEquals(2, GameScreen.unlockedLevel);
        // The win saved level 2 as unlocked, which loadGame reads back from the store.
        assertEquals(2, GameData.loadGame());
        assertEquals(livesLeft + GameScreen.livesWon, GameScreen.extraLives);

        Midlet.waitFor("the choice", () -> GameScreen.panelState == 1);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x03);
        assertEquals(2, GameScreen.selectedLevel);
        // Index 1 of the new level's actors must hold the kind 16 actor.
        assertEquals("the boss", 16, ((TileActor) Level.actors.elementAt(1)).kind);
        assertEquals(livesLeft + GameScreen.livesWon, Level.player.extraLives);

        Midlet.waitFor("the opening wipe", () -> !Level.wipeRunning);
        killTheMonsters();
        Midlet.waitFor("the score panel", () -> GameScreen.levelOver);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x05);
        assertEquals("the last level leads to the credits", 2, GameScreen.unlockedLevel);
        assertFalse(GameScreen.lastError, GameScreen.failed);
    }

    static void killTheMonsters() {
        for (int i = 0; i < Level.actors.size(); i++) {
            TileActor actor = (TileActor) Level.actors.elementAt(i);
            // Every Chaser except kind 6 gets extraLives 0 before onHit, so a single hit ends it
            // whatever lives it had.
            if (actor instanceof Chaser && actor.kind != 6) {
                actor.extraLives = 0;
                actor.onHit();
            }
        }
    }
}
