/*
 * Starts one GameScreen on its own thread and holds the static state the rest of the game shares:
 * the per-region world tables built by initWorld, the chosen region and level, the menu flags, the
 * SMS settings and the scores. Everything kept between runs goes through the private read and
 * write pair, and each record store holds a single record with id 1. The stores are "settings" for
 * the sound and vibration bytes, "progress" for the level masks, region bits and three scores, and
 * "city<region>_<level>" for a built exhibit. finishLoad reads saved progress into the ownedMasks
 * array that initWorld creates, so initWorld has to run first. loadCity needs region and level set
 * beforehand, which is what openPage does before it calls it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it creates the one GameScreen and runs it on its own thread, and holds the game's
 * globals, the world tables, the settings and what is kept in the record store.
 */
public final class ZooMIDlet extends MIDlet
{
    /**
     * The single game screen; startApp also uses it being non-null to tell a resume from the first
     * start.
     */
    static GameScreen screen;
    /**
     * The MIDlet itself, kept as Object and cast back wherever a MIDlet call is needed.
     */
    static Object instance;
    // The kind of the menu being made, and 1 while the exhibit's goal is still to reach: the menu
    // of an exhibit (kind 1) whose goal is reached hides the goal entry (type 8).
    static byte menuFlag;
    static byte menuMode;
    /**
     * Index 0 to 2 into every per-region table, and part of each saved exhibit's record name.
     */
    static byte region;
    /**
     * Level 0 is the region's map; higher levels are exhibits.
     */
    static int level;
    static byte[] levelCounts;
    static String[][] levelNames;
    // Bit per level of a region, set while the level is closed.
    static byte[] ownedMasks;
    // Bit per region, set until play reaches that region.
    static byte unlockedRegions;
    /**
     * One score per region, written to the "progress" store in index order.
     */
    static int[] scores = new int[3];
    static int score;
    // SMS settings, read from /settings.txt.
    static String serviceNumber;
    static String smsPrefix;
    static String gameCode;
    static String accountPrefix;
    static String accountId;
    static String phoneNumber = "";
    static byte phoneNumberLength;
    static byte soundOn = 1;
    static byte vibrationOn = 1;
    private static final Random random = new Random();

    public ZooMIDlet()
    {
        instance = this;
    }

    protected final void startApp()
    {
        // A second start is a resume; the screen's hideNotify has shown the pause screen.
        if (screen != null)
            return;
        screen = new GameScreen();
        // The canvas size is copied before the screen is shown and its thread started, so drawing
        // code can read it.
        GameCanvas.width = screen.width;
        GameCanvas.height = screen.height;
        Display.getDisplay(this).setCurrent(screen);
        // startApp returns at once; the game loop runs on this thread.
        new Thread(screen).start();
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
    }

    static final int random(int n)
    {
        // n must be positive; the result lies in 0 to n-1.
        return random.nextInt(n);
    }

    static final int pickLayout(int n)
    {
        return random(n);
    }

    // Red at 0, yellow at 50, green at 100.
    static final int colorFor(int value)
    {
        if (value < 0)
            value = 0;
        if (value > 100)
            value = 100;
        if (value <= 50)
            return 0xFF0000 | value * 255 / 50 << 8;
        return (100 - value) * 255 / 50 << 16 | 0x00FF00;
    }

    static final String colorCode(int value)
    {
        // OR-ing in 0x1000000 forces seven hex digits, so dropping the first keeps leading zeros:
        // green 0x00FF00 becomes "100ff00", then "00FF00".
        String hex = Integer.toHexString(0x1000000 | colorFor(value));
        return hex.substring(1).toUpperCase();
    }

    static final String[] splitText(String text, int font, short[] sizeOut, int maxWidth)
    {
        // sizeOut, when given, needs at least two entries: the widest line's width and the total
        // height of all lines.
        String[] lines = SmsSender.wrapText(text, GameGraphics.fonts[font], maxWidth);
        if (sizeOut != null)
        {
            int w = 0;
            for (int i = 0; i < lines.length; i++)
            {
                String line = lines[i];
                // The colour prefix is left out of the width because drawText strips it before
                // drawing.
                int lw = GameGraphics.stringWidth(font, isColored(line) ? line.substring(7) : line);
                if (lw > w)
                    w = lw;
            }
            sizeOut[0] = (short) w;
            sizeOut[1] = (short) (lines.length * GameGraphics.fontHeight(font));
        }
        return lines;
    }

