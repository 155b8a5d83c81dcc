/**
 * An object on the map: its type, its ground point pos in map units (256 per tile edge) and its
 * links in the scene's object list. The image stands with its bottom centre on that point.
 */
class Game
{

    /**
     * Shared by every object: bounds converts through it, and moveTo reads its tile origin, tile
     * size and object list.
     */
    static CityScene owner;
    Game prev;
    Game next;
    Game bucketNext;
    ItemType type;
    short[] pos;
    /**
     * Frame to draw, or -1/-2/-3 for the natural/green/red view.
     */
    byte slot = -1;
    /**
     * Level number of a sign, amount left of food, size of droppings.
     */
    byte stage;
    byte touchCount;
    int menuId;
    String label;
    /**
     * True while off the map: before insertObject and after detach.
     */
    boolean gone = true;
    private short[] box = new short[4];

    void init()
    {
        gone = false;
    }

    /**
     * Food starts full.
     */
    void load()
    {
        // load allocates a fresh pos, so a copy made by duplicate never shares its point array
        // with the source.
        pos = new short[2];
        if (isFood())
        {
            stage = 100;
        }
    }

    void detach()
    {
        gone = true;
    }

    final boolean isDroppings()
    {
        return type.category == 0;
    }

    final boolean isWorker()
    {
        return this instanceof Worker;
    }

    final boolean isFence()
    {
        return type.category == 3;
    }

    /**
     * Toys: they take the animal's play and are never placed.
     */
    final boolean isToy()
    {
        return type.category == 4;
    }

    final boolean isFood()
    {
        return type.category == 5;
    }

    final boolean isSign()
    {
        return type.category == 6;
    }

    /**
     * {x0, y0, x1, y1} of the image on screen; the array is reused by the next call.
     */
    final short[] bounds()
    {
        // box[0..1] then holds the screen ground point; e.g. ground (100, 80), width 24, height 30
        // give {88, 50, 112, 80}.
        owner.toPixels(box, pos);
        box[0] -= type.width >> 1;
        box[2] = (short)(box[0] + type.width);
        box[3] = box[1];
        box[1] -= type.height;
        return box;
    }

    void drawSelf(GameGraphics g)
    {
        short[] b = bounds();
        // b[0] plus half the width gives back the ground x, and b[3] the ground y.
        type.draw(g, slot, b[0] + (type.width >> 1), b[3], false, 0);
    }

    /**
     * Drawn every frame over the map: flies over droppings, a lock on a sign whose level is shut.
     */
    void drawBody(GameGraphics g)
    {
        short[] b = bounds();
        int x = b[0] + b[2] >> 1;
        if (isDroppings())
        {
            // Bobs 0 to 3 pixels, changing every 128 ms.
            g.drawSprite(29, x, b[1] - (int)(System.currentTimeMillis() >> 7 & 3), 33);
        }
        else if (isSign() && (ZooMIDlet.ownedMasks[ZooMIDlet.region] & 1 << stage) != 0)
        {
            g.drawSprite(37, x, b[1], 33);
        }
    }

    /**
     * Moves to the map point. Allowed only inside block 0 (the exhibit, not on its fence line)
     * and on a tile that holds no plant, food or sign.
     */
    boolean moveTo(int mapX, int mapY)
    {
        // pos is written before the checks, so a refused point still becomes the object's
        // position.
        pos[0] = (short)mapX;
        pos[1] = (short)mapY;
        CityScene scene = owner;
        int x = mapX - (scene.tileOriginsCurrent[0] << 8);
        int y = mapY - (scene.tileOriginsCurrent[1] << 8);
        // Map units past the origin: with a high nibble of 5 the limit is (5 + 1) << 8 = 1536, so
        // 1..1535 is accepted and 0 is refused.
        if (x <= 0 || y <= 0 || x >= CityScene.highNibble(scene.tileSizes[0]) + 1 << 8 || y >= CityScene.lowNibble(scene.tileSizes[0]) + 1 << 8)
        {
            return false;
        }
        for (Game o = scene.firstObject; o != null; o = o.prev)
        {
            // Same tile when both coordinates agree after >> 8, e.g. 300 and 400 are both tile 1;
            // workers, droppings and fences never block.
            if (o != this && !o.isWorker() && !o.isDroppings() && !o.isFence() && o.pos[0] >> 8 == mapX >> 8 && o.pos[1] >> 8 == mapY >> 8)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A copy at the same point for the next placement, or null when the money does not cover
     * this object and one more.
     */
    Game duplicate(Game g)
    {
        // Price 50 gives getCost 50 << 16, back to 50 after >> 16, so money must be at least 100.
        if (CityScene.money < (type.getCost(15) >> 16) * 2)
        {
            return null;
        }
        // A passed object is reused and overwritten instead of allocating a new one.
        if (g == null)
        {
            g = new Game();
        }
        g.type = type;
        g.menuId = menuId;
        g.label = label;
        g.slot = slot;
        // load runs first because it replaces pos and refills food to 100; the point is then
        // copied into the new array.
        g.load();
        g.pos[0] = pos[0];
        g.pos[1] = pos[1];
        return g;
    }
}
