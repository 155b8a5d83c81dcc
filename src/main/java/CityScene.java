/*
 * Runs the isometric map screen of the game: tile blocks drawn from packed per-level tables, the
 * placed objects, the cursor, the money and mood display and the overlays opened over it. Each
 * call of update moves the cursor, advances workers and background sprites, checks money against
 * the level threshold and rebuilds the per-row buckets that drawObjects, hoverUpdate and paint
 * walk. Changes to the picture go through addDirtyRect and are repainted by drawFrame. Objects
 * live in one list whose newest entry is firstObject and which is walked through prev, while
 * workers have their own chain from firstWorker. Commands, keys and menu choices funnel into
 * handleAction and runMenuAction, which switch the static mode that nearly every other method
 * tests. setLevelState must run before any drawing or hit test, since it sets tileSizes,
 * tileIndexStart, tileOriginsCurrent and tileCodes from the region and level tables.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A Component of kind 9. Much of its state is static, including mode, money and all level tables,
 * so it is shared by every instance rather than held per scene.
 */
final class CityScene extends Component
{

    /**
     * Written only by paint, as the negation of blockInput, on every call.
     */
    static boolean canDraw = true;
    /**
     * Copied over the start of tileCodes when region 0, level 1 is entered, after the uniform
     * fill. Each byte holds two tile types, high nibble for the even column, as tileTypeAt reads
     * them. Its 32 bytes must fit inside tileCodes for that level, and every nibble must be below
     * 8 because typeCounts is then rebuilt from these tiles.
     */
    static byte[] bodyPattern =
    {
        68, 66, 34, 34, 68, 34, 34, 34, 66, 34,
        34, 34, 34, 34, 34, 34, 34, 34, 34, 34,
        34, 34, 34, 34, 17, 34, 34, 51, 17, 34,
        34, 51
    };
    /**
     * Kept as entry 0 of defaultMenu; runMenuAction reads only entry 2, so these values do not
     * pick the action.
     */
    static int[] slotIndexes =
    {
        24, 25, 26, 27, 28, 30, 29, 31
    };
    /**
     * Kept as entry 1 of defaultMenu and, like slotIndexes, not read by this class.
     */
    static int[] ladderIndexes =
    {
        8, 6, 10, 9, 25, 21, 20, 5
    };
    /**
     * Action codes for defaultMenu, indexed by menuIndex. The digit shortcuts set menuIndex 0, 4,
     * 1 and 7, so key '1' runs action 9, '3' action 13, '7' action 8 and '9' action 7.
     */
    static byte[] defaultActions =
    {
        9, 8, 10, 12, 13, 5, 4, 7
    };
    /**
     * Action codes for alternateMenu, the worker menu of mode 4. The static block fills it and
     * leaves entry 1 at 0, so menuIndex 1 runs action 0 and picks the worker up.
     */
    static byte[] alternateActions;
    static int[] singleSlot;
    static int[] bonusIds;
    static byte[] reserveBytes;
    /**
     * String keys of the tile-type names, indexed by tile type 0 to 7, used by the tile menu and
     * the terrain tooltip.
     */
    static int[] terrainNames;
    /**
     * String keys of the stat labels, indexed like Worker.stats; that array must not be longer
     * than these four entries.
     */
    static int[] statLabelKeys;
    /**
     * String keys of item descriptions for action 14, indexed by the item's type index minus 1, so
     * type index 0 has no entry here.
     */
    static int[] detailKeys;
    /**
     * Price of each tile type 0 to 7. drawCursor(null) charges it once per paving, however many of
     * the up to four tiles under the cursor change.
     */
    static int[] priceTable;
    /**
     * Per region and level, the ItemType.all index used for every fence piece that setLevelState
     * lays along the map's edges.
     */
    static byte[][] spawnTypes;
    /**
     * Per region and level, one stage per block, or null for none. A non-zero stage puts a sign in
     * that block, and the sign's stage is the level number that actions 7 and 20 try to enter.
     */
    static byte[][][] signLevels;
    /**
     * Per region, level and block: the low nibble is the single tile type of the block, and block
     * 0's whole byte is copied into every tileCodes byte when a level starts fresh.
     */
    static byte[][][] tileLayers;
    /**
     * Per region, level and block, a packed size: high nibble is the width in tiles minus 1, low
     * nibble the height minus 1.
     */
    static byte[][][] blockSizes;
    /**
     * Per region, level and block, the index of the block's first byte in tileCodes; only block
     * 0's entry leads to per-tile data.
     */
    static short[][][] tileOffsets;
    /**
     * Per region and level, the percentage of block 0's tiles that setLevelState fills with random
     * items, each object counted as two tiles.
     */
    static byte[][] visitQuota;
    /**
     * Per region and level, the block origins in whole tiles, two bytes per block, first map axis
     * then second. Shifted left by 8 they become map units.
     */
    static byte[][][] tileOrigins;
    /**
     * Per region and level, a bit mask of the tile types showTileMenu offers; bit i offers type i.
     */
    static int[][] tileMasks;
    /**
     * Per region and level, bit i set makes ItemType.all[i] available in the shops and as a random
     * spawn; update compares two levels' masks to announce a newly available item.
     */
    static long[][] progressFlags;
    /**
     * Per region and level, the money a fresh game starts with in mode 0.
     */
    static int[][] targetScores;
    /**
     * Per region and level, the money total whose crossing opens the next level in update.
     */
    static int[][] levelThresholds;
    /**
     * Menu descriptor compared by reference in openMenu, handleAction and others; entry 2 is its
     * action table.
     */
    static final Object[] defaultMenu;
    /**
     * Worker-menu descriptor; only its action table, entry 2, is set.
     */
    static final Object[] alternateMenu;
    /**
     * A value of 0 or more makes drawFrame fill the whole screen with it instead of painting the
     * map; -1 restores normal drawing.
     */
    int fillColor = -1;
    /**
     * Non-null only during action 10; drawMap, drawTile and drawObjects then also write what they
     * draw into it.
     */
    SaveStream saveStream;
    int selectedIndex = -1;
    /**
     * Step of the photo's save sequence, 0 to 4, read by drawFrame.
     */
    int photoStep = -1;
    /**
     * Tile types of block 0, two per byte, with (width + 1) / 2 bytes per row rounded up;
     * allocated by setLevelState.
     */
    byte[] tileCodes = null;
    /**
     * blockSizes entry of the current level; its length is the number of blocks.
     */
    byte[] tileSizes = null;
    /**
     * tileOffsets entry of the current level.
     */
    short[] tileIndexStart = null;
    /**
     * tileOrigins entry of the current level, two bytes per block.
     */
    byte[] tileOriginsCurrent = null;
    /**
     * Rectangles still to repaint, each a short[4] of left, top, right and bottom, with right and
     * bottom exclusive; drawFrame empties it.
     */
    Vector dirtyRects = new Vector();
    /**
     * Position of the last choice in the item or facing list that was shown.
     */
    short chosenItem = 0;
    /**
     * Pixel offset of the view: toMap adds it and toPixels subtracts it, so raising scroll[0]
     * moves the picture left.
     */
    short[] scroll = new short[2];
    /**
     * Count of tiles of each type 0 to 7, kept in step by setTileType.
     */
    short[] typeCounts = new short[8];
    short totalTiles;
    /**
     * Count of placed objects per ItemType index, raised and lowered by insertObject, unlinkObject
     * and replaceFences.
     */
    short[] objectCounts = new short[ItemType.all.length];
    short totalObjects;
    /**
     * Earliest time action 12 can bounce the toy again, one second after the last bounce.
     */
    long nextTimerMillis;
    /**
     * Static, so it outlives a scene instance; setLevelState resets it to the level's start money
     * in mode 0.
     */
    static int money;
    int bonusMoney;
    /**
     * Money before the last change seen by update; paint draws the total in green when it has not
     * fallen below this, red otherwise.
     */
    int prevMoney;
    /**
     * Money recorded when the level threshold was last crossed, 0 at level start; the threshold
     * fires only while this is below it and money has reached it.
     */
    int lastMoneyCheck;
    /**
     * Cursor position in screen pixels, starting at the screen centre.
     */
    short[] cursorPos =
    {
        (short)(GameCanvas.width >> 1), (short)(GameCanvas.height >> 1)
    };
    /**
     * Pixels moved per step on each axis, ±16 across and ±8 down, set from inputDir by moveCursor.
     */
    byte[] cursorVel = new byte[2];
    /**
     * Direction held on each axis; only its sign matters to moveCursor, and any key release clears
     * both axes.
     */
    byte[] inputDir = new byte[2];
    /**
     * Bit flags: 8 shows the cursor pointer and its right command, 2 is set while a menu is open,
     * and 4 is cleared by leaveMenu; moveCursor widens its scroll margin to 32 pixels only while
     * both 4 and 2 are set.
     */
    int stateFlags;
    /**
     * Set to 1 by showTileMenu, 2 by showItemMenu, 3 when an object is picked up, 4 in the worker
     * menu, 5 by startCleaningMode, 7 by showFacingMenu, 8 by menu action 7, and 0 on finishing.
     * setLevelState takes its value from the caller; there, 10 places the cursor on a bonus
     * object.
     */
    static int mode;
    /**
     * Time of the next toggle of blinkOn, every 250 ms.
     */
    long blinkTimer;
    boolean blinkOn;
    /**
     * Time of the last key press; moveCursor steps on a fresh press, then repeats only once 200 ms
     * have passed since it.
     */
    long lastKeyMillis;
    boolean keyPressedFlag;
    /**
     * Whether a left or right key is held; without it moveCursor clears horizontal motion after
     * each step.
     */
    boolean horizHeld;
    boolean vertHeld;
    /**
     * Scratch pair used by the coordinate helpers for screen and map points alike. toBlockMap,
     * blockAt and toPixels may overwrite it, so a value kept here does not survive such a call.
     */
    short[] tmpScreen = new short[2];
    short[] tmpWorld = new short[2];
    /**
     * Scroll at the last applyScroll; 32767 on both axes forces a full repaint on the next call.
     */
    static short[] lastScroll;
    /**
     * Tile type being laid in mode 1; drawCursor also raises the cursor sprite by 16 pixels per
     * type value.
     */
    byte chosenType;
    /**
     * Object under the cursor, or the object being held in modes 2, 3 and 7.
     */
    Game hovered;
    /**
     * The worker or sign that modes 4, 7 and 10 act on; cancelling other actions returns to it.
     */
    Game selected;
    /**
     * Map position of a picked-up object, restored when the pick-up is cancelled.
     */
    short savedX;
    short savedY;
    /**
     * When set, placing in mode 2 ends after one object; when clear, a copy follows the cursor for
     * the next one.
     */
    boolean placeOnce;
    /**
     * Object chosen by action 9, animated by drawFloating until that method clears it.
     */
    Game floatingObject;
    /**
     * Map position the floating object started at; its shadow stays there.
     */
    short[] floatPos = new short[2];
    /**
     * Distance covered by the float animation so far, in pixels.
     */
    short floatOffset;
    /**
     * floatOffset at which the first phase of the float ended, or 0 while still in it.
     */
    short floatStart;
    byte floatSpeed = 2;
    /**
     * Sum of Worker.stats[0] over the workers divided by their number. As that array is static,
     * every worker adds the same value, so with any worker present it equals Worker.stats[0], and
     * with none it is 0.
     */
    static int avgProgress;
    /**
     * Ten 4-byte records of the background sprites moved by animateSprites; setLevelState scatters
     * them again for each level.
     */
    byte[] spriteData = new byte[40];
    /**
     * Number of records currently rising, at most 6.
     */
    byte risingCount;
    /**
     * Calls left before another record may start rising.
     */
    byte riseGap;
    /**
     * Toy bounce state: 0 going up, 1 coming down, 3 finished; action 12 starts a bounce only from
     * state 3.
     */
    int bounceState;
    int bounceOffset;
    /**
     * Newest object of the object list; older ones are reached through prev, and the newest has a
     * null next.
     */
    Game firstObject;
    /**
     * First worker of the chain walked through nextWorker.
     */
    Worker firstWorker;
    /**
     * One list head per screen row, chained through bucketNext; a head counts only while its
     * bucketEpochs entry equals bucketEpoch.
     */
    Game[] spatialBuckets = new Game[GameCanvas.height];
    /**
     * Text for the message bar; while it is set paint leaves out the money box.
     */
    String message;
    int messageColor = -1;
    /**
     * Call counter stamped on each bucket used by the current update, so old buckets need no
     * clearing; it wraps after 256 calls, when update nulls every head.
     */
    byte bucketEpoch;
    byte[] bucketEpochs = new byte[GameCanvas.height];
    /**
     * Earliest time fence pieces may wear again; 0 makes them eligible at once.
     */
    long nextEventMillis = 0L;
    /**
     * When set, update runs action 7 after eventDelay more calls and then clears it.
     */
    boolean redrawPending;
    static int eventDelay;
    /**
     * While set, paint shows only the pause screen until key code -22.
     */
    static boolean showPauseMenu;
    /**
     * While set, paint shows the text screen drawn at its end instead of the scene.
     */
    static boolean showIntro;
    /**
     * Set again by the constructor; the first money box drawn afterward turns on showIntro once.
     */
    static boolean firstRun;
    /**
     * Set once the money box has been drawn; the low-money prompt waits for it.
     */
    static boolean hasPlayed;
    /**
     * Set once avgProgress reaches 50; the low-mood prompt needs it.
     */
    static boolean canUnlock;
    /**
     * While set, paint shows the send dialog over everything else.
     */
    static boolean showResults;
    /**
     * Paints of the intro screen so far; it closes after 31.
     */
    static int standbyTimer;
    /**
     * Counts mood-bar paints while standbyFlag is set; after 51 the flag clears and the low-mood
     * prompt may open.
     */
    static int standbyCounter;
    static boolean standbyFlag;
    /**
     * While set, update, commands and key presses are skipped, and paint's overlays read
     * GameScreen.lastKey themselves.
     */
    static boolean blockInput;
    /**
     * Time of the last hover pick; hoverUpdate runs at most every 200 ms.
     */
    long lastDrawMillis = 0L;
    /**
     * Last block the cursor was within two tiles of, or -1; moveCursor pulls the cursor back
     * toward it.
     */
    int lastBlock;
    /**
     * defaultMenu, alternateMenu or null; openMenu, runMenuAction and the cancel paths choose by
     * reference.
     */
    Object[] menuItems;
    byte menuIndex;
    /**
     * Menu screen shown in place of the scene by openMenu, null while closed.
     */
    MainMenu dialog;
    /**
     * Cleared while one of the full-screen overlays is drawn over the scene.
     */
    static boolean normalView;
    /**
     * While set, paint shows the prompt dialog opened by the low-money or low-mood checks.
     */
    static boolean showSummary;
    /**
     * Set by action 25; update then shows message 249 and clears it.
     */
    static boolean quitRequested;

    static
    {
        // Entry 1 stays 0, so alternateActions reads 15, 0, 1, 2, 3, 6, 14.
        byte[] types = new byte[7];
        types[0] = 15;
        types[2] = 1;
        types[3] = 2;
        types[4] = 3;
        types[5] = 6;
        types[6] = 14;
        alternateActions = types;
        singleSlot = new int[] {33};
        bonusIds = new int[] {16};
        reserveBytes = new byte[1];
        terrainNames = new int[] {74, 75, 76, 77, 78, 79, 80, 81};
        statLabelKeys = new int[] {149, 150, 151, 152};
        detailKeys = new int[] {141, 142, 143, 144, 145, 146, 147, 148};
        priceTable = new int[] {70, 40, 50, 20, 30, 30, 80, 100};
        defaultMenu = new Object[] {slotIndexes, ladderIndexes, defaultActions};
        alternateMenu = new Object[] {null, null, alternateActions};
        // 32767 is far from any real scroll, so the first applyScroll repaints the whole screen.
        lastScroll = new short[] {32767, 32767};
        // Calls of delay before the action that redrawPending asks for; update resets it to 3
        // after each use.
        eventDelay = 3;
        showPauseMenu = false;
        showIntro = false;
        firstRun = true;
        hasPlayed = false;
        canUnlock = false;
        showResults = false;
        standbyTimer = 0;
        standbyCounter = 0;
        standbyFlag = true;
        blockInput = false;
        normalView = true;
        showSummary = false;
        quitRequested = false;
    }

    /**
     * Writes the background sprites as screen positions: a count, then for each record its x and
     * its y moved by the lift. Record offsets are relative to the map point under the screen's
     * top-left corner, the same kind of origin drawLayout is given. An IOException ends the write
     * silently, leaving the records already written.
     */
    final void saveLayout()
    {
        SaveStream stream = saveStream;
        try
        {
            // Map point of screen pixel (0, 0), the origin every record is offset from.
            tmpScreen[0] = 0;
            tmpScreen[1] = 0;
            toMap(tmpScreen, tmpWorld);
            short originX = tmpWorld[0];
            short originY = tmpWorld[1];
            int length = spriteData.length;
            // Record count, 40 bytes / 4 = 10.
            stream.writeCount(length >> 2);
            for (int i = 0; i < length; i += 4)
            {
                byte dx = spriteData[i + 0];
                byte lift = spriteData[i + 1];
                byte dy = spriteData[i + 2];
                tmpScreen[0] = (short)(dx + originX);
                tmpScreen[1] = (short)(dy + originY);
                toPixels(tmpWorld, tmpScreen);
                stream.writeValue(tmpWorld[0]);
                // The lift is added in pixels after the conversion, so it moves the sprite on
                // screen, not on the map.
                stream.writeValue(tmpWorld[1] + lift);
            }
            return;
        }
        catch (IOException e)
        {
            return;
        }
    }

    /**
     * Draws the sprite at the first percent of the spriteData records. Each is placed at its offset
     * from map point (mapX, mapY) and raised by its lift. Percentages above 100 are capped. 50
     * percent of 40 bytes is 20, which draws records 0 to 4.
     */
    final void drawLayout(GameGraphics g, int sprite, int mapX, int mapY, int percent)
    {
        int end;
        if ((end = spriteData.length * percent / 100) > spriteData.length)
        {
            end = spriteData.length;
        }
        // i runs in steps of 4, so an end of 22 (55 percent) still draws the record at 20; a
        // partly covered record counts as whole.
        for (int i = 0; i < end; i += 4)
        {
            int dx = spriteData[i + 0];
            final int lift = spriteData[i + 1];
            final int dy = spriteData[i + 2];
            tmpScreen[0] = (short)(dx + mapX);
            tmpScreen[1] = (short)(dy + mapY);
            toPixels(tmpWorld, tmpScreen);
            // Each record's lift moves its sprite on screen in pixels, not in map units.
            g.drawSprite(sprite, tmpWorld[0], tmpWorld[1] + lift, 3);
        }
    }

