/*
 * Exercises a level's combat and drawing rules directly on small hand-built maps. The MIDlet is
 * started once and left in its main menu, so the Level, GameScreen and actor statics can be
 * overwritten freely. Each test rebuilds its world through world, monster and crate, which replace
 * every actor, crate, shot and pickup vector. It then drives Level methods such as updateShots,
 * updateShock and collectPickup by hand. Tiles are 14 pixels square, so a pixel coordinate of 14 *
 * n + 7 is the middle of tile n.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a level, run on small maps while the MIDlet waits in its main menu. */
public class CombatRulesTest {

    /**
     * The Level built by world; collectPickup, stopShock and updateShock are called on it, while
     * the rest of the level state is static.
     */
    Level level;

    @BeforeClass
    public static void startMidlet() {
        Midlet.toMainMenu();
    }

    @Before
    public void view() {
        // The shot test raises the frame length to 500 ms, so each test starts again from a 100 ms
        // frame, a camera at the origin and no score.
        GameScreen.frameDelta = 100;
        Level.cameraY = 0;
        Level.cameraX = 0;
        GameScreen.score = 0;
    }

    /** A map as in PathAndRouteTest, with the ship on tile (x, y). */
    void world(int x, int y, String... rows) {
        PathAndRouteTest.map(rows);
        level = new Level();
        // Fresh vectors drop everything a previous test or the running game left in them, and the
        // ship becomes the first and only actor.
        level.pickups = new Vector();
        Level.actors = new Vector();
        Level.crates = new Vector();
        Level.shots = new Vector();
        Level.player = new PlayerActor(new Tile(new SpriteImage(28, 14), 2, 2, 1), x, y, 0);
        Level.actors.addElement(Level.player);
    }

    /**
     * Adds a Chaser at tile (x, y); lives is stored as extraLives = lives - 1, so 1 gives 0 and 3
     * gives 2.
     */
    Chaser monster(int x, int y, int lives) {
        Chaser monster = new Chaser(new Tile(new SpriteImage(14, 28), 1, 1, 2), x, y, 1);
        monster.extraLives = (byte) (lives - 1);
        Level.actors.addElement(monster);
        return monster;
    }

    /**
     * A crate has no image and kind 7, and it is listed only in Level.crates, not among the
     * actors.
     */
    Actor crate(int x, int y) {
        Actor crate = new Actor(null, x, y, 7);
        Level.crates.addElement(crate);
        return crate;
    }

    /**
     * Clears the pickup list first, so the one pickup of the given kind, placed on the ship's own
     * tile, is the one collectPickup takes.
     */
    void collect(int kind) {
        level.pickups.removeAllElements();
        level.pickups.addElement(new Actor(null, Level.player.tileX, Level.player.tileY, kind));
        level.collectPickup();
    }

    void runEffects() {
        // Caps the loop at 40 updates, so a shot that never ends fails the assertion below instead
        // of hanging the test.
        for (int i = 0; i < 40 && !Level.shots.isEmpty(); i++) {
            Level.updateShots();
        }
        assertTrue("every shot ended", Level.shots.isEmpty());
    }

    @Test
    public void pickupsSetTheCannonAndSpellBitsAndScore() {
        world(1, 1, "...", "...", "...");
        PlayerActor ship = Level.player;
        // Kind 8 adds 1 point and leaves pendingAction at 0; kinds 9, 11 and 10 together add the
        // remaining 15, for 16.
        collect(8);
        assertEquals(1, GameScreen.score);
        assertEquals(0, ship.pendingAction);
        collect(9);
        assertEquals("rear cannon", 1, ship.pendingAction);
        // Kind 11 moves the waiting cannon value 1 into idleAction and puts the spell value 4 in
        // pendingAction.
        collect(11);
        assertEquals("fire spell", 4, ship.pendingAction);
        assertEquals("the cannons wait", 1, ship.idleAction);
        // Kind 10 adds bit 2 to the waiting cannons (1 | 2 = 3) while the spell stays pending.
        collect(10);
        assertEquals("side cannons join the waiting ones", 3, ship.idleAction);
        assertEquals(4, ship.pendingAction);
        assertEquals(16, GameScreen.score);

        // Firing uses up the pending spell and brings the cannon value 3 back from idleAction.
        ship.fire();
        assertTrue("the spell fires the shockwave", Level.shockActive);
        assertEquals("then the cannons are back", 3, ship.pendingAction);
        level.stopShock();

        // Kind 13 is the spirit shield: the hit below costs no life but leaves the ship stuck.
        collect(13);
        byte lives = ship.extraLives;
        ship.onHit();
        assertEquals("the spirit shield takes no damage", lives, ship.extraLives);
        assertTrue(ship.stuck);
    }

