/*
 * Exercises snapshot mode, the photo album and the photo goals on one running game; the tests run
 * in name order and share the exhibit scene that a_ opens. photo() pauses into the level menu,
 * clears animals, droppings and food, lets a setup place objects built by make() and put(), takes
 * a snapshot and returns the last dialog text, which names a goal met or a full album. Stored
 * photos are replayed by SaveStream onto a 176x204 image and compared pixel for pixel with the
 * screen buffer. hold(), settle() and choose() press keys until the game state shows that each
 * step took effect.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Snapshot mode, the album and the photo goals, on one game in name order. A goal's animals
 * are put in, asleep where the rule allows, to stay put.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhotosTest
{
    /**
     * The exhibit opened in a_, into which later tests place their objects.
     */
    static CityScene scene;

    @BeforeClass
    public static void start() throws Exception
    {
        Emu.game();
    }

    static String text()
    {
        Component c = Emu.top() instanceof Panel ? ((Panel) Emu.top()).cursor : null;
        // A Label may wrap over several lines, so they are joined to compare the whole text.
        return c instanceof Label ? String.join("", ((Label) c).lines) : null;
    }

    static boolean list()
    {
        // A Panel whose cursor is not a Label counts as a list, such as the album or the goals
        // page.
        return text() == null && Emu.top() instanceof Panel;
    }

    static int[] pixels(Image img)
    {
        // 176x204 is the screen size used throughout; getRGB fills rows one after another with a
        // scanlength of 176.
        int[] px = new int[176 * 204];
        img.getRGB(px, 0, 176, 0, 0, 176, 204);
        return px;
    }

    static int[] replayed(String store, int id)
    {
        Image img = Image.createImage(176, 204);
        // The stored record bytes are replayed as drawing onto the wrapped image, so a photo can
        // be compared with the screen it came from.
        SaveStream.replay(SaveStream.read(store, id), GameGraphics.wrapImage(img));
        return pixels(img);
    }

    // Holds an arrow down until the view moves.
    static void hold(int code, BooleanSupplier moved) throws Exception
    {
        // Pressing through the input method, rather than with Emu.key, keeps the arrow down until
        // the moved check sees the scroll change.
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getKeyCode() == code)
            {
                im.buttonPressed((J2SEButton) b, '\0');
                Emu.until(moved);
                im.buttonReleased((J2SEButton) b, '\0');
            }
        // Its release (50 ms on) would stop the next arrow.
        Emu.until(() -> GameScreen.lastKey == 0);
        Emu.idle();
    }

    // idle, answering dialogs with FIRE; the last one's text, or null.
    static String settle() throws Exception
    {
        String said = null;
        // Each pass idles until the game is quiet; while a Panel is on top, its text is kept and
        // FIRE (-20) closes it, so the result is the text of the last dialog.
        for (Emu.idle(); Emu.top() instanceof Panel; Emu.idle())
        {
            said = text();
            Emu.key(-20);
        }
        return said;
    }

    // In the level menu (scene paused) clears animals, droppings and food and runs setup;
    // then 继续, 9, 快照, 返回: the dialog it brought, or null.
    static String photo(Runnable setup) throws Exception
    {
        // Back (-21) opens the level menu, and the objects are cleared there so that only setup's
        // objects are in view for the photo.
        Emu.press(-21, () -> Emu.top() instanceof MainMenu);
        // Walks from firstObject along the prev links.
        for (Game o = scene.firstObject; o != null; o = o.prev)
            if (o.isWorker() || o.isDroppings() || o.isFood())
            {
                o.detach();
                scene.removeObject(o);
            }
        // Happy: no low-mood offer (under 50).
        Worker.stats[0] = 100;
        setup.run();
        // FIRE resumes the scene, '9' (57) enters snapshot mode 8, the right soft key takes the
        // photo, settle answers any dialogs, and back returns to mode 0.
        Emu.press(-20, () -> Emu.top() == scene);
        Emu.press(57, () -> CityScene.mode == 8);
        Emu.key(-22);
        String said = settle();
        Emu.press(-21, () -> CityScene.mode == 0);
        return said;
    }

    // ItemType type dx tiles from mid-screen; an animal sleeps, side 0 (female) or 1.
    static Game make(int type, int dx, int side)
    {
        // ItemTypes of category 1 become Workers (animals); all other types become plain Game
        // objects.
        Game o = ItemType.all[type].category == 1 ? new Worker() : new Game();
        o.type = ItemType.all[type];
        o.load();
        // Screen pixel (88, 102), the middle of the 176x204 screen, is converted into map units in
        // pos.
        scene.toMap(new short[] {88, 102}, o.pos);
        // A tile is 256 map units, so dx << 8 moves dx tiles along x; for example, dx 1 adds 256.
        o.pos[0] += dx << 8;
        if (o instanceof Worker)
        {
            ((Worker) o).side = (byte) side;
            ((Worker) o).restUntil = Long.MAX_VALUE;
        }
        return o;
    }

    static Game put(int type, int dx, int side)
    {
        scene.addObject(make(type, dx, side));
        // firstObject is returned as the object just added.
        return scene.firstObject;
    }

    // Highlights the menu item.
    static void choose(String label, int key) throws Exception
    {
        Emu.idle();
        // At most 16 presses, so a label that never shows fails the assert below instead of
        // looping forever.
        for (int i = 0; i < 16 && !label.equals(MainMenu.lastLabel); i++)
        {
            Emu.key(key);
            Emu.idle();
        }
        assertEquals(label, MainMenu.lastLabel);
    }

    static String goal(int n)
    {
        // A goal's dialog text is string 221 followed by the goal's own string at 129 + n; goal 5,
        // for example, uses string 134.
        return GameAssets.getString(221) + GameAssets.getString(129 + n);
    }

    @Test
    public void a_albumWithNoPhotoSaysSo() throws Exception
    {
        choose("我的相册", -6);
        // String 128 is the empty album's message.
        Emu.press(-20, () -> GameAssets.getString(128).equals(text()));
        Emu.press(-21, () -> Emu.top() instanceof MainMenu);
        choose("开始", -1);
        scene = Emu.exhibit();
    }

    @Test
    public void b_snapshotModeScrollsAThirdPerArrowAndStoresThePhotoInTheAlbum() throws Exception
    {
        // '9' enters mode 8, and the soft keys switch to commands 4 and 10.
        Emu.press(57, () -> CityScene.mode == 8 && scene.rightCmd == 10 && scene.leftCmd == 4);
        short x = scene.scroll[0], y = scene.scroll[1];
        // Holding up and then left scrolls once each way; the asserts show that each step is a
        // third of the screen in integer division: 204 / 3 = 68 down the screen and 176 / 3 = 58
        // across.
        hold(-1, () -> scene.scroll[1] != y);
        hold(-2, () -> scene.scroll[0] != x);
        assertEquals(y - 204 / 3, scene.scroll[1]);
        assertEquals(x - 176 / 3, scene.scroll[0]);
        int[] frame = pixels(ZooMIDlet.screen.buffer);
        Emu.key(-22);
        // No dialog follows this photo; only a tip reports it, read from the private tipLines
        // field.
        assertNull(settle());
        java.lang.reflect.Field tip = GameScreen.class.getDeclaredField("tipLines");
        tip.setAccessible(true);
        assertEquals("图像照片 #1保存到您的相册.", String.join("", (String[]) tip.get(ZooMIDlet.screen)));
        // Record 1 of photostore, replayed, must draw exactly the pixels that were on screen when
        // the photo was taken.
        assertArrayEquals(frame, replayed("photostore", 1));
        // Down and right scroll the view back to where it started.
        hold(-6, () -> scene.scroll[1] == y);
        hold(-5, () -> scene.scroll[0] == x);
        Emu.press(-21, () -> CityScene.mode == 0);
    }

    @Test
    public void c_sleepingGiraffeMeetsItsGoalKeptInObjstoreOnceThenGoesToTheAlbum() throws Exception
    {
        // A sleeping giraffe (type 4) meets goal 5, and its photo is kept as objstore record 6,
        // the record that j_ later shows for goals row 5.
        assertEquals(goal(5), photo(() -> put(4, 0, 0)));
        byte[] kept = SaveStream.read("objstore", 6);
        // After the goal photo the album's free slot is still 1; a second giraffe photo meets no
        // goal, leaves record 6 unchanged and takes that slot, so the free slot moves to 2.
        assertTrue(kept.length > 1 && scene.findFreePhotoSlot() == 1);
        assertNull(photo(() -> put(4, 0, 0)));
        assertArrayEquals(kept, SaveStream.read("objstore", 6));
        assertEquals(2, scene.findFreePhotoSlot());
    }

    @Test
    public void d_chimpWithDroppingsThenADirtyChimp() throws Exception
    {
        // A lone chimp (type 3) meets no goal; with a type 0 object one tile to its right it meets
        // goal 0, and with moods[2] at 0 it meets goal 4.
        assertNull(photo(() -> put(3, 0, 0)));
        assertEquals(goal(0), photo(() -> {
            put(3, 0, 0);
            put(0, 1, 0);
        }));
        assertEquals(goal(4), photo(() -> {
            put(3, 0, 0);
            Worker.moods[2] = 0;
        }));
    }

    @Test
    public void e_tigerOnFreshWaterSwimsAndAtItsFoodEats() throws Exception
    {
        assertEquals(goal(3), photo(() -> {
            short[] at = put(1, 0, 0).pos;
            // The tile under the tiger is set to type 4 in block 0; setTileType takes coordinates
            // relative to the block, so the block origin is subtracted from the tile position,
            // which is the map position >> 8.
            scene.setTileType(0, (at[0] >> 8) - scene.tileOriginsCurrent[0], (at[1] >> 8) - scene.tileOriginsCurrent[1], 4);
        }));
        assertEquals(goal(6), photo(() -> {
            // Food of the tiger's own food type is placed on it; restUntil 0 wakes the tiger and
            // moods[0] is set to 0, and together they meet goal 6.
            Worker t = (Worker) put(1, 0, 0);
            t.food = put(t.type.food, 0, 0);
            t.restUntil = 0;
            Worker.moods[0] = 0;
        }));
    }

    @Test
    public void f_femaleAndMalePandaAreInLoveButOnePandaIsNotAPair() throws Exception
    {
        // A single panda meets no goal whether female or male; one of each, a tile apart, meets
        // goal 10.
        for (int side : new int[] {0, 1})
            assertNull(photo(() -> put(5, 0, side)));
        assertEquals(goal(10), photo(() -> {
            put(5, 0, 0);
            put(5, 1, 1);
        }));
    }

    @Test
    public void g_albumFullShows193AndTheFreeSlotSearchFindsTheLowestFreeRecord() throws Exception
    {
        // Filling photostore records 5 to 11 with two bytes each fills the album, and the photo
        // then ends with string 193 and no free slot (-1).
        for (int id = 5; id <= 11; id++)
            SaveStream.put("photostore", id, new byte[2]);
        assertEquals(GameAssets.getString(193), photo(() -> { }));
        assertEquals(-1, scene.findFreePhotoSlot());
        // After record 9 is cut to one byte and record 6 to none, the search gives 5.
        SaveStream.put("photostore", 9, new byte[1]);
        SaveStream.put("photostore", 6, new byte[0]);
        assertEquals(5, scene.findFreePhotoSlot());
        // One-byte records, the length a deleted photo leaves in i_, are left for the album list.
        for (int id = 5; id <= 11; id++)
            SaveStream.put("photostore", id, new byte[1]);
    }

    @Test
    public void h_recordLayoutIsWrittenAndReadBack() throws Exception
    {
        // A male (side 1) giraffe one tile right of the middle; its bounds, type width and slot
        // make up the expected row that replay returns for it.
        Game giraffe = make(4, 1, 1);
        short[] b = giraffe.bounds();
        Worker.want = 4;
        // Expected row: type 4, the left bound plus half the type's width, bounds[3], the slot, 0,
        // and the flag bits PRESENT, ASLEEP, DIRTY and MALE.
        short[] expect = {4, (short) (b[0] + (giraffe.type.width >> 1)), b[3], giraffe.slot, 0, SaveStream.PRESENT | SaveStream.ASLEEP | SaveStream.DIRTY | SaveStream.MALE};
        SaveStream s = new SaveStream();
        s.start();
        // Layout; a block out of view, a row at (10, 0): 2 tiles of type 4, 1 of 1; an object.
        s.writeCount(1);
        s.writeValue(5);
        s.writeValue(7);
        s.writeCount(2);
        for (int v : new int[] {SaveStream.END, 0, 10})
            s.writeValue(v);
        // Each count packs a run length above 3 bits and a tile type in the low 3 bits: 2 << 3 | 4
        // is 20, two tiles of type 4; 1 << 3 | 1 is 9, one tile of type 1; -1 ends the row.
        for (int c : new int[] {2 << 3 | 4, 1 << 3 | 1, -1})
            s.writeCount(c);
        // END closes the layout, then a count of 1 object precedes the giraffe.
        s.writeValue(SaveStream.END);
        s.writeValue(1);
        s.writeObject(giraffe, 0);
        byte[] data = s.bytes.toByteArray();
        Image img = Image.createImage(176, 204);
        assertArrayEquals(expect, SaveStream.replay(data, GameGraphics.wrapImage(img))[0]);
        int[] px = pixels(img), tiles = new int[32 * 128];
        ((Image) GameGraphics.getImage(13)).getRGB(tiles, 0, 32, 0, 0, 32, 128);
        // Screen pixels along y 8 at x 58 and x 90 must match samples of tile types 4 and 1, taken
        // from row type * 16 + 8, column 16 of image 13; x 122 must show the colour 0xFF2D2D2D.
        assertEquals(tiles[(4 * 16 + 8) * 32 + 16], px[8 * 176 + 58]);
        assertEquals(tiles[(16 + 8) * 32 + 16], px[8 * 176 + 90]);
        assertEquals(0xFF2D2D2D, px[8 * 176 + 122]);
        // Without its last byte the object cannot be read and its row is null; an empty stream
        // gives no rows at all.
        assertNull(SaveStream.replay(java.util.Arrays.copyOf(data, data.length - 1), null)[0]);
        assertEquals(0, SaveStream.replay(new byte[0], null).length);
    }

    @Test
    public void i_albumListsViewsAndDeletesPhotos() throws Exception
    {
        // The level is ended through the level menu's 退出动物园 and its confirm, which leads to the
        // main page.
        Emu.press(-21, () -> Emu.top() instanceof MainMenu);
        choose("退出动物园", -6);
        Emu.press(-20, () -> Emu.top() instanceof Panel);
        Emu.press(-22, () -> Emu.top() instanceof MainMenu && MainMenu.showingMain);
        choose("我的相册", -6);
        Emu.press(-20, PhotosTest::list);
        Object[][] rows = ((Cursor) ((Panel) Emu.top()).cursor).items;
        // The list has eleven rows; row 0, photo 1 from b_, shows image 39, and row 4 shows image
        // 38.
        assertTrue(rows.length == 11 && "照片 #1".equals(rows[0][1]) && rows[0][0] == GameGraphics.getImage(39) && rows[4][0] == GameGraphics.getImage(38));
        Emu.press(-20, () -> "照片 #1".equals(text()));
        // FIRE on photo 1's panel shows the photo full screen, which must equal its replayed
        // record; FIRE again returns to the list.
        Emu.press(-20, () -> !(Emu.top() instanceof Panel));
        assertArrayEquals(replayed("photostore", 1), pixels(ZooMIDlet.screen.buffer));
        Emu.press(-20, () -> Emu.top() instanceof Panel);
        Emu.press(-20, () -> "照片 #1".equals(text()));
        // The left soft key on the photo's panel asks about deleting it; yes (-22) returns to the
        // list and leaves record 1 one byte long.
        Emu.press(-21, () -> "您是否要删除照片 #1?".equals(text()));
        Emu.press(-22, PhotosTest::list);
        assertEquals(1, SaveStream.read("photostore", 1).length);
        Emu.press(-21, () -> Emu.top() instanceof MainMenu);
    }

    @Test
    public void j_photoGoalsPageShowsAMetGoalsPhoto() throws Exception
    {
        choose("照相目的", -6);
        Emu.press(-20, PhotosTest::list);
        // Five presses of -5 move the goals cursor to row 5, the goal met in c_, whose view must
        // replay objstore record 6.
        for (int i = 0; i < 5; i++)
            Emu.key(-5);
        Emu.until(() -> Cursor.row == 5);
        Emu.press(-20, () -> !(Emu.top() instanceof Panel));
        assertArrayEquals(replayed("objstore", 6), pixels(ZooMIDlet.screen.buffer));
    }
}
