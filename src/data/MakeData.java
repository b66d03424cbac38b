// Writes the game's data file /d, its images and sounds in the game's own formats (see Dev and Load)
// from the readable sources beside it. Run by the build: java MakeData.java <source dir> <output dir>
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakeData {

    // Glyph indices of font 0: Dev.drawNumber draws digit values, so glyphs 0..9 are the digits.
    static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,!?'-:()/<>+&";

    public static void main(String[] args) throws IOException {
        Path src = Path.of(args[0]), out = Path.of(args[1]);
        Files.createDirectories(out);
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(d);
        writeFont(dos);
        writeTexts(dos, lines(src.resolve("texts.txt")));
        writeFrames(dos, lines(src.resolve("frames.txt")));
        Files.write(out.resolve("d"), d.toByteArray());

        for (String line : lines(src.resolve("images.txt"))) {
            String[] f = line.split("\\s+");
            int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]), rgb = Integer.parseInt(f[3], 16);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xff000000 | rgb);
            // "boxT" stands for the six slot images /i(100 * (T + 1) + slot) of box type T.
            List<String> names = new ArrayList<>();
            if (!f[0].startsWith("box")) names.add(f[0]);
            else for (int s = 0; s < 6; s++) names.add("i" + (100 * (Integer.parseInt(f[0].substring(3)) + 1) + s));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            writeImage(new DataOutputStream(b), img);
            for (String name : names) Files.write(out.resolve(name), b.toByteArray());
        }
        for (int i = 0; i < 5; i++) Files.write(out.resolve(i + ".mmf"), new byte[0]);
    }

    static List<String> lines(Path p) throws IOException {
        List<String> l = new ArrayList<>();
        for (String s : Files.readAllLines(p)) if (!s.isBlank() && !s.startsWith("#")) l.add(s.trim());
        return l;
    }

    // u8 n; n x s8 X; n x s8 Y; n x s8 W; s8 height; s8 space; s8 k (inter-char 1 - k); image.
    static void writeFont(DataOutputStream dos) throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        int n = GLYPHS.length(), h = fm.getAscent() + fm.getDescent();
        int[] x = new int[n], y = new int[n], w = new int[n];
        for (int i = 0, cx = 0, cy = 0; i < n; i++) {
            w[i] = fm.charWidth(GLYPHS.charAt(i));
            if (cx + w[i] > 128) { cx = 0; cy += h; }
            x[i] = cx; y[i] = cy; cx += w[i];
        }
        BufferedImage img = new BufferedImage(128, y[n - 1] + h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(java.awt.Color.WHITE);
        for (int i = 0; i < n; i++) g.drawString(GLYPHS.substring(i, i + 1), x[i], y[i] + fm.getAscent());
        dos.writeByte(n);
        for (int[] a : new int[][] {x, y, w}) for (int v : a) dos.writeByte(v);
        dos.writeByte(h);
        dos.writeByte(fm.charWidth(' '));
        dos.writeByte(1);
        writeImage(dos, img);
    }

    // u16 m; m x s16 start offsets (m = count + 1); u16 L; L bytes. A line is "id text"; a space is
    // -1, \n a line break (-2), \i a break that starts an illustration line (-5), \N a raw byte N.
    static void writeTexts(DataOutputStream dos, List<String> file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Integer> starts = new ArrayList<>();
        for (String line : file) {
            String[] f = line.split(" ", 2);
            if (Integer.parseInt(f[0]) != starts.size()) throw new IOException("text ids out of order at " + line);
            starts.add(bytes.size());
            String t = f.length > 1 ? f[1] : "";
            for (int i = 0; i < t.length(); i++) {
                char c = t.charAt(i);
                if (c == ' ') { bytes.write(-1); continue; }
                if (c != '\\') {
                    int g = GLYPHS.indexOf(c);
                    if (g < 0) throw new IOException("no glyph for '" + c + "' in " + line);
                    bytes.write(g);
                    continue;
                }
                char e = t.charAt(++i);
                if (e == 'n') bytes.write(-2);
                else if (e == 'i') bytes.write(-5);
                else {
                    int j = i;
                    while (j < t.length() && Character.isDigit(t.charAt(j))) j++;
                    bytes.write(Integer.parseInt(t.substring(i, j)));
                    i = j - 1;
                }
            }
        }
        starts.add(bytes.size());
        dos.writeShort(starts.size());
        for (int s : starts) dos.writeShort(s);
        dos.writeShort(bytes.size());
        bytes.writeTo(dos);
    }

    // s16 S; S x s8 image, S x s8 x, y, w, h; S x s16 transform; s16 F; F x s16 first part; s16 P;
    // P x s16 sub-image (-1 ends a frame); P x s8 dx; P x s8 dy.
    static void writeFrames(DataOutputStream dos, List<String> file) throws IOException {
        List<int[]> subs = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        List<int[]> parts = new ArrayList<>();
        for (String line : file) {
            String[] f = line.split("\\s+", 2);
            if (f[0].equals("sub")) {
                subs.add(ints(f[1]));
            } else {
                starts.add(parts.size());
                for (String p : f[1].split(";")) parts.add(ints(p));
                parts.add(new int[] {-1, 0, 0});
            }
        }
        dos.writeShort(subs.size());
        for (int k = 0; k < 5; k++) for (int[] s : subs) dos.writeByte(s[k]);
        for (int[] s : subs) dos.writeShort(s[5]);
        dos.writeShort(starts.size());
        for (int s : starts) dos.writeShort(s);
        dos.writeShort(parts.size());
        for (int[] p : parts) dos.writeShort(p[0]);
        for (int k = 1; k < 3; k++) for (int[] p : parts) dos.writeByte(p[k]);
    }

    static int[] ints(String s) {
        String[] f = s.trim().split("\\s+");
        int[] v = new int[f.length];
        for (int i = 0; i < f.length; i++) v[i] = Integer.parseInt(f[i]);
        return v;
    }

    // For IHDR, PLTE, tRNS, IDAT: s16 length (-1 = absent), the chunk's data and its CRC.
    static void writeImage(DataOutputStream dos, BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] {8, 6, 0, 0, 0});
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int p = img.getRGB(x, y);
                raw.write(p >> 16); raw.write(p >> 8); raw.write(p); raw.write(p >>> 24);
            }
        }
        Deflater z = new Deflater(9);
        z.setInput(raw.toByteArray());
        z.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!z.finished()) idat.write(buf, 0, z.deflate(buf));
        if (idat.size() > 32767) throw new IOException("IDAT over 32767 bytes");
        writeChunk(dos, "IHDR", ihdr.toByteArray());
        dos.writeShort(-1);
        dos.writeShort(-1);
        writeChunk(dos, "IDAT", idat.toByteArray());
    }

    static void writeChunk(DataOutputStream dos, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        dos.writeShort(data.length);
        dos.write(data);
        dos.writeInt((int) crc.getValue());
    }
}
