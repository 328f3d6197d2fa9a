/*
 * Checks the board rules by calling HexaCanvas's private clearMatches and landPowerPiece through
 * reflection on a board set up cell by cell, and by pressing move keys against walls and placed
 * blocks. Each test edits the board while holding the canvas lock, so the game thread's tick
 * cannot change it between the set-up and the check.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The board rules that landing, clearing, scoring and moving rest on. */
public class RulesTest extends HexaTestCase {

    private void clearBoard() {
        for (int[] row : board()) {
            // -1 marks an empty cell, as the other tests read it.
            java.util.Arrays.fill(row, -1);
        }
    }

    @Test
    public void clearsRunsInEachDirectionAndACellInTwoRunsOnce() {
        // Each set holds one colour. clearMatches returns the number of cells it removed, so the
        // last set, where (14,0) lies in both the row and the column, must give 5, not 6.
        int[][][] runs = {
            {{14, 3}, {14, 4}, {14, 5}},                    // row
            {{12, 8}, {13, 8}, {14, 8}},                    // column
            {{10, 3}, {11, 4}, {12, 5}},                    // down-right, from the left column
            {{2, 5}, {3, 6}, {4, 7}},                       // down-right, from the top row
            {{6, 1}, {5, 2}, {4, 3}},                       // up-right, from the left column
            {{14, 2}, {13, 3}, {12, 4}},                    // up-right, from the bottom row
            {{14, 0}, {14, 1}, {14, 2}, {13, 0}, {12, 0}},  // row and column sharing a cell
        };
        synchronized (lock()) {
            for (int[][] run : runs) {
                clearBoard();
                for (int[] cell : run) {
                    board()[cell[0]][cell[1]] = 2;
                }
                // Tests without startRound call clearMatches on the board while the opening screen
                // is showing.
                assertEquals(run.length, call("clearMatches"));
                for (int[] cell : run) {
                    assertEquals(-1, board()[cell[0]][cell[1]]);
                }
            }
            set("clearing", false);
        }
    }

    @Test
    public void blocksThatFallIntoANewRunClearInAChain() throws Exception {
        startRound();
        synchronized (lock()) {
            // The dropped piece's colour 0 clears row 14's columns 2 to 4 (3 lines, 10 points).
            // The colour 1 blocks from row 13 then fall beside (14,1) into a second run, for 6
            // lines and 20 points, and the piece's colours 3 and 4 settle at rows 14 and 13.
            board()[14][1] = 1;
            board()[14][2] = 0;
            board()[14][3] = 0;
            board()[13][2] = 1;
            board()[13][3] = 1;
            set("currentColors", new int[] {0, 3, 4});
            press('0');
        }
        waitUntil("the chain", () -> num("lines") == 6);
        assertEquals(20, num("score"));
        assertEquals(-1, board()[14][1]);
        assertEquals(-1, board()[14][2]);
        assertEquals(-1, board()[14][3]);
        assertEquals(3, board()[14][4]);
        assertEquals(4, board()[13][4]);
    }

    @Test
    public void levelRisesWhenLinesOverThirtyChangeAndDelayStopsAtThirty() {
        // 28 + 3 = 31 raises level 0 to 1 and the delay from 330 to 300. 31 + 3 = 34 changes
        // nothing. 298 + 3 = 301 raises level 9 to 10, but the delay stays at 30.
        int[][] cases = {
            // lines, level, delay before; level, delay after three cleared
            {28, 0, 330, 1, 300},
            {31, 1, 300, 1, 300},
            {298, 9, 30, 10, 30},
        };
        synchronized (lock()) {
            for (int[] c : cases) {
                clearBoard();
                board()[14][0] = board()[14][1] = board()[14][2] = 3;
                set("lines", c[0]);
                set("level", c[1]);
                set("delay", c[2]);
                call("clearMatches");
                assertEquals(c[0] + 3, num("lines"));
                assertEquals(c[3], num("level"));
                assertEquals(c[4], num("delay"));
            }
            set("clearing", false);
        }
    }

    @Test
    public void powerBlockOnTheBottomRowClearsNothing() {
        synchronized (lock()) {
            board()[14][3] = 1;
            board()[13][3] = 2;
            set("currentColors", new int[] {5, 5, 5});
            set("column", 4);
            set("row", 14);
            // The piece rests on the bottom row with nothing beneath it, so no colour is cleared,
            // no cell is written at (14,4), the neighbouring column is untouched and the score
            // stays 0.
            call("landPowerPiece");
            assertFalse(flag("clearing"));
            assertEquals(1, board()[14][3]);
            assertEquals(2, board()[13][3]);
            assertEquals(-1, board()[14][4]);
            assertEquals(0, num("score"));
        }
    }

    @Test
    public void moveIsRefusedByTheWallsByABlockBesideAnyCellAndDuringAClear() {
        startRound();
        synchronized (lock()) {
            set("row", 10);
            set("column", 0);
            // Columns 0 and 8 are the walls.
            press('7');
            assertEquals(0, num("column"));
            set("column", 8);
            press('9');
            assertEquals(8, num("column"));
            set("column", 4);
            // With row 10 as its lowest cell, the piece spans rows 8 to 10. A block beside its top
            // cell refuses the left move, and (10,6) beside its lowest cell stops the second right
            // move at column 5.
            board()[8][3] = 1;
            press('7');
            assertEquals(4, num("column"));
            board()[10][6] = 1;
            press('9', '9');
            assertEquals(5, num("column"));
            set("clearing", true);
            // While clearing is set, moves are refused.
            press('7');
            assertEquals(5, num("column"));
            set("clearing", false);
        }
    }
}
