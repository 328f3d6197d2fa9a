/*
 * Drives the running Hexa MIDlet through key presses, reflection and the emulator's screen image,
 * with one test per job, each checked against canvas fields, the RecordStore record or pixel
 * colours. Each test starts from the fresh MIDlet that the base class's @Before launches. Tests
 * that edit the board or the piece while the game thread runs hold the canvas lock, so a tick
 * cannot move or land the piece between the set-up and the key press.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.RecordingDisplay;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** One test a job of ../shared/jobs.md, each through the running MIDlet. */
public class JobsTest extends HexaTestCase {

    @Test
    public void launchShowsFiveLoadingStepsLoadsEveryImageAndStartsOneGameThread() throws Exception {
        assertEquals(5, num("loadingProgress"));
        int images = 0;
        for (Field field : HexaCanvas.class.getDeclaredFields()) {
            // Every Image field except buffer counts once, and an Image[] field counts once per
            // element, so the 29 covers both kinds.
            if (field.getType() == Image.class && !field.getName().equals("buffer")) {
                assertNotNull(field.getName(), get(field.getName()));
                images++;
            }
            else if (field.getType() == Image[].class) {
                for (Image image : (Image[]) get(field.getName())) {
                    assertNotNull(field.getName(), image);
                    images++;
                }
            }
        }
        assertEquals(29, images);
        // Counts the threads that have HexaCanvas.run on their stack, so a second start of the
        // loop would show here.
        assertEquals(1, gameThreads().size());
        assertEquals("opening screen", 0, num("state"));
    }

    @Test
    public void openingScreenKeyReadsTheHighScoreAndDrawsTheWholeGameScreen() throws Exception {
        // Waits for the opening screen to be drawn first, so that blanking the image afterwards
        // cannot be undone by a late opening-screen paint.
        waitUntil("the opening screen", () -> screenShows(0x2850A0));
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // Overwrites the whole display image, so colours left from the opening screen cannot
        // satisfy the wait at the end.
        screen.getGraphics().fillRect(0, 0, screen.getWidth(), screen.getHeight());
        RecordStore store = RecordStore.openRecordStore((String) get("storeName"), true);
        // The record is stored before the key, so the read that the key triggers finds it: {0, 0,
        // 1, 2} read big-endian is 1*256 + 2 = 258.
        store.addRecord(new byte[] {0, 0, 1, 2}, 0, 4);
        store.closeRecordStore();
        press('5');
        assertEquals(1, num("state"));
        assertTrue(flag("gameOver"));
        assertEquals(258, num("highScore"));
        waitUntil("the start overlay, logo and bottom strip",
            () -> screenShows(0x009600) && screenShows(0x1E1E5A) && screenShows(0x5A3C1E));
    }

    @Test
    public void startKeyResetsTheRoundAndThePieceFallsOneRowATick() throws Exception {
        set("score", 50);
        set("level", 3);
        set("delay", 100);
        set("powerUsed", true);
        // Stale values in every field the start key must reset, including a block on the bottom
        // row.
        board()[14][0] = 1;
        // The first press leaves the opening screen and the second begins the round.
        startRound();
        assertFalse(flag("gameOver"));
        assertEquals(-1, board()[14][0]);
        assertEquals(0, num("score"));
        assertEquals(0, num("level"));
        assertEquals(330, num("delay"));
        assertFalse(flag("powerUsed"));
        assertEquals(4, num("column"));
        // Two ticks in a row must each move the piece down by exactly one row, not skip rows.
        for (int i = 0; i < 2; i++) {
            final int before = num("row");
            waitUntil("a tick", () -> num("row") != before);
            assertEquals(before + 1, num("row"));
        }
    }

