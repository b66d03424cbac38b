/*
 * Draws for a fixed 208×320 screen through one current Graphics, which selectScreen or
 * selectBuffer points at the screen or at an offscreen image. It loads packed assets from
 * resources: images rebuilt into PNG bytes, sprite frames made from clipped image parts, two
 * bitmap fonts and a table of strings stored as glyph codes. Text and numbers are measured first
 * so an anchor can center or far-align them, then drawn glyph by glyph through a clip window on a
 * font sheet. It also wraps record-store saving, starting background tasks, waiting for a paint
 * and quitting.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Renderer {

    /**
     * Offscreen image the same 208×320 size as the clip rectangles used throughout; drawBuffer
     * copies it onto the current target.
     */
    public static Image bufferImage = Image.createImage(208, 320);
    public static Graphics bufferGraphics = bufferImage.getGraphics();
    /**
     * Per-part tables indexed by part number: the images slot holding the part, where the part
     * sits inside that image, and its width and height.
     */
    public static byte[] partImageIds;
    public static byte[] partOffsetX;
    public static byte[] partOffsetY;
    public static byte[] partWidths;
    public static byte[] partHeights;
    /**
     * frameStarts[f] is the first entry of frame f in the placement tables below, which give each
     * entry's part number and its offset from the frame origin.
     */
    public static short[] frameStarts;
    public static byte[] frameOffsetX;
    public static byte[] frameOffsetY;
    public static short[] framePartIndices;
    public static Graphics screenGraphics;
    public static Graphics currentGraphics;

    /**
     * Both selectors reset the clip to the full screen, so a clip left by earlier drawing does not
     * carry over to the new target.
     */
    public static final void selectScreen() {
        currentGraphics = screenGraphics;
        setClipRect(0, 0, 208, 320);
    }

    public static final void selectBuffer() {
        currentGraphics = bufferGraphics;
        setClipRect(0, 0, 208, 320);
    }

    public static final void drawBuffer(int x, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the buffer's top-left corner.
        currentGraphics.drawImage(bufferImage, x, y, 20);
    }

    /**
     * Reads the part count and five per-part byte tables, one more short per part, then the frame
     * starts and the placement tables. Any read error ends loading silently, keeping whichever
     * arrays were already replaced.
     */
    public static final void loadFrames(DataInputStream dis) {
        try {
            int primCount = dis.readShort();
            partImageIds = readBytes(dis, primCount);
            partOffsetX = readBytes(dis, primCount);
            partOffsetY = readBytes(dis, primCount);
            partWidths = readBytes(dis, primCount);
            partHeights = readBytes(dis, primCount);
            // Read and dropped; it must still be consumed so the frame tables that follow are read
            // from the right place.
            readShorts(dis, primCount);
            int frameCount = dis.readShort();
            frameStarts = readShorts(dis, frameCount);
            int placementCount = dis.readShort();
            framePartIndices = readShorts(dis, placementCount);
            frameOffsetX = readBytes(dis, placementCount);
            frameOffsetY = readBytes(dis, placementCount);
        }
        catch (Exception e) {
            return;
        }
    }
    /**
     * Slots filled by loadImageSlot and cleared by releaseImage; drawing code uses fixed slots
     * such as 12, 14 and 15.
     */
    public static final Image[] images = new Image[24];

    /**
     * The resource name is the slot number in decimal, so slot 7 comes from "7". On failure the
     * trace is printed and the slot keeps its old value.
     */
    public static void loadImageSlot(int imageIndex) {
        try {
            DataInputStream dis = Renderer.openResource(imageIndex + "");
            images[imageIndex] = buildImage(dis);
            dis.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if the resource cannot be opened or decoded.
     */
    public static Image loadImageResource(String filename) {
        Image result = null;
        try {
            DataInputStream dis = Renderer.openResource(filename);
            result = buildImage(dis);
            dis.close();
        }
        catch (Exception e) {
            System.out.println("-----5------");
            e.printStackTrace();
        }
        return result;
    }

    // Copies one stored PNG chunk (data plus CRC); a length of -1 means the chunk is absent.
    private static void copyChunk(DataInputStream in, DataOutputStream out, int type) throws Exception {
        int len;
        if ((len = in.readShort()) == -1) {
            return;
        }
        // The four extra bytes are the stored CRC, copied through after the data.
        byte[] data = new byte[len + 4];
        in.readFully(data);
        out.writeInt(len);
        out.writeInt(type);
        out.write(data);
    }

    /**
     * Dropping the reference before System.gc lets the image memory be reclaimed.
     */
    public static final void releaseImage(int imageIndex) {
        images[imageIndex] = null;
        System.gc();
    }

    // Rebuilds a PNG: signature, IHDR, PLTE, tRNS, IDAT and a fixed IEND chunk.
    private static final Image buildImage(DataInputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream out;
        (out = new DataOutputStream(bos)).writeInt(-1991225785);
        out.writeInt(218765834);
        copyChunk(in, out, 1229472850);
        copyChunk(in, out, 1347179589);
        copyChunk(in, out, 1951551059);
        copyChunk(in, out, 1229209940);
        out.writeInt(0);
        out.writeInt(1229278788);
        out.writeInt(-1371381630);
        return Image.createImage(bos.toByteArray(), 0, bos.size());
    }

    /**
     * Yields until the previous task number has been cleared, then posts the new one and runs
     * GameView.instance on a fresh thread.
     */
    public static final void startTask(int task) {
        while (GameView.pendingTask != 0) {
            Thread.yield();
        }
        GameView.pendingTask = task;
        new Thread(GameView.instance).start();
    }

    public static final void drawImageAt(int imageIndex, int x, int y, int anchor) {
        currentGraphics.drawImage(images[imageIndex], x, y, anchor);
    }

    public static final void drawImageOrigin(int imageIndex) {
        currentGraphics.drawImage(images[imageIndex], 0, 0, 20);
    }
    /**
     * Example: centering a 40-pixel width gives -(40 >>> 1) = -20. Kind 0 is never passed by the
     * callers, which test the anchor bits first.
     */
    private static final int[] shifts = new int[]{31, 1, 0};

    // Alignment offset: kind 1 centers, kind 2 aligns to the far edge.
    private static int shiftValue(int kind, int value) {
        return -(value >>> shifts[kind]);
    }

    /**
     * Each placement draws its part's whole image shifted by the part's offset but clipped to the
     * part's size, so only that part's region of a shared image shows.
     */
    public static void drawSprite(int frameIndex, int x, int y) {
        currentGraphics.setClip(0, 0, 208, 320);
        int idx = frameStarts[frameIndex];
        // A frame's entries end at a negative part index, not at the next frame's start.
        while (framePartIndices[idx] >= 0) {
            int part = framePartIndices[idx];
            int sx = x + frameOffsetX[idx];
            int sy = y + frameOffsetY[idx];
            if (clipIfVisible(currentGraphics, sx, sy, partWidths[part], partHeights[part])) {
                currentGraphics.drawImage(images[partImageIds[part]], sx - partOffsetX[part], sy - partOffsetY[part], 20);
            }
            ++idx;
        }
        resetClip();
    }

    /**
     * Rejects only rectangles lying wholly left of, above, right of or below the 208×320 screen;
     * partly visible ones are clipped to their own rectangle.
     */
    private static boolean clipIfVisible(Graphics g, int x, int y, int width, int height) {
        if (width + x < 0) {
            return false;
        }
        if (height + y < 0) {
            return false;
        }
        if (x > 208) {
            return false;
        }
        if (y > 320) {
            return false;
        }
        g.setClip(x, y, width, height);
        return true;
    }

    public static final void setClipRect(int x, int y, int width, int height) {
        currentGraphics.setClip(x, y, width, height);
    }

    public static final void setColor(int color) {
        currentGraphics.setColor(color);
    }

    public static final void setRgb(int r, int g, int b) {
        currentGraphics.setColor(r, g, b);
    }

    public static final void fillRect(int x, int y, int width, int height) {
        currentGraphics.fillRect(x, y, width, height);
    }
    /**
     * String i is glyphData from glyphOffsets[i] up to but excluding glyphOffsets[i + 1], so the
     * offsets need one more entry than there are strings.
     */
    public static short[] glyphOffsets;
    public static byte[] glyphData;

    public static final void loadTexts(DataInputStream dis) throws Exception {
        glyphOffsets = readShorts(dis, dis.readUnsignedShort());
        int dataLen = dis.readUnsignedShort();
        glyphData = readBytes(dis, dataLen);
    }

    public static final int getGlyphLength(int index) {
        return (glyphOffsets[index + 1] - glyphOffsets[index]);
    }

    /**
     * temp must hold at least getGlyphLength(index) bytes; returns the number copied.
     */
    public static final int copyGlyph(int index, byte[] temp) {
        int count = getGlyphLength(index);
        System.arraycopy(glyphData, glyphOffsets[index], temp, 0, count);
        return count;
    }

    /**
     * Writes value's decimal digits most significant first as raw numbers 0 to 9, not characters,
     * and returns their count. For 305 the first loop counts 3 digits and the second fills buf
     * with 3, 0, 5 from the end backwards. These bytes then act directly as glyph indices 0 to 9,
     * and the callers' 10-byte buffers fit the ten digits of Integer.MAX_VALUE.
     */
    private static int writeDecimal(byte[] buf, int value) {
        int len = 0;
        int n = value;
        do {
            ++len;
        } while ((n /= 10) != 0);

        int i = len;
        int v = value;
        do {
            buf[--i] = (byte) (v % 10);
            v /= 10;
        } while (i > 0);
        return len;
    }
    /**
     * Metrics for two fonts, filled by loadFont: each glyph's position in its sheet and its width,
     * plus one glyph height, space width and spacing per font.
     */
    private static final byte[][] glyphOffsetX = new byte[2][];
    private static final int[][] glyphOffsetY = new int[2][];
    private static final byte[][] glyphWidths = new byte[2][];
    private static final byte[] glyphHeights = new byte[2];
    private static final byte[] spaceWidths = new byte[2];
    private static final byte[] charSpacing = new byte[2];
    private static final Image[] fontImages = new Image[2];

    /**
     * Loads a font only once; if the slot is already filled the stream is left unread. The spacing
     * byte is kept as 1 minus its value, and the sheet follows in the same packed form buildImage
     * reads.
     */
    public static final void loadFont(DataInputStream dis, int fontIndex) throws Exception {
        if (fontImages[fontIndex] == null) {
            int count = dis.readUnsignedByte();
            glyphOffsetX[fontIndex] = readBytes(dis, count);
            glyphOffsetY[fontIndex] = readUnsignedBytes(dis, count);
            glyphWidths[fontIndex] = readBytes(dis, count);
            glyphHeights[fontIndex] = dis.readByte();
            spaceWidths[fontIndex] = dis.readByte();
            charSpacing[fontIndex] = (byte) (1 - dis.readByte());
            fontImages[fontIndex] = buildImage(dis);
        }
    }

    /**
     * Bytes -128 to -13 are remapped to 128 to 243 (for example -56 becomes 200), while -12 to -1
     * stay negative and count as a space. The spacing is added after every character.
     */
    public static final int charAdvance(int fontIndex, int charCode) {
        if (charCode <= -13) {
            charCode &= 255;
        }
        return (charCode < 0 ? spaceWidths[fontIndex] : glyphWidths[fontIndex][charCode])
                + charSpacing[fontIndex];
    }

    /**
     * The clip is one glyph cell, and the whole font sheet is drawn offset so only that glyph
     * lands at x, y. Negative codes draw nothing but still advance by the space width.
     */
    private static final int drawChar(int fontIndex, int charCode, int x, int y) {
        if (charCode <= -13) {
            charCode &= 255;
        }
        if (charCode >= 0) {
            currentGraphics.setClip(x, y, glyphWidths[fontIndex][charCode], glyphHeights[fontIndex]);
            currentGraphics.drawImage(fontImages[fontIndex], x - glyphOffsetX[fontIndex][charCode],
                    y - glyphOffsetY[fontIndex][charCode], 20);
        }
        resetClip();
        return charAdvance(fontIndex, charCode);
    }

    private static int sumAdvance(int fontIndex, byte[] chars, int start, int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            width += charAdvance(fontIndex, chars[i]);
        }
        return width;
    }

    /**
     * Drops the spacing added after the last character, so the width runs from the first glyph's
     * left edge to the last glyph's right edge; an empty range gives minus the spacing.
     */
    public static final int measureText(int fontIndex, byte[] chars, int start, int end) {
        return sumAdvance(fontIndex, chars, start, end) - charSpacing[fontIndex];
    }

    private static int lineHeight(int fontIndex) {
        return glyphHeights[fontIndex];
    }

    public static final void drawGlyphString(int fontIndex, int glyphIndex, int x, int y, int anchor) {
        drawTextBytes(fontIndex, glyphData, glyphOffsets[glyphIndex],
                glyphOffsets[glyphIndex + 1], x, y, anchor);
    }

    public static final void drawTextBytes(int fontIndex, byte[] chars, int start, int end, int x, int y, int anchor) {
        if ((anchor & 3) != 0) {
            x += shiftValue(anchor & 3, measureText(fontIndex, chars, start, end));
        }
        if (anchor > 3) {
            y += shiftValue(anchor >>> 2, lineHeight(fontIndex));
        }
        for (int i = start; i < end; ++i) {
            x += drawChar(fontIndex, chars[i], x, y);
        }
    }

    /**
     * The table string and the digits are measured together, so the anchor aligns them as one line
     * with the digits right after the string.
     */
    public static void drawGlyphNumber(int fontIndex, int glyphIndex, int value, int x, int y, int anchor) {
        byte[] digits = new byte[10];
        int len = writeDecimal(digits, value);
        int width = measureText(fontIndex, glyphData, glyphOffsets[glyphIndex], glyphOffsets[glyphIndex + 1])
                + measureText(fontIndex, digits, 0, len);
        if ((anchor & 3) != 0) {
            x += shiftValue(anchor & 3, width);
        }
        if (anchor > 3) {
            y += shiftValue(anchor >>> 2, lineHeight(fontIndex));
        }
        for (int i = glyphOffsets[glyphIndex]; i < glyphOffsets[glyphIndex + 1]; ++i) {
            x += drawChar(fontIndex, glyphData[i], x, y);
        }
        for (int i = 0; i < len; ++i) {
            x += drawChar(fontIndex, digits[i], x, y);
        }
    }

    public static final void drawTextNumber(int fontIndex, int value, int x, int y, int anchor) {
        byte[] digits = new byte[10];
        int len = writeDecimal(digits, value);
        drawTextBytes(fontIndex, digits, 0, len, x, y, anchor);
    }

    /**
     * Slot 12 is a strip of 11×16 digit cells, digit d at d*11 pixels in. For 47 the 4 is drawn
     * with the image at x - 44, clipped to x..x+11, and the 7 at x + 11 - 77, clipped to the next
     * cell.
     */
    public static final void drawScore(int value, int x, int y) {
        String digits = String.valueOf(value);
        int offset = 0;
        for (int i = 0; i < digits.length(); ++i) {
            int digit = Integer.parseInt(digits.substring(i, i + 1));
            currentGraphics.setClip(x + offset, y, 11, 16);
            currentGraphics.drawImage(images[12], x - digit * 11 + offset, y, 0);
            offset += 11;
        }
        resetClip();
    }
    /**
     * In digitMetrics, row 0 gives the leading cell's width and row d + 1 the source x, y and
     * width of digit d in slot 15; in labelMetrics a row gives a label's source x and width in
     * slot 14.
     */
    public static final char[][] digitMetrics = Dev.BOMB_NUMBERS;

    public static final char[][] labelMetrics = Dev.CUBES;

    private static void drawLabel(int x, int y, int index) {
        currentGraphics.setClip(x, y, labelMetrics[index][1], 28);
        currentGraphics.drawImage(images[14], x - labelMetrics[index][0], y, 0);
        resetClip();
    }

    /**
     * Three labels on each side and a table string centered both ways at 104, 160, half the screen
     * width; drawMenu uses the same layout with a number.
     */
    public static final void drawHud() {
        drawLabel(6, 120, 0);
        drawLabel(27, 100, 1);
        drawLabel(52, 112, 2);
        drawGlyphString(1, 35, 104, 160, 5);
        drawLabel(178, 173, 0);
        drawLabel(153, 191, 1);
        drawLabel(127, 180, 2);
        resetClip();
    }

    /**
     * Draws the 13×13 cell at the top-left of slot 15 first, then each digit of value from its own
     * cell, advancing by each cell's width.
     */
    public static void drawDigits(int value, int x, int y) {
        String digits = String.valueOf(value);
        int len = String.valueOf(value).length();
        Renderer.currentGraphics.setClip(x, y, 13, 13);
        Renderer.currentGraphics.drawImage(images[15], x, y, 0);
        x += digitMetrics[0][2];
        for (int i = 0; i < len; ++i) {
            int digit = Integer.parseInt(digits.substring(i, i + 1));
            Renderer.currentGraphics.setClip(x, y, digitMetrics[digit + 1][2], 13);
            Renderer.currentGraphics.drawImage(images[15], x - digitMetrics[digit + 1][0], y - digitMetrics[digit + 1][1], 0);
            x += digitMetrics[digit + 1][2];
        }
        resetClip();
    }

    public static void drawMenu(int value) {
        drawLabel(1, 125, 0);
        drawLabel(28, 108, 1);
        drawLabel(57, 120, 2);
        drawGlyphNumber(1, 36, value, 104, 160, 5);
        drawLabel(181, 170, 0);
        drawLabel(155, 186, 1);
        drawLabel(128, 172, 2);
        resetClip();
    }

    public static final void resetClip() {
        currentGraphics.setClip(0, 0, 208, 320);
    }

    public static final DataInputStream openResource(String filename) {
        return new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(filename));
    }

    private static byte[] readBytes(DataInputStream dis, int len) throws Exception {
        byte[] result = new byte[len];
        dis.readFully(result);
        return result;
    }

    private static int[] readUnsignedBytes(DataInputStream dis, int len) throws Exception {
        int[] result = new int[len];
        for (int i = 0; i < len; ++i) {
            result[i] = dis.readUnsignedByte();
        }
        return result;
    }

    private static short[] readShorts(DataInputStream dis, int len) throws Exception {
        short[] result = new short[len];
        for (int i = 0; i < len; ++i) {
            result[i] = dis.readShort();
        }
        return result;
    }

    /**
     * Reads only record 1 of the store named key; returns null when the store does not exist or
     * any step fails.
     */
    public static final DataInputStream openRecord(String key) {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore(key, false);
            byte[] data = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            Dev.storeClose(recordstore);
            return null;
        }
    }

    /**
     * Deleting the store first means the recreated store's first added record gets id 1, which is
     * where openRecord reads it back.
     */
    public static void saveRecord(String key, ByteArrayOutputStream bos) {
        RecordStore recordstore = null;
        try {
            deleteRecord(key);
            recordstore = RecordStore.openRecordStore(key, true);
            recordstore.addRecord(bos.toByteArray(), 0, bos.size());
            recordstore.closeRecordStore();
        } catch (Exception e) {
            Dev.storeClose(recordstore);
            return;
        }
    }

    public static void deleteRecord(String key) {
        try {
            RecordStore.deleteRecordStore(key);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Clears the painted flag, requests a repaint and yields until GameView.painted is set true
     * again, so the caller waits for a paint before continuing.
     */
    public static final void waitForFrame() {
        GameView.painted = false;
        GameView.instance.repaint();
        GameView.instance.serviceRepaints();
        while (!GameView.painted) {
            Thread.yield();
        }
    }

    /**
     * destroyApp(false) calls notifyDestroyed; any exception is ignored.
     */
    public static final void quitApp() {
        try {
            GameMidlet.instance.destroyApp(false);
        } catch (Exception e) {
            return;
        }
    }
}
