/*
 * Entry point that builds one shared MainCanvas, shows it on start, and sets its static key and
 * pending action values to -1 on pause.
 */
package BrateNo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class MIDP_Main extends MIDlet {
    public MIDP_Main() {
        display = Display.getDisplay(this);
        // The canvas field is static, so a later construction reuses the existing canvas.
        if (canvas == null)
            canvas = new MainCanvas(this);
    }

    public final void startApp() {
        display.setCurrent(canvas);
    }

    public final void pauseApp() {
        MainCanvas.keyAction = -1;
        MainCanvas.pendingAction = -1;
    }

    public final void destroyApp(boolean unconditional) {
    }

    public static MainCanvas canvas;
    public Display display;
}