    @Test
    public void movesOneColumnWithDigitsAndGameActions() throws Exception {
        startRound();
        press('7');
        assertEquals(3, num("column"));
        press(canvas.getKeyCode(Canvas.RIGHT), canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(5, num("column"));
        // Starts at column 5: '9' moves to 6 and LEFT moves back to 5.
        press('9', canvas.getKeyCode(Canvas.LEFT));
        assertEquals(5, num("column"));
    }

    @Test
    public void rotateCyclesTheColoursUpwards() {
        startRound();
        // Held so that no tick lands the piece while its colours are replaced and rotated. Each
        // rotation moves every colour one slot toward index 0 and wraps the first to the end, so
        // three rotations restore the start.
        synchronized (lock()) {
            set("currentColors", new int[] {0, 1, 2});
            press('8');
            assertArrayEquals(new int[] {1, 2, 0}, colors("currentColors"));
            press(canvas.getKeyCode(Canvas.UP));
            assertArrayEquals(new int[] {2, 0, 1}, colors("currentColors"));
            press(canvas.getKeyCode(Canvas.FIRE));
            assertArrayEquals(new int[] {0, 1, 2}, colors("currentColors"));
        }
    }

    @Test
    public void dropGoesToTheRestingRowAndLandsOnTheNextTick() throws Exception {
        startRound();
        synchronized (lock()) {
            set("currentColors", new int[] {0, 1, 2});
            // With a block on row 14, the piece's lowest cell rests on row 13. The landing checks
            // show that index 0 of currentColors is the lowest cell.
            board()[14][4] = 3;
            press('0');
            assertEquals(13, num("row"));
        }
        // Waits outside the lock so the game thread can run the landing tick.
        waitUntil("the landing", () -> board()[13][4] != -1);
        assertEquals(0, board()[13][4]);
        assertEquals(1, board()[12][4]);
        assertEquals(2, board()[11][4]);
    }

    @Test
    public void landingClearsARunScoresAndDropsTheBlocksAbove() throws Exception {
        startRound();
        synchronized (lock()) {
            // The piece's lowest colour 0 lands beside these two at column 4, making a row run of
            // three on row 14. That scores 10, and colours 1 and 2 fall from rows 13 and 12 to 14
            // and 13.
            board()[14][2] = 0;
            board()[14][3] = 0;
            set("currentColors", new int[] {0, 1, 2});
            press('0');
        }
        waitUntil("the clear", () -> num("lines") == 3);
        assertEquals(10, num("score"));
        assertEquals(-1, board()[14][2]);
        assertEquals(-1, board()[14][3]);
        assertEquals(1, board()[14][4]);
        assertEquals(2, board()[13][4]);
        assertEquals(-1, board()[12][4]);
    }

    @Test
    public void powerBlockClearsEveryBlockOfTheColourBelowItOncePerRound() throws Exception {
        startRound();
        synchronized (lock()) {
            // '#' queues the power piece (5,5,5) and '0' drops {2,0,1} into column 4, leaving
            // colour 1 on top at row 12. The power piece then lands on colour 1 and removes all
            // three colour 1 blocks, (14,0), (14,7) and (12,4), for 3 lines and 10 points, leaving
            // 2 and 0 below.
            board()[14][0] = 1;
            board()[14][1] = 3;
            board()[14][7] = 1;
            board()[14][8] = 3;
            set("currentColors", new int[] {2, 0, 1});
            press('#', '0');
            assertTrue(flag("powerUsed"));
            assertArrayEquals(new int[] {5, 5, 5}, colors("nextColors"));
        }
        waitUntil("the power piece", () -> colors("currentColors")[0] == 5);
        synchronized (lock()) {
            // A second '#' in the same round must not queue another power piece.
            press('#');
            assertFalse(colors("nextColors")[0] == 5 && colors("nextColors")[1] == 5
                && colors("nextColors")[2] == 5);
            press('0');
        }
        waitUntil("the power clear", () -> num("lines") == 3);
        assertEquals(10, num("score"));
        for (int[] row : board()) {
            for (int cell : row) {
                assertTrue(cell != 1 && cell != 5);
            }
        }
        assertEquals(2, board()[14][4]);
        assertEquals(0, board()[13][4]);
    }

    @Test
    public void filledTopEndsTheRoundAndKeysWaitOneAndAHalfSeconds() throws Exception {
        startRound();
        endRound(70);
        assertEquals(70, num("highScore"));
        // Presses only after the animation has advanced twice: early enough that the key is still
        // refused, yet past the round's end.
        final int frame = num("animFrame");
        waitUntil("the loading frames", () -> num("animFrame") > frame + 1);
        press('5');
        assertTrue(flag("gameOver"));
        // Keeps pressing until a press is accepted, then checks that at least 1500 ms passed since
        // idleStart.
        waitUntil("a new round", () -> {
            press('5');
            return !flag("gameOver");
        });
        assertTrue(System.currentTimeMillis() - (Long) get("idleStart") >= 1500);
        assertEquals(-1, board()[0][4]);
        assertEquals(0, num("score"));
    }

    @Test
    public void leftSoftKeyShowsHelpAndHighScoreWhoseResetIsStoredWhileTheRoundWaits()
        throws Exception {
        startRound();
        set("highScore", 90);
        // -6 is the left soft key. Help opens at step 0, the next key shows the high score page,
        // and a further key returns to the round without changing the score.
        press(-6);
        assertEquals(2, num("state"));
        assertEquals(0, num("helpStep"));
        press('5');
        assertEquals(1, num("helpStep"));
        assertEquals("High score is 90.", ((String[][]) get("helpLines"))[1][0]);
        press('5');
        assertEquals(1, num("state"));
        assertEquals(90, num("highScore"));

        // Reopens help on the high score page and waits until the game screen's colour is gone, so
        // the menu is really drawn.
        press(-6, '5');
        waitUntil("the menu on the screen", () -> !screenShows(0x000050));
        final int row = num("row");
        // '#' on that page resets the best to 0 and stores four zero bytes.
        press('#');
        assertEquals(2, num("helpStep"));
        assertEquals(0, num("highScore"));
        assertArrayEquals(new byte[] {0, 0, 0, 0}, record());
        // The row staying put for 700 ms shows the round waits while the menu is open.
        Thread.sleep(700);
        assertEquals(row, num("row"));
        press('5');
        assertEquals(1, num("state"));
        assertEquals(0, num("helpStep"));
        waitUntil("the game screen", () -> screenShows(0x000050));
        waitUntil("the round to go on", () -> num("row") > row);
    }

    @Test
    public void newBestIsStoredAndReadByTheNextStart() throws Exception {
        startRound();
        endRound(300);
        // 300 is stored big-endian as 1*256 + 44.
        assertArrayEquals(new byte[] {0, 0, 1, 44}, record());
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        findCanvas();
        assertEquals(0, num("highScore"));
        press('5');
        assertEquals(300, num("highScore"));
    }

    @Test
    public void starFlipsTheBackLightOnTheDisplay() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        final DisplayAccess real = access.getDisplayAccess();
        final RecordingDisplay display = new RecordingDisplay();
        // The proxy answers getDisplay with the recording display and forwards every other
        // DisplayAccess call to the real one. The finally block puts the real one back even when
        // an assertion fails.
        access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {DisplayAccess.class}, (proxy, method, args) ->
                method.getName().equals("getDisplay") ? display : method.invoke(real, args)));
        try {
            press('*');
            assertFalse(flag("backlight"));
            startRound();
            press('*');
            assertTrue(flag("backlight"));
        }
        finally {
            access.setDisplayAccess(real);
        }
        // The display received exactly two back light calls, first 0 and then Integer.MAX_VALUE.
        assertEquals(Arrays.asList(0, Integer.MAX_VALUE), display.backlight);
    }

    @Test
    public void key131LeavesTheMidlet() throws Exception {
        startRound();
        press(131);
        // Leaving destroys this MIDlet, so the bridge no longer reports it as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void startAppAgainAfterPauseKeepsTheCanvasAndTheRound() throws Exception {
        startRound();
        Object logo = get("logoImage");
        // Pausing and starting again must reuse the same canvas and images, keep a single game
        // thread and let the round go on.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertSame(logo, get("logoImage"));
        assertEquals(5, num("loadingProgress"));
        assertEquals(1, gameThreads().size());
        assertFalse(flag("gameOver"));
        final int row = num("row");
        waitUntil("the round to go on", () -> num("row") > row);
    }
}
