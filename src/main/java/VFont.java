/*
 * Measures and draws text with bitmap fonts held in three slots, each pairing an atlas image with
 * a binary glyph table that is loaded lazily, once, on first use. Font sizes up to 12 use slot 0
 * and larger sizes use slot 1; slot 2 only draws the fixed SPECIAL_NEW string, which replaces any
 * text slice whose visible content equals SPECIAL_OLD. wrap turns text into a short array of line
 * ends and pixel widths, which drawWrapped and fit walk, skipping break characters between lines.
 * Measuring, wrapping and drawing all skip newlines, carriage returns and two-character control
 * sequences in the same way.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class VFont {
    /**
     * Parallel per-slot tables indexed by glyph number: atlas image, character code, atlas
     * rectangle (gx, gy, gw, gh), signed draw offset (gox, goy) and signed horizontal advance
     * (gxa). A slot whose load failed keeps null entries, and lookups then fall back to fixed
     * widths.
     */
    private static Image[] img = new Image[3];
    private static short[][] code = new short[3][];
    private static short[][] gx = new short[3][];
    private static short[][] gy = new short[3][];
    private static short[][] gw = new short[3][];
    private static short[][] gh = new short[3][];
    private static short[][] gox = new short[3][];
    private static short[][] goy = new short[3][];
    private static short[][] gxa = new short[3][];
    /**
     * Line height per slot as read from the font file; 0 means not loaded, and callers substitute
     * a default.
     */
    private static short[] lh = new short[3];
    /**
     * Set after the first init attempt whether or not loading succeeded, so a failed load is not
     * retried.
     */
    private static boolean loaded;
    /**
     * A slice whose visible text, with breaks and control codes removed and trimmed, equals this
     * string is measured and drawn as SPECIAL_NEW in slot 2 instead.
     */
    private static final String SPECIAL_OLD = "© 2009 GAMELOFT";
    private static final String SPECIAL_NEW = "Việt hóa bởi Anh Nguyen";
    private VFont() {
    }
    private static int sel(int fontSize) {
        if (fontSize <= 12) {
            return 0;
        }
        return 1;
    }
    /**
     * Reads a big-endian unsigned 16-bit value; read returns -1 at end of stream, so OR-ing both
     * bytes goes negative if either is missing.
     */
    private static int u16(InputStream is) throws Exception {
        int a = is.read();
        int b = is.read();
        if ((a | b) < 0) throw new Exception("eof");
        return (a << 8) | b;
    }
    private static short s16(InputStream is) throws Exception {
        return (short) u16(is);
    }
    /**
     * File layout: the four bytes VFNT, line height, one ignored 16-bit field, glyph count n, then
     * n records of eight 16-bit values (code, x, y, w, h, then signed offset x, offset y,
     * advance). Records must be sorted by code for find's binary search.
     */
    private static void loadOne(int s, String dat, String png) throws Exception {
        // The image is created before the table stream is opened, so a missing table still leaves
        // img[s] set while code[s] stays null.
        img[s] = Image.createImage(png);
        InputStream is = VFont.class.getResourceAsStream(dat);
        if (is == null) throw new Exception("no font");
        int a = is.read();
        int b = is.read();
        int c = is.read();
        int d = is.read();
        if (a != 'V' || b != 'F' || c != 'N' || d != 'T') throw new Exception("bad font");
        lh[s] = (short) u16(is);
        u16(is);
        int n = u16(is);
        code[s] = new short[n];
        gx[s] = new short[n];
        gy[s] = new short[n];
        gw[s] = new short[n];
        gh[s] = new short[n];
        gox[s] = new short[n];
        goy[s] = new short[n];
        gxa[s] = new short[n];
        for (int i = 0; i < n; i++) {
            code[s][i] = (short) u16(is);
            gx[s][i] = (short) u16(is);
            gy[s][i] = (short) u16(is);
            gw[s][i] = (short) u16(is);
            gh[s][i] = (short) u16(is);
            gox[s][i] = s16(is);
            goy[s][i] = s16(is);
            gxa[s][i] = s16(is);
        }
        is.close();
    }
    private static void init() {
        // Any exception stops loading at the failing slot; earlier slots stay usable and later
        // ones stay null.
        if (loaded) return;
        try {
            loadOne(0, "/vf10.dat", "/vf10.png");
            loadOne(1, "/vf16.dat", "/vf16.png");
            loadOne(2, "/vfsy.dat", "/vfsy.png");
        } catch (Throwable t) {
        }
        loaded = true;
    }
    /**
     * Binary search over the slot's sorted code table, comparing codes as unsigned so codes above
     * 0x7FFF still order correctly; returns the glyph index, or -1 when absent or the slot is
     * unloaded.
     */
    private static int find(int s, char ch) {
        init();
        short[] c = code[s];
        if (c == null) return -1;
        int lo = 0;
        int hi = c.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int v = c[mid] & 0xffff;
            if (v == ch) return mid;
            if (v < ch) lo = mid + 1;
            else hi = mid - 1;
        }
        return -1;
    }
    /**
     * Builds the slice's visible text for the SPECIAL_OLD comparison; start and end are clamped to
     * the string, and trimming lets surrounding spaces still match.
     */
    private static String visibleText(String text, int start, int end) {
        if (text == null) return "";
        if (start < 0) start = 0;
        if (end > text.length()) end = text.length();
        StringBuffer sb = new StringBuffer();
        int i = start;
        while (i < end) {
            char ch = text.charAt(i);
            if (ch == '\n' || ch == '\r') { i++; continue; }
            if (isCtl2(text, i, end)) { i += 2; continue; }
            sb.append(ch);
            i++;
        }
        return sb.toString().trim();
    }
    private static boolean isSpecialSlice(String text, int start, int end) {
        return SPECIAL_OLD.equals(visibleText(text, start, end));
    }
    /**
     * Fallback chain for an advance: the character's glyph, then '?', then space, then a fixed 4
     * px (size ≤ 12) or 7 px; a negative stored advance counts by its magnitude.
     */
    private static int charWidthSlot(int s, char ch, int fontSize) {
        int i = find(s, ch);
        if (i < 0) i = find(s, '?');
        if (i < 0) i = find(s, ' ');
        if (i >= 0 && gxa[s] != null) {
            short adv = gxa[s][i];
            return adv < 0 ? -adv : adv;
        }
        if (fontSize <= 12) return 4;
        return 7;
    }
    /**
     * Sums slot-2 advances over SPECIAL_NEW; used in place of the measured width wherever a slice
     * matches SPECIAL_OLD.
     */
    private static int specialWidth() {
        init();
        int w = 0;
        for (int i = 0; i < SPECIAL_NEW.length(); i++) {
            w += charWidthSlot(2, SPECIAL_NEW.charAt(i), 12);
        }
        return w;
    }
    private static int specialLineHeight() {
        init();
        return lh[2] != 0 ? lh[2] : 12;
    }
    /**
     * Draws glyphs left to right from an atlas slot: each glyph is placed at the pen plus its
     * offset and the pen moves by the signed stored advance, while spaces and characters with no
     * drawable glyph advance by the fallback width without drawing.
     */
    private static void drawTextWithSlot(Graphics g, String text, int start, int end, int sx, int sy, int s, int fontSize) {
        int x = sx;
        int y = sy;
        int i = start;
        while (i < end && i < text.length()) {
            char ch = text.charAt(i);
            // Newlines here use the slot-2 line height rather than stepY.
            if (ch == '\n') { x = sx; y += specialLineHeight(); i++; continue; }
            if (ch == '\r') { i++; continue; }
            if (isCtl2(text, i, end)) { i += 2; continue; }
            if (ch == ' ') { x += charWidthSlot(s, ch, fontSize); i++; continue; }
            int k = find(s, ch);
            if (k < 0) k = find(s, '?');
            if (k >= 0 && img[s] != null && gw[s][k] > 0 && gh[s][k] > 0) {
                g.drawRegion(img[s], gx[s][k], gy[s][k],
                        gw[s][k], gh[s][k], Sprite.TRANS_NONE,
                        x + gox[s][k], y + goy[s][k],
                        Graphics.TOP | Graphics.LEFT);
                x += gxa[s][k];
            } else {
                x += charWidthSlot(s, ch, fontSize);
            }
            i++;
        }
    }
    private static void drawSpecial(Graphics g, int sx, int sy) {
        drawTextWithSlot(g, SPECIAL_NEW, 0, SPECIAL_NEW.length(), sx, sy, 2, 12);
    }
    private static int charWidth0(char ch, int fontSize) {
        int s = sel(fontSize);
        int i = find(s, ch);
        if (i < 0) i = find(s, '?');
        if (i < 0) i = find(s, ' ');
        if (i >= 0 && gxa[s] != null) {
            short adv = gxa[s][i];
            return adv < 0 ? -adv : adv;
        }
        if (fontSize <= 12) return 4;
        return 7;
    }
    /**
     * A control sequence is a backslash followed by '^', '_' or a digit, or a character with code
     * 1 followed by any character; both characters are skipped. It needs two characters before
     * end, so a trailing lone backslash is treated as ordinary text.
     */
    private static boolean isCtl2(String text, int idx, int end) {
        if (idx + 1 >= end) return false;
        char ch = text.charAt(idx);
        if (ch == '\\') {
            char n = text.charAt(idx + 1);
            return n == '^' || n == '_' || (n >= '0' && n <= '9');
        }
        if (ch == 1) return true;
        return false;
    }
    public static int charWidth(char ch, int fontSize) {
        if (ch == '\n' || ch == '\r') return 0;
        return charWidth0(ch, fontSize);
    }
    public static int lineHeight(int fontSize) {
        int s = sel(fontSize);
        init();
        // Falls back to fontSize itself, or 12 when fontSize is not positive, if the slot has no
        // loaded line height.
        return lh[s] != 0 ? lh[s] : (fontSize > 0 ? fontSize : 12);
    }
    public static int gap(int fontSize) {
        return 0;
    }
    /**
     * Vertical distance between lines: line height plus gap, minus 2 px for small fonts. Example:
     * a loaded height of 12 at size 10 gives 12 + 0 - 2 = 10.
     */
    private static int stepY(int fontSize) {
        int step = lineHeight(fontSize) + gap(fontSize);
        if (fontSize <= 12 && step > 2) step -= 2;
        return step;
    }
    public static int blockHeight(int lines, int fontSize) {
        if (lines <= 0) return 0;
        return lines * stepY(fontSize);
    }
    /**
     * Returns the widest line, splitting on '\n'; for "ab\nc" at 7 px per glyph this is max(14, 7)
     * = 14.
     */
    public static int width(String text, int fontSize) {
        if (text == null) return 0;
        if (isSpecialSlice(text, 0, text.length())) return specialWidth();
        int best = 0;
        int cur = 0;
        int n = text.length();
        int i = 0;
        while (i < n) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                if (cur > best) best = cur;
                cur = 0;
                i++;
                continue;
            }
            if (ch == '\r') {
                i++;
                continue;
            }
            if (isCtl2(text, i, n)) {
                i += 2;
                continue;
            }
            cur += charWidth0(ch, fontSize);
            i++;
        }
        if (cur > best) best = cur;
        return best;
    }
    public static void draw(Graphics g, String text, int x, int y, int align, int fontSize) {
        if (g == null || text == null) return;
        init();
        // The special string is drawn as a single line, so alignment uses its own width and line
        // height instead of stepY.
        if (isSpecialSlice(text, 0, text.length())) {
            int lh0 = specialLineHeight();
            int tw = specialWidth();
            if ((align & Graphics.RIGHT) != 0) x -= tw;
            else if ((align & Graphics.HCENTER) != 0) x -= tw >> 1;
            if ((align & Graphics.BOTTOM) != 0) y -= lh0;
            else if ((align & Graphics.VCENTER) != 0) y -= lh0 >> 1;
            drawSpecial(g, x, y);
            return;
        }
        int step = stepY(fontSize);
        // Block height is number of '\n'-separated lines times the line step, so BOTTOM alignment
        // for two lines at step 10 moves y up by 20.
        int th = countLines(text) * step;
        int tw = width(text, fontSize);
        if ((align & Graphics.RIGHT) != 0) x -= tw;
        else if ((align & Graphics.HCENTER) != 0) x -= tw >> 1;
        if ((align & Graphics.BOTTOM) != 0) y -= th;
        else if ((align & Graphics.VCENTER) != 0) y -= th >> 1;
        drawSub(g, text, 0, text.length(), x, y, fontSize);
    }
    private static int countLines(String text) {
        int lines = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') lines++;
        }
        return lines;
    }
    /**
     * Draws text[start, end) with each '\n' returning to sx and moving down one step; the
     * special-slice check comes first so wrapped lines matching SPECIAL_OLD are replaced too.
     */
    private static void drawSub(Graphics g, String text, int start, int end, int sx, int sy, int fontSize) {
        if (isSpecialSlice(text, start, end)) {
            drawSpecial(g, sx, sy);
            return;
        }
        int s = sel(fontSize);
        int x = sx;
        int y = sy;
        int step = stepY(fontSize);
        int i = start;
        while (i < end && i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '\n') { x = sx; y += step; i++; continue; }
            if (ch == '\r') { i++; continue; }
            if (isCtl2(text, i, end)) { i += 2; continue; }
            // Spaces only advance the pen; a glyph that is not found falls back to the '?' glyph,
            // and if that is also missing the pen moves by the fallback width without drawing.
            if (ch == ' ') { x += charWidth0(ch, fontSize); i++; continue; }
            int k = find(s, ch);
            if (k < 0) k = find(s, '?');
            if (k >= 0 && img[s] != null && gw[s][k] > 0 && gh[s][k] > 0) {
                g.drawRegion(img[s], gx[s][k], gy[s][k],
                        gw[s][k], gh[s][k], Sprite.TRANS_NONE,
                        x + gox[s][k], y + goy[s][k],
                        Graphics.TOP | Graphics.LEFT);
                x += gxa[s][k];
            } else {
                x += charWidth0(ch, fontSize);
            }
            i++;
        }
    }
    /**
     * lineInfo must come from wrap: element 0 is the line count, then three shorts per line.
     * firstLine skips lines, and a negative keepLines or one running past the end draws all
     * remaining lines.
     */
    public static void drawWrapped(Graphics g, String text, short[] lineInfo, int x, int y, int firstLine, int keepLines, int align, int fontSize) {
        if (g == null || text == null || lineInfo == null || lineInfo.length == 0) return;
        int n = lineInfo[0];
        if (firstLine < 0) firstLine = 0;
        int count;
        if (keepLines < 0 || firstLine + keepLines > n) count = n - firstLine;
        else count = keepLines;
        if (count <= 0) return;
        int step = stepY(fontSize);
        int th = count * step;
        if ((align & Graphics.BOTTOM) != 0) y -= th;
        else if ((align & Graphics.VCENTER) != 0) y -= th >> 1;
        int start = 0;
        // Line start indices are not stored, so the start of firstLine is rebuilt from the
        // previous line's end, skipping the break characters that wrap dropped.
        for (int i = 0; i < firstLine; i++) {
            start = skipBreakChars(text, lineInfo[i * 3 + 1]);
        }
        for (int k = 0; k < count; k++) {
            int idx = firstLine + k;
            int end = lineInfo[idx * 3 + 1];
            // Horizontal alignment uses each line's recorded width, except a special slice, whose
            // drawn width differs from its measured one.
            int lw = isSpecialSlice(text, start, end) ? specialWidth() : lineInfo[idx * 3 + 2];
            int dx = x;
            if ((align & Graphics.RIGHT) != 0) dx -= lw;
            else if ((align & Graphics.HCENTER) != 0) dx -= lw >> 1;
            drawSub(g, text, start, end, dx, y + k * step, fontSize);
            start = skipBreakChars(text, end);
        }
    }
    /**
     * Moves from a line's end index to the next line's first character by skipping spaces,
     * newlines and carriage returns.
     */
    private static int skipBreakChars(String text, int idx) {
        int n = text.length();
        // A line that ends at a hyphen was broken there by wrap, which consumed the hyphen.
        if (idx < n && text.charAt(idx) == '-') idx++;
        while (idx < n) {
            char ch = text.charAt(idx);
            if (ch == ' ' || ch == '\n' || ch == '\r') { idx++; continue; }
            break;
        }
        return idx;
    }
    /**
     * Text containing "(1)" or "(2)" is treated as a choice list and is wrapped only at explicit
     * newlines.
     */
    private static boolean isChoiceText(String text) {
        if (text == null) return false;
        return text.indexOf("(1)") >= 0 || text.indexOf("(2)") >= 0 || text.indexOf("- (1)") >= 0 || text.indexOf("- (2)") >= 0;
    }
    /**
     * Records one line per '\n', with the newline's index as its end and the summed advance as its
     * width, plus a final line ending at n; no width limit applies.
     */
    private static short[] wrapExplicitOnly(String text, int fontSize) {
        if (text == null) return new short[]{0};
        int n = text.length();
        short[] out = new short[8 * 3 * 4];
        int count = 0;
        int lineStart = 0;
        int cur = 0;
        for (int i = 0; i < n; i++) {
            char ch = text.charAt(i);
            if (ch == '\r') continue;
            if (ch == '\n') {
                out = growIfNeeded(out, count + 1);
                count = addLine(out, count, i, cur);
                lineStart = i + 1;
                cur = 0;
                continue;
            }
            // Skips the first character of a control pair here and the loop's increment skips the
            // second.
            if (isCtl2(text, i, n)) { i++; continue; }
            cur += charWidth0(ch, fontSize);
        }
        if (lineStart <= n) {
            out = growIfNeeded(out, count + 1);
            count = addLine(out, count, n, cur);
        }
        if (count == 0) return new short[]{0};
        short[] res = new short[1 + count * 3];
        res[0] = (short) count;
        for (int i = 1; i < res.length; i++) res[i] = out[i];
        return res;
    }
    /**
     * Greedy word wrap: leading spaces are skipped, the last space or hyphen seen becomes the
     * break point, and a line breaks before the character that would exceed maxWidth. Example at 7
     * px per glyph and maxWidth 20: "ab cd" overflows at the space (14 + 7 > 20), giving {2,
     * 2,14,0, 5,14,0}.
     */
    public static short[] wrap(String text, int maxWidth, int fontSize) {
        if (text == null) return new short[]{0};
        if (isChoiceText(text)) {
            return wrapExplicitOnly(text, fontSize);
        }
        // A non-positive maxWidth disables width wrapping, so only newlines split lines.
        if (maxWidth <= 0) maxWidth = Short.MAX_VALUE;
        short[] out = new short[8 * 3 * 4];
        int count = 0;
        int n = text.length();
        int pos = 0;
        while (pos < n) {
            while (pos < n && (text.charAt(pos) == ' ' || text.charAt(pos) == '\r')) pos++;
            // A newline met at a line start records an empty line of width 0 ending at the
            // newline.
            if (pos < n && text.charAt(pos) == '\n') {
                out = growIfNeeded(out, count + 1);
                count = addLine(out, count, pos, 0);
                pos++;
                continue;
            }
            int lineStart = pos;
            int i = pos;
            int cur = 0;
            int bestBreak = -1;
            int bestX = 0;
            int lineEnd = n;
            int nextPos = pos;
            int lineX = 0;
            while (i < n) {
                char ch = text.charAt(i);
                if (ch == '\n') {
                    lineEnd = i;
                    lineX = cur;
                    nextPos = i + 1;
                    break;
                }
                if (isCtl2(text, i, n)) { i += 2; continue; }
                int cw = charWidth0(ch, fontSize);
                if (ch == ' ' || ch == '-') { bestBreak = i; bestX = cur; }
                // The i > lineStart test puts at least one character on each line, so a glyph
                // wider than maxWidth cannot stall the loop.
                if (cur + cw > maxWidth && i > lineStart) {
                    if (bestBreak >= lineStart) {
                        lineEnd = bestBreak;
                        lineX = bestX;
                        nextPos = bestBreak + 1;
                    } else {
                        lineEnd = i;
                        lineX = cur;
                        nextPos = i;
                    }
                    break;
                }
                cur += cw;
                i++;
            }
            // Reaching the end of the text ends the last line there with its full width.
            if (i >= n) { lineEnd = n; lineX = cur; nextPos = n; }
            if (lineEnd < lineStart) lineEnd = lineStart;
            out = growIfNeeded(out, count + 1);
            count = addLine(out, count, lineEnd, lineX);
            pos = nextPos;
        }
        if (count == 0) return new short[]{0};
        short[] res = new short[1 + count * 3];
        res[0] = (short) count;
        for (int i = 1; i < res.length; i++) res[i] = out[i];
        return res;
    }
    /**
     * Grows by another 96 shorts (32 lines) when the header plus neededCount records no longer
     * fit; existing entries are copied across.
     */
    private static short[] growIfNeeded(short[] arr, int neededCount) {
        if (1 + neededCount * 3 <= arr.length) return arr;
        short[] ext = new short[arr.length + 8 * 3 * 4];
        for (int i = 0; i < arr.length; i++) ext[i] = arr[i];
        return ext;
    }
    // Layout: arr[0] = line count, then per line {end index, pixel width, 0}.
    private static int addLine(short[] arr, int count, int end, int w) {
        // Indices and widths are clamped to the short range before being stored.
        if (end > Short.MAX_VALUE) end = Short.MAX_VALUE;
        if (w > Short.MAX_VALUE) w = Short.MAX_VALUE;
        int i = 1 + count * 3;
        arr[i] = (short) end;
        arr[i + 1] = (short) w;
        arr[i + 2] = 0;
        arr[0] = (short) (count + 1);
        return count + 1;
    }
    /**
     * Rebuilds the text with '\n' at each wrap point, dropping the spaces, hyphens and breaks
     * skipped between lines. Example: "ab cd" wrapped as above becomes "ab\ncd".
     */
    public static String fit(String text, int maxWidth, int fontSize) {
        if (text == null) return "";
        short[] info = wrap(text, maxWidth, fontSize);
        if (info == null || info.length == 0 || info[0] == 0) return "";
        StringBuffer sb = new StringBuffer();
        int start = 0;
        for (int i = 0; i < info[0]; i++) {
            int end = info[i * 3 + 1];
            if (i > 0) sb.append('\n');
            if (end > start) sb.append(text.substring(start, end));
            start = skipBreakChars(text, end);
        }
        return sb.toString();
    }
    public static int measureWidth(String text, int fontSize) {
        return width(text, fontSize);
    }
    public static int measureHeight(String text, int fontSize) {
        // Null text still measures one line, using the full line height rather than stepY.
        if (text == null) return lineHeight(fontSize);
        return countLines(text) * stepY(fontSize);
    }
}
