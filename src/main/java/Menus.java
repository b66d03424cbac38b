/**
 * Builds, draws and drives menu screens from short arrays of slot data. constructMenu lays out a
 * list and draws its fixed parts once, operateMenu turns key actions into selection moves or scene
 * changes, and paint puts together each frame. They share static layout state, which constructMenu
 * or Enter_construct must set before paint or key handling. A scrolled list lives in an off-screen
 * buffer as a ring of rows, so one scroll step redraws only the row coming into view. A name-entry
 * grid adds the score to the high-score table, and a word wrapper splits a text into lines for
 * text menus.
 */
public class Menus
{
    /**
     * Slot layout of a menu's data: 0 type, 1 to 3 texts, 4 both the current item and the first
     * soft-key scene, 5 the second soft-key scene, and items from slot 6 on.
     */
    public static final int
        INDEX_MENUTYPE =         0,
        INDEX_TEXT_HEADER =      INDEX_MENUTYPE + 1,
        INDEX_TEXT_SOFT1 =       INDEX_TEXT_HEADER + 1,
        INDEX_TEXT_SOFT2 =       INDEX_TEXT_SOFT1 + 1,
        INDEX_CONTROL_CURRENTITEM = INDEX_TEXT_SOFT2 + 1,
        INDEX_UNCONTR_SOFT1SCENE =  INDEX_TEXT_SOFT2 + 1,
        INDEX_SOFT2SCENE =          INDEX_UNCONTR_SOFT1SCENE + 1,
        INDEX_MENU_FIRSTITEM = INDEX_SOFT2SCENE + 1,
        INDEX_VIEWER_TEXT =    INDEX_MENU_FIRSTITEM;

    public static int iMenuType;
    public static boolean bScrolling;
    public static boolean bControllable;
    public static int iDataSource;
    public static int iItemHeight;
    public static int iTextOffset;
    /**
     * Pixel layout, set by constructMenu or Enter_construct; iAnchorX is also the slide distance
     * on the main menu and the column spacing in the name grid.
     */
    public static int iContentX1, iContentX2, iBarWidth, iAnchorX, iAnchorConstant, iTopY, iFont;
    public static short[] arrMenuData;
    /**
     * Bit n of iDisableBits hides item n and makes selection skip it; iNumFitting is the visible
     * row count, the previous item on the main menu, or the grid's column count.
     */
    public static int iDisableBits, iNumItems, iTopItem, iNumFitting;
    /**
     * A value of 0 or more is used as the current item by the next constructMenu, then reset to
     * -1.
     */
    public static int iRequestedCurrentItem = -1;
    private static final int
        TYPEMATIC_DELAY =  400,
        TYPEMATIC_REPEAT = 160;
    /**
     * Time when a held up or down key may next scroll; 0 means no key is held.
     */
    private static long lTypematic;
    /**
     * Time of the last main-menu key press, which paint uses to time the slide; 0 means no
     * animation.
     */
    private static long graphic_lStart;

