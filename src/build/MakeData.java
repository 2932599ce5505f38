/*
 * Builds the binary resource files a game loads at run time from text files in a data folder,
 * writing them into the output folder held in out. main calls one writer per resource group. Each
 * writer assembles its bytes in memory through bytes(), which runs a Body lambda against a
 * DataOutputStream, and then passes them to write(). Several outputs share the table() layout. The
 * SPRITE, EXTRA and NUMBERS arrays are filled once by the static initializer and read by
 * writeConstants, writeLevels and writeConstraints. writeStrings and writeLevels each read the
 * per-level text files through levelLines.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Writes every file GameCanvas opens, from the readable texts and maps in the data folder, into
 * the classes folder: java MakeData.java <data folder> <classes folder>. The art is blank
 * placeholder blocks of flat colour and the sounds are silent MIDI files.
 */
public class MakeData
{
    /**
     * Sizes SPRITE and EXTRA and is the first byte of "c", so every kind used in the tables below
     * must be under 30.
     */
    static final int KINDS = 30;
    /**
     * Sets how many levelN.txt files are read and how many m files, string tables and level
     * entries are written; "c" repeats it.
     */
    static final int LEVELS = 2;
    // kind -> sprite (-1: none) and extra record words
    static final int[] SPRITE = new int[KINDS];
    static final int[] EXTRA = new int[KINDS];
    // the per-kind numbers in /cons.bin, 1/256 pixel per frame
    static final int[][] NUMBERS = new int[37][];
    static
    {
        java.util.Arrays.fill(SPRITE, -1);
        // Each pair is {kind, sprite index}; kinds not listed keep -1, for example pair {29, 9}
        // gives kind 29 the sign sheet built in writeSprites.
        int[][] sprites = { {0, 0}, {1, 1}, {2, 6}, {3, 5}, {6, 2}, {8, 7}, {10, 4}, {18, 8}, {19, 3}, {29, 9} };
        for (int[] pair : sprites)
        {
            SPRITE[pair[0]] = pair[1];
        }
        // Kinds 12 and 29 get one extra short after their record; writeLevels writes the sign
        // number there for kind 29 and 0 for kind 12.
        EXTRA[12] = 1;
        EXTRA[29] = 1;
        // players: walk, jump, gravity, max fall, health; enemy: walk, gravity, max fall;
        // thrown object: speed, gravity
        NUMBERS[0] = new int[] {512, 1536, 128, 1536, 3};
        // Kind 1 shares kind 0's array, so both sets in cons.bin are equal; rows left null get a
        // count of 0 in writeConstraints.
        NUMBERS[1] = NUMBERS[0];
        NUMBERS[3] = new int[] {128, 128, 1024};
        NUMBERS[10] = new int[] {1024, 64};
    }

    /**
     * Set in main before any writer runs; write() resolves every file name against it.
     */
    static File out;

    public static void main(String[] args) throws IOException
    {
        // Both arguments are required; a missing one throws before any file is written.
        File data = new File(args[0]);
        out = new File(args[1]);
        // The result of mkdirs is ignored, so a folder that can't be made only shows up when the
        // first write fails.
        out.mkdirs();

        writeConstants();
        writeStrings(data);
        writeSounds();
        writeFont();
        writeSprites();
        writeLevels(data);
        writeConstraints();
        writeSplash();
    }

    static void write(String name, byte[] bytes) throws IOException
    {
        // try-with-resources closes the stream even when the write throws; an existing file of
        // that name is overwritten.
        try (FileOutputStream stream = new FileOutputStream(new File(out, name)))
        {
            stream.write(bytes);
        }
    }

    interface Body
    {
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] bytes(Body body) throws IOException
    {
        // flush pushes any bytes still held by the DataOutputStream into the buffer before
        // toByteArray copies it.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);
        body.write(stream);
        stream.flush();
        return buffer.toByteArray();
    }

