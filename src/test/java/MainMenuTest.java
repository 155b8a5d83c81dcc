/*
 * Builds the exhibit menu of record 1 with ZooMIDlet.menuFlag at 0 and then at 1, and checks one
 * item's mask bit each time; the static setup boots the emulator and makes one GameScreen first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus of /menu.dat, driven through the Component methods GameScreen calls. */
public class MainMenuTest {
	@BeforeClass
	public static void phone() {
		Emu.boot();
		// loadMenu reads /menu.dat through ZooMIDlet.instance's class
		ZooMIDlet.instance = new MainMenuTest();
		new GameScreen();
	}

	// record 1: entry 2 挑战目标 (type 8) leaves the top page of an exhibit's menu once its goal is reached
	@Test
	public void loadMenuHidesGoalInfoOnceTheGoalIsReached() {
		ZooMIDlet.menuFlag = 0;
		// Bit 2 of itemMasks[0] stands for entry 2 of the top page: it is clear with the flag at 0
		// and set with the flag at 1.
		assertEquals(0, MainMenu.create(1).itemMasks[0] & 1 << 2);
		ZooMIDlet.menuFlag = 1;
		assertTrue((MainMenu.create(1).itemMasks[0] & 1 << 2) != 0);
	}
}
