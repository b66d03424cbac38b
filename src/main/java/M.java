import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Entry point of the application.
public class M extends MIDlet{

    public static M instance;
    public static Display display;
    
    public M() {
          System.gc();
          instance=this;
          // Display.getDisplay needs this MIDlet, so instance and display are set here before
          // C is built and shown.
          display=Display.getDisplay(this);
          display.setCurrent(new C());
    }

    // called when the application starts or resumes after being paused
    public final void startApp() {
        // startApp runs on first launch and on every resume after pause, so Man.incomingCall may
        // run more than once.
        Man.incomingCall();
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        // Always exits, whatever the value of unconditional.
        notifyDestroyed();
    }

 
}
