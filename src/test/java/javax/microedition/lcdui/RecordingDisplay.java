package javax.microedition.lcdui;

import java.util.ArrayList;
import java.util.List;

/** A Display that keeps the durations of the back light calls that reach it. */
public class RecordingDisplay extends Display {

    public final List<Integer> backlight = new ArrayList<Integer>();

    public boolean flashBacklight(int duration) {
        backlight.add(duration);
        return super.flashBacklight(duration);
    }
}
