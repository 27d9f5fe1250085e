/*
 * Builds a GameCanvas, makes it the current screen, and keeps static handles to the display,
 * canvas and MIDlet. This lets shutdown stop the canvas loop and destroy the MIDlet from anywhere.
 */
package quatarel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet {

    private static Display display;
    private static GameCanvas screen;
    public static  GameMIDlet instance;
    
    public GameMIDlet() {
        instance=this;
        display=Display.getDisplay(this);
        screen = new GameCanvas();
        display.setCurrent(screen);
    }

    public final void startApp() {
    }    
    
    public final void pauseApp() {
        notifyPaused();
    }    
    
    public final void destroyApp(boolean unconditional) {
        display.setCurrent(null);	
        notifyDestroyed();
    }
    
    /**
     * Relies on the constructor having already set screen and instance.
     */
    public static final void shutdown() {
    	screen.stopLoop();
        instance.destroyApp(true);
        instance=null;
    }    
}
