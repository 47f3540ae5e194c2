/*
 * Checks two text rules. GameScreen.wrapText splits a string into lines no wider than a pixel
 * width measured with a given Font. GameData.initCredits lays out a credits entry for the current
 * language. startMidlet fetches the small system font once, before any test, and lines copies the
 * Vector that wrapText returns into an array for comparison.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text layout rules, run while the MIDlet waits in its language list. */
public class TextRulesTest {

    /**
     * This font is shared by every test and set only in startMidlet, so each width is measured
     * with the same metrics.
     */
    static Font font;

    @BeforeClass
    public static void startMidlet() {
        Midlet.toLanguageList();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    static String[] lines(Vector wrapped) {
        String[] lines = new String[wrapped.size()];
        wrapped.copyInto(lines);
        return lines;
    }

    @Test
    public void wrapTextBreaksBetweenWordsAndSplitsAWordWiderThanTheLine() {
        // Two pixels over the width of "one two" lets that pair fit on one line, while adding "
        // three" does not.
        int width = font.stringWidth("one two") + 2;
        assertArrayEquals(new String[] {"one two", "three"}, lines(GameScreen.wrapText("one two three", width, font)));
        assertArrayEquals("runs of spaces count as one", new String[] {"one two", "three"},
                lines(GameScreen.wrapText("one   two  three", width, font)));

        // The 26-letter word is wider than the line, so it must be cut into pieces that each fit.
        // Joining the pieces with no separator must give the letters back in order followed by
        // "ok", which shows the split loses nothing and the break drops the space.
        String[] split = lines(GameScreen.wrapText("abcdefghijklmnopqrstuvwxyz ok", width, font));
        assertTrue(split.length > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < split.length; i++) {
            assertTrue(split[i] + " fits", font.stringWidth(split[i]) <= width);
            joined.append(split[i]);
        }
        assertEquals("abcdefghijklmnopqrstuvwxyzok", joined.toString());
        assertEquals(0, GameScreen.wrapText("", width, font).size());
        assertArrayEquals("spaces at the end add nothing", new String[] {"one two", "three"},
                lines(GameScreen.wrapText("one two three  ", width, font)));
        // A lone space, like the empty string, yields no lines at all.
        assertEquals(0, GameScreen.wrapText(" ", width, font).size());
    }

    @Test
    public void theCreditsLayoutFollowsTheLanguage() {
        // The same credits entry 4 takes three lines for language 4 and two lines for language 1.
        GameData.language = 4;
        GameData.initCredits();
        assertArrayEquals(new String[] {"DIRECTOR DEL", "PROYECTO", "Lena Horvat"}, GameData.creditsTable[4]);
        GameData.language = 1;
        GameData.initCredits();
        assertArrayEquals(new String[] {"CHEF DE PROJET", "Lena Horvat"}, GameData.creditsTable[4]);
        // GameData.language is static and shared within the test JVM, so it is set back to 0, the
        // value StartTest expects.
        GameData.language = 0;
    }
}
