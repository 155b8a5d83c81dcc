/**
 * Base of everything GameScreen stacks: the loader, the scene, the menus and the panels. The
 * screen drives the top one through these methods; the default ones do nothing.
 */
abstract class Component
{
    // Type tag: 0 the stats panel, 7 a menu, 8 the loader, 9 the scene.
    byte kind;
    // True once drawn into GameScreen.buffer; false makes the next paint lay it out again.
    boolean dirty;
    // Stack links towards the top and towards the root.
    Component next;
    Component prev;
    // Command indexes for the right soft key and FIRE, and for the left soft key; below 0 the
    // screen takes its placeholders.
    int rightCmd = -1;
    int leftCmd = -1;

    /**
     * Empty by default; drawBackground calls it before paintBody, so what a subclass draws here
     * lies under paintBody's output.
     */
    void layout(GameGraphics g)
    {
    }

    void paintBody(GameGraphics g)
    {
    }

    // A covered component is drawn whole into the buffer.
    void drawBackground(GameGraphics g)
    {
        layout(g);
        paintBody(g);
    }

    /**
     * Empty by default, like the input handlers below; a subclass overrides only what it reacts
     * to.
     */
    void update()
    {
    }

    void onCommand(int cmd)
    {
    }

    void onKeyDown(int keyCode)
    {
    }

    void onKeyUp(int keyCode)
    {
    }

    // The scene sets its keys on every update: an unchanged key is left alone, so that a command
    // queued meanwhile is not cleared.
    final void setRightCommand(int cmd)
    {
        if (rightCmd == cmd)
            return;
        rightCmd = cmd;
        // Only while this component is the screen's currentMenu does the screen's own key change;
        // otherwise the index is just stored in rightCmd.
        if (ZooMIDlet.screen.currentMenu == this)
            ZooMIDlet.screen.setRightCommand(cmd);
    }

    final void setLeftCommand(int cmd)
    {
        if (leftCmd == cmd)
            return;
        leftCmd = cmd;
        // Same rule as setRightCommand, for the left soft key.
        if (ZooMIDlet.screen.currentMenu == this)
            ZooMIDlet.screen.setLeftCommand(cmd);
    }
}