    /**
     * Advances the ten 4-byte records in spriteData: x offset, lift, y offset, timer. While its
     * timer is positive a record moves 8 map units back on the first axis and 8 forward on the
     * second, wrapping within a signed byte, and its lift jitters within -10..0. At zero it either
     * starts a rise, with at most 6 rising and a gap set by riseGap, or gets a new wait. A rising
     * record counts its timer down to riseEnd and rises a pixel per call, then respawns at a random
     * spot, so with riseEnd = -20 a rise lasts 20 calls.
     */
    final void animateSprites(int riseEnd)
    {
        // Counts down once per call, not once per record.
        riseGap--;
        for (int i = 0; i < spriteData.length; i += 4)
        {
            int dx = spriteData[i + 0];
            int lift = spriteData[i + 1];
            int dy = spriteData[i + 2];
            int timer;
            // A positive timer is a waiting record; 0 down to riseEnd is a rising one.
            if ((timer = spriteData[i + 3]) > 0)
            {
                if ((lift += 1 - ZooMIDlet.random(3)) < -10)
                {
                    lift = -10;
                }
                else if (lift > 0)
                {
                    lift = 0;
                }
                if ((i & 1) == 1)
                {
                    if (dx + 8 > 127)
                    {
                        dx = -128;
                    }
                }
                else
                {
                    dx -= 8;
                    if (dx < -128)
                    {
                        dx = 127;
                    }
                }
                if ((i & 1) == 0)
                {
                    dy += 8;
                    if (dy > 127)
                    {
                        dy = -128;
                    }
                }
                else
                {
                    dy -= 8;
                    if (dy < -128)
                    {
                        dy = 127;
                    }
                }
                // When a rise starts the timer stays at 0, so on the next call the record takes
                // the rising branch.
                if (--timer == 0)
                {
                    if (risingCount < 6 && riseGap <= 0)
                    {
                        riseGap = (byte)(5 + ZooMIDlet.random(5));
                        risingCount++;
                    }
                    else
                    {
                        timer = 1 + ZooMIDlet.random(80);
                    }
                }
            }
            else if (timer > riseEnd)
            {
                timer--;
                lift--;
            }
            else
            {
                // A finished rise respawns the record at a random offset and frees one rising
                // place.
                dx = 127 - ZooMIDlet.random(256);
                lift = 0;
                dy = 127 - ZooMIDlet.random(256);
                timer = 1 + ZooMIDlet.random(80);
                risingCount--;
            }
            // Stored back as bytes, so offsets and lift wrap into -128..127.
            spriteData[i + 0] = (byte)dx;
            spriteData[i + 1] = (byte)lift;
            spriteData[i + 2] = (byte)dy;
            spriteData[i + 3] = (byte)timer;
        }
    }

    /**
     * Registers itself as Game.owner and sets firstRun; that flag is static, so every new scene
     * shows the intro screen once more.
     */
    CityScene()
    {
        firstRun = true;
        Game.owner = this;
        kind = 9;
    }

    // GameScreen draws the scene into its buffer, paints it each frame and passes it input.
    final void layout(GameGraphics g)
    {
        drawFrame(g);
    }

    /**
     * Paints the per-frame layer (HUD, cursor, held object and overlays) through paint, after
     * layout has drawn the scene with drawFrame.
     */
    final void paintBody(GameGraphics g)
    {
        paint(g);
    }

    // While blockInput is set an overlay reads the keys in paint: the scene takes no command or
    // key press, not even one queued before the overlay opened.
    final void onCommand(int cmd)
    {
        if (!blockInput)
        {
            handleAction(cmd);
        }
    }

    final void onKeyDown(int key)
    {
        if (!blockInput)
        {
            keyPressed(key);
        }
    }

    /**
     * Releases pass through even while blockInput is set, so held-key flags clear for keys let go
     * under an overlay.
     */
    final void onKeyUp(int key)
    {
        keyReleased(key);
    }

    /**
     * Links a new object and tells every worker about it.
     */
    final void addObject(Game game)
    {
        insertObject(game, null);
    }

    /**
     * Initialises game and makes it the newest object, so in its screen row it is drawn over
     * objects added before it. A non-null anchor skips notifying the workers; otherwise all of
     * them are notified. Each insertion also asks for a full-screen repaint, which addDirtyRect
     * merges with any earlier full-screen request.
     */
    final void insertObject(Game game, Game anchor)
    {
        // init runs before the links are set.
        game.init();
        game.prev = firstObject;
        game.next = null;
        if (firstObject != null)
        {
            // The previous newest object gets game as its next.
            firstObject.next = game;
        }
        firstObject = game;
        // The count is per type index, so type.index must lie within ItemType.all.
        objectCounts[game.type.index]++;
        totalObjects++;
        // In cleaning mode the message shows the new count of type index 0.
        if (mode == 5 && game.isDroppings())
        {
            setMessage(20, (new StringBuffer(String.valueOf(GameAssets.getString(29)))).append(" (").append(objectCounts[0]).append(")").toString());
        }
        if (anchor == null)
        {
            notifyWorkers(game, anchor);
        }
        redrawAll();
    }

    /**
     * Unlinks an object and tells every worker about it.
     */
    final void removeObject(Game game)
    {
        unlinkObject(game, null);
    }

    /**
     * Takes game out of the object list and undoes insertObject's counts. A null anchor notifies
     * all workers, passing null as the worker to skip. If the object is the one whose worker menu
     * is open in mode 4, the scene returns to the main mode, first posting event (0, 4) when a
     * kind 0 panel is the current menu.
     */
    final void unlinkObject(Game game, Game anchor)
    {
        if (game.prev != null)
        {
            game.prev.next = game.next;
        }
        if (game.next != null)
        {
            game.next.prev = game.prev;
        }
        else
        {
            // A null next means game was the newest, so firstObject steps back to its prev.
            firstObject = game.prev;
        }
        objectCounts[game.type.index]--;
        totalObjects--;
        if (mode == 5 && game.isDroppings())
        {
            setMessage(20, (new StringBuffer(String.valueOf(GameAssets.getString(56)))).append(" (").append(objectCounts[0]).append(")").toString());
        }
        if (anchor == null)
        {
            notifyWorkers(game, null);
        }
        Worker worker;
        // A worker linked to a panel has the link cleared on both sides.
        if (game.isWorker() && (worker = (Worker) game).linkedPanel != null)
        {
            worker.linkedPanel.linked = null;
            worker.linkedPanel = null;
        }
        if (mode == 4 && selected == game)
        {
            if (ZooMIDlet.screen.currentMenu.kind == 0)
            {
                GameScreen.postEvent(0, 4);
            }
            returnToMain();
        }
        redrawAll();
    }

    /**
     * Bits 4 to 7 of n, 0 to 15 even for a negative byte: -16 (0xF0) gives 15.
     */
    static final int highNibble(int n)
    {
        return n >> 4 & 0xf;
    }

    /**
     * Bits 0 to 3 of n; 0x5A gives 10.
     */
    static final int lowNibble(int n)
    {
        return n & 0xf;
    }

    /**
     * Type of tile (col, row) in the block. Only block 0 has per-tile types, packed two per byte
     * in tileCodes. Every other block is one type, the low nibble of its tileLayers byte, and the
     * column and row are ignored.
     */
    final int tileTypeAt(int block, int col, int row)
    {
        if (block == 0)
        {
            // Bytes per row round the width up to whole bytes: width nibble 4 means 5 tiles and (4
            // + 2) >> 1 = 3 bytes.
            int rowBytes = highNibble(tileSizes[block]) + 2 >> 1;
            byte b = tileCodes[tileIndexStart[block] + row * rowBytes + (col >> 1)];
            // Even columns use the high nibble, odd columns the low one.
            if ((col & 1) == 0)
            {
                return highNibble(b);
            }
            return lowNibble(b);
        }
        // Every other block gives its tileLayers low nibble for any column and row.
        return tileLayers[ZooMIDlet.region][ZooMIDlet.level][block] & 0xf;
    }

    /**
     * Writes one packed tile type and keeps typeCounts in step by moving one count from the old
     * type to the new one, which must be 0 to 7, the length of typeCounts. Only block 0 is read
     * back through tileCodes.
     */
    final void setTileType(int block, int col, int row, int type)
    {
        // Same row layout as tileTypeAt: (width nibble + 2) / 2 bytes per row.
        int index = highNibble(tileSizes[block]) + 2 >> 1;
        index = tileIndexStart[block] + row * index + (col >> 1);
        int packed = tileCodes[index];
        if ((col & 1) == 0)
        {
            typeCounts[highNibble(packed)]--;
            // packed is the byte sign-extended, so the mask keeps only the other nibble; 0x23 with
            // col 0 and type 5 becomes 0x53.
            packed = packed & 0xf | type << 4;
        }
        else
        {
            typeCounts[lowNibble(packed)]--;
            // 0x23 with col 1 and type 5 becomes 0x25, moving one count from type 3 to type 5.
            packed = packed & 0xf0 | type;
        }
        typeCounts[type]++;
        tileCodes[index] = (byte)packed;
    }

    /**
     * Turns screen pixel src into map units in dst: each scrolled x pixel adds 8 to the first axis
     * and takes 8 from the second, each scrolled y pixel adds 16 to both. Pixel (16, 8) with zero
     * scroll gives map (256, 0), one tile on the first axis. Results are cut to 16 bits, and src
     * and dst may be the same array since both sums are read first.
     */
    final void toMap(short src[], short dst[])
    {
        final int n = src[0] + scroll[0];
        final int n2 = src[1] + scroll[1];
        dst[0] = (short)((n << 3) + (n2 << 4));
        dst[1] = (short)((n2 << 4) - (n << 3));
    }

    /**
     * Inverse of toMap. One tile (256 units) on the first axis is 16 pixels right and 8 down,
     * on the second axis 16 left and 8 down, so map (256, 0) gives pixel (16, 8) with a zero
     * scroll. The shifts round down, so a round trip keeps only whole pixels.
     */
    final void toPixels(short dst[], short src[])
    {
        final short sx = src[0];
        final short sy = src[1];
        dst[0] = (short)((sx >> 4) - (sy >> 4) - scroll[0]);
        dst[1] = (short)((sx >> 5) + (sy >> 5) - scroll[1]);
    }

    /**
     * Converts a screen pixel to map units relative to block n's origin, so (0, 0) is the block's
     * first tile corner and each 256 units is one tile. Passing scroll itself as src throws
     * IllegalArgumentException.
     */
    private void toBlockMap(short src[], short dst[], int n)
    {
        if (src == scroll)
        {
            throw new IllegalArgumentException();
        }
        toMap(src, dst);
        dst[0] -= tileOriginsCurrent[(n << 1) + 0] << 8;
        dst[1] -= tileOriginsCurrent[(n << 1) + 1] << 8;
    }

    /**
     * Converts a block-relative map point to screen pixels. It shifts src by the block origin in
     * place and undoes the shift afterward, so src keeps its value but must not be the same array
     * as dst, and dst may not be scroll.
     */
    private void blockToPixels(short dst[], short src[], int n)
    {
        if (dst == scroll)
        {
            throw new IllegalArgumentException();
        }
        src[0] += tileOriginsCurrent[(n << 1) + 0] << 8;
        src[1] += tileOriginsCurrent[(n << 1) + 1] << 8;
        toPixels(dst, src);
        src[0] -= tileOriginsCurrent[(n << 1) + 0] << 8;
        src[1] -= tileOriginsCurrent[(n << 1) + 1] << 8;
    }

    // Intersects the segment with the vertical line at x and keeps the hit if it lies inside the clip.
    private boolean clipEdgeX(GameGraphics g, int x0, int y0, int x1, int y1, int x, short out[])
    {
        final int clipY;
        final int clipYB = (clipY = g.getClipY()) + g.getClipHeight();
        // A segment that stays on one side of x, or is vertical, cannot cross it.
        if ((x0 < x && x1 < x) || (x0 > x && x1 > x) || x0 == x1)
        {
            return false;
        }
        final int y;
        // y at x with 8 fractional bits, rounded: from (0, 0) to (32, 16) at x = 10, 10 * 16 * 256
        // / 32 = 1280, plus 128, shifted right 8, gives y = 5. The hit counts only within the
        // clip's vertical range, bottom edge included.
        if ((y = y0 + (((x - x0) * (y1 - y0) << 8) / (x1 - x0) + 128 >> 8)) >= clipY && y <= clipYB)
        {
            out[0] = (short)x;
            out[1] = (short)y;
            return true;
        }
        return false;
    }

    // Intersects the segment with the horizontal line at y and keeps the hit if it lies inside the clip.
    private boolean clipEdgeY(GameGraphics g, int x0, int y0, int x1, int y1, int y, short out[])
    {
        final int clipX;
        final int clipXR = (clipX = g.getClipX()) + g.getClipWidth();
        // Same test against the horizontal line y; a horizontal segment cannot cross it.
        if ((y0 < y && y1 < y) || (y0 > y && y1 > y) || y0 == y1)
        {
            return false;
        }
        final int x;
        // x at y, rounded to the nearest pixel the same way, kept only within the clip's
        // horizontal range.
        if ((x = x0 + (((y - y0) * (x1 - x0) << 8) / (y1 - y0) + 128 >> 8)) >= clipX && x <= clipXR)
        {
            out[0] = (short)x;
            out[1] = (short)y;
            return true;
        }
        return false;
    }

    /**
     * Draws the tiles of block n that fall in the clip, one 8-pixel screen row at a time, each row
     * a diagonal of tiles that steps one column on and one row back every 32 pixels. With
     * saveStream set it also writes the start y, then per row the start x, runs of count << 3 |
     * type ended by -1, and finally SaveStream.END; a block found off screen writes only END. A
     * start tile with a negative column or row throws IllegalStateException.
     */
    private void drawTile(GameGraphics g, int n)
    {
        final SaveStream out = saveStream;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth();
        int clipBottom = clipY + g.getClipHeight();
        // Clip limited to the screen, so nothing beyond it is converted or drawn.
        if (clipX < 0)
        {
            clipX = 0;
        }
        if (clipY < 0)
        {
            clipY = 0;
        }
        if (clipRight > GameCanvas.width)
        {
            clipRight = GameCanvas.width;
        }
        if (clipBottom > GameCanvas.height)
        {
            clipBottom = GameCanvas.height;
        }
        // Size in tiles: each nibble plus 1.
        final int tileWidth = highNibble(tileSizes[n]) + 1;
        final int tileHeight = lowNibble(tileSizes[n]) + 1;
        tmpWorld[0] = (short)clipX;
        tmpWorld[1] = (short)clipY;
        // Map point of the clip's top-left corner relative to the block.
        toBlockMap(tmpWorld, tmpScreen, n);
        final short mapX = tmpScreen[0];
        final short mapY = tmpScreen[1];
        // The corner lies outside the block, so another start point has to be found.
        if (mapX < 0 || mapX >= tileWidth << 8 || mapY < 0 || mapY >= tileHeight << 8)
        {
            tmpScreen[0] = 0;
            tmpScreen[1] = 0;
            // Pixel of the block's own first corner.
            blockToPixels(tmpWorld, tmpScreen, n);
            final short x = tmpWorld[0];
            final short y = tmpWorld[1];
            // The block's corner is off screen: look for an edge that crosses the clip
            if ((x <= clipX - 16 || x >= clipRight + 16 || y <= clipY - 16 || y >= clipBottom)
                    && !clipEdgeY(g, x, y, x - 16 * tileHeight + 2, y + 8 * tileHeight - 1, clipY, tmpWorld)
                    && !clipEdgeY(g, x - 16 * tileHeight + 2, y + 8 * tileHeight - 1, x + 16 * (tileWidth - tileHeight), y + 8 * (tileWidth + tileHeight) - 2, clipY, tmpWorld)
                    && !clipEdgeX(g, x, y, x + 16 * tileWidth - 2, y + 8 * tileWidth - 1, clipX, tmpWorld)
                    && !clipEdgeX(g, x, y, x - 16 * tileHeight + 2, y + 8 * tileHeight - 1, clipRight, tmpWorld))
            {
                if (out != null)
                {
                    try
                    {
                        out.writeValue(SaveStream.END);
                        return;
                    }
                    catch (IOException e) { }
                }
                return;
            }
        }
        // tmpWorld now holds the clip corner, the block corner when that lies near the clip, or
        // the point where a block edge met the clip; that start point is converted again.
        toBlockMap(tmpWorld, tmpScreen, n);
        int col = tmpScreen[0] >> 8;
        int row = tmpScreen[1] >> 8;
        if (col >= 0 && row >= 0)
        {
            // Snap to the corner of the start tile; startX and startY keep the unsnapped start
            // point for the checks below.
            tmpScreen[0] &= 0xff00;
            tmpScreen[1] &= 0xff00;
            final short startY = tmpWorld[1];
            final short startX = tmpWorld[0];
            blockToPixels(tmpWorld, tmpScreen, n);
            // When the start point lies no more than 8 pixels below this tile's corner, the tile
            // of the previous row also reaches it, so drawing starts one row back, 16 pixels right
            // and 8 up; the column check below likewise goes 16 left and 8 up.
            if (row > 0 && startY <= tmpWorld[1] + 8)
            {
                row--;
                tmpWorld[0] += 16;
                tmpWorld[1] -= 8;
            }
            if (col > 0 && startX <= tmpWorld[0] + 16)
            {
                col--;
                tmpWorld[0] -= 16;
                tmpWorld[1] -= 8;
            }
            g.flush();
            // Start drawing data from here
            int drawY = tmpWorld[1];
            if (out != null)
            {
                try
                {
                    out.writeValue(drawY);
                }
                catch (IOException e) { }
            }
            final int region = ZooMIDlet.region;
            final int level = ZooMIDlet.level;
            int drawTile = 0;
            boolean uniform;
            // Every block but 0 is a single type, and in mode 10 block 0 is also drawn as its
            // tileLayers type.
            if (uniform = !(mode != 10 && n == 0))
            {
                drawTile = tileLayers[region][level][n] & 0xf;
            }
            // Each pass draws one screen row 8 pixels lower, until the clip bottom or the block's
            // last column or row.
            for (; drawY < clipBottom && col < tileWidth && row < tileHeight; drawY += 8)
            {
                int curX = col;
                int curY = row;
                int drawX = tmpWorld[0] - 16;
                if (out != null)
                {
                    try
                    {
                        // Row start x is 16 pixels left of the tile corner, the left edge of the
                        // tile image.
                        out.writeValue(drawX);
                    }
                    catch (IOException e) { }
                }
                int lastType = -1;
                int count = 0;
                final Image imgTiles = (Image) GameGraphics.getImage(13);
                // Walk the diagonal: next column, previous row, 32 pixels right, until the clip's
                // right edge or the block's edge.
                while (drawX < clipRight && curY >= 0 && curX < tileWidth)
                {
                    if (!uniform)
                    {
                        drawTile = tileTypeAt(n, curX, curY);
                    }
                    if (out != null)
                    {
                        // Run-length coding: equal types in a row extend one run, and a change
                        // writes the finished run as count << 3 | type, so types must fit in 3
                        // bits.
                        if (lastType == -1)
                        {
                            lastType = drawTile;
                        }
                        if (lastType != drawTile)
                        {
                            try
                            {
                                out.writeCount(count << 3 | lastType);
                            }
                            catch (IOException e) { }
                            lastType = drawTile;
                            count = 0;
                        }
                        count++;
                    }
                    // Draw the current tile
                    g.drawImageRegion(drawX, drawY, imgTiles, 0, drawTile * 16, 32, 16, false);
                    curX++;
                    curY--;
                    drawX += 32;
                }
                if (out != null)
                {
                    try
                    {
                        if (count != 0)
                        {
                            out.writeCount(count << 3 | lastType);
                        }
                        // -1 ends this row's runs.
                        out.writeCount(-1);
                    }
                    catch (IOException e) { }
                }
                // The next row starts one row further down the block's left edge, 16 pixels left,
                // until the last row or the clip's left edge is reached; after that it moves along
                // the bottom edge, one column on and 16 pixels right.
                if (row != tileHeight - 1 && tmpWorld[0] >= clipX)
                {
                    tmpWorld[0] -= 16;
                    row++;
                }
                else
                {
                    tmpWorld[0] += 16;
                    col++;
                }
            }
            if (out != null)
            {
                try
                {
                    out.writeValue(SaveStream.END);
                }
                catch (IOException e) { }
            }
            blockToPixels(tmpWorld, tmpScreen, n);
            g.flush(true);
            return;
        }
        System.out.println("mx or my less 0");
        throw new IllegalStateException();
    }

