/**
 * Runs menu pages and a name-entry grid through shared static fields. In a page table, entry 0 is
 * the page type, 1 to 3 are the title and corner texts, 4 is the selected index and 5 is the
 * menu-key command, followed by the item texts and then one command per item. initPage lays out
 * rows and draws the frame and entries into the off-screen buffer. drawPage copies that buffer to
 * the screen each frame and adds scrolling and the scrollbar, while handleAction moves the
 * selection or runs commands. initLayout, handleNavigation and drawCursor reuse the same fields to
 * enter a name for the score table.
 */
public final class PageView {
  public static boolean circular;
  public static int viewType;
  public static int itemCount;
  /**
   * Bit i hides entry i and makes the selection skip it; the skip loops end only if some entry
   * below itemCount stays clear.
   */
  public static int skipMask;
  public static int firstVisible;
  public static int visibleCount;
  public static int anchorX;
  public static int itemSize;
  public static int labelOffset;
  public static int alignment;
  public static int originY;
  public static int font;
  public static int contentRight;
  public static int barWidth;
  /**
   * -1 means none; initPage applies it to the selection once and then resets it.
   */
  public static int pendingIndex = -1;

  private static long nextRepeatTime;
  private static long slideStart;
  public static int leftMargin;
  public static short[] pageData;
  public static boolean hasOverflow;
  public static byte[] textData;
  public static int textStart;
  public static int textEnd;
  private static final int[] lineStarts = new int[100];
  private static final int[] markerLines = new int[10];
  private static int markerCount;

  public static byte[] inputBuffer = new byte[31];
  public static int inputLength;

  public static int selectedIndex = -1;
  public static final byte[][] entryNames = new byte[LayoutHelper.visibleRows][31];
  public static final byte[] entryLengths = new byte[LayoutHelper.visibleRows];
  public static final int[] entryScores = new int[LayoutHelper.visibleRows];
  
  /**
   * Builds the page for GameLoop.nextState; page tables start at state 120, so menus index 0 is
   * state 120.
   */
  public final static void initPage() {
    pageData = GameLoop.menus[GameLoop.nextState - 120];
    final short pageType = pageData[0];
    circular = false;
    leftMargin = 12;
    font = LayoutHelper.rowFonts[pageType];
    switch (viewType = LayoutHelper.rowTypes[pageType]) {
    case 1:
      circular = true;
      // Circular lists fall through as plain lists that have a wrapping selection and a centered
      // window.
      viewType = 0;
    case 0:
      // The entries after the six header entries are half texts and half commands: a 12-entry
      // table gives (12 - 6) >> 1 = 3 items.
      itemCount = (pageData.length - 6) >> 1;
      break;
    case 2:
      short textIndex = pageData[6];
      textData = Renderer.glyphData;
      textStart = Renderer.glyphOffsets[textIndex];
      textEnd = Renderer.glyphOffsets[textIndex + 1];
      leftMargin = 8;
      breakLines();
      break;
    case 3:
      itemCount = LayoutHelper.visibleRows;
      break;
    }
    if (pendingIndex >= 0) {
      pageData[4] = (short)pendingIndex;
      pendingIndex = -1;
    }
    // skip entries that are masked out
    while ((skipMask & (1 << pageData[4])) != 0) {
      if (++pageData[4] >= itemCount)
        pageData[4] = 0;
    }
    // State 120 is the single-item picker. Nothing is drawn here, and slideStart 0 means no
    // slide is running.
    if (GameLoop.nextState == 120) {
      visibleCount = 0;
      slideStart = 0;
      return;
    }
    // Pages with title 0 use the space from y 3, and the others start below the title at 26.
    int top = (pageData[1] == 0) ? 3 : 26;
    visibleCount = LayoutHelper.countRows(top, 294, itemSize = LayoutHelper.rowSizes[pageType]);
    // Circular pages center the selection, clamped to the list: 12 items, 10 rows and selection 8
    // give 8 - 5 = 3, clamped to 12 - 10 = 2.
    firstVisible = circular ? Math.max(0, Math.min(itemCount - visibleCount, pageData[4]
        - (visibleCount >> 1))) : 0;
    hasOverflow = itemCount > visibleCount;
    final int visibleItems = Math.min(itemCount, visibleCount);
    // The used rows are centered between top and 294: three 25 px rows under a title start at (26
    // + 294 - 75) >> 1 = 122.
    originY = (top + 294 - (visibleItems * itemSize)) >> 1;
    alignment = LayoutHelper.rowAlignments[pageType];
    labelOffset = LayoutHelper.rowTextOffsets[pageType];
    contentRight = 208 - leftMargin;
    barWidth = 192;
    int boxRight = 205;
    if (hasOverflow) {
      barWidth -= 4;
      boxRight -= 4;
      contentRight -= 4;
    }
    anchorX = (alignment == 0) ? leftMargin : (leftMargin + (contentRight)) >> 1;
    LayoutHelper.drawFrame(pageData[1], pageData[2], pageData[3]);
    LayoutHelper.drawBox(3, top, boxRight, 294);
    // Entries go into buffer slots index % visibleCount, so the buffer is a ring of rows that
    // drawPage unrolls; the highlight marks the score row that handleNavigation has just inserted.
    for (int i = firstVisible; i < firstVisible + visibleItems; i++)
      drawEntry(i, true, false, viewType == 3 && i == selectedIndex);
    selectedIndex = -1;
  }

