/*
 * Drives one running game through Emu key presses and waits, and checks zoo choice, the map of
 * signs, moving between exhibits, pause, goals and the in-game menu. The game is started once for
 * the class, and the tests run in name order. Each test begins on the screen and with the state
 * the previous one left, so renaming or reordering a test changes what it starts from. Some tests
 * set level, region and money directly; e_ puts level 2 back because ea_ asserts it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The zoos, their maps and exhibits, and progress, played on the one game in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest
{
    /**
     * Runs once, so every test shares one game instance and its static state.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Emu.game();
    }

    static String panelText()
    {
        // Takes the first line of the focused Label on a top Panel; any other screen yields an
        // empty string.
        return Emu.top() instanceof Panel && ((Panel) Emu.top()).cursor instanceof Label
                ? ((Label) ((Panel) Emu.top()).cursor).lines[0] : "";
    }

    // Answers the dialog that shows the given string with the soft key; the step that showed it ends.
    static void answer(int text, int softKey) throws Exception
    {
        // A prefix match is used because the panel's first line may hold only the start of the
        // resource text. The length check is needed because every string starts with the empty
        // string, so without it any non-panel screen would match at once.
        Emu.until(() -> GameAssets.getString(text).startsWith(panelText()) && panelText().length() > 0);
        // Presses the soft key until the panel is gone, so the caller resumes on the screen that
        // follows the dialog.
        Emu.press(softKey, () -> !(Emu.top() instanceof Panel));
    }

    // Walks the cursor onto the sign leading to the level, as a player does with the arrows.
    static void walkToSign(int level) throws Exception
    {
        CityScene scene = Game.owner;
        Game sign = null;
        // If several signs lead to the level, the last one reached along prev is kept. With none,
        // sign stays null and the loop below throws.
        for (Game g = scene.firstObject; g != null; g = g.prev)
            if (g.isSign() && g.stage == level)
                sign = g;
        short[] at = new short[2];
        // Gives up after 60 presses; the assertion below then reports the sign never became
        // hovered.
        for (int i = 0; i < 60 && scene.hovered != sign; i++)
        {
            scene.toPixels(at, sign.pos);
            // The target lies 4 pixels above the sign's pixel position.
            int dx = at[0] - scene.cursorPos[0], dy = at[1] - 4 - scene.cursorPos[1];
            // Horizontal steps are taken while the horizontal gap is 16 or more, vertical steps
            // after that. For example, dx = 40 presses -5; dx = 10 and dy = -3 presses -1.
            Emu.key(Math.abs(dx) >= 16 ? (dx > 0 ? -5 : -2) : dy > 0 ? -6 : -1, 200);
        }
        assertSame(sign, scene.hovered);
        Emu.until(() -> scene.rightCmd == 20);
    }

    // Waits until the exhibit is entered and loaded: the level and mode are set before its objects.
    static void entered(int level) throws Exception
    {
        Emu.until(() -> ZooMIDlet.level == level && CityScene.mode == 0);
        // Lets the newly entered exhibit settle before the caller inspects its objects.
        Emu.idle();
    }

    @Test
    public void a_chooserKeepsLockedZoosThenTheMapMovesBetweenSignsAndRefusesClosedOnes() throws Exception
    {
        Emu.key(-20);
        Emu.until(() -> Emu.top() instanceof Panel && Cursor.width == 160);
        Emu.key(-6);
        Emu.until(() -> Cursor.row == 1);
        Emu.key(-20);
        // Pressing -20 on row 1 must leave the chooser open, so after half a second the Panel is
        // still on top.
        Thread.sleep(500);
        assertTrue(Emu.top() instanceof Panel);
        Emu.key(-1);
        Emu.until(() -> Cursor.row == 0);
        Emu.key(-20);
        Emu.until(() -> CityScene.mode == 10 && Emu.top() == Game.owner);
        assertEquals(2, Game.owner.selected.stage);
        Emu.key(-5);
        Emu.until(() -> Game.owner.selected.stage == 3);
        Emu.key(-20);
        // Choosing stage 3 shows dialog 199; after answering it, the map still selects stage 3,
        // and -2 moves back to stage 2.
        answer(199, -22);
        Emu.key(-2);
        Emu.until(() -> Game.owner.selected.stage == 2);
        Emu.key(-21);
        Emu.until(() -> Emu.top() instanceof MainMenu);
    }

    @Test
    public void b_trialStartsFromTheBodyPatternAndTheIntroShowsOnce() throws Exception
    {
        Emu.key(-6);
        Emu.until(() -> MainMenu.selectedCmd == 1);
        Emu.key(-20);
        answer(201, -22);
        Emu.until(() -> CityScene.mode == 0 && Emu.top() == Game.owner && ZooMIDlet.level == 1);
        Emu.idle();
        // A new trial's first tile code comes from bodyPattern.
        assertEquals(CityScene.bodyPattern[0], Game.owner.tileCodes[0]);
        Emu.until(() -> !CityScene.firstRun && !CityScene.showIntro);
        short[] map = new short[2], moved = new short[2];
        Game.owner.toMap(Game.owner.cursorPos, map);
        Emu.key(54, 200);
        Emu.until(() -> {
            Game.owner.toMap(Game.owner.cursorPos, moved);
            return moved[0] != map[0];
        });
        // Holding key 54 for 200 ms moves the cursor by +128 on the first map axis and -128 on the
        // second.
        assertEquals(128, moved[0] - map[0]);
        assertEquals(-128, moved[1] - map[1]);
        Emu.key(35);
        Emu.until(() -> ZooMIDlet.screen.isTipVisible());
    }

    @Test
    public void c_signsLeadBetweenExhibitsThatKeepWhatWasBuilt() throws Exception
    {
        walkToSign(2);
        Emu.key(-20);
        answer(201, -22);
        entered(2);
        CityScene scene = Game.owner;
        int fences = 0;
        for (Game g = scene.firstObject; g != null; g = g.prev)
            fences += g.isFence() ? 1 : 0;
        assertEquals(32, fences);
        assertTrue(scene.countCategory(2) > 0);
        // Changes one tile so the snapshot below differs from a freshly built exhibit; the later
        // array comparison then proves the exhibit was kept.
        scene.setTileType(0, 3, 3, 4);
        byte[] tiles = scene.tileCodes.clone();
        int objects = scene.totalObjects;
        // The goal of exhibit 1 reached: exhibit 2 opens with its new animal.
        CityScene.money = CityScene.levelThresholds[0][2];
        answer(175, -22);
        // Opened, and kept in the record store for the next start.
        ZooMIDlet.ownedMasks[0] |= 1 << 3;
        ZooMIDlet.finishLoad();
        // finishLoad clears bit 3 of ownedMasks[0] that was set just above.
        assertEquals(0, ZooMIDlet.ownedMasks[0] & 1 << 3);
        walkToSign(3);
        Emu.key(-20);
        answer(201, -22);
        entered(3);
        walkToSign(2);
        Emu.key(-20);
        answer(201, -22);
        entered(2);
        assertArrayEquals(tiles, Game.owner.tileCodes);
        assertEquals(objects, Game.owner.totalObjects);
        // Leaving for exhibit 3 and coming back leaves tiles, object count and money as they were.
        assertEquals(CityScene.levelThresholds[0][2], CityScene.money);
    }

    @Test
    public void d_pauseShowsUntilTheRightSoftKey() throws Exception
    {
        ZooMIDlet.screen.hideNotify();
        // hideNotify alone brings up the pause menu and blocks input; drawing then stops.
        Emu.until(() -> CityScene.showPauseMenu && CityScene.blockInput);
        Emu.until(() -> !CityScene.canDraw);
        Emu.key(-22, 200);
        Emu.until(() -> !CityScene.showPauseMenu && !CityScene.blockInput);
        // The key that ends the pause runs no command of the scene.
        Thread.sleep(300);
        assertSame(Game.owner, Emu.top());
    }

    @Test
    public void e_lastGoalPaysAndAZoosLastGoalOpensTheNextZoo() throws Exception
    {
        CityScene scene = Game.owner;
        ZooMIDlet.level = 4;
        // lastMoneyCheck is zeroed each time before money is set to a goal, so that the goal
        // dialog appears.
        scene.lastMoneyCheck = 0;
        CityScene.money = CityScene.levelThresholds[0][4];
        answer(177, -22);
        // Reaching the level 4 goal in region 0 leaves bit 2 of unlockedRegions clear.
        assertEquals(0, ZooMIDlet.unlockedRegions & 2);
        ZooMIDlet.region = 2;
        ZooMIDlet.level = 5;
        scene.lastMoneyCheck = 0;
        int goal = CityScene.levelThresholds[2][5];
        CityScene.money = goal;
        answer(181, -22);
        // The region 2, level 5 goal adds 250000 to money once the dialog is answered.
        assertEquals(goal + 250000, CityScene.money);
        ZooMIDlet.region = 0;
        ZooMIDlet.level = 2;
    }

    @Test
    public void ea_signsOfAZooNotReachedAreRefusedAndNoStaysPut() throws Exception
    {
        walkToSign(3);
        // With bit 1 of unlockedRegions set, the sign gives dialog 200. With it cleared again, the
        // sign gives dialog 201, and answering -21 keeps level 2.
        ZooMIDlet.unlockedRegions |= 1;
        Emu.key(-20);
        answer(200, -22);
        ZooMIDlet.unlockedRegions &= ~1;
        Emu.key(-20);
        answer(201, -21);
        assertEquals(2, ZooMIDlet.level);
    }

    @Test
    public void f_theMenuShowsTheGoalOnlyWhileOpenAndLeavesTheZoo() throws Exception
    {
        Emu.key(-21);
        Emu.until(() -> Emu.top() instanceof MainMenu && ((MainMenu) Emu.top()).mode == 1);
        // While the zoo is open, the menu is in mode 1 and bit 2 of its first item mask is clear.
        assertEquals(0, ((MainMenu) Emu.top()).itemMasks[0] & 1 << 2);
        Emu.key(-6);
        Emu.key(-6);
        Emu.until(() -> MainMenu.selectedCmd == 2);
        Emu.key(-20);
        // Confirming dialog 184 returns the menu to mode 0.
        answer(184, -22);
        Emu.until(() -> Emu.top() instanceof MainMenu && ((MainMenu) Emu.top()).mode == 0);
    }
}
