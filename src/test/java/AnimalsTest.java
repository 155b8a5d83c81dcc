/*
 * Checks the animal rules of one running game by pressing emulated keys and by writing the shared
 * stats and needs arrays and worker fields directly. start boots the game into exhibit 1 once, and
 * every test builds on what the earlier tests left, because JUnit runs them in name order on the
 * same static scene. key, steps and menu press a key and then poll until a condition holds. shows,
 * list and tip read what the top panel or the tip line shows. put, clear and wake set up objects
 * and animals without using the keys.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tigers adopted, living and cared for in exhibit 1 of zoo 1 through the phone's keys;
 * a rule's state is set directly. Tests run in name order on the one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnimalsTest
{
	/**
	 * The exhibit scene that every test acts on, set once by start.
	 */
	static CityScene s;
	static String tiger;
	/**
	 * A reflective handle on GameScreen's tip text, which tip() reads from the current screen.
	 */
	static Field tipLines;
	// The shared stats and needs of the animals.
	static byte[] stats = Worker.stats, needs = Worker.moods;

	@BeforeClass
	public static void start() throws Exception
	{
		// The game must be running before exhibit() can walk its menus to the scene.
		Emu.game();
		s = Emu.exhibit();
		tiger = str(82);
		tipLines = GameScreen.class.getDeclaredField("tipLines");
		tipLines.setAccessible(true);
		// two tigers leave $21000: no low-cash purchase prompt, no goal ($39000) reached
		CityScene.money = 37000;
		Prompt.lowMoodShown = 1;
	}

	// Sends the key (arrows held for a frame) until the condition holds: keys sent as a menu
	// opens or closes are dropped.
	static void key(int k, BooleanSupplier then) throws Exception
	{
		// Up to five presses, each followed by up to one second of polling every 20 ms, so a key
		// that does nothing fails after about five seconds.
		for (int i = 0; i < 5; i++)
		{
			// Codes -2 to -6 are held for 100 ms; any other code, -1 included, is pressed and
			// released at once.
			Emu.key(k, k < -1 && k > -7 ? 100 : 0);
			for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20))
				if (then.getAsBoolean())
					return;
		}
		throw new AssertionError("no effect of key " + k);
	}

	/**
	 * Presses k n times and waits after press i until at reads i, so at must start at 0 and move
	 * by one per press; for example, n = 2 waits for 1 and then for 2.
	 */
	static void steps(int k, int n, IntSupplier at) throws Exception
	{
		for (int i = 1; i <= n; i++)
		{
			int c = i;
			key(k, () -> at.getAsInt() == c);
		}
	}

	static String str(int id)
	{
		return GameAssets.getString(id);
	}

	static boolean shows(String text)
	{
		Component c = Emu.top();
		// Returns false instead of throwing when the top is anything but a Panel holding a Label,
		// so it can be polled while menus change.
		return c instanceof Panel && ((Panel) c).cursor instanceof Label && String.join("", ((Label) ((Panel) c).cursor).lines).equals(text);
	}

	static Object[][] list()
	{
		// The casts are unchecked, so callers first make sure a Panel with a list is on top, as
		// toy's conditions do.
		return ((Cursor) ((Panel) Emu.top()).cursor).items;
	}

	static String tip()
	{
		try
		{
			return String.join("", (String[]) tipLines.get(ZooMIDlet.screen));
		}
		catch (IllegalAccessException e)
		{
			// The field was made accessible in start, so this only turns the checked exception
			// into a test failure.
			throw new AssertionError(e);
		}
	}

	static Worker w(int n)
	{
		// Any n other than 0 gives the worker after the first.
		return n == 0 ? s.firstWorker : s.firstWorker.nextWorker;
	}

	static void set(byte[] a, int... v)
	{
		// Writes only the first v.length entries and narrows each value to a byte; the tests pass
		// only 0 to 100.
		for (int i = 0; i < v.length; i++)
			a[i] = (byte) v[i];
	}

	static void updates(int n) throws Exception
	{
		// The target is fixed before waiting, so n counts clock ticks from this call.
		int end = Worker.clock + n;
		Emu.until(() -> Worker.clock >= end);
	}

	// Carries the object down until it may go there; FIRE puts it down.
	static void place() throws Exception
	{
		// The mode before placing: a change of mode shows that FIRE took the object.
		int m = CityScene.mode;
		if (s.rightCmd != 15)
			key(-6, () -> s.rightCmd == 15);
		key(-20, () -> CityScene.mode != m);
	}

	// From the selected animal (mode 4): 选择 opens the animal menu and entry n is run.
	static void menu(int n, BooleanSupplier then) throws Exception
	{
		// selectedCmd must start at 0 for steps to count the n moves.
		key(-22, () -> Emu.top() instanceof MainMenu);
		steps(-6, n, () -> MainMenu.selectedCmd);
		key(-20, then);
	}

	static int pixel(Object image, int x, int y)
	{
		int[] px = new int[1];
		((Image) image).getRGB(px, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so 0xFF393C39 reads as 0x393C39 and can be compared with plain RGB
		// values.
		return px[0] & 0xFFFFFF;
	}

	// 游戏: the first toy in view v (0 自然, 1 绿色, 2 红色) follows the cursor.
	static void toy(int v) throws Exception
	{
		// Entry 3 lists four rows; FIRE on the first row opens a three-row list of views.
		menu(3, () -> Emu.top() instanceof Panel && list().length == 4);
		key(-20, () -> Emu.top() instanceof Panel && list().length == 3);
		assertEquals(str(159), list()[2][1]);
		int green = pixel(list()[1][0], 12, 12), red = pixel(list()[2][0], 12, 12);
		// With alpha dropped, c >> 16 is red and c >> 8 & 255 is green: the icon in row 1 must be
		// greener than it is red, and the one in row 2 redder than it is green.
		assertTrue((green >> 8 & 255) > (green >> 16) && (red >> 16) > (red >> 8 & 255));
		steps(-5, v, () -> Cursor.row);
		// Row v puts the toy in slot -1 - v; for example, the red view (v = 2) gives slot -3.
		key(-20, () -> CityScene.mode == 7 && s.hovered.slot == -1 - v);
	}

	static int droppings()
	{
		int size = 0;
		// Sums stages rather than objects: droppings of stage 3 and stage 5 give 8.
		for (Game g = s.firstObject; g != null; g = g.prev)
			size += g.isDroppings() ? g.stage : 0;
		return size;
	}

	static void clear(int type)
	{
		// removeObject leaves the removed object's prev link in place, as BuildingTest checks, so
		// the walk carries on past it.
		for (Game g = s.firstObject; g != null; g = g.prev)
			if (g.type.index == type)
				s.removeObject(g);
	}

	static Game put(int type, int stage, short[] at)
	{
		Game g = new Game();
		g.type = ItemType.all[type];
		// stage and pos are written after load(), so they are the values the object starts with.
		g.load();
		g.stage = (byte) stage;
		// A copy, so later moves of the object never change the caller's array, such as a worker's
		// position.
		g.pos = at.clone();
		s.addObject(g);
		return g;
	}

	// Wakes the animals and gives them the point to walk to.
	static void wake(short[] goal)
	{
		for (Worker w = s.firstWorker; w != null; w = w.nextWorker)
		{
			w.restUntil = 0;
			// Each animal gets its own copy of the goal.
			w.goal = goal.clone();
		}
	}

	@Test
	public void a_adoptingListsThePriceAndPutsDownChargesAndNamesTheAnimalAtTheCursor() throws Exception
	{
		// Key 1 opens the adoption list, whose first row shows the name and the $8000 price in
		// green.
		key(49, () -> Emu.top() instanceof Panel);
		assertEquals(tiger + "\n#00FF00$ 8000", list()[0][1]);
		key(-20, () -> CityScene.mode == 2);
		Worker w = (Worker) s.hovered;
		int x = w.pos[0];
		key(-5, () -> w.pos[0] != x);
		place();
		assertSame(w, s.firstWorker);
		assertEquals(tiger + " 1", w.label);
		assertEquals(0, w.side);
		// 37000 less the 8000 price.
		assertEquals(29000, CityScene.money);
		Emu.until(() -> tip().equals(tiger + " 1" + str(170)));
	}

	@Test
	public void b_adoptingIsRefusedWhenUnhappyAndBeyondTwo_theSecondIsNo2OnTheOtherSide() throws Exception
	{
		set(stats, 35, 0, 0, 0);
		// Low stats and a zero need 4 bring the exhibit average under 40, where adoption is
		// refused with str(182).
		needs[4] = 0;
		Emu.until(() -> CityScene.avgProgress < 40);
		key(49, () -> shows(str(182)));
		key(-20, () -> Emu.top() == s);
		set(stats, 100, 100, 100, 100);
		set(needs, 100, 100, 100, 0, 100);
		// The average must pass 90 before the second adoption goes through.
		Emu.until(() -> CityScene.avgProgress > 90);
		key(49, () -> Emu.top() instanceof Panel);
		key(-20, () -> CityScene.mode == 2);
		place();
		assertEquals(tiger + " 2", w(1).label);
		// The second animal gets number 2 and is put on side 1.
		assertEquals(1, w(1).side);
		// Once need 3 is back at 100, a third adoption is refused with str(173).
		Emu.until(() -> needs[3] == 100);
		key(49, () -> shows(str(173)));
		key(-20, () -> Emu.top() == s);
	}

	@Test
	public void c_animalsWalkToTheirFoodEatAndLeaveDroppingsAsBigAsTheMeal() throws Exception
	{
		Game meat = put(25, 100, w(0).pos);
		// The goal is one tile (256 units) to the left of the meat, so the animals first walk away
		// from it.
		wake(new short[] {(short) (meat.pos[0] - 256), meat.pos[1]});
		Emu.until(() -> w(0).pos[0] < meat.pos[0] - 200);
		// Lowering need 0 to 50 sends the animals to eat.
		needs[0] = 50;
		Emu.until(() -> meat.stage < 100);
		Emu.until(() -> needs[0] > 95);
		Emu.until(() -> s.objectCounts[0] > 0 && w(0).gut + w(1).gut == 0);
		// Everything eaten comes out: the droppings' stages add up to 100 less what is left of the
		// meat.
		assertEquals(100 - meat.stage, droppings());
	}

	@Test
	public void d_animalMenuCyclesMovesShowsLiveStatsPlaysBathesTreatsDescribes() throws Exception
	{
		// Key 3 lists the animals; row 1 is the second animal.
		key(51, () -> Emu.top() instanceof Panel);
		assertEquals(w(1).label, list()[1][1]);
		key(-20, () -> CityScene.mode == 4 && Emu.top() instanceof MainMenu);
		key(-20, () -> s.selected == w(1) && Emu.top() == s);
		Worker w = w(1);
		int x = w.pos[0];
		// Entry 1 lifts the animal, which counts as gone while it is carried.
		menu(1, () -> CityScene.mode == 3 && w.gone);
		key(-2, () -> w.pos[0] != x);
		place();
		assertTrue(CityScene.mode == 4 && !w.gone);
		menu(2, () -> Emu.top().kind == 0);
		steps(-6, 2, () -> Cursor.row);
		Object bar = list()[2][0];
		stats[1] = 100;
		// Polls until the bar repaints at the full stat's colour.
		Emu.until(() -> pixel(bar, 100, 10) == ZooMIDlet.colorFor(stats[1]));
		stats[1] = 5;
		// At stat 5 the bar shows 0x393C39 at that point, and the row text follows the new value.
		Emu.until(() -> pixel(bar, 100, 10) == 0x393C39 && list()[2][1].equals(str(150) + ": " + stats[1]));
		key(-21, () -> Emu.top() == s);
		toy(2);
		// The red toy raises need 4 from 50 by at least 9.
		needs[4] = 50;
		key(-20, () -> needs[4] >= 59);
		key(-21, () -> CityScene.mode == 4);
		set(needs, 100, 40, 40);
		// Entry 4 raises need 2 and entry 5 raises need 1, each from 40 to 69 or more; entry 6
		// shows str(141).
		menu(4, () -> needs[2] >= 69);
		menu(5, () -> needs[1] >= 69);
		menu(6, () -> shows(str(141)));
		key(-20, () -> Emu.top() == s);
	}

	@Test
	public void e_hashShowsNameAndStatsAndTheTipFollowsThem() throws Exception
	{
		// Key # puts the selected animal's name and stats in the tip.
		key(35, () -> tip().startsWith(s.selected.label) && tip().contains(str(149) + ": "));
		stats[3] = 3;
		// A stat changed afterwards shows up in the tip without another key press.
		Emu.until(() -> tip().matches(".*" + str(152) + ": \\d"));
		key(-21, () -> CityScene.mode == 0);
	}

	@Test
	public void f_eachStatStepsTowardsWhatNeedsExhibitAndDroppingsMakeIt() throws Exception
	{
		set(needs, 70, 100, 100, 100, 100);
		// With need 0 at 70, stat 1 falls from 90.
		stats[1] = 90;
		Emu.until(() -> stats[1] < 87);
		needs[0] = 100;
		stats[2] = 90;
		// Six stage-50 droppings at the first animal's goal lower stat 2, and removing them lets
		// it climb again.
		for (int i = 0; i < 6; i++)
			put(0, 50, w(0).goal);
		Emu.until(() -> stats[2] < 87);
		clear(0);
		Emu.until(() -> stats[2] > 88);
		clear(15);
		// Fit is 60 with no type-15 objects, 80 with one and 100 with three, and both animals read
		// the same value.
		assertEquals(60, w(0).fit);
		put(15, 0, w(0).goal);
		assertEquals(80, w(1).fit);
		put(15, 0, w(0).goal);
		put(15, 0, w(0).goal);
		assertEquals(100, w(0).fit);
		stats[3] = 97;
		// Stat 3 climbs from 97 to exactly 100 and no further.
		Emu.until(() -> stats[3] == 100);
		stats[0] = 90;
		needs[4] = 0;
		// Need 4 at 0 pulls stat 0 down; the need is restored afterwards for the later tests.
		Emu.until(() -> stats[0] < 87);
		needs[4] = 100;
	}

	@Test
	public void g_aNeedBelow25IsAskedForOnceAndThankedForWhenMet() throws Exception
	{
		clear(25);
		updates(2);
		// Need indices 0, 1, 2 and 4, followed by the string ids of their requests in the same
		// order.
		int[] need = {0, 1, 2, 4, 168, 167, 171, 172};
		for (int i = 0; i < 4; i++)
		{
			int k = need[i];
			String ask = s.firstWorker.label + str(need[i + 4]);
			needs[k] = 10;
			Emu.until(() -> tip().equals(ask));
			// Overwriting the tip and then waiting four updates shows that the request is not
			// repeated.
			GameCanvas.showTip("-", false);
			updates(4);
			assertEquals("-", tip());
			needs[k] = 100;
			Emu.until(() -> tip().endsWith(str(169)));
		}
	}

	@Test
	public void h_onlyTheFavouriteFoodIsEatenAndEatenUpFoodGoes() throws Exception
	{
		clear(0);
		// Leaves go at the second animal and a stage-3 meat at the first, and both animals are
		// sent to the first animal's spot.
		Game leaves = put(26, 100, w(1).pos);
		Game meat = put(25, 3, w(0).pos);
		wake(w(0).pos);
		needs[0] = 50;
		Emu.until(() -> meat.gone && s.objectCounts[0] > 0 && w(0).gut + w(1).gut == 0);
		assertEquals(0, s.objectCounts[25]);
		// The three stages of the meal come out as droppings, and the eaten meat leaves the object
		// list.
		assertEquals(3, droppings());
		updates(12);
		// The leaves stay whole because no animal here eats them.
		assertEquals(100, leaves.stage);
		needs[0] = 100;
	}

	@Test
	public void i_aHappyPairHasABabySoldFor3000_anUnhappyOneNot() throws Exception
	{
		Worker f = w(0).side == 0 ? w(0) : w(1);
		set(needs, 100, 100, 100, 100, 0);
		stats[0] = 70;
		// One short of BIRTH.
		f.love = Worker.BIRTH - 1;
		int money = CityScene.money;
		updates(12);
		// With need 4 at 0 and stat 0 at 70, love does not grow over 12 updates.
		assertEquals(Worker.BIRTH - 1, f.love);
		needs[4] = 100;
		stats[0] = 100;
		Emu.until(() -> shows(str(178) + tiger + str(179) + tiger + str(180)));
		assertEquals(money + 3000, CityScene.money);
		key(-20, () -> Emu.top() == s);
	}

	// 1 if the mood icon is in every frame painted over 0.8 s, 3 if in some.
	static int icon() throws Exception
	{
		int seen = 0;
		Image i = Image.createImage(176, 204);
		// 14 frames 60 ms apart cover about 0.84 s; a result of 2 alone means the icon never
		// showed.
		for (int n = 0; n < 14; n++, Thread.sleep(60))
		{
			ZooMIDlet.screen.paintFrame(i.getGraphics());
			seen |= pixel(i, 62, 174) == 0xA08040 ? 1 : 2;
		}
		return seen;
	}

	@Test
	public void j_theMoodBarBlinksBelow45AndWarnsOnceBelow20() throws Exception
	{
		Emu.until(() -> CityScene.avgProgress > 45);
		assertEquals(1, icon());
		stats[0] = 30;
		Emu.until(() -> CityScene.avgProgress < 45);
		// Below 45 the icon comes and goes.
		assertEquals(3, icon());
		stats[0] = 10;
		Emu.until(() -> shows(str(182)));
		key(-20, () -> Emu.top() == s);
		updates(12);
		// After the warning is closed and 12 more updates pass, no second warning shows, although
		// the average stays under 20.
		assertTrue(Emu.top() == s && CityScene.avgProgress < 20);
	}

	@Test
	public void k_bathTreatAndToysKeepTheirCooldownsAndStopAt100() throws Exception
	{
		key(51, () -> Emu.top() instanceof Panel);
		key(-20, () -> Emu.top() instanceof MainMenu);
		// Closing the animal menu keeps the animal selected in mode 4.
		key(-21, () -> CityScene.mode == 4 && Emu.top() == s);
		Worker w = (Worker) s.selected;
		set(needs, 100, 40, 40);
		long t = System.currentTimeMillis();
		menu(4, () -> needs[2] >= 69);
		// After a treat, the next one is allowed 3 to 7 seconds later.
		assertTrue(w.nextTreatMillis >= t + 3000 && w.nextTreatMillis <= System.currentTimeMillis() + 7000);
		// Pushing the cooldown a minute ahead makes the next treat do nothing but return to the
		// scene.
		w.nextTreatMillis += 60000;
		menu(4, () -> Emu.top() == s);
		menu(5, () -> needs[1] >= 69);
		w.nextPlayMillis += 60000;
		menu(5, () -> Emu.top() == s);
		updates(2);
		// Neither need rose past 70 while the cooldowns were running.
		assertTrue(needs[2] <= 70 && needs[1] <= 70);
		needs[2] = 80;
		menu(4, () -> needs[2] > 95);
		// Treats and toys never push a need past 100.
		assertTrue(needs[2] <= 100);
		toy(2);
		needs[4] = 95;
		key(-20, () -> needs[4] > 95);
		assertTrue(needs[4] <= 100);
		needs[4] = 50;
		// A second toy press sent at once, without waiting for its effect, must not raise need 4.
		Emu.key(-20);
		updates(2);
		assertTrue(needs[4] <= 50);
		Thread.sleep(1000);
		key(-20, () -> needs[4] >= 59);
		key(-21, () -> CityScene.mode == 4);
		toy(0);
		// With the view-0 toy and the scene timer and reaction cleared, a press sets reaction 1
		// without raising need 4.
		s.nextTimerMillis = 0;
		needs[4] = 50;
		w.reactUntil = 0;
		key(-20, () -> w.reactUntil > 0);
		assertEquals(1, w.reaction);
		assertTrue(needs[4] <= 50);
	}
}
