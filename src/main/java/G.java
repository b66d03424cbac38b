/*
 * Runs a falling-stone matching game played on a cylinder of 10 columns by 12 rows, with all of
 * its state kept in static fields. The player turns the cylinder to choose the column a three-cell
 * figure falls into and cycles the figure's cells, and runs of three or more matching cells
 * explode and score. processKeyState turns the bits in Man.iPressCommand into moves. update
 * advances the model by elapsed game time, and render draws the scene and advances the _iMain tick
 * that update's end-game spin reads. On a landing, analize marks runs in the high byte of _cells
 * and gamePlay scores them and starts a tick-counted explosion loop in update; marked cells are
 * then removed and analize runs again until no run is left, when the next figure spawns. Bombs,
 * the hammer figure, the level-end effect and a scripted demo run through the same loop, and
 * saveBeforeDemo and loadAfterDemo move the play state through the _clone fields.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class G {
	public static final byte	skipArenaStone[]	=
	        new byte[] { 5, 4, 4, 3, 2, 2, 1, 1, 0, 5, 5 };

	// Platform
	public static final int		DEG_360				= 360;
	/**
	 * Minimum game time in ms between two left/right turns in processKeyState: TIME_MIN_ROT while
	 * _bFirstRot is set, TIME_MIN_FIRST_ROT otherwise.
	 */
	public static final int		TIME_MIN_ROT		= 150;
	public static final int		TIME_MIN_FIRST_ROT	= 200;
	public static final int		TIME_ANIM_ROT		= 175;

	/**
	 * The same gates for starting an up/down cycle of the figure's cells: 200 ms while _bFirstRot
	 * is set, 400 ms otherwise.
	 */
	private static final int	TIME_MIN_UP_DOWN_ROT		= 200;
	private static final int	TIME_MIN_UP_DOWN_FIRST_ROT	= 400;

	/**
	 * Columns around the cylinder; one column step is 360 / 10 = 36 degrees of _iRotAround, and
	 * cell images exist only for half the slots plus one because the far side is drawn mirrored.
	 */
	public static final int		COL_COUNT			= 5 * 2;
	public static final int		HALF_COL_COUNT		= COL_COUNT / 2;

	/**
	 * Rows stored per column in _cells. FIG_SIZE is the cell count of a figure and GAME_HEIGHT the
	 * row where each new figure enters; a landing that leaves the current column with GAME_HEIGHT
	 * cells or more ends the game in gamePlay.
	 */
	public static final int		ROW_COUNT			= 12;
	public static final int		FIG_SIZE			= 3;
	public static final int		GAME_HEIGHT			= 10;

	/**
	 * Background panorama: two 368 px tiles cover the full 360 degrees, so a 36-degree turn
	 * scrolls it by about 73 px in renderBkg.
	 */
	public static final int		TILE_W				= 368;
	public static final int		PAN_TILE_COUNT		= 2;
	public static final int		PAN_W				= TILE_W * PAN_TILE_COUNT;

	/**
	 * _iMain, the render tick counter, wraps at this value.
	 */
	public static final int		ANIM_TICK_COUNT		= 0x1000;

	public static final int		CLOUDS_SPEED		= 2;
	public static final int		SKY_WIDTH			= 60;

	public static final int		COLOR_WHITE			= 0xffffff;

	public static final int		IMAGE_PAUSE_X		= 3;

	// Game logic
	public static final int		HYPER_SPEED			= 1;
	/**
	 * Normal step delay in ms is SPEED_LOW - iSkill * SPEED_INCREMENT, e.g. 1000 ms at iSkill 0
	 * and 500 ms at iSkill 2; HYPER_SPEED is the 1 ms delay of a figure dropped with fire.
	 */
	public static final int		SPEED_LOW			= 1000;
	public static final int		SHIFT_Y_SIZE		= 16;
	public static final int		SPEED_INCREMENT		= 250;
	/**
	 * Plain stone types at the start of a game, matching the - 3 used to index NEXT_LEVEL_AFTER.
	 */
	public static final int		START_BOX_COUNT		= 3;


	/**
	 * Chances are 1 in N, drawn as random(N) returning N - 1: a joker 1 in 15, a blocking stone 1
	 * in 10, a hammer figure 1 in 20 per eligible figure.
	 */
	public static final int		PROBABILITY_ANY_STONE	= 15;
	public static final int		PROBABILITY_STONE_NONE	= 10;
	public static final int		PROBABILITY_HAMMER		= 20;

	/**
	 * Cell codes kept in the low byte of _cells: 0 to 8 plain stones, BOXTYPE_NONE never matches,
	 * BOXTYPE_ANY matches any stone and blinks with code 11, 12 and 13 are the two explosion
	 * frames, 14 the level-end block, 15 the hammer block, 28 the filler cell of a hammer figure
	 * (skipped by render_col) and 255 an empty cell.
	 */
	public static final int		BOXTYPE_HUMMER			= 15;
	public static final int		BOXTYPE_HAMMER_EMPTY	= 28;
	public static final int		BOXTYPE_EMPTY			= 255;
	public static final int		BOXTYPE_EXPLOSION_1		= 12;
	public static final int		BOXTYPE_EXPLOSION_2		= 13;
	public static final int		BOXTYPE_END_LEVEL		= 14;
	public static final int		BOXTYPE_ANY				= 10;
	public static final int		BOXTYPE_NONE			= 9;

	/**
	 * A hammer figure can come only once more than this many figures have been generated since the
	 * last hammer or level-up.
	 */
	public static final int		HAMMER_CORRECTION	= 5;

	/**
	 * Values of _iRotDirection: no cycle pending, or a pending up or down cycle of _curFigure that
	 * update applies.
	 */
	public static final int		ROT_NONE			= 0;
	public static final int		ROT_UP				= 1;
	public static final int		ROT_DOWN			= 2;

	/**
	 * _iFrameModel starts at 0 and the pending cycle is applied once it reaches 8.
	 */
	public static final int		START_POINT_ANIMATION	= 0;
	public static final int		END_POINT_ANIMATION		= 8;
	/**
	 * Model step delays in ms after game over or a level-up (6000) and for the level-completed
	 * screen (3000).
	 */
	public static final int		TIME_GAME_END			= 6000;
	public static final int		TIME_BOMB_FLY			= 1000;
	public static final int		TIME_LEVEL_COMPLETED	= 3000;

	/**
	 * States of _iBombMove: -15 means no bomb, 24 down to 0 is the bomb in flight (one unit per
	 * update), -1 is the bomb reaching the bottom row, and -100 means its explosion is running and
	 * the bomb has not yet returned to rest.
	 */
	public static final int		BOMB_DOWN_POINT			= -15;
	public static final int		AFTER_BOMB_EXPLOSION	= -100;
	public static final int		BOMB_UP_POINT			= 24;
	public static final int		BOMB_VISIBLE			= -1;

	public static final int		LEVEL_STONE_NONE	= 2;
	public static final int		LEVEL_ANY_STONE		= 0;
	/**
	 * Reaching this level in gamePlay shows the win banner instead of the level-end effect.
	 */
	public static final int		LAST_LEVEL			= 22;

	/**
	 * Start value of the game-over and win banners; BANNER_LEVEL is stored in _iLevelBanner,
	 * _iLevelCompleted and _iLevelCompletedEffect while those phases run, and LEVEL_COMMON is the
	 * level a new game starts on.
	 */
	public static final int		BANNER_ON			= 60;
	private static final int	LEVEL_COMMON		= 1;
	public static final int		BANNER_LEVEL		= 30;

	/**
	 * Upper bound of _iBoxTypeCount; gamePlay undoes an increment past it, so plain draws of 0 to
	 * 8 never produce BOXTYPE_NONE or BOXTYPE_ANY.
	 */
	public static final int		STONE_TYPE_COUNT	= 9;

	/**
	 * MAX_BONUS is also the amount the shown score catches up by every second frame; BONUS_DEC is
	 * how many frames the chain multiplier stays on screen.
	 */
	public static final int		MAX_BONUS			= 10;
	public static final int		BONUS_UP_BORDER		= MAX_BONUS * 2;
	public static final int		BONUS_DEC			= 20;

	/**
	 * Ticks of one explosion loop: frame 1 is shown below tick 5, frame 2 after, pieces fly
	 * outward above tick 10, and cells are removed at tick 20.
	 */
	public static final int		MAX_EXPLOSION_LOOP	= 20;

	// Rotates
	private static final int	WHEN_MOVE_START		= 10;

	public static final int		ROT_AROUND_GAME_END	= 720;

	/**
	 * One column's worth of degrees per handled pause-rotation key.
	 */
	public static final int		ROT_WHEN_PAUSED_INCREMENT	= DEG_360 / COL_COUNT;

	public static final int		SCORES_X			= 3;
	public static final int		SCORES_Y			= 3;
	private static final int	SLOW_SCORES_INC		= MAX_BONUS;

	public static final int		COUNT_DOWN_X		= 145;

	// Key events & coords
	public static final int		ROTATE_RIGHT		= 1;
	public static final int		ROTATE_LEFT			= -1;

	// Rise of the bonus text per frame
	private static final int	BONUS_STEP			= 3;

	// hammer rise height
	public static final float[]	heightHammer		= { 0.0F, 3.4F, 5.6F,
	        8.4F, 11.2F, 14.0F, 16.8F, 19.6F, 22.4F, 25.2F, 28.0F, 30.8F, 33.6F,
	        36.4F };

	/**
	 * Explosion waves needed for the next level, indexed by _iBoxTypeCount - 3; _iBoxTypeCount
	 * runs from 3 to 9, matching the seven entries.
	 */
	private static final int[]	NEXT_LEVEL_AFTER	= new int[] { 20, 35, 40,
					45, 50, 55, 65 };


	/**
	 * Layout values derived from image sizes in initPNG.
	 */
	public static int	IMAGE_PAUSE_MENU_Y;
	public static int	IMAGE_MENU_X;
	public static int	IMAGE_FLOUR_W;
	public static int	IMAGE_FLOUR_H;

	public static int	IMAGE_BOMB_X;
	public static int	IMAGE_BOMB_W;
	public static int	IMAGE_BOMB_H;

	/**
	 * Degrees per column step, set to 36 by initSizeDependent.
	 */
	public static float	ROT_INCREMENT;


	/**
	 * Difficulty: shortens the step delay by 250 ms per level of skill and is saved as a single
	 * byte.
	 */
	public static int				iSkill;

	public static int				iScore;
	public static boolean			bPaused;

	/**
	 * bGameInProgress and Man.bSavePresent are reset from these _real copies whenever the game
	 * returns to the main menu, by the menu key or at the end of the demo.
	 */
	public static boolean			bGameInProgress;
	public static boolean			bGameInProgress_real;
	public static boolean			bSavePresent_real;

	// Platform
	public static int				_iRotAround;
	/**
	 * _iRotAround as of the last render, read by renderBkg; _iLastRotatedAngle holds the angle
	 * before the last turn.
	 */
	public static float				_iVisualRotAround;
	public static float				_iLastRotatedAngle;
	/**
	 * Extra view angle while paused, changed by left/right in processKeyState and cleared by
	 * render when not paused.
	 */
	public static int				iPauseRot	= 0;

	// FPS
	public static long				_lGameTime;
	public static long				_lLastRotatedTime;
	public static long				_lLastSystemCurrentMillis;
	public static long				_lNextStepTime;
	/**
	 * Time left until the next step, which renderFallingObj turns into a sub-row offset for a
	 * smooth fall.
	 */
	public static long				timeInterp;
	/**
	 * Game time of the last up/down request, for the bUDSignal gate.
	 */
	public static long				_lLastRotUpDownTime;

	static final byte				CUBE_AREA			= G.ROW_COUNT
										* G.COL_COUNT;

	/**
	 * Figure cells, index 0 at the bottom; a null _curFigure means nothing is falling, as between
	 * a landing and the end of the explosions it caused.
	 */
	public static byte[]			_curFigure;
	public static byte[]			_nextFigure;

	/**
	 * Filled cells per column; they are kept packed in rows 0 to height - 1, which canMoveTo and
	 * the removal loops rely on.
	 */
	public static byte[]			_colHeight;

	/**
	 * Indexed [column][row]. Marks are separate bits: 0x100 for row runs, bombs, hammer and
	 * level-end blasts, 0x200 vertical, 0x400 and 0x800 the two diagonals, so a cell in several
	 * runs keeps them all and any nonzero high byte means it explodes.
	 */
	public static short[][]			_cells; // low byte: box type, high byte: explosion marks
	/**
	 * Score popups as {value, y}; a slot with y below 20 is free, and render moves a used one up 3
	 * px per frame.
	 */
	public static int[][]			_drawBonus			= new int[COL_COUNT][2];

	static byte[]					_groundRow, _groundCol;

	// FPS
	public static int				_iFPSCounter;

	// Clouds
	public static int				_iPrevCloudX;
	public static int				_iCurCloudX;
	public static int				_iCloudsDifference;
	public static int				_iCloudIncX;

	/**
	 * Render tick counter, advanced only while not paused.
	 */
	public static int				_iMain;
	/**
	 * Toggles between 0 and 1 every third render tick: added to BOXTYPE_ANY it blinks the joker,
	 * and it also picks the hammer sprite frame and mirrors the bomb.
	 */
	private static int				_iLoopAnyStone;

	/**
	 * Cloud positions; a y of -1 means the cloud has not been placed yet, which getCloudY checks
	 * for the other cloud.
	 */
	public static int				_iCloudX1, _iCloudX2, _iCloudY1 = -1,
	        _iCloudY2 = -1;

	/**
	 * World column and row of the bottom cell of the falling figure.
	 */
	public static int				_iCurCol, _iCurRow;

	/**
	 * Number of plain stone types random figures draw from.
	 */
	public static int				_iBoxTypeCount		= START_BOX_COUNT;
	/**
	 * Figures generated since the last hammer figure or level-up; set to -1 at those points and
	 * counted up by each generateFigure.
	 */
	public static int				_iForHummerCount;


	/**
	 * Pending up/down cycle (ROT_*) and its frame counter.
	 */
	public static int				_iRotDirection;
	public static int				_iFrameModel;

	public static int				_iGroundCubeCount;
	public static int				_iAnyStoneInFalFigure;
	public static int				_iAnyStoneInNextFigure;

	/**
	 * Index into the analize result of a row run found across column 0; _bCollisionAccount tells
	 * whether one was stored for the current row.
	 */
	public static int				_iForCollision;
	/**
	 * Bomb state (see BOMB_*) and the row the bomb explodes on.
	 */
	public static int				_iBombMove;
	public static int				_iBombRow;

	/**
	 * Explosion waves counted toward NEXT_LEVEL_AFTER; only the first wave of a chain counts.
	 */
	public static int				_iExplosionForLevelCount;
	public static int				_iLevel;
	public static int				_iBombCount;
	/**
	 * Cycles 0, 1, 2 across level-ups; its value picks the special stones, and the wrap to 0 adds
	 * a stone type.
	 */
	public static int				_iForNextLevelCount;
	/**
	 * Phase counters, each nonzero while its phase is shown: game over and win banners, the level
	 * banner, the level-completed screen and the level-end effect, which holds -1 during its
	 * blasts.
	 */
	public static int				_iYouWin;
	public static int				_iGameOver;
	public static int				_iLevelBanner;
	public static int				_iLevelCompleted;
	public static int				_iLevelCompletedEffect;
	/**
	 * Target height of the level-end fill, and the tallest column, recomputed by render_col every
	 * frame.
	 */
	public static int				_iMaxCurrentColHeight;
	public static int				_iMaxHeight;

	/**
	 * Waves in the current chain; multiplies the score of each wave and is reset when a new figure
	 * spawns.
	 */
	public static int				_iFastRotate;
	/**
	 * _iBonus is the last wave's score; _iSlowScoresRest is the part not yet added to the shown
	 * score _iScoreToShow.
	 */
	public static int				_iBonus;
	public static int				_iSlowScoresRest;

	/**
	 * 0 in normal play, positive while the demo runs, and -1 while a running demo is parked for an
	 * explosion, bomb or hammer, put back to 30 when that ends.
	 */
	public static int				_iDemo;
	/**
	 * Frames left for the multiplier popup, and the multiplier shown.
	 */
	public static int				_iBonusDec;
	public static int				_iMultiplyScores;

	/**
	 * 0 when no explosion runs; otherwise the explosion tick count, advanced by update up to
	 * MAX_EXPLOSION_LOOP.
	 */
	public static int				_iExplosureLoopAction;
	/**
	 * Counts explosion ticks and is reset when the cells are removed.
	 */
	public static int				_iRotExplCubes;
	public static int				_iScoreToShow;
	public static int				_iFirstGenerate;

	/**
	 * Frames before leaving for the main menu once the demo has shown all its figures.
	 */
	public static int				_iDemoDelay;

	public static int				iRotExpl;


	/**
	 * Selects the shorter turn and cycle gates in processKeyState; generateFigure clears it.
	 */
	public static boolean	_bFirstRot;
	/**
	 * Set by each generateFigure; lets gamePlay request the landing sound.
	 */
	public static boolean	_bStoneFallSnd;
	public static boolean	_bNextFigure;
	public static boolean	_bHyperSpeed;
	public static boolean	_bBoxtypeAny;
	public static boolean	_bBoxtypeNone;
	public static boolean	_bEndGame;
	/**
	 * _bHummerAction is set while the current figure is a hammer; _bHummerActionTwin keeps it
	 * while a bomb runs.
	 */
	public static boolean	_bHummerAction;
	public static boolean	_bHummerActionTwin;
	public static boolean	_bCollisionAccount;
	public static boolean	_bDemoSNDExplosion;
	public static boolean	_bDemoSNDStone;
	public static boolean	_bHummerNext;

	/**
	 * Index of the demo's current figure in the script tables.
	 */
	private static int		_figureDemoCounter;
	public static int		_iDemoExplosion;

	/**
	 * Next rows to use in the up/down and left/right demo scripts; _demoExplosionCounter counts
	 * demo explosion starts.
	 */
	private static int		_demoRotationUDCounter;
	private static int		_demoRotationLRCounter;
	private static int		_demoExplosionCounter;

	/**
	 * Set once the demo has dropped its bomb, so DEMO_BOMB triggers only one.
	 */
	private static boolean	demoBomb;

	/**
	 * Limit on how often a demo explosion is swapped with the grid as it stood before the
	 * explosion.
	 */
	public static final int	DEMO_EXPL_SHOW	= 3;

	/**
	 * Column indexes into the demo script rows: row, figure counter, direction.
	 */
	public static final int ROW = 0;
	public static final int COUNTER = 1;

	public static final int DIRECTION = 2;
	/**
	 * Value put in _iDemoDelay when the demo ends, so the next render leaves for the menu.
	 */
	public static final int DEMO_DELAY = 1;

	public static final int IMAGE_DEMO_X = 61;
	public static final int IMAGE_DEMO_Y = 3;

	private static boolean _bLoopDemo = false;

	/**
	 * Copy of the grid taken by updateDemoCells; during a demo explosion update swaps it with
	 * _cells to blink the exploding cells.
	 */
	public static short[][] _demoCells;

	/**
	 * First falling figure of the demo.
	 */
	public static final byte firstDemo[] = {1, 0, 1};
	public static final byte explDemo[][] = {{1, 1, 1, 0, 0, 0},
		{2, 2, 2, 2, 0, 0},
		{2, 2, BOXTYPE_ANY, 2, 2, 2},
		{2, 2, 2, 2, 2, 2},
		{1, 1, 1, 1, 1, 1},
		{0, 0, 0, 0, 0, 0}};

	/**
	 * Hammer figure as the demo uses it; the code detects a hammer figure by BOXTYPE_HAMMER_EMPTY
	 * in its middle cell.
	 */
	public static final byte hummerFigure[] = {BOXTYPE_HAMMER_EMPTY, BOXTYPE_HAMMER_EMPTY, BOXTYPE_HUMMER};

	/**
	 * Number of demo figures; the demo ends when _figureDemoCounter reaches it.
	 */
	public static final int DEMO_FIGURE_COUNT = 12;

	/**
	 * Demo figure index at which one bomb is dropped before that figure.
	 */
	public static final int DEMO_BOMB = 9;

	/**
	 * Scripted figures: row k is loaded into _nextFigure while _figureDemoCounter is k, so it
	 * falls as figure k + 1.
	 */
	public static final byte _demoNextFigure[][] =
	{{1, 2, 1},
	{1, 2, 2},
	{1, 2, 2},
	{1, 2, 2},
	{2, 0, BOXTYPE_ANY},
	{BOXTYPE_NONE, 1, 2},
	{0, 2, 1},
	{0, 2, 9},
	{0, 2, 1},
	hummerFigure,
	{2, 1, 1},
	{2, 1, 0}};

	/**
	 * Left/right script rows {row, figure counter, direction}: when both match, update turns the
	 * world by direction; the rows are used in order, ending at {0, 0, 0}.
	 */
	public static final byte _demoRotationLRManager[][] =
		{	{5, 1, 1},
			{4, 1, 1},
			{6, 2, -1},
			{5, 2, -1},
			{4, 2, 1},
			{6, 4, -1},
			{6, 5, 1},
			{6, 6, 1},
			{6, 8, 1},
			{8, 9, -1},
			{7, 9, -1},
			{6, 9, -1},
			{8, 10, 1},
			{7, 10, 1},
			{6, 10, 1},
			{7, 11, -1},
			{6, 11, -1},
			{0, 0, 0}};

	/**
	 * Up/down script rows {row, figure counter}: when both match, update requests a down cycle of
	 * the figure.
	 */
	public static final byte _demoRotationUDManager[][] =
		{	{3, 1},
			{6, 3},
			{5, 3},
			{5, 5},
			{3, 11},
			{0, 0}};

	/**
	 * Per demo figure {row, figure index}: once the figure is at or below the row, update pushes
	 * game time past the next step so it falls without waiting.
	 */
	public static final byte _demoAccelerationManager[][] =
		{	{5, 0},
			{2, 1},
			{3, 2},
			{4, 3},
			{5, 4},
			{4, 5},
			{5, 6},
			{6, 7},
			{5, 8},
			{5, 9},
			{0, 10},
			{0, 11}};

	/**
	 * Angular sub-steps per column; with 1 there is a single platform image and six images per
	 * cell type.
	 */
	public static int	SUBANGLE_COUNT		= 1;
	public static int	P_SUBANGLE_COUNT	= SUBANGLE_COUNT;

	/**
	 * Degrees per column, used to turn _iRotAround into a column offset.
	 */
	public static int	ANGLE_BOX			= 36;

	/**
	 * Cell image size, replaced from the first cell image in restoreVariables; the vertical pitch
	 * of a row on screen is BOX_HEIGHT - 3.
	 */
	public static int	BOX_HEIGHT			= 1;
	public static int	BOX_WIDTH			= 1;
	public static int	WORLD_Y_SHIFT	 	= 250;
	public static int	LAYER_W				= 1;

	/**
	 * Flame particles, each stored as x, y and color in consecutive slots of _pt; a particle with
	 * y at or below 0 is free.
	 */
	public static final int PT_COUNT = 300;
	public static final int EL_PER_PT = 3;

	public static int[]		_pt	= new int[ PT_COUNT * EL_PER_PT ];

	public static Image[]	_imgPlatform	= new Image[P_SUBANGLE_COUNT];

	/**
	 * Screen slots in drawing order, so later slots overdraw earlier ones; slot 0 comes last.
	 */
	public static int[]		_colsZOrder	= new int[] { 5, 4, 6, 3, 7, 2, 8, 1, 9,
								0	};

	/**
	 * Screen x, y offset of each slot's cell stack, as pairs indexed by slot * 2.
	 */
	public static int[]					_coordsCol		= new int[] { 80, 7,
			107, 4,
			121, 0,
			118, -4,
			103, -8,
			82, -8,
			60, -8,
			49, -5,
			49, 0,
			55, 4	};

	/**
	 * x, y correction of the hammer sprite per slot, as pairs.
	 */
	public static int[]					_coordsHammerFix	= new int[]
						{ 0, 0,
	    			0, 0,
	    			-5, 0,
	    			-3, 0,
	    			0, 0,
	    			-2, 0,
	    			-2, 0,
	    			-3, 0,
	    			-5, 0,
	    			0, 0				};

	/**
	 * Images loaded per cell type: 10 * 1 / 2 + 1 = 6, for slots 0 to 5; slots 6 to 9 reuse slots
	 * 4 to 1 mirrored.
	 */
	public static final int			COL_IMG_LOAD_COUNT	= COL_COUNT * SUBANGLE_COUNT / 2 + 1;
	/**
	 * Explosion piece offsets are scaled by scale / 25 with scale starting at 25, so pieces start
	 * on their own cell.
	 */
	static final int				EXPLOSION_SHIFT_MAX	= 25;

	public static final int			DEF_ANCHOR			= Graphics.TOP
																| Graphics.LEFT;

	/**
	 * Cell images for 16 codes, 6 per code, indexed type * 6 + slot by initPNG and getBoxImage.
	 */
	public static int				BOX_TYPE_COUNT		= 16;
	public static Image[]			_imgCol				= new Image[COL_IMG_LOAD_COUNT
																* BOX_TYPE_COUNT];

	public static int				MIN_ANGLE			= G.ANGLE_BOX / SUBANGLE_COUNT;

	/** Default fps. */
	public static final int			DEF_FPS				= 30;

	/** Average fps. */
	public static int				AVG_FPS				= 50;
	/** Last time returned from <code>System.currentTimeMillis()</code> */
	public static long				_lFPSTime			= System.currentTimeMillis();

	/**
	 * Measured frame rate and its text, updated once a second by update_fps.
	 */
	public static int				_iFPS				= DEF_FPS;
	public static String			_sFPS				= "";

	public static int				flameLoopCount	= 0;
	public static int				flameLoopCountUp = 0;

	/**
	 * Seeded with the clock, so figures and flames differ between runs.
	 */
	private static final Random _rnd = new Random( System.currentTimeMillis() );

	/**
	 * Snapshot of the play state, written by saveBeforeDemo and read back by loadAfterDemo.
	 */
	public static int iScore_clone;
	public static long _lGameTime_clone;
	public static long _lNextStepTime_clone;
	public static long _lLastSystemCurrentMillis_clone;
	public static int _iPrevCloudX_clone;
	public static int _iCurCloudX_clone;
	public static int _iCloudsDifference_clone;
	public static int _iCloudX1_clone;
	public static int _iCloudX2_clone;
	public static int _iCloudY1_clone;
	public static int _iCloudY2_clone;
	public static byte _groundCubeType_clone[] = new byte[CUBE_AREA];
	public static byte _groundRow_clone[] = new byte[CUBE_AREA];
	public static byte _groundCol_clone[] = new byte[CUBE_AREA];
	public static int _iGroundCubeCount_clone;
	public static int _iAnyStoneInFalFigure_clone;
	public static int _iAnyStoneInNextFigure_clone;
	public static int _iLevel_clone;
	public static byte _colHeight_clone[] = new byte[G.COL_COUNT];
	public static short _cells_clone[][] = new short[G.COL_COUNT][ROW_COUNT];
	public static long timeInterp_clone;
	public static int _iYouWin_clone;
	public static int _iGameOver_clone;
	public static int _iLevelBanner_clone;
	public static int _iLevelCompleted_clone;
	public static float _iCurFlameScale_clone;
	public static float _iCurFlameY_clone;
	public static boolean _bFirstRot_clone;
	public static boolean _bStoneFallSnd_clone;
	public static boolean _bEndGame_clone;
	public static boolean _bCollisionAccount_clone;
	public static boolean _bDemoSNDExplosion_clone;
	public static boolean _bDemoSNDStone_clone;
	public static int _rotAround_clone;
	public static int _iFPSCounter_clone;
	public static long _lLastRotatedTime_clone;
	public static float _iVisualRotAround_clone;
	public static float _iLastRotatedAngle_clone;
	public static boolean _bHyperSpeed_clone;
	public static int _iCurCol_clone;
	public static int _iCurRow_clone;
	public static int _iForCollision_clone;
	public static int _iBombMove_clone;
	public static int _iForHummerCount_clone;
	public static boolean _bBoxtypeAny_clone;
	public static boolean _bBoxtypeNone_clone;
	public static long _lLastRotUpDownTime_clone;
	public static int _iRotDirection_clone;
	public static int _iFrameModel_clone;
	public static int _iExplosionForLevelCount_clone;
	public static int _iBombCount_clone;
	public static int _iForNextLevelCount_clone;
	public static int _iLevelCompletedEffect_clone;
	public static int _iMaxCurrentColHeight_clone;
	public static int _iMaxHeight_clone;
	public static int _iFastRotate_clone;
	public static int _iBonus_clone;
	public static int _iSlowScoresRest_clone;
	public static int _drawBonus_clone[][] = new int [G.COL_COUNT][2];
	public static int _iBonusDec_clone;
	public static int _iMultiplyScores_clone;
	public static int _iExplosureLoopAction_clone;
	public static int _iScoreToShow_clone;
	public static byte _curFigure_clone[] = new byte[FIG_SIZE];
	public static byte _nextFigure_clone[] = new byte[FIG_SIZE];
	public static int _iBombRow_clone;
	public static int iRotExpl_clone;
	public static int _iRotExplCubes_clone;
	public static float iDistanceExpl_clone;
	public static boolean bNextFigure_clone;
	public static int iSkill_clone;


	/**
	 * Implements rounding
	 * 
	 * @param val - value
	 * @return - integer value
	 */
	public static int round(double val)
	{
		// Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, -2.4 gives -2.
		int sign = 1;
		if(val < 0)
		{
			sign = -1;
		}
		if(Math.abs(val) - (int)Math.abs(val) < 0.5)
		{
			return (int)Math.abs(val) * sign;
		}
		else
		{
			return (((int)Math.abs(val)) + 1) * sign;
		}
	}


	/**
	 * Sets the column angle step and allocates the grid, then starts a new game; update and render
	 * need the arrays it creates.
	 */
	public static void initSizeDependent()
	{
		ROT_INCREMENT = DEG_360 / COL_COUNT;
		_cells = new short[G.COL_COUNT][G.ROW_COUNT];
		_colHeight = new byte[G.COL_COUNT];
		game_new();
	}


	/**
	 * Counts frames and, once more than a second has passed, turns the count into frames per
	 * second, at least 1. Example: 31 frames in 1030 ms gives 31000 / 1030 = 30.
	 */
	public static void update_fps()
	{
		long currentTime = System.currentTimeMillis();
		long dt = currentTime - _lFPSTime;

		if( dt > 1000 ) // new result every 1 second
		{
			_iFPS = (int)((_iFPSCounter * 1000) / dt);
			_iFPS = _iFPS == 0 ? 1 : _iFPS;
			_sFPS = "fps: " + _iFPS;
			_iFPSCounter = 1; // include the current frame
			_lFPSTime = currentTime;
		}
		else
		{
			_iFPSCounter++;
		}
	}


	/**
	 * Advances the model by the real time passed since the last call. The branches form a priority
	 * chain, only one running per call: a due model step, a bomb in flight, the end-game spin, the
	 * level-end effect, an explosion loop, then the demo script. Afterwards it holds the step
	 * timer while an explosion or bomb runs and applies any pending up/down cycle.
	 */
	public static void update()
	{
		try
		{
			long l = System.currentTimeMillis();
			if( bPaused )
			{
				// Time spent paused is dropped by moving the reference forward, so _lGameTime does
				// not jump on resume.
				_lLastSystemCurrentMillis = l;
				return;
			}

			// Clamped at 0: game_new sets the reference 1500 ms in the future, so the first call
			// would otherwise give a negative step.
			int dt = (int)Math.max( 0, l - _lLastSystemCurrentMillis );
			_lGameTime += dt;
			_lLastSystemCurrentMillis = l;

			// Sounds requested through flags play here, one per call, the explosion taking
			// precedence and cancelling a pending stone sound.
			if( _bDemoSNDExplosion )
			{
				_bDemoSNDExplosion = false;
				_bDemoSNDStone = false;

				Snd.sndPlay( D.SND_EXPLOSION );

			}
			else
			if( _bDemoSNDStone )
			{
				_bDemoSNDStone = false;

				Snd.sndPlay( D.SND_STONE );

			}

			// A model step needs the step time passed and no explosion, level-end effect, bomb or
			// demo in progress.
			if( _lGameTime > _lNextStepTime &&
					_iExplosureLoopAction == 0 &&
					_iLevelCompletedEffect == 0 &&
					_iBombMove == BOMB_DOWN_POINT &&
					_iDemo == 0 )
			{
				// MODEL
				// Drop objects into the arena
				if( _bEndGame || _iYouWin > 0 )
				{
					Man.iNextScene = Man.LAC_GAMEOVER;
				}
				else
				if( _iLevelCompleted > 0 )
				{
					_iLevelCompleted = 0;
					switchToLevelBanner();
				}
				else
				if( _iLevelBanner > 0 )
				{
					_iLevelBanner = 0;
					_bHyperSpeed = false;
				}
				else
				{
					// Step delay, e.g. 1000 - 2 * 250 = 500 ms at skill 2, or 1 ms when dropped
					// with fire.
					int delay = _bHyperSpeed ? HYPER_SPEED
							: SPEED_LOW - iSkill * SPEED_INCREMENT;
					int iCurCellX = _iCurCol;
					int iCurCellZ = _iCurRow;

					// The figure falls one row while the row below is at or above the column's
					// stack; otherwise it lands at _iCurRow, which is then at most the column
					// height.
					if( (_curFigure != null) && canMoveTo( iCurCellX, iCurCellZ - 1 ) )
					{
						--_iCurRow;
					}
					else
					{
						_bHyperSpeed = false;

						if( _curFigure != null )
						{
							if( _bHummerAction )
							{
								startHammerAction();
							}
							else
							{
								// The three cells are stored above the stack and the height grows
								// by three, keeping the column packed.
								_colHeight[_iCurCol] += FIG_SIZE;
								for( int i = 0; i < FIG_SIZE; ++i )
								{

									_cells[iCurCellX][iCurCellZ + i] = _curFigure[i];

								}

								// A landing schedules the next step at once unless gamePlay asks
								// for a longer pause.
								delay = 0;
								_curFigure = null;
								int checPlayResult = gamePlay( analize() );
								delay = checPlayResult != 0 ? checPlayResult : delay;
							}
						}
						else
						{
							// With nothing falling, as after the explosions a landing caused, the
							// board is analysed again for chain reactions; gamePlay spawns the
							// next figure when none is found.
							int checPlayResult = gamePlay( analize() );
							delay = checPlayResult != 0 ? checPlayResult : delay;
						}
					}

					_lNextStepTime = _lGameTime + delay;
				}

			}
			else
			// RUN OF BOMB
			// **********************************
			// modify world by making row exploding and moving earlier columns down
			if( _iBombMove > BOMB_VISIBLE )
			{
				// The bomb drops one unit per update; reaching BOMB_VISIBLE means it hit the
				// bottom, so the bottom-row cells other than those equal to BOXTYPE_EMPTY or
				// BOXTYPE_EMPTY + 1 get the 0x100 mark and an explosion starts.
				_iBombMove--;

				if( _iBombMove == BOMB_VISIBLE )
				{
					for( int j = 0; j < COL_COUNT; j++ )
					{
						if( _cells[j][0] != BOXTYPE_EMPTY &&
								_cells[j][0] != G.BOXTYPE_EMPTY + 1 )
						{
							_cells[j][0] |= 256;
						}
					}

					_iBombRow = 0;
					// Starting the loop at 1 hands control to the explosion branch on the
					// following updates.
					_iExplosureLoopAction++;
					_iBombMove = AFTER_BOMB_EXPLOSION;
					_bDemoSNDExplosion = true;
				}
			}
			else
			if( _bEndGame )
			{
				// MODEL
				// Final Rotation
				if( _iMain % 8 == 0 )
				{
					_iRotAround += ANGLE_BOX;
				}
				_iRotAround %= 360;
			}
			else
			// Level Action
			if( _iLevelCompletedEffect > 0 )
			{ // Level complete logic
				// MODEL
				// Drop the characters at level completed
				int delay = 700;

				// Level-end effect: END_LEVEL blocks drop into each column in turn until it
				// reaches _iMaxCurrentColHeight, then the bottom row is blown up again and again.
				// Example: columns of heights 2 and 5 are topped up to 5, then five blasts remove
				// one row each and switchToLevelCompleted runs.
				if( _colHeight[_iCurCol] < _iMaxCurrentColHeight )
				{
					// The block descends while its row is at or above the stack and is clamped to
					// height - 1, so on the next tick it lands exactly on top.
					if( _curFigure != null &&
							canMoveTo( _iCurCol, _iCurRow ) )
					{
						--_iCurRow;

						if( _iCurRow < _colHeight[_iCurCol] )
						{
							// to avoid accidental cell intersection
							_iCurRow = _colHeight[_iCurCol] - 1;
						}
					}
					else
					{

						// Landing puts the block at _iCurRow + 1, the old height, and the next
						// block starts at the top of the next column.
						_colHeight[_iCurCol]++;
						_cells[_iCurCol][_iCurRow + 1] = BOXTYPE_END_LEVEL;
						_iCurRow = GAME_HEIGHT;

						rotateWorld( ROTATE_RIGHT );

					}
				}
				else
				{
					// Once the current column is full, count the columns that reach the tallest
					// height; render_col recomputes _iMaxHeight each frame.
					int iReadyCount = 0;
					for( int j = 0; j < COL_COUNT; j++ )
					{
						if( _colHeight[j] >= _iMaxHeight )
						{
							iReadyCount++;
						}
					}

					if( iReadyCount >= COL_COUNT )
					{
						// With blocks left, mark the bottom row and park the effect at -1 until
						// the blast ends, when update sets it back to BANNER_LEVEL; the target
						// height shrinks with the removed row.
						if( _iMaxHeight > 0 )
						{
							// Exploding the cells
							_iLevelCompletedEffect = BOMB_VISIBLE;
							_iExplosureLoopAction++;

							for( int j = 0; j < COL_COUNT; j++ )
							{
								if( _cells[j][0] != BOXTYPE_EMPTY &&
										_cells[j][0] != G.BOXTYPE_EMPTY + 1 )
								{
									// hi bit
									_cells[j][0] |= 256;
								}
							}
							_iMaxCurrentColHeight--;

							_bDemoSNDExplosion = true;

						}
						else
						{
							// Last level complete
							delay = switchToLevelCompleted();
						}
					}
					else
					{
						rotateWorld( ROTATE_RIGHT );
					}
				}
				_lNextStepTime = _lGameTime + delay;
			}
			else
			// Explosion Cycle
			// 1st) make explosion effects and delete cells with explosion
			// 2nd) cell fall
			// 3rd) analize
			// 4th) if cells are still there goto 1st
			if( _iExplosureLoopAction != 0 )
			{
				// Explosion loop: one tick per update; cells are removed at MAX_EXPLOSION_LOOP.
				_iRotExplCubes++;
				_iExplosureLoopAction++;
				// In the demo, from tick 10 the grid is swapped with the snapshot taken before the
				// explosion and the loop restarts, four times while _iDemoExplosion counts 0 to 3,
				// so the marked cells blink; the even number of swaps leaves the marked grid in
				// _cells.
				if( _iDemo != 0 && _iExplosureLoopAction >= 10 )
				{
					if( _iDemoExplosion <= DEMO_EXPL_SHOW && !_bHummerAction &&
							_figureDemoCounter != 8)
					{
						_iDemoExplosion++;
						_iExplosureLoopAction = 1;

						for( int j = 0; j < COL_COUNT; j++ )
							for( int k = 0; k < ROW_COUNT; k ++ )
							{
								short temp = _demoCells[j][k];
								_demoCells[j][k] = _cells[j][k];
								_cells[j][k] = temp;
							}
					}
				}

				if( _iExplosureLoopAction >= MAX_EXPLOSION_LOOP ) // wait until explosion explodes
				{
					_iRotExplCubes = 0;
					if( !_bHummerAction )
					{ // **********************************
						// modify world by deleting exploded segements
						for( int j = 0; j < COL_COUNT; j++ )
						{
							// Scanning each column from the top down, a marked cell is removed by
							// shifting the cells above it down; going downward means every shifted
							// cell has already been checked.
							for( int i = _colHeight[j] - 1; i >= 0; i-- )
							{
								// check if explosion
								if( (_cells[j][i] & 0xff00) != 0 )
								{ // explode!
									int len = _colHeight[j];
									for( int z = i; z < len - 1; z++ )
									{
										_cells[j][z] = _cells[j][z + 1];
									}
									_cells[j][len - 1] = BOXTYPE_EMPTY;
									_colHeight[j]--;
								}
							}
						}

						// -1 means a running demo was parked for this explosion. 30, the value a new
						// demo starts with, resumes it; any other value leaves it at 0.
						if( _iDemo == -1 )
						{
							_iDemo = 30;
						}
						else
						{
							_iDemo = 0;
						}

						// The level-end effect parks at -1 during its blast and resumes here;
						// otherwise it is cleared.
						if( _iLevelCompletedEffect == -1 )
						{
							_iLevelCompletedEffect = BANNER_LEVEL;
						}
						else
						{
							_iLevelCompletedEffect = 0;
						}

						_iExplosureLoopAction = 0;

						// After a bomb explosion the saved hammer flag returns. A bomb that struck
						// row 0 goes back to rest; one that struck a higher row re-analyses after
						// each explosion, so chains it causes are scored, and rests only when no
						// run is left.
						if( _iBombMove == AFTER_BOMB_EXPLOSION )
						{
							_bHummerAction = _bHummerActionTwin;
							if( _iBombRow != 0 )
							{ // bomb loop end

								int arr[] = analize();
								if( arr[0] != 0 )
								{
									gamePlay( arr );
								}
								else
								{
									_iBombRow = 0;
									_iBombMove = BOMB_DOWN_POINT;
								}
							}
							else
							{
								_iBombMove = BOMB_DOWN_POINT;
							}
						}
					}
					else
					{
						// **********************************
						// modify hummer explosion loop
						if( _bHummerAction )
						{
							// Hammer: each pass removes the column's bottom cell and, while cells
							// remain, marks the new bottom one and restarts the loop halfway, so
							// the whole column including the hammer block is eaten one cell per 10
							// ticks.
							int len = _colHeight[_iCurCol];
							if( len != 0 )
							{
								int z = _iCurCol;

								for( int i = 0; i < len - 1; i++ )
								{
									_cells[z][i] = _cells[z][i + 1];
								}

								_cells[z][len - 1] = BOXTYPE_EMPTY;
								_colHeight[_iCurCol]--;

							}

							_iCurRow -= 1;

							if( _colHeight[_iCurCol] > 0 )
							{
								_bDemoSNDExplosion = true;

								_cells[_iCurCol][0] |= 256;
								_iExplosureLoopAction = MAX_EXPLOSION_LOOP / 2;
							}
							else
							{
								// great, no cells left!
								if( _iDemo == -1 )
								{
									_iDemo = 30;
								}
								else
								{
									// In play the previewed figure becomes current and a new one
									// is drawn; in either case the row is reset to the top below.
									_curFigure = new byte[FIG_SIZE];
									System.arraycopy( _nextFigure, 0,
											_curFigure, 0, FIG_SIZE );

									if( _curFigure[1] == BOXTYPE_HAMMER_EMPTY )
									{
										_bHummerAction = true;
									}

									_nextFigure = generateFigure();

								}


								_iCurRow = GAME_HEIGHT;
								_bHummerAction = false;
								_bHummerActionTwin = false;
								_iExplosureLoopAction = 0;
							}

						}
					}
				}
			}
			else
			if( _iDemo > 0)
			{
				// Demo: each due step runs one scripted move; between steps the scripts fire turns
				// and up/down cycles when the figure reaches their row.
				if( _lGameTime > _lNextStepTime)
				{
					_iDemoExplosion = 0;
					updateDemoGame();
					_lNextStepTime = _lGameTime + (SPEED_LOW - iSkill * SPEED_INCREMENT);

				}
				else
				if ( _iCurRow ==  _demoRotationUDManager[_demoRotationUDCounter][ROW] &&
						_figureDemoCounter == _demoRotationUDManager[_demoRotationUDCounter][COUNTER] &&
						_demoRotationUDCounter < _demoRotationUDManager.length)
				{
					_demoRotationUDCounter++;
					_iRotDirection = ROT_DOWN;
					_iFrameModel = 0;
				}
				else
				if( _figureDemoCounter == _demoRotationLRManager[_demoRotationLRCounter][COUNTER]
						&& _iCurRow == _demoRotationLRManager[_demoRotationLRCounter][ROW])
				{
					rotateWorld( _demoRotationLRManager[_demoRotationLRCounter][DIRECTION]);
					_demoRotationLRCounter++;
				}

				// Pushing game time past the step time makes the next update take the step at
				// once, speeding the figure down.
				if( _figureDemoCounter == _demoAccelerationManager[_figureDemoCounter][COUNTER]
						&& _iCurRow <= _demoAccelerationManager[_figureDemoCounter][ROW])
				{
					_lGameTime = _lNextStepTime + 5;
				}

			}

			// While an explosion or bomb runs, the step time is carried forward with game time so
			// the remaining fall interval does not elapse; timeInterp then gives the time left for
			// the fall offset.
			if( _iExplosureLoopAction != 0 || _iBombMove != BOMB_DOWN_POINT )
			{
				_lNextStepTime = timeInterp + _lGameTime;
			}
			timeInterp = ( _lNextStepTime - _lGameTime );
			if( _iRotDirection == ROT_DOWN )
			{
				// Adding END_POINT_ANIMATION reaches the threshold at once, so a requested cycle
				// is applied in the same update.
				_iFrameModel += END_POINT_ANIMATION;
				if( _iFrameModel >= END_POINT_ANIMATION )
				{
					_iRotDirection = ROT_NONE;
					_iFrameModel = ROT_NONE;
					if( _curFigure != null )
					{
						rotateFigureDown();
					}
				}
			}
			else
			if( _iRotDirection == ROT_UP )
			{
				_iFrameModel += END_POINT_ANIMATION;
				if( _iFrameModel >= END_POINT_ANIMATION )
				{
					_iRotDirection = ROT_NONE;
					_iFrameModel = ROT_NONE;
					if( _curFigure != null )
					{
						rotateFigureUp();
					}
				}
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}

	/**
	 * One demo step: with nothing falling it first resolves chain explosions, then advances the
	 * script, ending the demo, dropping its bomb or taking the next scripted figure; then it moves
	 * the figure down or lands it as update does.
	 */
	public static void updateDemoGame()
	{
		if( _curFigure == null)
		{
			// Snapshot first, so the explosion branch can blink against the unmarked grid.
			updateDemoCells();
			int arr[] = analize();

			if( arr[0] != 0 )
			{
				gamePlay( arr );
				_demoExplosionCounter++;
			}
			else
			{
				_figureDemoCounter++;
				if(_figureDemoCounter >= DEMO_FIGURE_COUNT)
				{
					// Stepping back to 11 keeps _figureDemoCounter a valid index of the 12-row
					// tables that update reads; _iDemoDelay then makes render leave for the main
					// menu.
					_figureDemoCounter--;
					_iDemo = 0;
					_iDemoDelay = DEMO_DELAY;
				}
				else
				if( _figureDemoCounter ==  DEMO_BOMB && !demoBomb )
				{
					demoBomb = true;
					// Stepping back means the same index comes up again after the bomb, this time
					// taking the figure.
					_figureDemoCounter --;
					startBombAction();
				}
				else
				{
					_iFastRotate = 0;
					_iBonus = 0;
					_curFigure = _nextFigure;
					if( _curFigure[1] == BOXTYPE_HAMMER_EMPTY )
					{
						_bHummerAction = true;
					}
					// Past the end of the script a random figure is used instead.
					try
					{
						_nextFigure = generateDemoFigure();
					}
					catch( Exception e )
					{
						e.printStackTrace();
						_nextFigure = generateFigure();
					}
				}
			}
		}

		// Falls or lands as the step in update does, but the stone sound goes through a flag and
		// the row resets at once.
		if( _curFigure != null && canMoveTo( _iCurCol, _iCurRow - 1 ) )
		{
			_iCurRow--;
		}
		else
		{
			int delay = 0;
			if( _curFigure != null )
			{
				if( _bHummerAction )
				{
					startHammerAction();
				}
				else
				{
					for( int j = 0; j < FIG_SIZE; j++ )
					{
						_cells[_iCurCol][_iCurRow + j] = _curFigure[j];
					}
					_colHeight[_iCurCol] += FIG_SIZE;

					_bDemoSNDStone = true;

					_iCurRow = GAME_HEIGHT;
					updateDemoCells();

					int arr[] = analize();
					if( arr[0] != 0 )
					{
						delay = 1;

						gamePlay( arr );
						_demoExplosionCounter++;
					}
				}
			}

			// Cleared in every landing case, a hammer included, so the next demo step starts with
			// chain resolution.
			_curFigure = null;
		}



	}

	/**
	 * Each cell moves one place up and the top cell wraps to the bottom: {a, b, c} becomes {c, a,
	 * b}.
	 */
	public static void rotateFigureDown()
	{
		byte end;
		end = _curFigure[FIG_SIZE - 1];

		for( int j = FIG_SIZE - 1; j > 0; j-- )
		{
			_curFigure[j] = _curFigure[j - 1];
		}

		_curFigure[0] = end;
	}

	/**
	 * Each cell moves one place down and the bottom cell wraps to the top: {a, b, c} becomes {b,
	 * c, a}.
	 */
	public static void rotateFigureUp()
	{
		byte start;
		start = _curFigure[0];

		for( int j = 0; j < FIG_SIZE - 1; j++ )
		{
			_curFigure[j] = _curFigure[j + 1];
		}
		_curFigure[FIG_SIZE - 1] = start;
	}

	/**
	 * A row is free exactly when it is at or above the column's height, since columns are packed
	 * from row 0. Example: height 4 allows row 4 but not row 3.
	 */
	public static boolean canMoveTo( int x, int z )
	{
		return z >= _colHeight[x];
	}

	/**
	 * Clamps val to the range min to max.
	 */
	public static int ensureRange( int val, int min, int max )
	{

		return ( val <= min ? min : val > max ? max : val);
	}

	/**
	 * d is x3 - fx at or below x2, fx - x3 above x3, else fx itself, and the result is (10 - d /
	 * 36) mod 10. Example: fx 72, x2 0, x3 360 give d 72 and (10 - 2) mod 10 = 8.
	 */
	public static int rotAngle( float fx, int x2, int x3 )
	{

		return (int)((COL_COUNT - (fx <= x2
				? x3 - fx
				: fx > x3 ? fx - x3 : fx) / ROT_INCREMENT)
				% COL_COUNT);
	}


	/**
	 * Wraps a column index by one lap only: -1 gives 9 and 10 gives 0, so inputs must lie in -10
	 * to 19.
	 */
	public static int col( int col )
	{
		if( col < 0 )
		{
			col += COL_COUNT;
		}
		else
		if( col >= COL_COUNT )
		{
			col -= COL_COUNT;
		}
		return col;
	}

	/**
	 * Folds a row index into the column's filled range: a negative row counts from the top and a
	 * row at or above the height wraps down. Example: height 4 maps -1 to 3 and 5 to 1, and leaves
	 * rows 0 to 3 unchanged.
	 */
	public static final int row0( int col, int row )
	{
		int colHeight = _colHeight[col];

		if( row < 0 )
		{
			return colHeight + row;
		}
		return row >= colHeight ? row - colHeight : row;
	}

	/**
	 * Match test on low-byte codes: an empty or BOXTYPE_NONE cell matches nothing, not even its
	 * own kind; a joker matches any other cell; plain stones match only their own kind.
	 */
	public static final boolean cmp_cells( int a, int b )
	{
		if( a == BOXTYPE_EMPTY || b == BOXTYPE_EMPTY || a == BOXTYPE_NONE ||
				b == BOXTYPE_NONE )
		{
			return false;
		}

		return a == BOXTYPE_ANY || b == BOXTYPE_ANY || a == b;
	}

	/**
	 * Draws one frame: background, platform, the back half of the slots, the flame and a flying
	 * bomb, the front half, then preview, popups, score, countdown, overlays and buttons. It also
	 * advances render-driven state: _iMain, the joker blink, popup motion, the score catch-up and
	 * the demo exit countdown, none of which move while paused.
	 */
	public static void render()
	{
		try
		{
			update_fps();

			final Graphics g = Dev.grActive;

			g.setColor( COLOR_WHITE );
			g.fillRect( 0, 0, 176, 220 );

			renderBkg();

			final boolean isPause = bPaused;
			if( !isPause )
			{
				_iMain++;
				_iMain %= ANIM_TICK_COUNT;

				if( _iMain % 3 == 0 )
				{
					_iLoopAnyStone++;
					_iLoopAnyStone %= 2;
				}

			}

			// Platform
			final int idx = (_iRotAround / (G.ANGLE_BOX / G.P_SUBANGLE_COUNT))
			       % G.P_SUBANGLE_COUNT;
			// With one sub-angle the platform image index is always 0.
			final Image imgTexX = _imgPlatform[idx];

			final int screen_x_center = (176 - LAYER_W) / 2 - 95;
			final int screen_y_center = (220 - (BOX_HEIGHT * ROW_COUNT)) / 2
									     - imgTexX.getHeight() / 2 - 40;

			Dev.grActive.drawImage( imgTexX,
							(176 - imgTexX.getWidth()) / 2,
							screen_y_center + 12 * BOX_HEIGHT - 13,
							0 );

			// Reset here and rebuilt as the tallest column by the render_col calls below.
			_iMaxHeight = 0;

			// Slots 5, 4, 6, 3 and 7 are drawn first, so the flame and bomb appear behind slots 2,
			// 8, 1, 9 and 0.
			for( int j = 0; j < COL_COUNT / 2; j++ )
			{
				render_col( Dev.grActive, j, screen_x_center, screen_y_center );
			}

			// flame
			render_flame( Dev.grActive, screen_y_center );

			// bomb flight
			if( _iBombMove > 0)
			{
				if( _iLoopAnyStone == 0 )
				{
	                Dev.drawImage( 21, IMAGE_BOMB_X, (BOMB_UP_POINT - _iBombMove) * 10 - 120, 20 );
	            }
				else
				{
					Dev.grActive.drawRegion( Dev.images[21], 0, 0, IMAGE_BOMB_W, IMAGE_BOMB_H, Sprite.TRANS_MIRROR, IMAGE_BOMB_X,  (BOMB_UP_POINT - _iBombMove) * 10 - 120, 20 );

				}
               
            }

			for( int j = COL_COUNT / 2; j < COL_COUNT; j++ )
			{
				render_col( Dev.grActive, j, screen_x_center, screen_y_center );
			}
			
			// next figure preview
			if ( _bNextFigure && _iLevelBanner == 0 && _iLevelCompleted == 0
		     && _iLevelCompletedEffect == 0 && _iYouWin == 0 && !_bHummerNext)
			{
                // A hammer figure is previewed as the hammer block with its sprite, others as
                // their three cells with index 0 lowest.
                if( _nextFigure[1] == BOXTYPE_HAMMER_EMPTY )
                {
                    int y = (FIG_SIZE) * (BOX_HEIGHT - 3);
                    g.drawImage(getBoxImage(BOXTYPE_HUMMER, 0), 140,
                                y, DEF_ANCHOR);
                    Dev.drawImage( 22 + _iLoopAnyStone, 144, y - 40, DEF_ANCHOR );
                }
                else
                {

                    for( int j = 0; j < FIG_SIZE; j++ )
                    {
                        int y = (FIG_SIZE - j) * (BOX_HEIGHT - 3);

                        byte boxIdx = _nextFigure[j];

                        if(_nextFigure[j] == BOXTYPE_ANY)
                        {
                            boxIdx = (byte) (_nextFigure[j] + _iLoopAnyStone);
                        }

                        g.drawImage( getBoxImage(boxIdx, 0),
                                140,
                                y,
                                DEF_ANCHOR );

                    }

                }

			}

			g.setColor( COLOR_WHITE );
			for( int i = 0; i < COL_COUNT; i++ )
			{
				// Popups drift up 3 px per frame and stop showing once above y 20, which frees
				// their slot for gamePlay.
				if( _drawBonus[i][1] < 20 )
					continue;
				
				Dev.drawSpecialNumber( "+", _drawBonus[i][0], 88, _drawBonus[i][1] );
				if( !isPause )
				{
					_drawBonus[i][1] -= BONUS_STEP;
				}
			}

			if( _iBonusDec > 0 )
			{
				if( !isPause )
				{
					_iBonusDec--;
				}

				Dev.drawSpecialNumber( "x", _iMultiplyScores, 88, 102 );
			}

			// The shown score catches up by 10 every second frame. Example: a 70-point wave shows
			// in full after 14 frames.
			if( !isPause && (_iMain % 2 == 0) && _iSlowScoresRest > 0 )
			{
				_iScoreToShow += SLOW_SCORES_INC;
				_iSlowScoresRest -= SLOW_SCORES_INC;
			}

			Dev.drawColorNumber( _iScoreToShow, 3, 3 );

			// Explosion waves still needed for the next level. Example: 4 stone types and 12 waves
			// give 35 - 12 = 23; a single digit is drawn 7 px further right.
			final int iStepLeft = NEXT_LEVEL_AFTER[_iBoxTypeCount - 3] -
					_iExplosionForLevelCount;

			if( iStepLeft > 0 && _iLevelBanner == 0 &&
					_iLevelCompleted == 0 &&
					_iLevelCompletedEffect == 0 &&
					_iYouWin == 0 && _iDemo == 0 &&
					_iDemoDelay == 0)
			{

				Dev.drawColorNumber( iStepLeft, COUNT_DOWN_X + (iStepLeft < 10 ? 7 : 0), 3 );
			}

			if( isPause )
			{
				Dev.setColor( 0, 0, 0 );

				Dev.drawImage( 17, 68, 100, 0 );

				Dev.setClip( 23, 190, 9, 16 );
				Dev.drawImage( 19, 23, 190, 0 );

				Dev.setClip( 144, 190, 9, 16 );
				Dev.drawImage( 19, 136, 190, 0 );

				Dev.setClip( 0, 0, 176, 220 );

				// The pause-rotation arrows are highlighted while their keys are held.
				if( (Man.iPressCommand & Keys.BIT_LEFT) != 0 )
				{
					Dev.drawFrame( 8, 32, 198 );
				}
				if( (Man.iPressCommand & Keys.BIT_RIGHT) != 0 )
				{
					Dev.drawFrame( 10, 144, 198 );
				}
			}

			// Draw bombs
			if( _iBombCount > 0 && _iLevelBanner == 0 &&
			    _iLevelCompleted == 0 &&
			    _iLevelCompletedEffect == 0 && _iYouWin == 0 )
			{
				Dev.drawImage( 16, 5, 20, 0 );
				Dev.drawBombNumber( _iBombCount, 24, 24 );
				Dev.setClip( 0, 0, 176, 220 );
			}
			
			if( _iGameOver > 0 )
			{
				Dev.drawActionBanner( 26, 102, Dev.GAME );
				Dev.drawActionBanner( 94, 102, Dev.OVER );
			}
			if( _iYouWin > 0 )
			{
				Dev.drawActionBanner( 40, 102, Dev.YOU );
				Dev.drawActionBanner( 91, 102, Dev.WIN );
			}
			if( _iLevelCompleted > 0 )
			{
				Dev.drawLevelComplete();
				for( int i = 0; i < COL_COUNT; i++ )
				{
					_drawBonus[i][1] = 0;
				}

				_iBonusDec = 0;
			}
			if( _iLevelBanner > 0 )
			{
				Dev.drawLevel( _iLevel );
				for( int i = 0; i < COL_COUNT; i++ )
				{
					_drawBonus[i][1] = 0;
				}
				_iBonusDec = 0;
			}
			
			// buttons
			Dev.setColor( 0, 0, 0 );
			// The two buttons share one image whose upper and lower halves are picked by clipping
			// and a vertical offset.
			Dev.fillRect( 0, IMAGE_PAUSE_MENU_Y - 2, 176, IMAGE_FLOUR_H + 3);

			Dev.setClip( IMAGE_PAUSE_X, IMAGE_PAUSE_MENU_Y, IMAGE_FLOUR_W, IMAGE_FLOUR_H );
			Dev.drawImage( 9, IMAGE_PAUSE_X, IMAGE_PAUSE_MENU_Y, 0 );
			Dev.setClip( IMAGE_MENU_X, IMAGE_PAUSE_MENU_Y, IMAGE_FLOUR_W, IMAGE_FLOUR_H );
			Dev.drawImage( 9, IMAGE_MENU_X, IMAGE_PAUSE_MENU_Y - IMAGE_FLOUR_H, 0 );

			Dev.setClip( 0, 0, 176, 220 );
			
			// The demo label blinks, toggling every sixth tick; while paused it stays on.
			if( _iMain % 6 == 0 )
			{
				_bLoopDemo = !_bLoopDemo;
			}
			
			if((_iDemo != 0) && ( _bLoopDemo ) || (_iDemo != 0) && isPause)
			{
				Dev.drawImage( 18, IMAGE_DEMO_X, IMAGE_DEMO_Y, 0);
			}
			
			// Demo exit countdown: while it runs the next model step is held 500 ms ahead, and at
			// zero the menu flags are restored, the scene changes and _iDemo is set to 30.
			if (_iDemoDelay > 0)
			{
				if( !isPause )
				{
					_iDemoDelay--;
					_lNextStepTime = _lGameTime + 500;
				}
				if ( _iDemoDelay == 0 )
				{
					bGameInProgress = bGameInProgress_real;

					Man.bSavePresent = bSavePresent_real;

					Man.iNextScene = Man.SC_MENU_MAIN;

					_iDemo = 30;


				}
			}

			if( !isPause )
			{
				iPauseRot = 0;
			}

			// Recorded for renderBkg, which runs at the start of the next frame.
			_iVisualRotAround = _iRotAround;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Draws whatever is falling in the current column: a level-end block, the three figure cells,
	 * or the hammer.
	 */
	public static void renderFallingObj()
	{
		Image boxImage;

		int idx = 0;
		// Screen slot of the falling object: 0 when not paused, since slot 0 shows _iCurCol,
		// shifted by the pause rotation while paused.
		int shift_y = (bPaused) ? ((iPauseRot + _iRotAround) / ANGLE_BOX + _iCurCol) %
				COL_COUNT : 0;

		// Sub-row offset from the time left to the next step. Example: at skill 0 with 500 ms
		// left, 16 * 500 / 1000 = 8 px above the row, so the figure glides down as timeInterp
		// shrinks.
		int shift_y_part = (int)(16 * timeInterp) / (SPEED_LOW - iSkill * SPEED_INCREMENT);
		// Slots above 5 have no images of their own and use mirrored ones.
		boolean isFlip = isBoxImageFlip( shift_y );

		int y;
		int x = _coordsCol[shift_y * 2] - 8;

		if(_iLevelCompletedEffect > 0 )
		{
			if( _iCurRow != GAME_HEIGHT )
			{
				y = (ROW_COUNT - _iCurRow - 1) * (BOX_HEIGHT - 3) - 52
								 - shift_y_part + _coordsCol[shift_y * 2 + 1];
				if(isFlip)
				{
					boxImage = getBoxImage(BOXTYPE_END_LEVEL, shift_y);
					Dev.grActive.drawRegion(boxImage, 0, 0, boxImage.getWidth(), boxImage.getHeight(),
									Sprite.TRANS_MIRROR, x, y, DEF_ANCHOR);
				}
				else
				{
					Dev.grActive.drawImage(getBoxImage(BOXTYPE_END_LEVEL, shift_y), x, y, DEF_ANCHOR);
				}
			}
		}
		else
		if( _curFigure != null
				&& _iLevelBanner == 0 && _iLevelCompleted == 0 &&
		_iLevelCompletedEffect == 0 && _iYouWin == 0
		&& !_bHummerAction && !_bHummerActionTwin && _curFigure[1] != BOXTYPE_HAMMER_EMPTY)
		{
			// Index 0 is drawn lowest; each higher cell is one row pitch up.
			for( int j = 0; j < FIG_SIZE; j++ )
			{
				y = (ROW_COUNT - _iCurRow - 1 - j) * (BOX_HEIGHT - 3) - 52 - shift_y_part
								+ _coordsCol[shift_y * 2 + 1];

				idx = _curFigure[j];
				if(_curFigure[j] == BOXTYPE_ANY)
				{
					idx = _curFigure[j] + _iLoopAnyStone;
				}

				if(isFlip)
				{
					boxImage = getBoxImage(idx, shift_y);
					Dev.grActive.drawRegion(boxImage, 0, 0, boxImage.getWidth(), boxImage.getHeight(),
							Sprite.TRANS_MIRROR, x, y, DEF_ANCHOR);
				}
				else
				{	
					Dev.grActive.drawImage(getBoxImage(idx, shift_y), x, y, DEF_ANCHOR);
				}
			}
		}
		else
		if( _curFigure != null && _curFigure[1] == BOXTYPE_HAMMER_EMPTY &&
		( _iExplosureLoopAction == 0 || _iBombMove != BOMB_DOWN_POINT ) )
		{
			// The hammer is drawn as its block plus the sprite; this branch is skipped while an
			// explosion runs unless a bomb is out.
			y = (ROW_COUNT - _iCurRow - 1) * (BOX_HEIGHT - 3) - 52 - shift_y_part
										+ _coordsCol[shift_y * 2 + 1];
			if(isFlip)
			{
				boxImage = getBoxImage(BOXTYPE_HUMMER, shift_y);
				Dev.grActive.drawRegion(boxImage, 0, 0, boxImage.getWidth(), boxImage.getHeight(),
						Sprite.TRANS_MIRROR, x , y, DEF_ANCHOR);
			}
			else
			{
				Dev.grActive.drawImage(getBoxImage(BOXTYPE_HUMMER, shift_y), x, y, DEF_ANCHOR);
			}
			Dev.drawImage( 22 + _iLoopAnyStone, x + 4 + _coordsHammerFix[shift_y * 2], y - 40 + _coordsHammerFix[shift_y * 2 + 1], DEF_ANCHOR );

		}
	}

	/**
	 * True for slots 6 to 9, which are drawn as mirrored slots 4 to 1.
	 */
	public static boolean isBoxImageFlip(int idx)
	{
		if( idx > 5 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Picks the image for a code in a slot, folding slots above 5 onto their mirror. Example: type
	 * 2 in slot 8 uses slot 10 - 8 = 2, index 6 * 2 + 2 = 14.
	 */
	public static Image getBoxImage( int type, int cfg )
	{
		int idx = (cfg > COL_COUNT / 2) ? (COL_COUNT - cfg) : cfg;

		idx += COL_IMG_LOAD_COUNT * (type);
		return _imgCol[idx];
	}

	/**
	 * Animates and draws the flame particles: live ones jitter sideways and rise by a random
	 * amount, and free ones respawn now and then near x 88 with a color that fades with height.
	 */
	public static void render_flame(Graphics g, int screen_y_center)
	{
		int x, y, color, dy;
		for( int j = 0; j < PT_COUNT; ++j )
		{
			if( _pt[EL_PER_PT * j + 1] > 0 )
			{
				int shift = 2;
				// Random step in -3 to 3: the remainder 0 to 6 minus 3.
				_pt[EL_PER_PT * j] += (_rnd.nextInt() & 0x7fffffff) %
						(3 + shift * 2)
						- (1 + shift);
				// Rises 0 to 14 px at AVG_FPS 50, since 15 * 50 / 50 = 15; the divisor never drops
				// below 2.
				_pt[EL_PER_PT * j +
						1] -= (_rnd.nextInt() & 0x7fffffff) %
								Math.max( 2, 15*50/AVG_FPS );
			}
			else
			{
				// spawn a new particle only now and then
				if( (_rnd.nextInt() & 0x63) != 0 )
				{
					continue;
				}

				// New particle: x in 84 to 92 and dy in 0 to 10 px above the base; higher ones
				// start darker, e.g. dy 0 gives (255, 255, 64) and dy 10 gives (115, 115, 4).
				_pt[EL_PER_PT * j] = 88 + (_rnd.nextInt() & 0x7fffffff) % 176 / 20 - 4;

				dy = (_rnd.nextInt() & 0x7fffffff) % 220 / 20;
				_pt[EL_PER_PT * j + 1] = screen_y_center + 12 * BOX_HEIGHT - dy;
				_pt[EL_PER_PT * j + 2] = (255 - dy * (14)) << 16 & 0xff0000 |
						(255 - dy * (14)) << 8 & 0x00ff00 |
						(64 - dy * (6)) & 0x0000ff;
			}

			x = _pt[EL_PER_PT * j + 0];
			y = _pt[EL_PER_PT * j + 1];
			color = _pt[EL_PER_PT * j + 2];

			// Particles lower on screen are drawn larger: 2 px plus 1 per 100 px of y.
			int w = 2 + y / 100;

			int h = 2 + y / 100;

			g.setColor( color );
			g.fillRect( x, y, w, h );
		}
	}

	/**
	 * @param g - graphics
	 * @param c - index into the column draw order
	 * @param screen_x_center
	 * @param screen_y_center
	 */
	public static void render_col( final Graphics g, int c,
		final int screen_x_center, final int screen_y_center)
	{
		
		// Draws slot c of the draw order: maps the slot to the world column shown there, draws its
		// cells bottom to top as stones or explosion frames, and draws the falling object right
		// after the slot that holds it so it layers with its column.
		Image boxImg;
		boolean isFlip;
		int drawCellIdx;
	
		int y;
		int x;
		short idx;

		// Turning right lowers _iRotAround by 36 while raising _iCurCol by one, so this sum stays
		// fixed as the player turns; it names the slot holding the falling object.
		int shift = (((iPauseRot + _iRotAround) / ANGLE_BOX + _iCurCol) % COL_COUNT);
		int col = _colsZOrder[c];
		
		// Tracks the tallest column while slots are drawn; the ten slots together cover every
		// column.
		if(_iMaxHeight < _colHeight[col])
		{
			_iMaxHeight = _colHeight[col];
		}

		for(int z= 0; z < ROW_COUNT; z++ )
		{
			// World column shown in this slot; adding 360 keeps the sum positive before the
			// modulo. Example: angle 72 puts column (5 + 360 - 2) mod 10 = 3 in slot 5.
			drawCellIdx = (col + (DEG_360) - (_iRotAround + iPauseRot) / ANGLE_BOX) % COL_COUNT;
			idx = _cells[drawCellIdx][z];
			
			if( idx == BOXTYPE_EMPTY || idx == BOXTYPE_HAMMER_EMPTY )
			{
				continue;
			}

			boolean b_draw_explosion_logic = false;

			// cells marked for explosion are drawn as explosion images
			if( idx > 0x000F )
			{
				// Any mark bit raises the value past 15, the largest drawable code; frame 1 shows
				// for the first 5 ticks, frame 2 after.
				b_draw_explosion_logic = true;
				idx = (short)((_iExplosureLoopAction < MAX_EXPLOSION_LOOP / 4)
						? BOXTYPE_EXPLOSION_1 : BOXTYPE_EXPLOSION_2 );
			}

			x = screen_x_center + _coordsCol[2 * col];
			y = screen_y_center + (ROW_COUNT - z - 1) * (BOX_HEIGHT - 3)
					+ _coordsCol[col * 2 + 1] + 36;

			// The joker alternates with code 11 for its blink.
			idx += (idx == BOXTYPE_ANY ? _iLoopAnyStone : 0);

			boxImg = getBoxImage(idx, col);

			int iIteratedCubeY = _iExplosureLoopAction;
			isFlip = isBoxImageFlip(col);

			// late explosion phase: the pieces fly apart from the platform center
			if( iIteratedCubeY > (MAX_EXPLOSION_LOOP / 2) && b_draw_explosion_logic )
			{
				// Late phase: with t = tick - 5, the piece's distance from the platform center is
				// multiplied by (25 + t * t * 30 * 30 / 50 / 50) / 25. Example: tick 15 gives t
				// 10, scale 25 + 36 = 61, about 2.4 times the cell's offset.
				iIteratedCubeY -= MAX_EXPLOSION_LOOP / 4;

				int cellX = _coordsCol[col * 2] + boxImg.getWidth() / 2;
				int cellY = _coordsCol[col * 2 + 1] + boxImg.getHeight() / 2;
				if( col == 0 )
				{
					cellY += 7;
				}
				if( col == 1 || col == 9 )
				{
					cellY += 5;
				}

				int centerX = _coordsCol[0] + _imgCol[0].getWidth() / 2;
				int centerY = (_imgCol[0].getHeight() / 2 + _coordsCol[1]
						+ _coordsCol[2 * SUBANGLE_COUNT * 5 + 1]
						+ _imgCol[SUBANGLE_COUNT * 5].getHeight() / 2) / 2;

				// The piece's image cycles through slot views as it flies, offset by row so pieces
				// tumble out of step.
				int spinCol = (col + z * z + iIteratedCubeY * 2 * DEF_FPS / AVG_FPS) % COL_COUNT;
				boxImg = getBoxImage(idx, spinCol);
				isFlip = isBoxImageFlip(spinCol);

				int scale = iIteratedCubeY * iIteratedCubeY * DEF_FPS * DEF_FPS / AVG_FPS / AVG_FPS
						+ EXPLOSION_SHIFT_MAX;
				int pieceX = screen_x_center + centerX + (cellX - centerX) * scale / EXPLOSION_SHIFT_MAX;
				int pieceY = screen_y_center + (ROW_COUNT - z - 1) * BOX_HEIGHT + centerY
						+ (cellY - centerY) * scale / EXPLOSION_SHIFT_MAX;

				x = pieceX - boxImg.getWidth() / 2;
				y = pieceY - boxImg.getHeight() / 2;
			}

			if( isFlip )
			{
				g.drawRegion( boxImg, 0, 0, boxImg.getWidth(), boxImg.getHeight(),
						Sprite.TRANS_MIRROR, x, y, DEF_ANCHOR );
			}
			else
			{
				g.drawImage( boxImg, x, y, DEF_ANCHOR );
			}

			// A hammer block gets its sprite on top, shifted per slot.
			if( idx == BOXTYPE_HUMMER )
			{
				Dev.drawImage( 22 + _iLoopAnyStone,
					x + 4 + _coordsHammerFix[col * 2], 
						y - 40 + _coordsHammerFix[col * 2 + 1], DEF_ANCHOR );
			}

		}

		if( shift == col )
		{
			renderFallingObj();
		}
	}


    /**
     * Handles the command bits once per call: pause and menu first, then pause rotation, then in
     * play fire, turns, up/down cycles and the bomb. Bits stay set after the return taken while a
     * figure is controllable, so held keys repeat; in other cases they are cleared.
     */
    public static void processKeyState()
	{
		if((Man.iPressCommand & Keys.BIT_PAUSE) != 0)
		{
			if(_bEndGame)
			{
				Man.iNextScene = Man.LAC_GAMEOVER;
			}
			else
			{
				bPaused = !bPaused;
				// The pause bit is cleared so one press toggles once.
				Man.iPressCommand &= ~Keys.BIT_PAUSE;
			}

			iPauseRot = 0;

		}

		if((Man.iPressCommand & Keys.BIT_MENU) != 0)
		{
			bPaused = false;
			
			if(_bEndGame)
			{
				Man.iNextScene = Man.LAC_GAMEOVER;
			}
			else
			{

				Man.iNextScene = Man.SC_MENU_MAIN;
				bGameInProgress = bGameInProgress_real;
				
				Man.bSavePresent = bSavePresent_real;
				
				// The running game is snapshotted when leaving for the menu, unless a demo is what
				// is running.
				if(_iDemo == 0)
				{ 
					saveBeforeDemo();
				}
				
			}

		}

		if( bPaused )
		{
			// rotation on pause
			if( (Man.iPressCommand & Keys.BIT_LEFT) != 0 )
			{
				// Turning past 360 resets the combined angle to 0; turning below 0 adds a full
				// lap.
				iPauseRot += ROT_WHEN_PAUSED_INCREMENT;
				if( iPauseRot + _iRotAround > DEG_360 )
				{
					iPauseRot -= (iPauseRot + _iRotAround);
				}
			}

			if( (Man.iPressCommand & Keys.BIT_RIGHT) != 0 )
			{
				iPauseRot -= ROT_WHEN_PAUSED_INCREMENT;
				if( iPauseRot + _iRotAround < 0 )
				{
					iPauseRot += DEG_360;
				}
			}

			return;
		}

		if( _iDemo != 0 )
		{
			return;
		}

		// Fire ends the level-end effect early, detonates a flying bomb, or drops the figure at
		// full speed; all pending commands are cleared.
		if( (Man.iPressCommand & Keys.BIT_FIRE) != 0 )
		{
			Man.iPressCommand = 0;

			// if level completed the key ends the process
			if( _iLevelCompletedEffect != 0 )
			{
				_iLevelCompletedEffect = 0;
				switchToLevelCompleted();
				_lNextStepTime = _lGameTime + TIME_LEVEL_COMPLETED;

				return;
			}

			// fly down the bomb
			if( _iBombMove > BOMB_VISIBLE )
			{ // bomb
				// The bomb explodes on the row it is passing, half its flight value. Example: fire
				// at 10 hits row 5, but only if the tallest column reaches that row; otherwise the
				// bomb keeps falling.
				_iBombRow = _iBombMove / 2;
				if( _iMaxHeight - 1 >= _iBombRow)
				{
					for( int j = 0; j < COL_COUNT; j++ )
					{
						if( _cells[j][_iBombRow] != BOXTYPE_EMPTY &&
						    _cells[j][_iBombRow] != G.BOXTYPE_EMPTY + 1 )
						{
							_cells[j][_iBombRow] |= 0x0100;
						}
					}
					_iExplosureLoopAction++;
					Snd.sndPlay( D.SND_EXPLOSION );
					_iBombMove = AFTER_BOMB_EXPLOSION;
				}

				return;
			}

			// After the bomb's explosion and before it rests, fire is ignored.
			if( _iBombMove != BOMB_DOWN_POINT )
			{
				return;
			}

			_bHyperSpeed = true;

			// The next update takes a step at once.
			_lNextStepTime = _lGameTime;

		}

		if( _iBombMove == BOMB_DOWN_POINT && _iExplosureLoopAction == 0
				&& _curFigure != null )
		{
			final int diffSinceLastRotatedTime = (int)(_lGameTime -
					_lLastRotatedTime);

			int diffRotUDDT = (int)(_lGameTime - _lLastRotUpDownTime);

			// Turns need 150 ms since the last turn when _bFirstRot is set, else 200 ms; up/down
			// cycles need 200 or 400 ms since the last request.
			boolean bRotSignal = _bFirstRot && diffSinceLastRotatedTime >= TIME_MIN_ROT ||
					!_bFirstRot && diffSinceLastRotatedTime >= TIME_MIN_FIRST_ROT;

			boolean bUDSignal = _bFirstRot && diffRotUDDT >= TIME_MIN_UP_DOWN_ROT ||
					!_bFirstRot && diffRotUDDT >= TIME_MIN_UP_DOWN_FIRST_ROT;

			if( ((Man.iPressCommand & Keys.BIT_RIGHT) != 0)
					&& bRotSignal
					&& _curFigure != null )
			{
				int nr = _iCurCol + ROTATE_RIGHT;
				int newCol = col( nr );
				// A turn is refused when the neighbouring column's stack reaches the figure's row.
				if( newCol != _iCurCol && canMoveTo( newCol, _iCurRow ) )
				{
				_iLastRotatedAngle	= _iRotAround;
				_iRotAround -= ROT_INCREMENT;

				if( _iRotAround < 0 )
				{
					_iRotAround = DEG_360 + _iRotAround;
				}

				// The figure keeps its row and moves to the neighbouring world column as the world
				// turns under it.
				_lLastRotatedTime = _lGameTime;
				_iCurCol	= newCol;
				}

			}

			if( ((Man.iPressCommand & Keys.BIT_LEFT) != 0)
					&& bRotSignal
					&& _curFigure != null )
			{
				int nr	= _iCurCol + ROTATE_LEFT;
				int newCol = col( nr );
				if( newCol != _iCurCol && canMoveTo( newCol, _iCurRow ) )
				{
				_iLastRotatedAngle	= _iRotAround;
				_iRotAround += ROT_INCREMENT;

				_iRotAround %= DEG_360;

				_lLastRotatedTime = _lGameTime;
				_iCurCol	= newCol;
				}

			}

			// Hammer figures cannot be cycled, and a new request waits until the pending one has
			// been applied.
			if( bUDSignal
					&& (Man.iPressCommand & Keys.BIT_UP) != 0
					&& _iRotDirection == ROT_NONE
					&& !_bHummerAction )
			{
				_iRotDirection = ROT_UP;
				_iFrameModel = ROT_NONE;
				_lLastRotUpDownTime = _lGameTime;

			}

			if( bUDSignal
					&& (Man.iPressCommand & Keys.BIT_DOWN) != 0
					&& _iRotDirection == ROT_NONE
					&& !_bHummerAction )
			{
				_iRotDirection = ROT_DOWN;
				_iFrameModel = ROT_NONE;
				_lLastRotUpDownTime = _lGameTime;

			}

			// A bomb needs a non-empty board, a count above -1, no hammer, and no level phase or
			// explosion in progress.
			if( ((Man.iPressCommand & Keys.BIT_BOMB) != 0) && !_bEndGame &&
					_iMaxHeight != 0 && _iBombCount > -1 && !_bHummerAction )
			{

				if( _iLevelCompletedEffect != 0 || _iLevelCompleted != 0 ||
					_iLevelBanner != 0 || _iExplosureLoopAction != 0)
				    return;

				startBombAction();

				// A count of 0 becomes -1, which the test above refuses until gamePlay's next
				// level-up sets it to 1.
				if( _iBombCount == 0 )
				{
					_iBombCount = -1;
				}
			}
			return;
		}

		Man.iPressCommand = 0;

	}

	/**
	 * Lands a hammer on its column: places the hammer block on top, marks the bottom cell and
	 * starts the explosion loop, whose hammer branch then removes the column cell by cell.
	 */
	public static void startHammerAction()
	{
		int j = _iCurCol;
		int i = _iCurRow;

		if( _colHeight[j] != 0) _iCurRow -=1;

		_cells[j][i] = BOXTYPE_HUMMER;
		_colHeight[j]++;

		// A running demo is parked until the loop ends.
		_iDemo = _iDemo > 0 ? -1 : 0;

		Snd.sndPlay( D.SND_EXPLOSION );

		_cells[ _iCurCol ][ 0 ] |= 256;
		_iExplosureLoopAction++;
	}

	/**
	 * Launches a bomb from the top; the hammer flag is stashed in the twin so the explosion branch
	 * treats the blast as a normal one, and update restores it afterwards.
	 */
	public static void startBombAction()
	{
		_iDemo = _iDemo > 0 ? -1 : 0;
		_iBombMove = BOMB_UP_POINT;
		_bHummerActionTwin = _bHummerAction;
		_bHummerAction = false;
		_iBombCount--;
	}

	/**
	 * Draws the sky, two drifting clouds and the scrolling panorama, whose offset follows the
	 * world angle. Example: angle 0 gives (0 + 90 + 360) mod 360 = 90, pos 90 * 736 / 360 = 184,
	 * tile 0, x0 = -184.
	 */
	static final public void renderBkg() {

	    int tile, x0;

	    _iPrevCloudX = _iCurCloudX;

	    final int POS_ANGLE = 90;
	    int pos = (int)
	          ( (_iVisualRotAround + iPauseRot + POS_ANGLE + 360 ) % 360 ) * PAN_W / DEG_360;
	    tile = pos / TILE_W;
	    x0 = tile * TILE_W - pos;
	    _iCurCloudX = x0;

	    // Clouds move with the panorama by its change since the last frame; a jump past a tile
	    // boundary is folded back by one tile width, e.g. +356 becomes -12.
	    _iCloudsDifference = 0;
	    if(_iCurCloudX != _iPrevCloudX)
	    {
	        _iCloudsDifference = _iCurCloudX - _iPrevCloudX;
	        if(_iCloudsDifference< -100) _iCloudsDifference+=TILE_W;
	        if(_iCloudsDifference> 100) _iCloudsDifference -= TILE_W;
	    }

	    // While not paused they also drift 1 px every second tick.
	    if(!bPaused)
	     _iCloudIncX = _iMain % CLOUDS_SPEED == 0 ? 1 : 0;
	    else  _iCloudIncX = 0;
	   
	    _iCloudX1 += _iCloudsDifference + _iCloudIncX;
	    _iCloudX2 += _iCloudsDifference + _iCloudIncX;

	    // A cloud leaving one edge re-enters at the other with a new height.
	    if( _iCloudX1 > 176 )
	    {
	        _iCloudX1 = -Dev.images[7].getWidth();
	        _iCloudY1 = getCloudY(0);
	    }
	    else if( _iCloudX1 + Dev.images[7].getWidth() < 0 )
	    {
	        _iCloudX1 = 176;
	        _iCloudY1 = getCloudY(0);
	    }

	    if( _iCloudX2 > 176 )
	    {
	        _iCloudX2 = -Dev.images[8].getWidth();
	        _iCloudY2 = getCloudY(1);
	    }
	    else if( _iCloudX2 + Dev.images[8].getWidth() < 0 )
	    {
	        _iCloudX2 = 176;
	        _iCloudY2 = getCloudY(1);
	    }

	    Dev.setColor(123, 100, 52);
	    Dev.fillRect(0, 0, 176, SKY_WIDTH);

	    Dev.drawImage(7, _iCloudX1, _iCloudY1, 0);
	    Dev.drawImage(8, _iCloudX2, _iCloudY2, 0);

	    // Tiles are drawn from x0 in 368 px steps until past the 176 px screen width.
	    while( x0 < 176 )
	    {
	        Dev.drawImage(4, x0, SKY_WIDTH, 0);

	        Dev.drawImage(6, x0, 153, 0);
	        for( int i = 0; i < ROW_COUNT; ++i )
	        {
	        	if( i < 9 )
		        	Dev.drawImage( 5, x0 + 80 + i * 32, 153, 0);
	           Dev.drawImage( 5, x0 + i * 32, 193, 0);
	        }

	        x0 += TILE_W;
	        tile = (tile + 1) % PAN_TILE_COUNT;
	        Dev.setClip( 0, 0, 176, 220 );
	    }

	    Dev.setClip( 0, 0, 176, 220 );

	}

	/**
	 * Reads the saved progress in the exact order saveGame writes it; any exception is caught and
	 * printed, leaving the fields read so far updated and the rest unchanged.
	 */
	public static void loadGame()
	{
		DataInputStream dis = Dev.storeGet( D.FILE_SAVEGAME );

		try
		{
			// read() returns the single byte written for iSkill as 0 to 255.
			iSkill = dis.read();
			iScore = dis.readInt();
			_iScoreToShow = iScore;
			_iLevel = dis.readInt();
			_iBoxTypeCount = dis.readInt();
			_iForNextLevelCount = dis.readInt();
			_bBoxtypeAny = dis.readBoolean();
			_bBoxtypeNone = dis.readBoolean();
			_iBombCount = dis.readInt();
			_bNextFigure = dis.readBoolean();

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

	}

	/**
	 * Writes the progress record: skill as one byte, then score, level, stone types and level
	 * cycle as ints, the two special-stone flags, the bomb count and the preview flag; loadGame
	 * must read the same order.
	 */
	public static void saveGame()
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( bas );
		try
		{
			dos.write( iSkill );
			dos.writeInt( iScore );
			dos.writeInt( _iLevel );
			dos.writeInt( _iBoxTypeCount );
			dos.writeInt( _iForNextLevelCount );
			dos.writeBoolean( _bBoxtypeAny );
			dos.writeBoolean( _bBoxtypeNone );
			dos.writeInt( _iBombCount );
			dos.writeBoolean( _bNextFigure );

			Dev.storeSet( D.FILE_SAVEGAME, bas );

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * @param MAXVALUE_PLUS_ONE - upper bound (exclusive)
	 * @return random value in [0, MAXVALUE_PLUS_ONE)
	 */
	public static int random( int MAXVALUE_PLUS_ONE )
	{
		// Clearing the sign bit keeps the remainder non-negative; the bound must not be 0, as the
		// remainder then throws ArithmeticException.
		return (_rnd.nextInt() & 0x7fffffff) % MAXVALUE_PLUS_ONE;
	}

	/**
	 * Loads the images the game draws and derives layout from their sizes. Each platform and cell
	 * image is loaded in its own try, so one failure leaves only that slot null.
	 */
	public static void initPNG()
	{
			System.gc();

			try
			{
				Dev.loadImage( 4 );
				Dev.loadImage( 5 );
				Dev.loadImage( 6 );
				Dev.loadImage( 7 );
				Dev.loadImage( 8 );

				Dev.loadImage( 9 ); // flour

				Dev.loadImage( 12 );
				Dev.loadImage( 13 );
				Dev.loadImage( 14 );
				Dev.loadImage( 15 );
				Dev.loadImage( 16 );
				Dev.loadImage( 17 );
				Dev.loadImage( 18 );
				Dev.loadImage( 19 );

				Dev.loadImage( 21 ); // bomb
				Dev.loadImage( 22 ); // hammer
				Dev.loadImage( 23 ); // hammer

				// The bomb is centred on x 88, half the 176 px screen; the button image holds two
				// stacked buttons, so its height is halved, and the bar sits 1 px above the 220 px
				// bottom with the second button at the right edge.
				IMAGE_BOMB_X = 88 - Dev.images[21].getWidth() / 2;
				IMAGE_BOMB_W = Dev.images[21].getWidth();
				IMAGE_BOMB_H = Dev.images[21].getHeight();
				IMAGE_FLOUR_H = Dev.images[9].getHeight() / 2;
				IMAGE_FLOUR_W = Dev.images[9].getWidth();
				IMAGE_PAUSE_MENU_Y = 220 - IMAGE_FLOUR_H - 1;
				IMAGE_MENU_X = 176 - IMAGE_FLOUR_W;

			}
			catch( Exception e1 )
			{
				e1.printStackTrace();
			}

			for( int i = 0; i < P_SUBANGLE_COUNT; ++i )
			{
				try
				{
					final String img_texure = "/i" + (20 + i);
					_imgPlatform[i] = Dev.loadMyImage( img_texure );

					System.gc();

				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}

			for( int types = 0; types < BOX_TYPE_COUNT; ++types )
			{
				for( int cols = 0; cols < COL_IMG_LOAD_COUNT; ++cols )
				{
					try
					{
						final String img_texure = "/i" + (types * 100 + cols + 100);
						// Filled as type * 6 + slot, the layout getBoxImage reads.
						_imgCol[types * COL_IMG_LOAD_COUNT + cols] = Dev.loadMyImage( img_texure );
					}
					catch( Exception e )
					{
						e.printStackTrace();
					}
				}
			}
	}

	/**
	 * @param order - cloud index (0 or 1)
	 * @return new y position of the cloud inside the sky strip
	 */
	public static int getCloudY( int order )
	{
	    // Picks a y in the 60 px sky that keeps clear of the other cloud: above it when there is
	    // room, otherwise below it. Example: heights 20 and 15 with the other cloud at 30 give
	    // random(10), y 0 to 9; with it at 10 the new cloud goes in 25 to 39.
	    final int height0 = Dev.images[7].getHeight();
	    final int height1 = Dev.images[8].getHeight();
	    int top = 0;
	    int range;

	    if( order == 0 )
	    {
	        if( _iCloudY2 != -1 )
	        {
	            if( _iCloudY2 > height0 )
	            {
	                range = _iCloudY2 - height0;
	            }
	            else
	            {
	                top = _iCloudY2 + height1;
	                range = SKY_WIDTH - top - height0;
	            }
	            return random( range ) + top;
	        }
	        // If the other cloud is not placed yet, anywhere the cloud fits.
	        return random( SKY_WIDTH - height0 );
	    }

	    if( _iCloudY1 > height1 )
	    {
	        range = _iCloudY1 - height1;
	    }
	    else
	    {
	        top = _iCloudY1 + height0;
	        range = SKY_WIDTH - top - height1;
	    }
	    return random( range ) + top;
	}
	
	/**
	 * Resets everything for a new game at level 1 and hands the per-round state to
	 * restoreVariables, which must come after _iLevel is set since the bomb count is taken from
	 * it.
	 */
	public static void game_new()
	{
		try
		{
			updateDemoCells();
			
			_iRotExplCubes = 0;
			iScore = 0;
			_lGameTime = 0;
			// The first drop comes after 1.5 s of play time; the real-time reference is set the
			// same distance ahead.
			_lNextStepTime = 1500;
			_lLastSystemCurrentMillis = System.currentTimeMillis() + _lNextStepTime;
			_iPrevCloudX = 0;
			_iCurCloudX = 0;
			_iCloudsDifference = 0;
			_iCloudX1 = 0;
			_iCloudX2 = 0;
			_iCloudY1 = -1;
			_iCloudY2 = -1;

			_groundRow = new byte[CUBE_AREA];
			_groundCol = new byte[CUBE_AREA];
			_iGroundCubeCount = 0;
			_iAnyStoneInFalFigure = -1;
			_iAnyStoneInNextFigure = -1;
			_iLevel = LEVEL_COMMON;

			// Clears the grid to empty columns of height 0.
			for( int j = 0; j < COL_COUNT; j++ )
			{
				for( int i = 0; i < ROW_COUNT; i++ )
				{
					_cells[j][i] = BOXTYPE_EMPTY;

				}
				_colHeight[j] = 0;
			}

			timeInterp = 0;

			_iYouWin = 0;
			_iGameOver = 0;
			_iLevelBanner = 0;
			_iLevelCompleted = 0;

			// Demo script positions start over.
			_iDemoDelay = 0;
			_figureDemoCounter = 0;
			iRotExpl = 0;
			_demoRotationUDCounter = 0;
			_demoRotationLRCounter = 0;
			demoBomb = false;
			_demoExplosionCounter = -1;

			restoreVariables();

		}
		catch( Exception e1 )
		{
			e1.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Resets the per-round play state: rotation, timers, bombs (one per level), scores and popups.
	 * It then fills the current and next figures, random in play or scripted in a demo, and takes
	 * the cell size from the first cell image once images are loaded.
	 */
	public static void restoreVariables()
	{
		_bFirstRot = false;
		_bStoneFallSnd = false;
		_bEndGame = false;
		_bCollisionAccount = false;
		_bDemoSNDExplosion = false;
		_bDemoSNDStone = false;
		_iRotAround = 0;
		_iFPSCounter = 0;
		_lLastRotatedTime = 0;
		_iVisualRotAround = _iRotAround;
		_iLastRotatedAngle = 0;
		_bHyperSpeed = false;
		_iCurCol = 0;
		_iCurRow = GAME_HEIGHT;
		_iForCollision = 0;
		_iBombMove = BOMB_DOWN_POINT;
		_iForHummerCount = 0;
		_bBoxtypeAny = true;
		_bBoxtypeNone = false;
		_lLastRotUpDownTime = 0;
		_iRotDirection = ROT_NONE;
		_iFrameModel = ROT_NONE;
		_iExplosionForLevelCount = 0;
		_iBombCount = _iLevel;
		_iLevelCompletedEffect = 0;
		_iMaxCurrentColHeight = 0;
		_iMaxHeight = 0;
		_iFastRotate = 0;
		_iBonus = 0;
		_iSlowScoresRest = 0;
		for(int i = 0; i < COL_COUNT; i++)
		{
			_drawBonus[i][0] = 0;
			_drawBonus[i][1] = 0;
		}
		
		_iBonusDec = 0;
		_iMultiplyScores = 0;
		_iExplosureLoopAction = 0;
		_iScoreToShow = 0;
		
		if( _iDemo == 0 )
		{
			_bHummerAction = false;
			// _iFirstGenerate keeps the first two figures free of jokers and blocking stones.
			_iFirstGenerate = 1;
			_curFigure = generateFigure();
			_nextFigure = generateFigure();
			_iFirstGenerate = 0;
			if( _curFigure[1] == BOXTYPE_HAMMER_EMPTY )
			{
				_bHummerAction = true;
			}
		}
		else
		{
			_bHummerAction = false;
			_curFigure = firstDemo;
			_nextFigure = generateDemoFigure();

		}
		
		_iDemoExplosion = 0;
		_iBombRow = 0;
		if( _imgCol[0] != null )
		{
			BOX_WIDTH = _imgCol[0].getWidth();
			BOX_HEIGHT = _imgCol[0].getHeight() - 2;
		}
	}

	/**
	 * Draws a random figure; as side effects it sets the stone sound flag, restores normal speed,
	 * clears the first-turn flag and drops pending key commands.
	 */
	public static byte[] generateFigure()
	{
		byte[] temp;

		_bStoneFallSnd = true;
		_bHyperSpeed = false;
		_bFirstRot = false;
		Man.iPressCommand = 0;
		temp = new byte[FIG_SIZE];

		try
		{
			boolean bChance = false;
			int rr = _iBoxTypeCount;
			int who2;

			do
			{
				who2 = 0;
				// A hammer figure comes 1 in 20 once more than five figures have passed since the
				// last one; its counter goes to -1 and back to 0 below.
				if( random( PROBABILITY_HAMMER ) == PROBABILITY_HAMMER - 1 &&
				    _iForHummerCount > HAMMER_CORRECTION )
				{
					temp[0] = BOXTYPE_HAMMER_EMPTY;
					temp[1] = BOXTYPE_HAMMER_EMPTY;
					temp[2] = BOXTYPE_ANY;
					_iForHummerCount = -1;
				}
				else
				{
					for( int j = 0; j < FIG_SIZE; j++ )
					{
						// Plain stones are 0 to _iBoxTypeCount - 1. Until a joker has appeared, a
						// cell is BOXTYPE_NONE 1 in 10 when blocking stones are on, otherwise
						// BOXTYPE_ANY 1 in 15 when jokers are on, and is redrawn plain if not.
						temp[j] = (byte)random( rr );
						// special stones only until a joker has been generated
						if( !bChance && _iFirstGenerate == 0 )
						{
							if( _bBoxtypeNone )
							{
								temp[j] = (byte)(random( PROBABILITY_STONE_NONE) ==
										PROBABILITY_STONE_NONE - 1
										? BOXTYPE_NONE
										: random( rr ));
							}
							else
							if( _bBoxtypeAny )
							{
								temp[j] = (byte)(random( PROBABILITY_ANY_STONE) ==
										PROBABILITY_ANY_STONE - 1
										? BOXTYPE_ANY
										: random( rr ));
							}
						}

						if( temp[j] == BOXTYPE_ANY )
						{
							bChance = true;
						}
						// Counts adjacent equal pairs: only three equal cells give two, and such a
						// figure is redrawn. Example: {3, 3, 3} repeats, {3, 3, 1} is kept.
						if( j > 0 && temp[j - 1] == temp[j] )
						{
							who2++;
						}

					}
				}

			}
			while (who2 > 1);

			_iForHummerCount++;

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return temp;
	}
	
	/**
	 * Copies row _figureDemoCounter of the demo script; an index past the table throws, which
	 * updateDemoGame catches.
	 */
	public static byte[] generateDemoFigure()
	{
		byte temp[] = new byte[FIG_SIZE];		
	
		for( int j = 0; j < FIG_SIZE; j++ )
		{
			temp[j] = _demoNextFigure[_figureDemoCounter][j];
		}
		
		return temp;
		
	}

	/**
	 * Finds every run of three or more matching cells in rows (around the cylinder), columns and
	 * both diagonals, marks their cells and returns counts: [0] is the total and [1 + length - 3]
	 * counts runs of each length.
	 */
	public static int[] analize()
	{

		int prevFoundValue;

		int iLength = 0;
		int i = 0;
		int i2 = 0;
		int j = 0;

		boolean bChance = true;

		// 0 - total combos
		// 1 - 3 in a combo
		// 2 - 4 in a combo
		int[] combine = new int[1 + Math.max( COL_COUNT, ROW_COUNT )];
		combine[0] = 0;

		// clear the explosion marks
		for( int q = 0; q < ROW_COUNT; q++ )
		{
			for( int k = 0; k < COL_COUNT; k++ )
			{
				// Marks from an earlier scan are dropped, keeping only the codes.
				_cells[k][q] &= 0xFF;
			}
		}

		// scan by horizontal
		for( int q = 0; q < ROW_COUNT; q++ )
		{
			j = 0;
			i = 0;
			bChance = true;
			_bCollisionAccount = false;
			_iForCollision = 0;
			// Each row is walked around once; when the walk passes column 9 it wraps to 0, counts
			// the lap in i and ends after the current run.
			while(bChance && j < COL_COUNT)
			{
				final int rightValue = _cells[j][q] & 0xFF;

				if( rightValue == BOXTYPE_EMPTY )
				{
					j++;
					continue;
				}

				iLength = 0;
				prevFoundValue = rightValue;
				do
				{
					iLength++;

					j++;
					if( j == COL_COUNT )
					{
						j = 0;
						i++;
						bChance = false;
					}

					i2 = _cells[j][q] & 0xFF;
					// A leading joker takes the code of the next cell, so joker, 4, 4 is a run of
					// three 4s.
					if( prevFoundValue == BOXTYPE_ANY )
					{
						prevFoundValue = i2;
					}

				}
				while( cmp_cells( prevFoundValue, i2 ));

				// a joker in the last column joins a run starting at column 0
				if( _cells[COL_COUNT - 1][q] == BOXTYPE_ANY )
				{
					if( _cells[0][q] == _cells[1][q] && _cells[COL_COUNT - 2][q] != _cells[0][q] )
					{

						if( _cells[2][q] == _cells[1][q] )
						{
							_cells[COL_COUNT - 1][q] |= 0x0100;
							iLength++;
						}
						else
						{
							_cells[COL_COUNT - 1][q] |= 0x0100;
							_cells[0][q] |= 0x0100;
							_cells[1][q] |= 0x0100;

							iLength = FIG_SIZE;
						}
					}
				}

				if( iLength >= FIG_SIZE )
				{
					combine[0]++;
					combine[1 + iLength - FIG_SIZE]++;

					// j is one past the run's end, so the run covers columns j - length to j - 1,
					// wrapped. Example: j 2 and length 4 mark columns 1, 0, 9 and 8.
					for( int k = 0; k < iLength; k++ )
					{
						_cells[G.col( j - k - 1 )][q] |= 0x0100;
					}

					if( bChance )
					{ // remember a combo that crosses column 0, so it is not counted twice
						if( (_cells[0][q] & 0xFF00) != 0 )
						{
							if( !_bCollisionAccount )
							{
								_bCollisionAccount = true;
								_iForCollision = 1 + iLength - FIG_SIZE;
							}
						}
					}

					// When the scan ended by wrapping and a run crossing column 0 was recorded,
					// that run's earlier count is taken back.
					if( (_cells[G.col( j - 1 )][q] & 0xFF) != BOXTYPE_ANY &&
							bChance == false && _bCollisionAccount )
					{
						combine[0]--;
						combine[_iForCollision]--;
					}

					// a joker may also start the next run
					{
						// Stepping j back over trailing jokers lets them start the next run too.
						// Example: 1, 1, joker, 2, 2 gives two runs with the joker counted in
						// both.
						while( (_cells[G.col( j - 1 )][q] & 0xFF) == BOXTYPE_ANY &&
								_cells[G.col( j )][q] != BOXTYPE_EMPTY &&
								_cells[G.col( j )][q] != BOXTYPE_NONE )
						{
							j = G.col( j - 1 );
							bChance = true;
						}
					}

					// After two wraps the row scan ends even when a joker was stepped back over.
					if( i > 1 )
					{
						bChance = false;
					}
				}
				else
				{
					// A short run that ended on a joker retries from the joker. Example: 3, joker,
					// 5, 5 fails as 3, joker, then joker, 5, 5 is found.
					if( (_cells[G.col( j - 1 )][q] & 0xFF) == BOXTYPE_ANY &&
							_cells[G.col( j )][q] != BOXTYPE_EMPTY &&
							_cells[G.col( j )][q] != BOXTYPE_NONE )
					{
						j = G.col( j - 1 );
					}
				}
			}
		}

		// scan by vertical
		{
			int i3 = 0;
			for( int k = 0; k < COL_COUNT; k++ )
			{
				j = 0;

				// Only the filled part of the column is walked, and a run stops at its top.
				i3 = _colHeight[k];

				while( j < i3 )
				{
					final int rightValue = _cells[k][j] & 0xFF;

					if( rightValue == BOXTYPE_EMPTY )
					{
						j++;
						continue;
					}

					iLength = 0;
					prevFoundValue = rightValue;
					do
					{
						iLength++;

						if( ++j == i3 )
						{
							break;
						}

						i2 = _cells[k][j] & 0xFF;

						if( prevFoundValue == BOXTYPE_ANY )
						{
							prevFoundValue = i2;
						}

					}
					while( cmp_cells( prevFoundValue, i2 ) && iLength < i3 );

					if( iLength >= FIG_SIZE )
					{
						combine[0]++;
						combine[1 + iLength - FIG_SIZE]++;

						for( int q = 0; q < iLength; q++ )
						{
							// j is one past the run's top, so cells j - length to j - 1 are
							// marked.
							_cells[k][j - q - 1] |= 512;
						}

						// step back over jokers so they can join the next run
						for( ; j > 0 && (_cells[k][j - 1] & 0xFF) == BOXTYPE_ANY; j-- )
						{
							// j can equal the row count when the column is full, which the catch
							// turns into a stop.
							try
							{
								if( (_cells[k][j] & 0xFF) == BOXTYPE_NONE )
								{
									break;
								}
							}
							catch( Exception e )
							{
								break;
							}
						}

					}
					else
					{
						// A short run ending on a joker retries from it unless the next cell is
						// empty or blocking; such a cell ends the scan of this column.
						if( (_cells[k][j - 1] & 0xFF) == BOXTYPE_ANY )
						{
							try
							{
								if( _cells[G.col( k )][j] == BOXTYPE_EMPTY ||
										(_cells[G.col( k )][j] & 0xFF) ==
										BOXTYPE_NONE )
								{
									break;
								}
							}
							catch( Exception e )
							{
								break;
							}
							j--;

							if( j + 1 == i3 )
								break;
						}
					}
				}
			}
		}



		{ // scan by diagonal (\)
			int i3 = 0;
			for( int k = 0; k < COL_COUNT; k++ )
			{
				// The \ diagonal from the bottom of column k climbs one row per column to the
				// right, wrapping around; all 12 rows are walked, so it passes some columns twice.
				j = k;
				i3 = 0;

				while( i3 < ROW_COUNT )
				{
					final int rightValue = _cells[j][i3] & 0xFF;

					if( rightValue == BOXTYPE_EMPTY )
					{
						j++;
						if( j >= COL_COUNT )
							j = 0;
						i3++;
						continue;
					}

					iLength = 0;
					prevFoundValue = rightValue;
					do
					{
						iLength++;

						if( ++j >= COL_COUNT )
							j = 0;
						if( ++i3 == ROW_COUNT )
							break;

						i2 = _cells[j][i3] & 0xFF;

						if( prevFoundValue == BOXTYPE_ANY )
						{
							prevFoundValue = i2;
						}

					}
					while( cmp_cells( prevFoundValue, i2 ) && iLength < ROW_COUNT );

					if( iLength >= FIG_SIZE )
					{ // scan combination found
						combine[0]++;
						combine[1 + iLength - FIG_SIZE]++;

						for( int q = 0; q < iLength; q++ )
						{
							// Mark For Explosion
							final int _col = G.col( j - q - 1 );
							// row0 keeps the index within the column's filled part.
							_cells[_col][row0( _col, i3 - q - 1 )] |= 0x0400;
						}

						// step back over jokers, as in the vertical scan
						while( i3 > 0 &&
								(_cells[G.col( j - 1 )][i3 - 1] & 0xFF) ==
								BOXTYPE_ANY &&
								(_cells[G.col( j )][i3] & 0xFF) !=
										BOXTYPE_EMPTY &&
								(_cells[G.col( j )][i3] & 0xFF) !=
										BOXTYPE_NONE )
						{
							i3--;
							j = G.col( j - 1 );
						}

					}
					else
					{
						if( (_cells[G.col( j - 1 )][i3 - 1] & 0xFF) ==
								BOXTYPE_ANY )
						{
							try
							{
								if( _cells[G.col( j )][i3] == BOXTYPE_EMPTY ||
										(_cells[G.col( j )][i3] & 0xFF) ==
										BOXTYPE_NONE )
								{
									break;
								}
							}
							catch( Exception e )
							{
								break;
							}

							i3--;
							j = G.col( j - 1 );
						}
					}
				}
			}
		}


		{ // scan by diagonal (/)
			int i3 = 0;
			for( int k = 0; k < COL_COUNT; k++ )
			{
				// The / diagonal climbs one row per column to the left, wrapping from column 0 to
				// 9.
				j = k;
				i3 = 0;

				while( i3 < ROW_COUNT )
				{
					final int rightValue = _cells[j][i3] & 0xFF;

					if( rightValue == BOXTYPE_EMPTY )
					{
						if( --j < 0 )
							j = COL_COUNT - 1;
						i3++;
						continue;
					}

					iLength = 0;
					prevFoundValue = rightValue;
					do
					{
						iLength++;

						if( --j < 0 )
							j = COL_COUNT - 1;
						if( ++i3 == ROW_COUNT )
							break;

						i2 = _cells[j][i3] & 0xFF;

						if( prevFoundValue == BOXTYPE_ANY )
						{
							prevFoundValue = i2;
						}

					}
					while( cmp_cells( prevFoundValue, i2 ) && iLength < ROW_COUNT );

					if( iLength >= FIG_SIZE )
					{ // scan combination found
						combine[0]++;
						combine[1 + iLength - FIG_SIZE]++;

						for( int q = 0; q < iLength; q++ )
						{
							// Mark For Explosion
							final int _col = G.col( j + (q + 1) );
							_cells[_col][row0( _col, i3 - (q + 1) )] |= 0x0800;
						}

						// step back over jokers, as in the vertical scan
						while( i3 > 0 &&
								(_cells[G.col( j + 1 )][i3 - 1] & 0xFF) ==
								BOXTYPE_ANY &&
								(_cells[G.col( j )][i3] & 0xFF) !=
										BOXTYPE_NONE &&
								(_cells[G.col( j )][i3] & 0xFF) !=
										BOXTYPE_EMPTY )
						{
							i3--;
							j = G.col( j + 1 );
						}

					}
					else
					{
						if( (_cells[G.col( j + 1 )][i3 - 1] & 0xFF) ==
								BOXTYPE_ANY )
						{
							try
							{
								if( _cells[G.col( j )][i3] == BOXTYPE_EMPTY ||
										(_cells[G.col( j )][i3] & 0xFF) ==
										BOXTYPE_NONE )
								{
									break;
								}
							}
							catch( Exception e )
							{
								break;
							}
							i3--;
							j = G.col( j + 1 );
						}
					}
				}

			}
		}

		return combine;
	}

	/**
	 * Replaces _demoCells with a fresh copy of the grid.
	 */
	public static final void updateDemoCells()
	{
		_demoCells = new short[ COL_COUNT ][ ROW_COUNT ];

		for( int j = 0; j < COL_COUNT; ++j )
		{
			for ( int i = 0; i < ROW_COUNT; ++i )
			{
				_demoCells[j][i] = _cells[j][i];
			}
		}
	}
	
	/**
	 * @return delay before the next step, 0 for the default
	 */
	public static int gamePlay(final int[] combine)
	{

		// Applies one analize result. With runs it scores the wave and starts the explosion loop;
		// without runs it checks for game over, then a level-up, and otherwise spawns the next
		// figure. Returns a delay for the next model step, or 0.
		int gamePlayResult = 0;

		int mult = 0;
		if( combine[0] != 0 )
		{
			// Only the first wave of a chain counts toward the next level.
			if( _iFastRotate == 0 )
			{
				_iExplosionForLevelCount++;

			}

			// Each run scores 10 * (bucket + 2): 30 for three cells, 40 for four; the chain count
			// multiplies it. Example: a three-run and a four-run in the second wave give 70 * 2 =
			// 140.
			for( int i = 1; i < combine.length; i++ )
			{
				if( combine[i] == 0 )
				{
					continue;
				}

				for( int j = 0; j < combine[i]; j++ )
				{
					mult += 10 * (i + 2);
				}

			}

			_iBonus = mult *	( _iFastRotate + 1 ) ;
			_iSlowScoresRest += _iBonus;

			iScore += _iBonus;

			// The first free popup slot shows the wave's score, starting at y 110.
			for(int i = 0; i < COL_COUNT; i++)
			{
				if(_drawBonus[i][1] < 20)
				{
					_drawBonus[i][0] = _iBonus;
					_drawBonus[i][1] = 110;
					break;
				}
			}

			_iFastRotate++;

			// From the second wave on, the multiplier is shown for BONUS_DEC frames.
			if( _iFastRotate > 1 )
			{
				_iBonusDec = BONUS_DEC;
				_iMultiplyScores = _iFastRotate;
			}

			if( _iDemo == 0 )
			{
				Snd.sndPlay( D.SND_EXPLOSION );
			}
			else
			{
				_bDemoSNDExplosion = true;
			}
			_iExplosureLoopAction++;

			// A running demo is parked while the explosion runs.
			_iDemo = _iDemo > 0 ? -1 : 0;

			timeInterp = 0;
		}
		else
		{

			// Game over when the landing column holds GAME_HEIGHT or more cells; the saved game is
			// deleted.
			if( _colHeight[_iCurCol] > GAME_HEIGHT - 1 )
			{
				// update save file
				Dev.storeDelete( D.FILE_SAVEGAME );


				Snd.sndPlay( D.SND_GAME_OVER );
				_bEndGame = true;
				_iForNextLevelCount = 0;
				_iGameOver = BANNER_ON;

				gamePlayResult = TIME_GAME_END;

				_iBombMove = BOMB_DOWN_POINT;


			}
			else
			{
				int val = NEXT_LEVEL_AFTER[_iBoxTypeCount - 3];
				// Level-up: bombs go up by one (a spent count of -1 becomes 1), the hammer wait
				// restarts and the three-level cycle advances; every third level adds a stone
				// type, and the cycle picks jokers, no specials, then blocking stones.
				if( _iExplosionForLevelCount >= val )
				{
					_iExplosionForLevelCount = 0;
				
					_iLevel++;
					if( _iBombCount < 0 )
					{
						_iBombCount = 1;
					}
					else
					{
						_iBombCount++;
					}
					
					_iForHummerCount = -1;
					_iForNextLevelCount++;
					if(_iForNextLevelCount > 2)
					{
						_iForNextLevelCount = 0;
						_iBoxTypeCount++;
					}

					switch(_iForNextLevelCount)
					{
						case  0:
							_bBoxtypeAny = true;
							_bBoxtypeNone = false;
							break;
							
						case 1:
							_bBoxtypeAny = false;
							_bBoxtypeNone = false;
							break;
						
						case 2:
							_bBoxtypeAny = false;
							_bBoxtypeNone = true;
							break;
					}
					
					// Level 22 ends with the win banner; any other level runs the level-end effect
					// up to the current tallest column.
					if( _iLevel == LAST_LEVEL )
					{
						_iYouWin = BANNER_ON;
						_iLevelBanner = 0;
						_iLevelCompleted = 0;
						_iGameOver = 0;
					}
					else
					{
						_iLevelCompletedEffect = BANNER_LEVEL;
						_iMaxCurrentColHeight = _iMaxHeight;
					}
					
					gamePlayResult = TIME_GAME_END;
					// Stone types are capped at STONE_TYPE_COUNT.
					if(_iBoxTypeCount > STONE_TYPE_COUNT)_iBoxTypeCount--;
					// The new level's figure is drawn fresh, then the progress is saved.
					_curFigure = generateFigure();
					if( _curFigure[1] == BOXTYPE_HAMMER_EMPTY )
					{
						_bHummerAction = true;
					}
					saveGame();
				}
				else
				{
					// Otherwise a copy of the previewed figure becomes current.
					_curFigure = new byte[FIG_SIZE];
					System.arraycopy( _nextFigure, 0, _curFigure, 0, FIG_SIZE );

					if( _curFigure[1] == BOXTYPE_HAMMER_EMPTY )
					{
						_bHummerAction = true;
					}
				}

				// The landing sound is requested for a landing that caused no chain, on a
				// non-empty board.
				if( _bStoneFallSnd && _iMaxHeight != 0 && _iFastRotate == 0 )
				{
					_bDemoSNDStone = true;
				}

				_iFastRotate = 0;

				_iCurRow = GAME_HEIGHT;
				_nextFigure = generateFigure();
			}

		}

		return gamePlayResult;
	}
	
	/**
	 * Copies the play state, grid, heights, figures and popups into the _clone fields; the grid
	 * and figures go into new arrays, so the live ones can change without touching the snapshot.
	 */
	public static void saveBeforeDemo()
	{
		try
		{
			iSkill_clone = iSkill;
			bNextFigure_clone = _bNextFigure;
			_iRotExplCubes_clone = _iRotExplCubes;
			iScore_clone = iScore;
			_lGameTime_clone = _lGameTime;
			_lNextStepTime_clone = _lNextStepTime;
			_lLastSystemCurrentMillis_clone = _lLastSystemCurrentMillis;
			_iPrevCloudX_clone = _iPrevCloudX;
			_iCurCloudX_clone = _iCurCloudX;
			_iCloudsDifference_clone = _iCloudsDifference;
			_iCloudX1_clone = _iCloudX1;
			_iCloudX2_clone = _iCloudX2;
			_iCloudY1_clone = _iCloudY1;
			_iCloudY2_clone = _iCloudY2;
			System.arraycopy( _groundRow, 0, _groundRow_clone, 0, CUBE_AREA );
			System.arraycopy( _groundCol, 0, _groundCol_clone, 0, CUBE_AREA );
			_iGroundCubeCount_clone = _iGroundCubeCount;
			_iAnyStoneInFalFigure_clone = _iAnyStoneInFalFigure;
			_iAnyStoneInNextFigure_clone = _iAnyStoneInNextFigure;
			_iLevel_clone = _iLevel;
			
			_cells_clone = new short[COL_COUNT][ROW_COUNT];
			for( int i = 0; i < G.COL_COUNT; i++ )
			{
				System.arraycopy( _cells[i], 0, _cells_clone[i], 0, ROW_COUNT );
				_colHeight_clone[i] = _colHeight[i];
			}

			timeInterp_clone = timeInterp;
			_iYouWin_clone = _iYouWin;
			_iGameOver_clone = _iGameOver;
			_iLevelBanner_clone = _iLevelBanner;
			_iLevelCompleted_clone = _iLevelCompleted;
			_bFirstRot_clone = _bFirstRot;
			_bStoneFallSnd_clone = _bStoneFallSnd;
			_bEndGame_clone = _bEndGame;
			_bCollisionAccount_clone = _bCollisionAccount;
			_bDemoSNDExplosion_clone = _bDemoSNDExplosion;
			_bDemoSNDStone_clone = _bDemoSNDStone;
			_rotAround_clone = _iRotAround;
			_iFPSCounter_clone = _iFPSCounter;
			_lLastRotatedTime_clone = _lLastRotatedTime;
			_iVisualRotAround_clone = _iVisualRotAround;
			_iLastRotatedAngle_clone = _iLastRotatedAngle;
			_bHyperSpeed_clone = _bHyperSpeed;
			_iCurCol_clone = _iCurCol;
			_iCurRow_clone = _iCurRow;
			_iForCollision_clone = _iForCollision;
			_iBombMove_clone = _iBombMove;
			_iForHummerCount_clone = _iForHummerCount;
			_bBoxtypeAny_clone = _bBoxtypeAny;
			_bBoxtypeNone_clone = _bBoxtypeNone;
			_lLastRotUpDownTime_clone = _lLastRotUpDownTime;
			_iRotDirection_clone = _iRotDirection;
			_iFrameModel_clone = _iFrameModel;
			_iExplosionForLevelCount_clone = _iExplosionForLevelCount;
			_iBombCount_clone = _iBombCount;
			_iForNextLevelCount_clone = _iForNextLevelCount;
			_iLevelCompletedEffect_clone = _iLevelCompletedEffect;
			_iMaxCurrentColHeight_clone = _iMaxCurrentColHeight;
			_iMaxHeight_clone = _iMaxHeight;
			_iFastRotate_clone = _iFastRotate;
			_iBonus_clone = _iBonus;
			_iSlowScoresRest_clone = _iSlowScoresRest;
			
			for(int i = 0; i < COL_COUNT; i++)
			{
				_drawBonus_clone[i][0] = _drawBonus[i][0];
				_drawBonus_clone[i][1] = _drawBonus[i][1];
			}
			
			
			_iBonusDec_clone = _iBonusDec;
			_iMultiplyScores_clone = _iMultiplyScores;
			_iExplosureLoopAction_clone = _iExplosureLoopAction;
			_iScoreToShow_clone = _iScoreToShow;
			
			if( _curFigure != null )
			{
				_curFigure_clone = new byte[FIG_SIZE];
				System.arraycopy( _curFigure, 0, _curFigure_clone, 0, FIG_SIZE );
			}
			else
			{
				_curFigure_clone = null;
			}
			
			if( _nextFigure != null )
			{
				_nextFigure_clone = new byte[FIG_SIZE];
				System.arraycopy( _nextFigure, 0, _nextFigure_clone, 0, FIG_SIZE );
			}
			else
			{
				_nextFigure_clone = null;
			}
			
			_iBombRow_clone = _iBombRow;
			iRotExpl_clone = iRotExpl;

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Restores the state saved by saveBeforeDemo into new arrays; the hammer flag is derived from
	 * the restored current figure rather than stored.
	 */
	public static void loadAfterDemo()
	{
		try
		{
			iSkill = iSkill_clone;
			_bNextFigure = bNextFigure_clone;
			_iRotExplCubes = _iRotExplCubes_clone;
			iScore = iScore_clone;
			_lGameTime = _lGameTime_clone;
			_lNextStepTime = _lNextStepTime_clone;
			_lLastSystemCurrentMillis = _lLastSystemCurrentMillis_clone;
			_iPrevCloudX = _iPrevCloudX_clone;
			_iCurCloudX = _iCurCloudX_clone;
			_iCloudsDifference = _iCloudsDifference_clone;
			_iCloudX1 = _iCloudX1_clone;
			_iCloudX2 = _iCloudX2_clone;
			_iCloudY1 = _iCloudY1_clone;
			_iCloudY2 = _iCloudY2_clone;
			System.arraycopy( _groundRow_clone, 0, _groundRow, 0, CUBE_AREA );
			System.arraycopy( _groundCol_clone, 0, _groundCol, 0, CUBE_AREA );
			_iGroundCubeCount = _iGroundCubeCount_clone;
			_iAnyStoneInFalFigure = _iAnyStoneInFalFigure_clone;
			_iAnyStoneInNextFigure = _iAnyStoneInNextFigure_clone;
			_iLevel = _iLevel_clone;
			
			_cells = new short[COL_COUNT][ROW_COUNT];
			for( int i = 0; i < G.COL_COUNT; i++ )
			{
				System.arraycopy( _cells_clone[i], 0, _cells[i], 0, ROW_COUNT );
				_colHeight[i] = _colHeight_clone[i];
			}

			timeInterp = timeInterp_clone;
			_iYouWin = _iYouWin_clone;
			_iGameOver = _iGameOver_clone;
			_iLevelBanner = _iLevelBanner_clone;
			_iLevelCompleted = _iLevelCompleted_clone;
			_iExplosionForLevelCount = _iExplosionForLevelCount_clone;
			_iExplosureLoopAction = _iExplosureLoopAction_clone;
			_bFirstRot = _bFirstRot_clone;
			_bStoneFallSnd = _bStoneFallSnd_clone;
			_bEndGame = _bEndGame_clone;
			_bCollisionAccount = _bCollisionAccount_clone;
			_bDemoSNDExplosion = _bDemoSNDExplosion_clone;
			_bDemoSNDStone = _bDemoSNDStone_clone;
			_iRotAround = _rotAround_clone;
			_iFPSCounter = _iFPSCounter_clone;
			_lLastRotatedTime = _lLastRotatedTime_clone;
			_iVisualRotAround = _iVisualRotAround_clone;
			_iLastRotatedAngle = _iLastRotatedAngle_clone;
			_bHyperSpeed = _bHyperSpeed_clone;
			_iCurCol = _iCurCol_clone;
			_iCurRow = _iCurRow_clone;
			_iForCollision = _iForCollision_clone;
			_iBombMove = _iBombMove_clone;
			_iForHummerCount = _iForHummerCount_clone;
			_bBoxtypeAny = _bBoxtypeAny_clone;
			_bBoxtypeNone = _bBoxtypeNone_clone;
			_lLastRotUpDownTime = _lLastRotUpDownTime_clone;
			_iRotDirection = _iRotDirection_clone;
			_iFrameModel = _iFrameModel_clone;
			_iBombCount = _iBombCount_clone;
			_iForNextLevelCount = _iForNextLevelCount_clone;
			_iLevelCompletedEffect = _iLevelCompletedEffect_clone;
			_iMaxCurrentColHeight = _iMaxCurrentColHeight_clone;
			_iMaxHeight = _iMaxHeight_clone;
			_iFastRotate = _iFastRotate_clone;
			_iBonus = _iBonus_clone;
			_iSlowScoresRest = _iSlowScoresRest_clone;

			for(int i = 0; i < COL_COUNT; i++)
			{
				_drawBonus[i][0] = _drawBonus_clone[i][0];
				_drawBonus[i][1] = _drawBonus_clone[i][1];
			}
			
			_iBonusDec = _iBonusDec_clone;
			_iMultiplyScores = _iMultiplyScores_clone;
			_iScoreToShow = _iScoreToShow_clone;
			
			_bHummerAction = false;
			if( _curFigure_clone != null )
			{
				_curFigure = new byte[FIG_SIZE];
				System.arraycopy( _curFigure_clone, 0, _curFigure, 0, FIG_SIZE );
				if( _curFigure[1] == BOXTYPE_HAMMER_EMPTY )
				{
					_bHummerAction = true;
				}
				
			}
			else
			{
				_curFigure = null;
			}
			
			if( _nextFigure_clone != null )
			{
				_nextFigure = new byte[FIG_SIZE];
				System.arraycopy( _nextFigure_clone, 0, _nextFigure, 0, FIG_SIZE );
			}
			else
			{
				_nextFigure = null;
			}
			
			_iBombRow = _iBombRow_clone;
			iRotExpl = iRotExpl_clone;   

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns the world one column in direction dir (1 right, -1 left), moving _iCurCol the same way
	 * so screen slot 0 keeps showing it. Example: dir 1 at angle 0 gives -36, wrapped to 324.
	 */
	public static void rotateWorld(int dir)
	{
		_iCurCol = col( _iCurCol + dir );
		_iLastRotatedAngle	= _iRotAround;
		_lLastRotatedTime = _lGameTime;
		_iRotAround -= (ROT_INCREMENT * dir);

		if( _iRotAround < 0 )
		{
			_iRotAround = DEG_360 + _iRotAround;
		}
		
	}

	/**
	 * Ends the level-end effect: clears the board, resets rotation and position, draws a fresh
	 * figure, shows the full score at once and returns the delay for the completed banner.
	 */
	public static int switchToLevelCompleted()
	{
		_iLevelCompletedEffect = 0;
		_iCurCol = 0;
		_iRotAround = 0;
		_iBonusDec = 0;
		_iCurRow = GAME_HEIGHT - 1;
		
		_iLevelCompleted = BANNER_LEVEL;
		_curFigure = generateFigure();
		if( _curFigure[1] == BOXTYPE_HAMMER_EMPTY )
		{
			_bHummerAction = true;
		}

		for( int j = 0; j < COL_COUNT; j++ )
		{
			for( int i = 0; i < ROW_COUNT; i++ )
			{
				_cells[j][i] = BOXTYPE_EMPTY;
			}
			_colHeight[j] = 0;
		}
		
		_iSlowScoresRest = 0;
		_iScoreToShow = iScore;
		
		return TIME_LEVEL_COMPLETED;

	}
	
	/**
	 * Shows the level banner for TIME_LEVEL_COMPLETED ms; the next due model step in update clears
	 * it.
	 */
	public static void switchToLevelBanner()
	{
		_iLevelBanner = BANNER_LEVEL;
		_iRotAround = 0;
		_iCurRow = GAME_HEIGHT;
		_iCurCol = 0;

		_lNextStepTime = _lGameTime + TIME_LEVEL_COMPLETED;
	}

}
