import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** VFont's jobs, run headless through MicroEmulator's real Image and Graphics and the shipped fonts. */
public class VFontTest {
    static final String OLD = "© 2009 GAMELOFT";
    static final String NEW = "Việt hóa bởi Anh Nguyen";
    static final int TL = Graphics.TOP | Graphics.LEFT;
    static final int W = 240, H = 120;

    @BeforeClass
    public static void host() {
        J2SEDevice dev = new J2SEDevice();
        final DeviceDisplay[] dd = new DeviceDisplay[1];
        EmulatorContext ctx = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return new J2SEInputMethod(); }
            public DeviceDisplay getDeviceDisplay() { return dd[0]; }
            public FontManager getDeviceFontManager() { return new J2SEFontManager(); }
            public java.io.InputStream getResourceAsStream(String name) { return VFontTest.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        dd[0] = new J2SEDeviceDisplay(ctx);
        dev.init(ctx);
        DeviceFactory.setDevice(dev);
        // Image.createImage(String) finds the atlases through the current MIDlet's class.
        MIDletBridge.setCurrentMIDlet(new VFontDemo());
    }

    /** Reads a shipped .dat: [0] is the line height, then the advance of each glyph by its code. */
    static int[] table(String font) throws Exception {
        DataInputStream in = new DataInputStream(VFontTest.class.getResourceAsStream("/" + font + ".dat"));
        in.skipBytes(4);
        int[] t = new int[0x10000];
        t[0] = in.readUnsignedShort();
        in.readUnsignedShort();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            int code = in.readUnsignedShort();
            in.skipBytes(12);
            t[code] = in.readShort();
        }
        in.close();
        return t;
    }

    static int advances(String font, String s) throws Exception {
        int[] t = table(font);
        int w = 0;
        for (int i = 0; i < s.length(); i++) w += t[s.charAt(i)];
        return w;
    }

    interface Paint { void on(Graphics g); }

    static int[] pixels(Paint p) {
        Image im = Image.createImage(W, H);
        Graphics g = im.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, W, H);
        p.on(g);
        int[] px = new int[W * H];
        im.getRGB(px, 0, W, 0, 0, W, H);
        return px;
    }

    /** The inked box {left, top, right, bottom} (exclusive), or null when nothing is drawn. */
    static int[] ink(int[] px) {
        int[] b = {W, H, -1, -1};
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) == 0) continue;
            int x = i % W, y = i / W;
            b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y);
            b[2] = Math.max(b[2], x + 1); b[3] = Math.max(b[3], y + 1);
        }
        return b[2] < 0 ? null : b;
    }

    static int[] drawn(final String text, final int x, final int y, final int align, final int size) {
        return pixels(g -> VFont.draw(g, text, x, y, align, size));
    }

    @Test
    public void measuresTheWidestLineFromTheGlyphAdvances() throws Exception {
        int w = advances("vf10", "Xin chào");
        assertTrue(w > advances("vf10", "bạn"));
        assertEquals(w, VFont.width("bạn\nXin chào", 10));
        assertEquals(w, VFont.measureWidth("bạn\r\nXin chào", 10));
        assertEquals(table("vf16")['W'], VFont.charWidth('W', 16));
        assertEquals(0, VFont.charWidth('\n', 10));
    }

    @Test
    public void lineMetricsComeFromTheStoredHeights() throws Exception {
        int small = table("vf10")[0], large = table("vf16")[0];
        assertEquals(small, VFont.lineHeight(10));
        assertEquals(large, VFont.lineHeight(16));
        assertEquals(3 * (small - 2), VFont.blockHeight(3, 10));
        assertEquals(3 * large, VFont.blockHeight(3, 16));
        assertEquals(0, VFont.blockHeight(0, 16));
        assertEquals(2 * (small - 2), VFont.measureHeight("a\nb", 10));
        assertEquals(2 * large, VFont.measureHeight("a\nb", 16));
    }

    @Test
    public void drawLandsWhereTheAnchorSays() {
        String s = "Chào\nbạn";
        int tw = VFont.width(s, 16), th = VFont.measureHeight(s, 16);
        int[] at = ink(drawn(s, 120, 60, TL, 16));
        assertTrue(at[2] - at[0] > tw - 4 && at[2] - at[0] <= tw + 2);
        assertTrue(at[1] >= 60 && at[3] <= 60 + th);
        int[] c = ink(drawn(s, 120, 60, Graphics.HCENTER | Graphics.VCENTER, 16));
        int[] r = ink(drawn(s, 120, 60, Graphics.RIGHT | Graphics.BOTTOM, 16));
        for (int i = 0; i < 4; i++) {
            int dx = i % 2 == 0 ? tw : th;
            assertEquals(at[i] - (dx >> 1), c[i]);
            assertEquals(at[i] - dx, r[i]);
        }
    }

    @Test
    public void theOldCreditIsMeasuredAndDrawnAsTheNewOneInVfsy() throws Exception {
        int w = advances("vfsy", NEW);
        assertEquals(w, VFont.width(OLD, 10));
        assertEquals(w, VFont.width(OLD, 16));
        int[] px = drawn(OLD, 4, 10, TL, 10);
        int[] b = ink(px);
        // The ink spans the vfsy credit line: the old string or vf10 would end far sooner.
        assertTrue(Math.abs(b[0] - 4) <= 2);
        assertTrue(b[2] > 4 + w - table("vfsy")['n'] && b[2] <= 4 + w + 1);
        assertArrayEquals(px, drawn("\n " + OLD + "\r\n", 4, 10, TL, 16));
    }

    @Test
    public void wrapBuildsTheLineTable() {
        String s = "Xin chào các bạn";
        int max = VFont.width("Xin chào c", 10);
        short[] t = VFont.wrap(s, max, 10);
        assertArrayEquals(new short[] {2, 8, (short) VFont.width("Xin chào", 10), 0,
                16, (short) VFont.width("các bạn", 10), 0}, t);
        // A hyphen is a break too, and the break consumes it.
        assertArrayEquals(new short[] {2, 4, (short) VFont.width("chào", 10), 0, 8, (short) VFont.width("các", 10), 0},
                VFont.wrap("chào-các", VFont.width("chào-c", 10), 10));
        String choice = "Chọn một (1) hay hai (2)\nhoặc ba";
        assertArrayEquals(new short[] {2, 24, (short) VFont.width("Chọn một (1) hay hai (2)", 10), 0,
                32, (short) VFont.width("hoặc ba", 10), 0}, VFont.wrap(choice, max, 10));
    }

    @Test
    public void drawWrappedDrawsTheWindowAtTheAnchor() {
        final String s = "một hai ba";
        final short[] t = VFont.wrap(s, VFont.width("một", 16), 16);
        assertEquals(3, t[0]);
        final int a = Graphics.RIGHT | Graphics.BOTTOM;
        assertArrayEquals(drawn("hai", 200, 100, a, 16),
                pixels(g -> VFont.drawWrapped(g, s, t, 200, 100, 1, 1, a, 16)));
        assertArrayEquals(drawn("hai\nba", 10, 10, TL, 16),
                pixels(g -> VFont.drawWrapped(g, s, t, 10, 10, 1, -1, TL, 16)));
    }

    @Test
    public void fitPutsANewlineAtEachWrapPoint() {
        assertEquals("Xin chào\ncác bạn", VFont.fit("Xin chào các bạn", VFont.width("Xin chào c", 10), 10));
        // The hyphen that wrap consumes at a break is not drawn at the start of the next line either.
        assertEquals("chào\ncác", VFont.fit("chào-các", VFont.width("chào-c", 10), 10));
    }

    @Test
    public void controlSequencesTakeNoRoomAndAreNotDrawn() {
        for (String s : new String[] {"ab\\^cd", "ab\\_cd", "ab\\7cd", "ab\u0001Xcd"}) {
            assertEquals(s, VFont.width("abcd", 10), VFont.width(s, 10));
            assertArrayEquals(s, drawn("abcd", 5, 5, TL, 10), drawn(s, 5, 5, TL, 10));
        }
        // A backslash at the end, or before any other character, is an ordinary glyph.
        assertEquals(VFont.width("ab", 10) + VFont.charWidth('\\', 10), VFont.width("ab\\", 10));
        assertEquals(VFont.width("ab\\x", 10), VFont.width("abx\\", 10));
    }

    @Test
    public void aWordWiderThanTheWidthBreaksAtACharacter() {
        short[] t = VFont.wrap("abcdef", VFont.width("abc", 10), 10);
        assertEquals(2, t[0]);
        assertEquals(3, t[1]);
        assertEquals(6, t[4]);
    }

    @Test
    public void aCharacterWithNoGlyphIsDrawnAsAQuestionMark() {
        assertEquals(VFont.charWidth('?', 10), VFont.charWidth('\u4e00', 10));
        assertNotNull(ink(drawn("?", 5, 5, TL, 10)));
        assertArrayEquals(drawn("a?b", 5, 5, TL, 10), drawn("a\u4e00b", 5, 5, TL, 10));
    }

    @Test
    public void nullTextAndEmptyTablesAreHarmless() {
        assertEquals(0, VFont.width(null, 10));
        assertEquals(VFont.lineHeight(10), VFont.measureHeight(null, 10));
        assertArrayEquals(new short[] {0}, VFont.wrap(null, 100, 10));
        assertEquals("", VFont.fit(null, 100, 10));
        assertNull(ink(pixels(g -> VFont.draw(g, null, 5, 5, TL, 10))));
        assertNull(ink(pixels(g -> VFont.drawWrapped(g, "abc", new short[0], 5, 5, 0, -1, TL, 10))));
        assertNull(ink(pixels(g -> VFont.drawWrapped(g, "abc", new short[] {0}, 5, 5, 0, -1, TL, 10))));
    }
}
