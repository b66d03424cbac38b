/**
 * This is the Skin class.
 * All pixel sizes and colors are defined here.
 */
public class Skin
{
	// All colors
	public static final int COLOR_MENU_BACK             = 0x996824;
	public static final int COLOR_MENU_BOX              = 0xb56922;
	public static final int COLOR_MENU_LINES            = 0x4e220e;
	public static final int COLOR_MENU_SELECTED         = 0x000000;
	public static final int COLOR_MENU_SCROLLBAR        = 0xb2101e;
	public static final int COLOR_MENU_SCROLLBAR_THUMB  = 0x772719;
	public static final int COLOR_PROGRESS_DARK         = 0x000000;
	public static final int COLOR_PROGRESS_LIGHT        = 0x009933;
	public static final int COLOR_MENU_LINE_TOP         = 0x4e220e;
	public static final int COLOR_MENU_LINE_BOTTOM      = 0x4e220e;
	public static final int COLOR_MENU_LINE_LEFT        = 0x4e220e;
	public static final int COLOR_MENU_LINE_RIGHT       = 0x4e220e;

	// All fonts
	public static final int FONT_HEADER = 0x00;
	public static final int FONT_SOFTKEYS = 0x00;
	public static final int FONT_MENU = 0x00;
	public static final int FONT_HELP = 0x00;
	public static final int FONT_GAME = 0x00;
	public static final int FONT_ENTER = 0x00;

	// All layout
	public static final int PROGRESS_X0     = 5;
	public static final int PROGRESS_HEIGHT = 15;
	public static final int PROGRESS_Y0     = 203;
	/**
	 * The progress bar keeps the same 5 pixel margin on both sides, so its width follows Dev.W.
	 */
	public static final int PROGRESS_WIDTH  = Dev.W - 2*PROGRESS_X0;

	// All layout "at the borders"
	public static final int MENU_HEADER_Y       = 2;
	public static final int MENU_SOFTKEY_X1     = 8;
	public static final int MENU_SOFTKEY_X2     = Dev.W - MENU_SOFTKEY_X1;
	public static final int MENU_SOFTKEY_Y      = Dev.H - 2;
	public static final int MENU_BOX_Y1         = 17;
	public static final int MENU_BOX_Y1_NOHEADER= 3;
	/**
	 * The menu box ends exactly where the progress bar starts, at y 203.
	 */
	public static final int MENU_BOX_Y2         = PROGRESS_Y0;
	public static final int MENU_BOX_X1         = 3;
	public static final int MENU_BOX_X2         = Dev.W - MENU_BOX_X1;
	/**
	 * The top and bottom inner margins, 3 pixels each, which getNumFitting subtracts before
	 * dividing the box height by the item height.
	 */
	public static final int MENU_Y_MARGIN_DOUBLE= 2 * 3;

	public static final int MENU_BAR_X1          = 8;
	public static final int MENU_BAR_WIDTH       = Dev.W - 2*MENU_BAR_X1;
	public static final int MENU_BAR_HEIGHT      = 16;
	public static final int MENU_CONTENT_X1      = 12;
	public static final int MENU_CONTENT_X2      = Dev.W - MENU_CONTENT_X1;

	public static final int MENU_SCROLLBAR_WIDTH    = 5;
	public static final int MENU_SCROLLBAR_BOXSHRINK= 4;
	/**
	 * These scrollbar positions are fixed numbers and do not follow Dev.W like the other x
	 * positions.
	 */
	public static final int MENU_SCROLLBAR_X        = 170;
	public static final int MENU_BAR_WIDTH_SCROLLBAR= 157;

	/**
	 * Item heights and text offsets are copied into the byte tables below, so each must fit in a
	 * byte.
	 */
	public static final int MENU_ITEM_HEIGHT_SPARSE	= 20;
	public static final int MENU_TEXTOFFSET_SPARSE	= 0;
	public static final int MENU_ITEM_HEIGHT_DENSE	= 15;
	public static final int MENU_TEXTOFFSET_DENSE	= 0;
	public static final int MENU_VIEWER_WIDTH		= 156;

