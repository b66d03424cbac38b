import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet{

    public static M instance;
    public static Display display;
    
    public M() {
          System.gc();
          instance=this;
          // Display.getDisplay needs this MIDlet, so instance and display are set here before
          // MainScreen is built and shown.
          display=Display.getDisplay(this);
          display.setCurrent(new MainScreen());
    }

    public final void startApp() {
        // startApp runs on first launch and on every resume after pause, so MainScreen.start may
        // run more than once.
        MainScreen.start();
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

 
}
