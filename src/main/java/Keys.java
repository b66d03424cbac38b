/**
 * Translates raw key codes into the game's action codes. The digit keys 2, 8, 4 and 6 give the
 * four directions, 5 and C.KEY_FIRE give fire, 1 and 3 give ACT_BOMB and ACT_THREE, and
 * C.KEY_SOFTKEY2 gives ACT_MENU. ENTER_KEY_ERASE depends on Man.iScene: it returns ACT_PAUSE in
 * the game or exit-confirm scene and ACT_OK elsewhere. Any other code goes to
 * C.instance.getGameAction, and 0 is returned if that throws. Each BIT_ constant sets the single
 * bit numbered by its action, so action values up to 21 fit in one int mask.
 */
public class Keys {

	public static final int	ACT_UP			= 1;
	public static final int	ACT_DOWN		= 6;
	public static final int	ACT_LEFT		= 2;
	public static final int	ACT_RIGHT		= 5;
	public static final int	ACT_FIRE		= 8;
	public static final int	ACT_PAUSE		= 20;
	public static final int	ACT_MENU		= 21;

	public static final int	ACT_BOMB		= 3;
	public static final int	ACT_THREE		= 4;

	public static final int	ACT_OK			= ACT_FIRE;
	public static final int	ACT_BACK		= ACT_MENU;

	public static final int	BIT_UP			= 1 << ACT_UP;
	public static final int	BIT_DOWN		= 1 << ACT_DOWN;
	public static final int	BIT_LEFT		= 1 << ACT_LEFT;
	public static final int	BIT_RIGHT		= 1 << ACT_RIGHT;
	public static final int	BIT_FIRE		= 1 << ACT_FIRE;
	public static final int	BIT_PAUSE		= 1 << ACT_PAUSE;
	public static final int	BIT_MENU		= 1 << ACT_MENU;

	public static final int	BIT_BOMB		= 1 << ACT_BOMB;
	public static final int	BIT_THREE		= 1 << ACT_THREE;

	public static final int	ENTER_KEY_ERASE	= C.KEY_SOFTKEY1;

	public static final int getAction( int keyCode ) {
		switch ( keyCode ) {
		case '2':
			return ACT_UP;
		case '8':
			return ACT_DOWN;
		case '4':
			return ACT_LEFT;
		case '6':
			return ACT_RIGHT;

		case ENTER_KEY_ERASE:
			if ( Man.iScene == Man.SC_GAME || Man.iScene == Man.SC_MENU_CONFIRM_EXIT ) {
				return Keys.ACT_PAUSE;
			}
			return Keys.ACT_OK;
		case C.KEY_FIRE:
		case '5':
			return ACT_FIRE;
		case C.KEY_SOFTKEY2:
			return ACT_MENU;

		case '1':
			return ACT_BOMB;
		case '3':
			return ACT_THREE;
		}

		try {
			return C.instance.getGameAction( keyCode );
		}
		catch ( Exception e ) {
		}

		return 0;
	}

	public static final int ENTER_TEXT_SOFT1 = 24;

}
