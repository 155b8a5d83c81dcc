/*
 * Presents the game on a full-screen canvas and runs its game thread. A back buffer of the canvas
 * width and a fixed 204-pixel height holds either a splash state or a background plus a stack of
 * Component menus, and each paint copies it to the screen with the top menu's body, a timed
 * tooltip and soft-key labels on top. Key callbacks on the event thread turn keys into int pairs
 * in the shared static eventQueue. The game thread in run() drains that queue through pollEvent,
 * which either dispatches an event to the top menu or updates that menu and forces a synchronous
 * repaint. showMenuAndWait pushes a menu and loops on pollEvent until a type-4 result event
 * arrives, then pops the menu. run() must build commands and set started before keys are handled
 * or menus are pushed.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * commandAction ignores every command, so soft-key input reaches the game only through the key
 * codes handled in keyPressed.
 */
final class GameScreen extends Canvas implements Runnable, CommandListener
{
    /**
     * Built in run() with one Command per GameAssets.commandLabels entry; indices 0 and 1 are the
     * default right and left soft keys, and only indices above 1 get a drawn label or post a
     * command event.
     */
    static Command[] commands;
    // queued input events: {type, value}; 0 = command, 1 = key down, 2 = key up, 3 = key repeat, 4 = result
    static Vector eventQueue = new Vector();

    short width;
    short height;
    /**
     * Index 0 is the right soft key and index 1 the left one, as drawSoftKeyLabels and keyPressed
     * read them.
     */
    Command[]  softKeys = new Command[2];
    /**
     * The pair that updateCommands last applied; it is compared by identity with softKeys to
     * detect a change.
     */
    Command[]  lastSoftKeys = new Command[2];
    /**
     * Handshake with waitForRepaint: it clears this flag and spins until the end of paintFrame
     * sets it again.
     */
    private boolean painted;
    /**
     * Menus form a doubly linked list through next and prev, with rootMenu at the bottom and
     * currentMenu at the top.
     */
    Component rootMenu;
    Component currentMenu;

    /**
     * Set by any key press that maps to no soft-key command; run() and showLoading clear it, and
     * the intro wait in run() ends early when it is set.
     */
    static boolean abortRequested;
    /**
     * Set once the asset loader exists; until then paintFrame draws no background and drops
     * cachedBackground.
     */
    boolean       ready;

    /**
     * When true, paintFrame leaves the buffer's background untouched instead of clearing or
     * redrawing it.
     */
    boolean       background;
    /**
     * While true, paintFrame overlays icon 17 in the centre and updateCommands takes its modal
     * branch.
     */
    boolean       modalActive;

    Image         buffer;
    /**
     * Keeps currentMenu.update from running again while a call is still in progress.
     */
    boolean       updating;

    /**
     * tipSize is handed to ZooMIDlet.splitText together with the text and is read back as the
     * text's width and height in drawTooltip.
     */
    private String[] tipLines;
    private boolean  alignRight;
    private short[]  tipPos  = new short[2];
    private short[]  tipSize = new short[2];
    /**
     * -1 means no tooltip type; paintFrame resets it to -1 once the display window has passed.
     */
    byte           tipType = -1;

    /**
     * Display window in milliseconds: paintFrame draws the tooltip while tipStart <= now < tipEnd,
     * so zeroing both through resetTimers hides it.
     */
    private long tipStart, tipEnd;
    /**
     * Set only while showLoading runs; paintFrame checks the logo before the text, so a non-null
     * logo wins.
     */
    private Object  _splashLogo;
    private String  _splashText;

    /**
     * Built once by GameGraphics.createBackground and reused on every frame until ready is false.
     */
    Object cachedBackground;

    static long lastRepaintTime;
    static boolean running;
    /**
     * While true, each showLoading call keeps repainting for its full one-second window.
     */
    boolean loading;
    /**
     * Enables the 80 ms minimum frame spacing in pollEvent's idle path.
     */
    boolean throttle;
    static Image spinnerImage;
    static Image splashImage;

    /**
     * Code of the key currently held down; keyReleased sets it back to 0.
     */
    static int lastKey = 0;

    int gcCounter = 0;
    /**
     * Set in run() once commands exists; keyPressed and commandAction do nothing before that.
     */
    boolean started = false;


