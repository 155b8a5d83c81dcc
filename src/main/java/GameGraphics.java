/*
 * Lets the rest of the program draw through integer image and font ids instead of lcdui objects.
 * Static helpers load and cache images, build the fonts once setHints has run, and make tiled
 * backgrounds and item icons on new mutable images. Instances forward drawing calls and add
 * anchored sprite, animation frame and message bar drawing. Every clipRect and flush() pushes a
 * saved state on the instance's Vector, and restoreClip and flush(true) pop in reverse order, so
 * each push needs its matching pop.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing wrapper over an lcdui Graphics. The statics hold the image slots (filled from
 * GameAssets.imagePaths), the fonts by id and the raw Graphics of the frame being painted; an
 * instance keeps a stack of clip and translation states for clipRect/restoreClip and
 * flush()/flush(true).
 */
final class GameGraphics
{
    /**
     * 41 slots; 12 is the header MainMenu draws, 13 the tile strip, 29 and 37 the sprites Game
     * draws over objects.
     */
    static Object[] images = new Object[41];
    // 0 body text, 1 menu items, 2 small text, 3 titles, 4 soft key labels; built by setHints
    static Font[] fonts;
    /**
     * Replaced by each wrapGraphics, so it is the Graphics of the latest frame; MainMenu also sets
     * colours on it directly.
     */
    static Graphics screen;
    // images loaded by path, so a path loaded twice gives the same Image
    private static Hashtable loaded = new Hashtable();

    private final Graphics g;
    // saved states {clipX, clipY, clipW, clipH, originX, originY, 1 if pushed by flush()}
    private final Vector saved = new Vector();

    private GameGraphics(Graphics g)
    {
        this.g = g;
    }

    // A mutable image; flags is not used.
    static final Image createBuffer(int w, int h, int flags)
    {
        return Image.createImage(w, h);
    }

    static final Image createImage(int w, int h, int flags)
    {
        return Image.createImage(w, h);
    }

