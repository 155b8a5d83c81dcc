/*
 * Records a photo as a byte stream while the scene draws, stores it in a record store, and parses
 * it back. start opens a fresh buffer and the write methods append counts, values and objects in
 * drawing order. saveTo copies the buffer into a record, and close drops it. replay reads the same
 * format: it paints the photo when given graphics and always returns the object rows, which
 * ObjectStore checks against the photo goals. Each record-store helper opens the store, padding it
 * to SLOTS records, does one operation and closes it, swallowing any failure.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A photo: what CityScene draws while its saveStream is set, in the order it is drawn, kept in a
 * record store and replayed by the album. Counts are bytes (writeCount), values shorts
 * (writeValue), all big-endian:
 * - saveLayout: count n, then n pairs (x, y) of screen pixels;
 * - drawMap: block count, then per block 32767 alone (nothing visible) or the start y, per
 *   screen row (8 px apart) the start x and runs (count << 3 | tile type) ending in -1, and 32767;
 * - drawObjects: the visible object count (value), then per object (writeObject) byte type
 *   index, shorts x and y of its ground point on screen, bytes slot and stage, short flags.
 * A later paint may add a count with no objects; the replay stops before it.
 */
final class SaveStream
{
    // A store holds this many records: the photo goals (129-139) and as many album slots.
    static final int SLOTS = 11;
    /**
     * Ends a block's rows, or stands alone for a block with nothing visible.
     */
    static final int END = 32767;
    // Object flags: always set, then what the object was doing when the photo was taken.
    static final int PRESENT = 1, ASLEEP = 2, EATING = 4, DIRTY = 8, LONELY = 16, BATHING = 32,
            PLEASED = 64, ON_WATER = 128, OUTSIDE = 256, FEMALE = 512, MALE = 1024, LOCKED = 2048,
            DISPLEASED = 4096;
    /**
     * Set only between start and close. saveTo and ObjectStore.save read it, so they need a
     * recording in progress.
     */
    ByteArrayOutputStream bytes;
    private DataOutputStream out;

    final void start()
    {
        out = new DataOutputStream(bytes = new ByteArrayOutputStream());
    }

    final void writeCount(int n) throws IOException
    {
        // A count keeps only its low 8 bits and replay reads it back signed, so counts must stay
        // within 0..127. For example, 200 would read back as -56.
        out.writeByte(n);
    }

    final void writeValue(int v) throws IOException
    {
        // A value keeps its low 16 bits and reads back signed, so it must fit -32768..32767.
        out.writeShort(v);
    }

    /**
     * The object as drawn: its bottom centre on screen, frame, stage and flags.
     */
    final void writeObject(Game obj, int index)
    {
        short[] b = obj.bounds();
        // The ground point is the bounds' left edge plus half the type width, and the bottom edge.
        // Left 100 with width 32 gives x 116.
        int x = b[0] + (obj.type.width >> 1), y = b[3];
        int flags = PRESENT;
        if (obj.isWorker())
        {
            flags = animalFlags((Worker) obj);
        }
        else if (obj.isSign() && (ZooMIDlet.ownedMasks[ZooMIDlet.region] & 1 << obj.stage) != 0)
        {
            // The sign's stage picks a bit of the current region's owned mask; when that bit is
            // set, replay draws mark 37 over the sign.
            flags |= LOCKED;
        }
        try
        {
            // The field order must match the row replay builds: {type, x, y, slot, stage, flags}.
            out.writeByte(obj.type.index);
            out.writeShort(x);
            out.writeShort(y);
            out.writeByte(obj.slot);
            out.writeByte(obj.stage);
            out.writeShort(flags);
        }
        catch (IOException e) { }
    }

    /**
     * Asleep, eating (at its food), the animals asking for a bath or company, bathed in the last
     * seconds (the bath's cooldown), showing its pleased or other reaction, standing on fresh water
     * (tile type 4) or outside the exhibit (block 0), and its side.
     */
    private static int animalFlags(Worker w)
    {
        CityScene s = Game.owner;
        long now = System.currentTimeMillis();
        Game f = w.food;
        // Positions are in map units of 256 per tile, so >> 8 gives the tile, and subtracting
        // block 0's origin gives the tile within the block.
        int x = (w.pos[0] >> 8) - s.tileOriginsCurrent[0];
        int y = (w.pos[1] >> 8) - s.tileOriginsCurrent[1];
        // Both bounds are inclusive, so a tile one past the last index still counts as inside.
        boolean inside = x >= 0 && y >= 0 && x <= CityScene.highNibble(s.tileSizes[0]) && y <= CityScene.lowNibble(s.tileSizes[0]);
        return PRESENT | (w.side == 0 ? FEMALE : MALE)
                | (w.restUntil > now ? ASLEEP : 0)
                | (f != null && Math.abs(f.pos[0] - w.pos[0]) < 64 && Math.abs(f.pos[1] - w.pos[1]) < 64 ? EATING : 0)
                | ((Worker.want & 4) != 0 ? DIRTY : 0)
                | ((Worker.want & 8) != 0 ? LONELY : 0)
                | (w.nextTreatMillis > now ? BATHING : 0)
                | (w.reactUntil > now ? w.reaction == 0 ? PLEASED : DISPLEASED : 0)
                | (!inside ? OUTSIDE : s.tileTypeAt(0, x, y) == 4 ? ON_WATER : 0);
    }

    final void saveTo(String recordStoreName, int recordId)
    {
        // Needs bytes from start; after close, bytes is null.
        put(recordStoreName, recordId, bytes.toByteArray());
    }

    // Drops the recording.
    final void close()
    {
        out = null;
        bytes = null;
    }

