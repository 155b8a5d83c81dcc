/*
 * Checks CityScene geometry on a fresh scene built for each test, with no game running: pixel and
 * map conversion, tile type nibbles and their counts, the block under a pixel, dirty-rectangle
 * merging and screen scrolling. The setup fixes a 176x204 screen, points the scene at level 2 of
 * region 0's block tables and fills 32 tile bytes with 0x11. That makes all 64 nibbles of the 8x8
 * block 0 type 1, which matches typeCounts[1] = 64.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * The scene's geometry and tile rules, on a scene of its own (no game running).
 */
public class SceneTest
{
    CityScene scene;

    @Before
    public void scene()
    {
        Emu.boot();
        GameCanvas.width = 176;
        GameCanvas.height = 204;
        ZooMIDlet.initWorld();
        scene = new CityScene();
        // Exhibit 1 of zoo 1: block 0 is 8x8 tiles at the origin, block 1 a 3x2 path at (8, 3).
        ZooMIDlet.region = 0;
        ZooMIDlet.level = 2;
        scene.tileSizes = CityScene.blockSizes[0][2];
        scene.tileIndexStart = CityScene.tileOffsets[0][2];
        scene.tileOriginsCurrent = CityScene.tileOrigins[0][2];
        scene.tileCodes = new byte[32];
        java.util.Arrays.fill(scene.tileCodes, (byte) 0x11);
        scene.typeCounts[1] = 64;
    }

    @Test
    public void toMapAndToPixelsConvertPixelsAndMapUnitsBothWays()
    {
        short[] map = new short[2], pixel = new short[2];
        // At zero scroll, pixel (16, 8) maps to (256, 0), one tile along x; the second half checks
        // that toPixels undoes toMap under a nonzero scroll.
        scene.toMap(new short[] {16, 8}, map);
        assertArrayEquals(new short[] {256, 0}, map);
        scene.scroll[0] = 40;
        scene.scroll[1] = -24;
        scene.toMap(new short[] {100, 60}, map);
        scene.toPixels(pixel, map);
        assertArrayEquals(new short[] {100, 60}, pixel);
    }

    @Test
    public void setTileTypeWritesOneNibbleAndMovesOneCount()
    {
        // Each tile holds a 4-bit type in tileCodes. Writing tiles 2 and 5 of row 3 leaves their
        // neighbours 3 and 4 at type 1, so only one nibble changes each time, and each write moves
        // one count from type 1 (64 down to 62) to types 4 and 6.
        scene.setTileType(0, 2, 3, 4);
        scene.setTileType(0, 5, 3, 6);
        assertEquals(4, scene.tileTypeAt(0, 2, 3));
        assertEquals(1, scene.tileTypeAt(0, 3, 3));
        assertEquals(6, scene.tileTypeAt(0, 5, 3));
        assertEquals(1, scene.tileTypeAt(0, 4, 3));
        assertEquals(62, scene.typeCounts[1]);
        assertEquals(1, scene.typeCounts[4]);
        assertEquals(1, scene.typeCounts[6]);
        // Other blocks are one type each, from the level's table.
        assertEquals(3, scene.tileTypeAt(1, 0, 0));
    }

    @Test
    public void blockAtFindsTheBlockUnderAPixelWithItsPadding()
    {
        short[] pixel = new short[2];
        // Map (4, 4) in tiles lies in block 0, and (9.5, 4) lies in block 1, the 3x2 path at (8,
        // 3). At y -1.5, half a tile above block 0, no block is found (-1); with a padding
        // argument of -2 the same pixel counts as block 0.
        scene.toPixels(pixel, new short[] {4 * 256, 4 * 256});
        assertEquals(0, scene.blockAt(pixel[0], pixel[1], 0));
        scene.toPixels(pixel, new short[] {9 * 256 + 128, 4 * 256});
        assertEquals(1, scene.blockAt(pixel[0], pixel[1], 0));
        scene.toPixels(pixel, new short[] {4 * 256, -1 * 256 - 128});
        assertEquals(-1, scene.blockAt(pixel[0], pixel[1], 0));
        assertEquals(0, scene.blockAt(pixel[0], pixel[1], -2));
    }

    @Test
    public void dirtyRectsMergeWhenHalfOverlappedOrEdgeToEdgeOnly()
    {
        scene.dirtyRects.removeAllElements();
        // (0,5)-(10,15) overlaps (0,0)-(10,10) by half and merges into (0,0)-(10,15);
        // (30,0)-(40,10) meets (20,0)-(30,10) edge to edge and merges into (20,0)-(40,10);
        // (0,12)-(10,40) shares only 3 of its 28 rows with the first and stays apart, which makes
        // 3 rects.
        scene.addDirtyRect(0, 0, 10, 10);
        scene.addDirtyRect(0, 5, 10, 15);
        scene.addDirtyRect(20, 0, 30, 10);
        scene.addDirtyRect(30, 0, 40, 10);
        scene.addDirtyRect(0, 12, 10, 40);
        assertEquals(3, scene.dirtyRects.size());
        assertArrayEquals(new short[] {0, 0, 10, 15}, (short[]) scene.dirtyRects.elementAt(0));
        assertArrayEquals(new short[] {20, 0, 40, 10}, (short[]) scene.dirtyRects.elementAt(1));
    }

    // The map shifts its old picture on a move: right and down as well as left and up.
    @Test
    public void scrollByShiftsTheScreenPictureEitherWay()
    {
        GameScreen screen = new GameScreen();
        Graphics g = screen.buffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 204);
        g.setColor(0xFFFFFF);
        g.fillRect(50, 50, 4, 4);
        // A shift of (3, 5) moves the white square from (50, 50) to (53, 55) and leaves black at
        // its old corner; shifting back by (-3, -5) restores it.
        GameCanvas.scrollBy(3, 5);
        assertEquals(0xFFFFFF, AnimalsTest.pixel(screen.buffer, 53, 55));
        assertEquals(0, AnimalsTest.pixel(screen.buffer, 50, 50));
        GameCanvas.scrollBy(-3, -5);
        assertEquals(0xFFFFFF, AnimalsTest.pixel(screen.buffer, 50, 50));
    }
}