    public static final void constructMenu()
    {
        // The next scene number picks the data array, so the current item written into it stays
        // for the next visit.
        arrMenuData = Man.arrMenuData[Man.iNextScene - Man.SC_MENU_MIN];
        int iMenuType = arrMenuData[INDEX_MENUTYPE];
        bControllable = false;
        iContentX1 = 12;
        iFont = Skin.MENU_TYPEINFO_FONT[iMenuType];
        // An array menu holds item texts then item actions in two equal halves, so a length of 12
        // gives (12 - 6) >> 1 = 3 items in slots 6 to 8 and actions in 9 to 11.
        switch ((iDataSource = Skin.MENU_TYPEINFO_DATASOURCE[iMenuType]))
        {
            case Skin.DATASOURCE_ARRAY_CONTROLLABLE:  bControllable = true;
                     iDataSource = Skin.DATASOURCE_ARRAY;
                     // controllable menus read their items like plain item arrays
            case Skin.DATASOURCE_ARRAY:  iNumItems = ((arrMenuData.length - Menus.INDEX_MENU_FIRSTITEM) >> 1); break;
            // The single item slot names the text; its index range feeds wrapText, which sets
            // iNumItems to the line count.
            case Skin.DATASOURCE_TEXT:  int iTmpIndex = arrMenuData[INDEX_MENU_FIRSTITEM];
                     wrap_arrText = Dev._Texts;
                     wrap_iStartIndex = Dev._TextIndexes[iTmpIndex];
                     wrap_iEndIndex = Dev._TextIndexes[iTmpIndex + 1];
                     iContentX1 = 8;
                     wrapText(); break;
            case Skin.DATASOURCE_HISCORES:  iNumItems = Skin.HISC_COUNT; break;
        }
        if (iRequestedCurrentItem >= 0)
        {
            arrMenuData[INDEX_CONTROL_CURRENTITEM] = (short)iRequestedCurrentItem;
            iRequestedCurrentItem = -1;
        }
        // Moves forward past disabled items, wrapping to item 0 after the last.
        while ((iDisableBits & (1 << arrMenuData[INDEX_CONTROL_CURRENTITEM])) != 0)
        {
            if (++arrMenuData[Menus.INDEX_CONTROL_CURRENTITEM] >= iNumItems)
                  arrMenuData[Menus.INDEX_CONTROL_CURRENTITEM] = 0;
        }
        // The main menu draws nothing here; paint draws it fully on each frame.
        if (Man.iNextScene == Man.SC_MENU_MAIN)
        {
              iNumFitting = 0;
              graphic_lStart = 0;
              return;
        }
        // Slots 1 to 3 hold the header and soft-key texts; an empty header text lets the box
        // start at y 3 instead of 17.
        int iTopAbsY =   (arrMenuData[INDEX_TEXT_HEADER] == D.T_EMPTY ? Skin.MENU_BOX_Y1_NOHEADER : Skin.MENU_BOX_Y1);
        int iBottomAbsY = 203;
        int iTextHeader = arrMenuData[INDEX_TEXT_HEADER];
        int iTextSoft1 =  arrMenuData[INDEX_TEXT_SOFT1];
        int iTextSoft2 =  arrMenuData[INDEX_TEXT_SOFT2];
        iItemHeight = Skin.MENU_TYPEINFO_ITEM_HEIGHT[iMenuType];
        iNumFitting = Skin.getNumFitting(iTopAbsY, iBottomAbsY, iItemHeight);
        iTopItem = 0;
        if (bControllable)
              iTopItem = Math.max(0, Math.min((iNumItems - iNumFitting), (int)(arrMenuData[4] - (iNumFitting >> 1))));
        bScrolling = (iNumItems > iNumFitting);
        int fitting = Math.min(iNumItems, iNumFitting);   
        // Centres the visible rows between the box edges, so a short list sits in the middle of
        // the box.
        iTopY = (iTopAbsY + iBottomAbsY - fitting * iItemHeight) >> 1;
        iAnchorConstant = Skin.MENU_TYPEINFO_ALIGNMENT_X[iMenuType];  
        iTextOffset  = Skin.MENU_TYPEINFO_TEXTOFFSET_Y[iMenuType];  
        iContentX2 = 176 - iContentX1;
        iBarWidth = 160;
          int iBoxX2 = 173;
        // The 4 pixels taken off leave room for the scrollbar at x 170.
        if (bScrolling)
        {
              iBarWidth -= 4;
              iBoxX2 -= 4;
              iContentX2 -= 4; 
        }  
        iAnchorX = (iAnchorConstant == 0 ? iContentX1 : (iContentX1 + iContentX2) >> 1);
        Skin.drawBackground(iTextHeader, iTextSoft1, iTextSoft2);
        Skin.drawBox(3, iTopAbsY, iBoxX2, iBottomAbsY);
        int end = iTopItem + fitting;
        // Each row goes to its ring slot (item modulo fitting); a new high score shows highlighted
        // once, as hisc_iCurrent is then cleared.
        for (int count = iTopItem; count < end;  ++count)
              drawMenuItem(count, true, false, (iDataSource == Skin.DATASOURCE_HISCORES && count == hisc_iCurrent));
        hisc_iCurrent = -1;
    }

    /**
     * Draws the item now at the top into its ring row with a fill, overwriting the item that left
     * at the bottom.
     */
    private static final void scrollUp()
    {
        if (iTopItem > 0)
        {
              Dev.switchToBuffer();
              drawMenuItem(--iTopItem, true, true, false);
        }
    }

    private static final void scrollDown()
    {
        // The item entering at the bottom, top + fitting, has the same ring row as the old top
        // item, so it takes that row's place.
        if ((iTopItem + iNumFitting) < iNumItems)
        {
              Dev.switchToBuffer();
              drawMenuItem((iTopItem++ + iNumFitting), true, true, false);
        }
    }

