/*
 * Gathers the game's low-level services as static members: drawing through one active Graphics
 * target, rebuilding images from packed resources, animation frame tables, bitmap fonts with a
 * shared text table, and saving data in record stores. Every drawing call goes to grActive, which
 * switchToCanvas or switchToBuffer points at the screen or at the off-screen buffer, and either
 * switch resets the clip to the full screen. Frame tables index into images and fonts hold their
 * own glyph sheets, so the matching load methods must run before the draw calls that read them.
 * Texts are byte codes that fonts map to glyph cells, with the negative codes down to CHAR_LAST
 * reserved for spacing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static state, so every caller shares one active target, one buffer and one set of
 * loaded tables.
 */
public class Dev {

    // screen
    public static final int W = 176;
    public static final int H = 220;
    /**
     * Half the screen size, 88 by 110.
     */
    public static final int W2 = W >> 1;
    public static final int H2 = H >> 1;

    // anchors
    public static final int AA_TOPLEFT = 0;
    /**
     * Packed anchors decoded by drawText: the low two bits pick the column (0 left, 1 centre, 2
     * right) and the next two bits the row (0 top, 1 centre, 2 bottom), so AA_BOTTOMRIGHT is 2 | 2
     * << 2 = 10.
     */
    public static final int AA_LEFT = 4;
    public static final int AA_BOTTOMLEFT = 8;
    public static final int AA_TOP = 1;
    public static final int AA_CENTER = 5;
    public static final int AA_BOTTOM = 9;
    public static final int AA_TOPRIGHT = 2;
    public static final int AA_RIGHT = 6;
    public static final int AA_BOTTOMRIGHT = 10;

    /**
     * The same nine positions as MIDP Graphics anchor flags, for direct drawImage and drawRegion
     * calls; drawText decodes only the AA layout above.
     */
    public static final int ANC_TOPLEFT = Graphics.TOP | Graphics.LEFT;
    public static final int ANC_TOP = Graphics.TOP | Graphics.HCENTER;
    public static final int ANC_TOPRIGHT = Graphics.TOP | Graphics.RIGHT;
    public static final int ANC_LEFT = Graphics.VCENTER | Graphics.LEFT;
    public static final int ANC_CENTER = Graphics.VCENTER | Graphics.HCENTER;
    public static final int ANC_RIGHT = Graphics.VCENTER | Graphics.RIGHT;
    public static final int ANC_BOTTOMLEFT = Graphics.BOTTOM | Graphics.LEFT;
    public static final int ANC_BOTTOM = Graphics.BOTTOM | Graphics.HCENTER;
    public static final int ANC_BOTTOMRIGHT = Graphics.BOTTOM | Graphics.RIGHT;

    /**
     * grScreen must hold the display's Graphics before switchToCanvas runs; grActive is the target
     * that every drawing method here writes to.
     */
    public static Graphics grScreen;
    public static Graphics grActive;

    // -------------------------------------------------------------------------
    // SWITCHING CANVASES
    // -------------------------------------------------------------------------

    public static final void switchToCanvas() {
        // Resetting the clip matters because a Graphics object keeps whatever clip was last set on
        // it, such as a single glyph cell.
        grActive = grScreen;
        setClip( 0, 0, Dev.W, Dev.H );
    }

    // -------------------------------------------------------------------------
    // BUFFERING
    // -------------------------------------------------------------------------

    public static final int BUFW = W;
    public static final int BUFH = H;

    /**
     * Allocated when the class loads, so the buffer exists before any createBuffer call.
     */
    public static Image imgBuffer = Image.createImage( BUFW, BUFH );
    public static Graphics grBuffer = imgBuffer.getGraphics();

    public static final void createBuffer() {
        // Collects garbage before allocating a new full-screen image, so memory released by
        // destroyBuffer can be reused.
        System.gc();
        imgBuffer = Image.createImage( BUFW, BUFH );
        grBuffer = imgBuffer.getGraphics();
    }

    /**
     * After this, switchToBuffer and drawBuffer need createBuffer first, since both read the
     * cleared fields.
     */
    public static final void destroyBuffer() {
        imgBuffer = null;
        grBuffer = null;
        System.gc();
    }

    /**
     * The buffer keeps its content until overwritten, so a scene drawn here once can be copied to
     * the screen with drawBuffer many times.
     */
    public static final void switchToBuffer() {
        grActive = grBuffer;
        setClip( 0, 0, Dev.W, Dev.H );
    }

    public static final void drawBuffer( int x, int y, int a ) {
        grActive.drawImage( imgBuffer, x, y, a );
    }