  private final static void scrollUp() {
    // Scrolling redraws only the newly exposed entry, into the ring slot of the entry it replaces.
    if (firstVisible > 0) {
      Renderer.selectBuffer();
      drawEntry(--firstVisible, true, true, false);
    }
  }

  private final static void scrollDown() {
    if ((firstVisible + visibleCount) < itemCount) {
      Renderer.selectBuffer();
      drawEntry(firstVisible++ + visibleCount, true, true, false);
    }
  }

  private final static boolean canRepeat() {
    long now;
    if ((now = System.currentTimeMillis()) < nextRepeatTime)
      return false;
    // The first pass is immediate and blocks further passes for 400 ms; after that a held key
    // repeats every 160 ms until drawPage resets the time to 0.
    nextRepeatTime = ((nextRepeatTime == 0) ? (now + 400) : (nextRepeatTime + 160));
    return true;
  }

  public final static void drawPage() {
    if (GameLoop.state == 120) {
      final long elapsed = System.currentTimeMillis() - slideStart;
      Renderer.drawImageOrigin(1);
      boolean animating;
      // Within 300 ms of a step, the arrow on the side of the move (sign of anchorX) shows its
      // pressed sprite.
      Renderer.drawSprite(((animating = (elapsed < 300)) && anchorX < 0) ? D.FR_MENU_LEFT_1
          : D.FR_MENU_LEFT_0, 15,
          305);
      Renderer.drawSprite(((animating && anchorX > 0) ? D.FR_MENU_RIGHT_1 : D.FR_MENU_RIGHT_0), 193,
          305);
      Renderer.setClipRect(18, 0, 172, 320);
      // The offset falls from anchorX to 0 over 200 ms; with anchorX 172 and 100 ms elapsed it is
      // 86, so the new text sits at x 190 and the previous one at 18.
      final int offset = interpolate(anchorX, 0, 200, elapsed);
      Renderer.drawGlyphString(0, pageData[pageData[4] + 6], 104 + offset, 305,
          5);
      if (offset != 0)
        Renderer.drawGlyphString(0, pageData[visibleCount + 6], 104 + offset - anchorX,
            305, 5);
      Renderer.setClipRect(0, 0, 208, 320);
      return;
    }
    // Non-circular pages scroll the window directly while up or down is held.
    if (!circular) {
      // up / down held
      if ((GameLoop.pressedActions & Keys.BIT_UP) != 0) {
        if (!canRepeat())
          return;
        scrollUp();
      } else
        if ((GameLoop.pressedActions & Keys.BIT_DOWN) != 0) {
          if (!canRepeat())
            return;
          scrollDown();
        } else
          nextRepeatTime = 0;
    } else {
      // Circular pages scroll one row at a time until the selection is inside the window.
      while (pageData[4] < firstVisible)
        scrollUp();
      while (pageData[4] >= firstVisible + visibleCount)
        scrollDown();
    }
    Renderer.selectScreen();
    Renderer.drawBuffer(0, 0);
    int scrollOffset;
    // The ring is unrolled in two clipped copies: with 10 rows of 25 px and firstVisible 3,
    // scrollOffset is 75, the buffer shifted up 75 fills the top 175 px, and slots 0..2, which
    // hold entries 10..12, fill the last 75 px.
    if (hasOverflow && (scrollOffset = firstVisible % visibleCount * itemSize) != 0) {
      int offset = visibleCount * itemSize - scrollOffset;
      Renderer.setClipRect(8, originY, barWidth, offset);
      Renderer.drawBuffer(0, -scrollOffset);
      Renderer.setClipRect(8, originY + offset, barWidth, scrollOffset);
      Renderer.drawBuffer(0, offset);
      Renderer.setClipRect(0, 0, 208, 320);
    }
    // The selection is drawn highlighted at its screen row over the copied buffer.
    if (circular)
      drawEntry(pageData[4], false, false, true);
    GameLoop.refreshMenu();
    if (hasOverflow) {
      int trackHeight = visibleCount * itemSize;
      if (firstVisible > 0)
        Renderer.drawSprite(D.FR_MENU_SCROLL_UP, 202, originY);
      if (firstVisible + visibleCount < itemCount)
        Renderer.drawSprite(D.FR_MENU_SCROLL_DOWN, 202, originY + trackHeight);
      Renderer.setColor(0xB2101E);
      Renderer.fillRect(202, originY, 5, trackHeight);
      // The thumb is a quarter of the track and moves with the scroll: a 250 px track, 15 items,
      // 10 rows and firstVisible 5 give 188 * 5 / 5 = 188, which is the bottom.
      int thumbHeight = trackHeight >> 2;
      Renderer.setColor(0x772719);
      Renderer.fillRect(202, originY
          + ((trackHeight - thumbHeight) * firstVisible / (itemCount - visibleCount)),
          5, thumbHeight);
    }
    if (viewType == 2) {
      // Illustration i is drawn on the line that follows its -5 marker, clipped to the text area.
      Renderer.setClipRect(0, originY, 208, visibleCount * itemSize);
      for (int i = 0; i < markerCount; i++)
        Renderer.drawSprite(D.HELP_ILLUSTRATIONS[i], 12, originY
            + (markerLines[i] - firstVisible) * itemSize);
    }
  }

