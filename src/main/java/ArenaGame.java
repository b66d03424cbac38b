/*
 * Runs a whole MIDP game on one full-screen canvas: a loading screen, menu pages drawn from packed
 * text and tile data, a name-entry grid with a high-score table, and a puzzle in which three-gem
 * pieces fall onto a ring of ten columns rendered with M3G. The constructor starts one thread that
 * loads assets and then repaints forever, and one that plays the sound cue the game last queued.
 * Each paint runs updateFrame, which applies a pending state change or draws the current screen,
 * in play through stepFrame then drawFrameContents. Key callbacks set shared static input bits
 * that paint reads and expires.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class ArenaGame extends Canvas implements Runnable {

    /**
     * Tile-run numbers that paintPage draws beside the marked lines of a wrapped text page, taken
     * in marker order.
     */
    public static final int[] highlightRows = {11};
    public static Graphics screenGraphics;
    public static Graphics drawTarget;
    /**
     * Off-screen image the size of the canvas. Menu pages are drawn into it once and copied to the
     * screen each frame, and scrolling lists use its row area as a ring of slots, so only a newly
     * exposed row needs drawing.
     */
    public static Image backBuffer = Image.createImage(240, 300);
    public static Graphics backBufferGraphics = backBuffer.getGraphics();
    /**
     * Packed tile table loaded by readTileData. For tile t, tileIndexA picks the image slot,
     * tileX, tileY, tileWidth and tileHeight give the source rectangle and tileFrame the
     * drawRegion transform. runStart[run] points into runTiles, a list of tile numbers ended by a
     * negative entry, and tileDx and tileDy hold the drawing offset for each position in runTiles,
     * not for each tile.
     */
    public static byte[] tileIndexA;
    public static byte[] tileX;
    public static byte[] tileY;
    public static byte[] tileWidth;
    public static byte[] tileHeight;
    public static short[] tileFrame;
    public static short[] runStart;
    public static byte[] tileDx;
    public static byte[] tileDy;
    public static short[] runTiles;
    public static final Image[] images = new Image[20];
    /**
     * Right-shift amounts used by negativeShift: index 1 halves a size for centring, index 2 keeps
     * it whole for right or bottom alignment.
     */
    private static final int[] shiftTable = {31, 1, 0};
    /**
     * String table: string i is the bytes from textData[textStart[i]] up to textStart[i + 1]. The
     * bytes are glyph numbers into the font rather than characters; negative values act as spaces
     * or as the break codes layoutRows handles.
     */
    public static short[] textStart;
    public static byte[] textData;
    /**
     * Font data by slot, filled by loadFont. For glyph g, imageTileX, imageTileY and imageTileW
     * give its cell in fontImages, while height, space width and spacing are stored once per slot.
     */
    private static final byte[][] imageTileX = new byte[1][];
    private static final byte[][] imageTileY = new byte[1][];
    private static final byte[][] imageTileW = new byte[1][];
    private static final byte[] fontHeight = new byte[1];
    private static final byte[] fontSpaceWidth = new byte[1];
    private static final byte[] fontSpacing = new byte[1];
    private static final Image[] fontImages = new Image[1];
    public static final char[][] bannerChars = {};
    public static final char[][] labelChars = {};
    public static final char[][] messageLeft = {};
    public static final char[][] messageRight = {};
    public static final char[][] promptLeft = {};
    public static final char[][] promptRight = {};
    public static final char[][] digitChars = {};
    public static final char[][] counterChars = {};
    public static final char[][] badgeChars = {};
    /**
     * Number of high-score rows, computed like a menu page with 25-pixel rows between y 26 and
     * 274: (274 - 26 - 6) / 25 = 9, so nine slots and lastSlot 8.
     */
    public static final int maxSlots = Math.min(10, computeSlotCount(26, 274, 25));
    public static final int lastSlot = maxSlots - 1;
    /**
     * Layout mode for each page kind, read by openPage: 1 is a selectable list whose cursor wraps
     * (turned into mode 0 with wrapMode set), 0 a plain list, 2 wrapped text and 3 the high-score
     * table.
     */
    public static final byte[] rowMode = {1, 1, 2, 2, 3, 2};
    public static final byte[] rowAnchorTable = {};
    public static final byte[] rowFontTable = {0, 0, 0, 0, 0, 0};
    public static final byte[] rowStepTable = {};
    public static final byte[] rowPadTable = {};
    /**
     * Loading-screen timing: nextPhaseTime is when the first image may give way, phaseDurationMs
     * its minimum time on screen, phase the step drawLoadingScreen is at (0 first image pending, 1
     * first image shown, 2 switch to the progress picture, 3 progress bar), and phaseTicks counts
     * loading steps, with phaseStartTicks holding the count when the bar appeared.
     */
    public static long nextPhaseTime;
    public static long phaseDurationMs = 3000L;
    private static int phase = 4;
    public static int phaseTicks = 0;
    public static int phaseStartTicks = 0;
    /**
     * Row layout of the open page, set by openPage or setupBoard: rowStep is the pixel pitch,
     * rowTop the y of the first visible slot, rowX the text anchor x, rowStart and rowExtent the
     * horizontal bounds, topRow the first visible row and pageRows how many fit. The main menu and
     * the name grid give several of these fields other meanings, described where they are set.
     */
    public static boolean hasScroll;
    public static boolean wrapMode;
    public static int currentMode;
    public static int rowStep;
    public static int rowPad;
    public static int rowStart;
    public static int rowExtent;
    public static int rowAreaHeight;
    public static int rowX;
    public static int rowAnchor;
    public static int rowTop;
    public static int rowFont;
    public static short[] currentPage;
    /**
     * Bit i set hides row i and makes cursor movement skip it; it is set back to 0 on every state
     * change.
     */
    public static int disabledRows;
    public static int rowCount;
    public static int topRow;
    public static int pageRows;
    /**
     * Row openPage selects when the next page opens, or -1 to keep the cursor stored in the page.
     */
    public static int pendingSelect = -1;
    /**
     * Auto-repeat timing for scrolling lists, 0 when no scroll key is held. scrollStartTime also
     * marks the start of the main menu's slide animation.
     */
    private static long scrollNextTime;
    private static long scrollStartTime;
    /**
     * Name being entered on the grid, as glyph numbers; an added letter is taken back when the
     * trimmed width would pass 120 pixels.
     */
    public static byte[] nameBuffer = new byte[31];
    public static int nameLength;
    /**
     * Slot of the score just inserted, drawn with a marker when the score page opens and then
     * reset to -1.
     */
    public static int lastSelected = -1;
    /**
     * High-score table kept in descending score order: storedRows[i] holds the name glyphs,
     * storedCounts[i] its length and storedScores[i] the score. All three go into the settings
     * record.
     */
    public static final byte[][] storedRows = new byte[maxSlots][31];
    public static final byte[] storedCounts = new byte[maxSlots];
    public static final int[] storedScores = new int[maxSlots];
    public static byte[] rowSource;
    public static int rowFrom;
    public static int rowTo;
    /**
     * Line start offsets into rowSource built by layoutRows; line i covers rowStartIdx[i] up to
     * rowStartIdx[i + 1] - 1, the minus one dropping the break byte. rowMarkers holds the numbers
     * of lines that follow a -5 code.
     */
    private static final int[] rowStartIdx = new int[100];
    private static final int[] rowMarkers = new int[10];
    private static int markerCount;
    /**
     * Current screen: 100 loading, 101 playing, 102 name entry, 103 exit confirmation, and 120 or
     * more the menu page pageTable[state - 120]. nextState is a requested change, 0 for none;
     * values of 200 or more are menu actions that updateFrame defers by one frame through
     * queuedState.
     */
    public static int screenState = 100;
    public static int nextState = 0;
    public static int queuedState = 0;
    private static final short[] emptyShorts = {};
    /**
     * Menu pages as short arrays: [0] page kind, [1] title text (0 for none), [2] and [3] left and
     * right footer texts, [4] cursor row, [5] command run by action 21, then one text per row from
     * [6] and, for list pages, one command per row after the texts. Wrapped-text pages keep their
     * text number in [6].
     */
    public static short[][] pageTable = {};
    /**
     * Menu setting from 0 to 2; savedDifficulty is the copy used in play, where gravity waits 1000
     * - 250 × d ms, so 1000, 750 or 500 ms.
     */
    public static int difficulty = 1;
    public static boolean previewOption = true;
    private static boolean settingsChanged;
    private static boolean musicStarted;
    public static boolean hasSave;
    public static boolean newGameFlag = false;
    /**
     * Bit n is set while action n from mapKeyCode is active: 2 for action 1, 4 for 2, 8 for 3,
     * 0x20 for 5, 0x40 for 6, 0x100 for 8, 0x100000 for 20 and 0x200000 for 21.
     */
    public static int inputFlags;
    /**
     * User IDs of the six arena segment meshes looked up in the loaded world.
     */
    public static final int[] meshIds = {140026, 140035, 140044, 140053, 140062, 140071};
    public static final byte[][] uvTable = {};
    public static int[] matchIndices;
    public static byte[][] matchMarks;
    public static final byte[][] normalTable = {};
    public static final byte[][] extraTable = {};
    public static final byte[] meshIndexTable = {};
    public static final double tan18 = tanDegrees(18.0F);
    /**
     * tan 18° is about 0.3249, so boardUnit = (short) (112 × 0.3249) = 36, the height of one board
     * row in vertex units; with the 0.1 position scale that is 3.6 world units, the row pitch the
     * transforms use.
     */
    public static final short boardUnit = (short) (112.0 * tan18);
    /**
     * Height of each slot above the base, read by makeStepTransform while a clear animation runs.
     */
    public static final float[] rowYOffsets = {
        0.0F, 3.4F, 5.6F, 8.4F, 11.2F, 14.0F, 16.8F, 19.6F, 22.4F, 25.2F,
        28.0F, 30.8F, 33.6F, 36.4F
    };
    /**
     * Clears needed to finish a level, indexed by gemColors - 3, so 20 with three colours rising
     * to 65 with nine.
     */
    private static final int[] levelTargets = {20, 35, 40, 45, 50, 55, 65};
    /**
     * Start and end angle of each of the ten column wedges, 36 degrees apiece, beginning at 108 to
     * 72 degrees for column 0 and falling by 36 degrees per column, wrapping past 0.
     */
    public static final double[][] faceAngles = {
        {Math.toRadians(108.0), Math.toRadians(72.0)},
        {Math.toRadians(72.0), Math.toRadians(36.0)},
        {Math.toRadians(36.0), Math.toRadians(0.0)},
        {Math.toRadians(0.0), Math.toRadians(324.0)},
        {Math.toRadians(324.0), Math.toRadians(288.0)},
        {Math.toRadians(288.0), Math.toRadians(252.0)},
        {Math.toRadians(252.0), Math.toRadians(216.0)},
        {Math.toRadians(216.0), Math.toRadians(180.0)},
        {Math.toRadians(180.0), Math.toRadians(144.0)},
        {Math.toRadians(144.0), Math.toRadians(108.0)}
    };
    /**
     * Placement of the two halves of image 9 drawn at the bottom corners, set once by
     * loadImageSlots.
     */
    public static int footerY;
    public static int footerX;
    public static int footerWidth;
    public static int footerHalfH;
    public static float stepAngle;
    public static int savedDifficulty;
    public static int totalScore;
    public static boolean paused;
    public static boolean gameInProgress;
    public static boolean prevGameInProgress;
    public static boolean prevHasSave;
    /**
     * Ring rotation: dropAngle is the angle moves aim for, prevAngle the one before the last move,
     * and targetAngle the blended angle updateDropperAngle applies. rotorScale and rotorOffset
     * size and lift the sprite as clears add up within a level.
     */
    public static float dropAngle;
    public static float targetAngle;
    public static float prevAngle;
    public static float rotorScale;
    public static float rotorOffset;
    /**
     * Extra view rotation while paused, changed 5 degrees per frame by left and right.
     */
    public static int angleShift = 0;
    /**
     * gameTime counts only unpaused play in ms; nextTickTime is the gameTime of the next gravity
     * or logic tick, and timeCarry the gap between them, held fixed during animations so a pending
     * delay neither runs out nor grows.
     */
    public static long gameTime;
    public static long lastMoveTime;
    public static long frameTimeMs;
    public static long nextTickTime;
    public static long timeCarry;
    public static long lastShiftTime;
    /**
     * Pieces are three gem codes, index 0 lowest. fallingPiece is null between a landing and the
     * next spawn.
     */
    public static byte[] fallingPiece;
    public static byte[] nextPiece;
    /**
     * columnHeights[c] is how many cells are stacked in column c from row 0 up, without gaps.
     * board[c][r] holds the gem code in its low byte, 255 for empty, and match flags in the high
     * byte while a clear runs.
     */
    public static byte[] columnHeights;
    public static short[][] board;
    /**
     * Rising score labels as {value, y}; a label is live while y is 20 or more and climbs 3 pixels
     * each unpaused frame from 150.
     */
    public static int[][] scorePopups = new int[10][2];
    /**
     * Flat list of the cells rebuildBlockMesh turned into faces: column, row and gem of each, with
     * cellCount of the 120 entries in use.
     */
    public static byte[] cellLevels;
    public static byte[] cellColumns;
    public static byte[] cellGems;
    public static int fpsCounter;
    public static int prevSceneryX;
    public static int sceneryX;
    public static int sceneryShift;
    public static int bgStep;
    public static int frameCounter;
    private static int glowFrame;
    public static int cloudX;
    public static int cloud2X;
    public static int cloudY = -1;
    public static int cloud2Y = -1;
    /**
     * Column 0 to 9 under the dropper and row of the piece's lowest gem; row 10 is the spawn
     * height.
     */
    public static int pieceColumn;
    public static int pieceRow;
    /**
     * Number of ordinary gem colours in play, from 3 rising to at most 9 as levels pass.
     */
    public static int gemColors = 3;
    public static int pieceCount;
    /**
     * Piece rotation request: 1 cycles the gems down, 2 cycles them up; stageOffset is its
     * progress.
     */
    public static int dropStage;
    public static int stageOffset;
    public static int cellCount;
    public static int fallingWildIndex;
    public static int nextWildIndex;
    public static int runLen;
    /**
     * -15 in normal play, 24 counting down to 0 while the dropper descends after startRowSpawn,
     * and -100 while the chosen row is cleared.
     */
    public static int dropCountdown;
    public static int targetRow;
    public static int rowsCleared;
    public static int levelNumber;
    public static int bombCount;
    public static int stage;
    /**
     * Banner durations in frames for victory, game over, level badge and retry. fillTimer is above
     * 0 while the level-end fill runs and -1 while one of its rows is cleared; fillTarget is the
     * height columns are filled to.
     */
    public static int victoryTimer;
    public static int gameOverTimer;
    public static int levelUpTimer;
    public static int retryTimer;
    public static int fillTimer;
    public static int fillTarget;
    /**
     * Tallest column height, recomputed by rebuildBlockMesh.
     */
    public static int maxHeight;
    /**
     * Clears triggered by one landing so far; each clear's points are multiplied by chainCount +
     * 1.
     */
    public static int chainCount;
    public static int lastGain;
    public static int pendingScore;
    /**
     * 0 outside the demo, positive while it plays, and -1 while it waits for a clear to finish,
     * after which it returns to 30.
     */
    public static int demoState;
    public static int popupTimer;
    public static int popupChain;
    /**
     * 0 when nothing is being cleared; otherwise the clear animation's step, advanced each frame
     * until 9 removes the flagged cells.
     */
    public static int clearPhase;
    public static int openingFlag;
    public static int clearStep;
    public static int scoreDisplay;
    public static int demoEndTimer;
    public static int clearSpin;
    public static float clearDepth;
    public static float waveTime;
    public static boolean fastRepeat;
    public static boolean pieceFresh;
    public static boolean previewOn;
    public static boolean fastDrop;
    public static boolean wildEnabled;
    public static boolean blockersEnabled;
    public static boolean gameOver;
    public static boolean bombPiece;
    public static boolean savedBombPiece;
    public static boolean wrapRunFound;
    public static boolean playClearSound;
    public static boolean playLandSound;
    public static boolean nextIsBomb;
    /**
     * cellSideFlags[i][k] tells rebuildBlockMesh to emit side face k of listed cell i because that
     * neighbour is empty or flagged.
     */
    public static boolean[][] cellSideFlags;
    /**
     * renderer3D is M3G's single Graphics3D instance; the world and the nodes below are found in
     * it by user ID in bindSceneNodes.
     */
    private static Graphics3D renderer3D = Graphics3D.getInstance();
    private static World arenaWorld;
    public static Group trackGroup;
    private static Group dropperGroup;
    private static CompositingMode rotorAlpha;
    private static Group rotorGroup;
    private static Group wheelGroup;
    private static Group wheelCopy;
    private static Camera camera;
    private static Background background;
    private static Light keyLight;
    private static Mesh[] blockMeshes = new Mesh[6];
    public static Mesh[] rotorMeshes = new Mesh[4];
    public static Mesh dropperMesh;
    public static Appearance blockAppearance;
    public static Image faceImage;
    public static Image2D faceImage2D;
    public static Texture2D faceTexture;
    public static Sprite3D spriteNode;
    public static Appearance spriteAppearance;
    public static CompositingMode spriteAlpha;
    public static Image spriteImage;
    public static Image2D spriteImage2D;
    public static Texture2D spriteTexture;
    public static IndexBuffer frontIndices;
    public static VertexBuffer frontBuffer;
    /**
     * Geometry of the stacked cells, refilled by rebuildBlockMesh whenever the board changes.
     */
    public static Transform boardTransform = new Transform();
    public static VertexArray frontPositions = new VertexArray(2400, 3, 2);
    public static VertexArray frontNormals = new VertexArray(2400, 3, 1);
    public static VertexArray frontTexCoords = new VertexArray(2400, 2, 1);
    public static VertexArray blockPositions = new VertexArray(2400, 3, 2);

    static {
        new VertexArray(2400, 3, 1);
        new VertexArray(2400, 2, 1);
    }

    /**
     * Falling piece and next-piece preview, each 3 gems × 6 faces × 4 vertices = 72 vertices,
     * built by buildFrontVertices.
     */
    public static IndexBuffer pieceIndices;
    public static VertexBuffer pieceBuffer;
    public static Transform pieceTransform = new Transform();
    public static VertexArray piecePositions = new VertexArray(72, 3, 2);
    public static VertexArray pieceTexCoords = new VertexArray(72, 2, 1);
    public static IndexBuffer previewIndices;
    public static VertexBuffer previewBuffer;
    public static Transform previewTransform = new Transform();
    public static VertexArray previewPositions = new VertexArray(72, 3, 2);
    public static VertexArray previewTexCoords = new VertexArray(72, 2, 1);
    /**
     * One cube of faces with two texture arrays: cubeBuffer for match marks, retextured by
     * setSideTexture, and cubeBuffer2 for the fill block.
     */
    public static IndexBuffer cubeIndices;
    public static VertexBuffer cubeBuffer;
    public static VertexArray cubeTexA = new VertexArray(24, 2, 1);
    public static IndexBuffer cubeIndices2;
    public static VertexBuffer cubeBuffer2;
    public static VertexArray cubeTexB = new VertexArray(24, 2, 1);
    /**
     * Cursors into the demo script tables; demoRepeats counts replays of the start of a clear
     * animation.
     */
    private static int demoStep;
    public static int demoRepeats;
    private static int demoRotateIndex;
    private static int demoTurnIndex;
    private static int demoComboIndex;
    private static boolean demoBombUsed;
    private static boolean blinkOn;
    public static final byte[] emptyPiece = {};
    public static final byte[][] faceSets = {};
    public static final byte[] placeholderBytes = {};
    public static final byte[][] pieceBank = {};
    public static final byte[][] bonusTable = {};
    public static final byte[][] stepTable = {};
    public static final byte[][] dangerTable = {};
    public static final byte[][] faceS = {};
    public static final byte[][] faceT = {};
    public static long lastFpsTime = System.currentTimeMillis();
    public static int fps = 30;
    public static int cropX = 0;
    public static int cropY = 0;
    private static final Random random = new Random(System.currentTimeMillis());
    public static boolean assetsLoaded = false;
    /**
     * Copy of the game state taken by storeSnapshot when a real game is left for the menu, and put
     * back by applySnapshot when play resumes after a demo has overwritten the live state and no
     * save record exists.
     */
    public static int snapScore;
    public static long snapGameTime;
    public static long snapNextTickTime;
    public static long snapFrameTime;
    public static int snapPrevSceneryX;
    public static int snapSceneryX;
    public static int snapSceneryShift;
    public static int snapCloudX;
    public static int snapCloud2X;
    public static int snapCloudY;
    public static int snapCloud2Y;
    public static boolean[][] snapCellSideFlags = new boolean[120][4];
    public static byte[] snapCellGems = new byte[120];
    public static byte[] snapCellLevels = new byte[120];
    public static byte[] snapCellColumns = new byte[120];
    public static int snapCellCount;
    public static int snapFallingWildIndex;
    public static int snapNextWildIndex;
    public static int snapLevelNumber;
    public static byte[] snapColumnHeights = new byte[10];
    public static short[][] snapBoard = new short[10][12];
    public static long snapTimeCarry;
    public static int snapVictoryTimer;
    public static int snapGameOverTimer;
    public static int snapLevelUpTimer;
    public static int snapRetryTimer;
    public static float snapRotorScale;
    public static float snapRotorOffset;
    public static boolean snapFastRepeat;
    public static boolean snapPieceFresh;
    public static boolean snapGameOver;
    public static boolean snapWrapRunFound;
    public static boolean snapPlayClearSound;
    public static boolean snapPlayLandSound;
    public static float snapDropAngle;
    public static int snapFpsCounter;
    public static long snapLastMoveTime;
    public static float snapTargetAngle;
    public static float snapPrevAngle;
    public static boolean snapFastDrop;
    public static int snapPieceColumn;
    public static int snapPieceRow;
    public static int snapRunLen;
    public static int snapDropCountdown;
    public static int snapPieceCount;
    public static boolean snapWildEnabled;
    public static boolean snapBlockersEnabled;
    public static long snapLastShiftTime;
    public static int snapDropStage;
    public static int snapStageOffset;
    public static int snapRowsCleared;
    public static int snapBombCount;
    public static int snapStage;
    public static int snapFillTimer;
    public static int snapFillTarget;
    public static int snapMaxHeight;
    public static int snapChainCount;
    public static int snapLastGain;
    public static int snapPendingScore;
    public static int[][] snapScorePopups = new int[10][2];
    public static int snapPopupTimer;
    public static int snapPopupChain;
    public static int snapClearPhase;
    public static int snapScoreDisplay;
    public static byte[] snapFallingPiece = new byte[3];
    public static byte[] snapNextPiece = new byte[3];
    public static byte[][] snapMatchMarks;
    public static int snapTargetRow;
    public static int snapClearSpin;
    public static int snapClearStep;
    public static float snapClearDepth;
    public static boolean snapPreviewOn;
    public static int snapDifficulty;
    public static boolean soundOn = true;
    public static boolean vibrationOn = true;
    public static boolean useSampledSound = true;
    private static final int[] vibrateTable = {};
    /**
     * Players by cue number 0 to 3, one sampled and one MIDI; an entry stays null when its
     * resource fails to load.
     */
    private static final Player[] soundPlayers = new Player[4];
    private static final Player[] midiPlayers = new Player[4];
    /**
     * Cue handed from the game thread to the sound thread, -1 for none. A later cue overwrites one
     * not yet picked up.
     */
    private static int pendingSound = -1;
    public static ArenaGame instance;
    public static boolean painted;
    /**
     * Handshake for startThread: the new thread copies the command and then clears it.
     */
    public static int threadCommand = 0;
    /**
     * Per action, the time after which paint clears its input bit, 800 ms after the latest press
     * or repeat.
     */
    private static long[] keyHoldUntil = new long[32];
    /**
     * Actions released since the last frame; paint removes them from inputFlags only after the
     * frame has run, so a tap shorter than a frame is still seen once.
     */
    public static int releasedKeys;

    /**
     * Points drawing at the Graphics of the current paint call, with the clip reset to the full
     * screen.
     */
    private static void useScreen() {
        drawTarget = screenGraphics;
        setClipRect(0, 0, 240, 300);
    }

    private static void useBackBuffer() {
        drawTarget = backBufferGraphics;
        setClipRect(0, 0, 240, 300);
    }

    /**
     * Copies the back buffer with its top-left corner at x, y; anchor 20 is Graphics.TOP |
     * Graphics.LEFT.
     */
    private static void drawBackdropAt(int x, int y) {
        drawTarget.drawImage(backBuffer, x, y, 20);
    }

    /**
     * Reads the tile table in stored order: a count, five byte arrays and one short array of that
     * length, then the run start table with its own count, then a run entry count followed by
     * runTiles, tileDx and tileDy. A read failure leaves the arrays not yet reached as they were.
     */
    private static void readTileData(DataInputStream stream) {
        try {
            short count = stream.readShort();

            tileIndexA = readBytes(stream, count);
            tileX = readBytes(stream, count);
            tileY = readBytes(stream, count);
            tileWidth = readBytes(stream, count);
            tileHeight = readBytes(stream, count);
            tileFrame = readShorts(stream, count);
            runStart = readShorts(stream, stream.readShort());

            short runCount = stream.readShort();

            runTiles = readShorts(stream, runCount);
            tileDx = readBytes(stream, runCount);
            tileDy = readBytes(stream, runCount);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The resource is named by the slot number alone. On any failure the slot keeps its old value.
     */
    private static void loadImageSlot(int slot) {
        try {
            DataInputStream stream = openResource("" + slot);
            images[slot] = readImageStream(stream);
            stream.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Stored chunks start with a short length, -1 when the chunk is absent. The body plus the four
     * bytes after it are copied behind the length and tag, giving the length, type, data order of
     * a PNG chunk.
     */
    private static final void copyImageChunk(DataInputStream input, DataOutputStream output, int tag) throws Exception {
        short length;

        if ((length = input.readShort()) == -1) {
            return;
        }
        byte[] chunk = new byte[length + 4];
        input.readFully(chunk);
        output.writeInt(length);
        output.writeInt(tag);
        output.write(chunk);
    }

    // Rebuilds a PNG file (signature, IHDR, PLTE, tRNS, IDAT, IEND) from the stored chunk bodies.
    private static final Image readImageStream(DataInputStream stream) throws Exception {
        // The chunks must be copied in this order, since each copyImageChunk call consumes its own
        // part of the stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output;

        (output = new DataOutputStream(bytes)).writeInt(-1991225785);
        output.writeInt(218765834);
        copyImageChunk(stream, output, 1229472850);
        copyImageChunk(stream, output, 1347179589);
        copyImageChunk(stream, output, 1951551059);
        copyImageChunk(stream, output, 1229209940);
        // The final chunk has no body, so it is written from constants and reads nothing from the
        // stream.
        output.writeInt(0);
        output.writeInt(1229278788);
        output.writeInt(-1371381630);
        return Image.createImage(bytes.toByteArray(), 0, bytes.size());
    }

    /**
     * Dropping the reference before System.gc lets the image memory be reclaimed before the next
     * load.
     */
    private static void releaseImageSlot(int slot) {
        images[slot] = null;
        System.gc();
    }

    private static void drawImageSlot(int slot, int x, int y, int anchor) {
        drawTarget.drawImage(images[slot], x, y, anchor);
    }

    private static void drawFullImage(int slot) {
        drawTarget.drawImage(images[slot], 0, 0, 20);
    }

    /**
     * Returns the offset that aligns a size: index 1 gives -(value / 2), index 2 gives -value. For
     * a 50-pixel text, centring moves x by -25 and right alignment by -50.
     */
    private static int negativeShift(int index, int value) {
        return -(value >>> shiftTable[index]);
    }

    /**
     * Walks runTiles from runStart[run] until a negative entry, drawing each tile's source region
     * with its transform at x and y plus that entry's offsets, anchored top-left.
     */
    private static void drawTileRun(int run, int x, int y) {
        short tile;

        for (int i = runStart[run]; (tile = runTiles[i]) >= 0; i++) {
            drawTarget.drawRegion(images[tileIndexA[tile]], tileX[tile], tileY[tile], tileWidth[tile], tileHeight[tile], tileFrame[tile], x + tileDx[i], y + tileDy[i], 20);
        }
    }

    private static void setClipRect(int x, int y, int w, int h) {
        drawTarget.setClip(x, y, w, h);
    }

    private static void setDrawColor(int rgb) {
        drawTarget.setColor(rgb);
    }

    private static void setDrawRgb(int r, int g, int b) {
        drawTarget.setColor(r, g, b);
    }

    private static void fillRectangle(int x, int y, int w, int h) {
        drawTarget.fillRect(x, y, w, h);
    }

    /**
     * textStart holds one entry more than there are strings, so textLength can read the following
     * start even for the last string.
     */
    private static void readTexts(DataInputStream stream) throws Exception {
        textStart = readShorts(stream, stream.readUnsignedShort());
        textData = readBytes(stream, stream.readUnsignedShort());
    }

    private static int textLength(int index) {
        return textStart[index + 1] - textStart[index];
    }

    /**
     * Copies string index into buffer, which must be long enough, and returns its length.
     */
    private static int copyText(int index, byte[] buffer) {
        int length = textLength(index);

        System.arraycopy(textData, textStart[index], buffer, 0, length);
        return length;
    }

    /**
     * Writes the decimal digits of value as glyph numbers 0 to 9, most significant first, and
     * returns how many. The first loop counts digits and the second fills from the right: 407
     * gives count 3 and buffer 4, 0, 7, while 0 gives one digit.
     */
    private static int writeDecimalDigits(byte[] buffer, int value) {
        int count = 0;
        int rest = value;

        do {
            count++;
        } while ((rest /= 10) != 0);

        int pos = count;
        int digits = value;

        do {
            pos--;
            buffer[pos] = (byte) (digits % 10);
            digits /= 10;
        } while (pos > 0);

        return count;
    }

    /**
     * Loads a slot only once. The stored spacing byte s becomes 1 - s, so a stored 0 gives one
     * pixel between glyphs. The font picture follows its metrics in the same stream, in the chunk
     * format readImageStream expects.
     */
    private static void loadFont(DataInputStream stream, int slot) throws Exception {
        if (fontImages[slot] == null) {
            int count = stream.readUnsignedByte();

            imageTileX[slot] = readBytes(stream, count);
            imageTileY[slot] = readBytes(stream, count);
            imageTileW[slot] = readBytes(stream, count);
            fontHeight[slot] = stream.readByte();
            fontSpaceWidth[slot] = stream.readByte();
            fontSpacing[slot] = (byte) (1 - stream.readByte());
            fontImages[slot] = readImageStream(stream);
        }
    }

    /**
     * Byte codes -128 to -13 are folded to glyph numbers 128 to 243; codes -12 to -1 stay negative
     * and advance by the space width. Every advance includes the slot's spacing.
     */
    private static int glyphAdvance(int slot, int code) {
        if (code <= -13) {
            code &= 0xFF;
        }
        return (code < 0 ? fontSpaceWidth[slot] : imageTileW[slot][code]) + fontSpacing[slot];
    }

    /**
     * Negative codes draw nothing but still advance, so spaces and break bytes take up width.
     */
    private static final int drawGlyph(int slot, int code, int x, int y) {
        if (code <= -13) {
            code &= 0xFF;
        }
        if (code >= 0) {
            drawTarget.drawRegion(fontImages[slot], imageTileX[slot][code], imageTileY[slot][code], imageTileW[slot][code], fontHeight[slot], 0, x, y, 20);
        }
        return glyphAdvance(slot, code);
    }

    private static int measureText(int slot, byte[] text, int from, int to) {
        int total = 0;
        for (int i = from; i < to; i++) {
            total += glyphAdvance(slot, text[i]);
        }
        return total;
    }

    /**
     * Removes the spacing after the last glyph so the result is the drawn width used for
     * alignment.
     */
    private static int measureTextTrimmed(int slot, byte[] text, int from, int to) {
        return measureText(slot, text, from, to) - fontSpacing[slot];
    }

    private static int lineHeight(int slot) {
        return fontHeight[slot];
    }

    private static void drawGlyphRun(int slot, int index, int x, int y, int flags) {
        drawTextRun(slot, textData, textStart[index], textStart[index + 1], x, y, flags);
    }

    /**
     * flags & 3 picks horizontal alignment and flags >>> 2 vertical, each 0 for left or top, 1 for
     * centre and 2 for right or bottom, applied through negativeShift. Flags 5 centre both ways, 8
     * put the text's bottom-left at x, y and 10 its bottom-right.
     */
    private static void drawTextRun(int slot, byte[] text, int from, int to, int x, int y, int flags) {
        if ((flags & 3) != 0) {
            x += negativeShift(flags & 3, measureTextTrimmed(slot, text, from, to));
        }
        if (flags > 3) {
            y += negativeShift(flags >>> 2, lineHeight(slot));
        }
        for (int i = from; i < to; i++) {
            x += drawGlyph(slot, text[i], x, y);
        }
    }

    /**
     * Ten digits cover any non-negative int.
     */
    private static void drawNumberText(int slot, int value, int x, int y, int flags) {
        byte[] digits = new byte[10];
        drawTextRun(slot, digits, 0, writeDecimalDigits(digits, value), x, y, flags);
    }

    /**
     * Image 12 is a strip of 11-pixel digit cells, 0 to 9 from the left. Each digit is shown by
     * clipping to one cell and shifting the strip left by digit × 11, so digit 7 draws the strip
     * at x - 77. The clip is reset afterwards.
     */
    private static void drawScoreDigits(int value, int x, int y) {
        String text = String.valueOf(value);
        int offset = 0;

        for (int i = 0; i < text.length(); i++) {
            int digit = Integer.parseInt(text.substring(i, i + 1));

            drawTarget.setClip(x + offset, y, 11, 16);
            drawTarget.drawImage(images[12], x - digit * 11 + offset, y, 0);
            offset += 11;
        }
        resetClip();
    }

    /**
     * glyph holds source x, source y and width in image 13, whose cells are 22 pixels high. The
     * clip is left set for the caller to reset.
     */
    private static void drawBannerChars(int x, int y, char[] glyph) {
        drawTarget.setClip(x, y, glyph[2], 22);
        drawTarget.drawImage(images[13], x - glyph[0], y - glyph[1], 0);
    }

    /**
     * badgeChars entries hold the source x and width of a 28-pixel-high piece of image 14.
     */
    private static void drawLabelChar(int x, int y, int index) {
        drawTarget.setClip(x, y, badgeChars[index][1], 28);
        drawTarget.drawImage(images[14], x - badgeChars[index][0], y, 0);
    }

    /**
     * Draws a row of image 13 glyphs; promptLeft gets three decoration pieces placed before it and
     * promptRight three after. equals on arrays compares identity, so only those exact tables get
     * the decorations.
     */
    private static void drawBannerText(int x, int y, char[][] glyphs) {
        int pos = x;

        if (glyphs.equals(promptLeft)) {
            drawLabelChar(pos - 28, y - 5, 0);
            drawLabelChar(pos - 15, y - 32, 1);
            drawLabelChar(pos + 14, y - 28, 2);
        }

        for (int i = 0; i < glyphs.length; i++) {
            drawBannerChars(pos, y, glyphs[i]);
            pos += glyphs[i][2];
        }

        if (glyphs.equals(promptRight)) {
            drawLabelChar(pos + 4, y - 7, 0);
            drawLabelChar(pos - 4, y + 21, 1);
            drawLabelChar(pos - 32, y + 23, 2);
        }
        resetClip();
    }

    /**
     * Draws bannerChars at y 108 from x 82 and labelChars at y 170 from x 56, each glyph moving x
     * on by its width.
     */
    private static void drawBanners() {
        int x = 82;

        for (int i = 0; i < bannerChars.length; i++) {
            drawBannerChars(x, 108, bannerChars[i]);
            x += bannerChars[i][2];
        }

        int x2 = 56;

        for (int i = 0; i < labelChars.length; i++) {
            drawBannerChars(x2, 170, labelChars[i]);
            x2 += labelChars[i][2];
        }
        resetClip();
    }

    /**
     * Image 15 holds a 13-pixel icon, drawn first, and digit cells described by counterChars[digit
     * + 1]; counterChars[0][2] is the gap after the icon. The clip is left set and reset by the
     * caller.
     */
    private static void drawCounter(int value, int x, int y) {
        String text = String.valueOf(value);
        int length = text.length();
        int pos = x;

        drawTarget.setClip(pos, y, 13, 13);
        drawTarget.drawImage(images[15], pos, y, 0);

        int digitX = pos + counterChars[0][2];

        for (int i = 0; i < length; i++) {
            int digit = Integer.parseInt(text.substring(i, i + 1));

            drawTarget.setClip(digitX, y, counterChars[digit + 1][2], 13);
            drawTarget.drawImage(images[15], digitX - counterChars[digit + 1][0], y - counterChars[digit + 1][1], 0);
            digitX += counterChars[digit + 1][2];
        }
    }

    /**
     * Level badge: x starts at 66 for one digit and 62 for more to stay centred, then come the
     * bannerChars word, a gap of bannerChars[0][2], the digits, and decoration pieces on both
     * sides.
     */
    private static void drawCounterBadge(int value) {
        String text = String.valueOf(value);
        int length = text.length();
        int x = length == 1 ? 66 : 62;

        drawLabelChar(x - 28, 134, 0);
        drawLabelChar(x - 15, 107, 1);
        drawLabelChar(x + 14, 111, 2);

        for (int i = 0; i < bannerChars.length; i++) {
            drawBannerChars(x, 139, bannerChars[i]);
            x += bannerChars[i][2];
        }

        int digitX = x + bannerChars[0][2];

        for (int i = 0; i < length; i++) {
            int digit = Integer.parseInt(text.substring(i, i + 1));
            drawBannerChars(digitX, 139, digitChars[digit]);
            digitX += digitChars[digit][2];
        }

        drawLabelChar(digitX + 4, 132, 0);
        drawLabelChar(digitX - 4, 160, 1);
        drawLabelChar(digitX - 32, 162, 2);
        resetClip();
    }

    /**
     * Centres the digits on centerX using the width of digit 0 for every digit. An empty prefix
     * puts the image 15 icon in front and + puts a sign cut from image 13 at offset 83, 44; the
     * digits start 15 pixels right of where the prefix is drawn. The clip is left as the last
     * glyph set it.
     */
    private static void drawSignedNumber(String prefix, int value, int centerX, int y) {
        String text = String.valueOf(value);
        int length = text.length();
        int x = centerX - length * digitChars[0][2] / 2;

        if (prefix.equals("")) {
            x -= 8;
            drawTarget.setClip(x, y + 6, 13, 13);
            drawTarget.drawImage(images[15], x, y + 6, 0);
        } else if (prefix.equals("+")) {
            x -= 8;
            drawTarget.setClip(x, y, 16, 22);
            drawTarget.drawImage(images[13], x - 83, y - 44, 0);
        }

        x += 15;

        for (int i = 0; i < length; i++) {
            int digit = Integer.parseInt(text.substring(i, i + 1));

            drawBannerChars(x, y, digitChars[digit]);
            x += digitChars[digit][2];
        }
    }

    private static void resetClip() {
        drawTarget.setClip(0, 0, 240, 300);
    }

    /**
     * A missing resource gives a stream over null, which fails at the first read; callers catch
     * that.
     */
    private static DataInputStream openResource(String name) {
        return new DataInputStream(M.instance.getClass().getResourceAsStream(name));
    }

    /**
     * readFully fails rather than returning a partly filled array when the stream ends early.
     */
    private static byte[] readBytes(DataInputStream stream, int count) throws Exception {
        byte[] buffer = new byte[count];
        stream.readFully(buffer);
        return buffer;
    }

    private static short[] readShorts(DataInputStream stream, int count) throws Exception {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = stream.readShort();
        }
        return values;
    }

    /**
     * Opens an existing store without creating one and copies record 1 into memory, closing the
     * store before returning. Returns null when the store is missing or unreadable, which is how
     * callers test for a save.
     */
    private static DataInputStream openRecord(String name) {
        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);

            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(record));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes the store first so the new data always becomes record 1, the one openRecord reads.
     * Any failure is ignored.
     */
    private static void saveRecord(String name, ByteArrayOutputStream bytes) {
        try {
            deleteRecord(name);

            RecordStore store;

            (store = RecordStore.openRecordStore(name, true)).addRecord(bytes.toByteArray(), 0, bytes.size());
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Called from the loading thread: paint sets painted, so this spins until the requested frame
     * has really been drawn before loading continues.
     */
    private static void requestRepaintAndWait() {
        painted = false;
        instance.repaint();
        instance.serviceRepaints();
        while (!painted) {
            Thread.yield();
        }
    }

    private static void exitGame() {
        stopAllSounds();
        try {
            M.instance.destroyApp(false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Rows of height step that fit between top and bottom less 6 pixels of border: 26, 274 and 25
     * give 242 / 25 = 9.
     */
    private static int computeSlotCount(int top, int bottom, int step) {
        return (bottom - top - 6) / step;
    }

    /**
     * Clears the back buffer and draws the title centred at the top and the two footer texts at
     * the bottom-left and bottom-right corners, using drawTextRun's alignment flags.
     */
    private static void drawHud(int title, int left, int right) {
        useBackBuffer();
        setDrawColor(10053668);
        fillRectangle(0, 0, 240, 300);
        drawGlyphRun(0, title, 120, 2, 1);
        drawGlyphRun(0, left, 8, 298, 8);
        drawGlyphRun(0, right, 232, 298, 10);
    }

    /**
     * Fills the box, edges it with a 1-pixel line and places corner tile runs 0 to 3 at its four
     * corners.
     */
    private static void drawFrame(int left, int top, int right, int bottom) {
        setDrawColor(13335860);
        int width;
        int height;

        fillRectangle(left, top, width = right - left, height = bottom - top);
        setDrawColor(5120526);
        fillRectangle(left, top, width, 1);
        fillRectangle(left, bottom - 1, width, 1);
        fillRectangle(left, top, 1, height);
        fillRectangle(right - 1, top, 1, height);
        drawTileRun(0, left, top);
        drawTileRun(1, right, top);
        drawTileRun(2, left, bottom);
        drawTileRun(3, right, bottom);
    }

    /**
     * Turns a key code into an action number that doubles as a bit index in inputFlags. Codes 49
     * and 51, keys 1 and 3, give 3 and 4; -20 and -22 give 8 and 21; -21 gives 20 only on the game
     * and exit screens and 8 elsewhere. Other codes go through getGameAction, where 1, 2, 5, 6 and
     * 8 are the Canvas UP, LEFT, RIGHT, DOWN and FIRE actions, and errors give 0.
     */
    private static int mapKeyCode(int code) {
        switch (code) {
            case -22:
                return 21;

            case -21:
                if (screenState != 101 && screenState != 103) {
                    return 8;
                }
                return 20;

            case -20:
                return 8;

            case 49:
                return 3;

            case 51:
                return 4;

            default:
                try {
                    return instance.getGameAction(code);
                } catch (Exception e) {
                    return 0;
                }
        }
    }

    /**
     * Runs on the loading thread. Each advanceLoadPhase call is one step of a ten-step progress
     * bar: one for the font, one for the texts and up to eight for the audio players. Once assets,
     * board and settings are in, it waits out the minimum splash time and asks for main menu page
     * 120.
     */
    private static void initGame() {
        loadStartupAssets();
        DataInputStream stream = openResource("");
        try {
            for (int i = 0; i < 1; i++) {
                loadFont(stream, i);
                advanceLoadPhase();
            }
            readTexts(stream);
            advanceLoadPhase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        readTileData(stream);
        loadImageSlot(2);
        startAudio();
        loadImageSlots();
        initBoardState();
        loadSettings();
        hasSave = openRecord("XX_SAVE") != null;
        waitForPhaseTime();
        nextState = 120;
    }

    /**
     * Phase 0 makes the next paint show image 0 and start the splash timer; the image is freed
     * once drawn and image 1, the progress-screen picture, is loaded in its place.
     */
    private static final void loadStartupAssets() {
        loadImageSlot(0);
        phase = 0;
        requestRepaintAndWait();
        releaseImageSlot(0);
        loadImageSlot(1);
    }

    /**
     * Counts a loading step. In phase 1 with the splash time over, it switches to the progress
     * screen and notes the count so far, unless all ten steps are already done; in phase 3 it
     * repaints so the bar grows.
     */
    private static void advanceLoadPhase() {
        phaseTicks++;
        if (phase == 1 && System.currentTimeMillis() > nextPhaseTime) {
            if (phaseTicks == 10) {
                return;
            }
            phase = 2;
            phaseStartTicks = phaseTicks;
            requestRepaintAndWait();
            return;
        }
        if (phase == 3) {
            requestRepaintAndWait();
        }
    }

    /**
     * Phase 0 shows the first image and starts the timer; phase 2 draws the progress screen and
     * falls into phase 3, which draws the bar 230 × (ticks - start) / (10 - start) wide. With
     * start 3 and 6 ticks that is 230 × 3 / 7 = 98 pixels.
     */
    private static void drawLoadingScreen() {
        long now = System.currentTimeMillis();
        switch (phase) {
            case 0:
                phase = 1;
                drawImageSlot(0, 0, 0, 20);
                nextPhaseTime = now + phaseDurationMs;
                return;

            case 2:
                phase = 3;
                drawImageSlot(1, 0, 0, 20);
                setDrawColor(0);
                fillRectangle(4, 282, 232, 17);
                // fall through

            case 3:
                setDrawColor(39219);
                fillRectangle(5, 283, 230 * (phaseTicks - phaseStartTicks) / (10 - phaseStartTicks), 15);
                break;

            default:
                break;
        }
    }

    /**
     * Keeps the first image up for at least phaseDurationMs even when loading is quick.
     */
    private static final void waitForPhaseTime() {
        while (System.currentTimeMillis() <= nextPhaseTime) {
            Thread.yield();
        }
    }

    /**
     * Sets up page nextState - 120 and draws its static part into the back buffer, which paintPage
     * copies out each frame.
     */
    private static void openPage() {
        currentPage = pageTable[nextState - 120];
        short kind = currentPage[0];
        wrapMode = false;
        rowStart = 12;
        switch (currentMode = rowMode[kind]) {
            case 1:
                wrapMode = true;
                currentMode = 0;
                // fall through

            case 0:
                // List pages store one text and one command per row after the six header entries,
                // so a 12-entry page has 3 rows.
                rowCount = currentPage.length - 6 >> 1;
                break;

            case 2: {
                short text = currentPage[6];
                rowSource = textData;
                rowFrom = textStart[text];
                rowTo = textStart[text + 1];
                rowStart = 8;
                layoutRows();
                break;
            }

            case 3:
                rowCount = maxSlots;
                break;

            default:
                break;
        }

        if (pendingSelect >= 0) {
            currentPage[4] = (short) pendingSelect;
            pendingSelect = -1;
        }
        // Moves the cursor forward past hidden rows, wrapping to row 0.
        while ((disabledRows & 1 << currentPage[4]) != 0) {
            if (++currentPage[4] >= rowCount) {
                currentPage[4] = 0;
            }
        }

        // The main menu shows one item at a time and draws everything in paintPage, so it skips
        // the list layout; pageRows 0 and a zero start time mean no slide is running.
        if (nextState == 120) {
            pageRows = 0;
            scrollStartTime = 0L;
            return;
        }

        rowFont = rowFontTable[kind];
        // Rows start at y 26 when the page has a title and at 3 otherwise.
        int top = currentPage[1] == 0 ? 3 : 26;

        rowStep = rowStepTable[kind];
        pageRows = computeSlotCount(top, 274, rowStep);
        // Wrapping lists start scrolled so the cursor sits mid-window, clamped to the list; plain
        // lists start at the top.
        topRow = wrapMode ? Math.max(0, Math.min(rowCount - pageRows, currentPage[4] - (pageRows >> 1))) : 0;

        hasScroll = rowCount > pageRows;
        int shown = Math.min(rowCount, pageRows);

        // Centres the shown rows between top and 274: with top 26, step 25 and 5 rows, (26 + 274 -
        // 125) >> 1 = 87.
        rowTop = top + 274 - shown * rowStep >> 1;
        rowAnchor = rowAnchorTable[kind];
        rowPad = rowPadTable[kind];
        rowExtent = 240 - rowStart;
        rowAreaHeight = 224;

        int right = 237;

        // A scroll bar takes 4 pixels from the right of the row area.
        if (hasScroll) {
            rowAreaHeight -= 4;
            right -= 4;
            rowExtent -= 4;
        }

        // Anchor 0 aligns text left at rowStart; any other anchor centres it at (rowStart +
        // rowExtent) >> 1, which is 120 for 12 and 228.
        rowX = rowAnchor == 0 ? rowStart : rowStart + rowExtent >> 1;
        drawHud(currentPage[1], currentPage[2], currentPage[3]);
        drawFrame(3, top, right, 274);

        // Rows go into the back buffer at their ring slots; on the score page the new entry gets
        // its marker.
        for (int i = topRow; i < topRow + shown; i++) {
            drawRow(i, true, false, currentMode == 3 && i == lastSelected);
        }
        lastSelected = -1;
    }

    /**
     * Both scroll methods move one row and draw only the row that becomes visible, into the ring
     * slot the departing row used.
     */
    private static final void scrollUp() {
        if (topRow > 0) {
            useBackBuffer();
            drawRow(--topRow, true, true, false);
        }
    }

    private static final void scrollDown() {
        if (topRow + pageRows < rowCount) {
            useBackBuffer();
            drawRow(topRow++ + pageRows, true, true, false);
        }
    }

    /**
     * Allows the first scroll at once, the next 400 ms later and then one every 160 ms while the
     * key stays down; paintPage sets scrollNextTime back to 0 on release.
     */
    private static final boolean throttleInput() {
        long now;

        if ((now = System.currentTimeMillis()) < scrollNextTime) {
            return false;
        }
        scrollNextTime = scrollNextTime == 0L ? now + 400L : scrollNextTime + 160L;
        return true;
    }

    private static void paintPage() {
        // Main menu: one item is shown between arrows at y 285 and slides sideways for 400 ms
        // after a move; the arrow on the side of the move is highlighted for 300 ms.
        if (screenState == 120) {
            long elapsed = System.currentTimeMillis() - scrollStartTime;
            drawFullImage(1);
            drawTarget.setClip(0, 299, 240, 21);
            drawTarget.setColor(0);
            drawTarget.fillRect(0, 299, 240, 21);
            resetClip();
            boolean recent = elapsed < 300L;
            drawTileRun(recent && rowX < 0 ? 8 : 7, 15, 285);
            drawTileRun(recent && rowX > 0 ? 10 : 9, 225, 285);
            setClipRect(18, 0, 204, 300);
            // shift runs from rowX to 0, so the new item slides in while the old one, whose index
            // pageRows holds, sits rowX further on. With rowX -204 and 200 ms gone, shift is -102:
            // new item at 18, old at 222, both clipped to 18 through 222.
            int shift = interpolateValue(rowX, 0, 400, elapsed);
            drawGlyphRun(0, currentPage[currentPage[4] + 6], 120 + shift, 285, 5);
            if (shift != 0) {
                drawGlyphRun(0, currentPage[pageRows + 6], 120 + shift - rowX, 285, 5);
            }
            setClipRect(0, 0, 240, 300);
            return;
        }
        // Plain lists scroll on held up or down; wrapping lists scroll as far as needed to keep
        // the cursor visible.
        if (!wrapMode) {
            if ((inputFlags & 2) != 0) {
                if (!throttleInput()) {
                    return;
                }
                scrollUp();
            } else if ((inputFlags & 0x40) != 0) {
                if (!throttleInput()) {
                    return;
                }
                scrollDown();
            } else {
                scrollNextTime = 0L;
            }
        } else {
            while (currentPage[4] < topRow) {
                scrollUp();
            }
            while (currentPage[4] >= topRow + pageRows) {
                scrollDown();
            }
        }

        useScreen();
        drawBackdropAt(0, 0);

        int wrapHeight;

        // The back buffer is used as a ring of rows, so the visible window may wrap around.
        if (hasScroll && (wrapHeight = topRow % pageRows * rowStep) != 0) {
            // Row r sits in slot r % pageRows, so the window starting at topRow begins wrapHeight
            // pixels into the ring: the slots from there to the end are drawn at rowTop and the
            // first wrapHeight pixels after them. With 9 rows of 25 and topRow 11, wrapHeight is
            // 50 and span 175.
            int span = pageRows * rowStep - wrapHeight;

            setClipRect(8, rowTop, rowAreaHeight, span);
            drawBackdropAt(0, -wrapHeight);
            setClipRect(8, rowTop + span, rowAreaHeight, wrapHeight);
            drawBackdropAt(0, span);
            setClipRect(0, 0, 240, 300);
        }

        // A wrapping list draws its cursor row again over the copy, with the marker bar behind it.
        if (wrapMode) {
            drawRow(currentPage[4], false, false, true);
        }
        drawTitleOverlay();
        if (hasScroll) {
            int total = pageRows * rowStep;
            if (topRow > 0) {
                drawTileRun(5, 234, rowTop);
            }
            if (topRow + pageRows < rowCount) {
                drawTileRun(6, 234, rowTop + total);
            }
            setDrawColor(11669534);
            fillRectangle(234, rowTop, 5, total);

            // The thumb is a quarter of the track and moves with topRow: a 225 track gives a 56
            // thumb, and topRow 2 of a 4-row range puts it 169 × 2 / 4 = 84 pixels down.
            int thumb = total >> 2;

            setDrawColor(7808793);
            fillRectangle(234, rowTop + (total - thumb) * topRow / (rowCount - pageRows), 5, thumb);
        }
        // Text pages show a tile run beside each marked line, positioned relative to the scroll.
        if (currentMode == 2) {
            setClipRect(0, rowTop, 240, pageRows * rowStep);
            for (int i = 0; i < markerCount; i++) {
                drawTileRun(highlightRows[i], 12, rowTop + (rowMarkers[i] - topRow) * rowStep);
            }
        }
    }

    /**
     * On the main menu, actions 1 and 2 become 1, the previous item entering from the left, and 5
     * and 6 become 6, the next item entering from the right; other keys stop any slide. Action 21
     * runs the page's own command. In a wrapping list 1 and 6 move the cursor with wrap-around,
     * skipping hidden rows, and 8 runs the command stored after the row texts.
     */
    private static void handlePageKey(int code) {
        if (screenState == 120) {
            // The main menu slides its items sideways: pageRows keeps the one that slides out, rowX the way it goes.
            pageRows = currentPage[4];
            scrollStartTime = System.currentTimeMillis();
            switch (code) {
                case 1:
                    rowX = -204;
                    break;

                case 2:
                    code = 1;
                    rowX = -204;
                    break;

                case 5:
                    code = 6;
                    // fall through

                case 6:
                    rowX = 204;
                    break;

                default:
                    scrollStartTime = 0L;
                    break;
            }
        }
        if (code == 21) {
            dispatchCommand(currentPage[5]);
        }
        if (wrapMode) {
            switch (code) {
                case 1:
                    do {
                        if (--currentPage[4] < 0) {
                            currentPage[4] = (short) (rowCount - 1);
                        }
                    } while ((disabledRows & 1 << currentPage[4]) != 0);
                    return;

                case 6:
                    do {
                        if (++currentPage[4] >= rowCount) {
                            currentPage[4] = 0;
                        }
                    } while ((disabledRows & 1 << currentPage[4]) != 0);
                    return;

                case 8:
                    dispatchCommand(currentPage[6 + rowCount + currentPage[4]]);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Places row index either at its ring slot in the back buffer (useVisible) or at its on-screen
     * position. highlight first repaints the row background, erasing what the slot held, and
     * hidden rows get only that. marker draws a black bar behind the text.
     */
    private static final void drawRow(int index, boolean useVisible, boolean highlight, boolean marker) {
        int y = rowTop + (useVisible ? index % pageRows : index - topRow) * rowStep;
        if (highlight) {
            setDrawColor(13335860);
            fillRectangle(8, y, 221, rowStep);
        }
        if ((disabledRows & 1 << index) != 0) {
            return;
        }
        if (marker) {
            setDrawColor(0);
            fillRectangle(8, y + 2, rowAreaHeight, 20);
        }

        int textY = y + rowPad;
        switch (currentMode) {
            case 0:
                drawGlyphRun(rowFont, currentPage[6 + index], rowX, textY, rowAnchor);
                return;

            case 2:
                // The line ends one byte before the next line starts, dropping its break byte.
                drawTextRun(rowFont, textData, rowStartIdx[index], rowStartIdx[index + 1] - 1, rowX, textY, rowAnchor);
                return;

            case 3:
                // Score rows show the name at the row anchor and the score right-aligned at x 228.
                drawTextRun(rowFont, storedRows[index], 0, storedCounts[index], rowX, textY, rowAnchor);
                drawNumberText(rowFont, storedScores[index], 228, textY, 2);
                break;

            default:
                break;
        }
    }

    /**
     * Draws on/off text 12 or 13 right-aligned at the row's right edge; setRowMarker does the same
     * with 29 or 28.
     */
    private static void setRowHighlight(int index, boolean on) {
        drawRowMarker(index, on ? 12 : 13);
    }

    private static void setRowMarker(int index, boolean on) {
        drawRowMarker(index, on ? 29 : 28);
    }

    /**
     * Draws only for a visible, enabled row, right-aligned at rowExtent.
     */
    private static void drawRowMarker(int index, int text) {
        if ((disabledRows & 1 << index) != 0) {
            return;
        }
        if (index >= topRow && index < topRow + pageRows) {
            int y = rowTop + (index - topRow) % pageRows * rowStep + rowPad;
            drawGlyphRun(rowFont, text, rowExtent, y, 2);
            return;
        }
    }

    /**
     * Values of 100 or more are screen states; smaller ones are menu actions.
     */
    private static void dispatchCommand(int value) {
        if (value >= 100) {
            nextState = value;
            return;
        }
        runMenuAction(value);
    }

    // The list fields lay out the grid of letters: pageRows to a line, rowX apart, and topRow is the cursor.
    private static void setupBoard() {
        // Text 22 gives letters per line and line count; text 23 is the letter set, whose last
        // cell acts as delete, so the cursor runs from 0 to rowCount.
        short start = textStart[22];

        pageRows = textData[start];
        byte rows = textData[start + 1];

        rowCount = textLength(23) - 1;
        // Eight letters per line give 224 / 8 = 28 pixels apart starting at (240 - 7 × 28) >> 1 =
        // 22; four lines give rowStep 202 / 5 = 40 and rowTop (326 - 3 × 40) >> 1 = 103.
        rowX = 224 / pageRows;
        rowStep = 202 / (rows + 1);
        rowStart = 240 - (pageRows - 1) * rowX >> 1;
        rowTop = 326 - (rows - 1) * rowStep >> 1;

        topRow = 0;
        useBackBuffer();
        // The grid is drawn once into the back buffer, with the name box from y 26 to 57 and the
        // letter box from 72 to 274; drawBoardCursor copies it each frame.
        drawHud(26, 24, 25);
        drawFrame(3, 26, 237, 57);
        drawFrame(3, 72, 237, 274);

        short chars = textStart[23];

        for (int i = 0; i <= rowCount; i++) {
            int row = i / pageRows;
            int col = i % pageRows;

            int x = rowStart + col * rowX;
            int y = rowTop + row * rowStep;

            drawTextRun(0, textData, chars + i, chars + i + 1, x, y, 1);
        }
    }

    /**
     * Key -21 deletes the last letter; other keys act on the action number with the cursor held in
     * topRow.
     */
    private static void applyBoardAction(int code, int action) {
        if (code == -21) {
            if (nameLength > 0) {
                nameLength--;
                return;
            }
        } else {
            switch (action) {
                case 1:
                    // Up and down move a whole line and left and right one cell, clamped to 0 and
                    // rowCount.
                    topRow = Math.max(topRow - pageRows, 0);
                    return;

                case 2:
                    topRow = Math.max(topRow - 1, 0);
                    return;

                case 5:
                    topRow = Math.min(topRow + 1, rowCount);
                    return;

                case 6:
                    topRow = Math.min(topRow + pageRows, rowCount);
                    return;

                case 8:
                    if (topRow == rowCount) {
                        if (nameLength > 0) {
                            nameLength--;
                            return;
                        }
                        break;
                    }
                    // A letter that would make the name wider than 120 pixels is taken back out.
                    nameBuffer[nameLength++] = textData[textStart[23] + topRow];
                    if (measureTextTrimmed(0, nameBuffer, 0, nameLength) > 120) {
                        nameLength--;
                        return;
                    }
                    break;

                case 21:
                    // Inserts the score into the descending table: from the last slot, each entry
                    // above with a lower score moves down one, its row buffer swapped rather than
                    // copied, and the old last entry drops out. Scores 500, 300, 100 and a new 400
                    // move 300 to slot 2 and insert at 1; an equal score goes below the existing
                    // one.
                    lastSelected = maxSlots - 1;
                    while (lastSelected > 0 && storedScores[lastSelected - 1] < totalScore) {
                        int moved = lastSelected--;
                        byte[] swapRow = storedRows[moved];

                        storedRows[moved] = storedRows[lastSelected];
                        storedRows[lastSelected] = swapRow;
                        storedCounts[moved] = storedCounts[lastSelected];
                        storedScores[moved] = storedScores[lastSelected];
                    }

                    storedCounts[lastSelected] = (byte) nameLength;
                    System.arraycopy(nameBuffer, 0, storedRows[lastSelected], 0, nameLength);
                    storedScores[lastSelected] = totalScore;
                    // 203 saves the table through the deferred action and then opens page 123.
                    nextState = 203;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Copies the prepared grid, paints a black box behind the cursor letter and draws that letter
     * again, then draws the name centred at 120, 41.
     */
    private static void drawBoardCursor() {
        drawBackdropAt(0, 0);

        int col = topRow % pageRows;
        int row = topRow / pageRows;

        int x = rowStart + col * rowX;
        int y = rowTop + row * rowStep;

        setDrawColor(0);
        fillRectangle(x - (rowX >> 1) + 7, y + 2, 18, 18);

        int start = textStart[23] + topRow;

        drawTextRun(0, textData, start, start + 1, x, y, 1);
        drawTextRun(0, nameBuffer, 0, nameLength, 120, 41, 5);
    }

    // Splits the text into lines: -2 forces a break, -5 also marks the line, -1 is a possible wrap point.
    private static void layoutRows() {
        // Widths are measured in the page font; once a line passes 220 pixels after a wrap point,
        // it restarts after that point keeping only the width since. With 30-pixel letters and a
        // 10-pixel space, AAAA and the space reach 130; the fourth B reaches 250, so the line
        // breaks after the space with width 120.
        int width = 0;
        int breakWidth = 0;
        int breakAt = -1;
        rowCount = 0;
        markerCount = 0;
        for (int i = rowStartIdx[0] = rowFrom; i < rowTo; i++) {
            byte code;
            switch (code = rowSource[i]) {
                case -5:
                    rowMarkers[markerCount++] = rowCount + 1;
                    // fall through

                case -2:
                    rowStartIdx[++rowCount] = i + 1;
                    breakAt = -1;
                    width = 0;
                    breakWidth = 0;
                    break;

                case -1:
                    breakAt = i;
                    breakWidth = width += glyphAdvance(rowFont, code);
                    break;

                default:
                    if ((width += glyphAdvance(rowFont, code)) > 220 && breakAt >= 0) {
                        rowStartIdx[++rowCount] = breakAt + 1;
                        breakAt = -1;
                        width -= breakWidth;
                    }
                    break;
            }
        }
        // The end entry is rowTo + 1 so the last line, like the others, ends one byte before the
        // next start.
        rowStartIdx[++rowCount] = rowTo + 1;
    }

    /**
     * Linear step from from to to over duration ms, then held at to: from -204 to 0 with 100 of
     * 400 ms gone gives -153.
     */
    private static int interpolateValue(int from, int to, int duration, long elapsed) {
        if (elapsed >= duration) {
            return to;
        }
        return (int) (from + (to - from) * elapsed / duration);
    }

    /**
     * Actions below 100 change settings or start play; 200 and up arrive through the one-frame
     * deferral in updateFrame. Settings changes set settingsChanged so that leaving through action
     * 4 saves them.
     */
    private static void runMenuAction(int action) {
        switch (action) {
            case 1:
                settingsChanged = true;
                vibrationOn = !vibrationOn;
                return;

            case 2:
                settingsChanged = true;
                toggleSound();
                return;

            case 3:
                settingsChanged = true;
                difficulty = (difficulty + 1) % 3;
                return;

            case 4:
                dispatchCommand(settingsChanged ? 202 : 120);
                return;

            case 5:
                // Resume: a demo that ran has overwritten the live game, so it is undone from the
                // snapshot when no save record exists, or the game is reset when one does. Play
                // then continues paused, or with no game running the save is loaded through 204.
                releasePlayer(0);
                if (demoState != 0) {
                    demoState = 0;
                    if (!hasSave) {
                        applySnapshot();
                    } else {
                        resetGame();
                    }
                }
                nextState = gameInProgress ? 101 : 204;
                paused = true;
                angleShift = 0;
                if (trackGroup != null) {
                    updateDropperAngle();
                }
                break;

            case 7:
                settingsChanged = true;
                previewOption = !previewOption;
                return;

            case 200:
                nextState = 103;
                return;

            case 201:
                exitGame();
                return;

            case 202:
                saveSettings();
                nextState = 120;
                return;

            case 203:
                saveSettings();
                nextState = 123;
                return;

            case 204:
                newGameFlag = true;
                paused = false;
                loadSaveRecord();
                nextState = 101;
                return;

            // Game over: the score goes to name entry only when it beats the last table entry.
            case 205:
                gameInProgress = false;
                prevGameInProgress = false;
                nextState = totalScore <= storedScores[lastSlot] ? 123 : 102;
                return;

            // New game: removes the save, copies the menu settings into play and starts from three
            // colours at stage 0.
            case 206:
                releasePlayer(0);
                demoState = 0;
                deleteRecord("XX_SAVE");
                nextState = 101;
                savedDifficulty = difficulty;
                previewOn = previewOption;
                gemColors = 3;
                stage = 0;
                resetGame();
                if (trackGroup != null) {
                    updateDropperAngle();
                    return;
                }
                break;

            // Demo: starts scripted play with demoState 30 and the sprite back at its starting
            // size.
            case 208:
                releasePlayer(0);
                demoState = 30;
                nextState = 101;
                previewOn = previewOption;
                savedDifficulty = difficulty;
                resetGame();
                if (trackGroup != null) {
                    updateDropperAngle();
                }
                if (spriteNode != null) {
                    spriteNode.setScale(1.0F, 1.0F, 1.0F);
                    spriteNode.setTranslation(0.0F, 2.0F, 0.0F);
                    spriteNode.setScale(0.6666667F, 4.0F, 1.0F);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * On settings page 121, draws the current value beside rows 0 to 3.
     */
    private static void drawTitleOverlay() {
        switch (screenState) {
            case 121:
                drawRowMarker(0, 14 + difficulty);
                setRowHighlight(1, soundOn);
                setRowHighlight(2, vibrationOn);
                setRowMarker(3, previewOption);
                break;

            default:
                break;
        }
    }

    /**
     * Applies a state change below 200. Entering play records what the menu offered before, so
     * leaving a demo can restore it, while a real game leaves the menu offering to continue.
     */
    private static void updateState() {
        disabledRows = 0;
        switch (nextState) {
            case 101:
                if (demoState != 0) {
                    prevGameInProgress = gameInProgress;
                    prevHasSave = hasSave;
                } else {
                    prevGameInProgress = true;
                    prevHasSave = false;
                }
                gameInProgress = true;
                hasSave = false;
                musicStarted = false;
                break;

            case 102:
                setupBoard();
                break;

            case 120:
                // Row 0 of the main menu is hidden when there is neither a save nor a game to
                // continue.
                if (!hasSave && !gameInProgress) {
                    disabledRows = 1;
                }
                if (screenState == 101) {
                    pendingSelect = 0;
                }
                if (!musicStarted && soundOn) {
                    playCue(0);
                    musicStarted = true;
                }
                break;

            case 121:
                settingsChanged = false;
                break;

            default:
                break;
        }
        // Pages are laid out before screenState changes, since openPage reads nextState.
        if (nextState >= 120) {
            openPage();
        }

        // The 3D scene is loaded the first time play is entered from another screen.
        if (screenState != nextState && nextState == 101) {
            System.gc();
            loadScene();
        }
        screenState = nextState;
        System.gc();
    }

    /**
     * Key callbacks only feed menus and name entry; while a change is pending keys are dropped,
     * and the game screen reads inputFlags in paint instead.
     */
    private static void handleKeyAction(int code, int action) {
        if (queuedState == 0 && nextState == 0) {
            switch (screenState) {
                case 101:
                    return;

                case 102:
                    applyBoardAction(code, action);
                    return;

                case 103:
                    if (action == 20) {
                        nextState = 201;
                        return;
                    }
                    if (action == 21) {
                        pendingSelect = 0;
                        nextState = 120;
                        return;
                    }
                    break;

                default:
                    if (screenState >= 120) {
                        handlePageKey(action);
                    }
                    break;
            }
        }
    }

    /**
     * Runs one frame from paint. A requested action runs one frame after it was asked for; in the
     * frame it is queued, tile run 4 is drawn at the centre unless the action is 201.
     */
    private static void updateFrame() {
        if (queuedState != 0) {
            runMenuAction(queuedState);
            queuedState = 0;
            return;
        }
        if (nextState != 0) {
            if (nextState >= 200) {
                queuedState = nextState;
                if (nextState != 103 && nextState != 201) {
                    drawTileRun(4, 120, 150);
                }
            } else {
                updateState();
            }
            nextState = 0;
            // Input gathered on the old screen does not carry into the new one.
            inputFlags = 0;
            return;
        }
        switch (screenState) {
            case 100:
                drawLoadingScreen();
                return;

            case 101:
                handleInputFlags();
                stepFrame();
                // After a save is loaded, play starts with the level badge and the first tick 7 s
                // away.
                if (newGameFlag) {
                    newGameFlag = false;
                    nextTickTime = gameTime + 3000L + 4000L;
                    levelUpTimer = 30;
                }
                drawFrameContents();
                return;

            case 102:
                drawBoardCursor();
                return;

            case 103:
                drawFullImage(1);
                setDrawColor(10053668);
                fillRectangle(17, 128, 205, 44);
                setDrawColor(5120526);
                drawTarget.drawRect(17, 128, 205, 44);
                drawFrame(21, 132, 219, 168);
                drawGlyphRun(0, 33, 120, 150, 5);
                drawGlyphRun(0, 31, 8, 298, 8);
                drawGlyphRun(0, 32, 232, 298, 10);
                return;

            default:
                paintPage();
                return;
        }
    }

    /**
     * Settings record layout, read back in the same order by loadSettings: sound, vibration,
     * difficulty byte, preview, the maxSlots name lengths, then per slot the 31-byte name and an
     * int score, then the current name length and its bytes.
     */
    private static void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.writeBoolean(soundOn);
            output.writeBoolean(vibrationOn);
            output.write(difficulty);
            output.writeBoolean(previewOption);
            output.write(storedCounts);
            for (int i = 0; i < maxSlots; i++) {
                output.write(storedRows[i]);
                output.writeInt(storedScores[i]);
            }

            output.write(nameLength);
            output.write(nameBuffer, 0, nameLength);
            saveRecord("XX_SETTINGS", bytes);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Any failure, including a missing record whose null stream fails on the first read, fills
     * every slot with default text 20 and a zero score. Settings read before the failure keep
     * their new values.
     */
    private static void loadSettings() {
        try {
            DataInputStream input;
            soundOn = (input = openRecord("XX_SETTINGS")).readBoolean();
            vibrationOn = input.readBoolean();
            difficulty = input.readByte();
            previewOption = input.readBoolean();
            input.read(storedCounts);
            for (int i = 0; i < maxSlots; i++) {
                input.read(storedRows[i]);
                storedScores[i] = input.readInt();
            }

            nameLength = input.read();
            input.read(nameBuffer, 0, nameLength);
            return;
        } catch (Exception e) {
            for (int i = 0; i < maxSlots; i++) {
                storedCounts[i] = (byte) copyText(20, storedRows[i]);
                storedScores[i] = 0;
            }
            return;
        }
    }

    /**
     * Called when the canvas is hidden: drops held keys and pauses play.
     */
    private static void resetInput() {
        inputFlags = 0;
        if (screenState == 101) {
            paused = true;
        }
    }

    /**
     * Loads the scene file once and keeps the first World among its root objects.
     */
    private static void loadArenaWorld() {
        if (arenaWorld != null) {
            return;
        }
        try {
            Object3D[] objects = Loader.load("/arena.m3g");
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] instanceof World) {
                    arenaWorld = (World) objects[i];
                    return;
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Finds the world's nodes by user ID and builds the extras: a sprite from image 11 as an RGBA
     * Image2D (format 100), block textures from image 10 as RGB (99), and a hidden copy of the
     * wheel group that follows a bomb piece while the original moves to the preview spot. An alpha
     * threshold of 1.0 draws only fully opaque texels. Exceptions are printed and leave the rest
     * unbound.
     */
    private static void bindSceneNodes() {
        try {
            loadArenaWorld();
            for (int i = 0; i < 6; i++) {
                blockMeshes[i] = (Mesh) arenaWorld.find(meshIds[i]);
            }
            blockMeshes[meshIndexTable[pieceColumn]].setRenderingEnable(false);
            spriteAlpha = new CompositingMode();
            spriteAlpha.setAlphaThreshold(1.0F);
            spriteAppearance = new Appearance();
            spriteAppearance.setCompositingMode(spriteAlpha);
            spriteImage = Image.createImage(images[11]);
            spriteImage2D = new Image2D(100, spriteImage);
            spriteTexture = new Texture2D(spriteImage2D);
            spriteAppearance.setTexture(0, spriteTexture);
            spriteNode = new Sprite3D(true, spriteImage2D, spriteAppearance);
            spriteNode.setTranslation(0.0F, 2.0F, 0.0F);
            spriteNode.setCrop(0, 0, 16, 32);
            spriteNode.setScale(rotorScale / 6.0F, rotorScale, 0.0F);
            blockAppearance = new Appearance();
            faceImage = Image.createImage(images[10]);
            faceImage2D = new Image2D(99, faceImage);
            faceTexture = new Texture2D(faceImage2D);
            blockAppearance.setTexture(0, faceTexture);
            keyLight = (Light) arenaWorld.find(120003);
            keyLight.setIntensity(2.0F);
            dropperGroup = (Group) arenaWorld.find(90127);
            dropperGroup.setScale(1.3F, 1.3F, 1.3F);
            dropperGroup.setRenderingEnable(false);
            dropperMesh = (Mesh) dropperGroup.find(140089);
            rotorGroup = (Group) arenaWorld.find(90129);
            rotorGroup.setRenderingEnable(false);
            rotorAlpha = (CompositingMode) rotorGroup.find(60015);
            rotorAlpha.setAlphaThreshold(1.0F);
            rotorMeshes[0] = (Mesh) arenaWorld.find(140107);
            rotorMeshes[1] = (Mesh) arenaWorld.find(140115);
            wheelGroup = (Group) arenaWorld.find(90128);
            wheelCopy = (Group) wheelGroup.duplicate();
            wheelCopy.setRenderingEnable(false);
            positionNode(wheelCopy);
            arenaWorld.addChild(wheelCopy);
            wheelGroup.setScale(0.9F, 1.1F, 0.9F);
            wheelGroup.setTranslation(12.0F, 12.0F, 0.0F);
            wheelGroup.setRenderingEnable(false);
            rotorMeshes[2] = (Mesh) wheelCopy.find(140107);
            rotorMeshes[3] = (Mesh) wheelCopy.find(140115);
            camera = (Camera) arenaWorld.find(50002);
            // Aspect 0.8 is the 240 by 300 screen.
            camera.setPerspective(45.0F, 0.8F, 1.0F, 500.0F);
            arenaWorld.setActiveCamera(camera);
            background = new Background();
            // The world background leaves the colour buffer alone, so the 2D scenery drawn first
            // shows through.
            background.setColorClearEnable(false);
            arenaWorld.setBackground(background);
            previewTransform.set(makeBoardTransform());
            trackGroup = (Group) arenaWorld.find(90126);
            trackGroup.addChild(spriteNode);
            positionNode(trackGroup);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Stretches the rotor and dropper meshes vertically by 1 + tilt after setting their -0.5
     * offset; drawFrameContents alternates tilt between 0.2 and 0 each frame.
     */
    private static void setTiltAngle(float tilt) {
        for (int i = 0; i < 4; i++) {
            rotorMeshes[i].setScale(1.0F, 1.0F, 1.0F);
            rotorMeshes[i].setTranslation(0.0F, -0.5F, 0.0F);
            rotorMeshes[i].setScale(1.0F, 1.0F + tilt, 1.0F);
        }

        dropperMesh.setScale(1.0F, 1.0F, 1.0F);
        dropperMesh.setTranslation(0.0F, -0.5F, 0.0F);
        dropperMesh.setScale(1.0F, 1.0F + tilt, 1.0F);
    }

    /**
     * Rewrites the falling piece's positions for frame row of faceS and faceT, gem by gem with six
     * 4-vertex faces each, in the same vertex order buildFrontVertices used.
     */
    private static void updateFaceStrip(int row) {
        int index = 0;

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                piecePositions.set(index, 4, faceVertexShort(j, (byte) 0, (byte) i, faceS[row][i], faceT[row][i]));
                index += 4;
            }
        }
    }

    /**
     * Like updateFaceStrip but takes the offsets in reverse gem order and negates the lift.
     */
    private static void updateFaceStripReverse(int row) {
        int index = 0;
        int i = 0;

        for (int k = 2; i < 3; i++, k--) {
            for (int j = 0; j < 6; j++) {
                piecePositions.set(index, 4, faceVertexShort(j, (byte) 0, (byte) i, faceS[row][k], -faceT[row][k]));
                index += 4;
            }
        }
    }

    /**
     * Builds the falling piece from ring wedges at column 0 and the preview from cube faces, 72
     * vertices each in 18 four-vertex strips sharing one normal array. Positions are scaled by 0.1
     * and texture coordinates by 0.25.
     */
    private static void buildFrontVertices() {
        int index = 0;
        VertexArray normals = new VertexArray(72, 3, 1);

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                piecePositions.set(index, 4, faceVertexShort(j, (byte) 0, (byte) i));
                normals.set(index, 4, normalTable[j]);
                pieceTexCoords.set(index, 4, uvTable[fallingPiece[i]]);
                previewPositions.set(index, 4, cubeFaceCoords(j, i));
                previewTexCoords.set(index, 4, uvTable[nextPiece[i]]);
                index += 4;
            }
        }

        pieceBuffer = new VertexBuffer();
        pieceBuffer.setPositions(piecePositions, 0.1F, null);
        pieceBuffer.setNormals(normals);
        pieceBuffer.setTexCoords(0, pieceTexCoords, 0.25F, null);
        int[] counts = new int[18];
        for (int i = 0; i < 18; i++) {
            counts[i] = 4;
        }

        pieceIndices = new TriangleStripArray(0, counts);
        previewBuffer = new VertexBuffer();
        previewBuffer.setPositions(previewPositions, 0.1F, null);
        previewBuffer.setNormals(normals);
        previewBuffer.setTexCoords(0, previewTexCoords, 0.25F, null);
        previewIndices = new TriangleStripArray(0, counts);
        System.gc();
    }

    /**
     * One cube of 24 vertices in six strips, with two buffers sharing positions and normals but
     * not texture coordinates.
     */
    private static void buildSideVertices() {
        int index = 0;
        VertexArray positions = new VertexArray(24, 3, 2);
        VertexArray normals = new VertexArray(24, 3, 1);

        for (int i = 0; i < 6; i++) {
            positions.set(index, 4, cubeFaceCoords(i, 0));
            normals.set(index, 4, normalTable[i]);
            cubeTexA.set(index, 4, uvTable[12]);
            cubeTexB.set(index, 4, uvTable[14]);
            index += 4;
        }

        cubeBuffer = new VertexBuffer();
        cubeBuffer.setPositions(positions, 0.1F, null);
        cubeBuffer.setNormals(normals);
        cubeBuffer.setTexCoords(0, cubeTexA, 0.25F, null);
        int[] counts = new int[6];
        for (int i = 0; i < 6; i++) {
            counts[i] = 4;
        }

        cubeIndices = new TriangleStripArray(0, counts);
        cubeBuffer2 = new VertexBuffer();
        cubeBuffer2.setPositions(positions, 0.1F, null);
        cubeBuffer2.setNormals(normals);
        cubeBuffer2.setTexCoords(0, cubeTexB, 0.25F, null);
        cubeIndices2 = new TriangleStripArray(0, counts);
        System.gc();
    }

    /**
     * Sets every face of the match-mark cube to one uvTable entry.
     */
    private static void setSideTexture(int texture) {
        int index = 0;
        for (int i = 0; i < 6; i++) {
            cubeTexA.set(index, 4, uvTable[texture]);
            index += 4;
        }
    }

    /**
     * A middle code of 28 marks a bomb piece: the wheel copy is shown and the gem textures are
     * left as they were. Otherwise the three gems are textured face by face and the first wild gem
     * (10) is recorded so stepFrame can make it blink.
     */
    private static void applyFaceTexture(byte[] faces) {
        if (faces[1] == 28) {
            bombPiece = true;
            if (wheelCopy != null) {
                wheelCopy.setRenderingEnable(true);
            }
            return;
        }

        int index = 0;
        bombPiece = false;
        savedBombPiece = false;
        if (wheelCopy != null) {
            wheelCopy.setRenderingEnable(false);
        }

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                pieceTexCoords.set(index, 4, uvTable[faces[i]]);
                index += 4;
            }
        }

        fallingWildIndex = -1;
        for (int i = 0; fallingWildIndex == -1 && i < 3; i++) {
            if (faces[i] == 10) {
                fallingWildIndex = i;
            }
        }
    }

    /**
     * Same for the preview: a bomb sets nextIsBomb, and the wild gem is tracked in nextWildIndex.
     */
    private static void applyBackTexture(byte[] faces) {
        if (faces[1] == 28) {
            nextIsBomb = true;
            return;
        }

        int index = 0;
        nextIsBomb = false;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                previewTexCoords.set(index, 4, uvTable[faces[i]]);
                index += 4;
            }
        }

        nextWildIndex = -1;
        for (int i = 0; nextWildIndex == -1 && i < 3; i++) {
            if (faces[i] == 10) {
                nextWildIndex = i;
            }
        }
    }

    /**
     * Rebuilds the visible stack: lists each cell with a code below 15, then emits its outer and
     * inner faces every time and each side face only where cellSideFlags allows. Also refreshes
     * maxHeight.
     */
    private static void rebuildBlockMesh() {
        maxHeight = 0;
        cellCount = 0;

        for (int i = 0; i < 10; i++) {
            byte height;

            if ((height = columnHeights[i]) != 0) {
                if (maxHeight < height) {
                    maxHeight = height;
                }

                for (int j = 0; j < height; j++) {
                    if (board[i][j] < 15) {
                        // Side faces are only needed next to empty neighbours.
                        try {
                            // Codes over 15 are empty or flagged cells. Left and right wrap around
                            // the ring; rows above 11 or below 0 throw and count as no face.
                            if (board[wrapColumn(i + 1)][j] > 15) {
                                cellSideFlags[cellCount][1] = true;
                            } else {
                                cellSideFlags[cellCount][1] = false;
                            }
                        } catch (Exception e) {
                            cellSideFlags[cellCount][1] = false;
                        }
                        try {
                            if (board[wrapColumn(i - 1)][j] > 15) {
                                cellSideFlags[cellCount][0] = true;
                            } else {
                                cellSideFlags[cellCount][0] = false;
                            }
                        } catch (Exception e) {
                            cellSideFlags[cellCount][0] = false;
                        }
                        try {
                            if (board[i][j + 1] > 15) {
                                cellSideFlags[cellCount][2] = true;
                            } else {
                                cellSideFlags[cellCount][2] = false;
                            }
                        } catch (Exception e) {
                            cellSideFlags[cellCount][2] = false;
                        }
                        try {
                            if (board[i][j - 1] > 15) {
                                cellSideFlags[cellCount][3] = true;
                            } else {
                                cellSideFlags[cellCount][3] = false;
                            }
                        } catch (Exception e) {
                            cellSideFlags[cellCount][3] = false;
                        }
                        cellColumns[cellCount] = (byte) i;
                        cellLevels[cellCount] = (byte) j;
                        cellGems[cellCount] = (byte) board[i][j];
                        cellCount++;
                    }
                }
            }
        }

        // An empty board clears the buffers, which drawFrameContents checks before rendering.
        if (cellCount == 0) {
            frontBuffer = null;
            frontIndices = null;
            return;
        }

        int cells = cellCount;
        int strips;
        // Wild cells record the vertex index just after each of their faces, with the zeros left
        // in unused entries ending the list, so stepFrame can retexture from index - 4.
        matchIndices = new int[strips = 6 * cells];
        int markIndex = 0;
        int pos = 0;
        frontPositions = (VertexArray) blockPositions.duplicate();
        frontNormals = (VertexArray) frontNormals.duplicate();
        frontTexCoords = (VertexArray) frontTexCoords.duplicate();

        for (int i = 0; i < cells; i++) {
            frontPositions.set(pos, 4, faceVertexShort(4, cellColumns[i], cellLevels[i]));
            frontNormals.set(pos, 4, normalTable[4]);
            frontTexCoords.set(pos, 4, uvTable[cellGems[i]]);
            pos += 4;
            if (cellGems[i] == 10) {
                matchIndices[markIndex] = pos;
                markIndex++;
                matchIndices[markIndex] = pos + 4;
                markIndex++;
            }
            frontPositions.set(pos, 4, faceVertexShort(5, cellColumns[i], cellLevels[i]));
            frontNormals.set(pos, 4, normalTable[5]);
            frontTexCoords.set(pos, 4, uvTable[cellGems[i]]);
            pos += 4;

            for (int k = 0; k < 4; k++) {
                if (cellSideFlags[i][k]) {
                    frontPositions.set(pos, 4, faceVertexShort(k, cellColumns[i], cellLevels[i]));
                    frontNormals.set(pos, 4, normalTable[k]);
                    frontTexCoords.set(pos, 4, uvTable[cellGems[i]]);
                    pos += 4;
                    if (cellGems[i] == 10) {
                        matchIndices[markIndex] = pos;
                        markIndex++;
                    }
                }
            }
        }

        frontBuffer = new VertexBuffer();
        frontBuffer.setPositions(frontPositions, 0.1F, null);
        frontBuffer.setNormals(frontNormals);
        frontBuffer.setTexCoords(0, frontTexCoords, 0.25F, null);
        int[] counts = new int[strips];
        for (int i = 0; i < strips; i++) {
            counts[i] = 4;
        }

        frontIndices = new TriangleStripArray(0, counts);
        System.gc();
    }

    /**
     * Rounds half away from zero: 2.5 gives 3, -2.5 gives -3 and 2.4 gives 2.
     */
    private static int roundToInt(double value) {
        int whole = (int) Math.abs(value);
        double abs = Math.abs(value);
        int sign = 1;

        if (value < 0.0) {
            sign = -1;
        }
        int result;
        if (abs - whole < 0.5) {
            result = whole * sign;
        } else {
            result = (whole + 1) * sign;
        }
        return result;
    }

    /**
     * Box for one gem at row: y from row × 36 - 18 to row × 36 + 18, narrower at the back (x ±12,
     * z -16) than at the front (x ±23, z 16). Face 0 is the -x side, 1 the +x side, 2 top, 3
     * bottom, 4 front and any other value the back.
     */
    private static short[] cubeFaceCoords(int face, int row) {
        short top = (short) (18 + row * 36);
        short bottom = (short) (row * 36 - 18);

        switch (face) {
            case 0:
                return new short[]{-23, top, 16, -12, top, -16, -23, bottom, 16, -12, bottom, -16};

            case 1:
                return new short[]{12, top, -16, 23, top, 16, 12, bottom, -16, 23, bottom, 16};

            case 2:
                return new short[]{12, top, -16, -12, top, -16, 23, top, 16, -23, top, 16};

            case 3:
                return new short[]{23, bottom, 16, -23, bottom, 16, 12, bottom, -16, -12, bottom, -16};

            case 4:
                return new short[]{23, top, 16, -23, top, 16, 23, bottom, 16, -23, bottom, 16};

            default:
                return new short[]{-12, top, -16, 12, top, -16, -12, bottom, -16, 12, bottom, -16};
        }
    }

    /**
     * Wedge face of the cell at column and level: inner radius 40 and outer 75 between the
     * column's two angles, height level × 36 ± 18. For column 0, 75 × cos 108° rounds to -23 and
     * 75 × sin 108° to 71. Faces 0 and 1 are the radial sides, 2 top, 3 bottom, 4 outer and any
     * other value inner.
     */
    private static short[] faceVertexShort(int face, byte column, byte level) {
        short x1 = (short) ((boardUnit >> 1) + level * boardUnit);
        short x2 = (short) (level * boardUnit - (boardUnit >> 1));
        short s3 = (short) roundToInt(75.0 * Math.cos(faceAngles[column][1]));
        short s4 = (short) roundToInt(75.0 * Math.cos(faceAngles[column][0]));
        short s5 = (short) roundToInt(75.0 * Math.sin(faceAngles[column][0]));
        short s6 = (short) roundToInt(75.0 * Math.sin(faceAngles[column][1]));
        short s7 = (short) roundToInt(40.0 * Math.cos(faceAngles[column][1]));
        short s8 = (short) roundToInt(40.0 * Math.cos(faceAngles[column][0]));
        short s9 = (short) roundToInt(40.0 * Math.sin(faceAngles[column][0]));
        short s10 = (short) roundToInt(40.0 * Math.sin(faceAngles[column][1]));

        switch (face) {
            case 0:
                return new short[]{s4, x1, s5, s8, x1, s9, s4, x2, s5, s8, x2, s9};

            case 1:
                return new short[]{s7, x1, s10, s3, x1, s6, s7, x2, s10, s3, x2, s6};

            case 2:
                return new short[]{s7, x1, s10, s8, x1, s9, s3, x1, s6, s4, x1, s5};

            case 3:
                return new short[]{s3, x2, s6, s4, x2, s5, s7, x2, s10, s8, x2, s9};

            case 4:
                return new short[]{s3, x1, s6, s4, x1, s5, s3, x2, s6, s4, x2, s5};

            default:
                return new short[]{s8, x1, s9, s7, x1, s10, s8, x2, s9, s7, x2, s10};
        }
    }

    /**
     * Same wedge with the vertices moved: lift lowers y by 36 × lift / 2 and span moves z by span
     * × 35 / 2, in integer division, so lift 2 drops a full row and span 1 adds 17.
     */
    private static short[] faceVertexShort(int face, byte column, byte level, int span, int lift) {
        short x1 = (short) ((boardUnit >> 1) + level * boardUnit - 36 * lift / 2);
        short x2 = (short) (level * boardUnit - (boardUnit >> 1) - 36 * lift / 2);
        short s3 = (short) roundToInt(75.0 * Math.cos(faceAngles[column][1]));
        short s4 = (short) roundToInt(75.0 * Math.cos(faceAngles[column][0]));
        short s5 = (short) roundToInt(75.0 * Math.sin(faceAngles[column][0]) + span * 35 / 2);
        short s6 = (short) roundToInt(75.0 * Math.sin(faceAngles[column][1]) + span * 35 / 2);
        short s7 = (short) roundToInt(40.0 * Math.cos(faceAngles[column][1]));
        short s8 = (short) roundToInt(40.0 * Math.cos(faceAngles[column][0]));
        short s9 = (short) roundToInt(40.0 * Math.sin(faceAngles[column][0]) + span * 35 / 2);
        short s10 = (short) roundToInt(40.0 * Math.sin(faceAngles[column][1]) + span * 35 / 2);

        switch (face) {
            case 0:
                return new short[]{s4, x1, s5, s8, x1, s9, s4, x2, s5, s8, x2, s9};

            case 1:
                return new short[]{s7, x1, s10, s3, x1, s6, s7, x2, s10, s3, x2, s6};

            case 2:
                return new short[]{s7, x1, s10, s8, x1, s9, s3, x1, s6, s4, x1, s5};

            case 3:
                return new short[]{s3, x2, s6, s4, x2, s5, s7, x2, s10, s8, x2, s9};

            case 4:
                return new short[]{s3, x1, s6, s4, x1, s5, s3, x2, s6, s4, x2, s5};

            default:
                return new short[]{s8, x1, s9, s7, x1, s10, s8, x2, s9, s7, x2, s10};
        }
    }

    /**
     * Takes the absolute value first, so negative angles give a positive result.
     */
    private static double tanDegrees(float degrees) {
        double radians;

        return Math.sin(radians = Math.abs(degrees) * Math.PI / 180.0) / Math.cos(radians);
    }

    /**
     * Common placement of the ring-based groups: scale 1.3 and offset -2, -10.
     */
    private static void positionNode(Node node) {
        node.setScale(1.3F, 1.3F, 1.3F);
        node.setTranslation(-2.0F, -10.0F, 0.0F);
    }

    /**
     * Lowers the dropper 1.8 units per step, half the 3.6-unit row pitch, so two counts span one
     * row, which is why handleInputFlags halves the count to pick a row. It first shows at step
     * 22, the first value drawn after startRowSpawn sets 24 and stepFrame counts down once.
     */
    private static void moveDropper(int step) {
        if (step == 22) {
            dropperGroup.setRenderingEnable(true);
        }

        dropperGroup.setTranslation(-2.0F, -10.0F + 1.8F * step, 0.0F);
    }

    /**
     * Shows the rotor from clear phase 2 and hides it at 8, widens it by 2 × (clearStep - 2) / 9
     * in x and z, raises it to row step, and turns it 10 degrees each unpaused frame.
     */
    private static void spinRotor(int step) {
        if (clearPhase == 2) {
            rotorGroup.setRenderingEnable(true);
        }
        if (clearPhase == 8) {
            rotorGroup.setRenderingEnable(false);
        }

        float scale = 2.0F * (clearStep - 2) / 9.0F;

        rotorGroup.setScale(1.3F + scale, 1.3F, 1.3F + scale);
        rotorGroup.setTranslation(-2.0F, -8.2F + 3.6F * step, 0.0F);

        if (!paused) {
            rotorGroup.postRotate(10.0F, 0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Transform for the falling piece: base offset, then row × 3.6 + 3.6 up. While paused the view
     * can turn, so the piece is rotated with the ring to stay over its column.
     */
    private static Transform makeRowTransform(int row) {
        Transform transform;

        (transform = new Transform()).postTranslate(-2.0F, -8.0F, 0.0F);
        if (paused) {
            transform.postRotate(targetAngle + pieceColumn * stepAngle, 0.0F, 1.0F, 0.0F);
        }
        transform.postTranslate(0.0F, 3.6F * (row + 1), 0.0F);
        return transform;
    }

    /**
     * Places the wheel copy that marks a bomb piece, 2.8 units per slot or at rowYOffsets during a
     * clear, and 4.2 units along z.
     */
    private static Transform makeStepTransform(int index) {
        Transform transform = new Transform();
        float y = (index + 1) * 2.8F;

        if (clearPhase != 0) {
            y = rowYOffsets[index + 1];
        }
        transform.postTranslate(-0.1F, y, 0.0F);
        if (paused) {
            transform.postRotate(targetAngle + pieceColumn * stepAngle, 0.0F, 1.0F, 0.0F);
        }
        transform.postTranslate(0.0F, 0.0F, 4.2F);
        return transform;
    }

    /**
     * Transform for one match mark: turned by angle × 36 degrees around the ring, raised row ×
     * 3.6, pushed out to 5 + depth and tilted by tilt degrees about the (1, 1, 0) axis. With
     * pieceColumn 3, a mark in column 5 has angle 2, which is 72 degrees.
     */
    private static Transform makeSlotTransform(int angle, int row, int tilt, float depth) {
        Transform transform;

        (transform = new Transform()).postTranslate(-2.0F, -8.0F, 0.0F);
        transform.postRotate(stepAngle * angle, 0.0F, 1.0F, 0.0F);
        if (paused) {
            transform.postRotate(targetAngle + pieceColumn * stepAngle, 0.0F, 1.0F, 0.0F);
        }
        transform.postTranslate(0.0F, 3.6F * row, 0.0F);
        transform.postTranslate(0.0F, 0.0F, 5.0F + depth);
        transform.postRotate(tilt, 1.0F, 1.0F, 0.0F);
        return transform;
    }

    /**
     * Preview position, the same placement bindSceneNodes gives wheelGroup.
     */
    private static Transform makeBoardTransform() {
        Transform transform;

        (transform = new Transform()).postTranslate(12.0F, 12.0F, 0.0F);
        transform.postScale(0.9F, 1.1F, 0.9F);
        return transform;
    }

    /**
     * The ring uses 36 degrees per column; the board is 10 columns of 12 rows.
     */
    private static void initBoardState() {
        stepAngle = 36.0F;
        board = new short[10][12];
        columnHeights = new byte[10];
        resetGame();
    }

    /**
     * Counts frames and, once more than a second has passed, stores fpsCounter × elapsed / 1000,
     * never below 1, which keeps stepFrame's division by fps defined.
     */
    private static void updateFps() {
        long now;
        long elapsed;

        if ((elapsed = (now = System.currentTimeMillis()) - lastFpsTime) > 1000L) {
            fps = (int) (fpsCounter * elapsed / 1000L);
            fps = fps == 0 ? 1 : fps;
            fpsCounter = 1;
            lastFpsTime = now;
            return;
        }
        fpsCounter++;
    }

    /**
     * One simulation step per frame. Game time grows only while unpaused; then at most one branch
     * runs, in priority order: the timed tick in normal play, the dropper countdown, the game-over
     * spin, the level-end fill, the clear animation or demo scripting. After that the transforms,
     * sprite frame, rotation animation and wild-gem blink are updated.
     */
    private static void stepFrame() {
        try {
            long now = System.currentTimeMillis();

            if (paused) {
                // Keeping frameTimeMs current means the paused span is never added to gameTime.
                frameTimeMs = now;
                pieceTransform.set(makeRowTransform(pieceRow));
                if (bombPiece) {
                    wheelCopy.setTransform(makeStepTransform(pieceRow));
                }
                rotorGroup.setOrientation(targetAngle + pieceColumn * stepAngle, 0.0F, 1.0F, 0.0F);
                return;
            }

            // Clamped at 0 because resetGame sets frameTimeMs 1500 ms ahead, which holds game time
            // still for a while after a reset.
            int elapsed = (int) Math.max(0L, now - frameTimeMs);

            gameTime += elapsed;
            frameTimeMs = now;
            // A clear sound replaces a landing sound queued in the same frame.
            if (playClearSound) {
                playClearSound = false;
                playLandSound = false;
                playCue(1);
            } else if (playLandSound) {
                playLandSound = false;
                playCue(2);
            }

            // The timed tick runs only in normal play, with no clear, fill, dropper or demo
            // active. Victory or game over end the game through action 205; an expiring retry
            // banner leads to the level badge, and an expiring badge lets play begin.
            if (gameTime > nextTickTime && clearPhase == 0 && fillTimer == 0 && dropCountdown == -15 && demoState == 0) {
                if (!gameOver && victoryTimer <= 0) {
                    if (retryTimer > 0) {
                        retryTimer = 0;
                        startBonusTimer();
                    } else if (levelUpTimer > 0) {
                        levelUpTimer = 0;
                        fastDrop = false;
                    } else {
                        // Gravity waits 1 ms while fast dropping. The piece falls a row when the
                        // cell below is free; otherwise it lands, its gems written from row upward
                        // and the column grown by 3, and matches are scored. A tick with no piece
                        // rescans for chain reactions. wait 0 lets the next frame go on at once;
                        // scoreMatches returns 6000 after a level end or game over.
                        int wait = fastDrop ? 1 : 1000 - savedDifficulty * 250;
                        int col = pieceColumn;
                        int row = pieceRow;

                        if (fallingPiece != null && isCellFree(col, row - 1)) {
                            pieceRow--;
                        } else {
                            fastDrop = false;
                            if (fallingPiece != null) {
                                if (bombPiece) {
                                    dropPieceNow();
                                } else {
                                    columnHeights[pieceColumn] += 3;
                                    for (int i = 0; i < 3; i++) {
                                        board[col][row + i] = fallingPiece[i];
                                    }
                                    wait = 0;
                                    fallingPiece = null;
                                    int scored;
                                    if ((scored = scoreMatches(scanMatches())) != 0) {
                                        wait = scored;
                                    }
                                }
                            } else {
                                int scored;
                                if ((scored = scoreMatches(scanMatches())) != 0) {
                                    wait = scored;
                                }
                            }
                        }
                        nextTickTime = gameTime + wait;
                    }
                } else {
                    nextState = 205;
                }
            } else if (dropCountdown > -1) {
                // The dropper moves down one step per frame; reaching -1 means it hit the floor,
                // so the bottom row is flagged for removal.
                dropCountdown--;
                if (dropCountdown == -1) {
                    for (int i = 0; i < 10; i++) {
                        if (board[i][0] != 255 && board[i][0] != 256) {
                            board[i][0] |= 0x100;
                        }
                    }
                    markMatchesVisual();
                    rebuildBlockMesh();
                    dropperGroup.setRenderingEnable(false);
                    targetRow = 0;
                    clearPhase++;
                    dropCountdown = -100;
                    playClearSound = true;
                }
            } else if (gameOver) {
                // 720000 / fps / 6000 is 120 / fps, so the ring turns about 120 degrees a second:
                // 4 degrees a frame at 30 fps.
                int step = 720000 / fps / 6000;
                dropAngle += step;
                dropAngle %= 360.0F;
            } else if (fillTimer > 0) {
                // Level-end fill, one step every 700 ms: a block (code 14) drops two rows a step
                // onto the current column, and once that column reaches fillTarget the dropper
                // moves on. When every column is at maxHeight the bottom row is cleared and the
                // target lowered; a board that has emptied ends the fill through resetAfterLoss.
                int wait = 700;

                if (columnHeights[pieceColumn] < fillTarget) {
                    if (fallingPiece != null && isCellFree(pieceColumn, pieceRow)) {
                        pieceRow -= 2;
                        if (pieceRow < columnHeights[pieceColumn]) {
                            pieceRow = columnHeights[pieceColumn] - 1;
                        }
                    } else {
                        columnHeights[pieceColumn]++;
                        board[pieceColumn][pieceRow + 1] = 14;
                        pieceRow = 10;
                        moveColumn(1);
                        rebuildBlockMesh();
                    }
                } else {
                    int full = 0;

                    for (int i = 0; i < 10; i++) {
                        if (columnHeights[i] >= maxHeight) {
                            full++;
                        }
                    }

                    if (full >= 10) {
                        if (maxHeight > 0) {
                            fillTimer = -1;
                            clearPhase++;
                            for (int i = 0; i < 10; i++) {
                                if (board[i][0] != 255 && board[i][0] != 256) {
                                    board[i][0] |= 0x100;
                                }
                            }
                            markMatchesVisual();
                            rebuildBlockMesh();
                            fillTarget--;
                            playClearSound = true;
                        } else {
                            wait = resetAfterLoss();
                        }
                    } else {
                        moveColumn(1);
                    }
                }

                nextTickTime = gameTime + wait;
            } else if (clearPhase != 0) {
                // Bomb clears move two phases a frame. In the demo the start of the animation is
                // replayed while demoRepeats is 3 or less, except at script step 8.
                clearStep++;
                if (!bombPiece) {
                    clearPhase++;
                } else {
                    clearPhase += 2;
                }

                if (demoState != 0 && clearPhase >= 2 && demoRepeats <= 3 && !bombPiece && demoStep != 8) {
                    demoRepeats++;
                    clearPhase = 1;
                }

                if (clearPhase >= 9) {
                    clearStep = 0;
                    spriteNode.setScale(1.0F, 1.0F, 1.0F);
                    spriteNode.setTranslation(0.0F, rotorOffset, 0.0F);
                    spriteNode.setScale(rotorScale / 6.0F, rotorScale, 1.0F);

                    if (!bombPiece) {
                        // Remove every flagged cell and let the column above it fall down.
                        for (int i = 0; i < 10; i++) {
                            // Rows are visited from the top down, so shifting the cells above a
                            // removed one only moves cells already visited.
                            for (int j = columnHeights[i] - 1; j >= 0; j--) {
                                if ((board[i][j] & 0xff00) != 0) {
                                    byte height = columnHeights[i];

                                    for (int k = j; k < height - 1; k++) {
                                        board[i][k] = board[i][k + 1];
                                    }
                                    board[i][height - 1] = 255;
                                    columnHeights[i]--;
                                }
                            }
                        }

                        // A demo held for this clear resumes, and a fill whose row was just
                        // cleared goes on with fillTimer 30.
                        if (demoState == -1) {
                            demoState = 30;
                            rebuildBlockMesh();
                        } else {
                            demoState = 0;
                        }

                        if (fillTimer == -1) {
                            fillTimer = 30;
                            rebuildBlockMesh();
                        } else {
                            fillTimer = 0;
                        }

                        clearPhase = 0;
                        matchMarks = null;
                        setSideTexture(12);
                        // After a dropper clear, the bomb state saved by startRowSpawn comes back.
                        // When the chosen row was above the floor, matches formed by the fall are
                        // scored and clearing goes on; otherwise normal play resumes.
                        if (dropCountdown == -100) {
                            rebuildBlockMesh();
                            bombPiece = savedBombPiece;

                            if (targetRow != 0) {
                                int[] matches;

                                if ((matches = scanMatches())[0] != 0) {
                                    scoreMatches(matches);
                                } else {
                                    targetRow = 0;
                                    dropCountdown = -15;
                                }
                            } else {
                                dropCountdown = -15;
                            }
                        }
                    } else if (bombPiece) {
                        // A bomb removes the lowest cell of its column and sinks a row; while
                        // cells remain, the new bottom cell is flagged and the clear restarts at
                        // phase 2. Once the column is empty the next piece comes in, or the demo
                        // resumes.
                        byte height;

                        if ((height = columnHeights[pieceColumn]) != 0) {
                            for (int i = 0; i < height - 1; i++) {
                                board[pieceColumn][i] = board[pieceColumn][i + 1];
                            }
                            board[pieceColumn][height - 1] = 255;
                            columnHeights[pieceColumn]--;
                        }

                        pieceRow--;
                        if (columnHeights[pieceColumn] > 0) {
                            if (columnHeights[pieceColumn] == 1) {
                                wheelCopy.setRenderingEnable(false);
                            }
                            playClearSound = true;
                            board[pieceColumn][0] |= 0x100;
                            markMatchesVisual();
                            rebuildBlockMesh();
                            clearPhase = 2;
                        } else {
                            if (demoState == -1) {
                                demoState = 30;
                                rebuildBlockMesh();
                            } else {
                                fallingPiece = new byte[3];
                                System.arraycopy(nextPiece, 0, fallingPiece, 0, 3);
                                nextPiece = generatePiece();
                                applyBackTexture(nextPiece);
                                applyFaceTexture(fallingPiece);
                            }
                            pieceRow = 10;
                            bombPiece = false;
                            savedBombPiece = false;
                            clearPhase = 0;
                        }
                    }
                }
            } else if (demoState > 0) {
                // Demo script: pieces fall on a fixed interval; stepTable rows (row, step) trigger
                // a rotation and bonusTable rows (row, step, delta) a column move. A matching
                // dangerTable row pushes gameTime past the next tick so the piece falls on the
                // next frame.
                if (gameTime > nextTickTime) {
                    demoRepeats = 0;
                    advanceFallingPiece();
                    nextTickTime = gameTime + (1000 - savedDifficulty * 250);
                } else if (demoRotateIndex < stepTable.length && pieceRow == stepTable[demoRotateIndex][0]
                        && demoStep == stepTable[demoRotateIndex][1]) {
                    demoRotateIndex++;
                    dropStage = 2;
                    stageOffset = 0;
                } else if (demoStep == bonusTable[demoTurnIndex][1] && pieceRow == bonusTable[demoTurnIndex][0]) {
                    moveColumn(bonusTable[demoTurnIndex][2]);
                    demoTurnIndex++;
                }

                if (demoStep == dangerTable[demoStep][1] && pieceRow <= dangerTable[demoStep][0]) {
                    gameTime = nextTickTime + 5L;
                }
            }

            // During clears and dropper animations the tick stays timeCarry ahead, keeping the
            // wait that was pending when the animation began.
            if (clearPhase != 0 || dropCountdown != -15) {
                nextTickTime = timeCarry + gameTime;
            }

            timeCarry = nextTickTime - gameTime;
            pieceTransform.set(makeRowTransform(pieceRow));
            previewTransform.postRotate(5.0F, 0.0F, 1.0F, 0.0F);
            if (nextIsBomb) {
                wheelGroup.postRotate(5.0F, 0.0F, 1.0F, 0.0F);
            }
            if (bombPiece) {
                wheelCopy.setTransform(makeStepTransform(pieceRow));
            }
            if (clearPhase != 0) {
                spriteNode.setScale(1.0F, 1.0F, 1.0F);
                spriteNode.setTranslation(0.0F, 19.0F, 0.0F);
                spriteNode.setScale(5.8333335F, 35.0F, 1.0F);
            }

            // The sprite cycles through a 4 by 2 grid of 16 by 32 frames, one step per frame.
            spriteNode.setCrop(16 * cropX, 32 * cropY, 16, 32);
            cropX++;
            if (cropX >= 4) {
                cropX %= 4;
                cropY++;
                cropY %= 2;
            }

            // stageOffset rises by 8 at once, so a rotation completes in the frame it starts: the
            // gem order cycles and the face strip is rewritten for offset 0.
            if (dropStage == 2) {
                stageOffset += 8;
                if (stageOffset >= 8) {
                    dropStage = 0;
                    stageOffset = 0;
                    if (fallingPiece != null) {
                        shiftPieceRight();
                    }
                }
                updateFaceStrip(stageOffset);
            } else if (dropStage == 1) {
                stageOffset += 8;
                if (stageOffset >= 8) {
                    dropStage = 0;
                    stageOffset = 0;
                    if (fallingPiece != null) {
                        shiftPieceLeft();
                    }
                }
                updateFaceStripReverse(stageOffset);
            }

            // Wild gems blink between two texture frames.
            if (nextWildIndex != -1) {
                // Each gem is 6 faces × 4 vertices = 24 vertices, so gem i starts at vertex i ×
                // 24; glowFrame alternates uvTable entries 10 and 11.
                int index = nextWildIndex * 24;

                for (int i = 0; i < 6; i++) {
                    previewTexCoords.set(index, 4, uvTable[10 + glowFrame]);
                    index += 4;
                }
            }

            if (fallingWildIndex != -1) {
                int index = fallingWildIndex * 24;

                for (int i = 0; i < 6; i++) {
                    pieceTexCoords.set(index, 4, uvTable[10 + glowFrame]);
                    index += 4;
                }
            }

            // Wild cells on the board blink the same way, through the zero-ended index list from
            // rebuildBlockMesh.
            if (matchIndices != null) {
                for (int i = 0; matchIndices[i] != 0; i++) {
                    frontTexCoords.set(matchIndices[i] - 4, 4, uvTable[10 + glowFrame]);
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Demo counterpart of the gravity tick, run each interval. With no piece it scores chain
     * matches or takes the next script step: step 12 ends the demo with a one-frame end timer,
     * step 9 starts a dropper once and steps back so step 9 comes again, and other steps promote
     * the next piece and read the following one from pieceBank.
     */
    private static void advanceFallingPiece() {
        if (fallingPiece == null) {
            int[] matches;

            if ((matches = scanMatches())[0] != 0) {
                scoreMatches(matches);
                demoComboIndex++;
            } else {
                demoStep++;
                if (demoStep >= 12) {
                    demoStep--;
                    demoState = 0;
                    demoEndTimer = 1;
                } else if (demoStep == 9 && !demoBombUsed) {
                    demoBombUsed = true;
                    demoStep--;
                    startRowSpawn();
                } else {
                    chainCount = 0;
                    lastGain = 0;
                    fallingPiece = nextPiece;
                    try {
                        nextPiece = loadDemoPiece();
                        if (nextPiece[1] == 28 && previewOn) {
                            wheelGroup.setRenderingEnable(true);
                        } else {
                            wheelGroup.setRenderingEnable(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        nextPiece = generatePiece();
                    }
                    applyFaceTexture(fallingPiece);
                    applyBackTexture(nextPiece);
                }
            }
        }

        // Then the piece falls or lands as in stepFrame; rebuildBlockMesh runs only when nothing
        // scored, since scoreMatches rebuilds itself.
        if (fallingPiece != null && isCellFree(pieceColumn, pieceRow - 1)) {
            pieceRow--;
            return;
        }

        boolean scored = false;

        if (fallingPiece != null) {
            if (bombPiece) {
                dropPieceNow();
            } else {
                for (int i = 0; i < 3; i++) {
                    board[pieceColumn][pieceRow + i] = fallingPiece[i];
                }
                columnHeights[pieceColumn] += 3;
                playLandSound = true;
                pieceRow = 10;

                int[] matches;

                if ((matches = scanMatches())[0] != 0) {
                    scored = true;
                    scoreMatches(matches);
                    demoComboIndex++;
                }
            }
        }
        fallingPiece = null;
        if (!scored) {
            rebuildBlockMesh();
        }
    }

    /**
     * [a, b, c] becomes [c, a, b], each gem one place up with the top one wrapping to the bottom;
     * shiftPieceLeft gives [b, c, a].
     */
    private static void shiftPieceRight() {
        byte last = fallingPiece[2];

        for (int i = 2; i > 0; i--) {
            fallingPiece[i] = fallingPiece[i - 1];
        }
        fallingPiece[0] = last;
        applyFaceTexture(fallingPiece);
    }

    private static void shiftPieceLeft() {
        byte first = fallingPiece[0];

        for (int i = 0; i < 2; i++) {
            fallingPiece[i] = fallingPiece[i + 1];
        }
        fallingPiece[2] = first;
        applyFaceTexture(fallingPiece);
    }

    /**
     * Columns are packed from row 0, so a row is free exactly when it is at or above the height.
     * Row -1 is never free, which stops a piece at row 0.
     */
    private static boolean isCellFree(int column, int row) {
        if (row >= columnHeights[column]) {
            return true;
        }
        return false;
    }

    /**
     * Blends targetAngle from prevAngle to dropAngle over 175 ms of game time. If they are more
     * than a step apart the move crossed 0, so one end is lowered by 360: 0 to 324 becomes 0 to
     * -36, and 87 ms in the integer blend gives -3132 / 175 = -17 degrees.
     */
    private static void updateDropperAngle() {
        int frac;
        boolean blending = (frac = clampInt((int) (gameTime - lastMoveTime), 0, 175)) < 175;
        int from = (int) prevAngle;
        int to;

        if (Math.abs((to = (int) dropAngle) - from) > stepAngle) {
            if (from < to) {
                to -= 360;
            } else {
                from -= 360;
            }
        }

        float angle = blending ? (from * (175 - frac) + to * frac) / 175 % 360 : dropAngle;

        // While paused the view offset is added and the result brought back into 0 to 360.
        if (paused && (angle = (angle + angleShift) % 360.0F) < 0.0F) {
            angle = 360.0F + angle;
        }

        targetAngle = angle;
        trackGroup.setOrientation(targetAngle, 0.0F, 1.0F, 0.0F);
        boardTransform.setIdentity();
        boardTransform.postTranslate(-2.0F, -8.0F, 0.0F);
        boardTransform.postRotate(targetAngle, 0.0F, 1.0F, 0.0F);

        // Hide the arena segments that would cover the front of the ring.
        for (int i = 0; i < 10; i++) {
            // Each offset i becomes a column number through wrapAngleIndex; offsets 0, 1, 2 and 9
            // are hidden and the other six shown.
            if (i != 0 && i != 1 && i != 9 && i != 2) {
                blockMeshes[meshIndexTable[wrapAngleIndex(targetAngle + 360.0F - stepAngle * i, 0, 360)]].setRenderingEnable(true);
            } else {
                blockMeshes[meshIndexTable[wrapAngleIndex(targetAngle + 360.0F - stepAngle * i, 0, 360)]].setRenderingEnable(false);
            }
        }
    }

    /**
     * Bounds are inclusive: values at or below low give low.
     */
    private static int clampInt(int value, int low, int high) {
        if (value <= low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    /**
     * Maps an angle to a column number 0 to 9: the angle is pulled into range once, then (10 -
     * angle / stepAngle) % 10 is truncated. 72 gives 8, 0 becomes 360 and gives 0, and 400 becomes
     * 40 and gives 8.
     */
    private static int wrapAngleIndex(float angle, int low, int high) {
        return (int) ((10.0F - (angle <= low ? high - angle : angle > high ? angle - high : angle) / stepAngle) % 10.0F);
    }

    /**
     * Wraps only once, so it holds for -10 to 19.
     */
    private static int wrapColumn(int column) {
        if (column < 0) {
            return column + 10;
        }
        if (column >= 10) {
            return column - 10;
        }
        return column;
    }

    /**
     * Wraps a row into the column's height once: with height 5, -1 becomes 4 and 6 becomes 1.
     */
    private static int wrapRowIndex(int column, int row) {
        byte height = columnHeights[column];

        if (row < 0) {
            return row + height;
        }
        if (row >= height) {
            return row - height;
        }
        return row;
    }

    // 255 is an empty cell, 9 a blocker that never matches and 10 a wild gem that matches anything.
    private static boolean sameGemColor(int a, int b) {
        // A wild matches any colour, including another wild, and the test gives the same answer
        // with its arguments swapped.
        if (a != 255 && b != 255 && a != 9 && b != 9) {
            if (a != 10 && b != 10 && a != b) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Draws one game frame in order: white fill, 2D scenery, the 3D world and dynamic meshes, then
     * the 2D overlays, and finally updates the ring angle for the next frame. On an exception the
     * 3D target is still released, since a Graphics3D left bound makes the next bindTarget fail.
     */
    private static void drawFrameContents() {
        try {
            updateFps();
            drawTarget.setColor(16777215);
            drawTarget.fillRect(0, 0, 240, 300);
            updateBackgroundScroll();
            if (!paused) {
                frameCounter++;
                frameCounter %= 4096;
                // glowFrame flips every third frame to drive the wild-gem blink.
                if (frameCounter % 3 == 0) {
                    glowFrame++;
                    glowFrame %= 2;
                }
                // waveTime alternates 1 and 0, so the meshes pulse between 1.2 and 1.0 in height.
                waveTime += 1.0F;
                waveTime %= 2.0F;
                setTiltAngle(waveTime / 5.0F);
            }

            renderer3D.bindTarget(drawTarget);
            renderer3D.render(arenaWorld);
            if (frontBuffer != null) {
                renderer3D.render(frontBuffer, frontIndices, blockAppearance, boardTransform);
            }

            // During the fill the block is drawn in place of the piece. pieceTransform is moved in
            // place here, and stepFrame sets it again each frame.
            if (fillTimer > 0) {
                if (cubeBuffer2 != null && pieceRow != 10) {
                    pieceTransform.postTranslate(0.0F, 0.0F, 5.0F);
                    renderer3D.render(cubeBuffer2, cubeIndices2, blockAppearance, pieceTransform);
                }
            } else if (pieceBuffer != null && fallingPiece != null && levelUpTimer == 0 && retryTimer == 0 && fillTimer == 0
                    && victoryTimer == 0 && !bombPiece && !savedBombPiece) {
                renderer3D.render(pieceBuffer, pieceIndices, blockAppearance, pieceTransform);
            }

            if (previewBuffer != null && previewOn && levelUpTimer == 0 && retryTimer == 0 && fillTimer == 0 && victoryTimer == 0 && !nextIsBomb) {
                renderer3D.render(previewBuffer, previewIndices, blockAppearance, previewTransform);
            }

            if (dropCountdown > -1) {
                moveDropper(dropCountdown - 1);
            }

            if (dropCountdown == -100) {
                spinRotor(targetRow);
            }

            // Marks are drawn up to the zero row; in the demo their texture alternates with each
            // replay. The spin sign follows whether the mark count is even, and depth grows 4
            // units per phase past 2: clearStep 3, phase 5 and four marks give 120 degrees and
            // depth 12.
            if (matchMarks != null) {
                int i;

                for (i = 0; matchMarks[i][0] != 0; i++) {
                    if (demoState != 0) {
                        int index = 0;

                        for (int j = 0; j < 6; j++) {
                            cubeTexA.set(index, 4, uvTable[demoRepeats % 2 != 0 ? faceSets[demoComboIndex][i] : 13]);
                            index += 4;
                        }
                    }
                    renderer3D.render(cubeBuffer, cubeIndices, blockAppearance, makeSlotTransform(matchMarks[i][0] - 1, matchMarks[i][1] - 1, clearSpin, clearDepth));
                }

                if (clearPhase > 2) {
                    clearSpin = 40 * clearStep * (i % 2 == 0 ? 1 : -1);
                    clearDepth = 4 * (clearPhase - 2);
                }

                if (clearPhase == 2) {
                    setSideTexture(13);
                }
            }

            renderer3D.releaseTarget();
            // Live popups rise until y drops below 20, 44 frames from 150.
            for (int i = 0; i < 10; i++) {
                if (scorePopups[i][1] >= 20) {
                    drawSignedNumber("+", scorePopups[i][0], 120, scorePopups[i][1]);
                    if (!paused) {
                        scorePopups[i][1] -= 3;
                    }
                }
            }

            if (popupTimer > 0) {
                if (!paused) {
                    popupTimer--;
                }
                drawSignedNumber("", popupChain, 120, 142);
            }

            // The shown score catches up by 10 every other frame; points are multiples of 10, so
            // pendingScore reaches 0 exactly.
            if (!paused && frameCounter % 2 == 0 && pendingScore > 0) {
                scoreDisplay += 10;
                pendingScore -= 10;
            }

            drawScoreDigits(scoreDisplay, 3, 3);

            int remaining;
            // Clears left in the level show at the top right, moved 7 pixels right for a single
            // digit.
            if ((remaining = levelTargets[gemColors - 3] - rowsCleared) > 0 && levelUpTimer == 0 && retryTimer == 0 && fillTimer == 0
                    && victoryTimer == 0 && demoState == 0 && demoEndTimer == 0) {
                drawScoreDigits(remaining, 207 + (remaining < 10 ? 7 : 0), 3);
            }

            // Pause overlay: image 17 centred 5 pixels above the middle, and two 13-pixel pieces
            // of image 19, its columns 0 to 12 at x 60 and 12 to 24 at x 166.
            if (paused) {
                setDrawRgb(0, 0, 0);
                int x = 120 - (images[17].getWidth() >> 1);
                int y = 150 - (images[17].getHeight() >> 1) - 5;

                drawImageSlot(17, x, y, 0);

                setClipRect(60, y, 13, 22);
                drawImageSlot(19, 60, y, 0);
                setClipRect(166, y, 13, 22);
                drawImageSlot(19, 154, y, 0);
                setClipRect(0, 0, 240, 300);
            }

            if (bombCount > 0 && levelUpTimer == 0 && retryTimer == 0 && fillTimer == 0 && victoryTimer == 0) {
                drawImageSlot(16, 5, 28, 0);
                drawCounter(bombCount, 35, 43);
                setClipRect(0, 0, 240, 300);
            }

            if (gameOverTimer > 0) {
                drawBannerText(52, 135, messageLeft);
                drawBannerText(130, 135, messageRight);
            }

            if (victoryTimer > 0) {
                drawBannerText(65, 135, promptLeft);
                drawBannerText(125, 135, promptRight);
            }

            if (retryTimer > 0) {
                drawBanners();
                for (int i = 0; i < 10; i++) {
                    scorePopups[i][1] = 0;
                }
                popupTimer = 0;
            }

            if (levelUpTimer > 0) {
                drawCounterBadge(levelNumber);
                for (int i = 0; i < 10; i++) {
                    scorePopups[i][1] = 0;
                }
                popupTimer = 0;
            }

            // Footer: the top half of image 9 at the bottom-left and its bottom half, shifted up
            // by half its height, at the bottom-right, over a black strip.
            setDrawRgb(0, 0, 0);
            fillRectangle(0, footerY - 2, 240, footerHalfH + 3);
            setClipRect(3, footerY, footerWidth, footerHalfH);
            drawImageSlot(9, 3, footerY, 0);
            setClipRect(footerX, footerY, footerWidth, footerHalfH);
            drawImageSlot(9, footerX, footerY - footerHalfH, 0);
            setClipRect(0, 0, 240, 300);
            // The demo label blinks every six frames and stays on while paused.
            if (frameCounter % 6 == 0) {
                blinkOn = !blinkOn;
            }

            if (demoState != 0 && blinkOn || demoState != 0 && paused) {
                drawImageSlot(18, 93, 3, 0);
            }

            // While the demo end timer runs it holds the next tick 500 ms away; at 0 the menu
            // flags from before the demo come back and the main menu opens.
            if (demoEndTimer > 0) {
                if (!paused) {
                    demoEndTimer--;
                    nextTickTime = gameTime + 500L;
                }

                if (demoEndTimer == 0) {
                    gameInProgress = prevGameInProgress;
                    hasSave = prevHasSave;
                    nextState = 120;
                    demoState = 30;
                }
            }

            updateDropperAngle();
            return;
        } catch (Exception e) {
            renderer3D.releaseTarget();
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reads the held-action bits once per game frame. Action 20 toggles pause, clearing its bit so
     * one press toggles once, and action 21 leaves for the main menu; both end a lost game through
     * 205. Leaving a real game stores a snapshot first.
     */
    private static void handleInputFlags() {
        if ((inputFlags & 0x100000) != 0) {
            if (gameOver) {
                nextState = 205;
            } else {
                paused = !paused;
                inputFlags &= ~0x100000;
            }
            angleShift = 0;
        }

        if ((inputFlags & 0x200000) != 0) {
            paused = false;
            if (gameOver) {
                nextState = 205;
            } else {
                nextState = 120;
                gameInProgress = prevGameInProgress;
                hasSave = prevHasSave;
                if (demoState == 0) {
                    storeSnapshot();
                }
            }
        }

        if (paused) {
            // While paused, left and right turn the view 5 degrees a frame and nothing else is
            // read.
            if ((inputFlags & 4) != 0) {
                angleShift += 5;
            }
            if ((inputFlags & 0x20) != 0) {
                angleShift -= 5;
            }
            return;
        }

        if (demoState != 0) {
            return;
        }

        // Fire skips the level-end fill, picks a row during a dropper descent, or otherwise drops
        // the piece fast from this frame on.
        if ((inputFlags & 0x100) != 0) {
            inputFlags = 0;
            if (fillTimer != 0) {
                fillTimer = 0;
                resetAfterLoss();
                nextTickTime = gameTime + 3000L;
                return;
            }

            if (dropCountdown > -1) {
                // The dropper moves half a row per count, so count / 2 is the row it has reached:
                // count 9 picks row 4, which is cleared only when some column is at least 5 high;
                // otherwise fire does nothing.
                targetRow = dropCountdown / 2;
                if (maxHeight - 1 >= targetRow) {
                    for (int i = 0; i < 10; i++) {
                        if (board[i][targetRow] != 255 && board[i][targetRow] != 256) {
                            board[i][targetRow] |= 0x100;
                        }
                    }
                    markMatchesVisual();
                    rebuildBlockMesh();
                    dropperGroup.setRenderingEnable(false);
                    clearPhase++;
                    dropCountdown = -100;
                    playCue(1);
                }
                return;
            }

            if (dropCountdown != -15) {
                return;
            }

            fastDrop = true;
            nextTickTime = gameTime;
        }

        if (dropCountdown == -15 && clearPhase == 0 && fallingPiece != null) {
            // A move waits 500 ms after a press or 150 ms while the key repeats; a rotation 500 or
            // 250 ms.
            int sinceMove = (int) (gameTime - lastMoveTime);
            int sinceShift = (int) (gameTime - lastShiftTime);
            boolean moveReady = fastRepeat && sinceMove >= 150 || !fastRepeat && sinceMove >= 500;
            boolean shiftReady = fastRepeat && sinceShift >= 250 || !fastRepeat && sinceShift >= 500;

            if ((inputFlags & 0x20) != 0 && moveReady && fallingPiece != null) {
                int newColumn;
                // Right moves to the next column and turns the ring back 36 degrees, left does the
                // reverse; either only when the new column is low enough at the piece's row.
                if ((newColumn = wrapColumn(pieceColumn + 1)) != pieceColumn && isCellFree(newColumn, pieceRow)) {
                    prevAngle = dropAngle;
                    dropAngle -= stepAngle;
                    if (dropAngle < 0.0F) {
                        dropAngle = 360.0F + dropAngle;
                    }
                    lastMoveTime = gameTime;
                    pieceColumn = newColumn;
                }
            }

            if ((inputFlags & 4) != 0 && moveReady && fallingPiece != null) {
                int newColumn;
                if ((newColumn = wrapColumn(pieceColumn - 1)) != pieceColumn && isCellFree(newColumn, pieceRow)) {
                    prevAngle = dropAngle;
                    dropAngle += stepAngle;
                    dropAngle %= 360.0F;
                    lastMoveTime = gameTime;
                    pieceColumn = newColumn;
                }
            }

            // Up starts a downward gem cycle and down an upward one; bombs cannot rotate.
            if (shiftReady && (inputFlags & 2) != 0 && dropStage == 0 && !bombPiece) {
                dropStage = 1;
                stageOffset = 0;
                lastShiftTime = gameTime;
            }

            if (shiftReady && (inputFlags & 0x40) != 0 && dropStage == 0 && !bombPiece) {
                dropStage = 2;
                stageOffset = 0;
                lastShiftTime = gameTime;
            }

            // Action 3 starts a dropper when the board has cells and uses remain. Using the last
            // one sets the count straight to -1, which blocks further use until a level-up sets it
            // to 1.
            if ((inputFlags & 8) != 0 && !gameOver && maxHeight != 0 && bombCount > -1 && !bombPiece) {
                if (fillTimer != 0 || retryTimer != 0 || levelUpTimer != 0 || clearPhase != 0) {
                    return;
                }
                startRowSpawn();
                if (bombCount == 0) {
                    bombCount = -1;
                }
            }
            return;
        }
        // With no piece under control, input gathered during an animation is dropped.
        inputFlags = 0;
    }

    /**
     * Lands a bomb: code 15 is written at its row, the column grows by one, and the column's
     * bottom cell is flagged so the clear removes it. On an empty column the wheel copy is hidden;
     * otherwise the bomb sinks a row. A running demo waits until the clear ends.
     */
    private static void dropPieceNow() {
        int col = pieceColumn;
        int row = pieceRow;

        if (columnHeights[col] == 0) {
            wheelCopy.setRenderingEnable(false);
        } else {
            pieceRow--;
        }

        board[col][row] = 15;
        columnHeights[col]++;
        demoState = demoState > 0 ? -1 : 0;
        playCue(1);
        board[pieceColumn][0] |= 0x100;
        markMatchesVisual();
        rebuildBlockMesh();
        clearPhase++;
    }

    /**
     * Starts the dropper 24 steps up, remembering a bomb piece so it comes back after the clear.
     */
    private static void startRowSpawn() {
        demoState = demoState > 0 ? -1 : 0;
        dropCountdown = 24;
        savedBombPiece = bombPiece;
        bombPiece = false;
        bombCount--;
    }

    /**
     * Maps the ring angle onto a 480-pixel scenery strip that repeats twice per turn. At angle 0,
     * (int) 90 × 960 / 360 = 240, so sceneryX is -240. Each frame's shift is brought into ±100 by
     * adding or removing 480, so crossing the strip's seam moves the clouds a little rather than a
     * whole strip.
     */
    private static void updateBackgroundScroll() {
        prevSceneryX = sceneryX;

        int angle = (int) ((targetAngle + 90.0F + 360.0F) % 360.0F) * 960 / 360;
        int x;

        sceneryX = x = angle / 480 * 480 - angle;
        sceneryShift = 0;
        if (sceneryX != prevSceneryX) {
            sceneryShift = sceneryX - prevSceneryX;
            if (sceneryShift < -100) {
                sceneryShift += 480;
            }
            if (sceneryShift > 100) {
                sceneryShift -= 480;
            }
        }

        // Clouds also drift 1 pixel every other unpaused frame and get a new height each time they
        // wrap.
        if (!paused) {
            bgStep = frameCounter % 2 == 0 ? 1 : 0;
        } else {
            bgStep = 0;
        }

        cloudX += sceneryShift + bgStep;
        cloud2X += sceneryShift + bgStep;

        if (cloudX > 240) {
            cloudX = -images[7].getWidth();
            cloudY = pickCloudY(0);
        } else if (cloudX + images[7].getWidth() < 0) {
            cloudX = 240;
            cloudY = pickCloudY(0);
        }

        if (cloud2X > 240) {
            cloud2X = -images[8].getWidth();
            cloud2Y = pickCloudY(1);
        } else if (cloud2X + images[8].getWidth() < 0) {
            cloud2X = 240;
            cloud2Y = pickCloudY(1);
        }

        setDrawRgb(123, 100, 52);
        fillRectangle(0, 0, 240, 100);
        drawImageSlot(7, cloudX, cloudY, 0);
        drawImageSlot(8, cloud2X, cloud2Y, 0);

        // Two strip copies 480 apart cover the 240-pixel screen from any start between -480 and 0.
        while (x < 240) {
            drawImageSlot(4, x, 100, 0);
            drawImageSlot(6, x, 221, 0);

            for (int i = 0; i < 12; i++) {
                if (i < 9) {
                    drawImageSlot(5, x + 104 + i * 42, 221, 0);
                }
                drawImageSlot(5, x + i * 42, 261, 0);
            }

            x += 480;
            setClipRect(0, 0, 240, 300);
        }

        setClipRect(0, 0, 240, 300);
    }

    /**
     * Reads the save in the order writeSaveRecord writes it. A missing record leaves the fields
     * unchanged.
     */
    private static void loadSaveRecord() {
        DataInputStream input = openRecord("XX_SAVE");

        try {
            savedDifficulty = input.read();
            totalScore = input.readInt();
            scoreDisplay = totalScore;
            levelNumber = input.readInt();
            gemColors = input.readInt();
            stage = input.readInt();
            wildEnabled = input.readBoolean();
            blockersEnabled = input.readBoolean();
            bombCount = input.readInt();
            previewOn = input.readBoolean();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Save layout: difficulty byte, score, level, colour count, stage, wild and blocker flags,
     * bomb count and preview flag. It is written at each level-up and removed on game over or a
     * new game.
     */
    private static void writeSaveRecord() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            output.write(savedDifficulty);
            output.writeInt(totalScore);
            output.writeInt(levelNumber);
            output.writeInt(gemColors);
            output.writeInt(stage);
            output.writeBoolean(wildEnabled);
            output.writeBoolean(blockersEnabled);
            output.writeInt(bombCount);
            output.writeBoolean(previewOn);
            saveRecord("XX_SAVE", bytes);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Non-negative value below bound; a bound of 0 is replaced by 3 so the modulo never divides by
     * zero.
     */
    private static int randomBelow(int bound) {
        int limit = bound == 0 ? 3 : bound;

        return (random.nextInt() & 0x7fffffff) % limit;
    }

    private static void loadImageSlots() {
        System.gc();
        try {
            loadImageSlot(4);
            loadImageSlot(5);
            loadImageSlot(6);
            loadImageSlot(7);
            loadImageSlot(8);
            loadImageSlot(9);
            loadImageSlot(12);
            loadImageSlot(13);
            loadImageSlot(14);
            loadImageSlot(15);
            loadImageSlot(16);
            loadImageSlot(17);
            loadImageSlot(18);
            loadImageSlot(19);
            loadImageSlot(10);
            loadImageSlot(11);
            footerHalfH = images[9].getHeight() / 2;
            footerWidth = images[9].getWidth();
            footerY = 300 - footerHalfH - 1;
            footerX = 240 - footerWidth;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void loadScene() {
        if (assetsLoaded) {
            return;
        }
        try {
            bindSceneNodes();
            buildFrontVertices();
            buildSideVertices();
            assetsLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    // Picks a y position for a background cloud that does not overlap the other one.
    private static int pickCloudY(int cloud) {
        int height = images[7].getHeight();
        int height1 = images[8].getHeight();

        if (cloud == 0) {
            if (cloudY != -1) {
                int base = 0;
                int span;

                if (cloud2Y > height) {
                    span = cloud2Y - height;
                } else {
                    base = cloud2Y + height1;
                    span = 100 - base - height;
                }
                return randomBelow(span) + base;
            }
            return randomBelow(100 - height);
        }

        int base = 0;
        int span;

        if (cloudY > height1) {
            span = cloudY - height1;
        } else {
            base = cloudY + height;
            span = 100 - base - height1;
        }
        return randomBelow(span) + base;
    }

    private static void resetGame() {
        try {
            if (camera != null) {
                camera.setPerspective(45.0F, 0.8F, 1.0F, 500.0F);
            }
            clearStep = 0;
            totalScore = 0;
            gameTime = 0L;
            nextTickTime = 1500L;
            frameTimeMs = System.currentTimeMillis() + nextTickTime;
            prevSceneryX = 0;
            sceneryX = 0;
            sceneryShift = 0;
            cloudX = 0;
            cloud2X = 0;
            cloudY = -1;
            cloud2Y = -1;
            cellSideFlags = new boolean[120][4];
            cellGems = new byte[120];
            cellLevels = new byte[120];
            cellColumns = new byte[120];
            cellCount = 0;
            fallingWildIndex = -1;
            nextWildIndex = -1;
            levelNumber = 1;

            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 12; j++) {
                    board[i][j] = 255;
                }
                columnHeights[i] = 0;
            }

            timeCarry = 0L;
            victoryTimer = 0;
            gameOverTimer = 0;
            levelUpTimer = 0;
            retryTimer = 0;
            rotorScale = 4.0F;
            rotorOffset = 2.0F;
            demoEndTimer = 0;
            matchMarks = null;
            demoStep = 0;
            clearSpin = 0;
            clearDepth = 0.0F;
            demoRotateIndex = 0;
            demoTurnIndex = 0;
            demoBombUsed = false;
            demoComboIndex = -1;
            resetSession();

            if (rotorGroup != null) {
                rotorGroup.setRenderingEnable(false);
            }
            if (dropperGroup != null) {
                dropperGroup.setRenderingEnable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
    }

    private static void resetSession() {
        fastRepeat = false;
        pieceFresh = false;
        gameOver = false;
        wrapRunFound = false;
        playClearSound = false;
        playLandSound = false;
        dropAngle = 0.0F;
        fpsCounter = 0;
        lastMoveTime = 0L;
        targetAngle = dropAngle;
        prevAngle = 0.0F;
        fastDrop = false;
        pieceColumn = 0;
        pieceRow = 10;
        runLen = 0;
        dropCountdown = -15;
        pieceCount = 0;
        wildEnabled = true;
        blockersEnabled = false;
        frontBuffer = null;
        frontIndices = null;
        lastShiftTime = 0L;
        dropStage = 0;
        stageOffset = 0;
        rowsCleared = 0;
        bombCount = levelNumber;
        fillTimer = 0;
        fillTarget = 0;
        maxHeight = 0;
        chainCount = 0;
        lastGain = 0;
        pendingScore = 0;

        for (int i = 0; i < 10; i++) {
            scorePopups[i][0] = 0;
            scorePopups[i][1] = 0;
        }

        popupTimer = 0;
        popupChain = 0;
        clearPhase = 0;
        scoreDisplay = 0;

        if (demoState == 0) {
            openingFlag = 1;
            fallingPiece = generatePiece();
            nextPiece = generatePiece();
            openingFlag = 0;
        } else {
            fallingPiece = emptyPiece;
            nextPiece = loadDemoPiece();
            if (rotorGroup != null) {
                rotorGroup.setRenderingEnable(false);
            }
            if (dropperGroup != null) {
                dropperGroup.setRenderingEnable(false);
            }
        }

        applyFaceTexture(fallingPiece);
        applyBackTexture(nextPiece);
        demoRepeats = 0;
        targetRow = 0;

        if (spriteNode != null) {
            spriteNode.setScale(1.0F, 1.0F, 1.0F);
            spriteNode.setTranslation(0.0F, 2.0F, 0.0F);
            spriteNode.setScale(0.6666667F, 4.0F, 1.0F);
        }
    }

    // Creates a random three-gem piece; rerolls when all three gems are equal.
    private static byte[] generatePiece() {
        pieceFresh = true;
        fastDrop = false;
        fastRepeat = false;
        inputFlags = 0;
        byte[] piece = new byte[3];

        try {
            boolean hasWild = false;
            int colors = gemColors;
            int repeats;

            do {
                repeats = 0;
                if (randomBelow(20) == 19 && pieceCount > 5) {
                    piece[0] = 28;
                    piece[1] = 28;
                    piece[2] = 10;
                    pieceCount = -1;
                    if (wheelGroup != null && previewOn) {
                        wheelGroup.setRenderingEnable(true);
                    }
                } else {
                    if (wheelGroup != null) {
                        wheelGroup.setRenderingEnable(false);
                    }
                    for (int i = 0; i < 3; i++) {
                        piece[i] = (byte) randomBelow(colors);
                        if (!hasWild && openingFlag == 0) {
                            if (blockersEnabled) {
                                piece[i] = (byte) (randomBelow(10) == 9 ? 9 : randomBelow(colors));
                            } else if (wildEnabled) {
                                piece[i] = (byte) (randomBelow(15) == 14 ? 10 : randomBelow(colors));
                            }
                        }
                        if (piece[i] == 10) {
                            hasWild = true;
                        }
                        if (i > 0 && piece[i - 1] == piece[i]) {
                            repeats++;
                        }
                    }
                }
            } while (repeats > 1);
            pieceCount++;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return piece;
    }

    private static byte[] loadDemoPiece() {
        byte[] piece = new byte[3];

        for (int i = 0; i < 3; i++) {
            piece[i] = pieceBank[demoStep][i];
        }
        return piece;
    }

    // Flags matched cells (horizontal 0x100, vertical 0x200, diagonals 0x400/0x800) and counts runs by length.
    private static int[] scanMatches() {
        int[] matches;

        (matches = new int[1 + Math.max(10, 12)])[0] = 0;
        for (int row = 0; row < 12; row++) {
            for (int column = 0; column < 10; column++) {
                board[column][row] &= 0xff;
            }
        }

        for (int row = 0; row < 12; row++) {
            int column = 0;
            int wraps = 0;
            boolean open = true;

            wrapRunFound = false;
            runLen = 0;
            while (open && column < 10) {
                int gem;
                if ((gem = board[column][row] & 0xff) == 255) {
                    column++;
                    continue;
                }

                int length = 0;
                int next;

                do {
                    length++;
                    if (++column == 10) {
                        column = 0;
                        wraps++;
                        open = false;
                    }
                    next = board[wrapColumn(column)][row] & 0xff;
                    if (gem == 10) {
                        gem = next;
                    }
                } while (sameGemColor(gem, next));

                if (board[9][row] == 10 && board[0][row] == board[1][row] && board[8][row] != board[0][row]) {
                    if (board[2][row] == board[1][row]) {
                        board[9][row] |= 0x100;
                        length++;
                    } else {
                        board[9][row] |= 0x100;
                        board[0][row] |= 0x100;
                        board[1][row] |= 0x100;
                        length = 3;
                    }
                }

                if (length >= 3) {
                    matches[0]++;
                    matches[1 + length - 3]++;
                    for (int k = 0; k < length; k++) {
                        board[wrapColumn(column - k - 1)][row] |= 0x100;
                    }
                    if (open && (board[0][row] & 0xff00) != 0 && !wrapRunFound) {
                        wrapRunFound = true;
                        runLen = 1 + length - 3;
                    }
                    // A run crossing column 0 is seen twice; drop the second count.
                    if ((board[wrapColumn(column - 1)][row] & 0xff) != 10 && !open && wrapRunFound) {
                        matches[0]--;
                        matches[runLen]--;
                    }
                    while ((board[wrapColumn(column - 1)][row] & 0xff) == 10 && board[wrapColumn(column)][row] != 255
                            && board[wrapColumn(column)][row] != 9) {
                        column = wrapColumn(column - 1);
                        open = true;
                    }
                    if (wraps > 1) {
                        open = false;
                    }
                    continue;
                }
                if ((board[wrapColumn(column - 1)][row] & 0xff) == 10 && board[wrapColumn(column)][row] != 255
                        && board[wrapColumn(column)][row] != 9) {
                    column = wrapColumn(column - 1);
                }
            }
        }

        for (int column = 0; column < 10; column++) {
            int row = 0;
            byte height = columnHeights[column];

            while (row < height) {
                int gem;
                if ((gem = board[column][row] & 0xff) == 255) {
                    row++;
                    continue;
                }

                int length = 0;
                int next;

                do {
                    length++;
                    if (++row == height) {
                        break;
                    }
                    next = board[column][row] & 0xff;
                    if (gem == 10) {
                        gem = next;
                    }
                } while (sameGemColor(gem, next) && length < height);

                if (length >= 3) {
                    matches[0]++;
                    matches[1 + length - 3]++;
                    for (int k = 0; k < length; k++) {
                        board[column][row - k - 1] |= 0x200;
                    }
                    for (; (board[column][row - 1] & 0xff) == 10 && row > 0; row--) {
                        try {
                            if ((board[column][row] & 0xff) == 9) {
                                break;
                            }
                        } catch (Exception e) {
                            break;
                        }
                    }
                    continue;
                }
                if ((board[column][row - 1] & 0xff) == 10) {
                    try {
                        if (board[wrapColumn(column)][row] == 255 || (board[wrapColumn(column)][row] & 0xff) == 9) {
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                    row--;
                    if (row + 1 == height) {
                        break;
                    }
                }
            }
        }

        for (int start = 0; start < 10; start++) {
            int column = start;
            int row = 0;

            while (row < 12) {
                int gem;
                if ((gem = board[column][row] & 0xff) == 255) {
                    if (++column >= 10) {
                        column = 0;
                    }
                    row++;
                    continue;
                }

                int length = 0;
                int next;

                do {
                    length++;
                    if (++column >= 10) {
                        column = 0;
                    }
                    if (++row == 12) {
                        break;
                    }
                    next = board[column][row] & 0xff;
                    if (gem == 10) {
                        gem = next;
                    }
                } while (sameGemColor(gem, next) && length < 12);

                if (length >= 3) {
                    matches[0]++;
                    matches[1 + length - 3]++;
                    for (int k = 0; k < length; k++) {
                        int col = wrapColumn(column - k - 1);
                        board[col][wrapRowIndex(col, row - k - 1)] |= 0x400;
                    }
                    for (; (board[wrapColumn(column - 1)][row - 1] & 0xff) == 10 && row > 0 && (board[wrapColumn(column)][row] & 0xff) != 9
                            && (board[wrapColumn(column)][row] & 0xff) != 255; row--, column = wrapColumn(column - 1)) {
                    }
                    continue;
                }
                if ((board[wrapColumn(column - 1)][row - 1] & 0xff) == 10) {
                    try {
                        if (board[wrapColumn(column)][row] == 255 || (board[wrapColumn(column)][row] & 0xff) == 9) {
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                    row--;
                    column = wrapColumn(column - 1);
                }
            }
        }

        for (int start = 0; start < 10; start++) {
            int column = start;
            int row = 0;

            while (row < 12) {
                int gem;
                if ((gem = board[column][row] & 0xff) == 255) {
                    if (--column < 0) {
                        column = 9;
                    }
                    row++;
                    continue;
                }

                int length = 0;
                int next;

                do {
                    length++;
                    if (--column < 0) {
                        column = 9;
                    }
                    if (++row == 12) {
                        break;
                    }
                    next = board[column][row] & 0xff;
                    if (gem == 10) {
                        gem = next;
                    }
                } while (sameGemColor(gem, next) && length < 12);

                if (length >= 3) {
                    matches[0]++;
                    matches[1 + length - 3]++;
                    for (int k = 0; k < length; k++) {
                        int col = wrapColumn(column + (k + 1));
                        board[col][wrapRowIndex(col, row - (k + 1))] |= 0x800;
                    }
                    for (; (board[wrapColumn(column + 1)][row - 1] & 0xff) == 10 && row > 0 && (board[wrapColumn(column)][row] & 0xff) != 9
                            && (board[wrapColumn(column)][row] & 0xff) != 255; row--, column = wrapColumn(column + 1)) {
                    }
                    continue;
                }
                if ((board[wrapColumn(column + 1)][row - 1] & 0xff) == 10) {
                    try {
                        if (board[wrapColumn(column)][row] == 255 || (board[wrapColumn(column)][row] & 0xff) == 9) {
                            break;
                        }
                    } catch (Exception e) {
                        break;
                    }
                    row--;
                    column = wrapColumn(column + 1);
                }
            }
        }

        return matches;
    }

    private static int scoreMatches(int[] matches) {
        int wait = 0;
        rebuildBlockMesh();
        if (matches[0] != 0) {
            int points = 0;
            if (chainCount == 0) {
                rowsCleared++;
                rotorScale = 4.0F + 31.0F * rowsCleared / levelTargets[gemColors - 3];
                rotorOffset = 2.0F + 17.0F * rowsCleared / levelTargets[gemColors - 3];
            }

            for (int i = 1; i < matches.length; i++) {
                if (matches[i] != 0) {
                    for (int k = 0; k < matches[i]; k++) {
                        points += (i + 2) * 10;
                    }
                }
            }

            lastGain = points * (chainCount + 1);
            pendingScore += lastGain;
            totalScore += lastGain;

            for (int i = 0; i < 10; i++) {
                if (scorePopups[i][1] < 20) {
                    scorePopups[i][0] = lastGain;
                    scorePopups[i][1] = 150;
                    break;
                }
            }

            chainCount++;
            if (chainCount > 1) {
                popupTimer = 20;
                popupChain = chainCount;
            }
            if (demoState == 0) {
                playCue(1);
            } else {
                playClearSound = true;
            }

            clearPhase++;
            demoState = demoState > 0 ? -1 : 0;
            timeCarry = 0L;
            markMatchesVisual();
            return wait;
        }
        if (columnHeights[pieceColumn] > 9) {
            deleteRecord("XX_SAVE");
            playCue(3);
            gameOver = true;
            stage = 0;
            gameOverTimer = 60;
            wait = 6000;
            dropCountdown = -15;
            camera.setPerspective(45.0F, 0.8F, 40.0F, 500.0F);
            for (int i = 0; i < 6; i++) {
                blockMeshes[i].setRenderingEnable(true);
            }
        } else {
            if (rowsCleared >= levelTargets[gemColors - 3]) {
                rowsCleared = 0;
                levelNumber++;
                rotorScale = 4.0F;
                rotorOffset = 2.0F;
                spriteNode.setScale(1.0F, 1.0F, 1.0F);
                spriteNode.setTranslation(0.0F, rotorOffset, 0.0F);
                spriteNode.setScale(rotorScale / 6.0F, rotorScale, 1.0F);

                if (bombCount < 0) {
                    bombCount = 1;
                } else {
                    bombCount++;
                }
                pieceCount = -1;
                stage++;

                if (stage > 2) {
                    stage = 0;
                    gemColors++;
                }

                switch (stage) {
                    case 0:
                        wildEnabled = true;
                        blockersEnabled = false;
                        break;

                    case 1:
                        wildEnabled = false;
                        blockersEnabled = false;
                        break;

                    case 2:
                        wildEnabled = false;
                        blockersEnabled = true;
                        break;

                    default:
                        break;
                }

                if (levelNumber == 22) {
                    victoryTimer = 60;
                    levelUpTimer = 0;
                    retryTimer = 0;
                    gameOverTimer = 0;
                } else {
                    fillTimer = 30;
                    fillTarget = maxHeight;
                }

                wait = 6000;
                if (gemColors > 9) {
                    gemColors--;
                }
                fallingPiece = generatePiece();
                writeSaveRecord();
            } else {
                fallingPiece = new byte[3];
                System.arraycopy(nextPiece, 0, fallingPiece, 0, 3);
            }
            if (pieceFresh && maxHeight != 0 && chainCount == 0) {
                playLandSound = true;
            }
            chainCount = 0;
            pieceRow = 10;
            nextPiece = generatePiece();
            applyFaceTexture(fallingPiece);
            applyBackTexture(nextPiece);
        }

        return wait;
    }

    private static void markMatchesVisual() {
        clearSpin = 0;
        clearDepth = 0.0F;

        int count = 0;

        // One row for each of the board's 10 x 12 cells, and a zero row that ends the list.
        matchMarks = new byte[121][2];

        for (int i = 0; i < 10; i++) {
            byte height;

            if ((height = columnHeights[i]) != 0) {
                for (int j = 0; j < height; j++) {
                    if ((board[i][j] & 0xff00) != 0) {
                        matchMarks[count][0] = (byte) (wrapColumn(10 - pieceColumn + i) + 1);
                        matchMarks[count][1] = (byte) (j + 1);
                        count++;
                    }
                }
            }
        }

        if (count == 0) {
            matchMarks = null;
        }
    }

    private static void storeSnapshot() {
        try {
            snapDifficulty = savedDifficulty;
            snapPreviewOn = previewOn;
            snapClearStep = clearStep;
            snapScore = totalScore;
            snapGameTime = gameTime;
            snapNextTickTime = nextTickTime;
            snapFrameTime = frameTimeMs;
            snapPrevSceneryX = prevSceneryX;
            snapSceneryX = sceneryX;
            snapSceneryShift = sceneryShift;
            snapCloudX = cloudX;
            snapCloud2X = cloud2X;
            snapCloudY = cloudY;
            snapCloud2Y = cloud2Y;

            for (int i = 0; i < 120; i++) {
                System.arraycopy(cellSideFlags[i], 0, snapCellSideFlags[i], 0, 4);
            }

            System.arraycopy(cellGems, 0, snapCellGems, 0, 120);
            System.arraycopy(cellLevels, 0, snapCellLevels, 0, 120);
            System.arraycopy(cellColumns, 0, snapCellColumns, 0, 120);
            snapCellCount = cellCount;
            snapFallingWildIndex = fallingWildIndex;
            snapNextWildIndex = nextWildIndex;
            snapLevelNumber = levelNumber;
            snapBoard = new short[10][12];

            for (int i = 0; i < 10; i++) {
                System.arraycopy(board[i], 0, snapBoard[i], 0, 12);
                snapColumnHeights[i] = columnHeights[i];
            }

            snapTimeCarry = timeCarry;
            snapVictoryTimer = victoryTimer;
            snapGameOverTimer = gameOverTimer;
            snapLevelUpTimer = levelUpTimer;
            snapRetryTimer = retryTimer;
            snapRotorScale = rotorScale;
            snapRotorOffset = rotorOffset;
            snapFastRepeat = fastRepeat;
            snapPieceFresh = pieceFresh;
            snapGameOver = gameOver;
            snapWrapRunFound = wrapRunFound;
            snapPlayClearSound = playClearSound;
            snapPlayLandSound = playLandSound;
            snapDropAngle = dropAngle;
            snapFpsCounter = fpsCounter;
            snapLastMoveTime = lastMoveTime;
            snapTargetAngle = targetAngle;
            snapPrevAngle = prevAngle;
            snapFastDrop = fastDrop;
            snapPieceColumn = pieceColumn;
            snapPieceRow = pieceRow;
            snapRunLen = runLen;
            snapDropCountdown = dropCountdown;
            snapPieceCount = pieceCount;
            snapWildEnabled = wildEnabled;
            snapBlockersEnabled = blockersEnabled;
            snapLastShiftTime = lastShiftTime;
            snapDropStage = dropStage;
            snapStageOffset = stageOffset;
            snapRowsCleared = rowsCleared;
            snapBombCount = bombCount;
            snapStage = stage;
            snapFillTimer = fillTimer;
            snapFillTarget = fillTarget;
            snapMaxHeight = maxHeight;
            snapChainCount = chainCount;
            snapLastGain = lastGain;
            snapPendingScore = pendingScore;

            for (int i = 0; i < 10; i++) {
                snapScorePopups[i][0] = scorePopups[i][0];
                snapScorePopups[i][1] = scorePopups[i][1];
            }

            snapPopupTimer = popupTimer;
            snapPopupChain = popupChain;
            snapClearPhase = clearPhase;
            snapScoreDisplay = scoreDisplay;

            if (fallingPiece != null) {
                snapFallingPiece = new byte[3];
                System.arraycopy(fallingPiece, 0, snapFallingPiece, 0, 3);
            } else {
                snapFallingPiece = null;
            }

            if (nextPiece != null) {
                snapNextPiece = new byte[3];
                System.arraycopy(nextPiece, 0, snapNextPiece, 0, 3);
            } else {
                snapNextPiece = null;
            }

            if (matchMarks != null) {
                snapMatchMarks = new byte[121][2];
                for (int i = 0; i < 121; i++) {
                    snapMatchMarks[i][0] = matchMarks[i][0];
                    snapMatchMarks[i][1] = matchMarks[i][1];
                }
            } else {
                snapMatchMarks = null;
            }

            snapTargetRow = targetRow;
            snapClearSpin = clearSpin;
            snapClearDepth = clearDepth;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void applySnapshot() {
        try {
            savedDifficulty = snapDifficulty;
            previewOn = snapPreviewOn;
            clearStep = snapClearStep;
            totalScore = snapScore;
            gameTime = snapGameTime;
            nextTickTime = snapNextTickTime;
            frameTimeMs = snapFrameTime;
            prevSceneryX = snapPrevSceneryX;
            sceneryX = snapSceneryX;
            sceneryShift = snapSceneryShift;
            cloudX = snapCloudX;
            cloud2X = snapCloud2X;
            cloudY = snapCloudY;
            cloud2Y = snapCloud2Y;

            for (int i = 0; i < 120; i++) {
                System.arraycopy(snapCellSideFlags[i], 0, cellSideFlags[i], 0, 4);
            }

            System.arraycopy(snapCellGems, 0, cellGems, 0, 120);
            System.arraycopy(snapCellLevels, 0, cellLevels, 0, 120);
            System.arraycopy(snapCellColumns, 0, cellColumns, 0, 120);
            cellCount = snapCellCount;
            fallingWildIndex = snapFallingWildIndex;
            nextWildIndex = snapNextWildIndex;
            levelNumber = snapLevelNumber;
            board = new short[10][12];

            for (int i = 0; i < 10; i++) {
                System.arraycopy(snapBoard[i], 0, board[i], 0, 12);
                columnHeights[i] = snapColumnHeights[i];
            }

            timeCarry = snapTimeCarry;
            victoryTimer = snapVictoryTimer;
            gameOverTimer = snapGameOverTimer;
            levelUpTimer = snapLevelUpTimer;
            retryTimer = snapRetryTimer;
            rotorScale = snapRotorScale;
            rotorOffset = snapRotorOffset;
            rowsCleared = snapRowsCleared;
            clearPhase = snapClearPhase;

            if (clearPhase != 0) {
                spriteNode.setScale(1.0F, 1.0F, 1.0F);
                spriteNode.setTranslation(0.0F, 19.0F, 0.0F);
                spriteNode.setScale(5.8333335F, 35.0F, 1.0F);
            } else {
                spriteNode.setScale(1.0F, 1.0F, 1.0F);
                spriteNode.setTranslation(0.0F, rotorOffset, 0.0F);
                spriteNode.setScale(rotorScale / 6.0F, rotorScale, 1.0F);
            }

            fastRepeat = snapFastRepeat;
            pieceFresh = snapPieceFresh;
            gameOver = snapGameOver;
            wrapRunFound = snapWrapRunFound;
            playClearSound = snapPlayClearSound;
            playLandSound = snapPlayLandSound;
            dropAngle = snapDropAngle;
            fpsCounter = snapFpsCounter;
            lastMoveTime = snapLastMoveTime;
            targetAngle = snapTargetAngle;
            prevAngle = snapPrevAngle;
            fastDrop = snapFastDrop;
            pieceColumn = snapPieceColumn;
            pieceRow = snapPieceRow;
            runLen = snapRunLen;
            dropCountdown = snapDropCountdown;

            if (dropCountdown > -1) {
                dropperGroup.setRenderingEnable(true);
            }
            if (dropCountdown == -100 && clearPhase < 8) {
                rotorGroup.setRenderingEnable(true);
            }

            pieceCount = snapPieceCount;
            wildEnabled = snapWildEnabled;
            blockersEnabled = snapBlockersEnabled;
            lastShiftTime = snapLastShiftTime;
            dropStage = snapDropStage;
            stageOffset = snapStageOffset;
            bombCount = snapBombCount;
            stage = snapStage;
            fillTimer = snapFillTimer;
            fillTarget = snapFillTarget;
            maxHeight = snapMaxHeight;
            chainCount = snapChainCount;
            lastGain = snapLastGain;
            pendingScore = snapPendingScore;

            for (int i = 0; i < 10; i++) {
                scorePopups[i][0] = snapScorePopups[i][0];
                scorePopups[i][1] = snapScorePopups[i][1];
            }

            popupTimer = snapPopupTimer;
            popupChain = snapPopupChain;
            scoreDisplay = snapScoreDisplay;

            if (snapFallingPiece != null) {
                fallingPiece = new byte[3];
                System.arraycopy(snapFallingPiece, 0, fallingPiece, 0, 3);
                applyFaceTexture(fallingPiece);
            } else {
                fallingPiece = null;
            }

            if (snapNextPiece != null) {
                nextPiece = new byte[3];
                System.arraycopy(snapNextPiece, 0, nextPiece, 0, 3);
                applyBackTexture(nextPiece);
            } else {
                nextPiece = null;
            }

            if (snapMatchMarks != null) {
                matchMarks = new byte[121][2];
                for (int i = 0; i < 121; i++) {
                    matchMarks[i][0] = snapMatchMarks[i][0];
                    matchMarks[i][1] = snapMatchMarks[i][1];
                }
            } else {
                matchMarks = null;
            }

            targetRow = snapTargetRow;
            clearSpin = snapClearSpin;
            clearDepth = snapClearDepth;
            rebuildBlockMesh();

            if (rotorGroup != null) {
                if (dropCountdown == -100) {
                    rotorGroup.setRenderingEnable(true);
                } else {
                    rotorGroup.setRenderingEnable(false);
                }
            }
            if (dropperGroup != null) {
                if (dropCountdown > -1) {
                    dropperGroup.setRenderingEnable(true);
                } else {
                    dropperGroup.setRenderingEnable(false);
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void moveColumn(int step) {
        pieceColumn = wrapColumn(pieceColumn + step);
        prevAngle = dropAngle;
        lastMoveTime = gameTime;
        dropAngle -= stepAngle * step;

        if (dropAngle < 0.0F) {
            dropAngle = 360.0F + dropAngle;
        }
    }

    private static int resetAfterLoss() {
        fillTimer = 0;
        pieceColumn = 0;
        dropAngle = 0.0F;
        popupTimer = 0;
        pieceRow = 9;
        retryTimer = 30;
        fallingPiece = generatePiece();
        applyFaceTexture(fallingPiece);

        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 12; j++) {
                board[i][j] = 255;
            }
            columnHeights[i] = 0;
        }

        rebuildBlockMesh();
        pendingScore = 0;
        scoreDisplay = totalScore;
        return 3000;
    }

    private static void startBonusTimer() {
        levelUpTimer = 30;
        dropAngle = 0.0F;
        pieceRow = 10;
        pieceColumn = 0;
        nextTickTime = gameTime + 3000L;
    }

    private static void startAudio() {
        for (int i = 0; i < 4; i++) {
            try {
                DataInputStream stream = openResource("/" + i + "");

                (soundPlayers[i] = Manager.createPlayer(stream, "audio/amr")).prefetch();
                advanceLoadPhase();
            } catch (Exception e) {
                soundPlayers[i] = null;
            }
            try {
                DataInputStream stream = openResource("/" + i + ".mid");

                (midiPlayers[i] = Manager.createPlayer(stream, "audio/midi")).prefetch();
                advanceLoadPhase();
                System.out.println("" + i);
            } catch (Exception e) {
                midiPlayers[i] = null;
            }
        }
    }

    private static void toggleSound() {
        soundOn = !soundOn;
        stopAllSounds();
    }

    private static void playSound(int index) {
        Player player;
        Player[] players;

        if ((player = soundPlayers[index]) != null && useSampledSound) {
            players = soundPlayers;
        } else {
            if ((player = midiPlayers[index]) == null) {
                return;
            }
            players = midiPlayers;
        }

        // 400 is Player.STARTED; a running player is left alone.
        int keep = player.getState() != 400 ? index : -1;

        for (int i = 0; i < 4; i++) {
            if (i != keep) {
                try {
                    players[i].deallocate();
                } catch (Exception ignored) {
                }
            }
        }

        Thread.yield();
        try {
            player.start();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Queues sound index for the sound thread and vibrates for the time the table gives it.
    private static void playCue(int index) {
        if (index < 0) {
            return;
        }

        if (soundOn && (soundPlayers[index] != null || midiPlayers[index] != null)) {
            pendingSound = index;
        }

        if (vibrationOn) {
            try {
                int ms;
                if ((ms = vibrateTable[index]) != 0) {
                    M.display.vibrate(ms);
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void releasePlayer(int index) {
        try {
            soundPlayers[index].deallocate();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void stopAllSounds() {
        pendingSound = -1;

        for (int i = 0; i < 4; i++) {
            try {
                soundPlayers[i].stop();
                soundPlayers[i].setMediaTime(0L);
            } catch (Exception ignored) {
            }
        }
    }

    private static void soundLoop() {
        while (true) {
            int sound;
            if ((sound = pendingSound) >= 0) {
                pendingSound = -1;
                playSound(sound);
            }
            Thread.yield();
        }
    }

    public ArenaGame() {
        instance = this;
        setFullScreenMode(true);
        startThread(1);
        startThread(2);
    }

    private static void startThread(int command) {
        threadCommand = command;
        new Thread(instance).start();
        Thread.currentThread().setPriority(1);
        while (threadCommand != 0) {
            Thread.yield();
        }
    }

    public final void paint(Graphics graphics) {
        long now = System.currentTimeMillis();

        for (int i = 1; i < 32; i++) {
            if (now >= keyHoldUntil[i]) {
                inputFlags &= ~(1 << i);
            }
        }

        screenGraphics = graphics;
        useScreen();
        updateFrame();
        painted = true;
        inputFlags &= ~releasedKeys;
        releasedKeys = 0;
    }

    public final void run() {
        int command = threadCommand;
        threadCommand = 0;

        switch (command) {
            case 1:
                initGame();
                while (true) {
                    synchronized (this) {
                        System.gc();
                        repaint();
                        serviceRepaints();
                        Thread.yield();
                    }
                }

            case 2:
                soundLoop();
                break;

            default:
                break;
        }
    }

    public final void keyPressed(int code) {
        int action;

        inputFlags |= 1 << (action = mapKeyCode(code));
        keyHoldUntil[action] = System.currentTimeMillis() + 800L;
        handleKeyAction(code, action);
    }

    public final void keyRepeated(int code) {
        if (code != -21 && code != -20 && code != 53) {
            keyPressed(code);
            fastRepeat = true;
        }
    }

    public final void keyReleased(int code) {
        releasedKeys |= 1 << mapKeyCode(code);
        fastRepeat = false;
    }

    public final void hideNotify() {
        resetInput();
    }
}