    /**
     * Gives key auto-repeat: true at the first press, then 400 ms later, then every 160 ms.
     */
    private static final boolean checkTypematic()
    {
        long lTime = System.currentTimeMillis();
        if (lTime < lTypematic)
            return false;
        // Deadlines step from the last deadline, not from now; a press at 1000 sets 1400, and the
        // call at 1400 sets 1560.
        lTypematic = ((lTypematic == 0) ? (lTime + TYPEMATIC_DELAY) : (lTypematic + TYPEMATIC_REPEAT));
        return true;
    }
    
    public static final void paint()
    {
        if (Man.iScene == Man.SC_MENU_MAIN)
        {
            // splash screen: arrows and the sliding item selector
            long lTime = System.currentTimeMillis() - graphic_lStart;
            Dev.drawImage(D.IMG_LOGO2_1);
            for (int i = 0; i < 6; ++i)
              Dev.drawImage(D.IMG_LOGO2_2, i * Dev.images[D.IMG_LOGO2_2].getWidth(), Dev.images[D.IMG_LOGO2_1].getHeight(), 0);
            boolean bPressed = (lTime < Skin.GRAPHIC_PRESSTIME);
            Dev.drawFrame((bPressed && (iAnchorX < 0) ? D.FR_MENU_LEFT_1 : D.FR_MENU_LEFT_0), Skin.GRAPHIC_ARROW_X1, Skin.GRAPHIC_Y);
            Dev.drawFrame((bPressed && (iAnchorX > 0) ? D.FR_MENU_RIGHT_1 : D.FR_MENU_RIGHT_0), Skin.GRAPHIC_ARROW_X2, Skin.GRAPHIC_Y);
            Dev.setClip(18, 0, 140, 220);
            // Slides from iAnchorX to 0; after pressing right the new item starts at 88 + 140 =
            // 228, outside the clip, and comes to rest at 88.
            int iOffsetX = getAnimation(iAnchorX, 0, Skin.GRAPHIC_SCROLLTIME, lTime);
            int iArrPos = 88;
            Dev.drawText(0, arrMenuData[arrMenuData[Menus.INDEX_CONTROL_CURRENTITEM] + Menus.INDEX_MENU_FIRSTITEM], iArrPos + iOffsetX, 205, 5);
            if (iOffsetX != 0)
              Dev.drawText(0, arrMenuData[iNumFitting + Menus.INDEX_MENU_FIRSTITEM], iArrPos + iOffsetX - iAnchorX, 205, 5);
            Dev.setClip(0, 0, 176, 220);
            return;
        }
        if (!bControllable)
        {
            if ((Man.iPressCommand & Keys.BIT_UP) != 0)
            {
                // When no repeat is due, returns without painting this frame.
                if (!checkTypematic())
                      return;
                scrollUp();
            }
            else if ((Man.iPressCommand & Keys.BIT_DOWN) != 0)
            {
                if (!checkTypematic())
                      return;
                scrollDown();
            }
            else
                  lTypematic = 0;
        }
        else
        {
            // A controllable menu scrolls one row at a time until its current item is in the
            // window.
            while (arrMenuData[INDEX_CONTROL_CURRENTITEM] < iTopItem)
              scrollUp();
            while (arrMenuData[INDEX_CONTROL_CURRENTITEM] >= (iTopItem + iNumFitting))
              scrollDown();
        }
        Dev.switchToCanvas();
        Dev.drawBuffer(0,          0);
        if (bScrolling)
        {
            // Rotates the ring buffer into view; with 4 fitting and top item 5, rows 1 to 3 hold
            // items 5 to 7 and row 0 holds item 8, so rows 1 to 3 are moved up one row and row 0
            // is drawn under them.
            int iOffsetY = ((iTopItem % iNumFitting) * iItemHeight);
            if (iOffsetY != 0)
            {
                  int iUpperHeight = (iNumFitting * iItemHeight - iOffsetY);
                  int iLowerHeight = iOffsetY;
                  Dev.setClip(8, iTopY, iBarWidth, iUpperHeight);
                  Dev.drawBuffer(0, -iOffsetY);
                  Dev.setClip(8, iTopY + iUpperHeight, iBarWidth, iLowerHeight);
                  Dev.drawBuffer(0, iUpperHeight);
                  Dev.setClip(0, 0, 176, 220);
            }
        }
        // The selection bar is drawn straight on the canvas, at its row relative to the top item,
        // so the buffer never holds it.
        if (bControllable)
              drawMenuItem(arrMenuData[INDEX_CONTROL_CURRENTITEM], false, false, true);
        Man.onDrawValues();
        if (bScrolling)
        {
            int iBarHeight = (iNumFitting * iItemHeight);
            if (iTopItem > 0)
                Dev.drawFrame ( D.FR_MENU_SCROLL_UP,
                                170, iTopY);
            if ((iTopItem + iNumFitting)  < iNumItems)
                Dev.drawFrame ( D.FR_MENU_SCROLL_DOWN,
                                170, iTopY + iBarHeight);
            Dev.setColor(Skin.COLOR_MENU_SCROLLBAR);
            Dev.fillRect (  170, iTopY,
                            5, iBarHeight);
            int iSliderHeight = (iBarHeight >> 2);
            Dev.setColor(Skin.COLOR_MENU_SCROLLBAR_THUMB);
            // The thumb is a quarter of the track and moves in proportion to the top item; with a
            // track of 80, 10 items and 4 fitting, top item 3 places it 3 * 60 / 6 = 30 pixels
            // down. The divisor is positive because bScrolling means more items than rows.
            Dev.fillRect (  170,
                            iTopY + ((iBarHeight - iSliderHeight) * iTopItem  / (iNumItems - iNumFitting)),
                            5, iSliderHeight);
        }
        if (Menus.iDataSource == Skin.DATASOURCE_TEXT)
        {
            int iPortraitX = 12;
              Dev.setClip(0, iTopY, 176, iNumFitting * iItemHeight);
            // Illustrations follow their text lines as the list scrolls, clipped to the list area.
            for (int i = 0; i < wrap_iPicCount; ++i)
                Dev.drawFrame(D.HELP_ILLUSTRATIONS[i], iPortraitX, iTopY + (wrap_arrPicLine[i] - iTopItem) * iItemHeight);
              }
    }