  public final static void handleAction(int action) {
    if (GameLoop.state == 120) {
      // The picker's previous index is parked in visibleCount, and drawPage uses it for the
      // outgoing text.
      visibleCount = pageData[4];
      slideStart = System.currentTimeMillis();
      // Actions 5 and 2 also step; the sign of anchorX gives the slide direction. Any other
      // action cancels the slide.
      switch (action) {
      case Keys.ACT_RIGHT:
        action = Keys.ACT_DOWN;
      case Keys.ACT_DOWN:
        anchorX = 172;
        break;
      case Keys.ACT_LEFT:
        action = Keys.ACT_UP;
      case Keys.ACT_UP:
        anchorX = -172;
        break;
      default:
        slideStart = 0;
      }
    }
    if (action == Keys.ACT_MENU)
      handleCommand(pageData[5]);
    if (circular)
      switch (action) {
      case Keys.ACT_DOWN:
        do {
          if (++pageData[4] >= itemCount)
            pageData[4] = 0;
        } while ((skipMask & (1 << pageData[4])) != 0);
        return;
      case Keys.ACT_UP:
        do {
          if (--pageData[4] < 0)
            pageData[4] = (short)(itemCount - 1);
        } while ((skipMask & (1 << pageData[4])) != 0);
        return;
      case Keys.ACT_FIRE:
        // Fire runs the selected item's command, which is stored after the item texts.
        handleCommand(pageData[6 + itemCount + pageData[4]]);
      }
  }