    // Builds fonts from size hints (0 small, 1 medium, 2 large) for body text, menu items, titles.
    static final void setHints(int body, int menu, int title)
    {
        // A hint outside 0..2 throws ArrayIndexOutOfBoundsException here.
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        fonts = new Font[] {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[body]),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, sizes[menu]),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, sizes[title]),
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)};
    }

    static final GameGraphics wrapImage(Image img)
    {
        // img must be mutable: lcdui gives a Graphics only for images made by createImage(w, h).
        return new GameGraphics(img.getGraphics());
    }

    // The wrapper of the frame being painted; its Graphics becomes screen.
    static final GameGraphics wrapGraphics(Graphics g)
    {
        screen = g;
        return new GameGraphics(g);
    }

    static final int fontHeight(int font)
    {
        // fonts is null until setHints has run, and font ids run 0 to 4.
        return fonts[font].getHeight();
    }

    static final int stringWidth(int font, String s)
    {
        return fonts[font].stringWidth(s);
    }

    static final Object getImage(int id)
    {
        return images[id];
    }

    // Returns null when the image cannot be read.
    static final Object loadImage(String path)
    {
        Object img = loaded.get(path);
        if (img == null)
        {
            try
            {
                // A missing or unreadable file throws inside the try, leaves no entry and returns
                // null, so a later call tries again.
                loaded.put(path, img = Image.createImage(path));
            }
            catch (Exception e)
            {
            }
        }
        return img;
    }

    /**
     * The intro after loading shows /newzoologo.png (loaded by GameScreen.run before the assets)
     * in place of the splash logo when it fits the screen width, and redraws the loader.
     */
    static final void startIntro(int width)
    {
        Image logo = (Image) loadImage("/newzoologo.png");
        // A logo wider than the screen is ignored and the splash image stays.
        if (logo != null && logo.getWidth() <= width)
        {
            GameScreen.splashImage = logo;
            // dirty false makes the next paint lay the loader out again with the new image.
            ZooMIDlet.screen.currentMenu.dirty = false;
        }
    }

    // The menu background, tile type mode covering w x h. flags is not used, here and in tileIcon.
    static final Object createBackground(int mode, int w, int h, int flags)
    {
        return tiles(mode, w, h);
    }

    static final Object tileIcon(int tileType, int w, int h, int flags)
    {
        return tiles(tileType, w, h);
    }

    /**
     * Fills a new w x h image with tiles of one type, laid as on the map: 32x16 diamonds in rows
     * 8 pixels apart, each row shifted half a tile from the last. Image 13 is the strip of 32x16
     * tiles, type t at y = t * 16.
     */
    private static Image tiles(int type, int w, int h)
    {
        Image img = createImage(w, h, 0);
        Image strip = (Image) images[13];
        // Without the strip the image stays as created.
        if (strip != null)
        {
            Graphics g = img.getGraphics();
            // Starting at y -8 covers the half row cut by the top edge; even rows start at x -16.
            // E.g. w 64: row 0 at x -16, 16, 48, row 1 at x 0, 32.
            for (int y = -8, row = 0; y < h; y += 8, row++)
            {
                for (int x = (row & 1) == 0 ? -16 : 0; x < w; x += 32)
                {
                    // Anchor 20 is TOP | LEFT and transform 0 leaves the region unchanged.
                    g.drawRegion(strip, 0, type * 16, 32, 16, 0, x, y, 20);
                }
            }
        }
        return img;
    }

    /**
     * A w x h list icon on the panel colour with the item's ground point at the bottom centre,
     * 2 pixels up; slot -1, -2 or -3 gives the natural, green or red view.
     */
    static final Object itemIcon(ItemType type, int w, int h, int slot)
    {
        Image img = createImage(w, h, 0);
        GameGraphics g = wrapImage(img);
        // A new mutable image starts white, so the panel colour is filled in first.
        g.setColor(0x393C39);
        g.fillRect(0, 0, w, h);
        type.draw(g, slot, w >> 1, h - 2, false, 0);
        return img;
    }

    static final int imageWidth(Object img)
    {
        return img == null ? 0 : ((Image) img).getWidth();
    }

    static final int imageHeight(Object img)
    {
        return img == null ? 0 : ((Image) img).getHeight();
    }

    // Size of image slot id; 0 while the slot is empty.
    static final int getWidthOf(int id)
    {
        return imageWidth(images[id]);
    }

    static final int getHeightOf(int id)
    {
        return imageHeight(images[id]);
    }

    final void setColor(int rgb)
    {
        g.setColor(rgb);
    }

    final void fillRect(int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    final void drawRect(int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    final void drawLine(int x1, int y1, int x2, int y2)
    {
        g.drawLine(x1, y1, x2, y2);
    }

    final void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle)
    {
        g.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    // A null image draws nothing.
    final void drawImage(Object img, int x, int y, int anchor)
    {
        if (img != null)
            g.drawImage((Image) img, x, y, anchor);
    }

    // Draws the w x h region at (srcX, srcY) of img at (x, y), mirrored (Sprite.TRANS_MIRROR) if flag.
    final void drawImageRegion(int x, int y, Image img, int srcX, int srcY, int w, int h, boolean flag)
    {
        if (img != null)
            g.drawRegion(img, srcX, srcY, w, h, flag ? 2 : 0, x, y, 20);
    }

    final void setFont(int font)
    {
        g.setFont(fonts[font]);
    }

    // In the current font and colour.
    final void drawString(String s, int x, int y, int anchor)
    {
        g.drawString(s, x, y, anchor);
    }

    // Leaves font and colour set.
    final void drawString(int font, int rgb, String s, int x, int y, int anchor)
    {
        setFont(font);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    final void drawIcon(int imageId, int x, int y, int anchor)
    {
        drawSprite(imageId, x, y, anchor);
    }

    final void drawSprite(int id, int x, int y, int anchor)
    {
        drawImage(images[id], x, y, anchor);
    }

    /**
     * frames holds six shorts per frame: {srcX, srcY, w, h, offsetX, offsetY}. The region of image
     * slot imageId is drawn with its top left at (x + offsetX, y + offsetY).
     */
    final void drawAnimFrame(int imageId, short[] frames, int x, int y, int frame)
    {
        // Frame 2 starts at index 12 and uses entries 12 to 17.
        int i = frame * 6;
        drawImageRegion(x + frames[i + 4], y + frames[i + 5], (Image) images[imageId],
                frames[i], frames[i + 1], frames[i + 2], frames[i + 3], false);
    }

    /**
     * The message bar: w wide at (x, y), a line of the current font plus 4 pixels high, filled with
     * color (HUD brown for -1), underlined in HUD yellow; text, if any, centred in white.
     */
    final void drawMessage(int x, int y, int w, String text, int color)
    {
        // With a 12-pixel font the bar fills y to y + 15 and the line lies on y + 16, just below
        // it.
        int h = g.getFont().getHeight() + 4;
        g.setColor(color != -1 ? color : 0x796832);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFD95A);
        g.drawLine(x, y + h, x + w - 1, y + h);
        if (text != null)
        {
            g.setColor(0xFFFFFF);
            // Anchor 17 is HCENTER | TOP: centred on the bar, 2 pixels down from its top.
            g.drawString(text, x + (w >> 1), y + 2, 17);
        }
    }

    final int getOriginX()
    {
        return g.getTranslateX();
    }

    final int getOriginY()
    {
        return g.getTranslateY();
    }

    // Relative, like Graphics.translate.
    final void translate(int dx, int dy)
    {
        g.translate(dx, dy);
    }

    final int getClipX()
    {
        return g.getClipX();
    }

    final int getClipY()
    {
        return g.getClipY();
    }

    final int getClipWidth()
    {
        return g.getClipWidth();
    }

    final int getClipHeight()
    {
        return g.getClipHeight();
    }

    // Intersects the clip; the next restoreClip undoes it.
    final void clipRect(int x, int y, int w, int h)
    {
        // Mark 0 tells flush(true) that this entry belongs to a clipRect.
        save(0);
        g.clipRect(x, y, w, h);
    }

    final void restoreClip()
    {
        // Pops the newest entry whatever pushed it, so clipRect/restoreClip pairs must nest inside
        // flush brackets.
        restore();
    }

    final void flush()
    {
        flush(false);
    }

    /**
     * flush() saves the clip and translation; flush(true) puts back the state of the matching
     * flush(), dropping any clipRect not yet undone inside the bracket.
     */
    final void flush(boolean restore)
    {
        if (!restore)
        {
            save(1);
            return;
        }
        // Restores and discards mark-0 entries until the mark-1 entry of the matching flush() is
        // restored; with no such entry lastElement throws NoSuchElementException.
        while (restore()[6] == 0) {}
    }

    private void save(int mark)
    {
        // The clip is read in the coordinates of the current translation.
        saved.addElement(new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(),
                g.getTranslateX(), g.getTranslateY(), mark});
    }

    // Pops the last saved state and puts it back; translation first, as the clip is relative to it.
    private int[] restore()
    {
        int[] s = (int[]) saved.lastElement();
        saved.removeElementAt(saved.size() - 1);
        // translate is relative, so the difference is applied: saved origin 10, current 25 gives
        // translate(-15).
        g.translate(s[4] - g.getTranslateX(), s[5] - g.getTranslateY());
        g.setClip(s[0], s[1], s[2], s[3]);
        return s;
    }
}
