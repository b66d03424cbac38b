/*
 * Full-screen game canvas that runs the main loop and passes key input to Man. The constructor
 * starts a worker thread through newTask; run calls Load.doLoad and then repaints forever, and
 * each paint hands drawing to Man.paint. Key presses set action bits in Man.iPressCommand at once,
 * while releases are collected in iReleaseKeys and cleared only after the next paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class C extends Canvas implements Runnable {


	public static final int W = 176;
	public static final int H = 220;


	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_FIRE = -5;
	public static final int KEY_SOFTKEY1 = -6;
	public static final int KEY_SOFTKEY2 = -7;
	public static final int KEY_CLEAR = -8;
	public static final int KEY_SIDE = -10;
	public static final int KEY_RETURN = -11;
	public static final int KEY_ONE = 49;

	public static C instance;



	public static boolean bPaintOk;

	private static final int TASK_REPAINT = 1;
	private static final int TASK_SOUND = 2;
	public static int iTaskId = 0;


	private static long[] arrReleaseTime = new long[ 32 ];
	private static final int RELEASE_DELAY = 1500;


	/**
	 * Bitmask of actions released since the last paint, one bit per action index, built up in
	 * keyReleased.
	 */
	public static int iReleaseKeys;



	public C() {
		instance = this;
		setFullScreenMode(true);

		newTask( TASK_REPAINT );
	}


	/**
	 * Spins until run has taken the previous task id, so a pending id is never overwritten, then
	 * starts a thread that reads this id.
	 */
	public static final void newTask(int iTaskId) {
		while(C.iTaskId != 0) Thread.yield();
		C.iTaskId = iTaskId;
		new Thread(C.instance).start();
	}
	

	protected void paint( Graphics grScreen ) {
		Dev.grScreen = grScreen;
		Dev.switchToCanvas();

		Man.paint();
		bPaintOk = true;

		// Released bits are cleared only after Man.paint, so a key pressed and released within one
		// frame is still seen as set during that frame.
		Man.iPressCommand &= ~iReleaseKeys;
		iReleaseKeys = 0;

		Dev.grActive.setColor( 123,100,52 );
		Dev.fillRect( 0, 0, W, 1 );
	}


	public void run() {
		int iTaskId = C.iTaskId;
		C.iTaskId = 0;

		switch( iTaskId ) {
		case TASK_REPAINT:
			Load.doLoad();

			for(;;) {
				synchronized(this) {
					repaint();
					serviceRepaints();
					Thread.yield();
				}
			}

		}
	}


	protected void keyPressed(int keyCode) {
		int action = Keys.getAction( keyCode );

		// Each action index selects one bit, so action 3 sets the value 8.
		Man.iPressCommand |= 1 << action;
		arrReleaseTime[ action ] = System.currentTimeMillis() + RELEASE_DELAY;

		Man.keyPress( keyCode, action );
	}


	protected void keyRepeated(int keyCode) {
		// Auto-repeat is ignored for the left soft key, fire and the '5' key, so holding them
		// gives only one press.
		if (keyCode == KEY_SOFTKEY1 || keyCode == KEY_FIRE || keyCode == '5') return;
		keyPressed(keyCode);
		G._bFirstRot = true;
	}


	protected void keyReleased(int keyCode) {
		int action = Keys.getAction( keyCode );
		iReleaseKeys |= 1 << action;
		G._bFirstRot = false;
	}


	protected void hideNotify() {
		Man.incomingCall();
	}


}
