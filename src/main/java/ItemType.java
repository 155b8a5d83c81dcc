/*
 * Loads the kinds of map objects and draws them. The static block sizes all to the total number of
 * .zoo files; load reads one file's header, frame lists and, for animals, preferences, and files
 * the type in all at the index those files give it. draw picks the natural or a recoloured view,
 * decoding and caching it on first use, and copies one width x height frame so its bottom centre
 * sits on the ground point.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One kind of map object, read from a .zoo resource. category is the group index in
 * GameAssets.zooFiles: 0 droppings, 1 animals, 2 plants, 3 fences, 4 toys, 5 food, 6 the sign
 * to a level. The image is a row of frames of width x height pixels.
 */
final class ItemType
{

    /**
     * Indexed by index, one entry per slot of GameAssets.zooFiles (null where a slot has no file
     * or its file failed to load).
     */
    static ItemType[] all;
    byte index;
    byte category;
    short nameId;
    short price;
    String image;
    int width;
    int height;
    /**
     * Frames per facing: getSlot(0/1) going back/forward along the first map axis, getSlot2(0/1)
     * along the second. Fence pieces take the forward frames of their edge's axis.
     */
    byte[][] slots = new byte[4][];
    /**
     * Animals only: liked tile type, liked plant and favourite food (ItemType indexes), and the
     * favourite toy view (-1 natural, -2 green, -3 red).
     */
    byte terrain;
    byte plant;
    byte food;
    byte toy;
    /**
     * Decoded images of the views -1, -2 and -3; filled on first use, dropped by reset.
     */
    Image[] views = new Image[3];

    static
    {
        int count = 0;
        for (int i = 0; i < GameAssets.zooFiles.length; i++)
        {
            count += GameAssets.zooFiles[i].length;
        }
        all = new ItemType[count];
    }

    /**
     * Reads one .zoo resource (DataInputStream, big-endian): short name string id, short price in
     * dollars, UTF image path, unsigned byte frame width, unsigned byte frame height, then four
     * frame lists (byte count, count frame bytes) for getSlot(0), getSlot(1), getSlot2(0) and
     * getSlot2(1). Animals (group 1) add four bytes: terrain, plant, food, toy. The type is
     * stored in all at its position over the slots of zooFiles.
     */
    static final ItemType load(String fileName, int groupId) throws IOException
    {
        ItemType type = new ItemType();
        int index = 0;
        // Files of earlier groups come first: with groups of 2 and 3 files, the third file of
        // group 1 gets 2 + 2 = 4.
        for (int i = 0; i < groupId; i++)
        {
            index += GameAssets.zooFiles[i].length;
        }
        String[] files = GameAssets.zooFiles[groupId];
        // fileName must appear in its group's array; otherwise the scan runs past the end and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; !fileName.equals(files[i]); i++)
        {
            index++;
        }
        type.index = (byte)index;
        type.category = (byte)groupId;
        DataInputStream in = new DataInputStream(ItemType.class.getResourceAsStream(fileName));
        type.nameId = in.readShort();
        type.price = in.readShort();
        type.image = in.readUTF();
        type.width = in.readUnsignedByte();
        type.height = in.readUnsignedByte();
        for (int i = 0; i < 4; i++)
        {
            type.slots[i] = new byte[in.readByte()];
            in.readFully(type.slots[i]);
        }
        if (groupId == 1)
        {
            type.terrain = in.readByte();
            type.plant = in.readByte();
            type.food = in.readByte();
            type.toy = in.readByte();
        }
        in.close();
        // A second load of the same file replaces the earlier entry.
        all[index] = type;
        return type;
    }

    final String getName()
    {
        return GameAssets.getString(nameId);
    }

    /**
     * The price sits in the upper 16 bits; the low bits are 0 and flags selects nothing in this
     * version (every caller passes 15).
     */
    final int getCost(int flags)
    {
        // Price 120 gives 7864320; callers shift right by 16 to get 120 back.
        return price << 16;
    }

    /**
     * View v of the image: 0 as drawn, 1 green (tintLight), 2 red (tintDark), both recoloured
     * from the PNG's palette.
     */
    private Image view(int v) throws IOException
    {
        if (views[v] == null)
        {
            // The whole PNG is read into memory so tintLight or tintDark can rewrite its bytes
            // before decoding.
            InputStream in = ItemType.class.getResourceAsStream(image);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; )
            {
                out.write(b);
            }
            in.close();
            byte[] png = out.toByteArray();
            if (v == 1)
            {
                png = GameAssets.tintLight(png);
            }
            else if (v == 2)
            {
                png = GameAssets.tintDark(png);
            }
            // Cached per view until reset, so each resource is read and decoded once per view.
            views[v] = Image.createImage(png, 0, png.length);
        }
        return views[v];
    }

    /**
     * Draws with the bottom centre at ground point (x, y). A slot of 0 or more is a frame of the
     * natural view; -1, -2 and -3 draw frame 0 of the natural, green and red views. n is added
     * to the frame and flag is passed on to drawImageRegion (mirror). A missing image draws
     * nothing.
     */
    final void draw(GameGraphics g, int slot, int x, int y, boolean flag, int n)
    {
        Image img;
        try
        {
            // Slot -1 maps to view 0, -2 to 1, -3 to 2; any slot of 0 or more uses view 0.
            img = view(slot < 0 ? -1 - slot : 0);
        }
        catch (IOException e)
        {
            return;
        }
        // Source x is (frame + n) * width: width 20, slot 3, n 1 start at x 80; a negative slot
        // uses frame n.
        g.drawImageRegion(x - (width >> 1), y - height, img, ((slot < 0 ? 0 : slot) + n) * width, 0, width, height, flag);
    }

    /**
     * Drops the decoded images; the next draw reads them again.
     */
    final void reset()
    {
        views[0] = views[1] = views[2] = null;
    }

    final void prepare() throws IOException
    {
        // Decodes the natural view ahead of a draw; unlike draw, it passes an IOException on to
        // the caller.
        view(0);
    }

    final byte[] getSlot(int n)
    {
        return slots[n];
    }

    final byte[] getSlot2(int n)
    {
        return slots[2 + n];
    }
}
