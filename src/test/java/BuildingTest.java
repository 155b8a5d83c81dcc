/*
 * Builds exhibit 1 of zoo 1 with emulated keys and then checks the scene's rules directly, on one
 * game that all tests share in name order. start enters the scene, ends the intro and removes
 * category-2 objects so that plant counts start at zero. key, press and settle send keys and wait
 * for their effect; pick and choose walk the menus; go, place and hover steer the cursor to a
 * tile. paused runs direct edits while the action menu hides the scene. add, clear, touch and
 * listed edit or inspect the object list, where firstObject is the newest object and prev links
 * lead to older ones.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Building exhibit 1 of zoo 1 with the keys, then the rules under it; one game, name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuildingTest
{
	static CityScene s;

	@BeforeClass
	public static void start() throws Exception
	{
		Emu.game();
		s = Emu.exhibit();
		// A key press ends the intro, and the test waits until the flag clears.
		Emu.key(-6);
		Emu.until(() -> !CityScene.showIntro);
		Prompt.lowCashShown = 1;
		// Category 2 holds the plants that e_ counts, so they are removed first while the scene is
		// paused.
		paused(() -> clear(2));
	}

	static String text()
	{
		return String.join("", ((Label) ((Panel) Emu.top()).cursor).lines);
	}

	static void shows(int text)
	{
		assertEquals(GameAssets.getString(text), text());
	}

	static Object list(int row)
	{
		// Column 1 of a list row: its label text.
		return ((Cursor) ((Panel) Emu.top()).cursor).items[row][1];
	}

	// r runs while the action menu hides the scene (no update, no drawing).
	static void paused(Runnable r) throws Exception
	{
		// -1 opens the action menu without choosing an entry, so the scene neither updates nor
		// draws while r runs.
		pick(-1);
		r.run();
		key(-21, s);
	}

	static void key(int k, Object to) throws Exception
	{
		// A Class matches any top of that type; any other object must be the very object on top.
		key(k, () -> to instanceof Class ? ((Class) to).isInstance(Emu.top()) : Emu.top() == to);
	}

	// Presses k until c holds: a soft key change drops queued commands.
	static void key(int k, BooleanSupplier c) throws Exception
	{
		// Makes no press at all when c already holds; otherwise at most three presses, each with
		// up to 2 s of polling.
		for (int i = 0; !c.getAsBoolean(); i++)
		{
			assertTrue(i < 3);
			Emu.key(k);
			for (long end = System.currentTimeMillis() + 2000; !c.getAsBoolean() && System.currentTimeMillis() < end; )
				Thread.sleep(20);
		}
		// Back on the scene, waits for an update so the key's effect is in place.
		if (Emu.top() == s)
			settle();
	}

	static void press(int... keys) throws Exception
	{
		for (int k : keys)
		{
			// Arrows -1 to -6 are held for 100 ms, and settling after each key keeps the effects
			// in order.
			Emu.key(k, k < 0 && k > -7 ? 100 : 0);
			settle();
		}
	}

	// Waits for an update after the queued keys (a second call: after a frame too).
	static void settle() throws Exception
	{
		Emu.until(() -> GameScreen.eventQueue.isEmpty() && Emu.top() == s);
		// The epoch is read only after the queue has emptied, so a change means an update ran
		// after the keys.
		byte e = s.bucketEpoch;
		Emu.until(() -> s.bucketEpoch != e);
	}

	// Entry n of the action menu (-1: none).
	static void pick(int n) throws Exception
	{
		key(48, MainMenu.class);
		MainMenu m = (MainMenu) Emu.top();
		for (int i = 0; i < n; i++)
			Emu.key(-6);
		// With n < 0 the menu stays open, as paused needs.
		if (n >= 0)
		{
			// The down presses are sent without waiting, so the test polls for the page's selected
			// index to reach n.
			Emu.until(() -> m.selectedIndex[m.page] == n);
			// An entry either opens a list or enters mode 5.
			key(-20, () -> Emu.top() instanceof Panel || CityScene.mode == 5);
		}
	}

	static void choose(int n, int mode) throws Exception
	{
		Component list = Emu.top();
		for (int i = 0; i < n; i++)
			Emu.key(-5);
		// The -5 presses move Cursor.row; FIRE then waits until the list has gone and the mode or
		// a new panel shows.
		Emu.until(() -> Cursor.row == n);
		key(-20, () -> Emu.top() != list && (CityScene.mode == mode || Emu.top() instanceof Panel));
	}

	// Arrows until the cursor is lift px above the centre of tile (x, y).
	static void go(int x, int y, int lift) throws Exception
	{
		short[] q = new short[2];
		// dx starts at 1 so the loop runs at least once, and it is allowed at most 60 steps.
		for (int i = 0, dx = 1, dy = 0; dx != 0 || dy != 0; i++)
		{
			assertTrue(i < 60);
			// Centre of tile (x, y) in world units: tile (1, 5) is (384, 1408), and toPixels gives
			// its screen point.
			s.toPixels(q, new short[] {(short) (x * 256 + 128), (short) (y * 256 + 128)});
			dx = q[0] - s.cursorPos[0];
			dy = q[1] - lift - s.cursorPos[1];
			// Horizontal moves come first, then vertical ones; once on target, the last press is
			// #, which also refreshes the tip.
			press(dx > 0 ? -5 : dx < 0 ? -2 : dy > 0 ? -6 : dy < 0 ? -1 : 35);
		}
	}

	static void place(int x, int y) throws Exception
	{
		// The lift is the object's height plus 4, rounded down to a multiple of 8: height 20 gives
		// 24, and height 10 gives 8.
		go(x, y, s.hovered.type.height + 4 & ~7);
		// Right command 15 must show before FIRE puts the object down.
		assertEquals(15, s.rightCmd);
		press(-20);
		settle();
	}

	static Game hover(int x, int y) throws Exception
	{
		// In mode 5 the cursor points at the tile itself; otherwise it points 8 px above the
		// tile's centre.
		go(x, y, CityScene.mode == 5 ? 0 : 8);
		Emu.until(() -> on(s.hovered, x, y));
		return s.hovered;
	}

	static boolean on(Game g, int x, int y)
	{
		// pos >> 8 is the tile index: 384 >> 8 is 1.
		return g != null && g.pos[0] >> 8 == x && g.pos[1] >> 8 == y;
	}

	static Game add(int type, int x, int y)
	{
		Game g = new Game();
		g.type = ItemType.all[type];
		g.load();
		// Positions are in world units, not tiles: (384, 1152) is tile (1, 4).
		g.pos[0] = (short) x;
		g.pos[1] = (short) y;
		s.addObject(g);
		return g;
	}

	static void clear(int category)
	{
		for (Game o = s.firstObject; o != null; o = o.prev)
			if (o.type.category == category)
				s.removeObject(o);
	}

	static void touch(int n)
	{
		// n is counted down only on fences, so the first n fences in list order are marked as
		// damaged.
		for (Game o = s.firstObject; o != null; o = o.prev)
			if (o.isFence() && n-- > 0)
				o.touchCount = 1;
	}

	static boolean listed(Game g)
	{
		Game o = s.firstObject;
		while (o != null && o != g)
			o = o.prev;
		return o != null;
	}

	@Test
	public void a_actionMenuOpensOnZeroOrSoftKeyAndRunsEntries() throws Exception
	{
		key(48, MainMenu.class);
		// Eight entries; closing the menu leaves right command 18.
		assertEquals(8, ((MainMenu) Emu.top()).countItems());
		key(-21, s);
		assertEquals(18, s.rightCmd);
		// The other soft key opens the same menu, and one step down opens entry 1's list.
		key(-22, MainMenu.class);
		Emu.key(-6);
		key(-20, Panel.class);
		assertEquals("草原草\n#00FF00$70", list(0));
		key(-21, s);
	}

	@Test
	public void b_shortcutsRunEntries0_4_1_7FromAnyMode() throws Exception
	{
		key(55, Panel.class);
		// Key 7 opens the terrain list, where row 0 enters mode 1; key 9 then gives mode 8
		// directly.
		choose(0, 1);
		press(57);
		assertEquals(8, CityScene.mode);
		key(51, Panel.class);
		shows(163);
		key(-22, s);
		key(49, Panel.class);
		assertEquals("孟加拉虎\n#00FF00$ 8000", list(0));
		key(-21, s);
	}

	@Test
	public void c_terrainPaintsTheGroupChargingOncePerPlacement() throws Exception
	{
		key(55, Panel.class);
		choose(3, 1);
		int money = CityScene.money, mud = s.typeCounts[3];
		// One FIRE paints four tiles of terrain 3 for 20.
		press(-20);
		assertEquals(mud + 4, s.typeCounts[3]);
		assertEquals(money - 20, CityScene.money);
		// Moves the cursor 16 px down the map, counting the scroll, so the next block overlaps the
		// first by one tile.
		for (int y = s.cursorPos[1] + s.scroll[1] + 16; y != s.cursorPos[1] + s.scroll[1]; )
			press(-6);
		press(-20);
		// Three new tiles for another 20: the charge is per placement, not per tile.
		assertEquals(mud + 7, s.typeCounts[3]);
		assertEquals(money - 40, CityScene.money);
		press(-21);
		assertEquals(0, CityScene.mode);
	}

	@Test
	public void d_foodOneOfEachKindTellsWhatIsLeft() throws Exception
	{
		int money = CityScene.money;
		pick(5);
		assertEquals("肉\n#00FF00$ 300", list(0));
		choose(0, 2);
		place(1, 5);
		assertEquals(0, CityScene.mode);
		assertEquals(money - 300, CityScene.money);
		pick(5);
		choose(0, 2);
		// A second meat is refused with text 187.
		shows(187);
		key(-22, s);
		pick(5);
		choose(1, 2);
		place(1, 3);
		Game fruit = hover(1, 3);
		Field f = GameScreen.class.getDeclaredField("tipLines");
		f.setAccessible(true);
		// Stages 100, 65 and 30 read as the three fill labels in turn.
		String[] left = {"满", "一半", "少"};
		for (int i = 0; i < 3; i++)
		{
			fruit.stage = (byte) (100 - 35 * i);
			press(35);
			assertEquals("水果和叶子 (" + left[i] + ")", String.join("", (String[]) f.get(ZooMIDlet.screen)));
		}
	}

	@Test
	public void e_plantsPlacedWithACopyFollowingUpToFive() throws Exception
	{
		pick(2);
		assertEquals("雨林厥类\n#00FF00$ 150", list(1));
		choose(1, 2);
		for (int n = 1; n <= 5; n++)
		{
			int money = CityScene.money;
			Game g = s.hovered;
			if (n < 5)
			{
				place(n + 1, n + 1);
				// After each placement a new copy of the same type follows the cursor, and the
				// right command is -1.
				assertTrue(CityScene.mode == 2 && s.hovered != g && s.hovered.type == g.type);
				assertEquals(-1, s.rightCmd);
			}
			else
			{
				// The fifth plant leaves no copy behind; FIRE at (6, 6) shows the limit text 188.
				go(6, 6, 16);
				key(-20, Panel.class);
			}
			// Every placement, the fifth included, costs 150 and lists the plant.
			assertEquals(money - 150, CityScene.money);
			assertTrue(listed(g));
			assertEquals(n, s.countCategory(2));
		}
		shows(188);
		key(-22, s);
		assertEquals(0, CityScene.mode);
		pick(2);
		// With five plants, the menu entry itself shows the limit.
		shows(188);
		key(-22, s);
	}

	@Test
	public void f_fencesCostEveryPostReplacedOrDamaged() throws Exception
	{
		int money = CityScene.money;
		pick(3);
		// 32 posts at 100 each; the small fence appears in row 2 without a price line.
		assertEquals("坚固的栅栏\n#00FF00$ 3200", list(0));
		assertEquals("小栅栏", list(2));
		choose(0, 0);
		assertEquals(money - 3200, CityScene.money);
		assertTrue(s.objectCounts[18] == 32 && s.objectCounts[20] == 0);
		// Three damaged posts make rebuilding the same fence cost 300.
		paused(() -> touch(3));
		pick(3);
		assertEquals("坚固的栅栏\n#00FF00$ 300", list(0));
		choose(0, 0);
		assertEquals(money - 3500, CityScene.money);
	}

	@Test
	public void g_pickedUpObjectGoesBackOrDownFree() throws Exception
	{
		int money = CityScene.money;
		Game p = hover(4, 4);
		// Right command 14 picks up the hovered plant, which leaves the object list while it is
		// carried.
		Emu.until(() -> s.rightCmd == 14);
		key(-20, () -> CityScene.mode == 3);
		assertFalse(listed(p));
		assertEquals(GameAssets.getString(33), s.message);
		// Down twice and then cancel puts the plant back on its old tile.
		press(-6, -6, -21);
		assertEquals(0, CityScene.mode);
		assertTrue(listed(p) && on(p, 4, 4));
		hover(4, 4);
		key(-20, () -> CityScene.mode == 3);
		place(2, 4);
		assertEquals(0, CityScene.mode);
		assertTrue(listed(p) && on(p, 2, 4));
		assertEquals(money, CityScene.money);
	}

	@Test
	public void h_removedObjectFallsAwayAfterYes() throws Exception
	{
		Game p = hover(2, 4);
		key(-20, () -> CityScene.mode == 3);
		go(-1, 4, 16);
		// Outside the grid, the right command becomes 9, which asks to remove.
		assertEquals(9, s.rightCmd);
		key(-20, Panel.class);
		assertEquals("您是否要移除雨林厥类?", text());
		// -21 answers no and keeps the plant carried; -22 then answers yes.
		key(-21, s);
		assertEquals(3, CityScene.mode);
		key(-20, Panel.class);
		key(-22, s);
		assertEquals(0, CityScene.mode);
		assertSame(p, s.floatingObject);
		assertFalse(listed(p));
		assertEquals(4, s.countCategory(2));
		short[] q = new short[2];
		s.toPixels(q, s.floatPos);
		// The screen y of the plant's bottom when it starts to fall.
		int y = q[1] + p.type.height;
		Emu.until(() -> s.floatingObject == null);
		s.toPixels(q, p.pos);
		assertTrue(q[1] >= y);
		pick(2);
		// Removing a plant frees a slot, so the list has a fifth row again.
		assertNotNull(list(4));
		key(-21, s);
	}

	@Test
	public void i_cleaningDroppingsCountsThemDown() throws Exception
	{
		Game[] d = new Game[1];
		paused(() -> {
			// Tile (1, 4) and tile (1, 6).
			d[0] = add(0, 384, 1152);
			add(0, 384, 1664);
		});
		pick(6);
		assertEquals("收拾粪便 (2)", s.message);
		assertSame(d[0], hover(1, 4));
		// Right command 16 cleans the hovered droppings.
		Emu.until(() -> s.rightCmd == 16);
		key(-20, () -> !listed(d[0]));
		assertEquals("收拾粪便 (1)", s.message);
		key(-21, () -> CityScene.mode == 0);
	}

	@Test
	public void j_priceInHigh16BitsIsGreenBelowMoney() throws Exception
	{
		// getCost(15) puts the price in the upper 16 bits.
		for (ItemType t : ItemType.all)
			assertTrue(t == null || t.getCost(15) == t.price << 16);
		for (int i = 0; i < 2; i++)
		{
			int money = 150 + i;
			paused(() -> CityScene.money = money);
			pick(5);
			// Price 150 is red at money 150 and green at 151, so it is green only when money
			// exceeds it.
			assertEquals("水果和叶子\n#" + (i == 0 ? "FF0000" : "00FF00") + "$ 150", list(1));
			key(-21, s);
		}
	}

	@Test
	public void k_moveToAllowsFreeTilesInsideTheFence() throws Exception
	{
		paused(() -> {
			Game g = add(10, 0, 0);
			assertTrue(g.moveTo(1100, 1100));
			add(9, 1050, 1200);
			add(25, 1150, 1650);
			// A plant on tile (4, 4) and food on tile (4, 6) block those tiles.
			assertFalse(g.moveTo(1100, 1100) || g.moveTo(1100, 1600));
			Game fence = add(18, 1600, 600);
			add(0, 1700, 1000);
			// The fence and droppings tiles, (6, 2) and (6, 3), do not block.
			assertTrue(g.moveTo(1650, 650) && g.moveTo(1600, 900));
			// World units 1 to 2047 are allowed on both axes; 0 and 2048 are not.
			assertTrue(g.moveTo(2047, 1000) && g.moveTo(1000, 2047) && g.moveTo(1, 1));
			assertFalse(g.moveTo(0, 1000) || g.moveTo(1000, 0) || g.moveTo(2048, 1000) || g.moveTo(1000, 2048));
			s.removeObject(fence);
		});
	}

	@Test
	public void l_replaceFencesChargesPostsOfOtherTypeOrDamaged() throws Exception
	{
		paused(() -> {
			ItemType strong = ItemType.all[18], small = ItemType.all[20];
			// With false the change is only priced: the same type costs 0, another type costs 30
			// per post, and the counts stay as they were.
			assertEquals(0, s.replaceFences(strong, false));
			assertEquals(32 * 30, s.replaceFences(small, false));
			assertEquals(32, s.objectCounts[18]);
			touch(2);
			// Two damaged posts of the same type cost 200.
			assertEquals(200, s.replaceFences(strong, false));
			long t = System.currentTimeMillis() + 120000;
			assertEquals(32 * 30, s.replaceFences(small, true));
			// With true all 32 posts are replaced, and nextEventMillis moves at least two minutes
			// ahead.
			assertTrue(s.objectCounts[20] == 32 && s.objectCounts[18] == 0 && s.nextEventMillis >= t);
			assertEquals(0, s.replaceFences(small, false));
		});
	}

	@Test
	public void m_drawCursorNullPaintsBlockTilesChargingOnce() throws Exception
	{
		paused(() -> {
			short[] cursor = s.cursorPos.clone();
			s.chosenType = 2;
			// A block at world (1024, 1024) paints 4 tiles, one at (0, 0) only 2 at the edge, and
			// one at (-2000, -2000) none and charges nothing; a painted block costs 50.
			int[] at = {1024, 0, -2000}, painted = {4, 2, 0};
			for (int i = 0; i < 3; i++)
			{
				int money = CityScene.money, n = s.typeCounts[2];
				s.toPixels(s.cursorPos, new short[] {(short) at[i], (short) at[i]});
				s.drawCursor(null);
				assertEquals(n + painted[i], s.typeCounts[2]);
				assertEquals(money - (i < 2 ? 50 : 0), CityScene.money);
			}
			assertTrue(s.tileTypeAt(0, 4, 3) == 2 && s.tileTypeAt(0, 1, 0) == 2);
			// Restores the cursor for later tests.
			s.cursorPos = cursor;
		});
	}

	@Test
	public void n_objectListLinksNewestFirstAndCounts() throws Exception
	{
		paused(() -> {
			int total = s.totalObjects, ferns = s.objectCounts[10];
			Game a = add(10, 300, 300), b = add(10, 300, 600), c = add(10, 600, 300);
			// Newest first: firstObject is the last object added, prev leads to older objects and
			// next to newer ones.
			assertTrue(s.firstObject == c && c.prev == b && b.prev == a && a.next == b && !b.gone);
			assertEquals(total + 3, s.totalObjects);
			s.removeObject(b);
			// The removed object keeps its prev link.
			assertTrue(c.prev == a && a.next == c && b.prev == a);
			s.removeObject(c);
			s.removeObject(a);
			assertTrue(s.firstObject == a.prev && s.totalObjects == total && s.objectCounts[10] == ferns);
		});
	}
}