    public static final void operateMenu(int iKey)
    {
        if (Man.iScene == Man.SC_MENU_MAIN)
        {
              // Remembers the item before the change, which paint slides off-screen.
              iNumFitting = arrMenuData[Menus.INDEX_CONTROL_CURRENTITEM];
              graphic_lStart = System.currentTimeMillis();
              switch(iKey)
              {
                case Keys.ACT_UP:
                    iAnchorX = -140;
                  break;
                case Keys.ACT_LEFT:
                    // Up and left both mean previous, and right and down both mean next, for the
                    // item handling below.
                    iKey = Keys.ACT_UP;
                  iAnchorX = -140;
                  break;
                case Keys.ACT_RIGHT: 
                    iKey = Keys.ACT_DOWN;
                case Keys.ACT_DOWN: 
                    iAnchorX = 140;
                  break;
                // Other keys clear the start time, so paint shows no slide and no pressed arrow.
                default: 
                    graphic_lStart = 0;
                  break;
               }
        }
        // Back runs the action in slot 5 on every menu type.
        if (iKey == Keys.ACT_BACK)
              doAction(arrMenuData[INDEX_SOFT2SCENE]);
        if (bControllable == true)
        {
            switch (iKey)
            {
                case Keys.ACT_UP:
                    do
                    {
                        if (--arrMenuData[INDEX_CONTROL_CURRENTITEM] < 0)
                              arrMenuData[INDEX_CONTROL_CURRENTITEM] = (short)(iNumItems - 1);
                    } while ((iDisableBits & (1 << arrMenuData[INDEX_CONTROL_CURRENTITEM])) != 0);
                    break;
                case Keys.ACT_DOWN: 
                    do
                    {
                        if (++arrMenuData[INDEX_CONTROL_CURRENTITEM] >= iNumItems)
                              arrMenuData[INDEX_CONTROL_CURRENTITEM] = 0;
                    } while ((iDisableBits & (1 << arrMenuData[INDEX_CONTROL_CURRENTITEM])) != 0);
                    break;
                case Keys.ACT_OK: 
                    // OK runs the action paired with the current item in the second half of the
                    // data.
                    doAction(arrMenuData[INDEX_MENU_FIRSTITEM + iNumItems + arrMenuData[INDEX_CONTROL_CURRENTITEM]]);
                    break; 
            }
        }
    }
    
