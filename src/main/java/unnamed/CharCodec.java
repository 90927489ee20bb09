/*
 * Loads the language table and per-language text packs, keeps each text as Latin-1 bytes viewed
 * through a reused TextBuffer, and draws text with a bitmap font cut from an image. parseHeader
 * must run first: it sizes the pack slots and language lists that loadTextPack, setLanguage and
 * getText read. setLanguage reloads only the packs already loaded, from the new language's files.
 * Drawing needs setGraphics, createFont and setFont first. wrapText lays out line starts and sizes
 * in one short array, which drawLines then reads to draw the lines.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Texts, languages and the bitmap font.
 *
 * /hdr: u8 version, u8 L (languages), u8 P (packs), P x {u16 firstId, u16 count},
 *       L x {UTF code, UTF font folder ("" or "xx/"), UTF name of the language in itself}.
 * Text pack p of language "xx": /t{p}_xx = u16 count, count x UTF (text firstId+i; '|' breaks a line).
 *       Texts are kept as 8-bit Latin-1 views (encoding 1) into one array per pack.
 * Font (.rff): u8 version, u8 ascent, u8 descent, s8 lineSpacing, s8 charSpacing, u8 spaceWidth, u16 N,
 *       N x {u16 unicode (ascending), u16 x, u8 y, u8 w, u8 h, s8 yOffset, u8 advance}; the glyphs are cut
 *       from the PNG, which carries their colour.
 */
public final class CharCodec {
    public static MIDlet app;

    private static Graphics graphics;
    /**
     * Shared zero-length array behind the empty view that getText returns for an id no loaded pack
     * covers, so callers never get null.
     */
    private static final byte[] EMPTY = new byte[0];

    /**
     * Defaults of a single language, used until a header is parsed; with one language
     * validLanguage always answers 0.
     */
    private static int languageCount = 1;
    private static String[] codes = {"en"};
    private static String[] folders = {""};
    private static TextBuffer[] names = {new TextBuffer("English")};
    private static int language;

    /**
     * Parallel arrays indexed by pack number minus one; a null packStarts entry means that pack is
     * not loaded.
     */
    private static int[] packFirst = new int[0];
    private static byte[][] packData = new byte[0][];
    private static int[][] packStarts = new int[0][];

    private static Font font;
    private static int fontStyle;
    /**
     * Output buffer for wrapText when the caller passes no array; n lines need n + 3 entries, so
     * it holds at most 253 line starts.
     */
    private static short[] scratch = new short[256];

    /**
     * glyphs keeps the whole .rff data: the 8-byte header, then 9-byte records read by offset at
     * draw time.
     */
    static final class Font {
        Image image;
        byte[] glyphs;
        int count;
        int ascent;
        int descent;
        int lineSpacing;
        int charSpacing;
        int spaceWidth;
    }

    public static void setApp(MIDlet m) {
        app = m;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * A null header leaves everything as it is. The pack arrays are replaced at once, dropping
     * loaded packs. Read errors are swallowed, and languageCount changes only after every language
     * entry was read.
     */
    public static int parseHeader(byte[] hdr) {
        if (hdr == null) {
            return languageCount;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(hdr));
            // The version byte is read and ignored.
            in.readUnsignedByte();
            int langs = in.readUnsignedByte();
            int packs = in.readUnsignedByte();
            packFirst = new int[packs];
            packData = new byte[packs][];
            packStarts = new int[packs][];
            for (int p = 0; p < packs; p++) {
                packFirst[p] = in.readUnsignedShort();
                // The header's count per pack is skipped; the pack file's own count decides how
                // many texts it holds.
                in.readUnsignedShort();
            }
            codes = new String[langs];
            folders = new String[langs];
            names = new TextBuffer[langs];
            for (int i = 0; i < langs; i++) {
                codes[i] = in.readUTF();
                folders[i] = in.readUTF();
                names[i] = new TextBuffer(in.readUTF());
            }
            languageCount = langs;
        } catch (Exception e) {
        }
        return languageCount;
    }