  private final static void drawEntry(int index, boolean item, boolean clear, boolean highlight) {
    int drawY;
    // Buffer drawing uses the ring slot, and screen drawing uses the row within the window.
    int visualOffset = item ? index % visibleCount : index - firstVisible;
    drawY = originY + visualOffset * itemSize;
    if (clear) {
      Renderer.setColor(0xCB7D34);
      Renderer.fillRect(8, drawY, 189, itemSize);
    }
    if ((skipMask & (1 << index)) != 0)
      return;
    if (highlight) {
      Renderer.setColor(0);
      Renderer.fillRect(8, drawY + 2, barWidth, 20);
    }
    drawY += labelOffset;
    switch (viewType) {
    case 2:
      // A line ends at the next start minus one, which leaves out the break byte.
      Renderer.drawTextBytes(font, Renderer.glyphData, lineStarts[index], lineStarts[index + 1]
          - 1, anchorX, drawY, alignment);
      return;
    case 0:
      Renderer.drawGlyphString(font, pageData[6 + index], anchorX, drawY, alignment);
      return;
    case 3:
      Renderer.drawTextBytes(font, entryNames[index], 0, entryLengths[index],
          anchorX, drawY, alignment);
      Renderer.drawTextNumber(font, entryScores[index], 0xC4, drawY, 2);
    }
  }

  public final static void drawShowHide(int index, boolean shown) {
    drawValue(index, shown ? D.T_SHOW : D.T_HIDE);
  }

  public final static void drawValue(int index, int textIndex) {
    if ((skipMask & (1 << index)) != 0)
      return;
    // Only visible rows get a value, drawn at the right edge x contentRight.
    if (index < firstVisible || index >= (firstVisible + visibleCount))
      return;
    int drawY = originY + ((index - firstVisible) % visibleCount) * itemSize
        + labelOffset;
    Renderer.drawGlyphString(font, textIndex, contentRight, drawY, 2);
  }

  public final static void handleCommand(int target) {
    if (target >= 100)
      GameLoop.nextState = target;
    else
      GameLoop.performAction(target);
  }

  public final static void initLayout() {
    short glyphOffset = Renderer.glyphOffsets[D.T_ABC_DIMENSIONS];
    // The T_ABC_DIMENSIONS glyph holds the column count and then the row count; itemCount is the
    // last character's index.
    visibleCount = Renderer.glyphData[glyphOffset];
    byte rows = Renderer.glyphData[++glyphOffset];
    itemCount = Renderer.getGlyphLength(D.T_ABC) - 1;
    // anchorX holds the column pitch here and visibleCount the column count.
    // 7 columns give a 27 px pitch and a left margin of (208 - 6 * 27) >> 1 = 23.
    anchorX = 192 / visibleCount;
    // Five rows give 216 / 6 = 36 px per row and a top of (346 - 4 * 36) >> 1 = 101.
    itemSize = 216 / (rows + 1);
    leftMargin = (208 - ((visibleCount - 1) * anchorX)) >> 1;
    originY = (346 - ((rows - 1) * itemSize)) >> 1;
    firstVisible = 0;
    Renderer.selectBuffer();
    LayoutHelper.drawFrame(D.T_ENTER_HEADER, D.T_ERASE, D.T_OK);
    LayoutHelper.drawBox(3, 29, 205, 60);
    LayoutHelper.drawBox(3, 75, 205, 291);
    short charsStart = Renderer.glyphOffsets[D.T_ABC];
    // The last cell, index itemCount, is the erase cell handled in handleNavigation.
    for (int i = 0; i <= itemCount; i++) {
      int row = i / visibleCount;
      int column = i % visibleCount;
      int drawX = leftMargin + column * anchorX;
      int drawY = originY + row * itemSize + 0;
      Renderer.drawTextBytes(0, Renderer.glyphData, charsStart + i, charsStart + i + 1, drawX,
          drawY, 1);
    }
  }