    /**
     * Draws one item row. With bWithScrolling the row is the item's ring slot in the buffer,
     * otherwise its place in the window; bFill clears the row first, and bSelect adds the 16-pixel
     * selection bar.
     */
    private static final void drawMenuItem(int iItem, boolean bWithScrolling, boolean bFill, boolean bSelect)
    {
        int iY = iTopY + (bWithScrolling ? iItem % iNumFitting : iItem - iTopItem) * iItemHeight;
        if (bFill)
        {
              Dev.setColor(Skin.COLOR_MENU_BOX);
              Dev.fillRect(8, iY, 157, iItemHeight);
          }
        // A disabled item stays blank, after the clearing fill.
        if ((iDisableBits & (1 << iItem)) != 0)
              return;
        if (bSelect)
        {
              Dev.setColor(Skin.COLOR_MENU_SELECTED);
              Dev.fillRect(8, iY,  iBarWidth, 16);
        }
        iY += iTextOffset;
        switch (iDataSource)
        {
            case Skin.DATASOURCE_ARRAY:      Dev.drawText(iFont, arrMenuData[INDEX_MENU_FIRSTITEM + iItem], iAnchorX, iY, iAnchorConstant); break;
            // A wrapped line runs from its break to just before the next break, which leaves out
            // the space or line-break byte that ended it.
            case Skin.DATASOURCE_TEXT:      Dev.drawText(iFont, Dev._Texts, wrap_arrBreaks[iItem], wrap_arrBreaks[iItem + 1] - 1, iAnchorX, iY, iAnchorConstant); break;
            case Skin.DATASOURCE_HISCORES:      Dev.drawText(iFont, hisc_arrName[iItem], 0, hisc_arrLength[iItem], iAnchorX, iY, iAnchorConstant);
                         Dev.drawNumber(iFont, hisc_arrScore[iItem], 164, iY, 2); break;
        }
    }
    
    public static final void drawOnOff(int iIndex, boolean bValue)
    {
              drawValue(iIndex, bValue ? D.T_ON : D.T_OFF);
    }
    
    public static final void drawHideShow(int iIndex, boolean bValue)
    {
              drawValue(iIndex, bValue ? D.T_SHOW : D.T_HIDE);
    }
    
    /**
     * Draws a right-aligned value on the row of a visible, enabled item, at its place in the
     * window and not its ring slot, so it shows on the canvas after the buffer copy.
     */
    public static final void drawValue(int iIndex, int iText)
    {
              if ((iDisableBits & (1 << iIndex)) != 0)
                  return;
        if (iIndex < iTopItem || (iIndex >= iTopItem + iNumFitting))
              return;
        int iY = iTopY + ((iIndex - iTopItem) % iNumFitting) * iItemHeight + iTextOffset;
        Dev.drawText(iFont, iText, iContentX2, iY, Dev.AA_TOPRIGHT);
    }

    /**
     * Codes at or above SC_MIN are scenes to switch to; smaller ones are actions passed to
     * Man.onAction.
     */
    public static final void doAction(int iNextScene)
    {
        if (iNextScene >= Man.SC_MIN)
              Man.iNextScene = iNextScene;
        else
              Man.onAction(iNextScene);
    }
    
    // ENTER NAME
    
    public static final int
        ENTER_MAXLENGTH = 31;
    public static byte[] enter_arrText = new byte[ENTER_MAXLENGTH];
    public static int enter_iLength;

    // HIGH SCORES

    public static final int
        HISC_LASTENTRY = Skin.HISC_COUNT - 1;
    public static int hisc_iCurrent = -1;
    /**
     * Each name is its own buffer of ENTER_MAXLENGTH bytes, with its length kept in
     * hisc_arrLength.
     */
    public static final byte[][] hisc_arrName = new byte[Skin.HISC_COUNT][ENTER_MAXLENGTH];
    public static final byte[] hisc_arrLength = new byte[Skin.HISC_COUNT];
    public static final int[] hisc_arrScore = new int[Skin.HISC_COUNT];
    
