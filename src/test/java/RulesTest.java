/*
 * JUnit checks of the game's rules, run against one game that is started once and shared by every
 * test. The Phone helper names the game's methods and fields as strings: `call` runs a game
 * method, `i`/`get` read a field, `set` writes one, `invoke` calls a method on a given object and
 * `canvas` sends key events. Tests change shared state, so each one puts back what later tests
 * read: it releases the actors it took, clears the input queue, and restores `posX` and
 * `dataStream`.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, called on a game started in MicroEmulator and playing level 0
 * (512x128 pixels).
 */
public class RulesTest
{
    /**
     * Runs once before any test. `Phone.menu` must come before `Phone.play(1)`, and every test
     * reads the game state these two calls leave.
     */
    @BeforeClass
    public static void startLevel() throws Exception
    {
        Phone.menu();
        Phone.play(1);
    }

    /**
     * Reads one pixel through a one-element buffer with scan length 1. The mask drops the alpha
     * byte, so results compare against plain 0xRRGGBB constants.
     */
    static int colour(final Image image, final int x, final int y)
    {
        final int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Packs the corners in the order x1, y1, x2, y2; the short cast wraps any coordinate outside
     * the short range.
     */
    static short[] rect(final int x1, final int y1, final int x2, final int y2)
    {
        return new short[] {(short)x1, (short)y1, (short)x2, (short)y2};
    }

    @Test
    public void poolReusesTheFreedSlotRefusesThePlayerAndStaleIdsMissTheirSlot() throws Exception
    {
        final Object actor = Phone.call("allocateActor", -1, false);
        final int slot = Phone.i(actor, "ownerSlot");
        final int id = Phone.i(actor, "actorSlot");
        // The slot is the low six bits of the negated id; for example, id -5 gives 5 & 63 = 5.
        assertEquals(slot, -id & 63);
        assertEquals(slot, Phone.call("findActorSlot", id));

        assertSame(actor, Phone.call("releaseActor", slot));
        // Once released, the old id no longer resolves, even before its slot is reused.
        assertEquals(-1, Phone.call("findActorSlot", id));
        final Object again = Phone.call("allocateActor", -1, false);
        assertEquals(slot, Phone.i(again, "ownerSlot"));
        // Reuse moves the id down by 64 and keeps its low six bits: -5 becomes -69, and -(-69) &
        // 63 is still 5. A holder of the old id therefore misses the new occupant.
        assertEquals(id - 64, Phone.i(again, "actorSlot"));
        Phone.call("releaseActor", slot);

        // The player's own slot cannot be released, and allocating with the player's record id is
        // refused.
        assertNull(Phone.call("releaseActor", Phone.i(Phone.player(), "ownerSlot")));
        final int record = Phone.i(Phone.player(), "actorSlot");
        assertNull(Phone.call("allocateActor", record, false));

        // The test takes the pool to hold at most 39 active actors, so it fills the remaining
        // slots and expects the next request to fail. Every slot is then released for the tests
        // that follow.
        final int free = 39 - Phone.i("activeCount");
        final int[] taken = new int[free];
        for (int n = 0; n < free; n++)
        {
            taken[n] = Phone.i(Phone.call("allocateActor", -1, false), "ownerSlot");
        }
        assertNull(Phone.call("allocateActor", -1, false));
        for (final int n : taken)
        {
            Phone.call("releaseActor", n);
        }
    }

    @Test
    public void keyQueueKeepsFiveSnapshotsAndASecondQuickPressIsADoubleTap() throws Exception
    {
        Phone.call("clearInputQueue");
        for (int n = 1; n <= 5; n++)
        {
            assertTrue(Phone.yes(Phone.call("enqueueKey", n)));
        }
        // The queue holds five entries; a sixth is refused, and dequeue returns the oldest entry
        // first.
        assertFalse(Phone.yes(Phone.call("enqueueKey", 6)));
        assertEquals(1, Phone.call("dequeueKey"));

        Phone.call("clearInputQueue");
        // Key code -4 maps to bit 8. Press, release and press again, with an edge update after
        // each step, register as a double tap.
        Phone.canvas("keyPressed", -4);
        Phone.call("updateKeyEdges");
        Phone.canvas("keyReleased", -4);
        Phone.call("updateKeyEdges");
        Phone.canvas("keyPressed", -4);
        Phone.call("updateKeyEdges");
        assertEquals(8, Phone.i("doubleTapKeys"));

        Phone.call("clearInputQueue");
        Phone.canvas("keyPressed", -4);
        Phone.canvas("keyReleased", -4);
        // With five edge updates between the two presses, the second press is too late for a
        // double tap and counts only as a plain press.
        for (int n = 0; n < 5; n++)
        {
            Phone.call("updateKeyEdges");
        }
        Phone.canvas("keyPressed", -4);
        Phone.call("updateKeyEdges");
        assertEquals(0, Phone.i("doubleTapKeys"));
        assertEquals(8, Phone.i("pressedKeys"));
        Phone.call("clearInputQueue");
    }

    @Test
    public void cameraStaysInTheLevelAndABoundHoldsOnce() throws Exception
    {
        final Object player = Phone.player();
        final int x = Phone.i(player, "posX");
        // `posX` is in 8.8 fixed point. At x 500 the camera stops at 512 - 129 = 383 horizontally
        // and at 128 - 112 = 16 vertically.
        Phone.set(player, "posX", 500 << 8);
        Phone.call("updateCamera", false);
        assertEquals(512 - 129, Phone.i("cameraX"));
        assertEquals(128 - 112, Phone.i("cameraY"));

        Phone.set(player, "posX", 20 << 8);
        Phone.call("updateCamera", false);
        assertEquals(0, Phone.i("cameraX"));
        // A left bound of 300 places the camera at 300 - 64 = 236 for one update and is then
        // cleared to 0, so the next update returns the camera to 0.
        Phone.set("leftBound", 300);
        Phone.call("updateCamera", false);
        assertEquals(300 - 64, Phone.i("cameraX"));
        assertEquals(0, Phone.i("leftBound"));
        Phone.call("updateCamera", false);
        assertEquals(0, Phone.i("cameraX"));
        Phone.set(player, "posX", x);
    }

    @Test
    public void rectsHaveExclusiveFarEdgesAndMasksCoverTheirCells() throws Exception
    {
        // Far edges are exclusive: [0,8) and [8,16) do not touch, while a rect ending at 9
        // overlaps from 7. A zero-width rect overlaps nothing.
        assertFalse(Phone.yes(Phone.call("rectsOverlap", rect(0, 0, 8, 8), rect(8, 0, 16, 8))));
        assertTrue(Phone.yes(Phone.call("rectsOverlap", rect(0, 0, 8, 8), rect(7, 7, 9, 9))));
        assertFalse(Phone.yes(Phone.call("rectsOverlap", rect(5, 0, 5, 8), rect(0, 0, 10, 10))));
        // The point test accepts the far corner (8,8), unlike the overlap test.
        assertTrue(Phone.yes(Phone.call("rectContainsPoint", rect(0, 0, 8, 8), 8, 8)));

        // Horizontal span 300..400 sets only bit 1, span 0..300 sets bits 0 and 1, and a rect
        // reaching below zero still sets only bit 0.
        assertEquals(2L, Phone.call("computeTileMask", rect(300, 0, 400, 100)));
        assertEquals(3L, Phone.call("computeTileMask", rect(0, 0, 300, 100)));
        assertEquals(1L, Phone.call("computeTileMask", rect(-50, -50, 10, 10)));
    }

    @Test
    public void packedImagesRebuildWithTheirMirrorAndAlternatePalette() throws Exception
    {
        final Image[] tiles = ((Image[][])Phone.get("levelImages"))[0];
        assertEquals(0x80C0F0, colour(tiles[0], 0, 0));
        assertEquals(0x604020, colour(tiles[0], 8, 0));
        // Tile 1 starts with the colour found 8 pixels into tile 0.
        assertEquals(0x604020, colour(tiles[1], 0, 0));

        final Image[] player = ((Image[][])Phone.get("spriteImages"))[0];
        assertEquals(4, player.length);
        assertEquals(0x2060E0, colour(player[0], 0, 0));
        // The player set holds four images; image 2 shows a different colour at the same pixel
        // than image 0.
        assertEquals(0xFFFFFF, colour(player[2], 0, 0));
        assertEquals(2, ((Image[][])Phone.get("spriteImages"))[2].length);

        assertNull(Phone.call("decodeImage", new byte[8], 0));
    }

    @Test
    public void textBreaksAfterTheLastSpaceOrAtBarsAndEndsAtZero() throws Exception
    {
        Phone.set("currentGraphics", Phone.graphics());
        // "HELLO WORLD" breaks after its last space, so the next line starts at index 6.
        Phone.call("drawTextWrapped", "HELLO WORLD", 0, 0, 0, 0, 1, 8, false, 0);
        assertEquals(6, Phone.i("textScrollEnd"));
        // With bars as breaks, the text stops after "AB|CD|" at index 6. When all the text fits,
        // as with "AB|CD", the end index is 0.
        Phone.call("drawTextWrapped", "AB|CD|EF", 0, 0, 0, 0, 2, 21, true, 0);
        assertEquals(6, Phone.i("textScrollEnd"));
        Phone.call("drawTextWrapped", "AB|CD", 0, 0, 0, 0, 2, 21, true, 0);
        assertEquals(0, Phone.i("textScrollEnd"));
    }

    @Test
    public void commandsChangeOnTheFourthCallUnlessBothAreEmpty() throws Exception
    {
        final String empty = ((String[])Phone.get("stringTable"))[15];
        Phone.call("updateCommands", empty, empty);
        // After both labels are set to table entry 15, three calls with new labels leave the left
        // label unchanged; the fourth call applies them.
        for (int n = 0; n < 3; n++)
        {
            Phone.call("updateCommands", "Left", "Right");
            assertEquals(empty, Phone.get("cmdLeftText"));
        }
        Phone.call("updateCommands", "Left", "Right");
        assertEquals("Left", Phone.get("cmdLeftText"));

        // Setting both labels back to entry 15 takes effect at once and stores that same instance.
        Phone.call("updateCommands", empty, empty);
        assertSame(empty, Phone.get("cmdLeftText"));
    }

    @Test
    public void everyFileOfTheGameAndTheLevelIsLoaded() throws Exception
    {
        final Object[] sprites = (Object[])Phone.get("sprites");
        final Object[] images = (Object[])Phone.get("spriteImages");
        for (int i = 0; i < 10; i++)
        {
            assertNotNull(sprites[i]);
            assertNotNull(images[i]);
        }
        assertNotNull(((Object[])Phone.get("levelImages"))[0]);
        for (final Object font : (Object[])Phone.get("fontImages"))
        {
            assertNotNull(font);
        }
        assertEquals(7, ((Object[])Phone.get("players")).length);
        assertEquals(44, ((String[])Phone.get("stringTable")).length);
        assertEquals(1, ((String[])Phone.get("levelTexts")).length);
        assertEquals(3, Phone.i("layerCount"));
        assertEquals(1, ((byte[])Phone.get("groupCounts")).length);
        assertEquals(5, ((int[][])Phone.get("constraintNumbers"))[0].length);
        assertEquals(2, ((int[][])Phone.get("constraintNumbers"))[10].length);
        // The tables are scaled by 4096, and a quarter turn spans 64 entries: sin peaks at index
        // 64 and cos reaches 0 there.
        assertEquals(4096, ((short[])Phone.get("sinTable"))[64]);
        assertEquals(4096, ((short[])Phone.get("cosTable"))[0]);
        assertEquals(0, ((short[])Phone.get("cosTable"))[64]);

        // a stream that hands out one byte a read still fills the buffer and keeps its place
        Phone.set("dataStream", new DataInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3, 4})
        {
            // Caps every read at one byte, which forces `readFully` to loop to fill its buffer.
            public synchronized int read(final byte[] b, final int off, final int len)
            {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        final byte[] two = new byte[2];
        Phone.call("readFully", (Object)two);
        assertEquals(2, two[1]);
        assertEquals((byte)3, Phone.call("readByte"));
        // Clears the stream so later code does not read from this test's bytes.
        Phone.set("dataStream", null);
    }

    @Test
    public void spriteFramesMirrorAroundTheAnchorAndTheClipBoxHoldsForOneDraw() throws Exception
    {
        final Graphics g = Phone.graphics();
        Phone.set("currentGraphics", g);
        // Painting the clip black means any pixel the frame does not draw reads back as 0.
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        // HUD frame 0: a 12x9 module 2 right of and 4 below its anchor
        final Object hud = ((Object[])Phone.get("sprites"))[2];
        // With the flag true, the frame mirrors around the anchor: the 12-pixel module spans 64 -
        // 2 - 12 = 50 through 61, so 49 and 62 stay black.
        Phone.invoke(hud, "drawFrame", 0, 0, 64, 40, true);
        assertEquals(0xF0E040, Phone.pixel(50, 44));
        assertEquals(0, Phone.pixel(49, 44));
        assertEquals(0, Phone.pixel(62, 44));
        // Unmirrored, the module starts 2 right of the anchor, at 66.
        Phone.invoke(hud, "drawFrame", 0, 0, 64, 60, false);
        assertEquals(0, Phone.pixel(65, 64));
        assertEquals(0xF0E040, Phone.pixel(66, 64));

        // A clip box 70 pixels wide lets column 69 draw and cuts column 70. The box applies to one
        // draw only: the flag is cleared afterward, and the next draw reaches column 70.
        Phone.set("SpriteAnim.clipEnabled", true);
        Phone.set("SpriteAnim.clipX", 0);
        Phone.set("SpriteAnim.clipY", 0);
        Phone.set("SpriteAnim.clipW", 70);
        Phone.set("SpriteAnim.clipH", 128);
        Phone.invoke(hud, "drawFrame", 0, 0, 64, 80, false);
        assertEquals(0xF0E040, Phone.pixel(69, 84));
        assertEquals(0, Phone.pixel(70, 84));
        assertFalse(Phone.yes(Phone.get("SpriteAnim.clipEnabled")));
        Phone.invoke(hud, "drawFrame", 0, 0, 64, 100, false);
        assertEquals(0xF0E040, Phone.pixel(70, 104));
    }
}
