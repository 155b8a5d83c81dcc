/**
 * An animal. It walks about block 0, eats its favourite food, leaves droppings after a meal, asks
 * for what it lacks and, with a mate of its kind, has babies that are sold. The stats and need
 * levels are shared by all animals of the exhibit; the first animal in the list steps them once
 * per update.
 */
final class Worker extends Game
{

    /**
     * 0 快乐 happy, 1 饥饿 fed, 2 健康 health, 3 展出 exhibit; 0..100, each moving one step every
     * fourth update towards what the needs make it.
     */
    static byte[] stats = {100, 100, 100, 0};
    /**
     * Need levels 0..100 (100 = met): 0 fed (eating), 1 treated (治疗), 2 bathed (洗澡), 3 company
     * (share of animals with one of their kind), 4 played with (游戏).
     */
    static byte[] moods = {100, 100, 100, 0, 100};
    /**
     * Need n drops by one every WEAR[n] updates; company is counted, not worn down.
     */
    private static final byte[] WEAR = {16, 40, 30, 0, 24};
    /**
     * The message (167-172) shown after the label when a need runs low.
     */
    private static final short[] NEED_TEXT = {168, 167, 171, 170, 172};
    /**
     * Updates of a happy pair before the female has a baby.
     */
    static final int BIRTH = 600;
    /**
     * Updates stepped so far; the wear and the stat steps fall on its multiples.
     */
    static int clock;
    /**
     * Bit n set while the animals ask for need n.
     */
    static int want;
    /**
     * Next animal in the scene's list, which starts at owner.firstWorker and is kept by init and
     * detach.
     */
    Worker nextWorker;
    Panel linkedPanel;
    /**
     * 0 female, 1 male.
     */
    byte side;
    /**
     * Set from the type's toy when loaded.
     */
    byte favoriteSlot;
    /**
     * stats as they were before the last step.
     */
    byte[] savedStats;
    /**
     * A time in the future marks the bath cooldown, which photos record as bathing.
     */
    long nextTreatMillis;
    long nextPlayMillis;
    /**
     * Asleep until then.
     */
    long restUntil;
    /**
     * How well the exhibit suits it, 0..100: liked terrain and liked plants.
     */
    int fit;
    /**
     * Food eaten since its last droppings.
     */
    int gut;
    /**
     * A female's updates with a mate while happy, towards BIRTH.
     */
    int love;
    /**
     * The food it is walking to or eating. It is cleared when the food is gone or the fed need is
     * full.
     */
    Game food;
    /**
     * Where it walks when not after food, in map units.
     */
    short[] goal = new short[2];
    byte reaction;
    long reactUntil;

    /**
     * Faces forward along the first axis.
     */
    void load()
    {
        super.load();
        // Sized after stats so that step's arraycopy into it always fits.
        savedStats = new byte[stats.length];
        favoriteSlot = type.toy;
        // Starts on the first frame of direction 1 of the horizontal walk.
        slot = type.getSlot(1)[0];
    }

    /**
     * Joins the end of the scene's worker list; the first one of an exhibit asks for nothing yet.
     */
    void init()
    {
        // Clears what detach left, so a detached animal can join again.
        gone = false;
        nextWorker = null;
        goal[0] = pos[0];
        goal[1] = pos[1];
        if (owner.firstWorker == null)
        {
            owner.firstWorker = this;
            // The list was empty, so requests left by earlier animals are dropped.
            want = 0;
            return;
        }
        Worker w = owner.firstWorker;
        while (w.nextWorker != null)
        {
            w = w.nextWorker;
        }
        // Appended at the tail, so the earliest added animal is first and steps the shared stats.
        w.nextWorker = this;
    }

    void detach()
    {
        // With gone set, drawSelf draws it into the map layer.
        gone = true;
        food = null;
        if (owner.firstWorker == this)
        {
            // Removing the head makes the next animal first, and it takes over stepping the stats.
            owner.firstWorker = nextWorker;
            return;
        }
        for (Worker w = owner.firstWorker; w != null; w = w.nextWorker)
        {
            if (w.nextWorker == this)
            {
                w.nextWorker = nextWorker;
            }
        }
    }

    /**
     * On the map it is drawn every frame by drawBody, so only a carried or dropped animal is drawn
     * into the map layer.
     */
    void drawSelf(GameGraphics g)
    {
        if (gone)
        {
            super.drawSelf(g);
        }
    }

    /**
     * Over it: zzz while asleep, dust while it asks for a bath, the reaction icon.
     */
    void drawBody(GameGraphics g)
    {
        short[] b = bounds();
        // Addition binds before the shift, so this is the midpoint of the left and right edges.
        int x = b[0] + b[2] >> 1;
        type.draw(g, slot, x, b[3], false, 0);
        long now = System.currentTimeMillis();
        if (restUntil > now)
        {
            // The zzz is drawn at the top-right corner of the bounds.
            g.drawSprite(0, b[2], b[1], 36);
        }
        if ((want & 4) != 0)
        {
            // want is shared, so all animals show dust at once.
            g.drawSprite(28, x, b[3], 33);
        }
        if (reactUntil > now)
        {
            g.drawAnimFrame(26, GameAssets.iconFrames, x - 6, b[1] - 12, GameAssets.frameGroups[reaction][0]);
        }
    }