    @Test
    public void shotsHitTheOtherSideStopAtSolidTilesAndIgniteCrates() {
        // The ship is on (0, 0), and the solid tile at (2, 2) lies between its column and the
        // monster at (5, 2).
        world(0, 0, "........", "........", "..#.....", "........");
        PlayerActor ship = Level.player;
        Chaser target = monster(4, 0, 1);
        Chaser shielded = monster(5, 2, 1);
        Chaser sameSide = monster(3, 3, 1);
        Actor box = crate(3, 1);

        // Three shots in direction 3 start at x = 13, the right edge of column 0, in the middle of
        // rows 0, 2 and 1, toward the target, the wall and the crate.
        Level.addShot((byte) 3, 13, 7, ship.team);
        Level.addShot((byte) 3, 13, 2 * 14 + 7, ship.team);
        Level.addShot((byte) 3, 13, 14 + 7, ship.team);
        runEffects();
        assertTrue("a monster in the line of fire is hit", target.stopped);
        assertFalse("the wall stops the shot", shielded.stopped);
        assertTrue("the crate burns", box.exploding);
        // Index 3 + 1 * 8 is the crate's tile (3, 1) on this 8-column map, which must read 50
        // after the crate burns.
        assertEquals("its tile is freed", 50, Level.cellTypes[3 + 1 * 8]);

        // A monster's shot passes a monster of its own side and hits the ship.
        byte lives = ship.extraLives;
        // The ship moves to (6, 3), in line beyond sameSide at (3, 3).
        ship.placeAt(6, 3);
        // Fired from column 0 with sameSide's team, the shot crosses sameSide's tile without
        // stopping it and reaches the ship, costing one extra life.
        Level.addShot((byte) 3, 13, 3 * 14 + 7, sameSide.team);
        runEffects();
        assertFalse(sameSide.stopped);
        assertEquals(lives - 1, ship.extraLives);

        // In a slow frame a shot to the left crosses two tiles: it hits the monster on its way,
        // ends there, before the wall, and leaves the other shot alone.
        Chaser crossed = monster(6, 1, 1);
        // 51 is the map's solid value, so (5, 1) becomes a wall just left of the monster at (6,
        // 1).
        Level.cellTypes[5 + 1 * 8] = 51;
        // This rightward shot on row 3 is the one that must still be flying after the update.
        Level.addShot((byte) 3, 7, 3 * 14 + 7, ship.team);
        // Direction 2 from the middle of column 7 on row 1 flies left into the monster at (6, 1).
        Level.addShot((byte) 2, 7 * 14 + 7, 14 + 7, ship.team);
        // Five times the usual frame length, so one update covers two tiles.
        GameScreen.frameDelta = 500;
        Level.updateShots();
        assertTrue(crossed.stopped);
        assertEquals("the other shot flies on", 1, Level.shots.size());
    }

    @Test
    public void tilesAndEditedSpritesAreDrawnAsTheirDataSays() {
        String[] rows = new String[13];
        Arrays.fill(rows, ".............");
        PathAndRouteTest.map(rows);
        // A 14 by 14 image whose first 7 rows (7 * 14 pixels) are red and whose last 7 are blue,
        // so a vertical flip turns the top-left pixel blue while a horizontal mirror keeps it red.
        int[] topRedBottomBlue = new int[14 * 14];
        for (int i = 0; i < topRedBottomBlue.length; i++) {
            topRedBottomBlue[i] = i < 7 * 14 ? 0xFFFF0000 : 0xFF0000FF;
        }
        Level.frameImages = new Image[] {Image.createRGBImage(topRedBottomBlue, 14, 14, false)};
        // With all frame and phase entries zero, only the kinds differ: cell 0 gets kind 1 and
        // cell 1 kind 2, the two tiles at pixels 0 and 14 of the top row.
        Level.cellFrames = new byte[Level.cellTypes.length];
        Level.cellPhases = new byte[Level.cellTypes.length];
        Level.cellKinds = new byte[Level.cellTypes.length];
        Level.cellKinds[0] = 1;
        Level.cellKinds[1] = 2;
        Image screen = Image.createImage(GameScreen.viewWidth, GameScreen.viewHeight);
        Level.drawMap(screen.getGraphics());
        assertEquals("kind 1 turns the tile upside down", 0x0000FF, pixel(screen, 0, 0));
        assertEquals("kind 2 mirrors it", 0xFF0000, pixel(screen, 14, 0));

        Image source = Image.createRGBImage(new int[] {0xFF102030, 0xFF102030}, 2, 1, false);
        SpriteImage tinted = new SpriteImage(source, true);
        SpriteImage recoloured = new SpriteImage(source, true);
        tinted.tint(0xFF112233);
        // Channel by channel: red 0x10 - 32 = -16 clamps to 0, green 0x20 + 32 = 0x40, and blue
        // 0x30 + 48 = 0x60, giving 0x004060.
        recoloured.addColor((short) -32, (short) 32, (short) 48);
        tinted.drawRegionAt(screen.getGraphics(), 0, 0, 0, 0, 2, 1, 0, false);
        // The second sprite is drawn two pixels to the right, where pixel (2, 0) is read.
        recoloured.drawRegionAt(screen.getGraphics(), 0, 0, 2, 0, 2, 1, 0, false);
        assertEquals(0x112233, pixel(screen, 0, 0));
        assertEquals("each channel stays within 0..255", 0x004060, pixel(screen, 2, 0));
    }

