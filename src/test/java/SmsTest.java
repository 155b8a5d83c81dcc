/*
 * Drives the game's SMS features with keys on one running game, in name order: the
 * recommend-a-friend view, the '*' offers in an exhibit, the low-cash and low-mood prompts, paid
 * grants, the score upload, the sending screen, the message built for each dialog type, and the
 * closing portal view. sms() reads back each prepared message through SmsSender's private instance
 * and message fields, prefixed by its address. The tests rely on state left by earlier ones, such
 * as the scene opened in c_, the prompt markers and the settings that i_ changes.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The SMS features on one game, in name order. Every send fails in the emulator (unpaid); only f_
 * sets SmsSender.sent (paid) itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest
{
    static ZooMIDlet midlet;
    static CityScene scene;
    /**
     * Collects the texts the emulator host shows, so that z_ can find the portal address it was
     * asked to open.
     */
    static StringBuffer hostMessages = new StringBuffer();

    @BeforeClass
    public static void start() throws Exception
    {
        midlet = Emu.game();
        Message.addListener(new MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable t)
            {
                hostMessages.append(text);
            }
        });
    }

    // These screens read the held key in paint, which may miss a press on a busy machine: pressed
    // again until it shows. Paints run on the display thread Emu.key waits for: none is seen twice.
    static void hold(int key, BooleanSupplier then) throws Exception
    {
        do
            Emu.key(key, 250);
        while (!then.getAsBoolean());
    }

    // The last SMS prepared.
    static String sms()
    {
        try
        {
            Field i = SmsSender.class.getDeclaredField("instance"), m = SmsSender.class.getDeclaredField("message");
            i.setAccessible(true);
            m.setAccessible(true);
            // Address and message are joined by a space.
            return SmsSender.address + " " + m.get(i.get(null));
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static void openView(String label) throws Exception
    {
        Emu.until(() -> label.equals(MainMenu.lastLabel));
        // The right soft key opens the highlighted item's view, and showingMain turning false
        // shows the view is open.
        hold(-22, () -> !MainMenu.showingMain);
    }

    // '*' in the exhibit, then the digit key of the offer of that dialog type.
    static void offer(int key, int type) throws Exception
    {
        // '*' (42) leaves the normal view; the digit key then opens an offer, whose type is
        // checked through SmsSender.dialogType.
        hold(42, () -> !CityScene.normalView);
        hold(key, () -> CityScene.showResults && SmsSender.dialogType == type);
    }

    // The right soft key sends; the send ends.
    static void send() throws Exception
    {
        // The right soft key starts the send, seen as pending or, if it ends at once, as the
        // dialog closing; then the wait lasts until the send is neither pending nor failed.
        hold(-22, () -> SmsSender.pending || !CityScene.showResults);
        Emu.until(() -> !CityScene.showResults && !SmsSender.pending && !SmsSender.failed);
    }

    static void back() throws Exception
    {
        hold(-21, () -> !CityScene.showResults);
    }

    static void backToGame() throws Exception
    {
        hold(-21, () -> CityScene.normalView && !CityScene.blockInput);
    }

    @Test
    public void a_recommendAFriendSendsToTheNumberThenToTheServiceWhileTheMenuWaits() throws Exception
    {
        for (int i = 0; i < 5; i++)
            Emu.key(-6);
        openView("推荐好友");
        MainMenu menu = (MainMenu) ZooMIDlet.screen.currentMenu;
        // Pressing down until the menu scrolls to -10 leaves item 5, the number field,
        // highlighted.
        hold(-6, () -> menu.scrollY == -10);
        assertEquals(5, MainMenu.selectedCmd);
        // The number is typed as the char codes of its digits.
        for (char c : "13912345678".toCharArray())
            Emu.key(c);
        // address is cleared so the wait can see the send that the left soft key starts.
        SmsSender.address = null;
        hold(-21, () -> SmsSender.address != null);
        // Two messages follow: the recommendation to the typed number, then a report to the
        // service number that names it.
        Emu.until(() -> sms().startsWith("sms://13912345678 强烈推荐手机游戏"));
        Emu.until(() -> sms().equals("sms://10000000 YXTJ00 U000000 13912345678"));
        Emu.until(() -> !SmsSender.pending && !SmsSender.failed && !MainMenu.waitingReply);
        hold(-22, () -> MainMenu.showingMain);
        // Up from item 5 lands on 4, so the highlight kept its place across the view.
        Emu.key(-1);
        Emu.until(() -> MainMenu.selectedCmd == 4);
    }

    @Test
    public void b_theNumberTakesDigitsUpToItsLengthStarDeletesAndOnlyAFullOneIsSent() throws Exception
    {
        Emu.key(-6);
        openView("推荐好友");
        assertEquals("", ZooMIDlet.phoneNumber);
        // '*' on an empty number changes nothing; of twelve digits 0 to 9, 0, 1 only the first
        // eleven are taken, and '*' then removes the last.
        Emu.key(42);
        for (int i = 0; i < 12; i++)
            Emu.key(48 + i % 10);
        assertEquals("01234567890", ZooMIDlet.phoneNumber);
        Emu.key(42);
        assertEquals("0123456789", ZooMIDlet.phoneNumber);
        SmsSender.address = null;
        // A 10-digit number sends nothing: address stays null and no reply is awaited.
        Emu.key(-21, 250);
        assertNull(SmsSender.address);
        assertFalse(MainMenu.waitingReply);
        hold(-22, () -> MainMenu.showingMain);
    }

    @Test
    public void c_starOffersFailToSendAndGrantNothingWhileTheGameWaits() throws Exception
    {
        for (int i = 0; i < 5; i++)
            Emu.key(-1);
        Emu.until(() -> MainMenu.selectedCmd == 0);
        scene = Emu.exhibit();
        // The intro must be over before the tip is shown, because the offer is expected to hide
        // it.
        Emu.until(() -> CityScene.hasPlayed && !CityScene.showIntro);
        GameCanvas.showToast("tip", 4, 24, false, -1, 0, 4000);
        // '1' (49) opens offer type 7.
        offer(49, 7);
        assertFalse(ZooMIDlet.screen.isTipVisible());
        // '1' opened the offer, not the scene's adopt list
        assertSame(scene, ZooMIDlet.screen.currentMenu);
        // bucketEpoch must not change during the offers and must change once the game is back.
        byte epoch = scene.bucketEpoch;
        back();
        assertFalse(CityScene.normalView);
        int money = CityScene.money;
        byte[] stats = Worker.stats.clone();
        String[] sent = new String[3];
        for (int key = 49; key <= 51; key++)
        {
            // Keys '1', '2' and '3' open types 7, 6 and 5, so type = 56 - key.
            final int type = 56 - key;
            hold(key, () -> CityScene.showResults && SmsSender.dialogType == type);
            send();
            sent[key - 49] = sms();
        }
        // Types 7 and 6 send the same text; type 5 sends a number equal to the current money.
        assertArrayEquals(new String[] {"sms://10000000 8BYZOO U000000 IF12", "sms://10000000 8BYZOO U000000 IF12",
                "sms://10000000 8SCZOO U000000 " + money}, sent);
        // Failed sends change neither the money, the stats nor the epoch.
        assertEquals(money, CityScene.money);
        assertArrayEquals(stats, Worker.stats);
        assertEquals(epoch, scene.bucketEpoch);
        backToGame();
        Emu.until(() -> scene.bucketEpoch != epoch);
    }

    @Test
    public void d_lowCashAndLowMoodPromptsLeadToTheirOfferOrClose() throws Exception
    {
        // 19999 is one under 20000 and raises the low-cash prompt, dialog type 2.
        CityScene.money = 19999;
        Emu.until(() -> CityScene.showSummary && SmsSender.dialogType == 2);
        // the option screen's digits wait under a prompt
        Emu.key(49, 250);
        assertTrue(CityScene.showSummary && !CityScene.showResults && SmsSender.dialogType == 2);
        // The right soft key on that prompt opens offer type 6.
        hold(-22, () -> CityScene.showResults && SmsSender.dialogType == 6);
        back();
        backToGame();
        // adopt an animal: '1', its list, FIRE where it may go
        Emu.key(49);
        Emu.until(() -> ZooMIDlet.screen.currentMenu instanceof Panel);
        Emu.key(-20);
        // Down every 250 ms until the scene's right command becomes 15.
        for (Thread.sleep(250); scene.rightCmd != 15; Thread.sleep(250))
            Emu.key(-6, 150);
        Emu.key(-20);
        Emu.until(() -> scene.firstWorker != null && !CityScene.standbyFlag);
        GameCanvas.showToast("tip", 4, 24, false, -1, 0, 4000);
        // stats[0] at 40 is under 50 and raises the low-mood prompt, type 1.
        Worker.stats[0] = 40;
        Emu.until(() -> CityScene.showSummary && SmsSender.dialogType == 1);
        assertFalse(ZooMIDlet.screen.isTipVisible());
        byte epoch = scene.bucketEpoch;
        // Back on the prompt closes it without an offer, and the scene runs on.
        hold(-21, () -> !CityScene.showSummary);
        Emu.until(() -> CityScene.normalView && scene.bucketEpoch != epoch);
    }

    @Test
    public void e_eachPromptOpensOnceAndTheMoodOneWinsWhenBothApply() throws Exception
    {
        Worker.stats[0] = 40;
        byte epoch = scene.bucketEpoch;
        // Both conditions still hold, yet ten epochs pass with no prompt, so each prompt opens
        // only once. Masking the difference with 0xFF counts across byte wraparound: from 250 to
        // 4, (4 - 250) & 0xFF is 10.
        Emu.until(() -> (scene.bucketEpoch - epoch & 0xFF) >= 10);
        assertTrue(CityScene.money < 20000 && CityScene.avgProgress < 50);
        assertFalse(CityScene.showSummary);
        Worker.stats[0] = 40;
        // Clearing both markers lets the prompts open again; the mood one (type 1) opens, and its
        // right soft key leads to offer type 7.
        Prompt.lowCashShown = Prompt.lowMoodShown = 0;
        Emu.until(() -> CityScene.showSummary && SmsSender.dialogType == 1);
        hold(-22, () -> CityScene.showResults && SmsSender.dialogType == 7);
        back();
        backToGame();
    }

    @Test
    public void f_onlyAPaidAnswerGrants_healthSetsTheStatsTo100AndInvestmentAdds20000() throws Exception
    {
        offer(49, 7);
        // the billing host's "paid", set by the test's own call
        SmsSender.sent = true;
        Emu.until(() -> !CityScene.showResults);
        // The paid health offer (type 7) sets all four stats to 100 and avgProgress to 100.
        assertArrayEquals(new byte[] {100, 100, 100, 100}, Worker.stats);
        assertEquals(100, CityScene.avgProgress);
        int money = CityScene.money;
        for (int key = 50; key <= 51; key++)
        {
            final int type = 56 - key;
            // '2' and '3' open types 6 and 5; the same assert holds after both, so type 6 adds
            // 20000 and type 5 adds nothing more.
            hold(key, () -> CityScene.showResults && SmsSender.dialogType == type);
            SmsSender.sent = true;
            Emu.until(() -> !CityScene.showResults);
            // the upload (5) grants nothing
            assertEquals(money + 20000, CityScene.money);
        }
        backToGame();
    }

    @Test
    public void g_theUploadCarriesTheSumOfTheZooScoresOnceOneIsRecorded() throws Exception
    {
        // Zoo scores of 1000 and 234, with the middle one 0, sum to 1234, which becomes score once
        // the upload offer opens.
        ZooMIDlet.scores[0] = 1000;
        ZooMIDlet.scores[2] = 234;
        offer(51, 5);
        assertEquals(1234, ZooMIDlet.score);
        send();
        assertEquals("sms://10000000 8SCZOO U000000 1234", sms());
        backToGame();
    }

    @Test
    public void h_aSendUnderWayHoldsTheSendingScreenAgainstBothSoftKeysUntilItEnds() throws Exception
    {
        offer(50, 6);
        // a send the host has not answered yet
        SmsSender.pending = true;
        SmsSender.address = null;
        byte epoch = scene.bucketEpoch;
        // Both soft keys are ignored while the send is pending: the dialog stays and no address is
        // prepared.
        Emu.key(-21, 250);
        Emu.key(-22, 250);
        assertTrue(CityScene.showResults);
        assertNull(SmsSender.address);
        // Marking the send failed lets the screen close, and no epoch passed while it was up.
        SmsSender.failed = true;
        Emu.until(() -> !CityScene.showResults && !SmsSender.pending && !SmsSender.failed);
        assertEquals(epoch, scene.bucketEpoch);
        backToGame();
    }

    // Changes the settings for the rest of the class: later tests send nothing.
    @Test
    public void i_eachDialogTypeBuildsItsSmsFromTheSettings_anEmptyTextGetsAWarning() throws Exception
    {
        // prepare with empty text clears sent and failed and puts in a warning message.
        SmsSender.sent = SmsSender.failed = true;
        SmsSender.getInstance().prepare("106", "");
        assertEquals("sms://106 [WARN] Error formatted message!", sms());
        assertFalse(SmsSender.sent || SmsSender.failed);
        ZooMIDlet.serviceNumber = "106";
        ZooMIDlet.smsPrefix = "P";
        ZooMIDlet.gameCode = "G";
        ZooMIDlet.accountPrefix = "A";
        ZooMIDlet.accountId = "9";
        ZooMIDlet.phoneNumber = "138";
        ZooMIDlet.score = 77;
        String[] want = {"sms://106 PBYG A9 IF2", "sms://138 强烈推荐", "sms://106 YXTJ00 A9 138", "sms://106 PSCG A9 77",
                "sms://106 PBYG A9 IF12", "sms://106 PBYG A9 IF12", "sms://106 PBYG A9 IF12"};
        int[] types = {1, 3, 4, 5, 6, 7, 8};
        for (int i = 0; i < types.length; i++)
        {
            SmsSender.dialogType = types[i];
            SmsSender.sendSms();
            // Only the start is compared, because the text can continue past it; the
            // recommendation in a_, for example, runs on after 强烈推荐.
            assertTrue(sms(), sms().startsWith(want[i]));
        }
    }

    @Test
    public void z_moreContentReturnsOnTheRightSoftKey_theLeftOpensThePortalAndEnds() throws Exception
    {
        // Back from the exhibit to the level menu, then 退出动物园 and its confirm return to the main
        // page.
        Emu.key(-21);
        Emu.until(() -> ZooMIDlet.screen.currentMenu instanceof MainMenu);
        for (int i = 0; i < 3; i++)
            Emu.key(-6);
        Emu.until(() -> "退出动物园".equals(MainMenu.lastLabel));
        Emu.key(-20);
        Emu.until(() -> ZooMIDlet.screen.currentMenu instanceof Panel);
        Emu.key(-22);
        Emu.until(() -> ZooMIDlet.screen.currentMenu instanceof MainMenu && "开始".equals(MainMenu.lastLabel));
        // keys wait for the game's next frame: the event queue is cleared after the new menu's first
        long frame = GameScreen.lastRepaintTime;
        Emu.until(() -> GameScreen.lastRepaintTime != frame);
        for (int i = 0; i < 4; i++)
            Emu.key(-6);
        openView("更多精彩");
        // One down in this view leaves item 4 highlighted.
        Emu.key(-6);
        assertEquals(4, MainMenu.selectedCmd);
        hold(-22, () -> MainMenu.showingMain);
        // FIRE opens the portal view again, and the left soft key, repeated until the emulator
        // holds no context for the MIDlet, ends the game.
        hold(-20, () -> !MainMenu.showingMain);
        while (MIDletBridge.getMIDletContext(midlet) != null)
            try
            {
                Emu.key(-21, 250);
            }
            catch (NullPointerException ended)
            {
                // the MIDlet ended while the key was down: Emu.key finds no display to wait for
            }
        // The host reports the portal address it was asked to open.
        Emu.until(() -> hostMessages.indexOf("http://wap.portal.example") >= 0);
    }
}
