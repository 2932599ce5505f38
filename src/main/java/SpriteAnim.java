import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: modules cut from a sheet in GameCanvas.spriteImages[index], frames that place one
 * module each, and animations that list frames with their times.
 */
final class SpriteAnim
{
    /**
     * A box whose clipW and clipH are its right and bottom edges. When enabled, it clips the next
     * drawFrame as well, which then clears it.
     */
    static boolean clipEnabled;
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;

    int index;
    // four unsigned bytes a module: x, y, w, h in the sheet
    byte[] modules;
    // three bytes a frame: module, signed dx, signed dy of the module's top-left from the anchor
    byte[] frames;
    byte[] frameCounts;
    // bits 6-15 the frame, bits 0-5 how many game frames it shows
    short[][] frameData;

    /**
     * Reads one sprite from GameCanvas's current stream, consuming exactly its bytes.
     */
    void load() throws Exception
    {
        index = GameCanvas.readShort();
        modules = new byte[GameCanvas.readShort() * 4];
        GameCanvas.readFully(modules);
        frames = new byte[GameCanvas.readShort() * 3];
        GameCanvas.readFully(frames);

        final int animCount = GameCanvas.readByte();
        frameCounts = new byte[animCount];
        frameData = new short[animCount][];
        for (int anim = 0; anim < animCount; anim++)
        {
            frameCounts[anim] = GameCanvas.readByte();
            frameData[anim] = new short[frameCounts[anim]];
            for (int i = 0; i < frameCounts[anim]; i++)
            {
                frameData[anim][i] = GameCanvas.readShort();
            }
        }
    }

    /**
     * Draws a frame with its anchor at (x, y). The mirrored sheet holds the module at sheetWidth -
     * x - w, and the module is placed at x - dx - w.
     */
    void drawFrame(final int palette, final int frame, final int x, final int y, final boolean mirrored)
    {
        final Graphics g = GameCanvas.currentGraphics;
        final Image sheet = GameCanvas.spriteImages[index][palette * 2 + (mirrored ? 1 : 0)];
        final int module = (frames[frame * 3] & 0xFF) * 4;
        final int moduleX = modules[module] & 0xFF;
        final int moduleY = modules[module + 1] & 0xFF;
        final int width = modules[module + 2] & 0xFF;
        final int height = modules[module + 3] & 0xFF;

        final int drawX = mirrored ? x - frames[frame * 3 + 1] - width : x + frames[frame * 3 + 1];
        final int drawY = y + frames[frame * 3 + 2];
        final int srcX = mirrored ? sheet.getWidth() - moduleX - width : moduleX;

        g.setClip(drawX, drawY, width, height);
        if (clipEnabled)
        {
            clipEnabled = false;
            g.clipRect(clipX, clipY, clipW - clipX, clipH - clipY);
        }
        g.drawImage(sheet, drawX - srcX, drawY - moduleY, Graphics.TOP | Graphics.LEFT);
    }
}
