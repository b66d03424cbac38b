/**
 * Holds layout tables for each page type, indexed by the type in a menu table's first entry, and
 * draws the shared page parts into the off-screen buffer of a 208 x 320 screen. drawFrame paints
 * the background, the centered title and two bottom-corner texts, and drawBox draws a filled panel
 * with a one-pixel border and corner sprites.
 */
public final class LayoutHelper {
  public final static int visibleRows = Math.min(10, countRows(26, 294, 25));
  public final static int lastRow = visibleRows - 1;

  public final static byte[] rowTypes =
      { 1, 1, 2, 2, 3, 2 };
  public final static byte[] rowAlignments =
      { 1, 0, 0, 1, 0, 1 };
  public final static byte[] rowFonts =
      { 0, 0, 0, 0, 0, 0 };
  public final static byte[] rowSizes =
      { 25, 50, 22, 25, 25, 25 };
  public final static byte[] rowTextOffsets =
      { 2, 0, 0, 2, 2, -1 };

  public static final int countRows(int topMargin, int bottomMargin, int rowHeight) {
    // Six pixels are reserved, and then only whole rows count; visibleRows uses 26..294 with 25 px
    // rows, giving (294 - 26 - 6) / 25 = 10.
    return (bottomMargin - topMargin - 6) / rowHeight;
  }

  public static final void drawFrame(int title, int leftIcon, int rightIcon) {
    Renderer.selectBuffer();
    Renderer.setColor(0x996824);
    Renderer.fillRect(0, 0, 208, 320);
    Renderer.drawGlyphString(0, title, 104, 2, 1);
    Renderer.drawGlyphString(0, leftIcon, 8, 318, 8);
    Renderer.drawGlyphString(0, rightIcon, 200, 318, 0xa);
  }

  public static final void drawBox(int left, int top, int right, int bottom) {
    Renderer.setColor(0xCB7D34);
    Renderer.fillRect(left, top, right - left, bottom - top);
    Renderer.setColor(0x4E220E);
    Renderer.fillRect(left, top, right - left, 1);
    Renderer.fillRect(left, bottom - 1, right - left, 1);
    Renderer.fillRect(left, top, 1, bottom - top);
    Renderer.fillRect(right - 1, top, 1, bottom - top);
    Renderer.drawSprite(D.FR_MENU_TOPLEFT, left, top);
    Renderer.drawSprite(D.FR_MENU_TOPRIGHT, right, top);
    Renderer.drawSprite(D.FR_MENU_BOTTOMLEFT, left, bottom);
    Renderer.drawSprite(D.FR_MENU_BOTTOMRIGHT, right, bottom);
  }

}
