/*
 * Shows one full-screen canvas that fills a background, then uses VFont to draw centred single
 * lines, wrap a paragraph into a line table and draw all of it, and place a sentence cut by fit
 * below that paragraph.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The example: one screen that draws with VFont's public calls.
 */
public final class VFontDemo extends MIDlet {
    protected void startApp() {
        Display.getDisplay(this).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
                int w = getWidth();
                g.setColor(0x101830);
                g.fillRect(0, 0, w, getHeight());
                VFont.draw(g, "Xin chào thế giới!", w / 2, 4, Graphics.TOP | Graphics.HCENTER, 10);
                VFont.draw(g, "© 2009 GAMELOFT", w / 2, 24, Graphics.TOP | Graphics.HCENTER, 10);
                String p = "Chữ bitmap tiếng Việt: đo, ngắt dòng và vẽ từng cửa sổ dòng.";
                short[] t = VFont.wrap(p, w - 8, 16);
                VFont.drawWrapped(g, p, t, 4, 48, 0, -1, Graphics.TOP | Graphics.LEFT, 16);
                // t[0] holds the line count, so blockHeight gives the paragraph's height and the
                // fitted text starts 4 pixels below it.
                VFont.draw(g, VFont.fit("Một câu dài được cắt cho vừa chiều rộng.", w / 2, 10),
                        4, 48 + VFont.blockHeight(t[0], 16) + 4, Graphics.TOP | Graphics.LEFT, 10);
            }
        });
    }
    protected void pauseApp() {
    }
    protected void destroyApp(boolean unconditional) {
    }
}
