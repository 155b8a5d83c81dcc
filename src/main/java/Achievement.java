/**
 * Purchase unlocks of zoos 2 and 3 (the SMS offer of dialog type 8). The zoo chooser keeps a zoo
 * locked while its count is 0.
 */
final class Achievement
{
    /**
     * Static, so one pair of counts serves the whole program.
     */
    static byte countA;
    static byte countB;
}