    /**
     * Returns the saved index when it is within range and -1 otherwise, for example 3 with three
     * languages gives -1; a single language is always 0.
     */
    public static int validLanguage(int saved) {
        if (languageCount == 1) {
            return 0;
        }
        return saved >= 0 && saved < languageCount ? saved : -1;
    }

    public static String languageFolder(int lang) {
        return folders[lang];
    }

    public static int getLanguage() {
        return language;
    }

    public static void setLanguage(int lang) {
        // Out-of-range indexes and the current language are ignored, so reselecting a language
        // never reloads its packs.
        if (lang < 0 || lang >= languageCount || lang == language) {
            return;
        }
        language = lang;
        // Only packs with start offsets, that is already loaded ones, are reloaded; loadTextPack
        // takes the 1-based pack number, hence p + 1.
        for (int p = 0; p < packData.length; p++) {
            if (packStarts[p] != null) {
                loadTextPack(p + 1);
            }
        }
    }

    /**
     * The name's bytes are returned through a view with encoding 1, reusing the caller's buffer
     * when one is given.
     */
    public static TextBuffer getLanguageName(int lang, TextBuffer reuse) {
        TextBuffer name = names[lang];
        return view(reuse, name.data, 0, name.length);
    }

    /**
     * pack is 1-based and the resource is /t{pack}_{code of the current language}; a missing
     * resource or a bad number leaves the pack as it was.
     */
    public static void loadTextPack(int pack) {
        int p = pack - 1;
        if (p < 0 || p >= packData.length) {
            return;
        }
        InputStream stream = CharCodec.class.getResourceAsStream("/t" + pack + "_" + codes[language]);
        if (stream == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(stream);
            int count = in.readUnsignedShort();
            String[] texts = new String[count];
            // Prefix sums of text lengths: texts "Hi" and "Yes" give starts {0, 2, 5} and a 5-byte
            // data array.
            int[] starts = new int[count + 1];
            for (int i = 0; i < count; i++) {
                texts[i] = in.readUTF();
                starts[i + 1] = starts[i] + texts[i].length();
            }
            byte[] data = new byte[starts[count]];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < texts[i].length(); j++) {
                    // One byte per char, so character offsets in starts are also byte offsets;
                    // chars above 255 are stored as '?'.
                    data[starts[i] + j] = (byte) encode((short) texts[i].charAt(j));
                }
            }
            // Both arrays are stored only after the whole file was read, so a failed read keeps
            // the previous contents of the pack.
            packData[p] = data;
            packStarts[p] = starts;
        } catch (Exception e) {
        }
        // The stream is closed whether or not reading succeeded.
        try {
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Packs are scanned in order and the first loaded one whose range covers id wins: with
     * packFirst 100 and 5 texts, id 103 gives i = 3 and bytes starts[3] to starts[4].
     */
    public static TextBuffer getText(int id, TextBuffer reuse) {
        for (int p = 0; p < packData.length; p++) {
            int i = id - packFirst[p];
            int[] starts = packStarts[p];
            if (starts != null && i >= 0 && i < starts.length - 1) {
                return view(reuse, packData[p], starts[i], starts[i + 1] - starts[i]);
            }
        }
        return view(reuse, EMPTY, 0, 0);
    }

    /**
     * A given buffer is overwritten instead of allocating a new one; length is stored as a short.
     */
    private static TextBuffer view(TextBuffer t, byte[] data, int offset, int length) {
        if (t == null) {
            t = new TextBuffer();
        }
        t.data = data;
        t.offset = offset;
        t.length = (short) length;
        t.encoding = 1;
        return t;
    }

    public static short decode(short code8) {
        // Keeps the low byte, which for Latin-1 equals the Unicode code point: 0xFFE9 becomes
        // 0xE9.
        return (short) (code8 & 0xFF);
    }

    public static short encode(short unicode) {
        // Code points above 255 have no Latin-1 byte and become '?'.
        return (unicode & 0xFFFF) > 255 ? (short) '?' : unicode;
    }

    public static short readShort(byte[] b, int i) {
        return (short) (((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF));
    }

    /**
     * Reads only the fixed 8-byte header; byte 0, the version, is skipped. lineSpacing and
     * charSpacing are signed, so they are not masked. The font is returned as Object and handed
     * back through setFont.
     */
    public static Object createFont(Image img, byte[] rff) {
        Font f = new Font();
        f.image = img;
        f.glyphs = rff;
        f.ascent = rff[1] & 0xFF;
        f.descent = rff[2] & 0xFF;
        f.lineSpacing = rff[3];
        f.charSpacing = rff[4];
        f.spaceWidth = rff[5] & 0xFF;
        f.count = ((rff[6] & 0xFF) << 8) | (rff[7] & 0xFF);
        return f;
    }

    public static void setFont(Object f) {
        font = (Font) f;
    }

    public static void setFontStyle(int style) {
        fontStyle = style;
    }

    /**
     * Line pitch including the spacing between lines; getLineHeight gives the height without it.
     */
    public static int getFontHeight() {
        return font.ascent + font.descent + font.lineSpacing;
    }

    public static int getLineSpacing() {
        return font.lineSpacing;
    }

    public static int getLineHeight() {
        return font.ascent + font.descent;
    }

    /** Offset of the glyph record of unicode c in the .rff data, or -1. */
    private static int glyph(int c) {
        byte[] g = font.glyphs;
        int lo = 0;
        int hi = font.count - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            // Binary search over records sorted by code; each record is 9 bytes starting at 8:
            // code +0..1, x +2..3, y +4, w +5, h +6, yOffset +7, advance +8.
            int rec = 8 + mid * 9;
            int code = ((g[rec] & 0xFF) << 8) | (g[rec + 1] & 0xFF);
            if (code == c) {
                return rec;
            }
            if (code < c) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return -1;
    }

    private static int charCode(TextBuffer t, int i) {
        int c = t.charAt(i) & 0xFFFF;
        // Encoded buffers hold Latin-1 bytes; values above 127 are put back to their 0..255 code
        // through decode.
        if (t.getEncoding() != 0 && c > 127) {
            c = decode((short) c) & 0xFFFF;
        }
        return c;
    }

    private static int charWidth(int c) {
        int rec = glyph(c);
        // A character with no glyph advances by spaceWidth with no charSpacing; a found glyph
        // advances by its advance plus charSpacing.
        return rec < 0 ? font.spaceWidth : (font.glyphs[rec + 8] & 0xFF) + font.charSpacing;
    }

    private static int width(TextBuffer t, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            int c = charCode(t, i);
            // A soft hyphen (0xAD) counts only as the last char of the range, where a line was
            // broken at it.
            if (c != 0xAD || i == end - 1) {
                w += charWidth(c);
            }
        }
        return w;
    }

    public static int getTextWidth(TextBuffer t) {
        return width(t, 0, t.length);
    }

    public static void drawText(TextBuffer t, int x, int y, int anchor) {
        draw(t, 0, t.length, x, y, anchor);
    }

    private static void draw(TextBuffer t, int start, int end, int x, int y, int anchor) {
        // Horizontal anchors: RIGHT moves left by the whole width, HCENTER by half; vertical
        // BOTTOM moves up by ascent plus descent, BASELINE by ascent; otherwise the top-left
        // corner is kept.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(t, start, end);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(t, start, end) >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getLineHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.ascent;
        }
        byte[] g = font.glyphs;
        for (int i = start; i < end; i++) {
            int c = charCode(t, i);
            // Soft hyphens stay hidden except at the end of the range.
            if (c == 0xAD && i != end - 1) {
                continue;
            }
            int rec = glyph(c);
            if (rec < 0) {
                x += font.spaceWidth;
                continue;
            }
            int w = g[rec + 5] & 0xFF;
            int h = g[rec + 6] & 0xFF;
            // Zero-sized glyphs such as a space only advance the pen.
            if (w > 0 && h > 0) {
                // The source region comes from the image at the record's x and y, and it is drawn
                // shifted down by the signed yOffset.
                graphics.drawRegion(font.image, ((g[rec + 2] & 0xFF) << 8) | (g[rec + 3] & 0xFF), g[rec + 4] & 0xFF,
                        w, h, 0, x, y + g[rec + 7], Graphics.TOP | Graphics.LEFT);
            }
            x += (g[rec + 8] & 0xFF) + font.charSpacing;
        }
    }

    /**
     * Breaks t into lines of at most maxWidth pixels; breakChar forces a break and is not drawn.
     * lines[0] = N, lines[1..N] = first char of each line, lines[N+1] = t.length, lines[N+2] = breakChar.
     */
    public static short[] wrapText(TextBuffer t, short[] lines, int maxWidth, short breakChar) {
        // Layout of the result: out[0] = N, out[1..N] = line starts, out[N+1] = text length as the
        // end of the last line, out[N+2] = breakChar.
        short[] out = lines != null ? lines : scratch;
        int n = 1;
        out[1] = 0;
        int w = 0;
        int breakAt = -1;
        int breakWidth = 0;
        int len = t.length;
        for (int i = 0; i < len; i++) {
            int c = charCode(t, i);
            if (c == breakChar) {
                out[++n] = (short) (i + 1);
                w = 0;
                breakAt = -1;
                continue;
            }
            w += c == 0xAD ? 0 : charWidth(c);
            // A line breaks only after it already holds a char. With glyphs of width 6 and
            // maxWidth 20, "ab cd" reaches 18 at the space (breakAt 2) and 24 at 'c', so the new
            // line starts at 3 and w becomes 24 - 18 = 6.
            if (w > maxWidth && i > out[n]) {
                // An overflowing space ends the line after itself. Otherwise the last space or
                // soft hyphen is used, and without one the line breaks before the current char,
                // which then starts the new width.
                if (c == ' ') {
                    out[++n] = (short) (i + 1);
                    w = 0;
                } else if (breakAt >= 0) {
                    out[++n] = (short) (breakAt + 1);
                    w -= breakWidth;
                } else {
                    out[++n] = (short) i;
                    w = charWidth(c);
                }
                breakAt = -1;
            } else if (c == ' ' || c == 0xAD) {
                breakAt = i;
                breakWidth = w;
            }
        }
        out[0] = (short) n;
        out[n + 1] = (short) len;
        out[n + 2] = breakChar;
        // With a null argument an exact-size copy is returned. A given array is filled in place
        // and must hold n + 3 entries.
        if (lines == null) {
            lines = new short[n + 3];
            System.arraycopy(out, 0, lines, 0, n + 3);
        }
        return lines;
    }

    public static void drawLines(TextBuffer t, short[] lines, int first, int count, int x, int y, int anchor) {
        int h = getFontHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            // Block height is lines times pitch minus the last line's spacing: 3 lines with ascent
            // 10, descent 3 and spacing 2 give 45 - 2 = 43, so VCENTER moves up 21.
            y -= (lines[0] * h - font.lineSpacing) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines[0] * h - font.lineSpacing;
        }
        // Vertical placement is already applied to y, so each line is drawn top-anchored with the
        // horizontal bits kept.
        anchor = (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
        int breakChar = lines[lines[0] + 2];
        // first indexes the array itself, so the first line is 1, and first + count may not exceed
        // N + 1.
        for (int k = first; k < first + count; k++) {
            int start = lines[k];
            int end = lines[k + 1];
            if (end > start) {
                int c = charCode(t, end - 1);
                // A trailing breakChar or space is left undrawn, so it does not count toward right
                // or centred alignment.
                if (c == breakChar || c == ' ') {
                    end--;
                }
            }
            draw(t, start, end, x, y, anchor);
            y += h;
        }
    }
}
