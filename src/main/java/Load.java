/*
 * Runs start-up loading while showing two logo screens and a progress bar. doLoad reads fonts,
 * texts and frames from one stream, then images, sounds and settings, calling nextLoadPhase after
 * each font and after the texts. paint moves iLogoState from LOGO1 to its wait state, and
 * nextLoadPhase later moves it to LOGO2, whose wait state redraws the bar on each phase. lLogoTime
 * is set when logo1 is drawn, and finishLoad waits it out, so logo1 stays up at least LOGO_TIME ms
 * before the main menu is requested.
 */
import java.io.DataInputStream;

public class Load {

	public static long		lLogoTime;

	public static long		LOGO_TIME			= 3000;

	public final static int	LOGOSTATE_LOGO1			= 0;		// use logo1
	public final static int	LOGOSTATE_LOGO1_WAIT	= 1;		// we wait for logo 1 to end its min time (make
																// it the
																// first logo displayed)
	public final static int	LOGOSTATE_LOGO2			= 2;		// 1st paint for smooth loading progress bar
	public final static int	LOGOSTATE_LOGO2_WAIT	= 3;		// drawing the progress bar
	public final static int	LOGOSTATE_WHITE			= 4;

	private static int		iLogoState			= LOGOSTATE_WHITE;

	/**
	 * ++ after each phase of loading, 10 phases needed
	 */
	public static int		iLoadPhase			= 0;
	/**
	 * Phase at which logo2 first appeared; the bar counts only the phases after it, so it starts
	 * empty.
	 */
	public static int		iFirstLogo2Phase	= 0;

	public final static void doLoad() {
		startLoad();

		DataInputStream dis = Dev.getFile( "/d" );
		try {
			for ( int i = 0; i < Fonts.FONT_COUNT; i++ ) {
				Dev.loadFont( dis, i );
				nextLoadPhase();
			}
			Dev.loadTexts( dis );
			nextLoadPhase();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}

		Dev.loadFrames( dis );
		dis = null;

		Dev.loadImage( D.IMAGE_TOOL );
		Snd.load();

		G.initPNG();
		G.initSizeDependent();
		Man.loadSettings();

		Man.bSavePresent = Dev.storeGet( D.FILE_SAVEGAME ) != null;

		finishLoad();

		Man.iNextScene = Man.SC_MENU_MAIN;
	}

	private final static void startLoad() {
		Dev.loadImage( D.IMG_LOGO1 );
		iLogoState = Load.LOGOSTATE_LOGO1;
		Dev.Load_Repaint();

		Dev.unloadImage( D.IMG_LOGO1 );

		Dev.loadImage( D.IMG_LOGO2_1 );

		Dev.loadImage( D.IMG_LOGO2_2 );
	}

	public final static void nextLoadPhase() {
		iLoadPhase++;

		if ( iLogoState == LOGOSTATE_LOGO1_WAIT && System.currentTimeMillis() > lLogoTime ) {
			// Staying on logo1 when the last phase arrives stops paint from dividing by
			// D.LOAD_MAXPHASE minus iFirstLogo2Phase, which would be zero.
			if ( iLoadPhase == D.LOAD_MAXPHASE ) {
				return;
			}

			iLogoState = LOGOSTATE_LOGO2;
			iFirstLogo2Phase = iLoadPhase;
			Dev.Load_Repaint();
		}
		else {
			if ( iLogoState == LOGOSTATE_LOGO2_WAIT ) {

				Dev.Load_Repaint();
			}
		}
	}

	public final static void paint() {

		final long t = System.currentTimeMillis();

		switch ( iLogoState ) {
		case Load.LOGOSTATE_LOGO1:
			iLogoState = LOGOSTATE_LOGO1_WAIT;
			Dev.drawImage( D.IMG_LOGO1, 0, 0, Dev.ANC_TOPLEFT );
			lLogoTime = t + LOGO_TIME;
			break;

		case LOGOSTATE_LOGO2:
			iLogoState = LOGOSTATE_LOGO2_WAIT;

			Dev.drawImage( D.IMG_LOGO2_1, 0, 0, Dev.ANC_TOPLEFT );

			int by = 202;
			Dev.setColor( Skin.COLOR_PROGRESS_DARK );
			Dev.fillRect( 4, by, 168, 17 );

		// The LOGO2 case has no break, so the first logo2 paint draws the dark background and then
		// the light bar. With iFirstLogo2Phase 2 and a maximum of 10, phase 6 fills 4/8 of
		// PROGRESS_WIDTH.
		case LOGOSTATE_LOGO2_WAIT:
			Dev.setColor( Skin.COLOR_PROGRESS_LIGHT );
			Dev.fillRect( Skin.PROGRESS_X0,
					Skin.PROGRESS_Y0,
					Skin.PROGRESS_WIDTH * ( Load.iLoadPhase - Load.iFirstLogo2Phase ) / ( D.LOAD_MAXPHASE - Load.iFirstLogo2Phase ),
					Skin.PROGRESS_HEIGHT );
			break;
		}
	}

	private final static void finishLoad() {
		while ( System.currentTimeMillis() <= lLogoTime ) {
			Thread.yield();
		}
	}
}
