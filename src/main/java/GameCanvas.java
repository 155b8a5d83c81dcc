/**
 * Static face of the one GameScreen (ZooMIDlet.screen), so the scene and the loader reach the
 * screen without holding it.
 */
final class GameCanvas
{
    // Screen size, set once the GameScreen exists.
    static short width;
    static short height;
    // Set around screen swaps; while true the scene skips its hover marker and cursor sprite.
    static boolean suppressPaint;
    /**
     * Cleared by MainMenu when it closes or starts a new game.
     */
    static boolean menuActive;

    /**
     * Returns the screen's answer; showInfo makes the dialog call and drops its result.
     */
    static final int showMessage(String title, String text, int leftCmd, int rightCmd, int iconId)
    {
        return ZooMIDlet.screen.showMessage(title, text, leftCmd, rightCmd, iconId);
    }

    static final void showInfo(String title, String text, int leftCmd, int rightCmd, int iconId)
    {
        ZooMIDlet.screen.showDialog(title, text, leftCmd, rightCmd, iconId);
    }

    static final void showTip(String text, boolean force)
    {
        ZooMIDlet.screen.showTip(text, force);
    }

    // Shows at once: the zoo map re-sends its tip on every update, and a delayed start would keep
    // moving out of reach.
    static final void showTooltip(String text, int x, int y, boolean rightAlign, int type)
    {
        ZooMIDlet.screen.showTipNoDelay(text, x, y, rightAlign, type);
    }

    static final void showToast(String text, int x, int y, boolean rightAlign, int type, int startMs, int durationMs)
    {
        ZooMIDlet.screen.showTipAt(text, x, y, rightAlign, type, startMs, durationMs);
    }

    // Called after redrawAll wherever the next frame must be on screen before going on.
    static final void refresh()
    {
        ZooMIDlet.screen.waitForRepaint();
    }

    static final void clearTip()
    {
        // Goes to resetTimers on the screen; nothing here touches a tip directly.
        ZooMIDlet.screen.resetTimers();
    }

    static final int getGameAction(int keyCode)
    {
        return ZooMIDlet.screen.getGameAction(keyCode);
    }

    /**
     * Maps to beginModal, and hideBusy to endModal; MainMenu.openNewMenu brackets its menu swap
     * with the same pair.
     */
    static final void showBusy()
    {
        ZooMIDlet.screen.beginModal();
    }

    static final void hideBusy()
    {
        ZooMIDlet.screen.endModal();
    }

    static final void addScreen(Component c)
    {
        // The component goes on the screen's stack through pushMenu; removeScreen takes it off
        // through popMenu.
        ZooMIDlet.screen.pushMenu(c);
    }

    static final void removeScreen(Component c)
    {
        ZooMIDlet.screen.popMenu(c);
    }

    static final int selectFromList(int id, String title, Object[][] items, byte iconType)
    {
        return ZooMIDlet.screen.showIconMenu(id, title, items, iconType);
    }

    /**
     * pollDialog and update make the same pollEvent call; update drops the result.
     */
    static final int pollDialog(boolean includeKey)
    {
        return ZooMIDlet.screen.pollEvent(includeKey);
    }

    static final void update(boolean includeKey)
    {
        ZooMIDlet.screen.pollEvent(includeKey);
    }

    static final void scrollBy(int dx, int dy)
    {
        ZooMIDlet.screen.drawAt(dx, dy);
    }
}