        /**
         * Linear search by identity. It returns -1 for a command not in the array, including null,
         * because run() fills every slot.
         */
        static final int indexOfCommand(Command c)
{
        for (int i = 0; i < commands.length; i++)
            {
                if (commands[i] == c) return i;
            }
        return -1;
    }

/**
 * Image load failures are swallowed and leave the images null. The width comes from the canvas
 * after full-screen mode is set, but the height is fixed at 204 whatever the display size, and all
 * drawing in this class uses that value.
 */
GameScreen()
{
        try
        {
            GameScreen.splashImage = Image.createImage("/zoologo.png" );
            GameScreen.spinnerImage = Image.createImage("/cp.png" );
        }
        catch (Exception e)
        {
        }
        ZooMIDlet.screen = this;

        setFullScreenMode(true);
        width = (short) getWidth();

       height = 204;
        initBuffer();
}

     /**
      * Also called from paint to rebuild the buffer after a failed frame.
      */
     final void initBuffer()
     {
        buffer = GameGraphics.createBuffer( width, height, 0);
        GameGraphics.setHints( 1, 1, 2);
    }



    public final void showNotify()
    {

    }


	/**
	 * When the canvas is hidden outside the results screen and outside modes 9 and 10, the scene
	 * is flagged to show its pause menu and to block input.
	 */
	public final void hideNotify()
    {
        if ( !CityScene.showResults
                && CityScene.mode != 10
                && CityScene.mode != 9)
        {
            CityScene.showPauseMenu = true;
            CityScene.blockInput = true;
        }
    }


     final void drawAt(int x, int y)
    {
        // Shifts the buffer contents with copyArea, which copies overlapping areas right in every
        // direction; a zero offset would change nothing.
        if (x == 0 && y == 0) return;
        buffer.getGraphics().copyArea(0, 0, width, height, x, y, 20);
    }


