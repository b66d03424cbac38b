/*
 * Drives the scene state machine: iScene is the screen shown, and a nonzero iNextScene is a
 * request that the next paint carries out. Requests below LAC_MIN switch scenes through
 * switchScene. Requests at or above LAC_MIN become iLongAction: that paint draws a wait frame, and
 * the following paint runs onAction, so slow work happens after the wait frame is up. keyPress
 * routes actions to menus, the name entry or the exit prompt. saveSettings and loadSettings share
 * one byte layout for settings, high scores and the entered name.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Man {

	public static final int		SC_MIN			= 100;
	public static final int		SC_LOAD			= 100;
	public static final int		SC_GAME			= 101;
	public static final int		SC_ENTER		= 102;
	public static final int		SC_MENU_CONFIRM_EXIT = 103;
	public static final int		SC_MENU_MIN		= 120;
	public static final int		SC_MENU_MAIN	= 120;
	public static final int		SC_MENU_SETTINGS = 121;
	public static final int		SC_MENU_ABOUT	= 122;
	public static final int		SC_MENU_HISCORES = 123;
	public static final int		SC_MENU_HELP	= 124;

	public static final int		LAC_MIN			= 200;					// long action codes
	public static final int		LAC_EXIT		= 200;					// asks to confirm exit
	public static final int		LAC_EXIT2		= 201;
	public static final int		LAC_SAVESETTINGS = 202;
	public static final int		LAC_SAVEHISCORES = 203;
	public static final int		LAC_LOADGAME	= 204;
	public static final int		LAC_GAMEOVER	= 205;

	public static final int		UAC_VIBRA		= 1;
	public static final int		UAC_SOUND		= 2;
	public static final int		UAC_SKILL		= 3;
	public static final int		UAC_SAVESETTINGS = 4;
	public static final int		UAC_CONTINUE	= 5;
	/**
	 * 206 and 208 lie in the long-action range, so when placed in iNextScene, paint defers them to
	 * onAction after the wait frame, like the LAC codes.
	 */
	public static final int		UAC_NEWGAME		= 206;
	public static final int		UAC_NEXT_FIGURE	= 7;
	public static final int		UAC_DEMO		= 208;

	public static int			iScene			= SC_LOAD;
	public static int			iNextScene		= 0;			// set to nonzero to switchScene
	/**
	 * While nonzero, keys are ignored, and the next paint runs this code through onAction.
	 */
	public static int			iLongAction		= 0;

	// menuMain items:
	private static final int	ITEM_MAIN_CONTINUE = 0;

	public static final int		ITEM_SETTINGS_SKILL = 0;
	public static final int		ITEM_SETTINGS_SOUND = 1;
	public static final int		ITEM_SETTINGS_VIBRA = 2;
	public static final int		ITEM_NEXT_FIGURE = 3;

	/**
	 * The item order Skill, Sound, Vibra, Next figure matches ITEM_SETTINGS_SKILL through
	 * ITEM_NEXT_FIGURE, indices 0 to 3, which onDrawValues uses to place each value.
	 */
	private final static short	arrMenuSettings[] = new short[] {
											Skin.MENUTYPE_MENU_SETTINGS,
											D.T_SETTINGS,
											D.T_SELECT,
											D.T_MENU,
											0,

											UAC_SAVESETTINGS,
											D.T_SKILL,
											D.T_SOUND,
											D.T_VIBRA,

											D.T_NEXT_FIGURE,

											UAC_SKILL,
											UAC_SOUND,
											UAC_VIBRA,
											UAC_NEXT_FIGURE
											};

	/**
	 * Each row has five header values, a sixth value (0 in the main menu, UAC_SAVESETTINGS or
	 * SC_MENU_MAIN elsewhere), its item texts, then one action per item in the same order. Main
	 * menu item 0 is Continue, matching ITEM_MAIN_CONTINUE.
	 */
	public static short[][]		arrMenuData		= {
											{
											Skin.MENUTYPE_MENU,
											D.T_GAMENAME,
											D.T_SELECT,
											D.T_EMPTY,
											0,

											0,
											D.T_CONTINUE,
											D.T_NEWGAME,
											D.T_DEMO,

											D.T_HISCORES,
											D.T_SETTINGS,
											D.T_HELP,
											D.T_ABOUT,
											D.T_EXIT,

											// item actions
											UAC_CONTINUE,
											UAC_NEWGAME,
											UAC_DEMO,
											SC_MENU_HISCORES,
											SC_MENU_SETTINGS,
											SC_MENU_HELP,
											SC_MENU_ABOUT,
											SC_MENU_CONFIRM_EXIT,

											},
											// -------------------------------------
											arrMenuSettings,
											// -------------------------------------
											{
												Skin.MENUTYPE_ABOUT,
												D.T_ABOUT,
												D.T_EMPTY,
												D.T_MENU,
												0,
												SC_MENU_MAIN,
												D.T_ABOUT_TEXT,
											},
											// -------------------------------------
											{
												Skin.MENUTYPE_HISCORES,
												D.T_HISCORES,
												D.T_EMPTY,
												D.T_MENU,
												0,
												SC_MENU_MAIN
											},
											// ------------------------------------- 
											{
												Skin.MENUTYPE_HELP,
												D.T_HELP,
												D.T_EMPTY,
												D.T_MENU,
												0,
												SC_MENU_MAIN,
												D.T_HELP_TEXT,
											}
	}; // end of array of menus

	public static int			iSkill			= 1;
	public static boolean		bNextFigure		= true;

	/**
	 * Set by each settings toggle and cleared on entering the settings scene; UAC_SAVESETTINGS
	 * writes storage only when it is set.
	 */
	private static boolean		bSettingsModified;
	/**
	 * Keeps the intro sound to one play per main-menu stay; starting a game scene clears it.
	 */
	private static boolean		bIntroPlayed;

	public static boolean		bSavePresent;

	public static boolean		_bStartWithContinue = false;

	public final static void onAction( int iAction ) {
		switch ( iAction ) {

		case Man.UAC_VIBRA:
			bSettingsModified = true;
			Snd.bVibraOn = !Snd.bVibraOn;
			break;

		case Man.UAC_SOUND:
			bSettingsModified = true;
			Snd.reverse();
			break;

		case UAC_NEXT_FIGURE:
			bSettingsModified = true;
			bNextFigure = !bNextFigure;
			break;

		case UAC_SKILL:
			bSettingsModified = true;
			// Skill cycles 0, 1, 2, shown as text D.T_SKILL_0 + iSkill.
			iSkill = ( iSkill + 1 ) % D.SKILL_COUNT;
			break;

		case UAC_SAVESETTINGS:
			Menus.doAction( bSettingsModified ? LAC_SAVESETTINGS : Man.SC_MENU_MAIN );
			break;

		case UAC_CONTINUE:
			Snd.sndStop();
			if ( G._iDemo != 0 ) {
				G._iDemo = 0;
				if ( !bSavePresent ) {
					G.loadAfterDemo();
				}
				else {
					G.game_new();
				}
			}
			// With no game in memory this requests LAC_LOADGAME, a long action, so the save is
			// read after the wait frame is shown.
			iNextScene = G.bGameInProgress ? SC_GAME : LAC_LOADGAME;
			G.bPaused = true;
			G.iPauseRot = 0;
			break;

		case UAC_NEWGAME:
			Snd.sndStop();
			G._iDemo = 0;
			// Starting over deletes the saved game, so Continue is no longer backed by a save.
			Dev.storeDelete( D.FILE_SAVEGAME );
			iNextScene = SC_GAME;

			// Skill and next-figure choices reach G only when a game or demo starts; the toggles
			// in this method change only Man and Snd fields.
			G.iSkill = iSkill;
			G._bNextFigure = bNextFigure;
			
			G._iForNextLevelCount = 0;
			G._iBoxTypeCount = G.START_BOX_COUNT;

			G.game_new();
			break;

		case UAC_DEMO:
			Snd.sndStop();
			G._iDemo = 30;
			iNextScene = SC_GAME;

			G._bNextFigure = bNextFigure;
			G.iSkill = iSkill;

			G.game_new();
			break;

		case LAC_EXIT:
			iNextScene = SC_MENU_CONFIRM_EXIT;
			break;

		case LAC_LOADGAME:
			// Makes the first game paint show the level banner and hold back the next step.
			_bStartWithContinue = true;
			G.bPaused = false;
			G.loadGame();
			iNextScene = SC_GAME;
			break;

		case LAC_GAMEOVER:
			G.bGameInProgress = false;
			G.bGameInProgress_real = false;

			// A score equal to the last high-score entry does not qualify: with that entry at 500,
			// a score of 500 goes to the table and 501 goes to name entry.
			iNextScene = G.iScore <= Menus.hisc_arrScore[ Skin.HISC_LASTENTRY ] ? SC_MENU_HISCORES
					: SC_ENTER;

			break;

		case LAC_EXIT2:
			Dev.terminate();
			break;

		case LAC_SAVESETTINGS:
			saveSettings();
			iNextScene = SC_MENU_MAIN;
			break;

		case LAC_SAVEHISCORES:
			saveSettings();
			iNextScene = SC_MENU_HISCORES;
			break;
		}
	}

	public final static void onDrawValues() {

		switch ( iScene ) {

		case Man.SC_MENU_SETTINGS:
			Menus.drawValue( ITEM_SETTINGS_SKILL, D.T_SKILL_0 + iSkill );
			Menus.drawOnOff( ITEM_SETTINGS_SOUND, Snd.bSoundOn );
			Menus.drawOnOff( ITEM_SETTINGS_VIBRA, Snd.bVibraOn );
			Menus.drawHideShow( ITEM_NEXT_FIGURE, bNextFigure );
			break;
		}
	}

	public final static void switchScene() {

		// Cleared on every switch, so items disabled for one menu do not carry into the next.
		Menus.iDisableBits = 0;
		switch ( iNextScene ) {
		case SC_MENU_HISCORES:
			break;

		case SC_MENU_MAIN:
			// Continue is disabled through bit ITEM_MAIN_CONTINUE only when there is neither a
			// save nor a game in memory.
			if ( !bSavePresent ) {
				if ( !G.bGameInProgress ) {
					Menus.iDisableBits = 1 << ITEM_MAIN_CONTINUE;
			}
			}

			// iScene still holds the old scene here because it is assigned after this switch;
			// coming back from the game resets the cursor to the first item.
			if ( iScene == SC_GAME ) {
				Menus.iRequestedCurrentItem = 0;
			}

			
			if ( !bIntroPlayed && Snd.bSoundOn ) {
				Snd.sndPlay( D.SND_INTRO );
				bIntroPlayed = true;
			}
			break;
		case SC_GAME:
			// A real game sets the _real flags directly, while a demo copies the current flags
			// into them before the next lines overwrite bGameInProgress and bSavePresent.
			if ( G._iDemo == 0 ) {
				G.bGameInProgress_real = true;
				G.bSavePresent_real = false;
			}
			else {
				G.bGameInProgress_real = G.bGameInProgress;
				G.bSavePresent_real = bSavePresent;
			}
			
			G.bGameInProgress = true;
			bSavePresent = false;
			
			bIntroPlayed = false;
			Snd.sndPlay( D.SND_START );
			break;

		case SC_MENU_SETTINGS:
			bSettingsModified = false;
			break;
		case SC_ENTER:
			Menus.Enter_construct();
			break;

		}

		// Only scenes at or above SC_MENU_MIN are menus that need a constructed item list.
		if ( iNextScene >= SC_MENU_MIN ) {
			Menus.constructMenu();
		}

		iScene = iNextScene;

		System.gc();
	}

	/**
	 * Externally called for every key-press
	 */
	public final static void keyPress( int iKey, int iAction ) {
		// Keys are dropped while a switch or long action is pending, so a second press cannot
		// queue another request.
		if ( iLongAction != 0 || iNextScene != 0 ) {
			return;
		}

		switch ( iScene ) {
		// Game keys are not handled here; paint reads them through G.processKeyState each frame.
		case SC_GAME:
			break;

		default:
			// is a menu
			if ( iScene >= SC_MENU_MIN ) {
				Menus.operateMenu( iAction );
			}
			else if ( iScene == SC_ENTER ) {
				Menus.Enter_KeyPress( iKey, iAction );
			}
			else if ( iScene == SC_MENU_CONFIRM_EXIT ) {

				switch ( iAction ) {
				// In this scene Keys maps the left soft key to ACT_PAUSE, matching the Yes label
				// that paint draws on the left.
				case Keys.ACT_PAUSE:
					iNextScene = LAC_EXIT2;
					break;

				case Keys.ACT_BACK:
					Menus.iRequestedCurrentItem = 0;
					iNextScene = SC_MENU_MAIN;
					break;
				}
			}
			break;
		}
	}

	/**
	 * Draws current screen, also works with switching between & executing long action codes
	 */
	public final static void paint() {
		// A long action runs on the paint after the one that drew the wait frame, and that paint
		// draws nothing else.
		if ( iLongAction != 0 ) {
			onAction( iLongAction );

			iLongAction = 0;
			return;
		}

		if ( iNextScene != 0 ) {
			if ( iNextScene >= LAC_MIN ) {
				iLongAction = iNextScene;
				if ( iNextScene != SC_MENU_CONFIRM_EXIT && iNextScene != LAC_EXIT2 )
				{
					Dev.drawFrame( D.FR_MENU_WAIT, Dev.W2, Dev.H2 );
				}
			}
			else {
				switchScene();
			}

			// Clearing iPressCommand drops any soft-key command queued for the old scene.
			iNextScene = 0;
			iPressCommand = 0;
			return;
		}

		switch ( iScene ) {
		case SC_GAME:
			Snd.sndExecVibra();

			G.processKeyState();
			G.update();

			if ( _bStartWithContinue ) {
				_bStartWithContinue = false;
				G._iLevelBanner = G.BANNER_LEVEL;
				// Resuming from a save delays the next step by 3000 plus 4000, that is 7000
				// game-time units.
				G._lNextStepTime = G._lGameTime + 3000 + 4000;
			}

			G.render();
			break;

		case SC_LOAD:
			Load.paint();
			break;

		case SC_ENTER:
			Menus.Enter_paint();
			break;
		case SC_MENU_CONFIRM_EXIT:
			Dev.drawImage( D.IMG_LOGO2_1 );

			// Six copies of logo2_2 are tiled side by side under logo2_1.
			for ( int i = 0; i < 6; i++ ) {
				Dev.drawImage( D.IMG_LOGO2_2, i * Dev.images[ D.IMG_LOGO2_2 ].getWidth(),
						Dev.images[ D.IMG_LOGO2_1 ].getHeight(), 0 );
			}

			Dev.setColor( Skin.COLOR_MENU_BACK );
			Dev.fillRect( 17, 88, 141, 44 );
			Dev.setColor( Skin.COLOR_MENU_LINES );
			Dev.grActive.drawRect( 17, 88, 141, 44 );
			Skin.drawBox( 21, 92, 155, 128 );

			Dev.drawText( 0, D.T_CONFIRM, Dev.W2, Dev.H2, Dev.AA_CENTER );

			Dev.drawText( 0, D.T_YES, Skin.MENU_SOFTKEY_X1, Skin.MENU_SOFTKEY_Y, Dev.AA_BOTTOMLEFT );
			Dev.drawText( 0, D.T_NO, Skin.MENU_SOFTKEY_X2, Skin.MENU_SOFTKEY_Y, Dev.AA_BOTTOMRIGHT );
			break;
		default:
			// menu
			Menus.paint();
			break;
		}
	}

	/**
	 * For commands that are performed on soft keys' press
	 */
	public static int	iPressCommand;

	/**
	 * Saves name from the Enter as well!
	 */
	public final static void saveSettings() {
		// Writes sound, vibra, skill as one byte, the next-figure flag, the whole name-length
		// array, each entry's name bytes and int score, then the entered name's length byte and
		// bytes. loadSettings must read in this order. On an exception storeSet is never reached,
		// so storage keeps its old record.
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( bas );

		try {
			dos.writeBoolean( Snd.bSoundOn );
			dos.writeBoolean( Snd.bVibraOn );

			dos.write( iSkill );

			dos.writeBoolean( bNextFigure );

			dos.write( Menus.hisc_arrLength );
			for ( int i = 0; i < Skin.HISC_COUNT; i++ ) {
				dos.write( Menus.hisc_arrName[ i ] );
				dos.writeInt( Menus.hisc_arrScore[ i ] );
			}

			dos.write( Menus.enter_iLength );
			dos.write( Menus.enter_arrText, 0, Menus.enter_iLength );

			Dev.storeSet( D.FILE_SETTINGS, bas );
		}
		catch ( Exception e ) {
		}
	}

	/**
	 * Loads name! name in enter field!!!
	 */
	public final static void loadSettings() {
		// A null record or a read error sends control to the catch, which resets every high-score
		// entry to the default name and a zero score; values read before the failure keep what was
		// loaded.
		DataInputStream dis;

		try {
			dis = Dev.storeGet( D.FILE_SETTINGS );

			Snd.bSoundOn = dis.readBoolean();
			Snd.bVibraOn = dis.readBoolean();

			iSkill = dis.readByte();

			bNextFigure = dis.readBoolean();

			dis.read( Menus.hisc_arrLength );
			for ( int i = 0; i < Skin.HISC_COUNT; i++ ) {
				dis.read( Menus.hisc_arrName[ i ] );
				Menus.hisc_arrScore[ i ] = dis.readInt();
			}

			// The stored length byte decides how many name bytes are read back into the entry
			// buffer.
			Menus.enter_iLength = dis.read();
			dis.read( Menus.enter_arrText, 0, Menus.enter_iLength );
		}
		catch ( Exception e ) {
			for ( int i = 0; i < Skin.HISC_COUNT; i++ ) {
				Menus.hisc_arrLength[ i ] = (byte) Dev.copyText( D.T_DEFAULTNAME, Menus.hisc_arrName[ i ] );
				Menus.hisc_arrScore[ i ] = 0;
			}
		}
	}

	/**
	 * On an interrupting call this drops any pending soft-key command and pauses a running game.
	 */
	public final static void incomingCall() {
		iPressCommand = 0;
		if ( iScene == SC_GAME ) {
			G.bPaused = true;
		}
	}

}