    // "#RRGGBB" at the start of a line; "# - ..." in the help text is plain text.
    private static boolean isColored(String line)
    {
        if (line.length() < 7 || line.charAt(0) != '#')
            return false;
        // All six characters after '#' must be hex digits, so "#1A2B3C" counts as a colour and "#
        // - x" does not.
        for (int i = 1; i < 7; i++)
            if (Character.digit(line.charAt(i), 16) < 0)
                return false;
        return true;
    }

    // A line starting with "#RRGGBB" is drawn in that colour.
    static final void drawText(GameGraphics g, String line, int x, int y, int anchor)
    {
        if (isColored(line))
        {
            g.setColor(Integer.parseInt(line.substring(1, 7), 16));
            line = line.substring(7);
        }
        g.drawString(line, x, y, anchor);
    }

    // The sound and vibration settings, kept in the record store.
    static final void initAudio() throws Exception
    {
        // With no stored record, both settings keep their default of 1.
        DataInputStream in = read("settings");
        if (in != null)
        {
            soundOn = in.readByte();
            vibrationOn = in.readByte();
        }
    }

    static final void saveSettings() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Written in the same order initAudio reads them back.
        out.writeByte(soundOn);
        out.writeByte(vibrationOn);
        write("settings", bytes.toByteArray());
    }

    // Reads the SMS settings and the progress kept from an earlier game.
    static final void finishLoad() throws Exception
    {
        InputStream in = instance.getClass().getResourceAsStream("/settings.txt");
        StringBuffer text = new StringBuffer();
        // Each byte becomes one char, so only single-byte text in the file reads correctly.
        for (int c; (c = in.read()) != -1;)
            text.append((char) c);
        in.close();
        // Each key is looked up anywhere in the file, so the lines may come in any order.
        serviceNumber = setting(text, "serviceNumber");
        smsPrefix = setting(text, "smsPrefix");
        gameCode = setting(text, "gameCode");
        accountPrefix = setting(text, "accountPrefix");
        accountId = setting(text, "accountId");
        phoneNumberLength = Byte.parseByte(setting(text, "phoneNumberLength"));
        DataInputStream saved = read("progress");
        if (saved != null)
        {
            // Fills exactly ownedMasks.length bytes, three after initWorld, matching what save
            // writes.
            saved.readFully(ownedMasks);
            unlockedRegions = saved.readByte();
            for (int i = 0; i < scores.length; i++)
                scores[i] = saved.readInt();
        }
    }

    // The value of a "key=value" line.
    private static String setting(StringBuffer text, String key)
    {
        // The leading newline lets the first line match the same "\n" + key + "=" pattern as the
        // others.
        String s = "\n" + text.toString();
        // The start skips the newline, the key and the '=': for text "a=1\nb=2" and key "b", the
        // match is at 4, so the start is 7 and the value read is "2".
        int start = s.indexOf("\n" + key + "=") + key.length() + 2;
        int end = s.indexOf('\n', start);
        // The last line needs no newline, and trim drops a trailing '\r' from CRLF files.
        return s.substring(start, end < 0 ? s.length() : end).trim();
    }

    // Progress: the open levels and regions, and the score of the region whose goal was reached.
    static final void save()
    {
        // 0 marks the current exhibit's goal as reached, which hides the goal entry in its menu.
        menuFlag = 0;
        // The current money replaces the region's stored score.
        scores[region] = CityScene.money;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(ownedMasks);
            out.writeByte(unlockedRegions);
            for (int i = 0; i < scores.length; i++)
                out.writeInt(scores[i]);
            write("progress", bytes.toByteArray());
        }
        catch (Exception e)
        {
        }
    }

    static final void shutdown() throws Exception
    {
        exitGame();
    }

    static final void exitGame()
    {
        try
        {
            // Only the sound and vibration settings are written here; progress is written by save.
            saveSettings();
        }
        catch (Exception e)
        {
        }
        ((MIDlet) instance).notifyDestroyed();
    }

    // The one record of the named record store, or null when there is none.
    private static DataInputStream read(String name) throws Exception
    {
        // Opening with true creates the store when it is absent, so a first run gets null rather
        // than an exception.
        RecordStore store = RecordStore.openRecordStore(name, true);
        // Record ids in a store start at 1, and write never adds a second record.
        byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void write(String name, byte[] data) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        // Replacing record 1, or adding it to an empty store, keeps exactly one record per store.
        if (store.getNumRecords() > 0)
            store.setRecord(1, data, 0, data.length);
        else
            store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }
    /**
     * Fills the world tables per [region][level]. Level 0 of a region is its map: one 3x3 block per
     * exhibit, each with a sign whose stage is the exhibit's level, stepping right and down in turn
     * across the screen so that each sign's neighbours lie on the arrow keys' axes.
     * Every other level is an exhibit: block 0, 8x8 tiles, is built on, and a path block on
     * each side holds the sign to the next and to the previous level.
     */
    static final void initWorld()
    {
        // The counts include the map at level 0: region 0 has the map, the trial and exhibits 2 to
        // 4.
        levelCounts = new byte[] {5, 5, 6};
        // Bits 3 and 4 close levels 3 and 4 in region 0; 0x1C closes levels 2 to 4 in region 1,
        // and 0x3C closes 2 to 5 in region 2.
        ownedMasks = new byte[] {0x18, 0x1C, 0x3C};
        unlockedRegions = 6;
        CityScene.blockSizes = new byte[3][][];
        CityScene.tileOffsets = new short[3][][];
        CityScene.tileOrigins = new byte[3][][];
        CityScene.tileLayers = new byte[3][][];
        CityScene.signLevels = new byte[3][][];
        CityScene.tileMasks = new int[3][];
        CityScene.progressFlags = new long[3][];
        CityScene.targetScores = new int[3][];
        CityScene.levelThresholds = new int[3][];
        CityScene.visitQuota = new byte[3][];
        CityScene.spawnTypes = new byte[3][];
        // Droppings, the plants and rocks, fences, toys, food and the sign, and the tiger.
        long items = 1L | 0xD600L | 7L << 18 | 15L << 21 | 7L << 25 | 1L << 28 | 1L << 1;
        for (int r = 0; r < 3; r++)
        {
            int levels = levelCounts[r];
            CityScene.blockSizes[r] = new byte[levels][];
            CityScene.tileOffsets[r] = new short[levels][];
            CityScene.tileOrigins[r] = new byte[levels][];
            CityScene.tileLayers[r] = new byte[levels][];
            CityScene.signLevels[r] = new byte[levels][];
            CityScene.tileMasks[r] = new int[levels];
            CityScene.progressFlags[r] = new long[levels];
            CityScene.targetScores[r] = new int[levels];
            CityScene.levelThresholds[r] = new int[levels];
            CityScene.visitQuota[r] = new byte[levels];
            CityScene.spawnTypes[r] = new byte[levels];
            // Zoo 0 starts its exhibits at level 2: level 1 is the trial.
            int first = r == 0 ? 2 : 1;
            for (int l = 0; l < levels; l++)
            {
                // The map has one block per exhibit, for example 6 - 1 = 5 in region 2; an exhibit
                // has its build block and two path blocks.
                int blocks = l == 0 ? levels - first : 3;
                byte[] sizes = new byte[blocks];
                byte[] origins = new byte[blocks * 2];
                byte[] layers = new byte[blocks];
                byte[] signs = new byte[blocks];
                for (int b = 0; b < blocks; b++)
                {
                    if (l == 0)
                    {
                        // Each nibble is a size minus one, as loadCity reads it, so 0x22 is 3 by
                        // 3, 0x77 is 8 by 8, and 0x21 is 3 columns by 2 rows.
                        sizes[b] = 0x22;
                        // Blocks 0, 1 and 2 sit at (0,0), (3,-3) and (6,0).
                        origins[b * 2] = (byte) (3 * b);
                        origins[b * 2 + 1] = (byte) (b % 2 * -3);
                        // In region 0 the map signs read 2, 3 and 4.
                        signs[b] = (byte) (first + b);
                    }
                    else if (b == 0)
                    {
                        sizes[b] = 0x77;
                    }
                    else
                    {
                        sizes[b] = 0x21;
                        // Block 1 sits just right of the 8-wide block 0, block 2 three columns to
                        // its left, both 3 rows down.
                        origins[b * 2] = (byte) (b == 1 ? 8 : -3);
                        origins[b * 2 + 1] = 3;
                        int next = b == 1 ? l + 1 : l - 1;
                        // A neighbour outside 1 to levels-1 gives 0: in region 0, level 4's
                        // forward sign and level 1's back sign are both 0.
                        signs[b] = (byte) (next >= 1 && next < levels ? next : 0);
                    }
                    // Block 0 of an exhibit holds two tiles of the region's ground per byte;
                    // paths and the map blocks are mud.
                    layers[b] = (byte) (l != 0 && b == 0 ? 0x11 * new int[] {1, 0, 2}[r] : 3);
                }
                CityScene.blockSizes[r][l] = sizes;
                CityScene.tileOffsets[r][l] = new short[blocks];
                CityScene.tileOrigins[r][l] = origins;
                CityScene.tileLayers[r][l] = layers;
                CityScene.signLevels[r][l] = signs;
                CityScene.tileMasks[r][l] = r == 0 ? 0x0F : r == 1 ? 0x3F : 0xFF;
                // The chimpanzee comes with exhibit 2 of zoo 0, the giraffe with zoo 1 and the
                // panda with zoo 2.
                if (r == 0 && l == 3)
                    items |= 1L << 3;
                else if (l == 1 && r > 0)
                    items |= 1L << 3 + r;
                CityScene.progressFlags[r][l] = items;
                CityScene.targetScores[r][l] = 30000;
                // Level 1 needs 39000 and level 4 needs 48000; loadCity compares the saved
                // lastMoneyCheck with this threshold.
                CityScene.levelThresholds[r][l] = 36000 + 3000 * l;
                CityScene.visitQuota[r][l] = 8;
                CityScene.spawnTypes[r][l] = (byte) (20 - r);
            }
        }
    }

    /**
     * The player is asked before going to an exhibit. A region that play has not reached yet is
     * refused with a hint to learn the game in the first exhibits.
     */
    static final boolean canEnter(int region, int level)
    {
        // A set bit means the region has not been reached, so only the hint is shown.
        if ((unlockedRegions & 1 << region) != 0)
        {
            GameCanvas.showMessage(null, GameAssets.getString(200), -1, 23, -1);
            return false;
        }
        // The move goes ahead only when the reply is 5, one of the two commands offered.
        return GameCanvas.showMessage(null, GameAssets.getString(201), 6, 5, 34) == 5;
    }

    /**
     * Keeps what was built in the current exhibit: money, the goal tracking, the tiles of block
     * 0 and every object from the oldest on.
     */
    static final void saveCity(CityScene scene)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(CityScene.money);
            out.writeInt(scene.lastMoneyCheck);
            out.writeInt(scene.bonusMoney);
            out.write(scene.tileCodes);
            Game oldest = scene.firstObject;
            // The walk follows prev links back to the oldest object, so objects are written in the
            // order loadCity adds them back.
            while (oldest != null && oldest.prev != null)
                oldest = oldest.prev;
            // loadCity reads exactly this many objects, so the count must match the length of the
            // list.
            out.writeShort(scene.totalObjects);
            for (Game g = oldest; g != null; g = g.next)
            {
                out.writeByte(g.type.index);
                out.writeShort(g.pos[0]);
                out.writeShort(g.pos[1]);
                out.writeByte(g.slot);
                out.writeByte(g.stage);
                out.writeByte(g.menuId);
                // A null label comes back as an empty string.
                out.writeUTF(g.label != null ? g.label : "");
                // A byte is always written so every object has the same layout; loadCity skips it
                // for non-workers.
                out.writeByte(g.isWorker() ? ((Worker) g).side : 0);
            }
            // For example, "city0_3" holds exhibit 3 of region 0.
            write("city" + region + "_" + level, bytes.toByteArray());
        }
        catch (Exception e)
        {
        }
    }

    // Sets the scene up for region and level: the map in mode 10, an exhibit in mode 0, as saved.
    static final void loadCity(CityScene scene) throws Exception
    {
        Game.owner = scene;
        // The scene draws its own background.
        screen.background = true;
        scene.reset();
        // The map is never read from a store; it is always built fresh.
        DataInputStream in = level == 0 ? null : read("city" + region + "_" + level);
        scene.setLevelState(level == 0 ? 10 : 0, in != null);
        // The goal counts as still to reach unless the saved tracking shows it met below.
        menuFlag = 1;
        if (in == null)
            return;
        // Objects that reset and setLevelState placed are cleared before the saved ones are added.
        while (scene.firstObject != null)
            scene.removeObject(scene.firstObject);
        CityScene.money = in.readInt();
        scene.lastMoneyCheck = in.readInt();
        scene.bonusMoney = in.readInt();
        // For example, at level 2 a saved lastMoneyCheck of 42000 or more counts as reaching the
        // goal.
        if (scene.lastMoneyCheck >= CityScene.levelThresholds[region][level])
            menuFlag = 0;
        // tileCodes must have the same length as when it was saved, or the rest of the record is
        // read out of step.
        in.readFully(scene.tileCodes);
        // Size nibbles plus one: 0x77 gives 8 by 8, so 64 tiles.
        int cols = CityScene.highNibble(scene.tileSizes[0]) + 1;
        int rows = CityScene.lowNibble(scene.tileSizes[0]) + 1;
        // The per-type tile counts are rebuilt from the restored tiles rather than saved.
        scene.typeCounts = new short[8];
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < cols; x++)
                scene.typeCounts[scene.tileTypeAt(0, x, y)]++;
        scene.totalTiles = (short) (cols * rows);
        for (int n = in.readShort(); n > 0; n--)
        {
            ItemType type = ItemType.all[in.readByte()];
            // Category 1 types are built as Worker so that their side byte can be restored.
            Game g = type.category == 1 ? new Worker() : new Game();
            g.type = type;
            g.load();
            g.pos[0] = in.readShort();
            g.pos[1] = in.readShort();
            g.slot = in.readByte();
            g.stage = in.readByte();
            g.menuId = in.readByte();
            g.label = in.readUTF();
            if (g.isWorker())
                ((Worker) g).side = in.readByte();
            else
                in.readByte();
            scene.addObject(g);
        }
        // Runs once, after every object has been added.
        scene.notifyWorkers(null, null);
    }

    static final void openLink()
    {
        try
        {
            ((MIDlet) instance).platformRequest(GameAssets.getString(224));
        }
        catch (Exception e)
        {
        }
    }

    static final void openAbout()
    {
        // The version is the MIDlet's own MIDlet-Version property.
        screen.showMessage(GameAssets.getString(21), GameAssets.getString(232) + " "
                + ((MIDlet) instance).getAppProperty("MIDlet-Version") + "\n" + GameAssets.getString(245), 4, -1, -1);
    }

    /**
     * Page 0 is the zoo chooser, then the chosen zoo's map; page 1 the scores of the three zoos,
     * page 2 the photo goals.
     */
    static final void openPage(int n)
    {
        if (n == 2)
        {
            showPhotos(true);
            return;
        }
        if (n == 1)
        {
            StringBuffer text = new StringBuffer();
            int total = 0;
            for (int i = 0; i < 3; i++)
            {
                // For example, scores 100, 200 and 0 list as such and total $300.
                text.append(GameAssets.getString(12 + i)).append(": $").append(scores[i]).append("\n");
                total += scores[i];
            }
            text.append(GameAssets.getString(15)).append(": $").append(total);
            screen.showMessage(GameAssets.getString(2), text.toString(), 4, -1, -1);
            return;
        }
        Object[][] zoos = new Object[3][];
        for (int i = 0; i < 3; i++)
            zoos[i] = new Object[] {GameGraphics.loadImage("/zoo" + i + ".png"),
                    GameAssets.getString(239 + i) + "\n" + GameAssets.getString(242 + i)};
        int zoo = screen.showIconMenu(-1, GameAssets.getString(0), zoos, (byte) 0);
        // A negative choice means the chooser was left, and nothing changes.
        if (zoo < 0)
            return;
        region = (byte) zoo;
        level = 0;
        // The scene and the current menu are kept so that the menu can be put back if no level is
        // chosen.
        CityScene scene = Game.owner;
        Component menu = screen.currentMenu;
        try
        {
            // level is 0 here, so this builds the chosen region's map.
            loadCity(scene);
            screen.popMenu(menu);
            screen.pushMenu(scene);
            // The map posts 7 once a sign's level is set, or 4 on the way back.
            int r;
            // Polls until an event arrives; -1 means none yet.
            while ((r = screen.pollEvent(true)) == -1)
            {
            }
            if (r == 7)
            {
                // The map has set a new level, so the same scene is rebuilt for it and stays on
                // screen.
                loadCity(scene);
                return;
            }
        }
        catch (Exception e)
        {
            // Any failure while switching ends as an IllegalStateException, without the original
            // cause.
            throw new IllegalStateException();
        }
        // Leaving the map hands the background back and restores the menu that was showing.
        screen.background = false;
        screen.popMenu(scene);
        screen.pushMenu(menu);
    }

    static final void openRecords()
    {
        showPhotos(false);
    }

    /**
     * The album ("photostore", rows 照片 #N) or, with goals set, the photo goals ("objstore", rows
     * named by the goals 129-139): one row per record, with the photo icon when it holds a photo
     * and the empty one when free. Choosing a photo shows it; in the album 查看 shows it and 删除
     * frees the record after 186. An album with no photo shows 128 instead.
     */
    static final void showPhotos(boolean goals)
    {
        String store = goals ? "objstore" : "photostore";
        for (;;)
        {
            // One size per record; more than one byte means the record holds a photo.
            int[] sizes = SaveStream.recordSizes(store);
            Object[][] rows = new Object[sizes.length][];
            boolean any = false;
            for (int i = 0; i < rows.length; i++)
            {
                any |= sizes[i] > 1;
                rows[i] = new Object[] {GameGraphics.getImage(sizes[i] > 1 ? 39 : 38),
                        goals ? GameAssets.getString(129 + i) : GameAssets.getString(127) + (i + 1)};
            }
            String title = GameAssets.getString(goals ? 43 : 5);
            // The goals list is shown even when it holds no photo; only the album shows the
            // message instead.
            if (!any && !goals)
            {
                screen.showMessage(title, GameAssets.getString(128), 4, -1, -1);
                return;
            }
            int row = screen.showIconMenu(-1, title, rows, (byte) 0);
            if (row < 0)
                return;
            String name = (String) rows[row][1];
            // A free row does nothing, a goal row opens its photo at once, and an album row asks
            // which command to use.
            int cmd = sizes[row] <= 1 ? -1 : goals ? 24 : screen.showMessage(title, name, 21, 24, 39);
            if (cmd == 24)
                showPhoto(store, row + 1);
            else if (cmd == 21 && screen.showMessage(null, GameAssets.getString(186) + name + "?", 6, 5, 34) == 5)
                SaveStream.put(store, row + 1, new byte[1]);
        }
    }

    // The photo in record id of store, replayed full screen until 返回.
    private static void showPhoto(String store, int id)
    {
        // The picture is drawn at screen size and replayed once, before the view is shown.
        final Image photo = GameGraphics.createImage(GameCanvas.width, GameCanvas.height, 0);
        SaveStream.replay(SaveStream.read(store, id), GameGraphics.wrapImage(photo));
        Component view = new Component()
        {
            void layout(GameGraphics g)
            {
                g.drawImage(photo, 0, 0, 20);
            }

            void onCommand(int cmd)
            {
                // Any command posts event 4, which ends the wait below.
                GameScreen.postEvent(4, cmd);
            }
        };
        // 4 is the command given to the right soft key.
        view.rightCmd = 4;
        screen.showMenuAndWait(view);
    }
}