    /**
     * A Component's dirty flag here means already drawn into the buffer; false asks for a redraw.
     */
    public final void paintFrame(Graphics g)
    {

        // Resets the translation and clip so every step draws in screen coordinates; the same
        // reset at the end leaves the Graphics that way for the caller.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, width, height);

        GameGraphics mg = GameGraphics.wrapImage(buffer);
        Component root = rootMenu;
        // The base layer is redrawn only when there is no menu or the root menu has asked for a
        // redraw.
        if (root == null || !root.dirty)
        {
                if (_splashLogo != null)
                {
                    mg.setColor(0x00FFFFFF);
                    mg.fillRect(0, 0, width, height);
                    // Draws spinnerImage centred (anchor 3 is HCENTER|VCENTER), not the loaded
                    // logo.
                    mg.drawImage(spinnerImage, (int)width >> 1, (int)height >> 1, 3);
                }
                else if (_splashText != null)
                {
                    int y = 0;
                    mg.setColor(0x00FFFFFF);
                    mg.fillRect(0, 0, width, height);
                    mg.setColor(0x000000);
                    mg.setFont(0);
                    String[] lines = ZooMIDlet.splitText(_splashText, 0, null, width - 30);
                    // Centres the block of lines vertically; with 3 lines of 16 px, y = (204 - 48)
                    // >> 1 = 78.
                    y = ((int)height - lines.length * GameGraphics.fontHeight(0)) >> 1;
                    int cx = (int)width >> 1;
                    for (int i = 0; i < lines.length; i++)
                    {
                        // Anchor 0x11 is HCENTER|TOP, so each line is centred on cx.
                        mg.drawString(lines[i], cx, y, 0x11);
                        y += GameGraphics.fontHeight(0);
                    }
                }
                else if (ready)
                {
                    if (GameGraphics.getImage(13) == null)
                    {
                        if (!background)
                        {
                            mg.setColor(0x00FFFFFF);
                            mg.fillRect(0, 0, width, height);
                        }
                    }
                    else
                    {
                        if (cachedBackground == null)
                        {
                            // Layouts 0 and 7 become 1, and 4, 5 and 6 become 3; any other value
                            // is used as returned, so 5 gives 3 and 2 stays 2.
                            int mode = ZooMIDlet.pickLayout(8);
                            if (mode == 0 || mode == 7)
                            {
                                mode = 1;
                            }
                            else if (mode == 4 || mode == 5 || mode == 6)
                                mode = 3;
                            cachedBackground = GameGraphics.createBackground(mode, width, height, 1);
                        }
                        if (!background)
                            mg.drawImage(cachedBackground, 0, 0, 20);
                    }
                }
                else
                    cachedBackground = null;
            }

            if (currentMenu != null)
            {
                boolean any = false;
                // once one menu is redrawn, every menu above it must be redrawn too
                for (Component c = rootMenu; c != currentMenu; c = c.next)
                {
                    // The first menu still asking for a redraw starts the cascade; from then on
                    // any is true.
                    if (any || !c.dirty)
                    {
                        c.dirty = true;
                        any = true;
                        c.drawBackground(mg);
                    }
                }
                // The top menu is laid out into the buffer rather than just given its background.
                if (any || !currentMenu.dirty)
                {
                    currentMenu.dirty = true;
                    currentMenu.layout(mg);
                }
            }
            // From here drawing goes to the screen: the buffer is copied, then the top menu's body
            // is painted directly each frame, so that body is never kept in the buffer.
            mg = GameGraphics.wrapGraphics(g);
            mg.drawImage(buffer, 0, 0, 20);

            if (currentMenu != null)
                currentMenu.paintBody(mg);

            long now;
            if ((now = System.currentTimeMillis()) >= tipStart)
            {
                if (now < tipEnd)
                    drawTooltip(mg);
                else
                    tipType = -1;
            }

            if (modalActive)
                if (GameGraphics.getImage(17) != null)
                    mg.drawIcon( 17, (int)width >> 1, (int)height >> 1, 17);
            // Each bracketed clause is false only when lastLabel is the literal shown,
            // Cursor.width is 160, selectedCmd is 0, 2 or 3, and the matching counter is 0 on that
            // cursor row (countA on row 1, countB on row 2); keyPressed uses the same test.
            if (MainMenu.showingMain
                && CityScene.canDraw
                   && !CityScene.showIntro
                && (
                    (MainMenu.lastLabel != "开始"||Cursor.width != 160 || MainMenu.selectedCmd != 2 &&  MainMenu.selectedCmd != 3 && MainMenu.selectedCmd!=0 || Achievement.countA!=0 || Cursor.row !=1)
                &&  (MainMenu.lastLabel != "开始"||Cursor.width != 160 || MainMenu.selectedCmd != 2 &&  MainMenu.selectedCmd != 3 && MainMenu.selectedCmd!=0 || Achievement.countB!=0 || Cursor.row !=2) ))
            {
                drawSoftKeyLabels(g);
            }
            // Releases a thread waiting in waitForRepaint.
            painted = true;
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, width, height);
        }

    /**
     * Any Throwable from paintFrame drops the buffer and panel cache, rebuilds the buffer and
     * retries, so the loop repeats until a pass succeeds. A failure in that recovery falls to the
     * outer catch, which skips updateCommands for this paint.
     */
    protected final synchronized void paint(Graphics rawG )
    {
        try
        {
            for (;;)
            {
                try
                {
                    paintFrame(rawG );
                }
                catch (Throwable e)
                {
                    // drop the back buffer and caches, then retry
                    buffer = null;
                    Panel.clearCache();
                    initBuffer();
                    continue;
                }
                break;
            }
            updateCommands();
        }
        catch (Throwable e)
        {
        }
    }


    /**
     * Both soft keys must be set. Only commands above index 1 get a label; anchor 36 is
     * BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
     */
    final void drawSoftKeyLabels(Graphics gr)
    {
        if (softKeys[1] == null || softKeys[0] == null) return;
        int leftIdx = indexOfCommand(softKeys[1]);
        int rightIdx = indexOfCommand(softKeys[0]);
        gr.setFont(GameGraphics.fonts[4]);
        int fh = GameGraphics.fontHeight(4);
        int y = (int)(height - 1);
        gr.setColor(0);

        if (leftIdx > 1)
        {
            String label = GameAssets.getString(GameAssets.commandLabels[leftIdx]);
            // The bubble is drawn only when image 2 is loaded; the label itself is always drawn.
            if (GameGraphics.images[2] != null)
                drawLabelBubble( gr, 0x04, fh + 2 - 3, label);
            gr.drawString(label, 3, (int)y + 3, 36);
        }
        if (rightIdx > 1)
        {
            String label = GameAssets.getString(GameAssets.commandLabels[rightIdx]);
            int x0 = (int)width - 3;
            if (GameGraphics.images[2] != null)
                drawLabelBubble(gr, 0x08, fh + 2 - 3, label);
            gr.drawString(label, x0, (int)y + 3, 40);
        }
    }


    // draws the bubble behind a soft key label: left cap, tiled middle, right cap
    final void drawLabelBubble( Graphics gr,
                                          int   side,
                                          int   pad,
                                          String   text)
    {
        // The image is split into a 3 px left cap, a middle tile of width rs and a 3 px right cap.
        Image img = (Image) GameGraphics.images[2];
        int y = 0, x0 = 0
          , rs = img.getWidth() - 3 - 3;
        // The bubble is 18 px wider than the text; a 40 px label gives w = 58.
        int w = gr.getFont().stringWidth(text) + 9 + 6;
        w += 3;
        y += pad;
        // The left bubble starts 9 px off screen and the right one ends 9 px past the right edge,
        // so only one rounded end shows.
        int x = side == 0x04 ? -9 : (int)width - w + 9;
        x0 = height - y;
        gr.setClip(x, 0, 3, (int) height);
        gr.drawImage(img, x, x0, 20);
        for (int xi = 3; xi < w - 3; xi += rs)
        {
            // Each tile is clipped to rs, and the last one to what is left; with rs 14 and w 58
            // the clips start at 3, 17, 31 and 45, the last being 10 px wide, so 3 to 55 is
            // covered.
            gr.setClip(x + xi, 0, xi <= w - rs - 3 ? rs : w - 3 - xi, (int) height);
            // Shifting by 3 skips the left cap so the image's middle part lines up with the clip.
            gr.drawImage(img, x + xi - 3, x0, 20);
        }
        gr.setClip(x + w - 3, 0, 3, (int) height);
        // Places the image so its last 3 px, the right cap, fall inside the clip ending at x + w.
        gr.drawImage(img, x + w - 3 - rs - 3, x0, 20);
        gr.setClip(0, 0, (int) width, (int) height);
    }


    /**
     * The digit goes to MainMenu before any test. Key codes -21, 21 and 0 select the left soft
     * key, -22 and 22 the right one, and any non-digit that maps to FIRE also the right one.
     */
    protected final void keyPressed(int keyCode )
    {
        lastKey = keyCode;
        MainMenu.handleDigit(keyCode);
        if (MainMenu.showingMain
                && (MainMenu.lastLabel != "开始"||Cursor.width != 160 || MainMenu.selectedCmd != 2 &&  MainMenu.selectedCmd != 3 && MainMenu.selectedCmd!=0 || Achievement.countA!=0 || Cursor.row !=1)
                && (MainMenu.lastLabel != "开始"||Cursor.width != 160 || MainMenu.selectedCmd != 2 &&  MainMenu.selectedCmd != 3 && MainMenu.selectedCmd!=0 || Achievement.countB!=0 || Cursor.row !=2)
                && CityScene.canDraw)
        {
            if (!started) return;
            boolean numeric = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9;
            int idx = -1;

            // soft key codes map to the soft key commands, FIRE to the right one
            if (keyCode == -21 || keyCode == 21 || keyCode == 0)
                idx = indexOfCommand(softKeys[1]);
            else if (keyCode == -22 || keyCode == 22)
                idx = indexOfCommand(softKeys[0]);
            else if (!numeric && mapKey(keyCode) == FIRE)
                idx = indexOfCommand(softKeys[0]);

            // A key that maps to no soft-key command is queued as a key-down and sets
            // abortRequested. Soft keys holding the default commands 0 or 1 post nothing.
            if (idx == -1)
            {
                postEvent(1, keyCode);
                abortRequested = true;
                return;
            }
            if (idx > 1)
            {
                postEvent(0, idx);
            }
        }
    }

    /**
     * Posted in every state, unlike key presses, which are filtered.
     */
    protected final void keyReleased(int keyCode )
    {
        lastKey = 0;
        postEvent(2, keyCode);
    }

    /**
     * Type 3 events reach pollEvent's default branch, which drops them.
     */
    protected final void keyRepeated(int keyCode )
    {
        postEvent(3, keyCode);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (!started) return;
    }


    /**
     * Unlinking first means pushing a menu that is already in the stack moves it to the top.
     * Clearing its dirty flag makes paintFrame lay it out again.
     */
    final void pushMenu(Component m)
       {
            resetTimers();
            popMenu(m);
            if (currentMenu == null)
           {
                currentMenu = rootMenu = m;
            }
                else
                   {
                currentMenu.next = m;
                m.prev = currentMenu;
                currentMenu = m;
            }
            softKeys[0] = commands[currentMenu.rightCmd >= 0 ? currentMenu.rightCmd : 0];
            softKeys[1] = commands[currentMenu.leftCmd >= 0 ? currentMenu.leftCmd : 1];
            currentMenu.dirty = false;
            // The lower menu's body is normally painted straight to the screen, so it is drawn
            // into the buffer here to stay visible under the new menu.
            if (currentMenu.prev != null)
               {
                currentMenu.prev.paintBody(GameGraphics.wrapImage(buffer));
                   }
               // Drops input queued for the previous menu so it is not delivered to the new one.
               synchronized (GameScreen.eventQueue)
                   {
                    GameScreen.eventQueue.removeAllElements();
                   }
    }

    final void popMenu(Component m)
    {
        resetTimers();
        // A menu with no neighbours that is not the root is not in the stack, so there is nothing
        // to unlink.
        if (m.next == null && m.prev == null && m != rootMenu)
            return;
        if (m.next != null) m.next.prev = m.prev;
        if (m.prev != null) m.prev.next = m.next;
        if (m == currentMenu)
        {
            currentMenu = m.prev;
            // With the stack empty the default commands 0 and 1 become the soft keys again.
            if (currentMenu == null)
            {
                rootMenu = null;
                softKeys[0] = commands[0];
                softKeys[1] = commands[1];
            }
            else
            {
                softKeys[0] = commands[currentMenu.rightCmd >= 0 ? currentMenu.rightCmd : 0];
                softKeys[1] = commands[currentMenu.leftCmd >= 0 ? currentMenu.leftCmd : 1];
            }
        }
        m.prev = null;
        m.next = null;
        // Every remaining menu is marked for redraw so the area of the removed one is repainted.
        for (Component c = rootMenu; c != null; c = c.next)
            c.dirty = false;
        synchronized (GameScreen.eventQueue)
        {
            GameScreen.eventQueue.removeAllElements();
        }
    }

       /**
        * Blocks the game thread until some code posts a type-4 result, then returns its value.
        * Passing true is what lets pollEvent return that value; the repaints show the menu before
        * waiting and after the result.
        */
       final int showMenuAndWait(Component m)
    {
        pushMenu(m);
        waitForRepaint();
        int r;
        while ((r = pollEvent(true)) == -1) {}
        waitForRepaint();
        popMenu(m);
        synchronized (GameScreen.eventQueue)
           {
                GameScreen.eventQueue.removeAllElements();
            }
         return r;
    }

      /**
       * An IOException from loading the image propagates to the caller. The loop body runs at
       * least once and then repeats while loading is set, for up to one second.
       */
      final void showLoading(String name) throws IOException
    {
        _splashLogo = (Image) GameGraphics.loadImage(name);
        _splashText = name;
        long deadline = System.currentTimeMillis() + 1000L;
        abortRequested = false;
        waitForRepaint();
        do
        {
            // waitForRepaint survives a repaint that throws (the emulator's can, racing its paint).
            waitForRepaint();
            Thread.yield();
        }
        while (loading && System.currentTimeMillis() < deadline);
        waitForRepaint();
        abortRequested = false;
        _splashLogo = null;
        _splashText = null;
    }

    // removes queued command events
    final void clearPendingEvents()
    {
        synchronized (GameScreen.eventQueue)
    {
        for (int i = 0; i < GameScreen.eventQueue.size(); i++)
        {
        // Each element is an int pair; type 0 is a command event.
        int[] q = (int[]) GameScreen.eventQueue.elementAt(i);
        if ( q[0]== 0)
        {
            GameScreen.eventQueue.removeElementAt(i);
            // Steps back because removal shifts the next element into this index.
            i--;
        }
        }
    }
    }

    /**
     * An id of 0 or less empties the slot, and the next updateCommands fills an empty slot with
     * the default command 1.
     */
    final void setLeftCommand(int id)
    {
        if (id <= 0)
            softKeys[1] = null;
        else
            softKeys[1] = commands[id];
        clearPendingEvents();
    }

    /**
     * As setLeftCommand, but the empty right slot is later filled with the default command 0.
     */
    final void setRightCommand(int id)
    {
        if (id <= 0)
            softKeys[0] = null;
        else
            softKeys[0] = commands[id];
        clearPendingEvents();
    }

    /**
     * Runs after each successful paint and returns whether anything changed. In the non-modal
     * branch empty slots get the default commands 0 and 1 before being recorded, and queued
     * command events are dropped so a command from the old soft keys is not delivered.
     */
    private boolean updateCommands()
    {
        if (modalActive)
        {
            if (commands[0] == lastSoftKeys[0]
                    && commands[1] == lastSoftKeys[1])
                return false;
            for (int i = 0; i < 2; i++)
                if (lastSoftKeys[i] != null)
                    try
            {
                removeCommand(lastSoftKeys[i]);
            }
                    catch (Exception e) {}
            clearPendingEvents();
            return true;
        }
        else
        {
            if (softKeys[0] == lastSoftKeys[0]
                    && softKeys[1] == lastSoftKeys[1])
                return false;
            for (int i = 0; i < 2; i++)
            {
                if (softKeys[i] != null)
                    lastSoftKeys[i] = softKeys[i];
                else
                {
                    softKeys[i] = lastSoftKeys[i] = commands[i];
                }
            }
            clearPendingEvents();
            return true;
        }
    }

       /**
        * Setting canDraw enables the soft-key labels in paintFrame and key handling in keyPressed,
        * subject to the other tests there.
        */
       final int showDialog(String title, String text,
                                int leftCmd, int rightCmd, int iconId)
    {
        CityScene.canDraw = true;
        beginModal();
        Panel panel = new Panel(title, iconId);
        panel.leftCmd = leftCmd;
        panel.rightCmd = rightCmd;
        panel.bgColor = 0x393C39;
        Label lbl = new Label();
        // The text width is the screen width minus 25; a 176 px screen gives 151.
        lbl.setText(text, ZooMIDlet.screen.width - 4 - 2 - 11 - 2 - 4 - 2);
        // centre the text vertically inside the panel
        int pad = panel.size[1] - lbl.lines.length * GameGraphics.fontHeight(lbl.font);
        if ((pad >>= 1) < 2) pad = 2;
        panel.setMargins(4, pad >> 1, 4, pad >> 1, false);
        // Computed again after the panel's margins are set; the label then uses this value as its
        // top and bottom margins.
        pad = panel.size[1] - lbl.lines.length * GameGraphics.fontHeight(lbl.font);
        if ((pad >>= 1) < 2) pad = 2;
        lbl.align = 4;
        lbl.centered = true;
        lbl.spacing = 2;
        lbl.setMargins(2, pad, 2, pad, false);
        panel.addChild(lbl);
        // Zeroes the owner's input direction and cursor velocity so nothing keeps moving while the
        // dialog waits.
        if (Game.owner != null)
        {
            Game.owner.inputDir[0] = 0;
            Game.owner.cursorVel[0] = 0;
            Game.owner.inputDir[1] = 0;
            Game.owner.cursorVel[1] = 0;
        }
        endModal();
        return showMenuAndWait(panel);
    }


    /**
     * A plainer dialog than showDialog: 20 px narrower text, fixed 2 px margins, no line spacing,
     * and canDraw is left unchanged.
     */
    final int showMessage(String title, String text,
                          int leftCmd, int rightCmd, int iconId)
    {
        beginModal();
        Panel panel = new Panel(title, iconId);
        panel.leftCmd = leftCmd;
        panel.rightCmd = rightCmd;
        panel.bgColor = 0x393C39;
        Label lbl = new Label();
        lbl.setText(text, width - 20);
        lbl.align = 4;
        lbl.centered = true;
        lbl.spacing = 0;
        lbl.setMargins(2, 2, 2, 2, false);
        panel.addChild(lbl);
        endModal();
        return showMenuAndWait(panel);
    }

    /**
     * Synchronised because both key callbacks and the game thread post events. A result event
     * (type 4) first empties the queue, so it is the only one waiting.
     */
    static final void postEvent(int type, int value)
    {
        synchronized (GameScreen.eventQueue)
        {
            if (type == 4)
                GameScreen.eventQueue.removeAllElements();
            GameScreen.eventQueue.addElement(new int[]{type, value});
        }
    }

   /**
    * Takes at most one event per call. With no event, or no menu (when a taken event is
    * discarded), it updates the top menu, repaints and returns -1. Only a result event with
    * includeKey true returns something other than -1.
    */
   final int pollEvent(boolean includeKey)
    {
        try
        {
            int[] event = null;
            synchronized (GameScreen.eventQueue)
           {
                if (GameScreen.eventQueue.size() != 0)
                   {
                    event = (int[]) GameScreen.eventQueue.elementAt(0);
                    GameScreen.eventQueue.removeElementAt(0);
                }
            }
            if (event == null || currentMenu == null)
               {
                long now = System.currentTimeMillis();
                if (!updating)
                {
                    GameScreen.lastRepaintTime = now;
                    if (currentMenu != null)
                   {
                        updating = true;
                        currentMenu.update();
                        updating = false;
                    }
                }
                waitForRepaint();
                if (throttle)
           {
                    // keep frames at least 80 ms apart
                    while (System.currentTimeMillis() - now < 80L)
                        Thread.yield();
                }
                return -1;
            }
            switch (event[0])
            {
                case 0:
                    currentMenu.onCommand(event[1]);
                    return -1;
                case 1:
                    currentMenu.onKeyDown(event[1]);
                    return -1;
                case 2:
                    currentMenu.onKeyUp(event[1]);
                    return -1;
                case 4:
                    if (includeKey) return event[1];
                    return -1;
                default:
                    return -1;
            }
        }
        finally
        {
            // Every fifth call, whichever path returned, triggers a garbage collection.
            if (++gcCounter >= 5)
            {
                System.gc();
                gcCounter = 0;
            }
        }
    }


    /**
     * The box is 4 px wider and 2 px taller than the text and is kept 4 px from the right and
     * bottom edges and at least 2 px from the left; a 100 px box at x 120 on a 176 px screen moves
     * to x 72.
     */
    final void drawTooltip(GameGraphics g)
    {
        int w = tipSize[0] + 4;
        int h = tipSize[1] + 2;
        int x = tipPos[0];
        int y = tipPos[1];
        if (alignRight) x -= w;
        if (x + w + 4 > width) x = width - w - 4;
        if (x < 2) x = 2;
        if (y + h + 4 > height) y = height - h - 4;

        int tx = g.getOriginX(), ty = g.getOriginY();
        // Moves the origin to the box corner so the shadow, box and text use local coordinates;
        // the last line restores the caller's origin.
        g.translate(x - tx, y - ty);
        g.setFont(0);
        g.setColor(0x2E3B30);
        g.fillRect(3, 3, w, h);
        g.setColor(0x796832);
        g.fillRect(0, 0, w, h);
        g.setColor(0xFFD95A);
        g.drawRect(0, 0, w, h);
        g.setColor(0xFFFFFF);
        int dy = GameGraphics.fontHeight(0);
        int lineY = 2;
        for (String ln : tipLines)
        {
            ZooMIDlet.drawText(g, ln, 2, lineY, 20);
            lineY += dy;
        }
        g.translate(tx - g.getOriginX(), ty - g.getOriginY());
    }


    final void resetTimers()
    {
        tipStart = 0;
        tipEnd = 0;
    }


    /**
     * force starts a fresh two-second window now; otherwise only a tooltip already showing is
     * extended, and the new text waits for the caller to set a window.
     */
    final void showTip(String text, boolean force)
    {
        tipLines = ZooMIDlet.splitText(text, 0, tipSize, width - 15);
        if (force)
        {
            tipStart = System.currentTimeMillis();
            tipEnd = tipStart + 2000L;
        }
        else if (isTipVisible())
        {
            tipEnd = System.currentTimeMillis() + 2000L;
        }
    }

    final boolean isTipVisible()
    {
        long now = System.currentTimeMillis();
        return now >= tipStart && now <= tipEnd;
    }

    /**
     * Keeps the box above the bottom 24 px; with height 204, tip height 30 and y 170, 200 > 180
     * moves y to 150. The window set here replaces whatever showTip chose.
     */
    final void showTipAt(String text, int x, int y,
                            boolean rightAlign, int type, int startMs, int durationMs)
        {
            showTip(text, false);
            tipPos[0] = (short) x;
            tipPos[1] = (short) y;
            if (y + tipSize[1] > height - 20 - 4)
                tipPos[1] = (short) (height - 20 - tipSize[1] - 4);
            tipStart = System.currentTimeMillis() + startMs;
            tipEnd = tipStart + durationMs;
            alignRight = rightAlign;
            tipType = (byte) type;
        }


        /**
         * Appears after 800 ms and stays for two seconds.
         */
        final void showTipDefault(String text, int x, int y,
                                  boolean rightAlign, int type)
        {
            showTipAt(text, x, y, rightAlign, type, 800, 2000);
        }

        /**
         * Appears at once and stays for two seconds.
         */
        final void showTipNoDelay( String text, int x, int y,
                                boolean rightAlign, int type)
        {
            showTipAt( text, x, y, rightAlign, type, 0, 2000);
        }


     /**
      * The repaint lets paintFrame show the modal icon before the dialog is built.
      */
     final void beginModal()
    {
        System.gc();
        Thread.yield();
        modalActive = true;
        waitForRepaint();
    }

     /**
      * Clears input queued while the modal flag was set.
      */
     final void endModal()
    {
        System.gc();
        Thread.yield();
        modalActive = false;
        waitForRepaint();
        GameScreen.eventQueue.removeAllElements();
    }


    /**
     * Runs on the game thread and does not return until the program ends.
     */
    public final void run()
    {
        try
        {
            GameAssets loader;
            try
            {
                // loading is still false here, so this first splash repaints only briefly; every
                // later showLoading waits its full second.
                showLoading( "/clock.png");
                loading = true;
                String islTitle = GameAssets.getString( 0x75);
                String border =   GameAssets.getString( 0x17);
                // Three level-name tables with an empty entry at index 0; only the first table
                // puts string 0x17 before the numbered names.
                ZooMIDlet.levelNames = new String[][]
                        {
                                { "",
                                        border,
                                        islTitle + "1",
                                        islTitle + "2",
                                        islTitle + "3" },
                                { "",
                                        islTitle + "1",
                                        islTitle + "2",
                                        islTitle + "3",
                                        islTitle + "4" },
                                { "",
                                        islTitle + "1",
                                        islTitle + "2",
                                        islTitle + "3",
                                        islTitle + "4",
                                        islTitle + "5" } };

                {
                    commands = new Command[GameAssets.commandLabels.length];
                    for (int i = 0; i < commands.length; i++)
                    {
                        // A negative label id gives an empty label; every command gets priority 1.
                        String label = GameAssets.commandLabels[i] >= 0
                                ? GameAssets.getString( GameAssets.commandLabels[i])
                                : "";
                        commands[i] = new Command(label, GameAssets.commandTypes[i], 1);
                    }
                }
                started = true;

                showLoading( "/bf.png");
                ZooMIDlet.initAudio();
                showLoading( "/cy.png");
                ZooMIDlet.initWorld();
                showLoading( "/if.png");
                loader = new GameAssets();
                ready = true;

                // The loader becomes the root menu, so rootMenu can be cast back to it for
                // loading.
                pushMenu( loader);
                GameGraphics.loadImage( "/newzoologo.png");

                ((GameAssets) rootMenu).loadAssets();

                ZooMIDlet.finishLoad();

                GameGraphics.startIntro( width);
            }
            catch (Throwable splashErr)
                {
                // An IllegalThreadStateException ends the program without the error dialog; any
                // other failure shows string 0x102 with command 23 first.
                if (!(splashErr instanceof IllegalThreadStateException))
                    showDialog( null, GameAssets.getString( 0x102), -1, 23, -1);
                ((MIDlet) ZooMIDlet.instance).notifyDestroyed();
                return;
                }

            long _introEnd = System.currentTimeMillis() + 1000L;

            new CityScene();

            MainMenu mainMenu = MainMenu.create(0);
            abortRequested = false;
            // The intro lasts at most one second, and any unmapped key press ends it sooner.
            while (System.currentTimeMillis() < _introEnd && !abortRequested)
            {
                waitForRepaint();
                Thread.yield();
            }
            abortRequested = false;

            popMenu( loader);

             pushMenu( mainMenu);

            running = false;
            GameScreen.eventQueue.removeAllElements();
            throttle = true;
            // Passing false makes pollEvent return -1 for every event, so this loop keeps
            // dispatching input and menu updates as long as no Throwable escapes.
            while (pollEvent( false) == -1) {}
            popMenu( mainMenu);
            ZooMIDlet.shutdown();
        } catch (Throwable throwable) {
            // Any other Throwable is printed and shown with its text before the MIDlet is
            // destroyed.
            if (!(throwable instanceof IllegalThreadStateException))
            {
                throwable.printStackTrace();
                showMessage( null, "Exception:\n" + throwable.toString(), -1, 4, -1);
            }
            ((MIDlet) ZooMIDlet.instance).notifyDestroyed();
        }
    }

      /**
       * Digits, pound and star are returned unchanged; any other code goes through getGameAction,
       * and a code it rejects is returned as is.
       */
      final int mapKey(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR)
            return keyCode;
        try
        {
            return getGameAction(keyCode);
        }
        catch (Throwable t)
        {
            return keyCode;
        }
    }



   /**
    * Clears painted, requests a repaint and calls serviceRepaints until paintFrame sets the flag.
    * A Throwable is printed and counts as painted so the caller is not stuck.
    */
   final void waitForRepaint()
    {
        try
        {
            painted = false;
            repaint();
            for (;;)
            {
                serviceRepaints();
                if (painted) return;
                Thread.yield();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            painted = true;
        }
    }

    /**
     * Sizes are taken from the first item's image, so items[0][0] must be an Image. Cursor.width
     * is static and so shared by all cursors. Only result 7 returns the chosen Cursor.row; any
     * other result gives -1.
     */
    final int showIconMenu(int id, String title, Object[][] items, byte iconType)
    {
        beginModal();
        Panel panel = new Panel(title, id);
        panel.setMargins(4, 2, 4, 4, false);
        Cursor cursor = new Cursor();
        Cursor.width  = ((Image) items[0][0]).getWidth()  + 4;
        cursor.height = ((Image) items[0][0]).getHeight() + 4;
        cursor.visible = true;
        cursor.items = items;
        cursor.align = 4;
        cursor.setMargins(2, 2, 2, 2, false);
        panel.addChild(cursor);
        panel.rightCmd  = 7;
        panel.leftCmd = 4;
        panel.bgColor = 0x393C39;
        panel.iconType = iconType;
        endModal();
        int r = showMenuAndWait(panel);
        if (r == 7)
            return Cursor.row;
        return -1;
    }

}