    /**
     * Another worker of its type, of the other side when otherSide is set; null if none.
     */
    final Worker mate(boolean otherSide)
    {
        for (Worker w = owner.firstWorker; w != null; w = w.nextWorker)
        {
            // Returns the first match in list order. With otherSide false, any other animal of its
            // type counts, as step uses for company.
            if (w != this && w.type == type && (!otherSide || w.side != side))
            {
                return w;
            }
        }
        return null;
    }

    /**
     * Walks 16 map units a step towards its favourite food while hungry (fed below 60) until fed
     * is 100, else towards its goal, a random point of block 0. At the food it takes a bite each
     * update; back at its goal after a meal it leaves droppings as big as the meal. Asleep it
     * stays put.
     */
    void tick()
    {
        long now = System.currentTimeMillis();
        if (restUntil > now)
        {
            // Asleep, it neither eats nor leaves droppings nor walks until restUntil passes.
            return;
        }
        if (food != null && (food.gone || moods[0] >= 100))
        {
            food = null;
        }
        if (food == null && moods[0] < 60)
        {
            // Walks the scene's objects through prev from firstObject and takes the first whose
            // type index is its food.
            for (Game o = owner.firstObject; o != null && food == null; o = o.prev)
            {
                if (o.type.index == type.food)
                {
                    food = o;
                }
            }
        }
        short[] to = food != null ? food.pos : goal;
        int dx = to[0] - pos[0];
        int dy = to[1] - pos[1];
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        // Arrival means within 64 map units, a quarter tile, on both axes; nearer than that it
        // stops moving.
        if (ax < 64 && ay < 64)
        {
            if (food != null)
            {
                eat();
            }
            else if (gut > 0)
            {
                Game droppings = new Game();
                droppings.type = ItemType.all[0];
                droppings.load();
                droppings.pos[0] = pos[0];
                droppings.pos[1] = pos[1];
                // The droppings' stage holds the meal size. Gut stops at 127, so the cast to byte
                // keeps its value.
                droppings.stage = (byte)gut;
                gut = 0;
                owner.addObject(droppings);
            }
            else if (ZooMIDlet.random(40) == 0)
            {
                CityScene s = owner;
                // Half a tile past block 0's origin, plus up to the block's width in map units.
                // Origin 3 and width 4 give 896 plus random(1024).
                goal[0] = (short)((s.tileOriginsCurrent[0] << 8) + 128 + ZooMIDlet.random(CityScene.highNibble(s.tileSizes[0]) << 8));
                goal[1] = (short)((s.tileOriginsCurrent[1] << 8) + 128 + ZooMIDlet.random(CityScene.lowNibble(s.tileSizes[0]) << 8));
            }
            return;
        }
        // It moves along the longer axis only; ties move along the second axis.
        int axis = ax > ay ? 0 : 1;
        int d = axis == 0 ? dx : dy;
        // Each step is at most 16 map units, so it never overshoots the target.
        pos[axis] += d > 16 ? 16 : d < -16 ? -16 : d;
        // Horizontal moves use getSlot and vertical moves getSlot2; direction 1 is towards larger
        // coordinates.
        byte[] frames = axis == 0 ? type.getSlot(d > 0 ? 1 : 0) : type.getSlot2(d > 0 ? 1 : 0);
        // The walk frame changes every 256 ms of wall-clock time.
        slot = frames[(int)((now >> 8) % frames.length)];
    }

    /**
     * One bite: the food loses 1, the fed need and the gut gain 1, and the food goes when none is
     * left.
     */
    private void eat()
    {
        // The food's stage is the amount left in it.
        food.stage--;
        moods[0]++;
        if (gut < 127)
        {
            gut++;
        }
        if (food.stage <= 0)
        {
            // Taken off the scene before detach, and the reference dropped, so tick looks for new
            // food next time.
            owner.removeObject(food);
            food.detach();
            food = null;
        }
    }