	public static final int HISC_BOX_Y1         = 17;
	public static final int HISC_ITEM_HEIGHT	= 20;
	public static final int HISC_TEXTOFFSET		= 0;
	/**
	 * getNumFitting(17, 203, 20) = (203 - 17 - 6) / 20 = 9 rows, so the cap of 10 is not reached,
	 * HISC_COUNT is 9 and HISC_LASTENTRY is 8.
	 */
	public static final int HISC_COUNT			= Math.min(10, getNumFitting(HISC_BOX_Y1, MENU_BOX_Y2, HISC_ITEM_HEIGHT));
	public static final int HISC_LASTENTRY		= HISC_COUNT - 1;

	/**
	 * Integer division drops a partial row. A box shorter than the margins gives zero or a
	 * negative count, and an itemhei of zero throws ArithmeticException. MENU_Y_MARGIN_DOUBLE is a
	 * compile-time constant, so HISC_COUNT gets the right value when it calls this while the
	 * static fields are still being set.
	 */
	public static final int getNumFitting(int y1, int y2, int itemhei)
	{
		return  (y2 - y1 - MENU_Y_MARGIN_DOUBLE) / itemhei;
	}

	/**
	 * The graphic row starts 2 pixels below the menu box, at y 205.
	 */
	public static final int GRAPHIC_Y        = MENU_BOX_Y2 + 2;
	public static final int GRAPHIC_ARROW_X1 = 15;
	public static final int GRAPHIC_ARROW_X2 = Dev.W - GRAPHIC_ARROW_X1;
	public static final int GRAPHIC_TEXT_X1  = 18;
	public static final int GRAPHIC_TEXT_X2  = Dev.W - GRAPHIC_TEXT_X1;
	public static final int GRAPHIC_TEXT_WIDTH = Dev.W - 2*GRAPHIC_TEXT_X1;
	public static final int GRAPHIC_PRESSTIME  = 300;
	public static final int GRAPHIC_SCROLLTIME = 400;
	public static final int GRAPHIC_FONT       = 0;

	public static final int ENTER_HEADER_TEXT= D.T_ENTER_HEADER; // enter
	public static final int ENTER_CONTENT_X1 = MENU_BOX_X1;
	public static final int ENTER_CONTENT_X2 = MENU_BOX_X2;
	public static final int ENTER_CONTENT_Y1 = MENU_BOX_Y1;
	public static final int ENTER_CONTENT_Y2 = MENU_BOX_Y2;

	public static final int ENTER_LINE_HEIGHT               = 26;
	public static final int ENTER_BOX_SPACING               = 4;
	public static final int ENTER_BAR_HEIGHT                = 15;
	public static final int ENTER_BAR_COR_X                 = 4;
	public static final int ENTER_BAR_COR_Y                 = 0;
	public static final int ENTER_BAR_TEXTOFFSET            = 0;
	public static final int ENTER_MATRIX_REQUEST_ROWS       = 6;
	public static final int ENTER_MATRIX_REQUEST_ROWHEIGHT  = 15;

	public static final int ENTER_ABC_WIDTH                = MENU_BAR_WIDTH;
	public static final int ENTER_MAXWIDTH                  = 88;
	/**
	 * With the menu box running from 17 to 203, this is 186 pixels.
	 */
	public static final int ENTER_CONTENT_HEIGHT            = ENTER_CONTENT_Y2 - ENTER_CONTENT_Y1;

	public static final int ENTER_MATRIX_REQUEST_HEIGHT     = 96;
	public static final int ENTER_MATRIX_GIVEN_HEIGHT      = 156;

	/**
	 * The requested matrix height is used unless it is larger than the given room: min(96, 156) is
	 * 96.
	 */
	public static final int ENTER_MATRIX_HEIGHT             = Math.min(ENTER_MATRIX_REQUEST_HEIGHT, ENTER_MATRIX_GIVEN_HEIGHT);

