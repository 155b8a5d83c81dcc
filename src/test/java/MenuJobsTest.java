/*
 * Drives a started game's main menu with emulated key presses and checks loading, highlight
 * movement, quick help, the help and options page, the version panel and the exit dialog. All
 * tests share one MIDlet and begin where the previous one left the screen, so each ends back on
 * the top page (leftCmd 8). menu() and panelText() read the component on top of ZooMIDlet.screen;
 * panelText gives the first line of a Panel's Label cursor, or null for anything else.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game started as the emulator starts it, its main menu driven with the phone's keys. The
 * tests run in name order on the one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest
{
    static ZooMIDlet midlet;

    @BeforeClass
    public static void start() throws Exception
    {
        midlet = Emu.game();
    }

    static MainMenu menu()
    {
        return (MainMenu) ZooMIDlet.screen.currentMenu;
    }

    static String panelText()
    {
        Component top = ZooMIDlet.screen.currentMenu;
        // A null return becomes the text "null" through String.valueOf in the callers, so their
        // startsWith checks fail until a Label panel is showing.
        return top instanceof Panel ? ((Label) ((Panel) top).cursor).lines[0] : null;
    }

    @Test
    public void a_loadingReadsEveryImageAndItemFile() throws Exception
    {
        // Every image index below 41 must have loaded, except paths under /ui and indices 36 and
        // 40.
        for (int i = 0; i < 41; i++)
            if (!GameAssets.imagePaths[i].startsWith("/ui") && i != 36 && i != 40)
                assertNotNull(GameAssets.imagePaths[i], GameGraphics.images[i]);
        // An item must be loaded exactly where a zoo file path exists, so null paths must leave
        // null items.
        for (int i = 0; i < GameAssets.zooFiles.length; i++)
            for (int j = 0; j < GameAssets.zooFiles[i].length; j++)
                assertEquals(GameAssets.zooFiles[i][j] != null, GameAssets.loadedItems[i][j] != null);
        Emu.until(() -> MainMenu.lastLabel == "开始");
        assertEquals(8, menu().leftCmd);
    }

    @Test
    public void b_arrowsAndDigitsMoveTheHighlightWithinThePage() throws Exception
    {
        Emu.key(-1);
        Emu.key(-6);
        // Digit keys arrive as char codes, and '8' (56) and '2' (50) act as down and up: the
        // arrows leave item 1 highlighted, '8' moves to 2 and '2' returns to 1.
        Emu.key(56);
        Emu.until(() -> MainMenu.selectedCmd == 2);
        Emu.key(50);
        Emu.until(() -> MainMenu.selectedCmd == 1);
        // Nine presses overshoot items 0 to 8, so reaching 8 and then 0 shows that the highlight
        // stops at each end rather than wrapping.
        for (int i = 0; i < 9; i++)
            Emu.key(-6);
        Emu.until(() -> MainMenu.selectedCmd == 8 && "退出".equals(MainMenu.lastLabel));
        for (int i = 0; i < 9; i++)
            Emu.key(-1);
        Emu.until(() -> MainMenu.selectedCmd == 0);
    }

    @Test
    public void c_starShowsQuickHelpAndBackCloses() throws Exception
    {
        // '*' (42) opens quick help, whose label must be the start of string 234.
        Emu.key(42);
        Emu.until(() -> GameAssets.getString(234).startsWith(String.valueOf(panelText())));
        Emu.key(-21);
        Emu.until(() -> ZooMIDlet.screen.currentMenu instanceof MainMenu);
    }

    @Test
    public void d_helpPageTogglesSoundAndVibrationAndShowsPhotoHelp() throws Exception
    {
        // The old values are kept so the waits below can see each toggle flip.
        byte sound = ZooMIDlet.soundOn, vibration = ZooMIDlet.vibrationOn;
        Emu.key(-6);
        Emu.key(-6);
        // Two downs reach item 2, and '5' (53) opens it: the help and options page, with left
        // command 4 and 振动 as the last label drawn.
        Emu.key(53);
        Emu.until(() -> menu().leftCmd == 4 && "振动".equals(MainMenu.lastLabel));
        // FIRE (-20) on 振动 flips vibration; three downs and the right soft key then flip sound,
        // and the row shows 声音 followed by string 39 plus the old sound value.
        Emu.key(-20);
        Emu.until(() -> ZooMIDlet.vibrationOn != vibration);
        for (int i = 0; i < 3; i++)
            Emu.key(-6);
        Emu.key(-22);
        Emu.until(() -> ZooMIDlet.soundOn != sound && MainMenu.lastLabel.equals("声音" + GameAssets.getString(39 + sound)));
        // One up and FIRE open the photo help, string 235.
        Emu.key(-1);
        Emu.key(-20);
        Emu.until(() -> GameAssets.getString(235).startsWith(String.valueOf(panelText())));
        Emu.key(-21);
        Emu.until(() -> ZooMIDlet.screen.currentMenu instanceof MainMenu);
        Emu.key(-21);
        Emu.until(() -> menu().leftCmd == 8);
    }

    @Test
    public void da_versionIsTheDescriptorsMidletVersion() throws Exception
    {
        // 帮助与选项, still selected from the test before; 版本 is its last item.
        Emu.key(-20);
        Emu.until(() -> menu().leftCmd == 4);
        for (int i = 0; i < 6; i++)
            Emu.key(-6);
        Emu.key(-20);
        // The panel joins string 232 with the MIDlet version 1.0.
        Emu.until(() -> (GameAssets.getString(232) + " 1.0").equals(panelText()));
        Emu.key(-21);
        Emu.until(() -> ZooMIDlet.screen.currentMenu instanceof MainMenu);
        Emu.key(-21);
        Emu.until(() -> menu().leftCmd == 8);
    }

    @Test
    public void e_backOnTheTopPageAsksAndYesSavesTheSettingsAndEnds() throws Exception
    {
        byte sound = ZooMIDlet.soundOn;
        // Back (-21) on the top page asks with string 185, and the right soft key answers yes.
        Emu.key(-21);
        Emu.until(() -> GameAssets.getString(185).equals(panelText()));
        Emu.key(-22);
        // The private destroyed field of the MIDlet class is polled to see when the game has
        // ended.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Emu.until(() -> {
            try
            {
                return destroyed.getBoolean(midlet);
            }
            catch (IllegalAccessException e)
            {
                throw new AssertionError(e);
            }
        });
        // The next start of the MIDlet reads them back.
        ZooMIDlet.soundOn ^= 1;
        new ZooMIDlet();
        ZooMIDlet.initAudio();
        assertEquals(sound, ZooMIDlet.soundOn);
    }
}
