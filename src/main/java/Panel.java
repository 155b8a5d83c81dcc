/*
 * Draws a bordered modal box with a title bar and hands its content area to one child component.
 * The constructor measures the title bar from the font and icon heights, and setMargins derives
 * the content size from the screen size less the frame, the title bar and the margins. layout
 * paints the frame, the divider, the icon and the title, then the child. paintBody repaints only
 * the child. In both cases paintChild clips and translates to the content area. Key releases go to
 * the child, and commands go to GameScreen as event 4.
 */
import javax.microedition.lcdui.Image;

/**
 * Modal box that GameScreen stacks over the current menu: a title bar with an optional icon and
 * one child, a Label or a Cursor, laid out in the content area. A soft key command ends it by
 * posting the command as the result.
 */
final class Panel extends Component
{
    // Icons of the "/ui" images, which loadAssets leaves unloaded, loaded when a panel first needs them.
    private static Object[] cache;

    /**
     * Fill colour of the whole box, applied in layout before the border.
     */
    int bgColor;
    byte iconType;
    // Width and height of the content area inside the margins.
    short[] size = new short[2];
    // The child, which also takes the keys.
    Component cursor;
    Worker linked;
    private String title;
    private int iconId;
    private int titleHeight;
    private int left, top, right, bottom;

    Panel(String title, int iconId)
    {
        // Only the stats panel is kind 0.
        kind = -1;
        this.title = title;
        this.iconId = iconId;
        // The bar is as tall as the taller of the title font and the icon, plus 4 px. With neither
        // a title nor an icon, titleHeight stays 0 and layout draws no bar or divider.
        if (title != null || icon() != null)
            titleHeight = Math.max(GameGraphics.fontHeight(1), GameGraphics.imageHeight(icon())) + 4;
        // This must run after titleHeight is set, because the content height subtracts it.
        setMargins(0, 0, 0, 0, false);
    }

    private Object icon()
    {
        // A negative id means the panel has no icon.
        if (iconId < 0)
            return null;
        // An image already loaded by GameGraphics is used first; the cache only fills gaps, one
        // index at a time.
        if (GameGraphics.images[iconId] != null)
            return GameGraphics.images[iconId];
        if (cache == null)
            cache = new Object[GameAssets.imagePaths.length];
        if (cache[iconId] == null)
            cache[iconId] = GameGraphics.loadImage(GameAssets.imagePaths[iconId]);
        return cache[iconId];
    }

    static final void clearCache()
    {
        cache = null;
    }

    // The box leaves 4 px at the sides and top and the soft key row at the bottom.
    final void setMargins(int left, int top, int right, int bottom, boolean flag)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        size[0] = (short) (GameCanvas.width - 8 - left - right);
        // For a 240 x 320 screen, a 20 px title bar and zero margins, the content area is 232 x
        // 274.
        size[1] = (short) (GameCanvas.height - 26 - titleHeight - top - bottom);
    }

    final void addChild(Component child)
    {
        cursor = child;
    }

    final void layout(GameGraphics g)
    {
        int w = GameCanvas.width - 8;
        int h = GameCanvas.height - 26;
        g.setColor(bgColor);
        g.fillRect(4, 4, w, h);
        g.setColor(0xFFD95A);
        g.drawRect(4, 4, w - 1, h - 1);
        if (titleHeight > 0)
        {
            // The divider sits on the bottom edge of the title bar, across the inner width.
            g.drawLine(4, 4 + titleHeight, 4 + w - 1, 4 + titleHeight);
            int x = 8;
            if (icon() != null)
            {
                g.drawImage(icon(), x, 6, 20);
                // The title starts 4 px right of the icon, or at x 8 without one.
                x += GameGraphics.imageWidth(icon()) + 4;
            }
            if (title != null)
            {
                g.setFont(1);
                g.setColor(0xFFFFFF);
                g.drawString(title, x, 6, 20);
            }
        }
        paintChild(g, true);
    }

    final void paintBody(GameGraphics g)
    {
        paintChild(g, false);
    }

    // The child draws at its origin inside the content area, clipped to it.
    private void paintChild(GameGraphics g, boolean layout)
    {
        if (cursor == null)
            return;
        int x = 4 + left, y = 4 + titleHeight + top;
        // The child sees its origin at the content area's top-left and cannot draw outside it.
        g.clipRect(x, y, size[0], size[1]);
        g.translate(x, y);
        if (layout)
            cursor.layout(g);
        else
            cursor.paintBody(g);
        // Undoing the translation and the clip before returning keeps later drawing unshifted and
        // unclipped.
        g.translate(-x, -y);
        g.restoreClip();
    }

    // The stats panel lets the scene below go on, so its bars follow the stats.
    final void update()
    {
        if (kind == 0 && prev != null)
            prev.update();
    }

    final void onCommand(int cmd)
    {
        // The command becomes the value of event 4, which ends the box.
        GameScreen.postEvent(4, cmd);
    }

    final void onKeyUp(int keyCode)
    {
        // Without a child, key releases are ignored.
        if (cursor != null)
            cursor.onKeyUp(keyCode);
    }
}