	/**
	 * Centers the entry line, the spacing and the matrix as one block inside the content area: 17
	 * + (186 - 96 - 26 - 4) / 2 = 47. The line then spans 47 to 73 and the matrix 77 to 173.
	 */
	public static final int ENTER_LINE_Y1          = ENTER_CONTENT_Y1 + (ENTER_CONTENT_HEIGHT - ENTER_MATRIX_HEIGHT - ENTER_LINE_HEIGHT - ENTER_BOX_SPACING)/2;
	public static final int ENTER_LINE_Y2          = ENTER_LINE_Y1 +  ENTER_LINE_HEIGHT;
	public static final int ENTER_MATRIX_Y1        = ENTER_LINE_Y2 +  ENTER_BOX_SPACING;
	public static final int ENTER_MATRIX_Y2        = ENTER_MATRIX_Y1 + ENTER_MATRIX_HEIGHT;

	// The confirm exit mini-popup
	public static final int CONFIRM_EXIT_W = 67;
	public static final int CONFIRM_EXIT_H = 36;
	public static final int CONFIRM_EXIT_CENTER = 110;
	public static final int CONFIRM_EXIT_BORDER = 4;

	/**
	 * The vertical middle of the entry line: 47 + 26 / 2 = 60.
	 */
	public static final int ENTER_LINE_TEXT_Y = ENTER_LINE_Y1 + ENTER_LINE_HEIGHT/2;

	/**
	 * Switches drawing to the buffer first, so every later step paints into it. The three
	 * arguments are text ids passed to Dev.drawText: the header is centered at the top, and the
	 * softkeys are anchored to the bottom left and bottom right.
	 */
	public static final void drawBackground(int nKeyHeader, int nKeyLeft, int nKeyRight)
	{
		Dev.switchToBuffer();

		// Draw the background
		Dev.setColor(COLOR_MENU_BACK);
		Dev.fillRect(0, 0, Dev.W, Dev.H);

		// Draw header, softkeys
		Dev.drawText(FONT_HEADER, nKeyHeader, Dev.W/2, MENU_HEADER_Y, Dev.AA_TOP);
		Dev.drawText(FONT_SOFTKEYS, nKeyLeft, MENU_SOFTKEY_X1, MENU_SOFTKEY_Y, Dev.AA_BOTTOMLEFT);
		Dev.drawText(FONT_SOFTKEYS, nKeyRight, MENU_SOFTKEY_X2, MENU_SOFTKEY_Y, Dev.AA_BOTTOMRIGHT);
	}

	/**
	 * These type ids index every MENU_TYPEINFO array below. Each array must keep one entry per
	 * type, in this order, or lookups shift to the wrong type or go past the end.
	 */
	public static final byte MENUTYPE_MENU          = 0x00;
	public static final byte MENUTYPE_MENU_SETTINGS = 0x01;
	public static final byte MENUTYPE_HELP          = 0x02;
	public static final byte MENUTYPE_MESSAGE       = 0x03;
	public static final byte MENUTYPE_HISCORES      = 0x04;
	public static final byte MENUTYPE_ABOUT         = 0x05;

	/**
	 * Per-type data sources used by MENU_TYPEINFO_DATASOURCE. Menus and settings share the
	 * controllable array source, while help, message and about all read text.
	 */
	public static final byte DATASOURCE_ARRAY              = 0x00;
	public static final byte DATASOURCE_ARRAY_CONTROLLABLE = 0x01;
	public static final byte DATASOURCE_TEXT               = 0x02;
	public static final byte DATASOURCE_HISCORES           = 0x03;

	public static final byte[] MENU_TYPEINFO_DATASOURCE = {
		// MENUTYPE_MENU
		DATASOURCE_ARRAY_CONTROLLABLE,
		// MENUTYPE_MENU_SETTINGS
		DATASOURCE_ARRAY_CONTROLLABLE,
		// MENUTYPE_HELP
		DATASOURCE_TEXT,
		// MENUTYPE_MESSAGE
		DATASOURCE_TEXT,
		// MENUTYPE_HISCORES
		DATASOURCE_HISCORES,
		// MENUTYPE_ABOUT
		DATASOURCE_TEXT
	};

