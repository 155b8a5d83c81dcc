/**
 * The photo goals (照相目的, strings 129-139). Goal i is met by a photo that holds its animal
 * (ItemType index) with all of its flags; record i + 1 of "objstore" keeps the first photo that
 * met it. Animals with no .zoo in this version (ItemType.all null) never appear, so their goals
 * stay open.
 */
final class ObjectStore
{
    // Droppings (ItemType 0) are in the photo.
    private static final int DROPPINGS = 8192;
    // 黑猩猩和粪便, 孤单的大象, 犀牛洗澡, 孟加拉虎游泳, 脏兮兮的黑猩猩, 睡着的长颈鹿, 孟加拉虎进食,
    // 大猩猩跳舞, 印度豹逃脱, 犀牛进食, 恋爱中的熊猫.
    static final byte[] ANIMALS = {3, 8, 6, 1, 3, 4, 1, 7, 2, 6, 5};
    static final int[] NEEDS = {SaveStream.PRESENT | DROPPINGS, SaveStream.LONELY, SaveStream.BATHING,
        SaveStream.ON_WATER, SaveStream.DIRTY, SaveStream.ASLEEP, SaveStream.EATING, SaveStream.PLEASED,
        SaveStream.OUTSIDE, SaveStream.EATING, SaveStream.FEMALE | SaveStream.MALE};

    /**
     * The first goal not met before that the photo meets, announced (220, 221 and its name);
     * its record index in "objstore", or -1. The flags of the animals of a kind add up, so a
     * female and a male panda make the pair in love.
     */
    static final int save(SaveStream s)
    {
        // With no graphics, replay only parses the recorded bytes. Rows past an early end of data
        // stay null, so the loop below stops at the first null row.
        short[][] objects = SaveStream.replay(s.bytes.toByteArray(), null);
        int[] seen = new int[ItemType.all.length];
        for (int i = 0; i < objects.length && objects[i] != null; i++)
        {
            // Flags of every object of one type index are ORed together. A female panda (512) and
            // a male panda (1024) give 1536, which meets the last goal's NEEDS.
            seen[objects[i][0]] |= objects[i][5];
        }
        // sizes[i] is the size of record i + 1. A size of 0 or 1 is the one-byte placeholder, so
        // that goal is still open.
        int[] sizes = SaveStream.recordSizes("objstore");
        for (int i = 0; i < ANIMALS.length; i++)
        {
            // Any droppings in the photo add DROPPINGS to every animal's flags, but only goal 0
            // asks for it.
            int have = seen[ANIMALS[i]] | (seen[0] != 0 ? DROPPINGS : 0);
            if (sizes[i] <= 1 && (have & NEEDS[i]) == NEEDS[i])
            {
                GameCanvas.showMessage(GameAssets.getString(220), GameAssets.getString(221) + GameAssets.getString(129 + i), -1, 23, 39);
                // Only the first newly met goal is announced and returned; other goals this photo
                // meets stay open.
                return i;
            }
        }
        return -1;
    }
}
