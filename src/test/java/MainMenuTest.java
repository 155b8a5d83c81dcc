import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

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
		assertEquals(0, MainMenu.create(1).itemMasks[0] & 1 << 2);
		ZooMIDlet.menuFlag = 1;
		assertTrue((MainMenu.create(1).itemMasks[0] & 1 << 2) != 0);
	}

	@Test
	public void moreViewOpensOnSelectAndClosesOnTheRightSoftKey() {
		MainMenu m = MainMenu.create(0);
		GameGraphics g = GameGraphics.wrapGraphics(Image.createImage(176, 204).getGraphics());
		for (int i = 0; i < 4; i++)
			m.onKeyDown(-6);
		GameScreen.lastKey = -20;
		m.paintBody(g);
		assertSame("更多精彩", MainMenu.lastLabel);
		assertFalse(MainMenu.showingMain);
		assertEquals(0, GameScreen.lastKey);
		GameScreen.lastKey = -22;
		m.paintBody(g);
		assertTrue(MainMenu.showingMain);
	}

	@Test
	public void digitsFillThePhoneNumberAndStarDeletes() {
		ZooMIDlet.phoneNumber = "";
		ZooMIDlet.phoneNumberLength = 3;
		for (int key = 49; key <= 52; key++)
			MainMenu.handleDigit(key);
		assertEquals("123", ZooMIDlet.phoneNumber);
		MainMenu.handleDigit(42);
		assertEquals("12", ZooMIDlet.phoneNumber);
	}
}