    /**
     * A short count, then count ints: each entry's end offset relative to the data after them.
     */
    static byte[] table(List<byte[]> entries) throws IOException
    {
        // Example: entries of 3 and 5 bytes give short 2, ints 3 and 8, then the 8 data bytes; an
        // entry starts where the one before ends, and the first starts at 0.
        return bytes(o -> {
            o.writeShort(entries.size());
            int end = 0;
            for (byte[] entry : entries)
            {
                o.writeInt(end += entry.length);
            }
            for (byte[] entry : entries)
            {
                o.write(entry);
            }
        });
    }

    static void writeConstants() throws IOException
    {
        // Layout: kind count; five rows of one byte per kind; one int per kind; the five header
        // bytes; each level's map number and flag; three masks per level; then three sine tables.
        write("c", bytes(o -> {
            o.writeByte(KINDS);
            for (int row = 0; row < 5; row++)
            {
                for (int kind = 0; kind < KINDS; kind++)
                {
                    // Row 0 holds EXTRA and row 1 SPRITE; writeByte keeps the low 8 bits, so a -1
                    // sprite becomes 0xFF. Rows 2 to 4 are zeros.
                    o.writeByte(row == 0 ? EXTRA[kind] : row == 1 ? SPRITE[kind] : 0);
                }
            }
            for (int kind = 0; kind < KINDS; kind++)
            {
                o.writeInt(0);
            }
            // sprites, first level sprite, first level image, tile sheets, levels
            o.write(new byte[] {10, 5, 5, 1, LEVELS});
            for (int level = 0; level < LEVELS; level++)
            {
                o.writeByte(level); // map number
            }
            o.write(new byte[LEVELS]); // level flags
            // Each mask is written once per level; the third works out to 0x40B, with bits 0, 1, 3
            // and 10 set.
            for (long mask : new long[] {0x3E0L, 0x3E0L, 1L | 2L | 8L | 1L << 10})
            {
                for (int level = 0; level < LEVELS; level++)
                {
                    o.writeLong(mask);
                }
            }
            // 33 values at every second step from 0 to 64, a quarter turn; the next table steps by
            // one, and the last runs 64 down to 0, which gives the cosine over the same quarter.
            for (int i = 0; i < 33; i++)
            {
                o.writeShort(sin(i * 2));
            }
            for (int i = 0; i < 65; i++)
            {
                o.writeShort(sin(i));
            }
            for (int i = 0; i < 65; i++)
            {
                o.writeShort(sin(64 - i));
            }
        }));
    }

    // a full turn is 256, scaled by 4096
    static int sin(int angle)
    {
        // angle * PI / 128 maps 256 to a full turn; for example, angle 64 gives 4096, and angle 32
        // gives 4096 * 0.7071 = 2896.3, which rounds to 2896.
        return (int)Math.round(4096 * Math.sin(angle * Math.PI / 128));
    }

    static byte[] stringTable(List<String> strings) throws IOException
    {
        return bytes(o -> {
            o.writeShort(strings.size());
            for (String s : strings)
            {
                // writeUTF puts a two-byte length before modified UTF-8, and it throws if a string
                // encodes to more than 65535 bytes.
                o.writeUTF(s);
            }
        });
    }

