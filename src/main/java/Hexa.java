import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Hexa
 *
 *
 */
public class Hexa extends MIDlet
{

    private HexaCanvas canvas;
    private boolean firstStart = true;
    /**
     * constructor
     */
    public Hexa()
    {
        canvas = new HexaCanvas(this);
    }

    /**
     * start method
     */
    public void startApp()
    {
        /**
         * set the canvas on the display
         */
        Display.getDisplay(this).setCurrent(canvas);
        // startApp also runs again on every resume from pause, so the canvas is restarted only on
        // the first call and resuming keeps its state.
        if( firstStart ) 
        {
            firstStart = false;
            canvas.restart();
        }
    }
    
    /**
     * pause method
     */
    public void pauseApp()
    { }

    /**
     * destroy method
     * @param unconditional whether the destruction is unconditional
     */
    public void destroyApp(boolean unconditional)
    { }

}
