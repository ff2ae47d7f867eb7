import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the host starts: it creates the game canvas, whose loading thread shows it
public final class GameMIDlet extends MIDlet {

    protected Display display;

    protected void startApp() {
        // startApp runs again after a pause; the canvas is only made on the first call.
        if (null == display) {
            display = Display.getDisplay(this);
            // A blank screen first: the canvas's showNotify services repaints, which needs a current screen
            display.setCurrent(new Form(""));
            new RacingCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The game loop reads running and stops once it is false.
        RacingCanvas.running = false;
        notifyDestroyed();
    }
}