    /**
     * Clears the clip to the background colour and draws every block over it in array order, so a
     * later block covers an earlier one where they overlap. It holds the GameCanvas class lock, as
     * paint does. With saveStream set the block count is written first.
     */
    private void drawMap(GameGraphics g)
    {
        synchronized (GameCanvas.class)
        {
            g.setColor(2960685);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
            if (saveStream != null)
            {
                try
                {
                    saveStream.writeCount(tileSizes.length);
                }
                catch (IOException e) { }
            }
            for (int n = 0; n < tileSizes.length; n++)
            {
                drawTile(g, n);
            }
            return;
        }
    }

    /**
     * Shrinks a recentring distance so the view moves gradually: -2 to 2 pass unchanged, ±3 are
     * halved (3 gives 1 and -3 gives -2, as the shift rounds down), and larger values become a
     * quarter capped at ±12, so 20 gives 5 and 100 gives 12.
     */
    private int clampDelta(int delta)
    {
        if (delta > -4 && delta < 4)
        {
            if (delta >= -2 && delta <= 2)
            {
                return delta;
            }
            return delta >> 1;
        }
        int clamped;
        if ((clamped = delta >> 2) > 12)
        {
            clamped = 12;
        }
        else if (clamped < -12)
        {
            clamped = -12;
        }
        return clamped;
    }

    /**
     * Draws the objects whose bounds meet the clip in bucket order, that is by the pixel row of
     * their position from top to bottom, so lower objects cover higher ones. allLayers draws every
     * object in full. Otherwise only workers, droppings and signs get their body drawn,
     * plus the hover marker in modes 4 and 10.
     */
    final void drawObjects(GameGraphics g, boolean allLayers)
    {
        final int clipX = g.getClipX(), clipY = g.getClipY();
        final int clipRight = clipX + g.getClipWidth();
        final int clipBottom = clipY + g.getClipHeight();
        SaveStream stream;
        if ((stream = saveStream) != null)
        {
            int count = 0;
            for (int n = 0, length = spatialBuckets.length; n < length; n++)
            {
                short[] bounds;
                int x0, y0, x1, y1;
                if (bucketEpochs[n] == bucketEpoch)
                {
                    for (Game object = spatialBuckets[n]; object != null; object = object.bucketNext)
                    {
                        if (!allLayers && !object.isWorker() && !object.isDroppings() && !object.isSign())
                        {
                            continue;
                        }
                        bounds = object.bounds();
                        x0 = ((int)bounds[0] < clipX ? clipX : (int)bounds[0]);
                        y0 = ((int)bounds[1] < clipY ? clipY : (int)bounds[1]);
                        x1 = ((int)bounds[2] > clipRight ? clipRight : (int)bounds[2]);
                        y1 = ((int)bounds[3] > clipBottom ? clipBottom : (int)bounds[3]);
                        if (x0 < x1 && y0 < y1)
                        {
                            count++;
                        }
                    }
                }
            }
            try
            {
                stream.writeValue(count);
            }
            catch (IOException e) { }
        }
        for (int i = 0, objIdx = 0, length = spatialBuckets.length; i < length; i++)
        {
            short[] bounds;
            int x0, y0, x1, y1;
            if (bucketEpochs[i] == bucketEpoch)
            {
                for (Game object = spatialBuckets[i]; object != null; object = object.bucketNext)
                {
                    if (!allLayers && !object.isWorker() && !object.isDroppings() && !object.isSign())
                    {
                        continue;
                    }
                    bounds = object.bounds();
                    x0 = ((int)bounds[0] < clipX ? clipX : (int)bounds[0]);
                    y0 = ((int)bounds[1] < clipY ? clipY : (int)bounds[1]);
                    x1 = ((int)bounds[2] > clipRight ? clipRight : (int)bounds[2]);
                    y1 = ((int)bounds[3] > clipBottom ? clipBottom : (int)bounds[3]);
                    if (x0 >= x1 || y0 >= y1)
                    {
                        continue;
                    }
                    // In full mode objIdx numbers the objects in the order they are written.
                    if (allLayers)
                    {
                        object.drawSelf(g);
                        if (saveStream != null)
                        {
                            saveStream.writeObject(object, objIdx++);
                        }
                    }
                    else
                    {
                        if (!GameCanvas.suppressPaint && (mode == 4 || mode == 10) && object == hovered)
                        {
                            // Hover marker drawn 12 pixels left of the object's bounds.
                            g.drawSprite(18, bounds[0] - 12, bounds[1], 36);
                        }
                        object.drawBody(g);
                    }
                }
            }
        }
    }

    /**
     * Repaints each dirty rectangle with the map and all objects, then empties the list. While
     * fillColor is not negative the whole screen is filled with it as a colour instead. In mode 8
     * the dial then shows for photoStep 0 and 4 and a label for 3.
     */
    final synchronized void drawFrame(GameGraphics g)
    {
        g.flush();
        if (fillColor < 0)
        {
            int size = dirtyRects.size();
            for (int i = 0; i < size; i++)
            {
                // Each rectangle is clipped and fully repainted, map then objects, so an area
                // covered by two rectangles is painted twice.
                short[] dirtyRect = (short[]) dirtyRects.elementAt(i);
                g.clipRect(dirtyRect[0], dirtyRect[1], dirtyRect[2] - dirtyRect[0], dirtyRect[3] - dirtyRect[1]);
                drawMap(g);
                drawObjects(g, true);
                g.restoreClip();
            }
        }
        else
        {
            g.setColor(fillColor);
            g.clipRect(0, 0, GameCanvas.width, GameCanvas.height);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            if (mode == 8)
            {
                g.setFont(2);
                g.setColor(16767322);
                if (photoStep == 0 || photoStep == 4)
                {
                    drawDial(g);
                }
                else if (photoStep == 3)
                {
                    g.drawString(GameAssets.getString(190), GameCanvas.width >> 1, GameCanvas.height >> 1, 17);
                }
            }
        }
        // Emptied in both branches, so rectangles queued while filling are dropped.
        dirtyRects.removeAllElements();
        g.flush(true);
    }

    /**
     * Repaints after a scroll. lastScroll holds the scroll of the last call. redrawAll sets it to
     * 32767, which makes the difference large enough to repaint the whole screen. Only in mode 10,
     * and for moves under a screen, is the old image shifted with scrollBy and just the uncovered
     * strips marked.
     */
    private void applyScroll()
    {
        int deltaX = lastScroll[0] - scroll[0];
        int deltaY = lastScroll[1] - scroll[1];
        lastScroll[0] = scroll[0];
        lastScroll[1] = scroll[1];
        if (deltaX != 0 || deltaY != 0)
        {
            int absX = deltaX < 0 ? -deltaX : deltaX;
            int absY = deltaY < 0 ? -deltaY : deltaY;
            if (mode != 10 || absX >= GameCanvas.width || absY >= GameCanvas.height)
            {
                addDirtyRect(0, 0, GameCanvas.width, GameCanvas.height);
                return;
            }
            // The old picture is shifted by the scroll change; moving the view 16 pixels right
            // gives deltaX = -16 and repaints only the 16-pixel strip at the right edge.
            GameCanvas.scrollBy(deltaX, deltaY);
            if (deltaX < 0)
            {
                addDirtyRect(GameCanvas.width - absX, 0, GameCanvas.width, GameCanvas.height);
            }
            else if (deltaX > 0)
            {
                addDirtyRect(0, 0, absX, GameCanvas.height);
            }
            if (deltaY < 0)
            {
                addDirtyRect(0, GameCanvas.height - absY, GameCanvas.width, GameCanvas.height);
                return;
            }
            if (deltaY > 0)
            {
                addDirtyRect(0, 0, GameCanvas.width, absY);
            }
        }
    }

