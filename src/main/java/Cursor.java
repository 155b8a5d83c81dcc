/*
 * Draws items as a grid filling the panel's clip and moves a selection over it. paintBody derives
 * the column count from the clip width and the shared cell width, scrolls by whole grid rows,
 * centres each icon in its cell and, when the selection has changed, shows that item's text as a
 * tip. onKeyUp steps the static row by one item or by one column count, so every Cursor shares one
 * selection, and each new Cursor resets it to 0.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Grid of {icon, text} rows inside a Panel. The selected row moves on key release, and its text
 * shows as a tip.
 */
final class Cursor extends Component
{
    // Cell size; the width is shared by every Cursor.
    static int width;
    int height;
    static byte row;
    // Shows the selection frame.
    boolean visible;
    Object[][] items;
    byte align;
    byte spacing;
    // Frames every cell.
    boolean framed;
    private int left, top, right, bottom;
    private int firstRow;
    private int tipRow = -1;
    // Columns of the last paint.
    private int cols = 1;

    Cursor()
    {
        row = 0;
    }

    final void setMargins(int left, int top, int right, int bottom, boolean flag)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    // Drawn every frame, so images redrawn in place (the stat bars) show at once.
    final void paintBody(GameGraphics g)
    {
        // E.g. clip width 128, margins 4 and 4, cell width 40: 120 / 40 = 3 columns.
        cols = (g.getClipWidth() - left - right) / width;
        if (cols < 1)
            cols = 1;
        int pitch = height + spacing;
        // spacing is added once because the last row needs no gap after it: clip 100, margins 4
        // and 4, height 30, spacing 2 give 94 / 32 = 2 rows.
        int shown = (g.getClipHeight() - top - bottom + spacing) / pitch;
        if (shown < 1)
            shown = 1;
        // Scrolls by whole rows to keep the selection in view.
        if (row / cols < firstRow)
            firstRow = row / cols;
        else if (row / cols >= firstRow + shown)
            firstRow = row / cols - shown + 1;
        int x0 = left + (g.getClipWidth() - left - right - cols * width >> 1);
        for (int i = firstRow * cols; i < items.length && i < (firstRow + shown) * cols; i++)
        {
            int x = x0 + i % cols * width;
            int y = top + (i / cols - firstRow) * pitch;
            if (items[i][0] != null)
                g.drawImage(items[i][0], x + (width >> 1), y + (height >> 1), 3);
            if (framed || visible && i == row)
            {
                g.setColor(i == row && visible ? 0xFFFFFF : 0x808080);
                g.drawRect(x, y, width - 1, height - 1);
            }
        }
        // Only a change of row shows the tip, so a repeated paint does not restart it.
        if (tipRow != row)
        {
            tipRow = row;
            if (items[row][1] != null)
                ZooMIDlet.screen.showTipNoDelay((String) items[row][1], 8, GameCanvas.height, false, -1);
        }
    }

    final void onKeyUp(int keyCode)
    {
        int r = row;
        switch (ZooMIDlet.screen.mapKey(keyCode))
        {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                r -= cols;
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                r += cols;
                break;
            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                r--;
                break;
            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                r++;
                break;
            default:
                return;
        }
        // E.g. 5 items in 3 columns: DOWN from 3 gives 6 and is ignored, while RIGHT from 2 moves
        // on to 3, the first item of the next grid row.
        if (r >= 0 && r < items.length)
            row = (byte) r;
    }
}
