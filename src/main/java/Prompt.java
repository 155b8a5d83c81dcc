/**
 * The once-only prompts the scene opens when money runs low and when the animals are unhappy.
 */
final class Prompt
{
    /**
     * Once-only markers for the two prompts: one for low money, one for unhappy animals.
     */
    static byte lowCashShown;
    static byte lowMoodShown;

    // A prompt starts at its first line, a key still held does not answer it and no tip of the
    // game covers it.
    static final void open()
    {
        SmsSender.firstLine = 0;
        GameScreen.lastKey = 0;
        GameCanvas.clearTip();
    }
}
