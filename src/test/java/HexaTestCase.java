import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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

    /** Any key leaves the start overlay and begins a round. */
    protected void startRound() {
        press('5');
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