    public static final void drawBuffer( int x, int y ) {
        grActive.drawImage( imgBuffer, x, y, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Draws the whole buffer shifted so its point (srcX, srcY) lands at (x, y); srcX 10 with x 0
     * places the image at -10.
     */
    public static final void drawBuffer( int x, int y, int srcX, int srcY, int w, int h ) {
        grActive.drawImage( imgBuffer, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT );
    }

    // -------------------------------------------------------------------------
    // IMAGES
    // -------------------------------------------------------------------------

    // anchors for drawRegion
    private static final int arrAkim2Midp [] = {};

    // transitive definitions of anchors for __anchorOffset()
    private static final int __anchorShift [] = {
    /*  LEFT   HCENTER  RIGHT   */
        31   ,   1    ,   0
    };

    // images
    public static final Image images [] = new Image [ D.IMG_COUNT ];

    // ANIMATIONS
    public static byte [] subimage_image;
    /**
     * Animation tables in parallel arrays: subimage i is the rectangle x, y, w, h of
     * images[subimage_image[i]] drawn with MIDP transform subimage_flip[i]; frame_start[f] is the
     * first part of frame f, and each part names a subimage in part_sub with an offset in part_x
     * and part_y. Byte fields limit coordinates and sizes to -128..127.
     */
    public static byte [] subimage_x;
    public static byte [] subimage_y;
    public static byte [] subimage_w;
    public static byte [] subimage_h;
    public static short [] subimage_flip;
    public static short [] frame_start;
    public static short [] part_sub;
    public static byte [] part_x;
    public static byte [] part_y;

    /**
     * Reads in a fixed order: subimage count and six arrays, frame count and starts, then part
     * count and three arrays. A read error is swallowed, leaving the fields read so far replaced
     * and the later ones unchanged.
     */
    public static final void loadFrames( DataInputStream dis ) {
        try {
            int           subImages = dis.readShort();
            subimage_image = readByteArray( dis, subImages );
            subimage_x     = readByteArray( dis, subImages );
            subimage_y     = readByteArray( dis, subImages );
            subimage_w     = readByteArray( dis, subImages );
            subimage_h     = readByteArray( dis, subImages );
            subimage_flip  = readShortArray( dis, subImages );
            int frames     = dis.readShort();
            frame_start    = readShortArray( dis, frames );
            int partCount  = dis.readShort();
            part_sub       = readShortArray( dis, partCount );
            part_x         = readByteArray( dis, partCount );
            part_y         = readByteArray( dis, partCount );
        } catch( Exception e ) {
        }
    }

    /**
     * The decimal index is the resource name, so index 3 reads resource 3; on failure the trace is
     * printed and the slot keeps its old value.
     */
    public static void loadImage( int index ) {
        try {
            DataInputStream dis = Dev.getFile( "" + index);
            Dev.images[ index ] = Dev.loadImage( dis );
            dis.close();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null when opening, reading or decoding throws.
     */
    public static Image loadMyImage(String name) {
        Image img = null;
        try{
            DataInputStream dis = Dev.getFile( name );
            img = loadImage( dis );
            dis.close();
        } catch (Exception e) {
            System.out.println("-----5------");
            e.printStackTrace();
        }
        
        return img;
    }

    /**
     * Turns one stored chunk into a PNG chunk: the stored form is a 16-bit length, or -1 for an
     * absent chunk, then the data and its 4-byte CRC; the output is the 32-bit length, the type
     * given by the caller, then data and CRC unchanged. Length 13 reads 17 bytes and writes 25.
     */
    private static void readChunk( DataInputStream dis, DataOutputStream dos, int chunkType )
            throws Exception {
        int chunkLen = dis.readShort();
        if( chunkLen == -1 ) {
            return;
        }
        byte [] data = new byte[ chunkLen + 4 ];
        dis.readFully( data );

        dos.writeInt( chunkLen );
        dos.writeInt( chunkType );
        dos.write( data );
    }

    public static final void unloadImage( int imageIndex ) {
        images[ imageIndex ] = null;
        System.gc();
    }

    /**
     * Rebuilds a complete PNG in memory: the standard 8-byte signature, then IHDR, PLTE, tRNS and
     * IDAT copied in that order from the stream, then an empty IEND chunk, before MIDP decodes the
     * bytes. Stored chunks must appear in this order, each present or marked absent.
     */
    private static final Image loadImage( DataInputStream dis ) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );
        dos.writeInt( 0x89504e47 );
        dos.writeInt( 0x0d0a1a0a );

        readChunk( dis, dos, 0x49484452 ); // IHDR
        readChunk( dis, dos, 0x504c5445 ); // PLTE
        readChunk( dis, dos, 0x74524e53 ); // tRNS
        readChunk( dis, dos, 0x49444154 ); // IDAT

        // IEND has zero length and always carries this same CRC.
        dos.writeInt( 0 );
        dos.writeInt( 0x49454e44 );
        dos.writeInt( 0xae426082 );

        Image resultImage = Image.createImage( baos.toByteArray(), 0, baos.size() );
        return resultImage;
    }

    /**
     * A slot emptied by unloadImage or never loaded makes this call throw.
     */
    public static final void drawImage( int imageIndex, int x, int y, int a ) {
        grActive.drawImage( images[imageIndex], x, y, a );
    }
    public static final void drawImage( int imageIndex ) {
        grActive.drawImage( images[imageIndex], 0, 0, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Draws subimage _si at (_x, _y), translating the _a anchor through arrAkim2Midp before
     * handing it to drawRegion.
     */
    public static final void drawSubimage( int _si, int _x, int _y, int _a ) {
        grActive.drawRegion( images[ subimage_image[ _si ] ],
                             subimage_x[ _si ], subimage_y[ _si ],
                             subimage_w[ _si ], subimage_h[ _si ],
                             subimage_flip[ _si ],
                             _x, _y, arrAkim2Midp[ _a ] );
    }

    /**
     * Returns the shift that puts the left edge, centre or right edge of a span on the given point
     * for anchorDir 0, 1 and 2. __anchorShift supplies unsigned shifts of 31, 1 and 0, so
     * spriteDim 40 gives 0, -20 and -40; a shift of 31 yields 0 for any non-negative size.
     */
    public static final int __anchorOffset( int anchorDir, int spriteDim ) {
        return -( spriteDim >>> __anchorShift[ anchorDir ] );
    }

    /**
     * Draws each part from frame_start[_fi] until the first negative part_sub, which ends the
     * frame's list; each part is placed by its top-left corner at its offset from (_x, _y).
     */
    public static final void drawFrame( int _fi, int _x, int _y ) {
        short _si;
        for( int ps = frame_start[ _fi ]; ( _si = part_sub[ ps ] ) >= 0; ps++ ) {
            grActive.drawRegion( images[ subimage_image[ _si ] ],
                                 subimage_x[ _si ], subimage_y[ _si ],
                                 subimage_w[ _si ], subimage_h[ _si ],
                                 subimage_flip[ _si ],
                                 _x + part_x[ ps ], _y + part_y[ ps ], Graphics.TOP | Graphics.LEFT );
        }
    }

    /**
     * Mirrors the frame around _x: XOR with 2 toggles the mirror in every MIDP Sprite transform (0
     * with 2, 1 with 3, 4 with 6, 5 with 7), the offset is negated and the part is anchored by its
     * right edge. A part 6 wide at offset 4 spans _x+4 to _x+10 unmirrored and _x-10 to _x-4
     * mirrored.
     */
    public static final void drawFrameFlip( int _fi, int _x, int _y, boolean _mirror ) {
        if( !_mirror ) {
            drawFrame( _fi, _x, _y );
            return;
        }
        short _si;
        for( int ps = frame_start[ _fi ]; ( _si = part_sub[ ps ] ) >= 0; ps++ ) {
            grActive.drawRegion( images[ subimage_image[ _si ] ],
                                 subimage_x[ _si ], subimage_y[ _si ],
                                 subimage_w[ _si ], subimage_h[ _si ],
                                 subimage_flip[ _si ] ^ 0x2,
                                 _x - part_x[ ps ], _y + part_y[ ps ], Graphics.TOP | Graphics.RIGHT );
        }
    }

    // -------------------------------------------------------------------------
    // DRAWING
    // -------------------------------------------------------------------------

    public static final void setClip( int x, int y, int w, int h ) {
        grActive.setClip( x, y, w, h );
    }

    public static final void setColor( int rgb ) {
        grActive.setColor( rgb );
    }

    public static final void setColor( int r, int g, int b ) {
        grActive.setColor( r, g, b );
    }

    public static final void fillRect( int x, int y, int w, int h ) {
        grActive.fillRect( x, y, w, h );
    }

    // -------------------------------------------------------------------------
    // TEXTS
    // -------------------------------------------------------------------------

    public static short [] _TextIndexes;
    /**
     * Text i occupies bytes _TextIndexes[i] up to but not including _TextIndexes[i + 1] of _Texts,
     * so the index array holds one entry more than there are texts; indexes {0, 5, 9} give text 0
     * five bytes and text 1 four.
     */
    public static byte [] _Texts;

    /**
     * Both counts are read as unsigned 16-bit values, so each array holds up to 65535 entries.
     */
    public static final void loadTexts( DataInputStream dis ) throws Exception {
        _TextIndexes = readShortArray( dis, dis.readUnsignedShort() );
        _Texts = readByteArray( dis, dis.readUnsignedShort() );
    }

    public static final int textLength( int textIndex ) {
        return _TextIndexes[ textIndex + 1 ] - _TextIndexes[ textIndex ];
    }

    public static final int copyText( int textIndex, byte [] dest ) {
        int sz = textLength( textIndex );
        System.arraycopy( _Texts, _TextIndexes[ textIndex ], dest, 0, sz );
        return sz;
    }

    /**
     * Writes the decimal digits of _value as values 0 to 9, not characters, from index 0 and
     * returns their count. The first loop counts digits so the second can fill backwards: 305
     * counts 3 and writes 5, 0, 3 at indexes 2, 1, 0. Zero still yields one digit, and ten bytes
     * hold any non-negative int.
     */
    public static final int copyNumber( byte [] _dest, int _value ) {
        int i = 0;
        int tmp = _value;
        do {
            i++;
        } while( ( tmp /= 10 ) != 0 );
        tmp = i;
        int value = _value;
        do {
            _dest[ --tmp ] = (byte)( value % 10 );
            value /= 10;
        } while( tmp > 0 );
        return i;
    }

    /**
     * Replaces the first byte equal to _repl with _textLen bytes of _text and returns the new
     * length; _pattern needs room for _patternLen + _textLen - 1 bytes. The tail moves first so
     * the insertion cannot overwrite it: a#b with xyz moves b from 2 to 4, writes xyz at 1 to 3
     * and returns 5. Zero-length text just removes the marker; without a match the length is
     * returned unchanged.
     */
    public static final int replaceWithText( byte [] _pattern, int _patternLen,
                                             byte _repl, byte [] _text, int _textStart, int _textLen ) {
        for( int i = 0; i < _patternLen; i++ ) {
            if( _pattern[ i ] == _repl ) {
                System.arraycopy( _pattern, i + 1, _pattern, i + _textLen,
                                  _patternLen - 1 - i );
                System.arraycopy( _text, _textStart, _pattern, i, _textLen );
                return _patternLen + _textLen - 1;
            }
        }
        return _patternLen;
    }

    /**
     * Takes the bounds of stored text _textIndex from the text table and inserts its bytes at the
     * first _pat byte.
     */
    public static final int replaceWithText( byte [] _pattern, int _patternLen,
                                             byte _pat, int _textIndex ) {
        final short ts;
        return replaceWithText( _pattern, _patternLen, _pat, _Texts,
                                ( ts = _TextIndexes[ _textIndex ] ),
                                _TextIndexes[ _textIndex + 1 ] - ts );
    }

    /**
     * Inserts the digits as values 0 to 9, the same glyph codes drawNumber renders.
     */
    public static final int replaceWithNumber( byte [] _pattern, int _patternLen,
                                               byte _pat, int _value ) {
        byte [] buf = new byte[ 10 ];
        return replaceWithText( _pattern, _patternLen, _pat, buf, 0, copyNumber( buf, _value ) );
    }

    // -------------------------------------------------------------------------
    // FONTS
    // -------------------------------------------------------------------------

    public static final int CHAR_SPACE = -1;
    /**
     * Codes -1 to -13 are spacing codes: nothing is drawn and the advance is the font's space
     * width. Lower codes are not special; they are masked to unsigned glyph indexes, so byte -128
     * means glyph 128.
     */
    public static final int CHAR_CR = -2;
    public static final int CHAR_TAB = -3;

    public static final int CHAR_USER_0 = -4;
    public static final int CHAR_USER_1 = -5;
    public static final int CHAR_USER_2 = -6;
    public static final int CHAR_USER_3 = -7;
    public static final int CHAR_USER_4 = -8;
    public static final int CHAR_USER_5 = -9;
    public static final int CHAR_USER_6 = -10;
    public static final int CHAR_USER_7 = -11;
    public static final int CHAR_USER_8 = -12;
    public static final int CHAR_USER_9 = -13;

    /**
     * The comparisons in charWidthAdvance and drawChar rely on this equalling the lowest special
     * code, CHAR_USER_9.
     */
    public static final int CHAR_LAST = -13;

    /**
     * Per-font tables indexed by font number: glyph code selects a cell in _FontX, _FontY and
     * _FontW, all glyphs share height _FontH, and a null _FontImage marks a font as not loaded.
     */
    private static final byte [][] _FontX = new byte [ Fonts.FONT_COUNT ][];
    private static final byte [][] _FontY = new byte [ Fonts.FONT_COUNT ][];
    private static final byte [][] _FontW = new byte [ Fonts.FONT_COUNT ][];
    private static final byte [] _FontH = new byte [ Fonts.FONT_COUNT ];
    private static final byte [] _FontSpace = new byte [ Fonts.FONT_COUNT ];
    private static final byte [] _FontInterChar = new byte [ Fonts.FONT_COUNT ];
    private static final Image [] _FontImage = new Image [ Fonts.FONT_COUNT ];

    /**
     * Reads glyph count, the three glyph arrays, height, space width and a gap stored as 1 minus
     * the read byte, then the glyph sheet as a packed PNG. When font i is already loaded nothing
     * is read and the stream stays where it is.
     */
    public static final void loadFont( DataInputStream dis, int i ) throws Exception {
        if( _FontImage[ i ] == null ) {
            int charsCount = dis.readUnsignedByte();
            _FontX[ i ] = readByteArray( dis, charsCount );
            _FontY[ i ] = readByteArray( dis, charsCount );
            _FontW[ i ] = readByteArray( dis, charsCount );
            _FontH[ i ] = dis.readByte();
            _FontSpace[ i ] = dis.readByte();
            _FontInterChar[ i ] = (byte)( 1 - dis.readByte() );
            _FontImage[ i ] = loadImage( dis );
        }
    }

    /**
     * Clearing the image makes the next loadFont for this slot read again; height, space and gap
     * values stay set.
     */
    public static final void unloadFont( int i ) {
        _FontX[ i ] = null;
        _FontY[ i ] = null;
        _FontW[ i ] = null;
        _FontImage[ i ] = null;
        System.gc();
    }

    /**
     * Adds the font gap to either the space width or the glyph's own width; width 5 with gap 1
     * advances 6.
     */
    public static final int charWidthAdvance( int font, int charCode ) {
        if( charCode <= CHAR_LAST ) {
            charCode &= 0xff;
        }
        return ( charCode < 0 ? _FontSpace[ font ] : _FontW[ font ][ charCode ] )
                + _FontInterChar[ font ];
    }

    /**
     * Draws by top-left corner and returns the advance so drawText can step x.
     */
    private static final int drawChar( int font, int charCode, int x, int y ) {
        if( charCode <= CHAR_LAST ) {
            charCode &= 0xff;
        }
        if( charCode >= 0 ) {
            grActive.drawRegion( _FontImage[ font ], _FontX[ font ][ charCode ], _FontY[ font ][ charCode ],
                                 _FontW[ font ][ charCode ], _FontH[ font ], 0, x, y, Graphics.TOP | Graphics.LEFT );
        }
        return charWidthAdvance( font, charCode );
    }

    public static final int textWidthAdvance( int font, int textIndex ) {
        return textWidthAdvance( font, _Texts,
                                 _TextIndexes[ textIndex ],
                                 _TextIndexes[ textIndex + 1 ] );
    }

    /**
     * The sum includes the gap after the last character.
     */
    public static final int textWidthAdvance( int font, byte [] text, int start, int finish ) {
        int width = 0;
        for( int i = start; i < finish; i++ ) {
            width += charWidthAdvance( font, text[ i ] );
        }
        return width;
    }

    /**
     * Drops the trailing gap so the width covers only the drawn glyphs: three glyphs of width 5
     * with gap 1 give 18 - 1 = 17. drawText aligns with this width.
     */
    public static final int textWidthTotal( int font, byte [] text, int start, int finish ) {
        return textWidthAdvance( font, text, start, finish ) - _FontInterChar[ font ];
    }

    public static final int textWidthTotal( int font, int textIndex ) {
        return textWidthTotal( font, _Texts,
                               _TextIndexes[ textIndex ],
                               _TextIndexes[ textIndex + 1 ] );
    }

    public static final int textHeight( int font ) {
        return _FontH[ font ];
    }

    public static final void drawText( int font, int textIndex, int x, int y, int anchor ) {
        drawText( font, _Texts,
                  _TextIndexes[ textIndex ],
                  _TextIndexes[ textIndex + 1 ],
                  x, y, anchor );
    }

    /**
     * Shifts the start by the anchor before drawing: the low two bits select a horizontal offset
     * from the total width, and any value above 3 carries a row in the upper bits, offset by font
     * height. AA_CENTER 5 with width 40 and height 10 moves x by -20 and y by -5; each character
     * then advances x.
     */
    public static final void drawText( int font, byte [] text, int start, int finish,
                                       int x, int y, int anchor ) {
        if( ( anchor & 3 ) != 0 ) {
            x += __anchorOffset( anchor & 3, textWidthTotal( font, text, start, finish ) );
        }
        if( anchor > 3 ) {
            y += __anchorOffset( anchor >>> 2, textHeight( font ) );
        }
        for( int i = start; i < finish; i++ ) {
            x += drawChar( font, text[ i ], x, y );
        }
    }

    /**
     * Draws the decimal digits as glyph codes 0 to 9 in the given font.
     */
    public static final void drawNumber( int font, int number, int x, int y, int anchor ) {
        byte [] buf = new byte[ 10 ];
        drawText( font, buf, 0, copyNumber( buf, number ), x, y, anchor );
    }

    // draws each digit as an 11x13 cell cut from the colour digit strip
    public static final void drawColorNumber( int number, int x, int y ) {
        String dig = String.valueOf( number );
        int offset = 0;
        int digitW = 11;
        int digitH = 13;
        for( int index = 0; index < dig.length(); ++index ) {
            int digit = Integer.parseInt( dig.substring( index, index + 1 ) );
            
            // Digit 4 places the strip at x - 44 + offset, so its columns 44 to 54 show through
            // the 11-wide clip.
            grActive.setClip( x + offset, y, digitW, digitH );
            grActive.drawImage( images[ D.IMAGE_COLOR_FONT ], x - digit * digitW + offset, y, 0 );
            offset += digitW;
        }
        Dev.restoreClip();
    }


    // -------------------------------------------------------------------------
    // MY LEVEL COMPLETE DRAWING
    // -------------------------------------------------------------------------
    // {x, y, w} of each symbol in image 13 (letters in row 0, digits in row 45), BOMB_NUMBERS in
    // image 15 (the prefix, then digits) and {x, w} of CUBES in image 14
    public static final char [][] LEVEL = { { 0, 0, 12 }, { 12, 0, 12 }, { 24, 0, 12 }, { 12, 0, 12 }, { 0, 0, 12 } };
    
    /**
     * Repeated letters share a cell: LEVEL's first and fifth entries are equal, as are its second
     * and fourth, and COMPLETE, GAME and OVER reuse entries too. The third value is also the pen
     * advance used by the banner drawers.
     */
    public static final char [][] COMPLETE = { { 36, 0, 12 }, { 48, 0, 12 }, { 60, 0, 12 }, { 72, 0, 12 },
                                               { 0, 0, 12 }, { 12, 0, 12 }, { 84, 0, 12 }, { 12, 0, 12 } };
    
    public static final char [][] GAME = { { 96, 0, 12 }, { 108, 0, 12 }, { 60, 0, 12 }, { 12, 0, 12 } };
    
    public static final char [][] OVER = { { 48, 0, 12 }, { 24, 0, 12 }, { 12, 0, 12 }, { 120, 0, 12 } };

    public static final char [][] YOU = { { 132, 0, 12 }, { 48, 0, 12 }, { 144, 0, 12 } };
    
    public static final char [][] WIN = { { 156, 0, 12 }, { 168, 0, 12 }, { 180, 0, 12 } };

    /**
     * Indexed directly by digit value and each 11 wide, so a number spans 11 pixels per digit,
     * which drawSpecialNumber uses to centre it.
     */
    public static final char [][] NUMBERS = { { 0, 45, 11 }, { 11, 45, 11 }, { 22, 45, 11 }, { 33, 45, 11 },
                                              { 44, 45, 11 }, { 55, 45, 11 }, { 66, 45, 11 }, { 77, 45, 11 },
                                              { 88, 45, 11 }, { 99, 45, 11 } };

    /**
     * Digit d uses entry d + 1, 9 wide; the prefix in entry 0 is 13 wide.
     */
    public static final char [][] BOMB_NUMBERS = { { 0, 0, 13 }, { 13, 0, 9 }, { 22, 0, 9 }, { 31, 0, 9 },
                                                   { 40, 0, 9 }, { 49, 0, 9 }, { 58, 0, 9 }, { 67, 0, 9 },
                                                   { 76, 0, 9 }, { 85, 0, 9 }, { 94, 0, 9 } };

    /**
     * The three cubes are each 19 wide and sit side by side.
     */
    public static final char [][] CUBES = { { 0, 19 }, { 19, 19 }, { 38, 19 } };

    // layout of action symbols: x, y and width indices, fixed height
    private static final int ACTION_SYMBOL_X = 0;
    private static final int ACTION_SYMBOL_Y = 1;
    private static final int ACTION_SYMBOL_W = 2;
    /**
     * Every symbol cell is clipped to this height.
     */
    private static final int ACTION_SYMBOL_H = 15;

    // size of Cube
    private static final int CUBE_H = 19;

    /**
     * Shows one cell of the mono font image: the clip limits drawing to the cell's size at (x, y)
     * and the whole image is offset by the cell position, so only that cell shows. The clip stays
     * narrowed, so callers end with restoreClip.
     */
    public static final void drawActionSymbol( int x, int y, char [] symbol ) {
        grActive.setClip( x, y, symbol[ ACTION_SYMBOL_W ], ACTION_SYMBOL_H );
        grActive.drawImage( images[ D.IMAGE_MONO_FONT ], x - symbol[ ACTION_SYMBOL_X ],
                            y - symbol[ ACTION_SYMBOL_Y ], 0 );
    }
    
    /**
     * Same clipping technique on the cube strip; cube must be 0, 1 or 2.
     */
    public static final void drawCubes( int x, int y, int cube ) {
        grActive.setClip( x, y, CUBES[ cube ][ 1 ], CUBE_H );
        grActive.drawImage( images[ D.IMAGE_CUBES ], x - CUBES[ cube ][ 0 ],
                            y, 0 );
    }
    
    /**
     * Draws the symbols left to right, advancing by each width. Array equals compares identity, so
     * the extra cubes appear only when the YOU or WIN array itself is passed: around the start
     * before the letters for YOU, around the end after them for WIN.
     */
    public static final void drawActionBanner( int x, int y, char [][] banner ) {
        int tmp_x = x;
        
        if( banner.equals( YOU ) ) {
            Dev.drawCubes( tmp_x - 20, y - 5, 0 );
            Dev.drawCubes( tmp_x - 10, y - 22, 1 );
            Dev.drawCubes( tmp_x + 10, y - 18, 2 );
        } 
        
        for( int i = 0; i < banner.length; ++i ) {
            Dev.drawActionSymbol( tmp_x, y, banner[ i ] );
            tmp_x += banner[ i ][ 2 ];
        }
        
        if( banner.equals( WIN ) ) {
            Dev.drawCubes( tmp_x + 4, y, 0 );
            Dev.drawCubes( tmp_x - 4, y + 18, 1 );
            Dev.drawCubes( tmp_x - 24, y + 16, 2 );
        }
        Dev.restoreClip();
    }
    
    /**
     * Fixed positions on the 176 by 220 screen; LEVEL spans 60 pixels and COMPLETE 96.
     */
    public static final void drawLevelComplete() {
        int tmp_y = 88;
        int tmp_x = 53;
        for( int i = 0; i < Dev.LEVEL.length; ++i ) {
            Dev.drawActionSymbol( tmp_x, tmp_y, LEVEL[ i ] );
            tmp_x += Dev.LEVEL[ i ][ 2 ];
        }
        
        tmp_y = 132;
        tmp_x = 31;
        for( int i = 0; i < Dev.COMPLETE.length; ++i ) {
            Dev.drawActionSymbol( tmp_x, tmp_y, Dev.COMPLETE[ i ] );
            tmp_x += Dev.COMPLETE[ i ][ 2 ];
        }
        
        Dev.restoreClip();
    }
    
    /**
     * Draws the 13 by 13 prefix at (x, y), then each digit d from entry d + 1, stepping by its
     * width; for 25 the digits land at x + 13 and x + 22.
     */
    public static void drawBombNumber( int number, int x, int y ) {
        String dig = String.valueOf( number );  // convert int to String
        int dig_len = dig.length();
        
        Dev.grActive.setClip( x, y, 13, 13 );
        Dev.grActive.drawImage( Dev.images[ D.IMAGE_BOMB_SHRIFT ], x, y, 0 );
        
        int tmp = x + Dev.BOMB_NUMBERS[ 0 ][ 2 ];
        for( int index = 0; index < dig_len; ++index ) {
            int digit = Integer.parseInt( dig.substring( index, index + 1 ) );
            
            Dev.grActive.setClip( tmp, y, Dev.BOMB_NUMBERS[ digit + 1 ][ 2 ], 13 );
            Dev.grActive.drawImage( Dev.images[ D.IMAGE_BOMB_SHRIFT ], tmp - Dev.BOMB_NUMBERS[ digit + 1 ][ 0 ],
                                    y - Dev.BOMB_NUMBERS[ digit + 1 ][ 1 ], 0 );
            tmp += Dev.BOMB_NUMBERS[ digit + 1 ][ 2 ];
        }
    }
    
    /**
     * Draws LEVEL and the level number, framed by cubes placed as drawActionBanner places them for
     * YOU and WIN. One digit starts at 42, longer numbers at 38: level 7 ends its letters at 102,
     * draws the digit at 114 and places the closing cubes from 125.
     */
    public static void drawLevel( int level ) {
        String dig = String.valueOf( level );
        int dig_len = dig.length();
        
        int tmp_x;
        
        if( dig_len == 1 ) {
            tmp_x = 42;
        } else {
            tmp_x = 38;
        }
         
        int tmp_y = 103;        
        
        Dev.drawCubes( tmp_x - 20, tmp_y - 5, 0 );
        Dev.drawCubes( tmp_x - 10, tmp_y - 22, 1 );
        Dev.drawCubes( tmp_x + 10, tmp_y - 18, 2 );

        for( int i = 0; i < Dev.LEVEL.length; ++i ) {
            Dev.drawActionSymbol( tmp_x, tmp_y, LEVEL[ i ] );
            tmp_x += Dev.LEVEL[ i ][ 2 ];
        }
        
        // Leaves a gap one symbol wide between the word and the digits.
        tmp_x +=  Dev.LEVEL[ 0 ][ 2 ]; 
        
        for( int index = 0; index < dig_len; ++index ) {
            int digit = Integer.parseInt( dig.substring( index, index + 1 ) );
            
            Dev.drawActionSymbol( tmp_x, tmp_y, NUMBERS[ digit ] );
            tmp_x += Dev.NUMBERS[ digit ][ 2 ];
        }
        
        Dev.drawCubes( tmp_x + 4, tmp_y, 0 );
        Dev.drawCubes( tmp_x - 4, tmp_y + 18, 1 );
        Dev.drawCubes( tmp_x - 24, tmp_y + 16, 2 );
        Dev.restoreClip();
    }
    
    /**
     * Centres the digits on x, with an optional 15-wide sign glyph before them: the start moves
     * left by half of 11 per digit, 8 more when a glyph is drawn, and the digits begin 15 later.
     * 25 at x 88 with + gives start 69, glyph 69 to 84, digits at 84 and 95. Other strings draw no
     * glyph but still shift the digits 15 right.
     */
    public static final void drawSpecialNumber( String sign, int number, int x, int y ) {
        String dig = String.valueOf( number );  // convert int to String
        int dig_len = dig.length();
        
        int tmp = x - dig_len * Dev.NUMBERS[ 0 ][ 2 ] / 2;
        
        if( sign.equals( "" ) ) {
            tmp -= 8;
            
            Dev.grActive.setClip( tmp, y, 15, 15 );
            Dev.grActive.drawImage( Dev.images[ D.IMAGE_MONO_FONT ], tmp - 54, y - 15, 0 );
        } else if( sign.equals( "+" ) ) {
            tmp -= 8;
        
            Dev.grActive.setClip( tmp, y, 15, 15 );
            Dev.grActive.drawImage( Dev.images[ D.IMAGE_MONO_FONT ], tmp - 73,
                                    y - 30, 0 );
        }
        
        tmp += 15;
        
        for( int index = 0; index < dig_len; ++index ) {
            int digit = Integer.parseInt( dig.substring( index, index + 1 ) );
            
            Dev.drawActionSymbol( tmp, y, NUMBERS[ digit ] );
            tmp += Dev.NUMBERS[ digit ][ 2 ];
        }
    }
    
    /**
     * The symbol and digit drawers call this after narrowing the clip to each cell.
     */
    public static final void restoreClip() {
        Dev.grActive.setClip( 0, 0, Dev.W, Dev.H );
    }
    
    
    // -------------------------------------------------------------------------
    // FILE I/O
    // -------------------------------------------------------------------------

    public static final DataInputStream getFile( String file ) {
        // Looks the name up through M's class; getResourceAsStream returns null for a missing
        // resource, and the wrapping stream then fails on its first read.
        return new DataInputStream( M.instance.getClass().getResourceAsStream( file ) );
    }

    public static final DataInputStream getAmrStream( byte [] data ) {
        return new DataInputStream( new ByteArrayInputStream( data ) );
    }

    /**
     * readFully throws EOFException when fewer than _count bytes remain.
     */
    public static final byte [] readByteArray( DataInputStream dis, int _count ) throws Exception {
        byte [] _arr = new byte[ _count ];
        dis.readFully( _arr );
        return _arr;
    }

    /**
     * Stores bytes as unsigned 0 to 255, so 0xFF becomes 255 rather than -1.
     */
    public static final short [] readByteArrayAsShort( DataInputStream dis, int _count ) throws Exception {
        short [] _arr = new short[ _count ];
        for( int i = 0; i < _count; i++ ) {
            _arr[ i ] = (short) dis.readUnsignedByte();
        }
        return _arr;
    }

    /**
     * Values are read as big-endian signed 16-bit numbers.
     */
    public static final short [] readShortArray( DataInputStream dis, int _count ) throws Exception {
        short [] _arr = new short[ _count ];
        for( int i = 0; i < _count; i++ ) {
            _arr[ i ] = dis.readShort();
        }
        return _arr;
    }

    public static final boolean [] readBoolArray( DataInputStream dis, int _count ) throws Exception {
        boolean [] _arr = new boolean[ _count ];
        for( int i = 0; i < _count; i++ ) {
            _arr[ i ] = dis.readBoolean();
        }
        return _arr;
    }

    // -------------------------------------------------------------------------
    // STORE
    // -------------------------------------------------------------------------

    public static final DataInputStream storeGet( String record ) {
        // Reads record 1 of an existing store as a stream; passing false stops openRecordStore
        // from creating the store, so a missing store, like any other failure, returns null.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore( record, false );
            byte arr[] = rs.getRecord( 1 );
            rs.closeRecordStore();
            return new DataInputStream( new ByteArrayInputStream( arr ) );
        } catch( Exception e ) {
            storeClose( rs );
            return null;
        }
    }

    /**
     * Deleting the store first makes the new record the first one in a fresh store, which storeGet
     * reads as record 1. Failures are ignored.
     */
    public static void storeSet( String record, ByteArrayOutputStream baos ) {
        RecordStore rs = null;
        try {
            storeDelete( record );
            rs = RecordStore.openRecordStore( record, true );
            rs.addRecord( baos.toByteArray(), 0, baos.size() );
            rs.closeRecordStore();
        } catch( Exception e ) {
            storeClose( rs );
        }
    }

    /**
     * A null rs, as after a failed open, throws here and is ignored.
     */
    public static void storeClose( RecordStore rs ) {
        try {
            rs.closeRecordStore();
        } catch( Exception e ) {
        }
    }

    /**
     * Deleting a missing store throws and is ignored, so storeSet can call this whether or not the
     * store exists.
     */
    public static void storeDelete( String record ) {
        try {
            RecordStore.deleteRecordStore( record );
        } catch( Exception e ) {
        }
    }

    /**
     * Forces a paint and waits for it: clears C.bPaintOk, queues a repaint, lets serviceRepaints
     * run pending paints, then yields until C.bPaintOk is true again.
     */
    public static final void Load_Repaint() {
        C.bPaintOk = false;
        C.instance.repaint();
        C.instance.serviceRepaints();
        while( !C.bPaintOk ) {
            Thread.yield();
        }
    }

    /**
     * Stops sound first, then the MIDlet; any exception from destroyApp is ignored.
     */
    public static final void terminate() {
        // stop music
        Snd.sndStop();
        
        // terminate
        try {
            M.instance.destroyApp( false );
        } catch( Exception e ) {
        }
    }
}
