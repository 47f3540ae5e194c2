/*
 * Drives the MIDlet to its main menu and checks that it ends in state 0x02 with language 0 and no
 * recorded failure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void keysLeadFromTitleThroughLanguageAndIntroToMainMenu() {
        Midlet.toMainMenu();
        assertEquals(0x02, GameScreen.gameState);
        assertEquals(0, GameData.language);
        assertFalse(GameScreen.lastError, GameScreen.failed);
    }
}