    /**
     * Reads one pixel and masks off the alpha byte, so results compare as 0xRRGGBB.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void theShockwaveRingHitsWhatItReaches() {
        // The ship is on (5, 5) in a 12 by 10 open map, and the ring starts on the ship's tile.
        world(5, 5, "............", "............", "............", "............", "............",
                "............", "............", "............", "............", "............");
        // near is two tiles right of the centre and the crate one tile diagonally away, while far,
        // at (0, 0), is five tiles off on each axis.
        Chaser near = monster(7, 5, 1);
        Chaser far = monster(0, 0, 1);
        Actor box = crate(6, 6);
        Level.startShock((short) 5, (short) 5);
        // At most 20 updates, within which the ring must end by itself.
        for (int i = 0; i < 20 && Level.shockActive; i++) {
            level.updateShock();
        }
        assertFalse("the ring ends", Level.shockActive);
        assertTrue(near.stopped);
        assertFalse("beyond the ring", far.stopped);
        assertTrue(box.exploding);
        // The ring leaves the ship that started it unhurt.
        assertFalse(Level.player.stopped);
    }

    @Test
    public void aChasingMonsterLeavesItsPatrolForThePathToTheShip() {
        // The ship is on (5, 0) of a 6 by 4 open map, in the same row as the chaser at (0, 0).
        world(5, 0, "......", "......", "......", "......");
        Chaser chaser = monster(0, 0, 1);
        chaser.setPursuit(true, (byte) 8, (byte) 20);
        chaser.setBehavior((byte) 0, (short) 1000, false, (byte) 0);
        // The patrol runs from tile index 0 to 3 * 6 = 18, which is (0, 3), straight down the
        // first column.
        chaser.setPatrolRoute(new short[] {0, 3 * 6}, (byte) 50);
        // At most 60 ticks, ending once the chaser reaches column 4; each tick must keep it in
        // rows 0 and 1, so it never follows the patrol down.
        for (int tick = 0; tick < 60 && chaser.tileX < 4; tick++) {
            chaser.update();
            assertTrue("the patrol down the column is left", chaser.tileY <= 1);
        }
        assertTrue("it reaches the ship", chaser.tileX >= 4);
    }

    @Test
    public void theMagicBulletHomesOnTheNearestReachableMonster() {
        // The solid middle row cuts the ship at (0, 2) off from every monster on row 0; only the
        // monster at (7, 2) shares its row.
        world(0, 2, "........", "########", "........");
        Chaser walledIn = monster(0, 0, 1);
        monster(2, 0, 1);
        monster(4, 0, 1);
        // With extraLives 2, being stopped by one homing shot shows that the shot ignores the
        // spare lives.
        Chaser reachable = monster(7, 2, 3);
        // Homing shots already under way are passed over, and counted once.
        Level.actors.addElement(new Hunter(walledIn));
        Level.actors.addElement(new Hunter(walledIn));
        collect(12);
        // Kind 12 makes the magic bullet the pending action, value 5.
        assertEquals(5, Level.player.pendingAction);
        // findNearest must pass over the walled-in monsters, however near they are, and pick the
        // one at (7, 2).
        Level.followTarget = Hunter.findNearest();
        assertSame(reachable, Level.followTarget);

        Level.player.fire();
        // fire appends the new Hunter at the end of Level.actors.
        Hunter shot = (Hunter) Level.actors.lastElement();
        // Updates until the shot reports its animation done, at most 100 times.
        for (int i = 0; i < 100 && !shot.animDone; i++) {
            shot.update();
        }
        assertTrue("the homing shot kills whatever lives it had", reachable.stopped);
        assertFalse(walledIn.stopped);
    }
}