    /**
     * Returns the first block, in array order, that contains screen point (screenX, screenY), or
     * -1. edgePadding trims the accepted tile range on every side and a negative value widens it:
     * with 0, a block whose width nibble is 4 accepts columns 0 to 4, with -2 columns -2 to 6. The
     * point goes through tmpScreen and tmpWorld, which hold values for the last block tried
     * afterward.
     */
    final int blockAt(int screenX, int screenY, int edgePadding)
    {
        tmpScreen[0] = (short)screenX;
        tmpScreen[1] = (short)screenY;
        for (int i = 0; i < tileSizes.length; i++)
        {
            int tileWidth = highNibble(tileSizes[i]);
            int tileHeight = lowNibble(tileSizes[i]);
            toBlockMap(tmpScreen, tmpWorld, i);
            int col = tmpWorld[0] >> 8;
            int row = tmpWorld[1] >> 8;
            if (col >= edgePadding && col <= tileWidth - edgePadding && row >= edgePadding && row <= tileHeight - edgePadding)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Calls notify with game on every worker except worker; drawCursor passes a null game after
     * paving tiles.
     */
    final void notifyWorkers(Game game, Game worker)
    {
        for (Worker w = firstWorker; w != null; w = w.nextWorker)
        {
            if (w != worker)
            {
                w.notify(game);
            }
        }
    }

    // With a null graphics the tiles under the cursor are paved, otherwise the cursor is drawn.
    final void drawCursor(GameGraphics graphics)
    {
        if (graphics != null)
        {
            graphics.flush();
        }
        // Cursor sprite lift, 16 pixels per tile type value.
        int lift = chosenType * 16;
        toMap(cursorPos, tmpScreen);
        // Round to the nearest tile corner by adding 128 and masking off the low 8 bits of each
        // axis.
        tmpScreen[0] = (short)(tmpScreen[0] + 128 & 0xff00);
        tmpScreen[1] = (short)(tmpScreen[1] + 128 & 0xff00);
        toPixels(tmpWorld, tmpScreen);
        int anchorX = tmpWorld[0];
        int anchorY = tmpWorld[1];
        int dx = cursorPos[0] - anchorX;
        int dy = cursorPos[1] - anchorY;
        // Move the anchor of the 2 x 2 square 16 pixels across or 8 down, toward the side of that
        // corner where the cursor lies on whichever axis it is further off, so the cursor falls
        // within the square.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy))
        {
            if (dx < 0)
            {
                anchorX -= 16;
            }
            else
            {
                anchorX += 16;
            }
        }
        else if (dy < 0)
        {
            anchorY -= 8;
        }
        else
        {
            anchorY += 8;
        }
        anchorY -= 16;
        int occupiedMask = 0;
        int tileBit = 1;
        int innerX = anchorX;
        int innerY = anchorY;
        boolean canPlace = false;
        // Visits the four tiles: rows step 16 right and 8 down, columns 16 left and 8 down. Bit
        // col * 2 + row of occupiedMask marks each tile that lies in block 0, the only block that
        // can be paved.
        for (int col = 0; col < 2; col++)
        {
            int tileX = anchorX;
            int tileY = anchorY;
            for (int row = 0; row < 2; row++)
            {
                tmpScreen[0] = (short)(tileX + 16);
                tmpScreen[1] = (short)(tileY + 8);
                int block;
                if ((block = blockAt(tmpScreen[0], tmpScreen[1], 0)) == 0)
                {
                    occupiedMask |= tileBit;
                    toBlockMap(tmpScreen, tmpWorld, block);
                    int tileCol = tmpWorld[0] >> 8;
                    int tileRow = tmpWorld[1] >> 8;
                    // Null graphics means pave: each covered tile takes chosenType.
                    if (graphics == null)
                    {
                        canPlace = true;
                        setTileType(block, tileCol, tileRow, chosenType);
                    }
                    else
                    {
                        graphics.clipRect(tileX, tileY, 32, 16);
                        graphics.drawSprite(14, tileX, tileY - lift, 20);
                        graphics.restoreClip();
                    }
                }
                tileX += 16;
                tileY += 8;
                tileBit <<= 1;
            }
            anchorX -= 16;
            anchorY += 8;
        }
        int outerX = innerX;
        int outerY = innerY;
        if (graphics == null)
        {
            if (canPlace)
            {
                // The price is charged once for the whole paving, even when fewer than four tiles
                // changed.
                money -= priceTable[chosenType];
                notifyWorkers(null, null);
            }
            return;
        }
        graphics.setColor(16777215);
        tileBit = 1;
        for (int col = 0; col < 2; col++)
        {
            int tileX = outerX;
            int tileY = outerY;
            for (int row = 0; row < 2; row++)
            {
                if ((occupiedMask & tileBit) != 0)
                {
                    for (int i = 0; i < 2; i++)
                    {
                        // Each edge of a covered tile is drawn 2 pixels thick, only where the tile
                        // beside it on that side is not covered, so the outline traces the covered
                        // area: tileBit >> 1 is the previous row, >> 2 the previous column, and <<
                        // 1 and << 2 the next ones.
                        if (row == 0 || (occupiedMask & tileBit >> 1) == 0)
                        {
                            graphics.drawLine(tileX + 16 - i, tileY, tileX - i, tileY + 8);
                        }
                        if (col == 0 || (occupiedMask & tileBit >> 2) == 0)
                        {
                            graphics.drawLine(tileX + 16 - i, tileY, tileX + 32 - i, tileY + 8);
                        }
                        if (row == 1 || (occupiedMask & tileBit << 1) == 0)
                        {
                            graphics.drawLine(tileX + 32 + i - 2, tileY + 8 + 1, tileX + 16 + i, tileY + 16);
                        }
                        if (col == 1 || (occupiedMask & tileBit << 2) == 0)
                        {
                            graphics.drawLine(tileX + 16 - i, tileY + 16, tileX - i, tileY + 8);
                        }
                    }
                }
                tileX += 16;
                tileY += 8;
                tileBit <<= 1;
            }
            outerX -= 16;
            outerY += 8;
        }
        int tileCost;
        // A tile type priced 0 shows no cost label.
        if ((tileCost = priceTable[chosenType]) != 0)
        {
            int labelX = cursorPos[0] + 8;
            int labelY = cursorPos[1] + 8;
            String costLabel = (new StringBuffer("(-$")).append(tileCost).append(")").toString();
            graphics.setFont(0);
            System.out.println("String 1");
            graphics.drawString(0, 15790080, costLabel, labelX, labelY, 17);
        }
        graphics.flush(true);
        // Right command 15 places and left 4 cancels; each is set only when it differs.
        if (rightCmd != 15)
        {
            setRightCommand(15);
        }
        if (leftCmd != 4)
        {
            setLeftCommand(4);
        }
    }

    /**
     * Draws the hovered object following the cursor, centred on it horizontally and raised by any
     * height over 48 pixels, and moves the object to the map point under that spot. In mode 7 it
     * is drawn with the bounce offset; in mode 2 a toy is not drawn. Always returns
     * true.
     */
    final boolean drawHeldObject(GameGraphics g)
    {
        Game game;
        short[] boundingBox;
        int width = (boundingBox = (game = this.hovered).bounds())[2] - boundingBox[0];
        int height = boundingBox[3] - boundingBox[1];
        toPixels(tmpScreen, game.pos);
        // Offset of the object's position from the top-left corner of its bounds, so the bounds
        // rather than the position are placed relative to the cursor.
        int groundX = tmpScreen[0] - boundingBox[0];
        int groundY = tmpScreen[1] - boundingBox[1];
        short x = cursorPos[0];
        int y = cursorPos[1];
        if (height >= 48)
        {
            y -= height - 48;
        }
        tmpWorld[0] = (short)(x - (width >> 1) + groundX);
        tmpWorld[1] = (short)(y + groundY);
        toMap(tmpWorld, tmpScreen);
        // In mode 7 the result of moveTo is not used.
        if (mode == 7)
        {
            game.moveTo(tmpScreen[0], tmpScreen[1]);
            game.type.draw(g, game.slot, tmpWorld[0], tmpWorld[1] + bounceOffset, false, 0);
        }
        else if (mode != 2 || !game.isToy())
        {
            // moveTo's result picks the right command: 15 (place) when true, 9 for a picked-up
            // object in mode 3 while selectedIndex is -1, and none otherwise.
            if (game.moveTo(tmpScreen[0], tmpScreen[1]))
            {
                if (rightCmd != 15)
                {
                    setRightCommand(15);
                }
            }
            else if (mode == 3 && selectedIndex == -1)
            {
                if (rightCmd != 9)
                {
                    setRightCommand(9);
                }
            }
            else if (rightCmd != -1)
            {
                setRightCommand(-1);
            }
            if (leftCmd != 4)
            {
                setLeftCommand(4);
            }
            // Drawn 2 pixels up and left, then the translation is undone.
            g.translate(-2, -2);
            game.drawSelf(g);
            g.translate(2, 2);
        }
        int cost;
        // The cost is the upper 16 bits of getCost(15); none is shown in mode 3, where an owned
        // object is being moved.
        if ((cost = game.type.getCost(15) >> 16) != 0 && mode != 3)
        {
            int labelX = cursorPos[0] + 20;
            int labelY = cursorPos[1] + 20;
            g.drawString(0, 15790080, (new StringBuffer("(-$")).append(cost).append(")").toString(), labelX, labelY, 20);
            if (game.isWorker())
            {
                if (((Worker) game).side == 0)
                {
                    g.drawSprite(32, boundingBox[2], boundingBox[3], 24);
                }
                else
                {
                    g.drawSprite(33, boundingBox[2], boundingBox[3], 3);
                }
            }
        }
        return true;
    }

    /**
     * Moves the toy bounce one step per call: up 4 pixels a step to 10, then down 4 to 0, where
     * the state becomes 3. From 0 the offsets run 4, 8, 10, then 6, 2, 0.
     */
    final void updateBounce()
    {
        switch (bounceState)
        {
        case 0:
            bounceOffset += 4;
            if (bounceOffset >= 10)
            {
                bounceOffset = 10;
                bounceState = 1;
                return;
            }
            break;
        case 1:
            bounceOffset -= 4;
            if (bounceOffset <= 0)
            {
                bounceState = 3;
                bounceOffset = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * One pass of the scene's logic, skipped entirely while blockInput is set. It checks the level
     * threshold, moves the cursor, animates sprites, runs workers, rebuilds the row buckets, wears
     * fences, recomputes avgProgress, shows mood and quit messages and refreshes the hover.
     */
    final void update()
    {
        if (!blockInput)
        {
            long currentTimeMillis = System.currentTimeMillis();
            // blinkOn flips every 250 ms.
            if (blinkTimer < currentTimeMillis)
            {
                blinkTimer = currentTimeMillis + 250L;
                blinkOn = !blinkOn;
            }
            // The object whose worker menu is open has gone, so return to the main mode.
            if (mode == 4 && selected.gone)
            {
                returnToMain();
                if (ZooMIDlet.screen.currentMenu.kind == 0)
                {
                    GameScreen.postEvent(0, 4);
                }
            }
            int previousMoney = money;
            // The threshold is checked only while money has grown past lastMoneyCheck, and not in
            // modes 9 or 10.
            if (lastMoneyCheck < money && mode != 10 && mode != 9)
            {
                int nextRegion = ZooMIDlet.region;
                int nextLevel = ZooMIDlet.level;
                int threshold = levelThresholds[nextRegion][nextLevel];
                // Fires when money crosses the threshold: with lastMoneyCheck 900, threshold 1000
                // and money 1200 the next level opens, and lastMoneyCheck becomes 1200 so it does
                // not fire again.
                if (lastMoneyCheck < threshold && money >= threshold)
                {
                    nextLevel++;
                    // Past the region's last level the next level is level 1 of the next region.
                    if (nextLevel >= ZooMIDlet.levelCounts[nextRegion])
                    {
                        nextRegion++;
                        nextLevel = 1;
                    }
                    // Reaching region 3 pays a 250000 bonus instead of opening a level.
                    if (nextRegion == 3)
                    {
                        GameCanvas.showMessage(GameAssets.getString(60), GameAssets.getString(181), -1, 23, 34);
                        bonusMoney += 250000;
                        money += 250000;
                    }
                    else if ((ZooMIDlet.unlockedRegions & 1 << nextRegion) == 0)
                    {
                        // The next region's bit is clear: the next level opens by clearing its
                        // ownedMasks bit, since a set bit makes actions 7 and 20 refuse entry,
                        // with a message naming the first category-1 item whose availability
                        // differs between the two levels.
                        long oldFlags = progressFlags[ZooMIDlet.region][ZooMIDlet.level];
                        long newFlags = progressFlags[nextRegion][nextLevel];
                        boolean announced = false;
                        int i = 0;
                        while (i < ItemType.all.length)
                        {
                            ItemType item;
                            if ((oldFlags & 1 << i) == (newFlags & 1 << i) || (item = ItemType.all[i]).category != 1)
                            {
                                i++;
                                continue;
                            }
                            GameCanvas.showMessage(GameAssets.getString(60), (new StringBuffer(String.valueOf(GameAssets.getString(175)))).append(item.getName()).append(GameAssets.getString(176)).append(ZooMIDlet.levelNames[nextRegion][nextLevel]).append("!").toString(), -1, 23, 34);
                            ZooMIDlet.ownedMasks[nextRegion] &= ~(1 << nextLevel);
                            bonusMoney += 0;
                            money += 0;
                            announced = true;
                            break;
                        }
                        // No such item: a plain message and the same unlock.
                        if (!announced)
                        {
                            GameCanvas.showMessage(GameAssets.getString(60), GameAssets.getString(174), -1, 23, 34);
                            ZooMIDlet.ownedMasks[nextRegion] &= ~(1 << nextLevel);
                            bonusMoney += 0;
                            money += 0;
                        }
                    }
                    else
                    {
                        // The region's bit is set, so it is cleared instead.
                        GameCanvas.showMessage(GameAssets.getString(60), GameAssets.getString(177), -1, 23, 34);
                        ZooMIDlet.unlockedRegions &= ~(1 << nextRegion);
                        bonusMoney += 0;
                        money += 0;
                    }
                    lastMoneyCheck = money;
                    redrawAll();
                    // Progress is saved straight away.
                    ZooMIDlet.save();
                }
            }
            moveCursor();
            animateSprites(-20);
            updateBounce();
            int oldProgress = avgProgress;
            Worker nextWorker;
            for (Worker worker = firstWorker; worker != null; worker = nextWorker)
            {
                // The next link is read before the worker runs, so a worker leaving the chain
                // during its tick does not end the walk.
                nextWorker = worker.nextWorker;
                worker.tick();
                worker.update();
            }
            // Buckets are rebuilt on every call; a new epoch retires the previous lists, and on
            // the wrap to 0 the heads are nulled so lists from 256 calls ago cannot match.
            if (++bucketEpoch == 0)
            {
                int length = bucketEpochs.length;
                for (int i = 0; i < length; i++)
                {
                    spatialBuckets[i] = null;
                }
            }
            avgProgress = 0;
            int workerCount = 0;
            // Once the delay has passed each fence piece may be touched. nextEventMillis moves 30
            // s ahead, but eventReady is not re-read, so several objects can be touched in the
            // same pass.
            boolean eventReady = ZooMIDlet.region >= 1 && nextEventMillis < currentTimeMillis;
            // Walks newest to oldest; each object is pushed on its row's head, so within a row the
            // oldest ends up first and the newest is drawn last, on top.
            for (Game game = firstObject; game != null; game = game.prev)
            {
                if (eventReady && game.isFence() && ZooMIDlet.random(100) <= 5)
                {
                    game.touchCount++;
                    short[] bounds = game.bounds();
                    addDirtyRect(bounds[0], bounds[1], bounds[2], bounds[3]);
                    nextEventMillis = currentTimeMillis + 30000L;
                }
                // Only workers add to the average.
                if (game.isWorker())
                {
                    avgProgress += Worker.stats[0];
                    workerCount++;
                }
                bucketObject(game);
            }
            if (workerCount > 0)
            {
                avgProgress /= workerCount;
            }
            // The low-mood prompt waits until the average has once been 50 or more, so it opens
            // when the mood falls under 50.
            if (avgProgress >= 50)
            {
                canUnlock = true;
            }
            // Low-mood message once, as the value falls from 20 or more to under 20.
            if (firstWorker != null && mode != 9 && mode != 10 && avgProgress < 20 && oldProgress >= 20)
            {
                GameCanvas.showMessage(GameAssets.getString(161), GameAssets.getString(182), -1, 23, 34);
                redrawAll();
            }
            updateWorkers();
            if (mode == 0 || mode == 5)
            {
                hoverUpdate();
                updateMenuSelection();
            }
            if (previousMoney != money)
            {
                // Keeps the money before this call's change for the colour of the money display.
                prevMoney = previousMoney;
            }
            if (redrawPending && eventDelay-- <= 0)
            {
                handleAction(7);
                redrawPending = false;
                eventDelay = 3;
            }
            // When GameScreen.running or quitRequested is set while this scene is the current menu
            // outside modes 9 and 10, message 249 is shown and both flags are cleared.
            if (mode != 10 && mode != 9 && ZooMIDlet.screen.currentMenu == this && (GameScreen.running || quitRequested))
            {
                redrawAll();
                GameCanvas.refresh();
                GameCanvas.showMessage(null, GameAssets.getString(249), -1, 23, -1);
                redrawAll();
                quitRequested = false;
                GameScreen.running = false;
            }
            return;
        }
    }

    /**
     * For a hovered worker, reshows its tooltip when any stat differs from its savedStats, and
     * redraws every stat bar of an open kind 0 panel, renewing the selected row's label when its
     * stat changed. Rows are offset by one because row 0 of the panel's list holds the worker's
     * sprite, as showStatsPanel builds it. savedStats is not updated here, so the tip is reshown
     * on every call while they differ.
     */
    final void updateWorkers()
    {
        if (hovered != null && hovered.isWorker())
        {
            Worker worker = (Worker) hovered;
            switch (ZooMIDlet.screen.tipType)
            {
            case 0:
            {
                boolean changed = false;
                int length = Worker.stats.length;
                for (int j = 0; j < length; j++)
                {
                    if (Worker.stats[j] != worker.savedStats[j])
                    {
                        changed = true;
                        break;
                    }
                }
                if (changed)
                {
                    GameCanvas.showTip(describeWorker((Worker) hovered), true);
                }
                break;
            }
            default:
                break;
            }
            if (ZooMIDlet.screen.currentMenu != null && ZooMIDlet.screen.currentMenu != this)
            {
                switch (ZooMIDlet.screen.currentMenu.kind)
                {
                case 0:
                {
                    Cursor cursor = (Cursor) ((Panel) ZooMIDlet.screen.currentMenu).cursor;
                    int length = Worker.stats.length;
                    for (int i = 0; i < length; i++)
                    {
                        int stat = Worker.stats[i];
                        int oldStat = worker.savedStats[i];
                        Object row[];
                        row = cursor.items[i + 1];
                        drawStatBar(GameGraphics.wrapImage((Image) row[0]), i, stat, GameGraphics.imageWidth(row[0]), GameGraphics.imageHeight(row[0]));
                        if (Cursor.row == i + 1 && stat != oldStat)
                        {
                            row[1] = (new StringBuffer(String.valueOf(GameAssets.getString(statLabelKeys[i])))).append(": ").append(stat).toString();
                            GameCanvas.showTip((String) row[1], true);
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * Adds game to the bucket of its position's screen row, only if its bounds meet the screen. A
     * row above or below the screen is clamped to the first or last row. A stale or empty head is
     * replaced; otherwise game is pushed in front of the current head.
     */
    final void bucketObject(Game game)
    {
        short[] bounds;
        short x0 = (bounds = game.bounds())[0] < 0 ? (short)0 : bounds[0];
        short y0 = bounds[1] < 0 ? (short)0 : bounds[1];
        short x1 = bounds[2] > GameCanvas.width ? GameCanvas.width : bounds[2];
        short y1 = bounds[3] > GameCanvas.height ? GameCanvas.height : bounds[3];
        if (x0 < x1 && y0 < y1)
        {
            toPixels(tmpWorld, game.pos);
            int bucket;
            if ((bucket = tmpWorld[1]) < 0)
            {
                bucket = 0;
            }
            else if (bucket >= GameCanvas.height)
            {
                bucket = GameCanvas.height - 1;
            }
            if (spatialBuckets[bucket] == null || bucketEpochs[bucket] != bucketEpoch)
            {
                game.bucketNext = null;
                spatialBuckets[bucket] = game;
                bucketEpochs[bucket] = bucketEpoch;
                return;
            }
            game.bucketNext = spatialBuckets[bucket];
            spatialBuckets[bucket] = game;
        }
    }

    /**
     * Picks the menu id passed to setRightCommand for what is under the cursor. In mode 0 with the
     * hint on: 20 for signs, 14 for other objects that are neither fences nor droppings, 18 for
     * the rest. In mode 5: 16 over droppings and -1 elsewhere.
     */
    final void updateMenuSelection()
    {
        switch (mode)
        {
        case 0:
            if ((stateFlags & 8) != 0)
            {
                if (hovered != null && !hovered.isFence() && !hovered.isDroppings())
                {
                    if (hovered.isSign())
                    {
                        setRightCommand(20);
                        return;
                    }
                    setRightCommand(14);
                    return;
                }
                setRightCommand(18);
            }
            break;
        case 5:
            if (hovered != null && hovered.isDroppings())
            {
                setRightCommand(16);
                return;
            }
            setRightCommand(-1);
            return;
        default:
            break;
        }
    }

    /**
     * Draws a viewfinder: four corner brackets around the middle of the screen and a filled circle
     * at its centre, first in the light colour, then again one pixel inside in the dark one. With
     * a width of 176, x runs from 30 to 147 and each top bracket arm is 49 pixels long. It also
     * sets left command 4 and right command 10, the photo action.
     */
    final void drawDial(GameGraphics graphics)
    {
        for (int i = 0; i < 2; i++)
        {
            int x = GameCanvas.width / 2 - GameCanvas.width / 3 + i;
            int y = 4 + GameCanvas.height / 2 - GameCanvas.height / 4 + i;
            int x2 = x + 2 * GameCanvas.width / 3 - i - i;
            int y2 = y + GameCanvas.height / 2 - i - i;
            int dx = (x2 - x >> 1) - 10;
            int dy = (y2 - y >> 1) - 10;
            graphics.setColor(i == 0 ? 16767322 : 3029808);
            graphics.fillRect(x, y, dx + 1, 1);
            graphics.fillRect(x2 - dx, y, dx + 1, 1);
            graphics.fillRect(x, y2, dx + 1, 1);
            graphics.fillRect(x2 - dx, y2, dx + 1, 1);
            graphics.fillRect(x, y, 1, dy + 1);
            graphics.fillRect(x, y2 - dy, 1, dy + 1);
            graphics.fillRect(x2, y, 1, dy + 1);
            graphics.fillRect(x2, y2 - dy, 1, dy + 1);
            // Circle radius 9 on the first pass, 8 on the second.
            int d = 9 - i;
            graphics.fillArc((x + x2 >> 1) - d, (y2 + y >> 1) - d, d << 1, d << 1, 0, 360);
        }
        if (leftCmd != 4)
        {
            setLeftCommand(4);
        }
        if (rightCmd != 10)
        {
            setRightCommand(10);
        }
    }

    /**
     * Draws the per-frame layer over the scene picture and runs the full-screen overlays, which
     * read GameScreen.lastKey directly and reset it to 0 once used. The pause screen replaces
     * everything and the intro screen replaces the scene; otherwise the HUD is drawn, followed by
     * the option screen, the send dialog and the prompts, each covering the one before.
     */
    final void paint(GameGraphics g)
    {
        // The screen's soft keys and commands are off while an overlay below reads the keys.
        canDraw = !blockInput;
        if (showPauseMenu)
        {
            normalView = false;
            GameGraphics.screen.setColor(0);
            GameGraphics.screen.fillRect(0, 0, 176, 204);
            GameGraphics.screen.setColor(255, 255, 255);
            GameGraphics.screen.drawString("\u6e38\u620f\u6682\u505c!", 58, 102, 0);
            GameGraphics.screen.drawString("\u786e\u5b9a", 146, 174, 0);
            // Key code -22 closes the pause screen and releases input.
            if (GameScreen.lastKey == -22)
            {
                normalView = true;
                blockInput = false;
                showPauseMenu = false;
                GameScreen.lastKey = 0;
                return;
            }
        }
        else
        {
            if (!showIntro)
            {
                // Key code 42 is '*' in MIDP. It blocks input, drops a showing tip and switches to
                // the option screen drawn further down.
                if (GameScreen.lastKey == 42)
                {
                    normalView = false;
                    blockInput = true;
                    GameScreen.lastKey = 0;
                    GameCanvas.clearTip();
                }
                synchronized (GameCanvas.class)
                {
                    // Mode 9 draws only the objects, with no HUD.
                    if (mode == 9)
                    {
                        drawObjects(g, true);
                        return;
                    }
                    switch (mode)
                    {
                    case 1:
                        drawCursor(g);
                        break;
                    case 8:
                        if (fillColor < 0)
                        {
                            drawDial(g);
                        }
                        break;
                    default:
                        break;
                    }
                    // While fillColor is set the objects are drawn into a 1x1 clip, so almost
                    // nothing shows over the filled screen.
                    if (fillColor != -1)
                    {
                        g.clipRect(0, 0, 1, 1);
                    }
                    drawObjects(g, false);
                    // Stops after the objects while the inherited next field is set.
                    if (next != null)
                    {
                        return;
                    }
                    switch (mode)
                    {
                    case 2:
                    case 3:
                    case 7:
                        drawHeldObject(g);
                        break;
                    default:
                        break;
                    }
                    if (floatingObject != null)
                    {
                        drawFloating(g);
                    }
                    // The money box shows outside modes 9 and 10 while no message is set; the
                    // first time it shows, firstRun turns on the intro screen for the next paint.
                    if (mode != 9 && mode != 10 && message == null)
                    {
                        if (firstRun)
                        {
                            showIntro = true;
                        }
                        hasPlayed = true;
                        String moneyText = (new StringBuffer("$")).append(money).toString();
                        g.setFont(0);
                        g.setColor(7956530);
                        int textWidth = GameGraphics.stringWidth(0, moneyText);
                        int boxHeight = GameGraphics.fontHeight(0) + 2;
                        g.fillRect((GameCanvas.width - textWidth >> 1) - 4, 4, textWidth + 8, boxHeight);
                        g.setColor(16767322);
                        g.drawRect((GameCanvas.width - textWidth >> 1) - 4, 4, textWidth + 8, boxHeight);
                        // Green when the last change was not a loss.
                        if (prevMoney <= money)
                        {
                            g.setColor(49152);
                        }
                        else
                        {
                            g.setColor(15728640);
                        }
                        g.drawString(moneyText, GameCanvas.width >> 1, 6, 17);
                    }
                    if (mode != 9 && mode != 10 && mode != 8 && firstWorker != null)
                    {
                        // The mood bar is 64 pixels wide, 36 above the bottom edge; its icon
                        // blinks at 250 ms while avgProgress is 45 or less.
                        int x = GameCanvas.width - 64 >> 1;
                        int y = GameCanvas.height - 4 - 12;
                        y -= 20;
                        byte frame = GameAssets.frameGroups[avgProgress > 50 ? 0 : 1][0];
                        if (ZooMIDlet.screen.currentMenu == this && (blinkOn || avgProgress > 45))
                        {
                            g.drawAnimFrame(26, GameAssets.iconFrames, x, y, frame);
                        }
                        int left = x + (GameAssets.frameWidth(GameAssets.iconFrames, frame) + 2);
                        int top = y + (GameAssets.frameHeight(GameAssets.iconFrames, frame) - 8 >> 1);
                        int right = left + 64 - 14;
                        int bottom = top + 8;
                        g.setColor(7956530);
                        g.fillRect(left, top, right - left, bottom - top);
                        g.setColor(16767322);
                        g.drawRect(left, top, right - left - 1, bottom - top - 1);
                        g.setColor(ZooMIDlet.colorFor(avgProgress));
                        left += 2;
                        right -= 2;
                        top += 2;
                        bottom -= 2;
                        if (standbyFlag)
                        {
                            standbyCounter++;
                            if (standbyCounter > 50)
                            {
                                standbyCounter = 0;
                                standbyFlag = false;
                            }
                        }
                        // The inner width is 64 - 14 - 4 = 46 pixels, so avgProgress 50 fills 23.
                        g.fillRect(left, top, (right - left) * avgProgress / 100, bottom - top);
                    }
                    if (!GameCanvas.suppressPaint && (stateFlags & 8) != 0)
                    {
                        int sprite;
                        // Pointer sprite 16 over an object that can be acted on, sprite 30
                        // otherwise; droppings count as such only in mode 5.
                        if (hovered != null && !hovered.isFence() && (!hovered.isDroppings() || mode == 5))
                        {
                            sprite = 16;
                        }
                        else
                        {
                            sprite = 30;
                        }
                        g.drawSprite(sprite, cursorPos[0] - 3, cursorPos[1] - 11, 20);
                    }
                    if (mode == 10)
                    {
                        // Mode 10 shows an arrow toward each list neighbour of the selected sign
                        // that lies straight across or straight up or down from it, with the list
                        // treated as a ring.
                        Game current = this.selected;
                        Game before = this.selected.prev;
                        Game after = this.selected.next;
                        if (before == null)
                        {
                            before = firstObject;
                        }
                        if (after == null)
                        {
                            // Walk to the oldest object to wrap around.
                            for (after = current; after.prev != null; after = after.prev) { }
                        }
                        if (before != null)
                        {
                            toPixels(tmpScreen, current.pos);
                            toPixels(tmpWorld, before.pos);
                            int dx = tmpWorld[0] - tmpScreen[0];
                            int dy = tmpWorld[1] - tmpScreen[1];
                            if (dx < 0 && dy == 0)
                            {
                                drawEdgeArrow(g, 2);
                            }
                            else if (dx > 0 && dy == 0)
                            {
                                drawEdgeArrow(g, 0);
                            }
                            else if (dy < 0 && dx == 0)
                            {
                                drawEdgeArrow(g, 1);
                            }
                            else if (dx == 0)
                            {
                                // dx of 0 with dy not negative gives the downward arrow.
                                drawEdgeArrow(g, 3);
                            }
                        }
                        if (after != null)
                        {
                            toPixels(tmpScreen, current.pos);
                            toPixels(tmpWorld, after.pos);
                            int dx = tmpWorld[0] - tmpScreen[0];
                            int dy = tmpWorld[1] - tmpScreen[1];
                            if (dx < 0 && dy == 0)
                            {
                                drawEdgeArrow(g, 2);
                            }
                            else if (dx > 0 && dy == 0)
                            {
                                drawEdgeArrow(g, 0);
                            }
                            else if (dy < 0 && dx == 0)
                            {
                                drawEdgeArrow(g, 1);
                            }
                            else if (dx == 0)
                            {
                                drawEdgeArrow(g, 3);
                            }
                        }
                    }
                    if (message != null || messageColor != -1)
                    {
                        g.setFont(2);
                        g.drawMessage(0, 0, GameCanvas.width, message, messageColor);
                    }
                }
                // Option screen: keys 1, 2 and 3 (codes 49 to 51) open the send dialog as types 7,
                // 6 and 5, and key -21 closes it.
                if (!normalView)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 204);
                    GameGraphics.screen.setColor(2224896);
                    g.drawString("\u6309\u76f8\u5e94\u6570\u5b57\u952e\u9009\u62e9\u5bf9\u5e94", 10, 20, 0);
                    g.drawString("\u529f\u80fd: ", 0, 40, 0);
                    g.drawString("1.\u52a8\u7269\u4fdd\u5065\u54c1", 0, 80, 0);
                    g.drawString("2.\u989d\u5916\u6295\u8d44", 0, 100, 0);
                    g.drawString("3.\u4e0a\u4f20\u6210\u7ee9", 0, 120, 0);
                    GameGraphics.screen.setColor(255, 255, 255);
                    g.drawString("\u8fd4\u56de", 0, 174, 0);
                    // This screen takes its keys only while no summary or purchase screen is open.
                    if (!showSummary && !showResults && GameScreen.lastKey == -21)
                    {
                        blockInput = false;
                        normalView = true;
                        GameScreen.lastKey = 0;
                    }
                    if (!showSummary && !showResults && GameScreen.lastKey == 49)
                    {
                        showResults = true;
                        SmsSender.dialogType = 7;
                        SmsSender.firstLine = 0;
                        GameScreen.lastKey = 0;
                    }
                    if (!showSummary && !showResults && GameScreen.lastKey == 50)
                    {
                        showResults = true;
                        SmsSender.dialogType = 6;
                        SmsSender.firstLine = 0;
                        GameScreen.lastKey = 0;
                    }
                    if (!showSummary && !showResults && GameScreen.lastKey == 51)
                    {
                        showResults = true;
                        SmsSender.dialogType = 5;
                        SmsSender.firstLine = 0;
                        // With no stored scores the current money is the score, otherwise the sum
                        // of the three.
                        if (ZooMIDlet.scores[0] == 0 && ZooMIDlet.scores[1] == 0 && ZooMIDlet.scores[2] == 0)
                        {
                            ZooMIDlet.score = money;
                        }
                        else
                        {
                            ZooMIDlet.score = ZooMIDlet.scores[2] + ZooMIDlet.scores[1] + ZooMIDlet.scores[0];
                        }
                        GameScreen.lastKey = 0;
                    }
                }
                // Send dialog: -21 closes it when no send is pending, -22 starts one.
                if (showResults)
                {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 204);
                    SmsSender.drawDialog(GameGraphics.screen);
                    // While a send is under way both soft keys wait for its end.
                    if (!SmsSender.pending && GameScreen.lastKey == -21)
                    {
                        GameScreen.lastKey = 0;
                        showResults = false;
                    }
                    if (!SmsSender.pending && GameScreen.lastKey == -22)
                    {
                        SmsSender.pending = true;
                        SmsSender.sendSms();
                        GameScreen.lastKey = 0;
                    }
                    if (SmsSender.pending && !SmsSender.sent)
                    {
                        SmsSender.drawSending(GameGraphics.screen);
                    }
                    // A finished send of type 7 sets all four worker stats and avgProgress to 100,
                    // type 6 adds 20000 money; a failure only closes the dialog.
                    if (SmsSender.sent)
                    {
                        if (SmsSender.dialogType == 7)
                        {
                            Worker.stats[3] = 100;
                            Worker.stats[1] = 100;
                            Worker.stats[2] = 100;
                            Worker.stats[0] = 100;
                            avgProgress = 100;
                        }
                        if (SmsSender.dialogType == 6)
                        {
                            money += 20000;
                        }
                        SmsSender.pending = false;
                        showResults = false;
                        SmsSender.sent = false;
                    }
                    if (SmsSender.failed)
                    {
                        SmsSender.pending = false;
                        showResults = false;
                        SmsSender.failed = false;
                    }
                }
                // Each prompt opens at most once, guarded by its Prompt flag. The mood prompt also
                // waits for standbyFlag to clear and for canUnlock. The low-mood item wins when both
                // open together, since it is set last.
                if (hasPlayed && money < 20000 && Prompt.lowCashShown == 0)
                {
                    Prompt.lowCashShown = 1;
                    Prompt.open();
                    SmsSender.dialogType = 2;
                    blockInput = true;
                    showSummary = true;
                }
                if (firstWorker != null && !standbyFlag && canUnlock && avgProgress < 50 && Prompt.lowMoodShown == 0)
                {
                    Prompt.lowMoodShown = 1;
                    Prompt.open();
                    SmsSender.dialogType = 1;
                    blockInput = true;
                    showSummary = true;
                }
                // Prompt dialog: -21 closes it, -22 opens the send dialog, the low-mood prompt as
                // type 7 and the low-money one as type 6.
                if (showSummary)
                {
                    normalView = false;
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 204);
                    GameGraphics.screen.setColor(2224896);
                    SmsSender.drawDialog(GameGraphics.screen);
                    if (GameScreen.lastKey == -21)
                    {
                        blockInput = false;
                        normalView = true;
                        showSummary = false;
                        GameScreen.lastKey = 0;
                    }
                    if (GameScreen.lastKey == -22)
                    {
                        showResults = true;
                        if (SmsSender.dialogType == 1)
                        {
                            SmsSender.dialogType = 7;
                            SmsSender.firstLine = 0;
                        }
                        if (SmsSender.dialogType == 2)
                        {
                            SmsSender.dialogType = 6;
                            SmsSender.firstLine = 0;
                        }
                        showSummary = false;
                        GameScreen.lastKey = 0;
                        return;
                    }
                }
                return;
            }
            // Intro screen: shown until more than 30 paints have passed or any key is pressed,
            // after which firstRun is cleared so it does not return.
            normalView = false;
            standbyTimer++;
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
            GameGraphics.screen.setColor(2224896);
            g.drawString("\u6309*\u53ef\u5f00\u542f\u60ca\u559c\u529f\u80fd", 28, 102, 0);
            if (standbyTimer > 30 || GameScreen.lastKey != 0)
            {
                normalView = true;
                standbyTimer = 0;
                firstRun = false;
                showIntro = false;
                return;
            }
        }
    }

    /**
     * Draws half of sprite 31 as an arrow by clipping: directions 0 and 2 keep half its width, 1
     * and 3 half its height, centred on the other axis. Direction 2 shows the left half starting
     * at x, 0 the right half ending at x, 1 the top half starting at y and 3 the bottom half
     * ending at y.
     */
    static final void drawArrow(GameGraphics g, int x, int y, int direction)
    {
        g.flush();
        int width = GameGraphics.getWidthOf(31);
        int height = GameGraphics.getHeightOf(31);
        int offsetX = 0;
        int offsetY = 0;
        if (direction != 2 && direction != 0)
        {
            height = (height >> 1) + 1;
            if (direction == 3)
            {
                offsetY = height - 1;
                y -= height;
            }
            x -= width >> 1;
        }
        else
        {
            width = (width >> 1) + 1;
            if (direction == 0)
            {
                offsetX = width - 1;
                x -= width;
            }
            y -= height >> 1;
        }
        g.clipRect(x, y, width, height);
        g.drawSprite(31, x - offsetX, y - offsetY, 20);
        g.flush(true);
    }

    /**
     * Places the arrow 5 pixels inside the right (0), left (2) or bottom (3) edge, or at y 37 for
     * the top (1); side arrows are centred in the height below the top 32 pixels.
     */
    final void drawEdgeArrow(GameGraphics g, int direction)
    {
        int offsetX = 0;
        int offsetY = 0;
        int x = 0;
        int y = 0;
        switch (direction)
        {
        case 0:
            x = GameCanvas.width - 5;
            y = 32 + (GameCanvas.height - 32 >> 1);
            break;
        case 1:
            x = GameCanvas.width >> 1;
            y = 37;
            break;
        case 2:
            x = 5;
            y = 32 + (GameCanvas.height - 32 >> 1);
            break;
        case 3:
            x = GameCanvas.width >> 1;
            y = GameCanvas.height - 5;
            break;
        default:
            break;
        }
        drawArrow(g, x, y, direction);
    }

    /**
     * Animates the object chosen by action 9. While floatStart is 0 a shadow grows to 10 pixels at
     * floatPos and the object is drawn lift = height - floatOffset + 10 pixels above the shadow
     * line, moving toward it as floatOffset grows, its speed rising from 2 to 6 pixels a frame
     * once the shadow is full; a 40-pixel object starts 50 pixels up. When the lift reaches 0
     * floatStart records floatOffset, the shadow shrinks over the next 10 pixels of offset and
     * then the float state is cleared. The object's map position is rewritten from its screen
     * point every frame.
     */
    final void drawFloating(GameGraphics g)
    {
        short[] bounds;
        int height = (bounds = floatingObject.bounds())[3] - bounds[1];
        int width = bounds[2] - bounds[0];
        toPixels(tmpScreen, floatPos);
        short x = tmpScreen[0];
        int y = tmpScreen[1];
        if (height > 48)
        {
            y += 48;
        }
        else
        {
            y += height;
        }
        int size;
        if ((size = floatOffset - floatStart) > 10)
        {
            size = 10;
        }
        g.setColor(0);
        if (floatStart != 0)
        {
            // Second phase: the shadow narrows from full size back to nothing.
            int shadow = (10 - size) * width / 5;
            g.fillRect(x - (shadow >> 1), y - (10 - size >> 1), shadow, 10 - size);
        }
        else
        {
            int shadow = size * width / 5;
            g.fillRect(x - (shadow >> 1), y - (size >> 1), shadow, size);
            int lift = height - floatOffset + 10;
            toPixels(tmpScreen, floatingObject.pos);
            tmpScreen[1] = (short)(y - lift);
            toMap(tmpScreen, floatingObject.pos);
            floatingObject.drawSelf(g);
            if (lift <= 0)
            {
                floatSpeed = 2;
                floatStart = floatOffset;
            }
            else if (size == 10 && floatSpeed < 6)
            {
                floatSpeed++;
            }
        }
        floatOffset += floatSpeed;
        if (floatStart != 0 && floatOffset - 10 >= floatStart)
        {
            floatingObject = null;
            floatStart = 0;
            floatSpeed = 2;
            floatOffset = 0;
        }
    }

    /**
     * Bit 8 shows the cursor pointer and lets updateMenuSelection set the right command in mode 0.
     */
    final void enableHint()
    {
        stateFlags |= 8;
    }

    final void disableHint()
    {
        stateFlags &= ~8;
    }

    /**
     * Builds '#', the colour code for value, the label, ': ' and the value.
     */
    final String statLine(String label, int value)
    {
        return (new StringBuffer("#")).append(ZooMIDlet.colorCode(value)).append(label).append(": ").append(value).toString();
    }

    /**
     * The label line followed by one line per stat. The values come from the static Worker.stats,
     * so only the label differs between workers.
     */
    final String describeWorker(Worker worker)
    {
        String label = worker.label;
        String text = (new StringBuffer(String.valueOf(label))).append("\n").toString();
        int length = Worker.stats.length;
        for (int i = 0; i < length; i++)
        {
            int stat = Worker.stats[i];
            text = (new StringBuffer(String.valueOf(text))).append(statLine(GameAssets.getString(statLabelKeys[i]), stat)).toString();
            if (i < length - 1)
            {
                text = (new StringBuffer(String.valueOf(text))).append("\n").toString();
            }
        }
        return text;
    }

    /**
     * Shows a tooltip beside the pointer for what is under the cursor: a worker's stats, a sign's
     * level name 16 pixels lower, droppings or food by stage band, or an item's name. With nothing
     * hovered it names the tile type under the cursor, or clears the tip off the map and in modes
     * 9 and 10.
     */
    final void showHoverTip()
    {
        Game target;
        if ((target = this.hovered) != null)
        {
            if (target.isWorker())
            {
                // Worker tips use kind 0, item and sign tips -1, terrain tips 1.
                GameCanvas.showTooltip(describeWorker((Worker) target), cursorPos[0] + GameGraphics.getWidthOf(16) - 3, cursorPos[1] + GameGraphics.getHeightOf(16) - 11, false, 0);
                return;
            }
            int offsetY = 0;
            String text;
            if (target.isSign())
            {
                text = ZooMIDlet.levelNames[ZooMIDlet.region][target.stage];
                offsetY = 16;
            }
            else if (target.isDroppings())
            {
                String prefix;
                // stage falls into three bands, up to 42, 43 to 84 and above, each with its own
                // text; droppings in the middle band get no prefix.
                if (target.stage <= 42)
                {
                    prefix = (new StringBuffer(String.valueOf(GameAssets.getString(194)))).append(" ").toString();
                }
                else if (target.stage <= 84)
                {
                    prefix = "";
                }
                else
                {
                    prefix = (new StringBuffer(String.valueOf(GameAssets.getString(195)))).append(" ").toString();
                }
                text = (new StringBuffer(String.valueOf(prefix))).append(target.type.getName()).toString();
            }
            else if (target.isFood())
            {
                String name = (new StringBuffer(String.valueOf(target.type.getName()))).append(" (").toString();
                String withAge;
                if (target.stage <= 42)
                {
                    withAge = (new StringBuffer(String.valueOf(name))).append(GameAssets.getString(196)).toString();
                }
                else if (target.stage <= 84)
                {
                    withAge = (new StringBuffer(String.valueOf(name))).append(GameAssets.getString(197)).toString();
                }
                else
                {
                    withAge = (new StringBuffer(String.valueOf(name))).append(GameAssets.getString(198)).toString();
                }
                text = (new StringBuffer(String.valueOf(withAge))).append(")").toString();
            }
            else
            {
                text = target.type.getName();
            }
            GameCanvas.showTooltip(text, cursorPos[0] + GameGraphics.getWidthOf(16) - 3, cursorPos[1] + GameGraphics.getHeightOf(16) - 11 + offsetY, false, -1);
            return;
        }
        if (mode != 10 && mode != 9)
        {
            int block;
            if ((block = blockAt(cursorPos[0], cursorPos[1], 0)) == -1)
            {
                GameCanvas.clearTip();
                return;
            }
            // tmpScreen gets the cursor's map point in the block; shifting right by 8 gives its
            // column and row.
            toBlockMap(cursorPos, tmpScreen, block);
            // The tile type indexes terrainNames, so it must be below 8.
            int tileType = tileTypeAt(block, tmpScreen[0] >> 8, tmpScreen[1] >> 8);
            GameCanvas.showTooltip(GameAssets.getString(terrainNames[tileType]), cursorPos[0] + GameGraphics.getWidthOf(16) - 3, cursorPos[1] + GameGraphics.getHeightOf(16) - 11, false, 1);
            return;
        }
        GameCanvas.clearTip();
    }

    /**
     * Re-picks the hovered object at most every 200 ms among this frame's buckets. A worker beats
     * any other object, and a fence piece is taken only when nothing was found before it. In mode
     * 5 only droppings count; the break ends just that bucket, so droppings in a lower row still
     * replace them.
     */
    final void hoverUpdate()
    {
        long currentTimeMillis;
        if ((currentTimeMillis = System.currentTimeMillis()) - lastDrawMillis < 200L)
        {
            return;
        }
        lastDrawMillis = currentTimeMillis;
        hovered = null;
        int length = spatialBuckets.length;
        for (int i = 0; i < length; i++)
        {
            if (bucketEpochs[i] == bucketEpoch)
            {
                for (Game object = spatialBuckets[i]; object != null; object = object.bucketNext)
                {
                    short[] bounds = object.bounds();
                    if (cursorPos[0] >= bounds[0] && cursorPos[0] <= bounds[2] && cursorPos[1] >= bounds[1] && cursorPos[1] <= bounds[3])
                    {
                        if (mode != 5)
                        {
                            // An object replaces the current pick when nothing is picked yet, when
                            // it is a worker, or when the current pick is not a worker; a fence
                            // piece only when nothing was found yet. Later buckets are lower rows,
                            // so among equals the lowest object wins.
                            if ((hovered == null || object.isWorker() || !hovered.isWorker()) && (!object.isFence() || hovered == null))
                            {
                                hovered = object;
                            }
                        }
                        else if (object.isDroppings())
                        {
                            hovered = object;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Steps the cursor at most once per call and scrolls the view around it. In mode 7 it is
     * pinned beside the held toy and in modes 4, 6 and 10 above the selected object; elsewhere the
     * keys move it 16 pixels across or 8 down. Afterward it is held near the last block, snapped
     * to the tile grid, and the scroll change is repainted.
     */
    final void moveCursor()
    {
        if (ZooMIDlet.screen.currentMenu != this)
        {
            inputDir[0] = 0;
            cursorVel[0] = 0;
            inputDir[1] = 0;
            cursorVel[1] = 0;
            return;
        }
        // Moves on a fresh press, on every call once 200 ms have passed since the last press, and
        // on every call in mode 10.
        if (keyPressedFlag || System.currentTimeMillis() - lastKeyMillis > 200L || mode == 10)
        {
            short oldScrollX = scroll[0];
            short oldScrollY = scroll[1];
            if (mode != 4 && mode != 6 && mode != 10)
            {
                if (mode == 7)
                {
                    Game current = this.selected;
                    inputDir[0] = 0;
                    cursorVel[0] = 0;
                    inputDir[1] = 0;
                    cursorVel[1] = 0;
                    short[] bounds = current.bounds();
                    cursorPos[0] = (short)(bounds[2] + 8);
                    cursorPos[1] = (short)(bounds[1] - 16);
                }
            }
            else
            {
                Game current = this.selected;
                inputDir[0] = 0;
                cursorVel[0] = 0;
                inputDir[1] = 0;
                cursorVel[1] = 0;
                toPixels(cursorPos, current.pos);
                short[] bounds;
                int lift = (bounds = current.bounds())[3] - bounds[1] + GameGraphics.getHeightOf(18);
                // Raised by three quarters of the object's height plus the marker sprite's: 40
                // pixels lifts it 20 + 10 = 30.
                cursorPos[1] -= (lift >> 1) + (lift >> 2);
            }
            toMap(cursorPos, tmpScreen);
            int moveX = 0;
            int moveY = 0;
            int halfWidth = GameGraphics.getWidthOf(16) >> 1;
            int halfHeight = GameGraphics.getHeightOf(16) >> 1;
            for (int axis = 0; axis < 2; axis++)
            {
                int step = axis == 0 ? 16 : 8;
                cursorVel[axis] = 0;
                if (inputDir[axis] > 0)
                {
                    cursorVel[axis] = (byte)step;
                }
                else if (inputDir[axis] < 0)
                {
                    cursorVel[axis] = (byte)-step;
                }
                // Only the sign of inputDir matters.
                cursorPos[axis] += cursorVel[axis];
            }
            boolean recentered = false;
            if (mode == 10)
            {
                if (cursorPos[0] < -GameCanvas.width / 2)
                {
                    cursorPos[0] = 0;
                }
                else if (cursorPos[0] > GameCanvas.width - halfWidth)
                {
                    cursorPos[0] = (short)(GameCanvas.width - halfWidth);
                }
                if (cursorPos[1] < -GameCanvas.height / 2)
                {
                    cursorPos[1] = 0;
                }
                else if (cursorPos[1] > GameCanvas.height - halfHeight)
                {
                    cursorPos[1] = (short)(GameCanvas.height - halfHeight);
                }
                if (cursorPos[0] == 0 || cursorPos[0] == GameCanvas.width - halfWidth || mode == 8)
                {
                    scroll[0] += cursorVel[0];
                }
                if (cursorPos[1] == 0 || cursorPos[1] == GameCanvas.height - halfHeight || mode == 8)
                {
                    scroll[1] += cursorVel[1];
                }
                if (inputDir[0] == 0)
                {
                    // The cursor is brought back to the screen centre and the view moves with it,
                    // so the selected object stays centred.
                    int shift = (GameCanvas.width >> 1) - cursorPos[0];
                    if (mode != 10)
                    {
                        shift = clampDelta(shift);
                    }
                    scroll[0] -= shift;
                    cursorPos[0] += shift;
                    recentered = shift != 0;
                }
                if (inputDir[1] == 0)
                {
                    int shift = (GameCanvas.height >> 1) - cursorPos[1];
                    if (mode != 10)
                    {
                        shift = clampDelta(shift);
                    }
                    scroll[1] -= shift;
                    cursorPos[1] += shift;
                    recentered = recentered || shift != 0;
                }
            }
            else if (mode != 8)
            {
                // Outside modes 8 and 10 the view jumps a third of the screen whenever the cursor
                // comes within the margin of an edge, and the cursor moves back by the same amount
                // so it keeps its map point.
                int margin = (stateFlags & 4) != 0 && (stateFlags & 2) != 0 ? 32 : 10;
                while (cursorPos[0] < margin)
                {
                    scroll[0] -= GameCanvas.width / 3;
                    cursorPos[0] += GameCanvas.width / 3;
                }
                while (cursorPos[1] < margin)
                {
                    scroll[1] -= GameCanvas.height / 3;
                    cursorPos[1] += GameCanvas.height / 3;
                }
                while (cursorPos[0] > GameCanvas.width - halfWidth - margin)
                {
                    scroll[0] += GameCanvas.width / 3;
                    cursorPos[0] -= GameCanvas.width / 3;
                }
                while (cursorPos[1] > GameCanvas.height - halfHeight - margin)
                {
                    scroll[1] += GameCanvas.height / 3;
                    cursorPos[1] -= GameCanvas.height / 3;
                }
            }
            else
            {
                // Mode 8 pans the view a third of a screen per press and keeps the cursor centred.
                if (inputDir[0] < 0)
                {
                    scroll[0] -= GameCanvas.width / 3;
                }
                else if (inputDir[0] > 0)
                {
                    scroll[0] += GameCanvas.width / 3;
                }
                if (inputDir[1] < 0)
                {
                    scroll[1] -= GameCanvas.height / 3;
                }
                else if (inputDir[1] > 0)
                {
                    scroll[1] += GameCanvas.height / 3;
                }
                cursorPos[0] = (short)(GameCanvas.width >> 1);
                cursorPos[1] = (short)(GameCanvas.height >> 1);
                inputDir[0] = 0;
                inputDir[1] = 0;
            }
            if (mode == 10)
            {
                // A recentring step clears the hover; the selection is shown again once the view
                // stops moving.
                if (recentered)
                {
                    hovered = null;
                }
                else
                {
                    hovered = this.selected;
                }
                showHoverTip();
            }
            // dirty stays set only if the scroll did not change.
            dirty = dirty && oldScrollX == scroll[0] && oldScrollY == scroll[1];
            int block;
            // Keep the cursor close to the last tile block it was over
            if ((block = blockAt(cursorPos[0], cursorPos[1], -2)) == -1 && lastBlock != -1)
            {
                int cols = highNibble(tileSizes[lastBlock]) + 1;
                int rows = lowNibble(tileSizes[lastBlock]) + 1;
                toBlockMap(cursorPos, tmpWorld, lastBlock);
                // Clamped to 496 map units, just under two tiles, outside the last block on each
                // side, then turned back into pixels.
                if (tmpWorld[0] < -496)
                {
                    tmpWorld[0] = -496;
                }
                else if (tmpWorld[0] > (cols << 8) + 512 - 16)
                {
                    tmpWorld[0] = (short)((cols << 8) + 512 - 16);
                }
                if (tmpWorld[1] < -496)
                {
                    tmpWorld[1] = -496;
                }
                else if (tmpWorld[1] > (rows << 8) + 512 - 16)
                {
                    tmpWorld[1] = (short)((rows << 8) + 512 - 16);
                }
                blockToPixels(cursorPos, tmpWorld, lastBlock);
            }
            lastBlock = blockAt(cursorPos[0], cursorPos[1], -2);
            // Snap the cursor to the tile grid
            for (int axis = 0; axis < 2; axis++)
            {
                int step = axis == 0 ? 16 : 8;
                int base = -scroll[axis] - 3200;
                short mask = (short)(step - 1 ^ 0xffff);
                cursorPos[axis] += (short)(step >> 1);
                // Snap to the nearest grid point: with step 16, scroll 0 and x 37, base is -3200,
                // 37 + 8 + 3200 = 3245 masks to 3232, giving 32. The base ties the grid to the map
                // and keeps the masked value positive for cursors near the screen.
                cursorPos[axis] = (short)(base + (cursorPos[axis] - base & mask));
            }
            applyScroll();
        }
        // Motion continues only on axes whose key is still held.
        if (!vertHeld)
        {
            cursorVel[1] = 0;
            inputDir[1] = 0;
        }
        if (!horizHeld)
        {
            cursorVel[0] = 0;
            inputDir[0] = 0;
        }
        keyPressedFlag = false;
    }

    /**
     * Maps game actions 1, 2, 5, 6 and 8 to the codes of keys 2, 4, 6, 8 and 5, so arrows and
     * digits share one path; other keys keep their code.
     */
    final int mapKey(int keyCode)
    {
        switch (GameCanvas.getGameAction(keyCode))
        {
        case 1:
            return 50;
        case 2:
            return 52;
        case 5:
            return 54;
        case 6:
            return 56;
        case 8:
            return 53;
        default:
            return keyCode;
        }
    }

    /**
     * Handles a movement or select key and returns whether it was used. In mode 10 a direction
     * moves the selection to the list neighbour lying straight that way on screen, and key 5 runs
     * the right command. Elsewhere 2, 4, 6 and 8 set inputDir, 5 runs the right command and 0
     * opens the menu.
     */
    final boolean handleDirection(int keyCode)
    {
        int key;
        if ((key = mapKey(keyCode)) == 50 || key == 56)
        {
            vertHeld = true;
        }
        if (key == 52 || key == 54)
        {
            horizHeld = true;
        }
        if (mode == 10)
        {
            Game current = this.selected;
            for (int side = 0; side < 2; side++)
            {
                Game neighbour;
                if (side == 0)
                {
                    // Neighbours form a ring: prev, or the newest object when there is none, and
                    // next, or the oldest.
                    if ((neighbour = this.selected.prev) == null)
                    {
                        neighbour = firstObject;
                    }
                }
                else if ((neighbour = this.selected.next) == null)
                {
                    for (neighbour = current; neighbour.prev != null; neighbour = neighbour.prev) { }
                }
                if (neighbour != null)
                {
                    toPixels(tmpScreen, current.pos);
                    toPixels(tmpWorld, neighbour.pos);
                    int dx = tmpWorld[0] - tmpScreen[0];
                    int dy = tmpWorld[1] - tmpScreen[1];
                    if (key == 50 && dy < 0 && dx == 0)
                    {
                        this.selected = neighbour;
                        return true;
                    }
                    if (key == 56 && dy > 0 && dx == 0)
                    {
                        this.selected = neighbour;
                        return true;
                    }
                    if (key == 52 && dx < 0 && dy == 0)
                    {
                        this.selected = neighbour;
                        return true;
                    }
                    if (key == 54 && dx > 0 && dy == 0)
                    {
                        this.selected = neighbour;
                        return true;
                    }
                }
            }
            // Key 5 runs the right command when no move was made.
            if (key == 53)
            {
                handleAction(rightCmd);
            }
            return true;
        }
        switch (key)
        {
        case 48:
            if (mode == 0)
            {
                handleAction(18);
                break;
            }
            // Outside mode 0 the current action is cancelled once before the menu opens.
            handleAction(4);
            handleAction(18);
            break;
        case 50:
            inputDir[1] = -4;
            break;
        case 52:
            inputDir[0] = -8;
            break;
        case 53:
            handleAction(rightCmd);
            break;
        case 54:
            inputDir[0] = 8;
            break;
        case 56:
            inputDir[1] = 4;
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Switches the menu descriptor and goes back to its first entry.
     */
    final void setMenu(Object[] menuItems)
    {
        this.menuItems = menuItems;
        menuIndex = 0;
    }

    /**
     * Closes the menu screen and clears flag 4.
     */
    final void leaveMenu()
    {
        closeMenu();
        stateFlags &= ~4;
    }

    final void dismissMessage()
    {
        clearMessage();
    }

    /**
     * Replaces this scene on the canvas with a MainMenu of kind 2 for defaultMenu, 3 for
     * alternateMenu and 0 otherwise, with painting suppressed during the swap. It does nothing
     * while a menu is open. If create throws, dialog stays null and null is added as the screen.
     */
    final void openMenu()
    {
        if (dialog != null)
        {
            return;
        }
        GameCanvas.suppressPaint = true;
        GameCanvas.refresh();
        GameCanvas.removeScreen(this);
        int menuKind = 0;
        if (menuItems == defaultMenu)
        {
            menuKind = 2;
        }
        else if (menuItems == alternateMenu)
        {
            menuKind = 3;
        }
        try
        {
            dialog = MainMenu.create(menuKind);
        }
        catch (Exception e) { }
        GameCanvas.menuActive = true;
        GameCanvas.addScreen(dialog);
        GameCanvas.suppressPaint = false;
        GameCanvas.refresh();
        stateFlags |= 2;
        disableHint();
    }

    /**
     * Swaps the menu back for this scene and asks for a full repaint; the hint comes back except
     * in mode 4.
     */
    final void closeMenu()
    {
        if (dialog == null)
        {
            return;
        }
        GameCanvas.suppressPaint = true;
        GameCanvas.refresh();
        GameCanvas.removeScreen(dialog);
        dialog = null;
        GameCanvas.menuActive = false;
        GameCanvas.addScreen(this);
        redrawAll();
        GameCanvas.suppressPaint = false;
        GameCanvas.refresh();
        stateFlags &= ~2;
        if (mode != 4)
        {
            enableHint();
        }
    }

    /**
     * openMenu, whose flag and hint changes are repeated here.
     */
    final void showMenu()
    {
        openMenu();
        stateFlags |= 2;
        disableHint();
    }

    /**
     * closeMenu, with the hint turned on in every mode, mode 4 included.
     */
    final void hideMenu()
    {
        closeMenu();
        stateFlags &= ~2;
        enableHint();
    }

    /**
     * Key '#' (35) in modes 0, 4 and 5 shows the hover tooltip. Outside modes 9 and 10, keys 1, 3,
     * 7 and 9 cancel back to mode 0, then run entry 0, 4, 1 or 7 of the current menu. Returns true
     * when the key was used.
     */
    final boolean handleShortcut(int key)
    {
        if (mode != 5 && mode != 0 && mode != 4 || key != 35)
        {
            if (mode != 10 && mode != 9)
            {
                switch (key)
                {
                case 49:
                    while (mode != 0)
                    {
                        handleAction(4);
                    }
                    menuIndex = 0;
                    runMenuAction();
                    return true;
                case 51:
                    while (mode != 0)
                    {
                        handleAction(4);
                    }
                    menuIndex = 4;
                    runMenuAction();
                    return true;
                case 55:
                    while (mode != 0)
                    {
                        handleAction(4);
                    }
                    menuIndex = 1;
                    runMenuAction();
                    return true;
                case 57:
                    while (mode != 0)
                    {
                        handleAction(4);
                    }
                    menuIndex = 7;
                    runMenuAction();
                    return true;
                default:
                    break;
                }
            }
            return false;
        }
        showHoverTip();
        return true;
    }

    /**
     * Starts acting on the hovered object unless it is droppings, a fence piece or a sign. A
     * worker opens the worker menu in mode 4; any other object is picked up for moving in mode 3,
     * removed from the list with its position saved for cancelling.
     */
    final void beginEdit()
    {
        if (hovered != null && !hovered.isDroppings() && !hovered.isFence() && !hovered.isSign())
        {
            selected = hovered;
            if (hovered.isWorker())
            {
                setMenu(alternateMenu);
                mode = 4;
                showMenu();
                setLeftCommand(4);
                setRightCommand(7);
                return;
            }
            leaveMenu();
            setMessage(hovered.menuId, GameAssets.getString(33));
            GameCanvas.showBusy();
            GameCanvas.hideBusy();
            setLeftCommand(4);
            setRightCommand(15);
            hovered.detach();
            removeObject(hovered);
            savedX = hovered.pos[0];
            savedY = hovered.pos[1];
            enableHint();
            mode = 3;
            return;
        }
    }

    /**
     * A shortcut key is not passed on as a direction. The press time and flag let moveCursor step
     * at once.
     */
    final void keyPressed(int key)
    {
        if (!handleShortcut(key))
        {
            handleDirection(key);
        }
        lastKeyMillis = System.currentTimeMillis();
        keyPressedFlag = true;
    }

    /**
     * Clears the held flag of the released axis and stops motion on both axes.
     */
    final void keyReleased(int key)
    {
        switch (mapKey(key))
        {
        case 50:
        case 56:
            vertHeld = false;
            break;
        case 52:
        case 54:
            horizHeld = false;
            break;
        default:
            break;
        }
        inputDir[0] = 0;
        cursorVel[0] = 0;
        inputDir[1] = 0;
        cursorVel[1] = 0;
    }

    /**
     * Asks for a full-screen repaint and makes the next applyScroll repaint everything as well.
     */
    final void redrawAll()
    {
        lastScroll[0] = 32767;
        lastScroll[1] = 32767;
        dirty = false;
        addDirtyRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Sets the message text; slot is not used.
     */
    final void setMessage(int slot, String message)
    {
        this.message = message;
    }

    final void clearMessage()
    {
        message = null;
        messageColor = -1;
    }

    /**
     * Lists the tile types allowed by the level's tileMasks bits, among the bands of image 13 (its
     * height / 16), with name and price. A cancelled list restores the view; a choice sets
     * chosenType and enters mode 1 for paving.
     */
    final void showTileMenu()
    {
        GameCanvas.showBusy();
        int count = GameGraphics.getHeightOf(13) / 16;
        int mask = tileMasks[ZooMIDlet.region][ZooMIDlet.level];
        int available = 0;
        int[] types = new int[count];
        for (int i = 0; i < count; i++)
        {
            if ((mask & 1 << i) != 0)
            {
                // types holds the allowed type numbers in order, so a choice index maps back to
                // its type.
                types[available] = i;
                available++;
            }
        }
        Object[][] items = new Object[available][];
        for (int i = 0; i < available; i++)
        {
            items[i] = new Object[2];
            items[i][0] = GameGraphics.tileIcon(types[i], 44, 36, 266);
            items[i][1] = (new StringBuffer(String.valueOf(GameAssets.getString(terrainNames[types[i]])))).append("\n#00FF00$").append(priceTable[types[i]]).toString();
        }
        GameCanvas.hideBusy();
        leaveMenu();
        int choice;
        if ((choice = GameCanvas.selectFromList(6, GameAssets.getString(46), items, (byte)2)) == -1)
        {
            redrawAll();
            dismissMessage();
            return;
        }
        redrawAll();
        setMessage(6, GameAssets.getString(47));
        chosenType = (byte)types[choice];
        mode = 1;
        setLeftCommand(4);
        setRightCommand(15);
        enableHint();
    }

    /**
     * Lists the workers by label and starts editing the chosen one through beginEdit, which opens
     * its worker menu. With no workers message 163 shows instead.
     */
    final void showWorkerList()
    {
        int count = 0;
        for (Worker worker = firstWorker; worker != null; worker = worker.nextWorker)
        {
            count++;
        }
        if (count == 0)
        {
            GameCanvas.showMessage(null, GameAssets.getString(163), -1, 23, -1);
            redrawAll();
            return;
        }
        GameCanvas.showBusy();
        Object[][] items = new Object[count][];
        int index = 0;
        Worker worker = firstWorker;
        while (worker != null)
        {
            items[index] = new Object[2];
            items[index][0] = GameGraphics.itemIcon(worker.type, 62, 75, -1);
            items[index][1] = worker.label;
            worker = worker.nextWorker;
            index++;
        }
        GameCanvas.hideBusy();
        leaveMenu();
        int choice;
        if ((choice = GameCanvas.selectFromList(25, GameAssets.getString(55), items, (byte)-1)) == -1)
        {
            redrawAll();
            dismissMessage();
            return;
        }
        redrawAll();
        dismissMessage();
        // The choice is an index in chain order, the order the list was built in.
        int position = 0;
        Worker candidate = firstWorker;
        while (candidate != null)
        {
            if (position == choice)
            {
                hovered = candidate;
                break;
            }
            candidate = candidate.nextWorker;
            position++;
        }
        beginEdit();
    }

    /**
     * Lists the types unlocked by the level's progressFlags bits with icon, name and cost, then
     * loads the chosen type into target and holds it at the cursor in mode 2. Only one object of
     * each category-5 type may exist. A worker gets the side with fewer of its type and the first
     * free numbered name.
     */
    final void showItemMenu(int menuId, String title, ItemType[] types, Game target, byte listStyle)
    {
        GameCanvas.showBusy();
        long unlocked = progressFlags[ZooMIDlet.region][ZooMIDlet.level];
        int length = types.length;
        int count = 0;
        int[] indexes = new int[length];
        for (int i = 0; i < length; i++)
        {
            // Null entries and types whose bit is clear are left out; indexes maps list positions
            // back to types.
            if (types[i] != null && (unlocked & 1 << types[i].index) != 0L)
            {
                indexes[count] = i;
                count++;
            }
        }
        Object[][] items = new Object[count][];
        for (int i = 0; i < count; i++)
        {
            int index = indexes[i];
            String text = types[index].getName();
            int cost = types[index].getCost(15) >> 16;
            // Category 3 is priced as the replacement of all fence pieces rather than one item.
            if (types[index].category == 3)
            {
                cost = replaceFences(types[index], false);
            }
            if (cost != 0)
            {
                String prefix;
                // Green only when the cost is strictly below the money held, red otherwise.
                if (cost < money)
                {
                    prefix = (new StringBuffer(String.valueOf(text))).append("\n#00FF00$ ").toString();
                }
                else
                {
                    prefix = (new StringBuffer(String.valueOf(text))).append("\n#FF0000$ ").toString();
                }
                text = (new StringBuffer(String.valueOf(prefix))).append(cost).toString();
            }
            items[i] = new Object[2];
            items[i][0] = GameGraphics.itemIcon(types[index], 62, 75, -1);
            items[i][1] = text;
        }
        GameCanvas.hideBusy();
        leaveMenu();
        int choice;
        if ((choice = GameCanvas.selectFromList(menuId, title, items, listStyle)) == -1)
        {
            redrawAll();
            dismissMessage();
            return;
        }
        redrawAll();
        // Category-5 types allow one object each; a second is refused with message 187.
        if (types[0].category == 5 && objectCounts[types[indexes[choice]].index] >= 1)
        {
            GameCanvas.showMessage(GameAssets.getString(161), GameAssets.getString(187), -1, 23, 34);
            redrawAll();
            dismissMessage();
            return;
        }
        if (types[0].category == 1)
        {
            setMessage(menuId, GameAssets.getString(54));
        }
        else if (types[0].category == 5)
        {
            setMessage(menuId, GameAssets.getString(51));
        }
        else if (menuId != 24)
        {
            setMessage(menuId, GameAssets.getString(49));
        }
        chosenItem = (short)indexes[choice];
        Game.owner = this;
        target.menuId = menuId;
        target.type = types[indexes[choice]];
        target.load();
        if (!target.isFence() && !target.isToy())
        {
            GameCanvas.showBusy();
        }
        if (target.isWorker())
        {
            byte leftCount = 0;
            byte rightCount = 0;
            for (Worker worker = firstWorker; worker != null; worker = worker.nextWorker)
            {
                if (worker.type == target.type)
                {
                    if (worker.side == 0)
                    {
                        leftCount++;
                    }
                    else
                    {
                        rightCount++;
                    }
                }
            }
            // The new worker goes to side 1 when more of its type stand on side 0, else side 0, so
            // the sides stay balanced.
            if (leftCount > rightCount)
            {
                ((Worker) target).side = 1;
            }
            else
            {
                ((Worker) target).side = 0;
            }
            // Give the new worker the first free numbered name
            int number = 1;
            // Tries 'name 1', 'name 2' and so on, rescanning all workers each time; with 'name 1'
            // and 'name 2' taken it picks 'name 3'.
            naming: while (true)
            {
                String name = (new StringBuffer(String.valueOf(target.type.getName()))).append(" ").append(number).toString();
                Worker worker = firstWorker;
                while (true)
                {
                    if (worker == null)
                    {
                        target.label = name;
                        break naming;
                    }
                    if (worker.label.equals(name))
                    {
                        number++;
                        break;
                    }
                    worker = worker.nextWorker;
                }
            }
        }
        else
        {
            target.label = target.type.getName();
        }
        this.hovered = target;
        mode = 2;
        if (!target.isFence() && !target.isToy())
        {
            GameCanvas.hideBusy();
        }
        setLeftCommand(4);
        setRightCommand(15);
    }

    /**
     * Opens a panel for the hovered worker with its sprite and one bar per stat, then loops until
     * pollDialog returns something other than -1 and removes the panel. The hovered object must be
     * a Worker.
     */
    final void showStatsPanel()
    {
        GameCanvas.showBusy();
        int sprite = ((Worker) hovered).side != 0 ? 33 : 32;
        Panel panel;
        (panel = new Panel(hovered.label, sprite)).bgColor = 3750969;
        panel.setMargins(4, 2, 4, 4, false);
        Cursor list = new Cursor();
        Cursor.width = panel.size[0] - 16;
        list.height = 24;
        list.framed = true;
        int barWidth = Cursor.width - 4;
        int barHeight = list.height - 4;
        int length;
        Object[][] rows;
        (rows = new Object[(length = Worker.stats.length) + 1][])[0] = new Object[2];
        // Row 0 holds the sprite; rows 1 onward hold each stat's bar image and label, as
        // updateWorkers expects.
        rows[0][0] = GameGraphics.images[sprite];
        for (int i = 0; i < length; i++)
        {
            int stat = Worker.stats[i];
            rows[i + 1] = new Object[2];
            rows[i + 1][1] = (new StringBuffer(String.valueOf(GameAssets.getString(statLabelKeys[i])))).append(": ").append(stat).toString();
            Image image = GameGraphics.createImage(barWidth, barHeight, 0x100 | length);
            drawStatBar(GameGraphics.wrapImage(image), i, stat, barWidth, barHeight);
            rows[i + 1][0] = image;
        }
        list.items = rows;
        list.spacing = 4;
        list.setMargins(2, 2, 2, 2, false);
        panel.addChild(list);
        panel.leftCmd = 4;
        GameCanvas.hideBusy();
        leaveMenu();
        panel.kind = 0;
        panel.cursor = list;
        GameCanvas.addScreen(panel);
        GameCanvas.refresh();
        while (GameCanvas.pollDialog(true) == -1) { }
        GameCanvas.refresh();
        GameCanvas.removeScreen(panel);
        dismissMessage();
    }

    /**
     * Draws a framed bar filled in proportion to value out of 100, with label and value in white
     * over a black shadow. The fill is (width - 4) * value / 100, at least 2 pixels: width 100 and
     * value 50 fill 48.
     */
    final void drawStatBar(GameGraphics g, int statIndex, int value, int width, int height)
    {
        g.setColor(3750969);
        g.fillRect(0, 0, width, height);
        g.setColor(8421504);
        g.drawRect(0, 0, width - 1, height - 1);
        g.setColor(ZooMIDlet.colorFor(value));
        int fill;
        if ((fill = (width - 4) * value / 100) <= 0)
        {
            fill = 2;
        }
        g.fillRect(2, 2, fill, height - 4);
        g.setFont(2);
        int textY = height - GameGraphics.fontHeight(2) >> 1;
        String text = (new StringBuffer(String.valueOf(GameAssets.getString(statLabelKeys[statIndex])))).append(": ").append(value).toString();
        g.setColor(0);
        g.drawString(text, 4, textY + 1, 20);
        g.setColor(16777215);
        g.drawString(text, 3, textY, 20);
    }

    /**
     * Mode 5: the cursor picks droppings, and the message shows the count of type index 0.
     */
    final void startCleaningMode()
    {
        leaveMenu();
        enableHint();
        mode = 5;
        setMessage(20, (new StringBuffer(String.valueOf(GameAssets.getString(56)))).append(" (").append(objectCounts[0]).append(")").toString());
        setLeftCommand(4);
        setRightCommand(16);
    }

    /**
     * Offers three facings of the hovered toy type; a choice enters mode 7 with the slot set to
     * -1, -2 or -3 for choices 0, 1 and 2. Cancelling returns to the selected worker in mode 4.
     */
    final void showFacingMenu(String title, int menuId)
    {
        Game target = this.hovered;
        GameCanvas.showBusy();
        Object[][] items = new Object[3][];
        items[0] = new Object[2];
        items[0][0] = GameGraphics.itemIcon(target.type, 24, 24, -1);
        items[0][1] = GameAssets.getString(158);
        items[1] = new Object[2];
        items[1][0] = GameGraphics.itemIcon(target.type, 24, 24, -2);
        items[1][1] = GameAssets.getString(160);
        items[2] = new Object[2];
        items[2][0] = GameGraphics.itemIcon(target.type, 24, 24, -3);
        items[2][1] = GameAssets.getString(159);
        GameCanvas.hideBusy();
        leaveMenu();
        int choice;
        if ((choice = GameCanvas.selectFromList(menuId, title, items, (byte)4)) == -1)
        {
            this.hovered = selected;
            backToWorker();
            return;
        }
        mode = 7;
        setMessage(24, GameAssets.getString(36));
        redrawAll();
        chosenItem = (short)choice;
        Game.owner = this;
        target.menuId = menuId;
        target.slot = (byte)(-chosenItem - 1);
        enableHint();
        setLeftCommand(4);
        setRightCommand(12);
    }

    /**
     * Counts objects of the category across the whole list.
     */
    final int countCategory(int category)
    {
        int count = 0;
        for (Game game = firstObject; game != null; game = game.prev)
        {
            if (game.type.category == category)
            {
                count++;
            }
        }
        return count;
    }

    // Returns the cost of replacing fence pieces by the given type; with apply set the replacement is done.
    final int replaceFences(ItemType type, boolean apply)
    {
        int total = 0;
        int cost = type.getCost(15) >> 16;
        Game game = firstObject;
        while (true)
        {
            if (game == null)
            {
                if (apply)
                {
                    // After a replacement, fence wear waits two minutes.
                    nextEventMillis = System.currentTimeMillis() + 120000L;
                }
                return total;
            }
            // A fence piece counts when it has another type or has been touched, and each one
            // costs the full price of the new type.
            if (game.isFence() && (game.type != type || game.touchCount > 0))
            {
                total += cost;
                if (apply)
                {
                    game.touchCount = 0;
                    if (game.type != type)
                    {
                        objectCounts[game.type.index]--;
                        // The old type is reset and the new one prepared; an exception from
                        // prepare is ignored.
                        game.type.reset();
                        game.type = type;
                        try
                        {
                            game.type.prepare();
                        }
                        catch (Exception e) { }
                        objectCounts[game.type.index]++;
                    }
                }
            }
            game = game.prev;
        }
    }

    /**
     * Runs the action byte found at menuIndex in menuItems[2]: defaultActions for defaultMenu,
     * alternateActions for alternateMenu. Everything is repainted afterwards, except for actions
     * 3, 6 and 7.
     */
    final void runMenuAction()
    {
        boolean redraw = true;
        // The menu is closed before any action runs.
        leaveMenu();
        switch (((byte[]) menuItems[2])[menuIndex])
        {
        // Picks the hovered object up for moving, as beginEdit does for non-workers.
        case 0:
            leaveMenu();
            setMessage(this.hovered.menuId, GameAssets.getString(33));
            GameCanvas.showBusy();
            GameCanvas.hideBusy();
            setLeftCommand(4);
            setRightCommand(15);
            enableHint();
            mode = 3;
            this.hovered.detach();
            removeObject(this.hovered);
            savedX = this.hovered.pos[0];
            savedY = this.hovered.pos[1];
            break;
        case 1:
            showStatsPanel();
            break;
        case 2:
            // Toy list; once one is chosen, mode 2 is set and the facing list follows.
            showItemMenu(24, GameAssets.getString(36), GameAssets.loadedItems[4], new Game(), (byte)3);
            if (mode == 2)
            {
                showFacingMenu(GameAssets.getString(45), 24);
            }
            break;
        case 3:
        {
            // At most one treat per 3 to 7 s, which also clears the play cooldown: mood 2 rises by
            // 30, capped at 100, where the need is reset, so 80 gives 100.
            Worker worker = (Worker) this.hovered;
            long currentTimeMillis = System.currentTimeMillis();
            if (worker.nextTreatMillis < currentTimeMillis)
            {
                worker.nextPlayMillis = 0L;
                worker.nextTreatMillis = currentTimeMillis + 1000 * (3 + ZooMIDlet.random(5));
                int mood = Worker.moods[2];
                worker.playReaction(mood < 100 ? 0 : 1);
                mood += 30;
                if (mood >= 100)
                {
                    mood = 100;
                    worker.resetNeed(2, 0);
                }
                Worker.moods[2] = (byte)mood;
            }
            redraw = false;
            break;
        }
        case 4:
            startCleaningMode();
            break;
        case 5:
            placeOnce = true;
            showItemMenu(21, GameAssets.getString(50), GameAssets.loadedItems[5], new Game(), (byte)5);
            break;
        case 6:
        {
            // Play: the same as the treat, on mood 1 with the cooldowns swapped.
            Worker worker = (Worker) this.hovered;
            long currentTimeMillis = System.currentTimeMillis();
            if (worker.nextPlayMillis < currentTimeMillis)
            {
                worker.nextTreatMillis = 0L;
                worker.nextPlayMillis = currentTimeMillis + 1000 * (3 + ZooMIDlet.random(5));
                int mood = Worker.moods[1];
                worker.playReaction(mood < 100 ? 0 : 1);
                mood += 30;
                if (mood >= 100)
                {
                    mood = 100;
                    worker.resetNeed(1, 0);
                }
                Worker.moods[1] = (byte)mood;
            }
            redraw = false;
            break;
        }
        // Enters mode 8, the photo view.
        case 7:
            mode = 8;
            leaveMenu();
            setMessage(5, GameAssets.getString(59));
            disableHint();
            setLeftCommand(4);
            setRightCommand(10);
            redraw = false;
            break;
        case 8:
            placeOnce = false;
            showTileMenu();
            break;
        case 9:
            // Worker shop: refused at two category-1 objects, or while workers exist with
            // avgProgress under 40.
            if (countCategory(1) >= 2)
            {
                GameCanvas.showMessage(GameAssets.getString(161), GameAssets.getString(173), -1, 23, 34);
                break;
            }
            if (avgProgress < 40 && firstWorker != null)
            {
                GameCanvas.showMessage(GameAssets.getString(161), GameAssets.getString(182), -1, 23, 34);
                break;
            }
            placeOnce = true;
            showItemMenu(8, GameAssets.getString(53), GameAssets.loadedItems[1], new Worker(), (byte)1);
            break;
        case 10:
            // At five category-2 objects no more can be bought.
            if (countCategory(2) >= 5)
            {
                GameCanvas.showMessage(GameAssets.getString(161), GameAssets.getString(188), -1, 23, 34);
                break;
            }
            placeOnce = false;
            showItemMenu(10, GameAssets.getString(48), GameAssets.loadedItems[2], new Game(), (byte)6);
            break;
        // Fence shop: the chosen type is not held at the cursor but replaces every fence piece at
        // once.
        case 12:
            placeOnce = false;
            showItemMenu(9, GameAssets.getString(52), GameAssets.loadedItems[3], new Game(), (byte)7);
            if (mode == 2)
            {
                // Once a type is chosen all fence pieces switch to it and the total is charged.
                money -= replaceFences(this.hovered.type, true);
                this.hovered.type.reset();
                finishAction();
                this.hovered = null;
            }
            break;
        case 13:
            showWorkerList();
            break;
        case 14:
        {
            // detailKeys starts at type index 1.
            int index = this.hovered.type.index - 1;
            GameCanvas.showInfo(this.hovered.type.getName(), GameAssets.getString(detailKeys[index]), -1, 23, -1);
            break;
        }
        case 15:
            // Cycles to the next worker, back to the first after the last.
            this.hovered = ((Worker) this.hovered).nextWorker;
            if (this.hovered == null)
            {
                this.hovered = firstWorker;
            }
            selected = this.hovered;
            break;
        default:
            break;
        }
        if (redraw)
        {
            redrawAll();
        }
    }

    /**
     * Ends the current action: clears the message, closes any menu and returns to mode 0 with left
     * command 17 and right 14. Unlike returnToMain it keeps menuItems.
     */
    final void finishAction()
    {
        dismissMessage();
        hideMenu();
        setLeftCommand(17);
        setRightCommand(14);
        mode = 0;
        enableHint();
    }

    /**
     * Returns to mode 0 and the default menu, leaving the message as it is.
     */
    final void returnToMain()
    {
        setMenu(defaultMenu);
        hideMenu();
        setLeftCommand(17);
        setRightCommand(14);
        mode = 0;
        enableHint();
    }

    /**
     * Returns to the worker menu, mode 4, with the hint off and right command 7.
     */
    final void backToWorker()
    {
        dismissMessage();
        setLeftCommand(4);
        setRightCommand(7);
        mode = 4;
        disableHint();
    }

    /**
     * Finds the lowest record id in 'photostore' whose size is at most 1 and returns it minus 1,
     * or -1 when there is none. The caller saves at the result plus 1, the record itself: free ids
     * 3 and 5 return 2 and the photo goes to record 3.
     */
    final int findFreePhotoSlot()
    {
        int[] sizes = SaveStream.recordSizes("photostore");
        int[] ids = SaveStream.recordIds("photostore");
        int lowest = Integer.MAX_VALUE;
        for (int i = 0; i < sizes.length; i++)
        {
            if (sizes[i] <= 1 && ids[i] < lowest)
            {
                lowest = ids[i];
            }
        }
        if (lowest == Integer.MAX_VALUE)
        {
            return -1;
        }
        return lowest - 1;
    }

    final void showNoSpace()
    {
        GameCanvas.showMessage(null, GameAssets.getString(193), -1, 23, 34);
    }

    /**
     * Saves the current level and loads level, in the same region, into this scene; returns false
     * when ZooMIDlet.canEnter refuses. A load failure becomes IllegalStateException, with the busy
     * indicator left shown.
     */
    final boolean enterLevel(int level)
    {
        if (!ZooMIDlet.canEnter(ZooMIDlet.region, level))
        {
            redrawAll();
            return false;
        }
        ZooMIDlet.saveCity(this);
        redrawAll();
        GameCanvas.refresh();
        GameCanvas.showBusy();
        ZooMIDlet.level = level;
        try
        {
            ZooMIDlet.loadCity(this);
        }
        catch (Exception e)
        {
            throw new IllegalStateException();
        }
        GameCanvas.hideBusy();
        return true;
    }

    /**
     * Runs a command code in the light of the current mode; codes not handled do nothing. Cancel
     * (4) steps back from each mode, 15 confirms the placement or paving at the cursor, 10 saves a
     * photo and 16 removes hovered droppings.
     */
    final void handleAction(int action)
    {
        boolean limitReached = false;
        if (action == 25)
        {
            quitRequested = true;
            redrawAll();
            return;
        }
        if (action == 18)
        {
            showMenu();
            return;
        }
        if (action == 13)
        {
            hideMenu();
            setLeftCommand(17);
            setRightCommand(14);
            return;
        }
        // A set ownedMasks bit for the sign's stage refuses entry with message 199.
        if (action == 20)
        {
            if ((ZooMIDlet.ownedMasks[ZooMIDlet.region] & 1 << hovered.stage) != 0)
            {
                GameCanvas.showMessage(null, GameAssets.getString(199), -1, 23, -1);
                redrawAll();
                return;
            }
            enterLevel(hovered.stage);
            return;
        }
        if (action == 7)
        {
            // In mode 10, after the same checks, the level is set and event 4 posted rather than
            // loading here.
            if (mode == 10)
            {
                if ((ZooMIDlet.ownedMasks[ZooMIDlet.region] & 1 << this.selected.stage) != 0)
                {
                    GameCanvas.showMessage(null, GameAssets.getString(199), -1, 23, -1);
                    redrawAll();
                    return;
                }
                if (!ZooMIDlet.canEnter(ZooMIDlet.region, this.selected.stage))
                {
                    redrawAll();
                    return;
                }
                redrawAll();
                GameCanvas.refresh();
                ZooMIDlet.level = this.selected.stage;
                GameScreen.postEvent(4, action);
                return;
            }
            showMenu();
            return;
        }
        if (action == 14)
        {
            beginEdit();
            return;
        }
        if (action == 4)
        {
            switch (mode)
            {
            case 1:
                finishAction();
                return;
            case 2:
                hovered = null;
                if (menuItems == defaultMenu)
                {
                    finishAction();
                    return;
                }
                hovered = this.selected;
                backToWorker();
                return;
            case 3:
                // Cancel a pick-up: the object goes back where it was.
                hovered.pos[0] = savedX;
                hovered.pos[1] = savedY;
                addObject(hovered);
                if (hovered.isWorker())
                {
                    backToWorker();
                    return;
                }
                finishAction();
                return;
            case 4:
                returnToMain();
                return;
            case 5:
                hovered = this.selected;
                finishAction();
                return;
            case 6:
                backToWorker();
                break;
            case 7:
                hovered = this.selected;
                backToWorker();
                return;
            case 8:
                finishAction();
                return;
            case 10:
                if (mode == 10)
                {
                    GameScreen.postEvent(4, action);
                    return;
                }
                return;
            default:
                break;
            }
            return;
        }
        if (action == 16)
        {
            if (hovered != null && hovered.isDroppings())
            {
                removeObject(hovered);
                hovered = null;
                return;
            }
        }
        else
        {
            if (action == 17)
            {
                GameCanvas.suppressPaint = true;
                GameCanvas.refresh();
                ZooMIDlet.saveCity(this);
                GameCanvas.removeScreen(this);
                MainMenu menu = null;
                try
                {
                    menu = MainMenu.create(1);
                }
                catch (Exception e) { }
                GameCanvas.menuActive = true;
                GameCanvas.addScreen(menu);
                GameCanvas.suppressPaint = false;
                GameCanvas.refresh();
                return;
            }
            if (action == 9)
            {
                if (hovered != null)
                {
                    // Remove confirmation: a result of 6 keeps the object and puts the message
                    // text back; any other result starts the float animation and returns to the
                    // main mode.
                    String savedMessage = this.message;
                    int savedColor = this.messageColor;
                    clearMessage();
                    if (GameCanvas.showMessage(GameAssets.getString(161), (new StringBuffer(String.valueOf(GameAssets.getString(183)))).append(hovered.label != null ? hovered.label : hovered.type.getName()).append("?").toString(), 6, 5, 34) == 6)
                    {
                        redrawAll();
                        setMessage(savedColor, savedMessage);
                        return;
                    }
                    redrawAll();
                    floatingObject = hovered;
                    hovered = null;
                    floatPos[0] = floatingObject.pos[0];
                    floatPos[1] = floatingObject.pos[1];
                    dismissMessage();
                    returnToMain();
                    return;
                }
            }
            else
            {
                if (action == 10)
                {
                    // Photo: one full repaint records the scene into a fresh SaveStream, after the
                    // sprite layout.
                    saveStream = new SaveStream();
                    saveStream.start();
                    saveLayout();
                    redrawAll();
                    GameCanvas.refresh();
                    SaveStream stream = saveStream;
                    saveStream = null;
                    // fillColor 0 makes drawFrame fill the screen black during the save steps.
                    fillColor = 0;
                    int record;
                    boolean stored;
                    // ObjectStore.save returns a record of 0 or more for 'objstore'; -1 falls back
                    // to a free 'photostore' record.
                    String storeName = (stored = (record = ObjectStore.save(stream)) >= 0) ? "objstore" : "photostore";
                    if (record == -1)
                    {
                        record = findFreePhotoSlot();
                    }
                    if (record != -1)
                    {
                        photoStep = 0;
                        // Five steps, each with a repaint: step 3 writes the stream and, for a
                        // photostore save, shows the slot number for 4 s; the others pause 300 ms.
                        while (photoStep < 5)
                        {
                            redrawAll();
                            GameCanvas.refresh();
                            if (photoStep == 3)
                            {
                                int slot = record + 1;
                                stream.saveTo(storeName, slot);
                                stream.close();
                                if (!stored)
                                {
                                    String text = (new StringBuffer(String.valueOf(GameAssets.getString(191)))).append(GameAssets.getString(127)).append(slot).append(GameAssets.getString(192)).toString();
                                    GameCanvas.showToast(text, GameCanvas.width >> 1, GameCanvas.height * 3 / 4, false, -1, 0, 4000);
                                }
                            }
                            else
                            {
                                try
                                {
                                    Thread.sleep(300L);
                                }
                                catch (Exception e) { }
                            }
                            photoStep++;
                        }
                        fillColor = -1;
                        redrawAll();
                        GameCanvas.refresh();
                        synchronized (GameScreen.eventQueue)
                        {
                            // Events queued during the save are dropped.
                            GameScreen.eventQueue.removeAllElements();
                        }
                    }
                    else
                    {
                        fillColor = -1;
                        redrawAll();
                        GameCanvas.refresh();
                        showNoSpace();
                    }
                    redrawAll();
                    GameCanvas.refresh();
                    fillColor = -1;
                    return;
                }
                if (action == 12)
                {
                    long currentTimeMillis = System.currentTimeMillis();
                    // A bounce needs the last one finished and a second since it; the worker's
                    // favourite slot adds 10 to mood 4, capped at 100.
                    if (bounceState == 3 && nextTimerMillis < currentTimeMillis)
                    {
                        bounceState = 0;
                        Worker worker = (Worker) this.selected;
                        int mood = Worker.moods[4];
                        byte slot = hovered.slot;
                        worker.playReaction(mood < 100 && slot == worker.favoriteSlot ? 0 : 1);
                        if (slot == worker.favoriteSlot)
                        {
                            mood += 10;
                            if (mood >= 100)
                            {
                                mood = 100;
                                worker.resetNeed(4, 0);
                            }
                        }
                        Worker.moods[4] = (byte)mood;
                        nextTimerMillis = currentTimeMillis + 1000L;
                        return;
                    }
                }
                else if (action == 15)
                {
                    switch (mode)
                    {
                    case 1:
                        drawCursor(null);
                        redrawAll();
                        break;
                    case 2:
                    {
                        // Nothing happens while moveTo returns false for the held position.
                        if (!hovered.moveTo(hovered.pos[0], hovered.pos[1]))
                        {
                            break;
                        }
                        Game copy = null;
                        // With placeOnce set, placement ends after this object; otherwise a copy
                        // follows the cursor for the next one. For any non-worker, placement also
                        // ends once 4 category-2 objects exist, with a limit message.
                        if (!placeOnce && !hovered.isWorker() && countCategory(2) >= 4)
                        {
                            limitReached = true;
                            placeOnce = true;
                        }
                        if (!placeOnce && (copy = hovered.duplicate(null)) == null)
                        {
                            placeOnce = true;
                        }
                        // The price is charged as the object is added, and the copy becomes the
                        // held object.
                        money -= hovered.type.getCost(15) >> 16;
                        addObject(hovered);
                        // A new worker rests for two minutes.
                        if (hovered.isWorker())
                        {
                            ((Worker) hovered).restUntil = System.currentTimeMillis() + 120000L;
                        }
                        hovered = copy;
                        break;
                    }
                    // Dropping a moved object costs nothing and ends the move.
                    case 3:
                        addObject(hovered);
                        if (!hovered.isWorker())
                        {
                            finishAction();
                            return;
                        }
                        backToWorker();
                        return;
                    default:
                        break;
                    }
                    // Placement over: back to the main mode or, from the worker menu, to the
                    // worker.
                    if (placeOnce)
                    {
                        if (menuItems == defaultMenu)
                        {
                            finishAction();
                        }
                        else
                        {
                            hovered = this.selected;
                            backToWorker();
                        }
                        if (limitReached)
                        {
                            redrawAll();
                            GameCanvas.refresh();
                            GameCanvas.showMessage(GameAssets.getString(161), GameAssets.getString(188), -1, 23, 34);
                            redrawAll();
                        }
                    }
                }
            }
        }
    }

    // Adds a rectangle to repaint, merging it with rectangles that overlap it enough. It holds the
    // scene's lock, as drawFrame on the paint thread does, so the list is not emptied mid-merge.
    final synchronized void addDirtyRect(int x0, int y0, int x1, int y1)
    {
        int area = (x1 - x0) * (y1 - y0);
        int count = dirtyRects.size();
        for (int i = 0; i < count; i++)
        {
            short[] existing = (short[]) dirtyRects.elementAt(i);
            int ix0 = (x0 > (int) existing[0]) ? x0 : (int) existing[0];
            int iy0 = (y0 > (int) existing[1]) ? y0 : (int) existing[1];
            int ix1 = (x1 < (int) existing[2]) ? x1 : (int) existing[2];
            int iy1 = (y1 < (int) existing[3]) ? y1 : (int) existing[3];
            int existingArea = ((int) existing[2] - (int) existing[0]) * ((int) existing[3] - (int) existing[1]);
            if (ix1 > ix0 && iy1 > iy0)
            {
                int interArea = (ix1 - ix0) * (iy1 - iy0);
                // Overlap of half or more of either rectangle, in 1/256 units, merges both into
                // their bounding box: a 10 x 10 square overlapped by 50 pixels gives 50 * 256 /
                // 100 = 128 and merges.
                if (((interArea << 8) / area >= 128) || ((interArea << 8) / existingArea >= 128))
                {
                    dirtyRects.removeElementAt(i);
                    i--;
                    count--;
                    if (x0 > (int) existing[0]) x0 = (int) existing[0];
                    if (y0 > (int) existing[1]) y0 = (int) existing[1];
                    if (x1 < (int) existing[2]) x1 = (int) existing[2];
                    if (y1 < (int) existing[3]) y1 = (int) existing[3];
                }
            }
            else
            {
                int cx0 = (x0 < (int) existing[0]) ? x0 : (int) existing[0];
                int cy0 = (y0 < (int) existing[1]) ? y0 : (int) existing[1];
                int cx1 = (x1 > (int) existing[2]) ? x1 : (int) existing[2];
                int cy1 = (y1 > (int) existing[3]) ? y1 : (int) existing[3];
                // Rectangles that do not overlap merge when their bounding box has exactly their
                // combined area, as for (0, 0, 10, 10) and (10, 0, 20, 10).
                if (area + existingArea == (cx1 - cx0) * (cy1 - cy0))
                {
                    dirtyRects.removeElementAt(i);
                    i--;
                    count--;
                    x0 = cx0;
                    y0 = cy0;
                    x1 = cx1;
                    y1 = cy1;
                }
            }
        }
        dirtyRects.addElement(new short[] { (short) x0, (short) y0, (short) x1, (short) y1 });
        // dirty is cleared whenever a rectangle is added.
        dirty = false;
    }

    /**
     * Loads the current region's level into the scene in mode newMode: tables, view centred on
     * block 0, tile codes, random spawns, money, signs and edge fences, then one update and a full
     * repaint. keepCollections keeps the existing tile types and skips the spawns. Mode 0 also
     * sets the money and default menu; mode 10 puts the cursor on the first sign.
     */
    final void setLevelState(int newMode, boolean keepCollections)
    {
        mode = newMode;
        int currentRegion = ZooMIDlet.region;
        int currentLevel = ZooMIDlet.level;
        tileSizes = blockSizes[currentRegion][currentLevel];
        tileIndexStart = tileOffsets[currentRegion][currentLevel];
        tileOriginsCurrent = tileOrigins[currentRegion][currentLevel];
        int tileCols = highNibble(tileSizes[0]);
        int tileRows = lowNibble(tileSizes[0]);
        // Centre of block 0 in map units: origin plus half the size, (nibble + 1) << 7; width
        // nibble 9 gives 1280, five tiles.
        tmpScreen[0] = (short)((tileOriginsCurrent[0] << 8) + (highNibble(tileSizes[0]) + 1 << 7));
        tmpScreen[1] = (short)((tileOriginsCurrent[1] << 8) + (lowNibble(tileSizes[0]) + 1 << 7));
        toPixels(cursorPos, tmpScreen);
        int dx = (GameCanvas.width >> 1) - cursorPos[0];
        scroll[0] -= dx;
        cursorPos[0] += dx;
        int dy = (GameCanvas.height >> 1) - cursorPos[1];
        scroll[1] -= dy;
        cursorPos[1] += dy;
        int cols = highNibble(tileSizes[0]);
        int rows = lowNibble(tileSizes[0]);
        // Bytes of tileCodes: (cols + 2) / 2 bytes per row times rows + 1; cols 9 and rows 5 give
        // 5 * 6 = 30.
        int size = 2 * ((cols + 2) / 2) * (rows + 1) >> 1;
        tileCodes = new byte[size];
        for (int i = 0; i < spriteData.length; i += 4)
        {
            spriteData[i + 0] = (byte)(127 - ZooMIDlet.random(255));
            spriteData[i + 1] = 0;
            spriteData[i + 2] = (byte)(127 - ZooMIDlet.random(255));
            spriteData[i + 3] = (byte)(1 + ZooMIDlet.random(80));
        }
        if (!keepCollections && newMode == 0)
        {
            byte targetProgress = visitQuota[currentRegion][currentLevel];
            long visitedFlags = progressFlags[currentRegion][currentLevel];
            int spawnCount = 0;
            int[] choices = new int[9];
            int validCount = 0;
            for (int idx = 0; idx < choices.length; idx++)
            {
                int itemIdx = 9 + idx;
                if ((visitedFlags & 1 << itemIdx) != 0L && ItemType.all[itemIdx] != null)
                {
                    choices[validCount++] = itemIdx;
                }
            }
            // Each spawned object counts as two tiles: with 60 tiles and a quota of 10 percent,
            // objects are added at counts 0, 2 and 4, and the loop stops at 6, which is 10
            // percent.
            for (; 100 * spawnCount / ((tileCols + 1) * (tileRows + 1)) < targetProgress; spawnCount += 2)
            {
                int choiceIdx = ZooMIDlet.random(validCount);
                Game spawned;
                (spawned = new Game()).type = ItemType.all[choices[choiceIdx]];
                spawned.load();
                // A random interior tile, away from the edge rows and columns, at the tile's
                // centre (+128).
                spawned.pos[0] = (short)((tileOriginsCurrent[0] << 8) + ((1 + ZooMIDlet.random(tileCols - 2) << 8) + 128));
                spawned.pos[1] = (short)((tileOriginsCurrent[1] << 8) + ((1 + ZooMIDlet.random(tileRows - 2) << 8) + 128));
                spawned.menuId = 10;
                addObject(spawned);
            }
        }
        if (newMode == 0)
        {
            money = targetScores[currentRegion][currentLevel];
            lastMoneyCheck = 0;
            bonusMoney = 0;
            setMenu(defaultMenu);
            setLeftCommand(17);
            setRightCommand(14);
            enableHint();
        }
        else if (newMode == 10)
        {
            setLeftCommand(4);
            setRightCommand(7);
            setMessage(25, GameAssets.getString(58));
        }
        if (!keepCollections)
        {
            // Every byte, both nibbles, takes block 0's tileLayers byte, and its type's count is
            // set to the block's whole area; other counts are left as they are.
            for (int i = 0; i < size; i++)
            {
                tileCodes[i] = tileLayers[currentRegion][currentLevel][0];
            }
            int width = highNibble(tileSizes[0]) + 1;
            int height = lowNibble(tileSizes[0]) + 1;
            typeCounts[tileLayers[currentRegion][currentLevel][0] & 0xf] = totalTiles = (short)(width * height);
        }
        byte[] bonusSpawns;
        if ((bonusSpawns = signLevels[currentRegion][currentLevel]) != null)
        {
            ItemType bonusType = GameAssets.loadedItems[6][0];
            Game firstBonus = null;
            for (int b = 0; b < bonusSpawns.length; b++)
            {
                if (bonusSpawns[b] != 0)
                {
                    Game bonus;
                    (bonus = new Game()).type = bonusType;
                    Game.owner = this;
                    bonus.load();
                    // In mode 10 a sign stands at its block's centre, otherwise at the centre of
                    // its middle tile.
                    if (newMode == 10)
                    {
                        bonus.pos[0] = (short)((tileOriginsCurrent[(b << 1) + 0] << 8) + (highNibble(tileSizes[b]) + 1 << 7));
                        bonus.pos[1] = (short)((tileOriginsCurrent[(b << 1) + 1] << 8) + (lowNibble(tileSizes[b]) + 1 << 7));
                    }
                    else
                    {
                        bonus.pos[0] = (short)((tileOriginsCurrent[(b << 1) + 0] << 8) + (highNibble(tileSizes[b]) + 1 >> 1 << 8) + 128);
                        bonus.pos[1] = (short)((tileOriginsCurrent[(b << 1) + 1] << 8) + (lowNibble(tileSizes[b]) + 1 >> 1 << 8) + 128);
                    }
                    bonus.stage = bonusSpawns[b];
                    addObject(bonus);
                    if (firstBonus == null)
                    {
                        firstBonus = bonus;
                    }
                }
            }
            // Mode 10 starts on the first sign, with the cursor above it and the view centred, as
            // moveCursor does.
            if (newMode == 10)
            {
                selected = firstBonus;
                hovered = firstBonus;
                inputDir[0] = 0;
                cursorVel[0] = 0;
                inputDir[1] = 0;
                cursorVel[1] = 0;
                toPixels(cursorPos, firstBonus.pos);
                short[] bounds;
                int heightAdjustment = (bounds = firstBonus.bounds())[3] - bounds[1] + GameGraphics.getHeightOf(18);
                cursorPos[1] -= (heightAdjustment >> 1) + (heightAdjustment >> 2);
                int shiftX = (GameCanvas.width >> 1) - cursorPos[0];
                scroll[0] -= shiftX;
                cursorPos[0] += shiftX;
                int shiftY = (GameCanvas.height >> 1) - cursorPos[1];
                scroll[1] -= shiftY;
                cursorPos[1] += shiftY;
                redrawAll();
            }
        }
        if (newMode == 0)
        {
            Panel.clearCache();
            byte boundaryIndex = spawnTypes[ZooMIDlet.region][ZooMIDlet.level];
            ItemType boundaryType = ItemType.all[boundaryIndex];
            int originX = tileOriginsCurrent[0] << 8;
            int originY = tileOriginsCurrent[1] << 8;
            // Fence the map along its four edges
            for (int boundcol = 0; boundcol <= tileCols; boundcol++)
            {
                Game top;
                (top = new Game()).type = boundaryType;
                Game.owner = this;
                top.load();
                top.label = top.type.getName();
                // Top and bottom pieces stand on tile centres along the first axis, at 0 and at
                // rows + 1 tiles on the second.
                top.pos[0] = (short)((boundcol << 8) + 128);
                top.pos[1] = 0;
                top.pos[0] += originX;
                top.pos[1] += originY;
                top.slot = top.type.getSlot(1)[0];
                addObject(top);
                Game bottom;
                (bottom = new Game()).type = boundaryType;
                Game.owner = this;
                bottom.load();
                bottom.label = bottom.type.getName();
                bottom.pos[0] = (short)((boundcol << 8) + 128);
                bottom.pos[1] = (short)(tileRows + 1 << 8);
                bottom.pos[0] += originX;
                bottom.pos[1] += originY;
                bottom.slot = bottom.type.getSlot(1)[0];
                addObject(bottom);
            }
            for (int boundrow = 0; boundrow <= tileRows; boundrow++)
            {
                Game left;
                (left = new Game()).type = boundaryType;
                Game.owner = this;
                left.load();
                left.label = left.type.getName();
                left.pos[0] = 0;
                left.pos[1] = (short)((boundrow << 8) + 128);
                left.pos[0] += originX;
                left.pos[1] += originY;
                // Side pieces use getSlot2 in place of getSlot.
                left.slot = left.type.getSlot2(1)[0];
                addObject(left);
                Game right;
                (right = new Game()).type = boundaryType;
                Game.owner = this;
                right.load();
                right.label = right.type.getName();
                right.pos[0] = (short)(tileCols + 1 << 8);
                right.pos[1] = (short)((boundrow << 8) + 128);
                right.pos[0] += originX;
                right.pos[1] += originY;
                right.slot = right.type.getSlot2(1)[0];
                addObject(right);
            }
        }
        // Fences start wearing two minutes after loading.
        nextEventMillis = System.currentTimeMillis() + 120000L;
        selectedIndex = -1;
        // One update builds the row buckets and hover before the first paint.
        update();
        redrawAll();
        if (ZooMIDlet.region == 0 && ZooMIDlet.level == 1)
        {
            // Region 0, level 1 gets a fixed tile pattern, and typeCounts is recounted from the
            // tiles themselves.
            for (int i = 0; i < bodyPattern.length; i++)
            {
                tileCodes[i] = bodyPattern[i];
            }
            int width = highNibble(tileSizes[0]) + 1;
            int height = lowNibble(tileSizes[0]) + 1;
            totalTiles = (short)(width * height);
            for (int type = 0; type < typeCounts.length; type++)
            {
                typeCounts[type] = 0;
            }
            for (int row = 0; row < height; row++)
            {
                for (int col = 0; col < width; col++)
                {
                    typeCounts[tileTypeAt(0, col, row)]++;
                }
            }
            selectedIndex = 0;
            return;
        }
    }

    /**
     * Empties the scene's objects and counters and resets each placed object's type. Tile data,
     * scroll and the static mode and money are left as they are.
     */
    final void reset()
    {
        selectedIndex = -1;
        for (Game g = firstObject; g != null; g = g.prev)
        {
            g.type.reset();
        }
        typeCounts = new short[8];
        totalTiles = 0;
        objectCounts = new short[ItemType.all.length];
        totalObjects = 0;
        firstObject = null;
        firstWorker = null;
        message = null;
        messageColor = -1;
        hovered = null;
        selected = null;
        floatingObject = null;
        spatialBuckets = new Game[GameCanvas.height];
        dirtyRects.removeAllElements();
    }

}