    /**
     * The first worker asks once for each need that fell below 25 and, when the need is met in
     * full again, thanks the keeper; then it steps the shared needs and stats. A female with a
     * male of her kind has a baby, sold for $3000, after BIRTH updates with happiness of 80 or
     * more.
     */
    void update()
    {
        if (this == owner.firstWorker)
        {
            for (int k = 0; k < moods.length; k++)
            {
                // The request bit stops a repeat; the need is asked for again only after it was
                // met in full.
                if (moods[k] < 25 && (want & 1 << k) == 0)
                {
                    resetNeed(k, 1);
                    say(NEED_TEXT[k]);
                }
                else if (moods[k] >= 100)
                {
                    // Clearing the bit thanks the keeper only if the need had been asked for.
                    resetNeed(k, 0);
                }
            }
            // Only the first animal steps, so the shared needs and stats move once per pass over
            // the list.
            step(owner);
        }
        // Only females count. ++love runs only when the earlier tests pass, so an unhappy or lone
        // female keeps her count rather than losing it.
        if (side == 0 && stats[0] >= 80 && mate(true) != null && ++love >= BIRTH)
        {
            love = 0;
            CityScene.money += 3000;
            String name = type.getName();
            GameCanvas.showMessage(GameAssets.getString(60), (new StringBuffer(GameAssets.getString(178))).append(name).append(GameAssets.getString(179)).append(name).append(GameAssets.getString(180)).toString(), -1, 23, 35);
            // Redrawn so the new money total shows.
            owner.redrawAll();
        }
    }

    /**
     * Needs wear down; every fourth update each stat steps towards its target: fed follows the fed
     * need, health the mean of fed, treated and bathed less 5 per droppings, exhibit the mean fit,
     * and happiness the mean of fed, health, exhibit, company and play.
     */
    private static void step(CityScene s)
    {
        int count = 0;
        int fitSum = 0;
        int mated = 0;
        for (Worker w = s.firstWorker; w != null; w = w.nextWorker)
        {
            count++;
            fitSum += w.fit;
            if (w.mate(false) != null)
            {
                mated++;
            }
            // Every animal keeps the stats as they were before this step.
            System.arraycopy(stats, 0, w.savedStats, 0, stats.length);
        }
        clock++;
        for (int k = 0; k < moods.length; k++)
        {
            // Fed wears one point every 16 updates, so 100 reaches 0 after 1600 updates without
            // food.
            if (WEAR[k] != 0 && moods[k] > 0 && clock % WEAR[k] == 0)
            {
                moods[k]--;
            }
        }
        // count is at least 1 because the stepping animal is in the list. With three animals, two
        // of them pandas, company is 200 / 3 = 66.
        moods[3] = (byte)(mated * 100 / count);
        // The wear and company run every update; the stat steps run only every fourth update.
        if ((clock & 3) != 0)
        {
            return;
        }
        // Needs 90, 80 and 70 give 80; two droppings make it 70. Below zero it is held at 0.
        int health = (moods[0] + moods[1] + moods[2]) / 3 - 5 * s.objectCounts[0];
        // The targets are in stats order. Happiness averages the fed, health and exhibit stats
        // before this step's change, plus company and play.
        int[] target = {(stats[1] + stats[2] + stats[3] + moods[3] + moods[4]) / 5, moods[0], health < 0 ? 0 : health, fitSum / count};
        for (int k = 0; k < stats.length; k++)
        {
            // One point per step, so a stat 20 away from its target takes 80 updates to reach it.
            stats[k] += target[k] > stats[k] ? 1 : target[k] < stats[k] ? -1 : 0;
        }
    }

    /**
     * Objects or tiles changed: up to 60 for the share of its liked terrain and 20 for each of up
     * to two liked plants.
     */
    void notify(Game changed)
    {
        CityScene s = owner;
        int plants = s.objectCounts[type.plant];
        // With 30 of 120 tiles of its terrain (15) and 3 of its plants (capped at 2, so 40), fit
        // is 55.
        fit = (s.totalTiles > 0 ? s.typeCounts[type.terrain] * 60 / s.totalTiles : 0) + (plants > 2 ? 2 : plants) * 20;
    }

    /**
     * Shows icon frameGroups[kind] over it for 1.5 s: 0 pleased, 1 not (the need was already met).
     */
    void playReaction(int kind)
    {
        reaction = (byte)kind;
        // drawBody and photos show the icon while reactUntil is ahead of the clock.
        reactUntil = System.currentTimeMillis() + 1500L;
    }

    /**
     * Sets whether the animals ask for the need (value 1) or not (0). Told 0 for a need they asked
     * for, it thanks the keeper (message 169).
     */
    void resetNeed(int need, int value)
    {
        if (value == 0 && (want & 1 << need) != 0)
        {
            say(169);
        }
        // Clears the bit, then ORs in value, so value must be 0 or 1 to leave the other needs
        // alone.
        want = want & ~(1 << need) | value << need;
    }

    /**
     * Label and message as a tip, while the scene is on top.
     */
    private void say(int text)
    {
        // When another menu is on top, the message is dropped, not queued.
        if (ZooMIDlet.screen.currentMenu == owner)
        {
            GameCanvas.showToast((new StringBuffer(String.valueOf(label))).append(GameAssets.getString(text)).toString(), 4, 24, false, -1, 0, 4000);
        }
    }
}