    /**
     * Replays the photo in data into g (none: only reads it) as CityScene drew it: background,
     * tiles from strip 13, then the objects with their marks. Returns the object
     * records {type, x, y, slot, stage, flags}; null rows when data ends early.
     */
    static final short[][] replay(byte[] data, GameGraphics g)
    {
        // If reading fails before the object count, this empty array is returned and nothing is
        // drawn.
        short[][] objects = new short[0][];
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The layout: drawLayout has no caller in this version, so its sprites never show.
            in.skipBytes(in.readByte() * 4);
            if (g != null)
            {
                g.setColor(2960685);
                g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            }
            Image tiles = (Image) GameGraphics.getImage(13);
            for (int n = in.readByte(); n > 0; n--)
            {
                int y = in.readShort();
                // A block ends when its start y is END or a row's x is END; each further row is 8
                // px lower.
                for (int x; y != END && (x = in.readShort()) != END; y += 8)
                {
                    for (int run; (run = in.readByte()) != -1; )
                    {
                        // A run draws run >> 3 tiles, each 32 px wide, of tile type run & 7, taken
                        // from row (run & 7) * 16 of strip 13. Run 26 gives 3 tiles of type 2.
                        for (int k = run >> 3; k > 0; k--, x += 32)
                        {
                            if (g != null)
                            {
                                g.drawImageRegion(x, y, tiles, 0, (run & 7) * 16, 32, 16, false);
                            }
                        }
                    }
                }
            }
            // If data ends inside the object list, the exception leaves the remaining rows null at
            // this length.
            objects = new short[in.readShort()][];
            for (int i = 0; i < objects.length; i++)
            {
                objects[i] = new short[] {in.readByte(), in.readShort(), in.readShort(), in.readByte(), in.readByte(), in.readShort()};
            }
        }
        catch (Exception e) { }
        // As the screen shows them: Game.drawSelf of all but the animals, then over them
        // Game.drawBody and Worker.drawBody (the animals and their marks).
        for (int i = 0; g != null && i < objects.length * 2; i++)
        {
            // Two passes over the rows: i modulo the length picks the row, and i < length marks
            // the first pass.
            short[] o = objects[i % objects.length];
            ItemType t = o == null ? null : ItemType.all[o[0]];
            if (t != null)
            {
                // The first pass draws the types that are not category 1; the second draws
                // category 1 types and then the marks of every object.
                if ((i < objects.length) != (t.category == 1))
                {
                    t.draw(g, o[3], o[1], o[2], false, 0);
                }
                if (i >= objects.length)
                {
                    if ((o[5] & ASLEEP) != 0)
                    {
                        // The zzz sits at the object's top-right corner: the left edge x -
                        // width/2, plus the width.
                        g.drawSprite(0, o[1] - (t.width >> 1) + t.width, o[2] - t.height, 36);
                    }
                    if ((o[5] & DIRTY) != 0)
                    {
                        g.drawSprite(28, o[1], o[2], 33);
                    }
                    if (t.category == 0 || (o[5] & LOCKED) != 0)
                    {
                        // Category 0 objects always get sprite 29; other objects get 37 only when
                        // locked.
                        g.drawSprite(t.category == 0 ? 29 : 37, o[1], o[2] - t.height, 33);
                    }
                    if ((o[5] & (PLEASED | DISPLEASED)) != 0)
                    {
                        // PLEASED takes icon group 0 and DISPLEASED group 1, the same groups
                        // Worker.drawBody uses.
                        g.drawAnimFrame(26, GameAssets.iconFrames, o[1] - 6, o[2] - t.height - 12, GameAssets.frameGroups[(o[5] & PLEASED) != 0 ? 0 : 1][0]);
                    }
                }
            }
        }
        // Rows are returned even when nothing is drawn, which is how ObjectStore reads a photo.
        return objects;
    }

    /**
     * The store, created with SLOTS one-byte records on first use: a record of size <= 1 is a
     * free slot, and none is ever deleted, so the ids run 1..SLOTS.
     */
    private static RecordStore open(String name) throws RecordStoreException
    {
        // Creates the store if it does not exist.
        RecordStore store = RecordStore.openRecordStore(name, true);
        // Padding with one-byte records means ids 1..SLOTS exist before put or read uses them, and
        // each fresh slot reads as free.
        while (store.getNumRecords() < SLOTS)
        {
            store.addRecord(new byte[1], 0, 1);
        }
        return store;
    }

    // Writes record id; one byte frees it.
    static final void put(String name, int id, byte[] data)
    {
        try
        {
            RecordStore store = open(name);
            // Replaces the whole record. The store is closed after each call, so none stays open
            // between calls.
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e) { }
    }

    static final byte[] read(String name, int id)
    {
        try
        {
            RecordStore store = open(name);
            byte[] data = store.getRecord(id);
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            // Any failure, such as an id beyond the store, gives an empty array rather than an
            // exception.
            return new byte[0];
        }
    }

    static final int[] recordSizes(String recordStoreName)
    {
        return list(recordStoreName, true);
    }

    static final int[] recordIds(String recordStoreName)
    {
        return list(recordStoreName, false);
    }

    private static int[] list(String name, boolean sizes)
    {
        int[] result = new int[0];
        try
        {
            RecordStore store = open(name);
            // After open the store has at least SLOTS records. If anything fails, the result stays
            // empty.
            result = new int[store.getNumRecords()];
            for (int i = 0; i < result.length; i++)
            {
                // Index i is record id i + 1; this holds because records are never deleted.
                result[i] = sizes ? store.getRecordSize(i + 1) : i + 1;
            }
            store.closeRecordStore();
        }
        catch (Exception e) { }
        return result;
    }
}
