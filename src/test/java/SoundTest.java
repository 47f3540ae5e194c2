/*
 * Checks sound playback in the running MIDlet: the menu music loops and stops as the game state
 * changes, and SoundManager.play handles repeat counts, names it cannot play, and a call while the
 * sound is still playing. Ends listens to a player obtained through Midlet.player and counts its
 * END_OF_MEDIA events. The tests then wait and sleep in real time, so their checks depend on how
 * short the loaded sounds are.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {

    @BeforeClass
    public static void startMidlet() {
        Midlet.toMainMenu();
    }

    /** Counts the ends of a player's media. */
    static class Ends implements PlayerListener {
        /**
         * This is written by whichever thread reports the event and read by the test thread inside
         * waitFor conditions, so volatile keeps those reads current.
         */
        volatile int count;

        Ends(Player player) {
            player.addPlayerListener(this);
        }

        public void playerUpdate(Player player, String event, Object data) {
            if (PlayerListener.END_OF_MEDIA.equals(event)) {
                count++;
            }
        }
    }

    @Test
    public void theMenuMusicLoopsUntilTheMenuIsLeft() {
        Player music = Midlet.player(GameData.endingMusic[0]);
        Ends ends = new Ends(music);
        assertEquals(Player.STARTED, music.getState());
        // Once one end has been counted, the player must be STARTED again within 100 ms, which
        // shows the music looped rather than stopped.
        Midlet.waitFor("the end of the music", () -> ends.count == 1);
        Midlet.sleep(100);
        assertEquals("it starts again", Player.STARTED, music.getState());
        Midlet.press(Midlet.RIGHT);
        Midlet.press(Midlet.FIRE);
        // Leaving the menu for state 0x09 must stop the music. Going back to state 0x02, the state
        // StartTest expects after toMainMenu, must start it again.
        Midlet.waitForState(0x09);
        assertTrue("leaving the menu stops it", music.getState() != Player.STARTED);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForState(0x02);
        assertEquals(Player.STARTED, music.getState());
        // GameScreen.lastError becomes the failure message if the game recorded a failure during
        // these steps.
        assertFalse(GameScreen.lastError, GameScreen.failed);
    }

    static final String SHOT = GameData.shotSound[0];

    /** A SoundManager of its own with the half-second shot sound loaded. */
    static SoundManager sounds() {
        SoundManager sounds = new SoundManager();
        sounds.load(SHOT, GameData.shotSound[1]);
        return sounds;
    }

    /**
     * This returns as soon as the player is in any state but STARTED.
     */
    static void waitUntilStopped(Player player) {
        Midlet.waitFor("the sound to stop", () -> player.getState() != Player.STARTED);
    }

    @Test
    public void numRepsPlaysOnceRepeatsOrLoopsUntilStopped() {
        SoundManager sounds = sounds();
        Player shot = Midlet.player(sounds, SHOT);
        Ends ends = new Ends(shot);
        sounds.play(SHOT, 0);
        assertEquals(Player.STARTED, shot.getState());
        waitUntilStopped(shot);
        // The 700 ms wait is longer than the half-second sound, so a second play would already
        // have added an end by now.
        Midlet.sleep(700);
        assertEquals("0 plays once", 1, ends.count);

        sounds.play(SHOT, 2);
        waitUntilStopped(shot);
        // Between repeats the player can briefly read as stopped, so stopping alone does not prove
        // all plays are done. Three plays on top of the earlier one give 1 + 3 = 4.
        Midlet.waitFor("three plays", () -> ends.count == 4);
        Midlet.sleep(700);
        assertEquals("2 repeats twice", 4, ends.count);
        assertTrue(shot.getState() != Player.STARTED);

        sounds.play(SHOT, -1);
        // At about 500 ms per play, 1300 ms adds at least two ends to the 4 already counted,
        // giving 6 or more.
        Midlet.sleep(1300);
        assertTrue(ends.count >= 6);
        assertEquals("-1 goes on", Player.STARTED, shot.getState());
        sounds.stop(SHOT);
        // The count taken right after stop must not change in the next 700 ms.
        int count = ends.count;
        Midlet.sleep(700);
        assertTrue(shot.getState() != Player.STARTED);
        assertEquals("until stopped", count, ends.count);
    }

    @Test
    public void anUnknownOrMissingSoundIsIgnoredAndPlayWhileStartedDoesNotRestart() {
        SoundManager sounds = sounds();
        // These calls pass only if they return without throwing.
        sounds.play("never-loaded.mid", 0);
        sounds.stop("never-loaded.mid");
        sounds.load("missing.mid", "audio/midi");
        sounds.play("missing.mid", 0);

        Player shot = Midlet.player(sounds, SHOT);
        Ends ends = new Ends(shot);
        sounds.play(SHOT, 0);
        // Halfway through the sound, a second play must not move the media time back towards 0. It
        // must not apply its repeat count of 3 either, so only one end is counted.
        Midlet.sleep(250);
        long played = shot.getMediaTime();
        sounds.play(SHOT, 3);
        assertTrue("not restarted", shot.getMediaTime() >= played);
        waitUntilStopped(shot);
        Midlet.sleep(700);
        assertEquals("nor counted again", 1, ends.count);
    }
}