    /**
     * Lays out the letter grid from the T_ABC text and draws the entry screen into the buffer, for
     * Enter_paint to copy.
     */
    public static final void Enter_construct()
    {
        int iTmpIndex = Dev._TextIndexes[D.T_ABC_DIMENSIONS];
        iNumFitting = Dev._Texts[iTmpIndex];
        int iRows = Dev._Texts[iTmpIndex + 1];
        // The last cell index; the grid has iNumItems + 1 cells, and the last acts as delete in
        // Enter_KeyPress.
        iNumItems = Dev.textLength(D.T_ABC) - 1;
        iAnchorX = (160 / iNumFitting);
        iItemHeight = 96 / (iRows + 1);
        // Centres the columns: 10 columns give a spacing of 16 and a first column at (176 - 144)
        // >> 1 = 16.
        iContentX1 = (176 - (iNumFitting - 1) * iAnchorX) >> 1;
        // The shift applies to the whole difference, so 5 rows with a height of 16 give (234 - 64)
        // >> 1 = 85.
        iTopY = 234 - (iRows - 1) * iItemHeight >> 1;
        iTopItem = 0;
        Dev.switchToBuffer();
        Skin.drawBackground(D.T_ENTER_HEADER, D.T_ERASE, D.T_OK);
        Skin.drawBox(3, 47,
                     173, 73);
        Skin.drawBox(3, 77,
                     173, 173);
        int iText = Dev._TextIndexes[D.T_ABC];
        for (int i = 0; i <= iNumItems; ++i)
        {
              int iIndexY = i / iNumFitting;
                  int iIndexX = i % iNumFitting;
                  int iItemX =  iContentX1 + iIndexX * iAnchorX;
                int iItemY = (iTopY + iIndexY * iItemHeight);
              Dev.drawText(0, Dev._Texts, iText + i, iText + i + 1, iItemX, iItemY, 1);
        }
    }

    /**
     * iTopItem is the cursor cell here, kept within 0 and iNumItems.
     */
    public static final void Enter_KeyPress(int iKey, int iCommand)
    {
        if (iKey == Keys.ENTER_KEY_ERASE)
              enter_iLength = ((enter_iLength > 0) ? enter_iLength - 1 : 0);
        else
        {
            switch (iCommand)
            {
                case Keys.ACT_UP:
                    // iNumFitting holds the column count, so up and down move a whole row and
                    // left and right move one cell.
                    iTopItem = Math.max(iTopItem - iNumFitting, 0);
                    break;
                case Keys.ACT_LEFT:
                    iTopItem = Math.max(iTopItem - 1, 0);
                    break;
                case Keys.ACT_RIGHT:
                    iTopItem = Math.min(iTopItem + 1, iNumItems);
                    break;
                case Keys.ACT_DOWN:
                    iTopItem = Math.min(iTopItem + iNumFitting, iNumItems);
                    break;
                case Keys.ACT_OK:
                    if (iTopItem != iNumItems)
                    {
                        enter_arrText[enter_iLength++] = Dev._Texts[Dev._TextIndexes[D.T_ABC] + iTopItem];
                        // A letter that makes the name wider than 88 pixels is taken off again.
                        if (Dev.textWidthTotal(0, enter_arrText, 0, enter_iLength) > 88)
                              --enter_iLength;
                    }
                    else
                        enter_iLength = (enter_iLength > 0 ? enter_iLength - 1 : 0);
                    break;
                case Keys.ACT_MENU:
                    // Moves lower scores down one slot while the previous entry is smaller, then
                    // writes the name and score into the freed slot; with scores 500, 300, 100 a
                    // score of 350 ends in slot 1. Equal scores stay above, and the last slot is
                    // written in any case.
                    int iInsert = Skin.HISC_COUNT - 1;
                    for (hisc_iCurrent = iInsert; hisc_iCurrent > 0; --hisc_iCurrent, iInsert = hisc_iCurrent)
                    {
                          if (hisc_arrScore[hisc_iCurrent - 1] < G.iScore)
                            {
                                // Name buffers swap places, so the one dropped from the end is
                                // reused for the new entry.
                                byte[] tmp = hisc_arrName[iInsert];
                                hisc_arrName[iInsert] = hisc_arrName[hisc_iCurrent - 1];
                                hisc_arrName[hisc_iCurrent - 1] = tmp;
                                hisc_arrLength[iInsert] = hisc_arrLength[hisc_iCurrent - 1];
                                hisc_arrScore[iInsert] = hisc_arrScore[hisc_iCurrent - 1];
                              }
                            else
                                break;
                    }
                    hisc_arrLength[hisc_iCurrent] = (byte)enter_iLength;
                    System.arraycopy(enter_arrText, 0, hisc_arrName[hisc_iCurrent], 0, enter_iLength);
                    hisc_arrScore[hisc_iCurrent] = G.iScore;
                    // hisc_iCurrent keeps the new entry's slot, so the high-score list built next
                    // highlights it.
                    Man.iNextScene = Man.LAC_SAVEHISCORES;
                    break;
            }
        }
    }
    
