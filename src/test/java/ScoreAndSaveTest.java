/*
 * Tests GameScreen.awardScore and the GameData save on a MIDlet left in its language list. award
 * sets the run score, the level score and the clock, then calls awardScore. awardScore ranks the
 * combined score into the top three and saves it, and on a win also adds a whole-second time bonus
 * and extra lives. The save tests write records straight into the record store to check what
 * loadGame does with good and bad data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Scoring and the save, run while the MIDlet waits in its language list, which reads neither. */
public class ScoreAndSaveTest {

    @BeforeClass
    public static void startMidlet() {
        Midlet.toLanguageList();
    }

    static void scores(int high, int second, int third) {
        GameData.highScore = high;
        GameData.secondScore = second;
        GameData.thirdScore = third;
    }

    static void assertScores(int high, int second, int third) {
        assertEquals(high, GameData.highScore);
        assertEquals(second, GameData.secondScore);
        assertEquals(third, GameData.thirdScore);
    }

    static void award(int runScore, int levelScore, long millisLeft, boolean won) {
        GameData.score = runScore;
        GameScreen.score = levelScore;
        Level.timeRemaining = millisLeft;
        GameScreen.awardScore(won);
    }

    @Test
    public void awardScoreShiftsTheTopThreeAndSavesThem() {
        scores(300, 200, 100);
        // 250 fits between 300 and 200, so the second and third places shift down and 100 drops
        // out.
        award(0, 250, 0, false);
        assertScores(300, 250, 200);
        award(0, 400, 0, false);
        assertScores(400, 300, 250);
        // 120 is below the third score, 250, so nothing changes; 260 then beats 250 and takes
        // third place.
        award(0, 120, 0, false);
        assertScores(400, 300, 250);
        award(0, 260, 0, false);
        assertScores(400, 300, 260);

        scores(0, 0, 0);
        // Zeroing the scores in memory shows that loadGame brings back what awardScore saved.
        GameData.loadGame();
        assertScores(400, 300, 260);
    }

    @Test
    public void timeBonusIsTheWholeSecondsLeftOnAWinOnly() {
        // 42900 ms is 42 whole seconds, and GameData.score becomes 0 + 10 + 42 = 52.
        award(0, 10, 42900, true);
        assertEquals(42, GameScreen.timeBonus);
        assertEquals(52, GameData.score);
        award(0, 10, 42900, false);
        assertEquals(0, GameScreen.timeBonus);
        // A full 99000 ms clock gives no bonus even on a win.
        award(0, 10, 99000, true);
        assertEquals("none while the clock still shows 99", 0, GameScreen.timeBonus);
    }

    @Test
    public void aWinGivesAnExtraLifeForEachHundredPointsCrossed() {
        GameScreen.extraLives = 1;
        // On a win the run goes from 250 to 250 + 180 = 430, crossing 300 and 400, so two lives
        // are won and extraLives goes from 1 to 3.
        award(250, 180, 0, true);
        assertEquals(2, GameScreen.livesWon);
        assertEquals(3, GameScreen.extraLives);
        award(250, 180, 0, false);
        assertEquals("none on a loss", 0, GameScreen.livesWon);
        assertEquals(3, GameScreen.extraLives);
    }

    static void storeRecord(byte[] record) throws Exception {
        // Deleting the save first leaves the given record as the store's only one.
        GameData.deleteSave();
        RecordStore store = RecordStore.openRecordStore(GameData.storeName, true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
    }

    @Test
    public void theSaveRoundTripsAndABadRecordGivesTheDefaults() throws Exception {
        GameData.score = 0;
        scores(70000, 300, 5);
        GameData.language = 3;
        GameScreen.musicEnabled = false;
        GameScreen.soundEnabled = true;
        GameScreen.vibrationOn = false;
        // Saves level 2, which loadGame must return after the in-memory values are changed below.
        GameData.saveGame((byte) 2);
        scores(0, 0, 0);
        GameData.language = 0;
        GameScreen.musicEnabled = true;
        GameScreen.vibrationOn = true;
        assertEquals(2, GameData.loadGame());
        assertScores(70000, 300, 5);
        assertEquals(3, GameData.language);
        assertFalse(GameScreen.musicEnabled);
        assertTrue(GameScreen.soundEnabled);
        assertFalse(GameScreen.vibrationOn);

        // A zero-filled 16-byte record is read as bad: loadGame gives level 1, language -1, a zero
        // high score and music on.
        storeRecord(new byte[16]);
        GameScreen.musicEnabled = false;
        assertEquals(1, GameData.loadGame());
        assertEquals(-1, GameData.language);
        assertEquals(0, GameData.highScore);
        assertTrue(GameScreen.musicEnabled);

        // A one-byte record also gives level 1, and the store itself is gone afterwards.
        storeRecord(new byte[1]);
        assertEquals(1, GameData.loadGame());
        String[] stores = RecordStore.listRecordStores();
        assertFalse("a one-byte record drops the store",
                stores != null && Arrays.asList(stores).contains(GameData.storeName));
        // Language 0 is put back for the tests that run later.
        GameData.language = 0;
    }
}
