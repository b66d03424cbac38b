import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// Entry point of the application.
public class M extends MIDlet {

    // shared reference to the running MIDlet
    public static M instance;

    public M() {
        System.gc();
        // Assigned before C is constructed, so instance is already non-null while C's constructor
        // runs.
        instance = this;
        // show the main canvas
        Display.getDisplay(this).setCurrent(new C());
    }

    // called when the application starts or resumes after being paused
    public final void startApp() {
        C.a();
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        // Always exits, whatever the value of unconditional.
        notifyDestroyed();
    }

}
