/*
 * Draws wrapped white lines from a chosen first line and scrolls them one line per key release.
 * setText splits the text once; layout works out how many lines fit the clip and draws from first;
 * onKeyUp moves first within 0 and the line count minus the fitting count.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Wrapped text inside a Panel.
 */
final class Label extends Component
{
    String[] lines;
    byte font;
    byte align;
    boolean centered;
    // Extra pixels between lines.
    byte spacing;
    private int left, top, right, bottom;
    // First line shown; text taller than the panel scrolls with up and down.
    private int first;
    // Lines that fit, from the last layout.
    private int shown;

    final void setText(String text, int wrapWidth)
    {
        lines = ZooMIDlet.splitText(text, font, null, wrapWidth);
    }

    final void setMargins(int left, int top, int right, int bottom, boolean flag)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    final void layout(GameGraphics g)
    {
        int y = top;
        int x = centered ? left + (g.getClipWidth() - left - right >> 1) : left;
        g.setFont(font);
        // E.g. clip 100, margins 4 and 4, font height 14, spacing 2: 92 / 16 = 5 lines.
        shown = (g.getClipHeight() - top - bottom) / (GameGraphics.fontHeight(font) + spacing);
        for (int i = first; i < lines.length; i++)
        {
            g.setColor(0xFFFFFF);
            ZooMIDlet.drawText(g, lines[i], x, y, centered ? 17 : 20);
            y += GameGraphics.fontHeight(font) + spacing;
        }
    }

    final void onKeyUp(int keyCode)
    {
        int key = ZooMIDlet.screen.mapKey(keyCode);
        int f = first + (key == Canvas.UP || key == Canvas.KEY_NUM2 ? -1 : key == Canvas.DOWN || key == Canvas.KEY_NUM8 ? 1 : 0);
        // With 8 lines and 5 shown, first stays in 0..3; text that already fits never moves.
        if (f != first && f >= 0 && f <= lines.length - shown)
        {
            first = f;
            // Clearing dirty on the top menu makes the next paint lay this text out again.
            ZooMIDlet.screen.currentMenu.dirty = false;
        }
    }
}
