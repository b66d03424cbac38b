/*
 * Starts the program on a MIDP device: the constructor stores itself in instance, which other code
 * uses to load resources and quit, and shows a new GameView; startApp calls GameLoop.incomingCall
 * each time the app starts or resumes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet
extends MIDlet {

	public static GameMidlet instance;

	public GameMidlet() {
		System.gc();
		instance = this;
		Display.getDisplay(this).setCurrent(new GameView());
	}

	public final void startApp() throws MIDletStateChangeException {
		GameLoop.incomingCall();
	}

	public final void pauseApp() {
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}
}