    /**
     * Copies the grid from the buffer, then draws the cursor cell and the name on top.
     */
    public static final void Enter_paint()
    {
        Dev.drawBuffer(0, 0);
        
        int iItemX = iTopItem % iNumFitting;
        int iItemY = iTopItem / iNumFitting;
        
        int iCursorX =  iContentX1 + iItemX *iAnchorX;
        int iCursorY =  iTopY + iItemY * iItemHeight;
        int iCurLeft = 0;
        Dev.setColor(Skin.COLOR_MENU_SELECTED);
        // Fills a 15 by 16 block behind the cursor letter, one vertical line per pixel column.
        for (int i = 0; i < 15; ++i)
              Dev.grActive.drawLine(iCursorX - (iAnchorX >> 1) + (iCurLeft + 4) + i, iCursorY - iCurLeft, iCursorX - (iAnchorX >> 1) + (iCurLeft + 4) + i, iCursorY - iCurLeft + 15);
             
        int iText = Dev._TextIndexes[D.T_ABC] + iTopItem;
        Dev.drawText(0, Dev._Texts, iText, iText + 1, iCursorX, iCursorY + iCurLeft, 1);
        Dev.drawText(0, enter_arrText, 0, enter_iLength, 88, 60, 5);

    }

    // DIALOG MENU
    
    public static int wrap_iStartIndex, wrap_iEndIndex;
    public static byte[] wrap_arrText;
    /**
     * wrap_arrBreaks[k] is where line k starts, and wrap_arrPicLine[i] is the line where
     * illustration i is drawn.
     */
    private static final int[]
              wrap_arrBreaks = new int[100],
              wrap_arrPicLine = new int[10];        
    private static int wrap_iPicCount;
        
    /**
     * Splits wrap_arrText between the start and end indexes into lines no wider than 156 pixels by
     * breaking after the last space, and sets iNumItems to the line count.
     */
    public static final void wrapText()
    {
        int iLineWidth = 0, iWlen = 0, iWordstart = -1;
        iNumItems = 0; wrap_iPicCount = 0;
        wrap_arrBreaks[0] = wrap_iStartIndex;
        for (int i = wrap_iStartIndex; i < wrap_iEndIndex; ++i)
        {
            byte c = wrap_arrText[i];
            switch (c)
            {
                // -5: line break with an illustration, -2: line break, -1: word separator
                case -5:
                      // The illustration belongs to the line that starts after this break.
                      wrap_arrPicLine[wrap_iPicCount++] = iNumItems + 1;
                case Dev.CHAR_CR:
                      wrap_arrBreaks[++iNumItems] = i + 1;
                      iWordstart = -1; iLineWidth = 0; iWlen = 0;
                      break;
                case Dev.CHAR_SPACE:
                      // iWlen is the width up to and including this space, to be taken off when
                      // the line breaks here.
                      iWordstart = i;
                      iWlen = iLineWidth += Dev.charWidthAdvance(iFont, c);
                      break;
                default:
                      iLineWidth += Dev.charWidthAdvance(iFont, c);
                      // What follows the last space moves to a new line and keeps its width; a
                      // line with no space is not split.
                      if (iLineWidth > 156 && iWordstart >= 0)
                      {
                            wrap_arrBreaks[++iNumItems] = (iWordstart + 1);
                          iWordstart = -1;
                            iLineWidth -= iWlen;
                      }
                      break;
            }
        }
        // The end plus one lets the last line be drawn up to the end, like the others.
        wrap_arrBreaks[++iNumItems] = (wrap_iEndIndex + 1);
    }
    
    public static final int getAnimation(int iStart, int iEnd, int iDelay, long lTime)
    {
        // Linear move from start to end; from 140 to 0 with a delay of 300, lTime 150 gives 140 -
        // 140 * 150 / 300 = 70, and lTime from 300 on gives 0.
        return (lTime >= iDelay ? iEnd : (int)(iStart + (iEnd - iStart) * lTime / iDelay));
   }
}