	/**
	 * One alignment flag per type: 1 for menu, message and about, and 0 for settings, help and
	 * hiscores.
	 */
	public static final byte[] MENU_TYPEINFO_ALIGNMENT_X = {
		// MENUTYPE_MENU
		1,
		// MENUTYPE_MENU_SETTINGS
		0,
		// MENUTYPE_HELP
		0,
		// MENUTYPE_MESSAGE
		1,
		// MENUTYPE_HISCORES
		0,
		// MENUTYPE_ABOUT
		1
	};

	public static final byte[] MENU_TYPEINFO_FONT = {
		// MENUTYPE_MENU
		FONT_MENU,
		// MENUTYPE_MENU_SETTINGS
		FONT_MENU,
		// MENUTYPE_HELP
		FONT_HELP,
		// MENUTYPE_MESSAGE
		FONT_HELP,
		// MENUTYPE_HISCORES
		FONT_MENU,
		// MENUTYPE_ABOUT
		FONT_MENU,
	};

	/**
	 * Help and about use the dense 15 pixel rows, and all other types use the sparse 20 pixel
	 * rows.
	 */
	public static final byte[] MENU_TYPEINFO_ITEM_HEIGHT = {
		// MENUTYPE_MENU
		MENU_ITEM_HEIGHT_SPARSE,
		// MENUTYPE_MENU_SETTINGS
		MENU_ITEM_HEIGHT_SPARSE,
		// MENUTYPE_HELP
		MENU_ITEM_HEIGHT_DENSE,
		// MENUTYPE_MESSAGE
		MENU_ITEM_HEIGHT_SPARSE,
		// MENUTYPE_HISCORES
		MENU_ITEM_HEIGHT_SPARSE,
		// MENUTYPE_ABOUT
		MENU_ITEM_HEIGHT_DENSE
	};

	public static final byte[] MENU_TYPEINFO_TEXTOFFSET_Y = {
		// MENUTYPE_MENU
		MENU_TEXTOFFSET_SPARSE,
		// MENUTYPE_MENU_SETTINGS
		MENU_TEXTOFFSET_SPARSE,
		// MENUTYPE_HELP
		MENU_TEXTOFFSET_DENSE,
		// MENUTYPE_MESSAGE
		MENU_TEXTOFFSET_SPARSE,
		// MENUTYPE_HISCORES
		MENU_TEXTOFFSET_SPARSE,
		// MENUTYPE_ABOUT
		MENU_TEXTOFFSET_DENSE
	};

	/**
	 * The right and bottom edges are exclusive. The method fills the area, draws a 1 pixel outline
	 * along each inner edge, and then draws the corner frames last so they sit over the outline.
	 * For example, drawBox(3, 17, 173, 203) fills 170 by 186 pixels and puts the bottom line at y
	 * 202.
	 */
	public static final void drawBox(int x1, int y1, int x2, int y2)
	{
		final int iWidth = x2 - x1;
		final int iHeight = y2 - y1;

		Dev.setColor(Skin.COLOR_MENU_BOX);
		Dev.fillRect(x1, y1, iWidth, iHeight);

		Dev.setColor(Skin.COLOR_MENU_LINES);
		Dev.fillRect(x1, y1, iWidth, 1);
		Dev.fillRect(x1, y2-1, iWidth, 1);
		Dev.fillRect(x1, y1, 1, iHeight);
		Dev.fillRect(x2-1, y1, 1, iHeight);

		// Corners: top left, top right, bottom left, bottom right
		Dev.drawFrame(D.FR_MENU_TOPLEFT, x1, y1);
		Dev.drawFrame(D.FR_MENU_TOPRIGHT, x2, y1);
		Dev.drawFrame(D.FR_MENU_BOTTOMLEFT, x1, y2);
		Dev.drawFrame(D.FR_MENU_BOTTOMRIGHT, x2, y2);
	}
}