    /**
     * strings.txt holds "index=text" lines; missing indexes are empty. Each level's "text" lines
     * make its own table.
     */
    static void writeStrings(File data) throws IOException
    {
        List<String> global = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, "strings.txt").toPath(), StandardCharsets.UTF_8))
        {
            // A line with no '=', a blank line included, makes substring(0, -1) throw; an index
            // that is not a number throws NumberFormatException.
            int equals = line.indexOf('=');
            int index = Integer.parseInt(line.substring(0, equals));
            // Pads with empty strings up to the index, so "3=Go" in an empty list gives four
            // entries with "Go" last; a repeated index keeps the later text.
            while (global.size() <= index)
            {
                global.add("");
            }
            global.set(index, line.substring(equals + 1));
        }
        // Entry 0 is the global table, and entry level + 1 holds that level's texts.
        List<byte[]> tables = new ArrayList<>();
        tables.add(stringTable(global));
        for (int level = 0; level < LEVELS; level++)
        {
            List<String> texts = new ArrayList<>();
            for (String line : levelLines(data, level))
            {
                if (line.startsWith("text "))
                {
                    // Drops the five-character "text " prefix and keeps the lines in file order.
                    texts.add(line.substring(5));
                }
            }
            tables.add(stringTable(texts));
        }
        write("t", table(tables));
    }

    static void writeSounds() throws IOException
    {
        // one byte that loadSounds skips, then a MIDI file with one empty track
        byte[] midi = {0, 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xFF, 0x2F, 0};
        List<byte[]> sounds = new ArrayList<>();
        // The same array goes in seven times, so all seven sou entries are identical.
        for (int i = 0; i < 7; i++)
        {
            sounds.add(midi);
        }
        write("sou", table(sounds));
    }

    /**
     * The packed image GameCanvas rebuilds into a PNG: the header word, the palette, the rows
     * with their filter bytes, the adler-32 and IDAT CRC-32 of the rows and of the mirrored rows,
     * then the alternate palettes. pixels[y][x] are palette indexes.
     */
    static byte[] packed(int[][] pixels, int bits, boolean transparent, int[]... palettes) throws IOException
    {
        // pixels must be non-empty and rectangular, because the width is read from row 0 only.
        int height = pixels.length;
        int width = pixels[0].length;
        // Only the first palette's size reaches the header; later palettes are written in full
        // after the checksums.
        int colours = palettes[0].length;
        byte[] rows = packRows(pixels, bits, false);
        byte[] mirrored = packRows(pixels, bits, true);
        return bytes(o -> {
            // Field positions: bit 30 transparency, 26 bits per pixel, 17 width, 8 height, low
            // byte colours - 1. Example: the 8x8 one-bit font gives 0x44100801. Width or height of
            // 512 or more, or over 256 colours, spill into the next field.
            o.writeInt((transparent ? 1 << 30 : 0) | bits << 26 | width << 17 | height << 8 | colours - 1);
            writePalette(o, palettes[0]);
            o.write(rows);
            writeChecksums(o, rows);
            writeChecksums(o, mirrored);
            for (int i = 1; i < palettes.length; i++)
            {
                writePalette(o, palettes[i]);
            }
        });
    }

    static void writePalette(DataOutputStream o, int[] palette) throws IOException
    {
        for (int colour : palette)
        {
            o.write(new byte[] {(byte)(colour >> 16), (byte)(colour >> 8), (byte)colour});
        }
    }

    static byte[] packRows(int[][] pixels, int bits, boolean mirror)
    {
        int width = pixels[0].length;
        // Rounds up to whole bytes: 128 pixels at 2 bits give 32 bytes, and 12 at 1 bit give 2;
        // each row also gets a leading byte that stays 0.
        int rowBytes = (width * bits + 7) / 8;
        byte[] rows = new byte[(rowBytes + 1) * pixels.length];
        for (int y = 0; y < pixels.length; y++)
        {
            for (int x = 0; x < width; x++)
            {
                // Reading column width - 1 - x packs a left-right flipped copy with the same
                // layout.
                int pixel = pixels[y][mirror ? width - 1 - x : x];
                int bit = x * bits;
                // Packs the most significant bits first: at 2 bits, x = 0 shifts by 6 and x = 3 by
                // 0 in the same byte. Values wider than bits are ORed into the neighbouring
                // pixels.
                rows[y * (rowBytes + 1) + 1 + bit / 8] |= pixel << 8 - bits - bit % 8;
            }
        }
        return rows;
    }

    static void writeChecksums(DataOutputStream o, byte[] rows) throws IOException
    {
        Adler32 adler = new Adler32();
        adler.update(rows);
        int length = rows.length;
        // The bytes before the rows of a PNG IDAT chunk: the type, a zlib header, a final
        // stored-block flag, then LEN and NLEN little-endian. Rows must stay under 65536 bytes for
        // those two-byte lengths to hold.
        byte[] head = {'I', 'D', 'A', 'T', 0x78, (byte)0x9C, 1, (byte)length, (byte)(length >> 8), (byte)~length, (byte)(~length >> 8)};
        CRC32 crc = new CRC32();
        crc.update(head);
        crc.update(rows);
        // The CRC also covers the Adler-32 written big-endian, so it equals the CRC of a complete
        // chunk holding only the rows.
        int sum = (int)adler.getValue();
        crc.update(new byte[] {(byte)(sum >> 24), (byte)(sum >> 16), (byte)(sum >> 8), (byte)sum});
        o.writeInt(sum);
        o.writeInt((int)crc.getValue());
    }

    static int[][] block(int width, int height, int colour)
    {
        int[][] pixels = new int[height][width];
        for (int[] row : pixels)
        {
            java.util.Arrays.fill(row, colour);
        }
        return pixels;
    }

    /**
     * A packed image behind what its readers skip: a marker byte 0 where given, 4 bytes, then the
     * length.
     */
    static byte[] wrapped(boolean marker, byte[] image) throws IOException
    {
        // The optional marker byte, an int 0, then the image length as an int, then the image.
        return bytes(o -> {
            if (marker)
            {
                o.writeByte(0);
            }
            o.writeInt(0);
            o.writeInt(image.length);
            o.write(image);
        });
    }

    /**
     * index: the spriteImages slot of the sheet; modules: {x, y, w, h}; frames: {module, dx, dy}; anims: the frames each animation shows, a
     * game frame each.
     */
    static byte[] sprite(int index, int[][] modules, int[][] frames, int[][] anims) throws IOException
    {
        // Layout: short sheet index; short module count and 4 bytes each; short frame count and 3
        // bytes each; byte animation count; then per animation a byte length and one short per
        // frame. writeByte keeps the low 8 bits, so dx -64 is stored as 0xC0.
        return bytes(o -> {
            o.writeShort(index);
            o.writeShort(modules.length);
            for (int[] module : modules)
            {
                for (int v : module)
                {
                    o.writeByte(v);
                }
            }
            o.writeShort(frames.length);
            for (int[] frame : frames)
            {
                for (int v : frame)
                {
                    o.writeByte(v);
                }
            }
            o.writeByte(anims.length);
            for (int[] anim : anims)
            {
                o.writeByte(anim.length);
                for (int frame : anim)
                {
                    // Frame number from bit 6 up, 1 in the low six bits; for example, frame 5
                    // gives 321. Actor.tick and prepareFrame read frameData with the same split (&
                    // 0x3F and >> 6 & 1023).
                    o.writeShort(frame << 6 | 1);
                }
            }
        });
    }

    // the glyph string of GameCanvas.drawTextLine
    static final String GLYPHS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00a9\u0152\u00a1\u00bf\u00c4\u00d6\u00dc\u00c7\u00c0\u00c1\u00c2\u00c3\u00d2\u00d3\u00d4\u00d5\u00d9\u00da\u00d1\u00c8\u00c9\u00ca\u00cc\u00cd\u2190\u2192";

    static void writeFont() throws IOException
    {
        // three colours: dark, light and a third; every glyph a plain 4x6 box
        write("font.bin", wrapped(false, packed(block(8, 8, 1), 1, true, new int[] {0, 0x202020}, new int[] {0, 0xF0F0F0}, new int[] {0, 0xE0C020})));
        // One module per character of GLYPHS, so a character's position in GLYPHS is its module
        // number; the file has no frames or animations.
        int[][] modules = new int[GLYPHS.length()][];
        for (int i = 0; i < modules.length; i++)
        {
            modules[i] = new int[] {0, 0, 4, 6};
        }
        write("font.anim", sprite(0, modules, new int[0][], new int[0][]));
    }

    /**
     * A one-colour sheet of one module drawn with its bottom centre (or centre) on the anchor.
     */
    static byte[][] blockSprite(int index, int width, int height, boolean centred, int anims, int... colours) throws IOException
    {
        // The first colour is the main palette, and the rest become alternate palettes;
        // Actor.prepareFrame picks palette 1 on alternate pairs of blink frames, so the players
        // blink white.
        int[][] palettes = new int[colours.length][];
        for (int i = 0; i < colours.length; i++)
        {
            palettes[i] = new int[] {0, colours[i]};
        }
        // anims copies of the one-frame animation {0}; the aim marker's 27 make animation numbers
        // 0 to 26 all valid.
        int[][] animList = new int[anims][];
        for (int i = 0; i < anims; i++)
        {
            animList[i] = new int[] {0};
        }
        // Frame offsets put the anchor at the bottom centre, or at the centre: 8x16 gives {0, -4,
        // -16}, and a centred 4x4 gives {0, -2, -2}.
        return new byte[][] {
            wrapped(true, packed(block(width, height, 1), 1, true, palettes)),
            sprite(index, new int[][] {{0, 0, width, height}}, new int[][] {{0, -width / 2, centred ? -height / 2 : -height}}, animList)
        };
    }

    static byte[][] hudSprite() throws IOException
    {
        // a 128x16 bar, and below it a strip the marks are cut from; digit n is a bar n + 1 high
        int[][] pixels = block(128, 28, 1);
        for (int y = 16; y < 28; y++)
        {
            java.util.Arrays.fill(pixels[y], 2);
        }
        int[][] modules = new int[14][];
        int[][] frames = new int[16][];
        modules[0] = new int[] {0, 0, 128, 16};
        modules[1] = new int[] {0, 16, 12, 9};
        modules[2] = new int[] {0, 16, 8, 8};
        modules[3] = new int[] {0, 16, 10, 3};
        frames[0] = new int[] {1, 2, 4};
        frames[1] = new int[] {1, 2, 4};
        frames[2] = new int[] {0, -64, 0};
        frames[3] = new int[] {2, 0, 1};
        frames[4] = new int[] {2, 0, 1};
        frames[15] = new int[] {3, 0, 4};
        for (int n = 0; n < 10; n++)
        {
            // Digit n is 5 wide and n + 1 high with dy 10 - n, so every bar ends at y 11: n = 0
            // spans 10 to 11, and n = 9 spans 1 to 11.
            modules[4 + n] = new int[] {0, 16, 5, n + 1};
            frames[5 + n] = new int[] {4 + n, 0, 10 - n};
        }
        return new byte[][] {
            wrapped(true, packed(pixels, 2, true, new int[] {0, 0x303060, 0xF0E040})),
            sprite(2, modules, frames, new int[][] {{2}})
        };
    }

    static void writeSprites() throws IOException
    {
        // Each entry is {image, animation}; the list position matches the index passed in, which
        // is the value SPRITE maps kinds to.
        byte[][][] sprites = {
            blockSprite(0, 8, 16, false, 1, 0x2060E0, 0xFFFFFF), // 0 player, kind 0
            blockSprite(1, 8, 16, false, 1, 0x20A040, 0xFFFFFF), // 1 player, kind 1
            hudSprite(),                                         // 2 HUD
            blockSprite(3, 4, 4, true, 27, 0xFF2020),            // 3 aim marker
            blockSprite(4, 4, 4, true, 1, 0x904010),             // 4 thrown object
            blockSprite(5, 8, 8, false, 1, 0xD02020),            // 5 enemy
            blockSprite(6, 6, 6, false, 1, 0xF0D000),            // 6 item
            blockSprite(7, 8, 16, false, 1, 0x000000),           // 7 exit
            blockSprite(8, 4, 16, false, 1, 0xE0E0E0),           // 8 checkpoint
            blockSprite(9, 8, 8, false, 1, 0xA07040),            // 9 sign
        };
        String[] names = {"ia", "aa", "ib", "ab"};
        // Sprites 0 to 4 go to ia (images) and aa (animations), and sprites 5 to 9 to ib and ab,
        // as names[part * 2 + file] picks.
        for (int part = 0; part < 2; part++)
        {
            for (int file = 0; file < 2; file++)
            {
                List<byte[]> entries = new ArrayList<>();
                for (int i = part * 5; i < part * 5 + 5; i++)
                {
                    entries.add(sprites[i][file]);
                }
                write(names[part * 2 + file], table(entries));
            }
        }
        // tile 0 sky, tile 1 wall
        int[][] sheet = block(16, 8, 0);
        for (int[] row : sheet)
        {
            java.util.Arrays.fill(row, 8, 16, 1);
        }
        byte[] tiles = wrapped(true, packed(sheet, 1, false, new int[] {0x80C0F0, 0x604020}));
        write("l0", tiles);
    }

    static List<String> levelLines(File data, int level) throws IOException
    {
        // Each levelN.txt for N below LEVELS must exist, or readAllLines throws.
        return Files.readAllLines(new File(data, "level" + level + ".txt").toPath(), StandardCharsets.UTF_8);
    }

    // map letter -> kind, and per kind: body width, height, flags, layer
    static final String LETTERS = "PQoESCTX";
    /**
     * Position i in LETTERS picks LETTER_KIND[i] and BODY[i]: 'S' is kind 29, 'C' 18, 'T' 12 and
     * 'X' 8.
     */
    static final int[] LETTER_KIND = {0, 1, 2, 3, 29, 18, 12, 8};
    /**
     * Each entry is {width, height, flags, layer}; for example, 'T' gets a 16x32 body with flags
     * 0.
     */
    static final int[][] BODY = {{8, 16, 12, 10}, {8, 16, 12, 10}, {6, 6, 8, 5}, {8, 8, 8, 6}, {8, 8, 8, 1}, {4, 16, 8, 1}, {16, 32, 0, 0}, {8, 16, 8, 1}};

    /**
     * A level file: "text" lines (the level's string table; each sign shows the next one),
     * "group <frames>" and "step <letter> <time> <column> <row> <animation> <flags>" lines (the
     * cutscene, steps placed at the bottom centre of a cell), and the map rows: '#' a wall, '.'
     * empty, a letter of LETTERS an actor standing in that cell.
     */
    static void writeLevels(File data) throws IOException
    {
        List<byte[]> levels = new ArrayList<>();
        for (int level = 0; level < LEVELS; level++)
        {
            List<String> map = new ArrayList<>();
            List<String[]> steps = new ArrayList<>();
            // -1 means the level has no group line; a later group line replaces an earlier one.
            int groupFrames = -1;
            for (String line : levelLines(data, level))
            {
                if (line.startsWith("group "))
                {
                    groupFrames = Integer.parseInt(line.substring(6));
                }
                else if (line.startsWith("step "))
                {
                    steps.add(line.split(" "));
                }
                else if (!line.startsWith("text ") && !line.isEmpty())
                {
                    map.add(line);
                }
            }
            // The width comes from the first row: a shorter later row throws in charAt, and
            // characters beyond the width are ignored. A map with no rows throws here.
            int width = map.get(0).length();
            int height = map.size();

            ByteArrayOutputStream records = new ByteArrayOutputStream();
            DataOutputStream r = new DataOutputStream(records);
            List<Character> letters = new ArrayList<>();
            int signs = 0;
            for (int row = 0; row < height; row++)
            {
                for (int col = 0; col < width; col++)
                {
                    // '#', '.' and any other character not in LETTERS produce no record.
                    int which = LETTERS.indexOf(map.get(row).charAt(col));
                    if (which < 0)
                    {
                        continue;
                    }
                    letters.add(map.get(row).charAt(col));
                    int kind = LETTER_KIND[which];
                    int[] body = BODY[which];
                    // Bottom centre of the cell. For 'P' at column 3, row 2: x 28, y 24, box
                    // 24..32 by 8..24. The shorts land at the byte offsets Actor's getStat reads
                    // (0 kind, 2 flags, 4 and 6 place, 8 layer, 10 to 16 box), and the extra short
                    // at 18.
                    int x = col * 8 + 4;
                    int y = row * 8 + 8;
                    for (int v : new int[] {kind, body[2], x, y, body[3], x - body[0] / 2, y - body[1], x + body[0] / 2, y})
                    {
                        r.writeShort(v);
                    }
                    if (kind == 29)
                    {
                        // Signs are numbered in row-by-row scan order from 0, so the first 'S' met
                        // reads the level's first text line.
                        r.writeShort(signs++);
                    }
                    else if (EXTRA[kind] > 0)
                    {
                        // Here EXTRA only reaches kind 12, since kind 29 was handled above; this
                        // keeps its record at the length EXTRA sets.
                        r.writeShort(0);
                    }
                }
            }

            int[] cells = new int[width * height];
            for (int i = 0; i < cells.length; i++)
            {
                // Cell i sits at row i / width, column i % width. Only '#' is solid, so cells
                // holding actors are open.
                cells[i] = map.get(i / width).charAt(i % width) == '#' ? 1 : 0;
            }
            // The lambda below needs final copies; level 0 writes 1 here and level 1 writes 2.
            final int bg = level + 1;
            final int count = letters.size();
            final int frames = groupFrames;
            levels.add(bytes(o -> {
                // Layout: two zero shorts, the byte above, the actor count, the byte length of the
                // records, the records, a byte telling whether a cutscene follows, then the
                // cutscene.
                o.writeShort(0);
                o.writeShort(0);
                o.writeByte(bg);
                o.writeShort(count);
                o.writeInt(records.size());
                o.write(records.toByteArray());
                o.writeByte(frames < 0 ? 0 : 1);
                if (frames >= 0)
                {
                    // Members are listed in order of first appearance among the step lines.
                    List<Character> members = new ArrayList<>();
                    for (String[] step : steps)
                    {
                        if (!members.contains(step[1].charAt(0)))
                        {
                            members.add(step[1].charAt(0));
                        }
                    }
                    o.writeShort(frames);
                    o.writeByte(members.size());
                    for (char member : members)
                    {
                        // letters.indexOf gives the first actor with that letter in scan order, or
                        // -1 if the map has none, so steps for a repeated letter all go to the
                        // first actor.
                        o.writeShort(letters.indexOf(member));
                        List<String[]> own = new ArrayList<>();
                        for (String[] step : steps)
                        {
                            if (step[1].charAt(0) == member)
                            {
                                own.add(step);
                            }
                        }
                        o.writeByte(own.size());
                        for (String[] step : own)
                        {
                            // Eight bytes a step, in file order, matching the 8-byte steps
                            // Actor.runGroupStep reads; the cell becomes a bottom-centre point, as
                            // for actors.
                            o.writeShort(Integer.parseInt(step[2]));
                            o.writeShort(Integer.parseInt(step[3]) * 8 + 4);
                            o.writeShort(Integer.parseInt(step[4]) * 8 + 8);
                            o.writeByte(Integer.parseInt(step[5]));
                            o.writeByte(Integer.parseInt(step[6]));
                        }
                    }
                }
            }));

            // layers: 0 background (all sky), 1 walls (127 leaves a cell as it is), 2 collision
            write("m" + level, bytes(o -> {
                // Three layers, each a zero byte, width, height, then one byte per cell.
                o.writeByte(3);
                for (int layer = 0; layer < 3; layer++)
                {
                    o.writeByte(0);
                    o.writeShort(width);
                    o.writeShort(height);
                    for (int cell : cells)
                    {
                        // Layer 0 is all 0; layer 1 holds 1 for walls and 127 elsewhere; layer 2
                        // is the 0/1 grid that Actor.solidAt tests.
                        o.writeByte(layer == 0 ? 0 : layer == 1 ? (cell == 1 ? 1 : 127) : cell);
                    }
                }
            }));
        }
        write("s", table(levels));
    }

    /**
     * 37 short offsets, then per set: a short count and shorts, a short count and ints (the
     * kind's numbers), a short count of rows (0: no width follows), a short count and ints.
     */
    static void writeConstraints() throws IOException
    {
        // One set per NUMBERS row, 37 in all; null rows give an empty number list.
        List<byte[]> sets = new ArrayList<>();
        for (int[] numbers : NUMBERS)
        {
            sets.add(bytes(o -> {
                // The first, third and fourth groups are always empty. Row 0 makes 2 + 2 + 20 + 2
                // + 2 = 28 bytes, and a null row makes 8.
                o.writeShort(0);
                o.writeShort(numbers == null ? 0 : numbers.length);
                for (int i = 0; numbers != null && i < numbers.length; i++)
                {
                    o.writeInt(numbers[i]);
                }
                o.writeShort(0);
                o.writeShort(0);
            }));
        }
        write("cons.bin", bytes(o -> {
            // Start offsets, unlike table()'s end offsets, counted from the data after the 37
            // shorts: sets 0 to 3 start at 0, 28, 56 and 64.
            int offset = 0;
            for (byte[] set : sets)
            {
                o.writeShort(offset);
                offset += set.length;
            }
            for (byte[] set : sets)
            {
                o.write(set);
            }
        }));
    }

    static void png(String name, int width, int[] bandColours, int bandHeight) throws IOException
    {
        // Bands stack from the top, each bandHeight rows: pixel row y takes bandColours[y /
        // bandHeight].
        BufferedImage image = new BufferedImage(width, bandColours.length * bandHeight, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < width; x++)
            {
                image.setRGB(x, y, bandColours[y / bandHeight]);
            }
        }
        ImageIO.write(image, "png", new File(out, name));
    }

    /**
     * The splash sheet: a menu screen, a level-list screen and a small box. Animations: 0 menu,
     * 1 level list and level done, 2 loading, 3 level done (the box moving), 4 ending.
     */
    static void writeSplash() throws IOException
    {
        BufferedImage sheet = new BufferedImage(128, 270, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 270; y++)
        {
            for (int x = 0; x < 128; x++)
            {
                // Rows 0 to 126, 127 to 253 and 254 to 269 match the three modules below.
                sheet.setRGB(x, y, y < 127 ? 0x406080 : y < 254 ? 0x508050 : 0xF0E040);
            }
        }
        ImageIO.write(sheet, "png", new File(out, "splash.png"));
        // Frames 0 and 1 centre the screens on the anchor, and frames 2 to 5 place the box at x
        // -40, -24, -8 and 8. Animation 3 steps through those four, one game frame each.
        write("splash.anim", sprite(10,
                new int[][] {{0, 0, 128, 127}, {0, 127, 128, 127}, {0, 254, 16, 16}},
                new int[][] {{0, -64, -63}, {1, -64, -63}, {2, -40, -8}, {2, -24, -8}, {2, -8, -8}, {2, 8, -8}},
                new int[][] {{0}, {1}, {0}, {2, 3, 4, 5}, {1}}));
        // A 64x32 image of one colour, then a 64x16 one.
        png("logo.png", 64, new int[] {0xE08020}, 32);
        png("ubi.png", 64, new int[] {0x8040C0}, 16);
    }
}
