/*
 * Tests path finding and patrol routes on tiny maps without running the game loop. map turns rows
 * of characters into Level.cellTypes and rebuilds the cells, and at maps a tile to its index.
 * findPath results are checked as arrays of tile indices that leave out the start and end on the
 * target. Route tests set a patrol on a Chaser, then call arrive to finish each move by hand and
 * read the next move from moveState.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathAndRouteTest {

    /** Builds the tile map: '#' is solid (51), 'c' a crate tile (52), anything else open (0). */
    static void map(String... rows) {
        // The first row's length sets the width, so every row must be that long.
        Level.mapColumns = (byte) rows[0].length();
        Level.mapRows = (byte) rows.length;
        Level.cellTypes = new byte[Level.mapColumns * Level.mapRows];
        for (int i = 0; i < Level.cellTypes.length; i++) {
            // Row-major: on a 5-column map, i = 7 is row 7 / 5 = 1, column 7 % 5 = 2.
            char c = rows[i / Level.mapColumns].charAt(i % Level.mapColumns);
            Level.cellTypes[i] = (byte) (c == '#' ? 51 : c == 'c' ? 52 : 0);
        }
        Level.createCells();
    }

    /**
     * Tile index of (x, y); with 5 columns, at(4, 1) = 9.
     */
    static int at(int x, int y) {
        return x + y * Level.mapColumns;
    }

    @Test
    public void findPathTakesTheShortestWayAndPaysForCrateTiles() {
        map(".....",
            ".###.",
            ".....");
        // The wall blocks the straight line, so the shortest way goes over the top or bottom: one
        // step up or down, four across and one back to (4, 1), six steps in all.
        short[] path = Level.findPath(at(0, 1), at(4, 1), null, null);
        assertEquals(6, path.length);
        assertEquals(at(4, 1), path[path.length - 1]);
        for (int i = 1; i < path.length; i++) {
            int step = Math.abs(path[i] - path[i - 1]);
            // A difference of 1 or one row width means left, right, up or down, with no diagonal
            // steps.
            assertTrue("steps are to a neighbour", step == 1 || step == Level.mapColumns);
        }

        // Straight through the crate tile costs 32 for that step, so the detour wins.
        map(".....",
            "..c..",
            ".....");
        // Hunter.blockTiles lets the search step on crate tiles at a cost, and the six-step detour
        // beats four straight steps that include that cost.
        path = Level.findPath(at(0, 1), at(4, 1), null, Hunter.blockTiles);
        assertEquals(6, path.length);
        for (int i = 0; i < path.length; i++) {
            assertTrue("the crate tile is avoided", path[i] != at(2, 1));
        }
        // With no way round, the crate tile is crossed only by a search that may walk on it.
        map(".c.");
        // Without it the crate tile cannot be walked, so a one-row map has no path at all.
        assertNull(Level.findPath(at(0, 0), at(2, 0), null, null));
        assertArrayEquals(new short[] {(short) at(1, 0), (short) at(2, 0)},
                Level.findPath(at(0, 0), at(2, 0), null, Hunter.blockTiles));
    }

    @Test
    public void findPathGivesNullWhenUnreachableAndEmptyWhenAlreadyThere() {
        map("..#..",
            "..#..",
            "..#..");
        assertNull(Level.findPath(at(0, 0), at(4, 2), null, null));
        // Start equal to target gives an empty array, while an unreachable target gives null.
        assertEquals(0, Level.findPath(at(1, 1), at(1, 1), null, null).length);
    }

    static Chaser walker(int x, int y) {
        return new Chaser(new Tile(new SpriteImage(14, 28), 1, 1, 2), x, y, 1);
    }

    /** Finishes the move the last advance started, as step does on arrival, and asks for the next. */
    static void arrive(TileActor actor) {
        actor.tileX = actor.nextTileX;
        actor.tileY = actor.nextTileY;
        actor.tileIndex = actor.nextTileIndex;
        // moveState 0 and moveReady true leave the actor idle and ready, which is what advance
        // reads to pick the next move.
        actor.moveState = 0;
        actor.moveReady = true;
        actor.advance();
    }

    @Test
    public void aRouteIsWalkedToItsEndAndBackOrAroundItsLoop() {
        map("....",
            "....");
        Chaser patrol = walker(0, 0);
        // setPatrolRoute starts the first move at once; as the assertions label them, moveState 2
        // is a step right, 1 left, 4 down and 3 up.
        patrol.setPatrolRoute(new short[] {(short) at(0, 0), (short) at(1, 0), (short) at(2, 0)}, (byte) 10);
        assertEquals("right", 2, patrol.moveState);
        arrive(patrol);
        assertEquals("right", 2, patrol.moveState);
        arrive(patrol);
        // At the route's last entry the walk reverses, heading back to at(1, 0).
        assertEquals("back left at the end", 1, patrol.moveState);
        assertEquals(at(1, 0), patrol.nextTileIndex);
        arrive(patrol);
        assertEquals(1, patrol.moveState);
        arrive(patrol);
        assertEquals("right again from the start", 2, patrol.moveState);

        Chaser loop = walker(0, 0);
        // The route ends on its first tile, so it closes a loop and is walked round again instead
        // of back.
        loop.setPatrolRoute(new short[] {(short) at(0, 0), (short) at(1, 0), (short) at(1, 1), (short) at(0, 1),
                (short) at(0, 0)}, (byte) 10);
        int[] moves = new int[6];
        for (int i = 0; i < moves.length; i++) {
            moves[i] = loop.moveState;
            arrive(loop);
        }
        assertArrayEquals("right, down, left, up, then round again", new int[] {2, 4, 1, 3, 2, 4}, moves);
    }

    @Test
    public void aRepeatedTileOnTheRoutePausesForTheGivenMilliseconds() throws InterruptedException {
        map("....");
        Chaser patrol = walker(0, 0);
        // The route holds at(1, 0) twice, followed by 300, so arriving at the repeated tile starts
        // a 300 ms pause before moving on to at(2, 0).
        patrol.setPatrolRoute(new short[] {(short) at(0, 0), (short) at(1, 0), (short) at(1, 0), 300,
                (short) at(2, 0)}, (byte) 10);
        arrive(patrol);
        assertTrue(patrol.waiting);
        assertEquals(0, patrol.moveState);
        // As in arrive, moveReady is set before each advance call.
        patrol.moveReady = true;
        patrol.advance();
        assertEquals("still pausing", 0, patrol.moveState);
        // 350 ms is past the 300 ms pause, so the next advance moves on.
        Thread.sleep(350);
        patrol.moveReady = true;
        patrol.advance();
        assertFalse(patrol.waiting);
        assertEquals("on to the right", 2, patrol.moveState);
        assertEquals(at(2, 0), patrol.nextTileIndex);

        // A negative length pauses as long, then holds one more repeat interval, here none.
        patrol = walker(0, 0);
        patrol.setPatrolRoute(new short[] {(short) at(0, 0), (short) at(1, 0), (short) at(1, 0), -300,
                (short) at(2, 0)}, (byte) 10);
        arrive(patrol);
        Thread.sleep(350);
        patrol.moveReady = true;
        patrol.advance();
        assertFalse(patrol.waiting);
        assertEquals("on to the right", 2, patrol.moveState);
    }
}