  public final static void handleNavigation(int keyCode, int action) {
    if (keyCode == C.KEY_SIDE) {
      if (inputLength > 0)
        inputLength--;
      return;
    }
    switch (action) {
    case Keys.ACT_LEFT:
      // firstVisible is the cursor here, a linear cell index: left and right move one cell, up and
      // down move one row, all clamped to 0..itemCount.
      firstVisible = Math.max(firstVisible - 1, 0);
      break;
    case Keys.ACT_RIGHT:
      firstVisible = Math.min(firstVisible + 1, itemCount);
      break;
    case Keys.ACT_UP:
      firstVisible = Math.max(firstVisible - visibleCount, 0);
      break;
    case Keys.ACT_DOWN:
      firstVisible = Math.min(firstVisible + visibleCount, itemCount);
      break;
    case Keys.ACT_FIRE:
      final short charsStart = Renderer.glyphOffsets[D.T_ABC];
      if (firstVisible == itemCount) {
        if (inputLength > 0)
          inputLength--;
        break;
      }
      inputBuffer[inputLength++] = Renderer.glyphData[charsStart + firstVisible];
      // A character that makes the name wider than 104 px is taken back out.
      if (Renderer.measureText(0, inputBuffer, 0, inputLength) > 104) {
        inputLength--;
        return;
      }
      break;
    case Keys.ACT_MENU:
      // insert the new entry, shifting lower scores down
      for (selectedIndex = LayoutHelper.lastRow; selectedIndex > 0
          && entryScores[selectedIndex - 1] < G.iScore; selectedIndex--) {
        final byte[] temp = entryNames[selectedIndex - 1];
        entryNames[selectedIndex - 1] = entryNames[selectedIndex];
        entryNames[selectedIndex] = temp;
        entryLengths[selectedIndex] = entryLengths[selectedIndex - 1];
        entryScores[selectedIndex] = entryScores[selectedIndex - 1];
      }
      entryLengths[selectedIndex] = (byte)inputLength;
      System.arraycopy(inputBuffer, 0, entryNames[selectedIndex], 0, inputLength);
      entryScores[selectedIndex] = G.iScore;
      // selectedIndex stays set so that the next view-type 3 page highlights the new row.
      GameLoop.nextState = 123;
    }
  }

  public final static void drawCursor() {
    Renderer.drawBuffer(0, 0);
    // The buffer restores the grid, then a black square marks the cursor cell, its character is
    // drawn again on top, and the typed name is drawn at (104, 44).
    int column = firstVisible % visibleCount;
    int item = firstVisible / visibleCount;
    int drawX = leftMargin + column * anchorX;
    int drawY = originY + item * itemSize;
    Renderer.setColor(0);
    Renderer.fillRect(drawX - (anchorX >> 1) + 4, drawY + 2, 19, 19);
    int offset = Renderer.glyphOffsets[D.T_ABC] + firstVisible;
    Renderer.drawTextBytes(0, Renderer.glyphData, offset, offset + 1, drawX, drawY + 0, 1);
    Renderer.drawTextBytes(0, inputBuffer, 0, inputLength, 104, 44, 5);
  }

  // -5 starts a marked line, -2 forces a line break, -1 is a possible break point
  private static void breakLines() {
    // Wraps greedily at 188 px: when a line grows wider, it breaks after the last break byte and
    // keeps only the width past that byte. itemCount ends up as the line count.
    int pageWidth = 0;
    int savedWidth = 0;
    int breakPoint = -1;
    markerCount = itemCount = 0;
    lineStarts[0] = textStart;
    for (int i = textStart; i < textEnd; i++) {
      byte ch;
      switch (ch = textData[i]) {
      case -5:
        // The marked line is the one that begins after the -5 byte.
        markerLines[markerCount++] = itemCount + 1;
      case -2:
        lineStarts[++itemCount] = i + 1;
        savedWidth = pageWidth = 0;
        breakPoint = -1;
        break;
      case -1:
        savedWidth = pageWidth += Renderer.charAdvance(font, ch);
        breakPoint = i;
        break;
      default:
        pageWidth += Renderer.charAdvance(font, ch);
        // Without a break point the line keeps growing, so a single long word is never split.
        if (pageWidth > 188 && breakPoint >= 0) {
          pageWidth -= savedWidth;
          lineStarts[++itemCount] = breakPoint + 1;
          breakPoint = -1;
        }
        break;
      }
    }
    // The sentinel textEnd + 1 lets drawEntry's minus one end the last line at textEnd.
    lineStarts[++itemCount] = textEnd + 1;
  }

  private final static int interpolate(int begin, int end, int duration, long elapsed) {
    // Moves linearly from begin to end, and at or past duration it returns end exactly.
    return elapsed >= duration ? end : (int)(begin + ((end - begin) * elapsed)
        / duration);
  }
}
