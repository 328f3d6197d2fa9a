import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real Hexa MIDlet in headless MicroEmulator, finds its HexaCanvas on the Display and
 * reads or sets the canvas's fields by reflection.
 */
public abstract class HexaTestCase {

    protected Hexa midlet;
    protected HexaCanvas canvas;

    @Before
    public void startMidlet() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Hexa"});
        findCanvas();
    }

    protected void findCanvas() {
        midlet = (Hexa) MIDletBridge.getCurrentMIDlet();
        canvas = (HexaCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Ends the game threads of this and earlier starts: an interrupted sleep ends run. */
    @After
    public void stopGameThreads() throws InterruptedException {
        for (int i = 0; i < 200 && !gameThreads().isEmpty(); i++) {
            for (Thread thread : gameThreads()) {
                thread.interrupt();
            }
            Thread.sleep(10);
        }
    }

    static List<Thread> gameThreads() {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("HexaCanvas") && frame.getMethodName().equals("run")) {
                    threads.add(thread);
                }
            }
        }
        return threads;
    }

    /** Any key leaves the opening screen; the next leaves the start overlay and begins a round. */
    protected void startRound() {
        press('5', '5');
    }

    /** Gives the round a score and fills the top of the spawn column: the next tick ends it. */
    protected void endRound(int score) throws Exception {
        synchronized (lock()) {
            set("score", score);
            board()[0][4] = 1;
        }
        waitUntil("game over", () -> flag("gameOver"));
    }

    protected void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
        }
    }

    /** The game thread's lock: held by a test, the tick waits. */
    protected Object lock() {
        return get("lock");
    }

    protected int[][] board() {
        return (int[][]) get("board");
    }

    protected int[] colors(String name) {
        return (int[]) get(name);
    }

    /** The high score record as MIDP's RecordStore holds it. */
    protected byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore((String) get("storeName"), false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Whether a pixel of the colour stands on the emulator's screen. */
    protected static boolean screenShows(int rgb) {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        for (int pixel : pixels) {
            if ((pixel & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    protected Object get(String name) {
        try {
            return field(name).get(canvas);
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected int num(String name) {
        return (Integer) get(name);
    }

    protected boolean flag(String name) {
        return (Boolean) get(name);
    }

    protected void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected Object call(String name) {
        try {
            Method method = HexaCanvas.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(canvas);
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = HexaCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Polls every 10 ms for at most 6 s, the time a piece takes to fall through the board. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 6000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
