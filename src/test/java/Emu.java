/*
 * Runs a headless MicroEmulator phone inside the test JVM and gives the tests its keys. boot
 * starts the emulator once and loads the descriptor; game then starts ZooMIDlet, and exhibit walks
 * its menus to the first exhibit. key presses a device button and returns once the press, its
 * delayed release and everything queued before them have reached the display. until, press and
 * idle poll the game thread, which runs on its own, for conditions and repaints.
 */
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

/**
 * Test helper: the headless MicroEmulator phone of zoo-device.xml and its keys.
 */
final class Emu
{
    /**
     * Set only after a full boot, so a failed boot is tried again on the next call.
     */
    private static boolean booted;

    // Once per JVM: device, key codes, fonts, an in-memory RMS and the descriptor, as the start
    // command gives them; then a MIDlet can be constructed.
    static synchronized void boot()
    {
        if (booted)
            return;
        // Must be set before the emulator touches AWT.
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--quiet", "--device",
                "org/microemu/device/default/zoo-device.xml"});
        // The start command's --propertiesjad: the emulator reads it only for a MIDlet it starts
        // itself.
        try (FileInputStream in = new FileInputStream("zoo.jad"))
        {
            JadProperties jad = new JadProperties();
            jad.read(in);
            // The descriptor is written into the emulator's private jad field by reflection.
            Field f = Common.class.getDeclaredField("jad");
            f.setAccessible(true);
            f.set(MIDletBridge.getMicroEmulator(), jad);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        booted = true;
    }

    // Waits until the display has run every event queued before this call.
    static void sync(Display d) throws InterruptedException
    {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch opens only once they
        // are done.
        d.callSerially(new Runnable()
        {
            public void run()
            {
                done.countDown();
            }
        });
        // Fails after 10 s instead of hanging.
        if (!done.await(10, TimeUnit.SECONDS))
            throw new AssertionError("display events stuck");
    }

    // Presses and releases the phone button with this key code as the window does; returns when
    // the current MIDlet's display has handled both.
    static void key(int code) throws Exception
    {
        key(code, 0);
    }

    // Holds the key down for holdMs before releasing it, as a player's press lasts a frame or more.
    static void key(int code, int holdMs) throws Exception
    {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        Vector all = DeviceFactory.getDevice().getButtons();
        J2SEButton b = null;
        // Every button is checked, and the last one with this code wins.
        for (int i = 0; i < all.size(); i++)
            if (((J2SEButton) all.elementAt(i)).getKeyCode() == code)
                b = (J2SEButton) all.elementAt(i);
        if (b == null)
            throw new IllegalArgumentException("no button with key code " + code);
        // Pushing or popping a menu, or changing its soft keys, drops the keys queued before the next
        // paint: wait until that paint.
        GameScreen s = ZooMIDlet.screen;
        // Waits until there is no menu, or until the top has been painted and the soft keys match
        // the ones last drawn.
        until(() -> top() == null || top().dirty && s.softKeys[0] == s.lastSoftKeys[0] && s.softKeys[1] == s.lastSoftKeys[1]);
        im.buttonPressed(b, '\0');
        Thread.sleep(holdMs);
        im.buttonReleased(b, '\0');
        // The release reaches the display 50 ms later from the input method's timer: queue behind it.
        Field f = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
        f.setAccessible(true);
        // The Timer runs its tasks on one thread in time order, so this task at 60 ms runs after
        // the release due at 50 ms; the result of the wait is not checked.
        final CountDownLatch released = new CountDownLatch(1);
        ((Timer) f.get(im)).schedule(new TimerTask()
        {
            public void run()
            {
                released.countDown();
            }
        }, 60);
        released.await(10, TimeUnit.SECONDS);
        // A key that ends the MIDlet leaves no display to wait for, also when it ends while we wait.
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        try
        {
            if (MIDletBridge.getMIDletContext(m) != null)
                sync(Display.getDisplay(m));
        }
        catch (NullPointerException | AssertionError e)
        {
            // The exception counts only if the MIDlet is still running.
            if (MIDletBridge.getMIDletContext(m) != null)
                throw e;
        }
    }

    // Starts the game as the emulator does and waits for its main menu.
    static ZooMIDlet game() throws Exception
    {
        boot();
        ZooMIDlet m = new ZooMIDlet();
        MIDletAccess access = MIDletBridge.getMIDletAccess(m);
        // Starts the MIDlet through MIDletAccess, the way the emulator does.
        access.startApp();
        until(() -> ZooMIDlet.screen != null && ZooMIDlet.screen.currentMenu instanceof MainMenu);
        return m;
    }

    // The menu or scene on top of the screen.
    static Component top()
    {
        return ZooMIDlet.screen.currentMenu;
    }

    // Waits up to 20 s for the game thread to bring the condition about.
    static void until(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 20 ms and tests the condition before the clock, so a condition that holds at
        // the last check passes.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
    }

    // From the main menu as a player goes: 开始, the first zoo, its first exhibit, yes.
    static CityScene exhibit() throws Exception
    {
        press(-20, () -> top() instanceof Panel);
        press(-20, () -> CityScene.mode == 10 && top() == Game.owner);
        press(-20, () -> top() instanceof Panel);
        // The mode is set before the exhibit's objects: press's idle waits until the load has returned.
        press(-22, () -> CityScene.mode == 0 && top() == Game.owner);
        return Game.owner;
    }

    // A key, its effect, and idle (soft keys set).
    static void press(int key, BooleanSupplier then) throws Exception
    {
        key(key);
        until(then);
        idle();
    }

    // Until the game has taken the keys and painted twice: a key sent while a menu is pushed is lost.
    // After a dialog closes, no frame is stamped until the step that showed it has ended.
    static void idle() throws Exception
    {
        // Then two new repaint stamps, so at least one full frame has run after the keys.
        until(() -> GameScreen.eventQueue.isEmpty());
        for (int i = 0; i < 2; i++)
        {
            long t = GameScreen.lastRepaintTime;
            until(() -> GameScreen.lastRepaintTime != t);
        }
    }
}
