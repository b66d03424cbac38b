/*
 * Builds the app's state in the constructor, where it stores itself and its Display in static
 * fields, restores or sets up MainCanvas, and then shows a new canvas; the pause and destroy
 * callbacks only report the change.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet {

  public static MainMidlet midlet;
  public static Display display;
  private static final String platform = System.getProperty("microedition.platform");
  public static boolean skipSetup;

  public MainMidlet() {
  System.gc();
  midlet=this;
  // When skipSetup is set, slot 1 comes from savedSlot and setup is skipped; either path runs
  // before the canvas below is created.
  if(skipSetup) { MainCanvas.slots[1]=MainCanvas.savedSlot; MainCanvas.pending=false; } else MainCanvas.setup();
  display = Display.getDisplay(this);
  display.setCurrent(new MainCanvas());
  }
  public final void startApp() throws MIDletStateChangeException {
  }
  public final void pauseApp() {
  notifyPaused();
  }
  public final void destroyApp(boolean flag) throws MIDletStateChangeException {
  notifyDestroyed();
  }
}
