/**
 * Holds the game's constants: the file names for settings and saves, sound and image indices with
 * their counts, menu frame indices, menu text ids, the help illustration list and skill levels.
 * Each group is a run of small integer indices, and SND_COUNT and IMG_COUNT are each one past the
 * highest index in their group.
 */
public final class D {

	public static final int LOAD_MAXPHASE = 10;
	public static final String FILE_SETTINGS = "XX_SETTINGS";
	public static final String FILE_SAVEGAME = "XX_SAVE";



	/**
	 * Sound indices run 0 to 4 with no gaps, so a new sound needs index 5 and a count of 6.
	 */
	public static final int SND_COUNT = 5;
	public static final int SND_INTRO = 0;
	public static final int SND_EXPLOSION = 1;
	public static final int SND_STONE = 2;
	public static final int SND_GAME_OVER = 3;
	public static final int SND_START = 4;


	/**
	 * Image indices do not follow name order: IMG_LOGO2_2 is 3 while IMAGE_TOOL is 2, and 10 and
	 * 11 are not assigned here, yet IMG_COUNT still reserves 24 slots, 0 to 23.
	 */
	public static final int IMG_COUNT = 24;
	public static final int IMG_LOGO1 = 0;
	public static final int IMG_LOGO2_1 = 1;
	public static final int IMG_LOGO2_2 = 3;

	public static final int IMAGE_TOOL = 2;


	public static final int IMAGE_BKG_1 = 4;
	public static final int IMAGE_BKG_2 = 5;
	public static final int IMAGE_BKG_3 = 6;
	public static final int IMAGE_CLOUD_1 = 7;
	public static final int IMAGE_CLOUD_2 = 8;
	public static final int IMAGE_GROUND_BAR = 9;
	public static final int IMAGE_COLOR_FONT = 12;
	public static final int IMAGE_MONO_FONT = 13;
	public static final int IMAGE_CUBES = 14;
	public static final int IMAGE_BOMB_SHRIFT = 15;
	public static final int IMAGE_BOMB = 16;
	public static final int IMAGE_PAUSE = 17;
	public static final int IMAGE_DEMO = 18;
	public static final int IMAGE_PAUSE_ARROWS = 19;

	public static final int IMAGE_ARENA_1 = 20;
	public static final int IMAGE_FLYING_BOMB = 21;
	public static final int IMAGE_HAMMER_FIRE_1 = 22;
	public static final int IMAGE_HAMMER_FIRE_2 = 23;

	public static final int IMG_FLOUR_COUNT = 6;


	/** Menu frames */
	public static final int FR_MENU_TOPLEFT = 0;
	/**
	 * Frame indices run 0 to 11 in one sequence, ending at FR_ILLUSTR_TEST, whose value 11 is also
	 * the only entry of HELP_ILLUSTRATIONS.
	 */
	public static final int FR_MENU_TOPRIGHT = 1;
	public static final int FR_MENU_BOTTOMLEFT = 2;
	public static final int FR_MENU_BOTTOMRIGHT = 3;
	public static final int FR_MENU_WAIT = 4;

	public static final int FR_MENU_SCROLL_UP = 5;
	public static final int FR_MENU_SCROLL_DOWN = 6;
	public static final int FR_MENU_LEFT_0 = 7;
	public static final int FR_MENU_LEFT_1 = 8;
	public static final int FR_MENU_RIGHT_0 = 9;
	public static final int FR_MENU_RIGHT_1 = 10;
	public static final int FR_ILLUSTR_TEST = 11;


	/** MENU TEXTS */
	public static final int T_EMPTY = 0;
	/**
	 * Text ids run from 0 to 33 without gaps; T_SKILL_0 to T_SKILL_2 are three ids, matching
	 * SKILL_COUNT.
	 */
	public static final int T_GAMENAME = 1;
	public static final int T_CONTINUE = 2;
	public static final int T_NEWGAME = 3;
	public static final int T_HISCORES = 4;
	public static final int T_SETTINGS = 5;
	public static final int T_HELP = 6;
	public static final int T_ABOUT = 7;
	public static final int T_EXIT = 8;
	public static final int T_SKILL = 9;
	public static final int T_SOUND = 10;
	public static final int T_VIBRA = 11;
	public static final int T_ON = 12;
	public static final int T_OFF = 13;
	public static final int T_SKILL_0 = 14;
	public static final int T_SKILL_1 = 15;
	public static final int T_SKILL_2 = 16;
	public static final int T_SELECT = 17;
	public static final int T_MENU = 18;
	public static final int T_ABOUT_TEXT = 19;
	public static final int T_DEFAULTNAME = 20;
	public static final int T_HELP_TEXT = 21;
	public static final int T_ABC_DIMENSIONS = 22;
	public static final int T_ABC = 23;
	public static final int T_ERASE = 24;
	public static final int T_OK = 25;
	public static final int T_ENTER_HEADER = 26;
	public static final int T_NEXT_FIGURE = 27;
	public static final int T_HIDE = 28;
	public static final int T_SHOW = 29;
	public static final int T_DEMO = 30;
	public static final int T_YES = 31;
	public static final int T_NO = 32;
	public static final int T_CONFIRM = 33;




	//Помощь - иллюстрации
	public static final int[] HELP_ILLUSTRATIONS = new int[]{
		11,
	};




	/**
	 * With a count of 3 the levels span 0 to 2, and the default of 1 is the middle one.
	 */
	public static final int SKILL_COUNT = 3;
	public static final int SKILL_DEFAULT = 1;




}
