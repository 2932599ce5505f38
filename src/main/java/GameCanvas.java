/*
 * Runs a MIDP game on a single Canvas. A thread started by startThread calls repaint roughly once
 * per 80 ms, and paint does all input, game logic and drawing for the current screenState: splash,
 * menus, step-wise loading, play and prompts. Level content comes from packed resources read
 * through the one shared dataStream, one step per paint, so a progress bar can move; packed images
 * are rebuilt into PNG bytes before Image.createImage. Actors sit in a fixed pool linked by
 * nextLinks and prevLinks; updateFrame spawns and releases them by the view rectangle, and
 * drawWorld draws them over a wrapping tile back buffer. Nearly all state is static and shared, so
 * loading must finish before play, and resets must run before level data is reused.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the frame loop; as a CommandListener, soft key commands come back as synthetic
 * key presses.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Key sequence checked on the title menu, as masks from keyCodeToMask: 256 comes from KEY_NUM7
     * and 512 from KEY_NUM9.
     */
    final int[] keyMasks = { 256, 512, 256, 512 };
    /**
     * Number of keyMasks entries matched so far; any other pressed key resets it to 0.
     */
    static int cycleIndex = 0;

    /**
     * Byte rows per actor kind read from /c, filled for rows 0 to 4; row 0 gives the extra words
     * in an actor record, and row 1 values are used as sprite and image indices.
     */
    static byte[][] kindRows = new byte[6][];
    /**
     * Int value per kind, returned by lookupKind when the row is negative.
     */
    static int[] kindIntRow;
    /**
     * Number of sprite slots; sprites and spriteImages get one extra slot at index spriteCount,
     * which holds the splash animation.
     */
    static int spriteCount;
    /**
     * Sprites from this index up belong to a level: loadLevelStep loads those in the level's mask,
     * and unloadLevel clears them.
     */
    static int firstSpriteIndex;
    /**
     * Images from this index up are per level, loaded from /ib; lower ones come from /ia at start
     * and stay loaded.
     */
    static int firstImageIndex;
    /**
     * Length of levelImages, the tile sheets indexed by a layer's image number.
     */
    static int imageCount;
    /**
     * Number of levels; every per-level array below has this length.
     */
    static int recordCount;
    /**
     * Map resource number per level; the map is read from "/m" followed by this number.
     */
    static byte[] levelMaps;
    /**
     * Per-level flag byte, copied into levelFlags when the level loads.
     */
    static byte[] levelFlagBytes;
    /**
     * Per-level bit sets: bit k selects sprite k here, image k in levelImageMasks and constraint
     * set k in levelConstraintMasks.
     */
    static long[] levelSpriteMasks;
    static long[] levelImageMasks;
    static long[] levelConstraintMasks;
    /**
     * Interface strings from table 0 of /t; menus and prompts index it by fixed numbers, and soft
     * key labels are passed as these same String objects.
     */
    static String[] stringTable;
    static SpriteAnim[] sprites;
    /**
     * Per sprite, [0] is the normal and [1] the mirrored image; two sprites also get palette-1
     * versions in [2] and [3], and plain image files have only [0].
     */
    static Image[][] spriteImages;
    /**
     * Sprite slot of the HUD graphics, from lookupKind(6, 1).
     */
    static int hudSpriteIndex;
    /**
     * Tile sheets by image index: [0] normal, [1] mirrored horizontally.
     */
    static Image[][] levelImages;
    /**
     * Four arrays for each of 37 constraint sets; readConstraints fills only the sets flagged for
     * the current level and leaves the rest null.
     */
    public static short[][] constraintShorts = new short[37][];
    public static int[][] constraintNumbers = new int[37][];
    public static int[][][] constraintGrids = new int[37][][];
    public static int[][] constraintInts = new int[37][];
    static Actor[] actors;
    /**
     * Pool size. Dynamic actor ids are negative numbers whose low six bits name the pool slot,
     * which works because 39 is below 64.
     */
    static final int MAX_ACTORS = 39;
    /**
     * Two doubly linked lists over pool slots, with -1 ending each: the active list starts at
     * firstActive and the free list at freeHead, and a slot is on one of them at a time.
     */
    static short[] nextLinks;
    static short[] prevLinks;
    static int firstActive;
    static int freeHead;
    /**
     * Next link of the draw list that drawWorld sorts by layer.
     */
    static short[] sortLinks;
    /**
     * Shared loop cursor: updateFrame reads the next active slot into it before ticking an actor,
     * because releasing that actor repoints its nextLinks entry into the free list.
     */
    static int iterIndex;
    /**
     * Current id of each slot for dynamic actors. It starts at -i - 64 and drops by 64 on each
     * release, so an old id stops matching while -id & 63 still yields i.
     */
    static int[] actorIds;
    static int activeCount;
    static int layerCount;
    /**
     * Tile sheet used by each layer. Layer 2 is never drawn as tiles and gets no layerTileWidth.
     */
    static int[] layerImageIndex;
    static int[] layerWidths;
    static int[] layerHeights;
    static byte[][] layerData;
    /**
     * Tiles per row in a layer's sheet: the sheet width divided by 8.
     */
    static int[] layerTileWidth;
    static int[] layerPixelWidth;
    static int[] layerPixelHeight;
    /**
     * When false, drawBackground paints black instead of copying the back buffer; resetLevelState
     * sets it to true.
     */
    static boolean redrawPending;
    /**
     * Makes the next updateViewport draw every visible tile; updateViewport clears it when it
     * runs.
     */
    static boolean needsFullRedraw;
    /**
     * Tile range, inclusive, that updateViewport last put into the back buffer.
     */
    static int viewTileX;
    static int viewTileXEnd;
    static int viewTileY;
    static int viewTileYEnd;
    /**
     * 136 pixels is 17 tiles, enough for the 17 columns and 15 rows that updateViewport keeps.
     */
    static int bufferWidth;
    static int bufferHeight;
    /**
     * Wrapping tile cache: tile (c, r) is drawn at (c * 8 mod 136, r * 8 mod 136), so scrolling
     * only draws newly exposed rows and columns. Splash and menu screens also use it as an
     * off-screen canvas.
     */
    static Image backBuffer;
    static Graphics backGraphics;
    /**
     * Scripted groups from the level's /s record: a step count per group, and per item an actor id
     * plus 8 bytes per step.
     */
    static int spriteGroupCount;
    static short[] groupSizes;
    static byte[] groupCounts;
    static short[][] groupItems;
    static byte[][][] groupData;
    /**
     * Group being run, or -1. While groupStep is still -1 and this is set, the next updateFrame
     * starts the group.
     */
    static int currentGroup;
    /**
     * Step of the running group; -1 when no group has started.
     */
    static int groupStep = -1;
    static int groupTimer;
    /**
     * Level actor index whose actor endGroup detaches.
     */
    static int selectedActorIndex;
    /**
     * Actor the camera pulls toward during a group. Its stat 18 decides whether the bars close and
     * whether the group can be skipped.
     */
    static Actor focusActor;
    /**
     * While true, updateFrame clears the input queue each frame and pulls the camera to
     * focusActor, and play draws the bars.
     */
    static boolean focusActive;
    /**
     * Camera target requested through trackScrollX and trackScrollY; updateCamera uses it only
     * when the matching minimum is below 0, then resets it.
     */
    static int scrollTargetX;
    static int scrollTargetY;
    static int scrollMinX;
    static int scrollMinY;
    /**
     * One-shot limits on the camera centre: the camera is pushed inside once, then the bound
     * resets to 0 or Integer.MAX_VALUE.
     */
    static int leftBound;
    static int rightBound;
    /**
     * Top-left of the view in level pixels, with a velocity for smooth following.
     */
    static int cameraX;
    static int cameraY;
    static int cameraVelX;
    static int cameraVelY;
    /**
     * View rectangle in level pixels, as left, top, right, bottom, 128 by 111.
     */
    static short[] viewRect = new short[4];
    /**
     * Bit 0x40 makes computeTileMask treat every rectangle as lying in the first row of cells.
     */
    static int levelFlags;
    /**
     * Number of actor records in levelData.
     */
    static int actorCount;
    /**
     * Actor records of the loaded level, edited in place during play. levelBackup holds the last
     * checkpoint and levelBackupCopy the state at load time.
     */
    static byte[] levelData;
    /**
     * Byte offset of each record in levelData, built once per level load.
     */
    static short[] actorOffsets;
    static int levelTextTable;
    static String[] levelTexts;
    static int currentLevel;
    static int difficulty;
    /**
     * Pool slot of each level actor, or -1 while it is not spawned.
     */
    static short[] actorSlots;
    /**
     * Cached computeTileMask of each record's rectangle, used as a quick test before the exact
     * rectangle test.
     */
    static long[] actorMasks;
    static byte[] levelBackup;
    static byte[] levelBackupCopy;
    /**
     * Counters saved by saveActorState, restored by resetLevelState.
     */
    static int checkpointItemCount;
    static int checkpointItemsTaken;
    static int checkpointEnemiesBeaten;
    /**
     * Items and lives when the level finished loading, restored by restoreStartState.
     */
    static int startItemCount;
    static int startLives;
    static int frameCounter;
    /**
     * Toggled by the key sequence; shows the full main menu and every level in level select.
     */
    static boolean useAltMenu = false;
    static boolean levelFinished;
    /**
     * Lives at the start of a game, indexed by difficulty.
     */
    static final int[] initialStats =
    {
        999, 3, 1
    };
    /**
     * Vertical offset of the world drawing, below the 16-pixel HUD strip.
     */
    static int scrollOffsetY;
    /**
     * Vertical camera jolt: shakeStep flips sign each frame, and startShake's timer of 4 lasts
     * five frames.
     */
    static boolean shakeActive = false;
    static int shakeTimer = 0;
    static int shakeStep = 4;
    /**
     * Set by the first exitGame call; it ends the run loop, which then calls exitGame again.
     */
    static boolean exitRequested;
    public static boolean paused;
    /**
     * Number of levels unlocked, one more than the highest index reached.
     */
    static int maxLevelReached;
    static int savedLevelIndex;
    /**
     * The one open resource stream; setInputStream closes the previous one.
     */
    static DataInputStream dataStream;
    /**
     * loadIndex counts resources handled in a step-wise load. loadOffset is how far past the
     * resource table the stream has been read, so a skip to the next wanted resource can be
     * computed.
     */
    static int loadIndex;
    static int loadOffset;
    static int resourceCount;
    /**
     * resourceCount + 1 offsets, relative to the end of the resource table; the last entry is the
     * total size.
     */
    static int[] resourceOffsets;
    static int heldKeys;
    /**
     * Bits that turned on at the latest updateKeyEdges.
     */
    static int pressedKeys;
    /**
     * Bits pressed twice in quick succession, set for a single frame.
     */
    static int doubleTapKeys;
    static int lastPressed;
    static int tapTimer;
    /**
     * Live key bits changed by the event methods; each change is queued.
     */
    static int keyState;
    /**
     * Ring of 6 slots that holds at most 5 states; when it is full, new states are dropped.
     */
    private static int[] keyQueue = new int[6];
    private static int queueTail;
    private static int queueHead;
    /**
     * Fixed-point tables read from /c. sinTable and cosTable cover a quarter turn in 64 steps, and
     * their products are shifted right by 12.
     */
    static short[] sinCoarse = new short[33];
    static short[] sinTable = new short[65];
    static short[] cosTable = new short[65];
    /**
     * Header fields of the packed image being decoded and the sizes and write position of the PNG
     * being built; the buildPng helpers share them, so one image is built at a time.
     */
    static int frameWidth = 0;
    static int frameHeight = 0;
    static int bitsPerPixel = 0;
    static int paletteSize = 0;
    static int hasTransparency = 0;
    static int imageBytes = 0;
    static int extraBytes = 0;
    static int totalBytes = 0;
    static int headerSize = 0;
    static int writePos = 0;
    static int[] crcTable;
    static byte[] pngBuffer = null;
    /**
     * One realized MIDI player per sound resource; empty resources leave null.
     */
    static Player[] players;
    /**
     * Index of the last sound started, or -1.
     */
    static int currentPlayer = -1;
    static boolean soundOn;
    /**
     * Actor created by updatePopup, moved on an arc by movePopup and removed by drawWorld after
     * its closing animation.
     */
    static Actor popup;
    /**
     * Angle of the popup in 256 steps per turn.
     */
    static int popupValue;
    static int popupStep;
    /**
     * Pixels between text lines; some screens change it briefly and set it back to 10.
     */
    static int lineSpacing = 10;
    /**
     * Menu entries as stringTable indices; handleMenuInput takes the same number as the action, so
     * entry 6 toggles sound wherever it appears.
     */
    static final int[] pauseMenuItems =
    {
        7, 8, 9, 6, 4, 5
    };
    static final int[] levelMenuItems =
    {
        0, 1, 6, 3, 4, 5
    };
    static final int[] subMenuItems =
    {
        0, 6, 3, 4, 5
    };
    /**
     * Difficulty choices; the selected row, 0 to 2, becomes the difficulty.
     */
    static final int[] extraMenuItems =
    {
        12, 13, 14
    };
    /**
     * Character offset of the text page shown, and the offset where the next page begins, 0 once
     * the text is done.
     */
    static int textScrollPos;
    static int textScrollEnd;
    /**
     * Font image in three colours, from palettes 0 to 2 of the same packed data.
     */
    static Image[] fontImages;
    /**
     * Four bytes per glyph: source x, source y, width and height in the font image.
     */
    static byte[] fontMetrics;
    /**
     * Eight (dx, dy) pairs one pixel around a point, used to draw an outline behind text.
     */
    static final int[] cursorOffsets =
    {
        -1, 0, 1, 0, 0, 1, 0, -1, -1, 1, 
        -1, -1, 1, -1, 1, 1
    };
    /**
     * Forces the title menu to be rebuilt in the back buffer.
     */
    static boolean menuDirty = false;
    private static String cmdLeftText = "";
    private static String cmdRightText = "";
    private static Command cmdLeft;
    private static Command cmdRight;
    /**
     * Delays soft key changes; see updateCommands.
     */
    private static int commandState = 0;
    static int blinkPhase;
    /**
     * Index into levelTexts of the message shown in the HUD strip, or -1.
     */
    public static int messageIndex = -1;
    static int redrawFlags; // 0x1111 redraws everything, 0x10 / 0x100 / 0x1000 redraw single HUD parts
    /**
     * Set on return from the background, so the next paint restarts menu music.
     */
    private static boolean pendingSplash = false;
    /**
     * Set by hideNotify during play; the next paint rebuilds the image buffers.
     */
    private static boolean pendingReload = false;
    static boolean needsRepaint = false;
    /**
     * 0 to 100 for both step loaders; on the loading screen it is also the bar width in pixels.
     */
    static int loadProgress = 0;
    /**
     * Current screen for paint: 1 loads strings, 0 shows splash and the sound prompt, 7 is the
     * title menu, 9 loads a level, 10 is play and 11 the pause menu.
     */
    static int screenState = 1;
    static int returnState;
    /**
     * Paint calls since the last changeScreen. paint adds 1 before the state runs, so a state's
     * first paint sees 1.
     */
    static int stateTimer = 0;
    static String pendingName;
    static int savedMenuIndex = -1;
    static int menuIndex;
    /**
     * Target of text, bar and sprite drawing; switched to backGraphics or shadowGraphics to draw
     * off-screen.
     */
    static Graphics currentGraphics;
    /**
     * Guards paint against running again before it returns.
     */
    static boolean painting;
    static boolean cleanupPending;
    static boolean askingRestart;
    static boolean skipOffered = false;
    /**
     * Slot of the splash animation, equal to spriteCount once global loading is done.
     */
    static int currentSpriteIndex = -1;
    /**
     * 136 by 119 cache of the view: background tiles aligned to 8 pixels plus actors of priority
     * 256. It is redrawn only when the tile range changes.
     */
    static Image shadowBuffer;
    static Graphics shadowGraphics;
    static int[] drawOrder = new int[MAX_ACTORS];
    /**
     * Tile range the shadow buffer was last built for.
     */
    static int cachedTileX;
    static int cachedTileXEnd;
    static int cachedTileY;
    static int cachedTileYEnd;
    /**
     * List heads and sorted draw head at the last sort in drawWorld.
     */
    static int cachedFirstActive = 0;
    static int cachedFreeHead = 0;
    static int cachedDrawHead = -1;
    /**
     * Progress of unloadStep, 0 when idle; it is also the bar width.
     */
    static int exitStep = 0;
    /**
     * Bar animation: slideDir 1 opens the bars, -1 closes them, 0 holds them at the minimum.
     */
    static int slideStep;
    static int slideDir;
    static boolean slideDone;

    static int lookupKind(int kind, int row)
    {
        // A row of 0 or more reads kindRows, and a negative row reads kindIntRow; either way kind
        // is the column.
        return row >= 0
                ? kindRows[row][kind]
                : kindIntRow[kind];
    }

    private static void initActorPool()
    {
        // Allocates every actor once; later loads reuse these objects through reset.
        actors = new Actor[MAX_ACTORS];
        nextLinks = new short[MAX_ACTORS];
        prevLinks = new short[MAX_ACTORS];
        sortLinks = new short[MAX_ACTORS];
        actorIds = new int[MAX_ACTORS];
        for (int i = 0; i < MAX_ACTORS; i++)
        {
            actors[i] = new Actor();
        }
    }

    private static void resetActorList()
    {
        // Puts every slot on the free list in order 0 to 38 and empties the active list. Each
        // slot's level binding is dropped, and its id restarts at -i - 64.
        activeCount = 0;
        for (int i = 0; i < MAX_ACTORS; i++)
        {
            nextLinks[i] = (short)(i + 1);
            prevLinks[i] = (short)(i - 1);
            actors[i].ownerSlot = -1;
            actors[i].reset();
            actorIds[i] = (-i - 64);
        }

        // Fix the ends of the chain set up in the loop, since slot 0 has no predecessor and the
        // last slot has no successor.
        prevLinks[0] = -1;
        nextLinks[MAX_ACTORS - 1] = -1;
        firstActive = -1;
        freeHead = 0;
    }

    /**
     * Moves the head of the free list to the front of the active list. It returns null when the
     * pool is full, when the request is refused, or when the actor refuses tryAcquire. A new actor
     * goes first in the active list, so it is ticked first on the next frame.
     */
    static Actor allocateActor(int actorSlot, final boolean force)
    {
        final short newSlot;
        if ((newSlot = (short)freeHead) < 0)
        {
            return null;
        }

        // Without force, a level actor already spawned or carrying flag 2 is refused. Dynamic
        // requests, with actorSlot below 0, and forced requests pass.
        final boolean canAccept = !(actorSlot >= 0 && !force && (actorSlots[actorSlot] >= 0 || hasActorFlag(actorSlot, 2)));
        if (canAccept && actors[newSlot].tryAcquire(newSlot, actorSlot))
        {
            if (actorSlot >= 0)
            {
                actorSlots[actorSlot] = newSlot;
            }
            else
            {
                // A dynamic actor takes the slot's current negative id, so findActorSlot can map
                // the id back to the slot.
                actorSlot = actors[newSlot].actorSlot = actorIds[newSlot];
            }

            // Unlink from the head of the free list.
            freeHead = nextLinks[newSlot];

            if (freeHead >= 0)
            {
                prevLinks[freeHead] = -1;
            }

            nextLinks[newSlot] = (short)firstActive;

            if (firstActive >= 0)
            {
                prevLinks[firstActive] = newSlot;
            }

            firstActive = newSlot;
            activeCount++;

            // Only level actors read their record from levelData.
            if (actorSlot >= 0)
            {
                actors[newSlot].loadFromLevel();
            }

            return actors[newSlot];
        }

        return null;
    }

    /**
     * Puts the actor back on the free list when canRelease allows it, and returns it so the caller
     * can reset it; otherwise returns null. The actor itself is not reset here.
     */
    static Actor releaseActor(final int actorSlot)
    {
        if (actors[actorSlot].canRelease())
        {
            final int dataSlot = actors[actorSlot].actorSlot;
            if (dataSlot >= 0)
            {
                actorSlots[dataSlot] = -1;
            }
            else
            {
                // Lowering the id by 64 makes any id handed out before this release stop matching.
                actorIds[actorSlot] -= 64;
            }

            // Unlink from the active list, moving firstActive when the slot was the head.
            if (prevLinks[actorSlot] >= 0)
            {
                nextLinks[prevLinks[actorSlot]] = 
                        nextLinks[actorSlot];
            }
            else
            {
                firstActive = nextLinks[actorSlot];
            }

            if (nextLinks[actorSlot] >= 0)
            {
                prevLinks[nextLinks[actorSlot]] = 
                        prevLinks[actorSlot];
            }

            // Push the slot onto the front of the free list.
            prevLinks[actorSlot] = -1;
            nextLinks[actorSlot] = (short)freeHead;

            if (freeHead >= 0)
            {
                prevLinks[freeHead] = (short)actorSlot;
            }

            freeHead = actorSlot;
            activeCount--;
            return actors[actorSlot];
        }
        else
        {
            return null;
        }
    }

    /**
     * Level actors map through actorSlots; dynamic ids map through their low six bits.
     */
    static int findActorSlot(final int actorSlot)
    {
        if (actorSlot >= 0)
        {
            return actorSlots[actorSlot];
        }
        else
        {
            // dynamic actors carry their pool slot in the low six bits of the negative id
            final int i = -actorSlot & 0x3f;

            // Example: slot 5 starts with id -69 and a release turns it into -133. The old id -69
            // still points at slot 5 but fails this match, so the call gives -1.
            if (actorSlot == actorIds[i])
            {
                return i;
            }
            else
            {
                return -1;
            }
        }
    }

    /**
     * A level actor not in the pool is force-allocated and sent event 2; a dynamic id that no
     * longer matches gives null.
     */
    static Actor getOrCreateActor(final int actorSlot)
    {
        final Actor actor;
        final int mainIndex;
        if ((mainIndex = findActorSlot(actorSlot)) < 0)
        {
            if (actorSlot >= 0)
            {
                (actor = allocateActor(actorSlot, true)).handleEvent(2);
            }
            else
            {
                actor = null;
            }
        }
        else
        {
            actor = actors[mainIndex];
        }
        return actor;
    }

    private static void initBackBuffer()
    {
        // 136 is 17 tiles: one column and row more than the 128 by 111 view needs at its tile
        // grid.
        bufferWidth = 136;
        bufferHeight = 136;
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        backGraphics = backBuffer.getGraphics();
    }

    private static void clearLayerData()
    {
        layerWidths = null;
        layerHeights = null;
        layerPixelWidth = null;
        layerPixelHeight = null;
        Actor.layerCache = null;
        layerData = null;
        layerTileWidth = null;
        layerImageIndex = null;
    }

    /**
     * Keeps the back buffer holding tiles tileX to tileX + 16 and tileY to tileY + 14 for a camera
     * at (x, y). After a full redraw, it draws only the columns and then the rows that came into
     * range. Example: x going from 100 to 108 moves tileX from 12 to 13, so only column 29 is
     * drawn.
     */
    private static void updateViewport(int x, int y)
    {
        // Read and clear the flag first, so the full redraw happens once.
        final boolean fullRedraw = needsFullRedraw;
        needsFullRedraw = false;

        final int tileX = x / 8;
        final int tileXEnd = tileX + 16;
        final int tileY = y / 8;
        final int tileYEnd = tileY + 14;

        if (fullRedraw)
        {
            drawTileRegion(tileX, tileY, tileXEnd, tileYEnd);

            viewTileX = tileX;
            viewTileY = tileY;
            viewTileXEnd = tileXEnd;
            viewTileYEnd = tileYEnd;
        }

        int startX;
        int endX;
        // Columns first; the row pass below then uses the new column range.
        if (viewTileX != tileX || viewTileXEnd != tileXEnd)
        {
            if (viewTileX < tileX)
            {
                startX = viewTileXEnd + 1;
                endX = tileXEnd;
            }
            else
            {
                startX = tileX;
                endX = viewTileX - 1;
            }

            drawTileRegion(startX, tileY, endX, tileYEnd);

            viewTileX = tileX;
            viewTileXEnd = tileXEnd;
        }

        int startY;
        int endY;
        if (viewTileY != tileY || viewTileYEnd != tileYEnd)
        {
            if (viewTileY < tileY)
            {
                startY = viewTileYEnd + 1;
                endY = tileYEnd;
            }
            else
            {
                startY = tileY;
                endY = viewTileY - 1;
            }

            // New rows span the whole new column range.
            drawTileRegion(tileX, startY, tileXEnd, endY);

            viewTileY = tileY;
            viewTileYEnd = tileYEnd;
        }
    }

    /**
     * Clips to the destination and offsets the whole back buffer, so only the source area lands
     * there.
     */
    private static void drawBufferPart(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY)
    {
        g.setClip(destX, destY, width, height);
        g.drawImage(backBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the inclusive tile range into the back buffer at wrapped positions, after clamping it
     * to layer 0's size. All layers are indexed with layer 0's width, so every layer must share
     * that width.
     */
    private static void drawTileRegion(int x1, int y1, int x2, int y2)
    {
        if (x1 < 0)
        {
            x1 = 0;
        }
        if (y1 < 0)
        {
            y1 = 0;
        }
        if (x2 >= layerWidths[0])
        {
            x2 = layerWidths[0] - 1;
        }
        if (y2 >= layerHeights[0])
        {
            y2 = layerHeights[0] - 1;
        }

        // << 3 turns tiles into pixels, and the modulo wraps them into the 136-pixel buffer.
        final int startX = (x1 << 3) % bufferWidth;
        int drawY = (y1 << 3) % bufferHeight;

        for (int row = y1; row <= y2; row++)
        {
            int drawX = startX;
            for (int col = x1; col <= x2; col++)
            {
                final int cell = layerWidths[0] * row + col;
                // Layers are drawn in order, so a higher layer covers a lower one in the same
                // cell.
                for (int layer = 0; layer < layerCount; layer++)
                {
                    if (layer != 2)
                    {
                        // Tile byte: bit 7 selects the mirrored sheet, the low 7 bits are the tile
                        // index, and 127 leaves the cell untouched.
                        final int tile = layerData[layer][cell] & 0xFF;
                        int flip = 0;
                        if ((tile & 0x80) != 0)
                        {
                            flip = 2;
                        }
                        final int tileIndex;
                        if ((tileIndex = tile & 0x7F) != 127)
                        {
                            // Example: tile index 21 on a sheet 16 tiles wide comes from row 1,
                            // column 5, at pixels (40, 8).
                            final int srcY = tileIndex / layerTileWidth[layer] << 3;
                            int srcX = tileIndex % layerTileWidth[layer] << 3;
                            Image img;
                            if (flip == 2)
                            {
                                // mirrored tiles come from the flipped copy of the tile sheet
                                img = levelImages[layerImageIndex[layer]][1];
                                // In the mirrored sheet a tile's column is reversed, so its left
                                // edge is the sheet width minus srcX minus 8.
                                srcX = img.getWidth() - srcX - 8;
                            }
                            else
                            {
                                img = levelImages[layerImageIndex[layer]][0];
                            }
                            // Clipping to one 8 by 8 cell lets the whole sheet be drawn with only
                            // the wanted tile showing.
                            backGraphics.setClip(drawX, drawY, 8, 8);
                            backGraphics.drawImage(img, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                drawX += 8;
                // Wrap back to the buffer's left edge; the row below does the same at the bottom
                // edge.
                if (drawX >= bufferWidth)
                {
                    drawX -= bufferWidth;
                }
            }
            drawY += 8;
            if (drawY >= bufferHeight)
            {
                drawY -= bufferHeight;
            }
        }
    }

    /**
     * Returns the first group that lists the actor id, or -1.
     */
    static int findGroupOf(int target)
    {
        for (int group = 0; group < spriteGroupCount; group++)
        {
            for (int i = 0; i < groupCounts[group]; i++)
            {
                if (groupItems[group][i] == target)
                {
                    return group;
                }
            }
        }

        return -1;
    }

    /**
     * Clears every active actor's group binding and then binds each item of currentGroup, creating
     * level actors as needed. Each actor runs step 0 at once. groupStep is then 1, and updateFrame
     * advances it from there. focusActor must be set before this runs, because its stat 18 is read
     * at the end.
     */
    private static void startGroup()
    {
        for (int i = firstActive; i >= 0; i = nextLinks[i])
        {
            actors[i].groupIndex = -1;
        }

        groupStep = 0;
        groupTimer = 0;
        pendingName = null;

        for (int i = 0; i < groupCounts[currentGroup]; i++)
        {
            final short actorIndex = groupItems[currentGroup][i];
            final Actor actor;
            // The player is prepared for scripted control and its current animation cleared before
            // step 0.
            if ((actor = getOrCreateActor(actorIndex)) == Actor.player)
            {
                actor.prepareGroup();
                actor.clearAnim();
            }

            actor.groupIndex = i;
            actor.groupFrame = 0;
            actor.runGroupStep();
        }

        groupStep = 1;
        groupTimer = 3;
        // Bit 0 of stat 18 clear turns on focus mode: bars, camera pull and input clearing.
        if ((focusActor.getStat(18) & 1) == 0)
        {
            focusActive = true;
        }
    }

    /**
     * Stops the group and hands control back. selectedActorIndex must name a level actor here,
     * because it indexes actorSlots before the check.
     */
    private static void endGroup()
    {
        currentGroup = -1;
        groupStep = -1;

        final short actorIndex;
        if ((actorIndex = actorSlots[selectedActorIndex]) >= 0)
        {
            actors[actorIndex].detach(false);
        }

        selectedActorIndex = -1;
        focusActor = null;
        focusActive = false;
        pendingName = null;

        // A player still bound to the group is deactivated.
        if (Actor.player.groupIndex >= 0)
        {
            Actor.player.deactivate();
        }

        // The HUD may have been covered by the bars, so all of it is redrawn.
        redrawFlags = 0x1111;
    }

    /**
     * Skips a group by running whole frames until endGroup clears it; each pass ticks every actor
     * and moves the camera.
     */
    private static void runGroupFrames()
    {
        while (currentGroup >= 0 && groupStep >= 0)
        {
            updateFrame();
        }
    }

    /**
     * Removes camera targets and bounds before a level starts.
     */
    private static void resetScroll()
    {
        leftBound = 0;
        rightBound = Integer.MAX_VALUE;
        scrollMinX = 0;
        scrollMinY = 0;
        scrollTargetX = -1;
        scrollTargetY = -1;
    }

    /**
     * The lowest value wins, and updateCamera uses the target only if the value is below 0. The
     * focus request with -5 therefore beats any request with a higher value.
     */
    static void trackScrollX(int x, int val)
    {
        if (val < scrollMinX)
        {
            scrollMinX = val;
            scrollTargetX = x;
        }
    }

    static void trackScrollY(int y, int val)
    {
        if (val < scrollMinY)
        {
            scrollMinY = val;
            scrollTargetY = y;
        }
    }

    /**
     * Finds the point to centre on (a requested target, or the player position in 8.8 fixed point
     * plus the look offset), subtracts half the view, and clamps to the level. It then moves the
     * camera there, smoothly or at once.
     */
    static void updateCamera(boolean smooth)
    {
        int x = (scrollMinX < 0) ? scrollTargetX : (Actor.player.posX >> 8) + Actor.lookOffsetX;
        int y = (scrollMinY < 0) ? scrollTargetY : (Actor.player.posY >> 8) + Actor.lookOffsetY;

        // 64 and 55 are half of the 128 by 111 view; the clamp keeps the view inside the level, at
        // most width - 129.
        x -= 64;
        if (x < 0)
        {
            x = 0;
        }
        if (x >= layerPixelWidth[0] - 128)
        {
            x = layerPixelWidth[0] - 128 - 1;
        }

        y -= 55;
        if (y < 0)
        {
            y = 0;
        }
        if (y >= layerPixelHeight[0] - 111)
        {
            y = layerPixelHeight[0] - 111 - 1;
        }

        // Smoothing: velocity becomes (velocity + gap) / 4. Example: camera at 100, target at 140,
        // velocity 0 gives 10, so the camera is at 110; then (10 + 30) / 4 = 10 gives 120, then 7
        // gives 127. With velocity 0, a gap of 3 or less gives 0, so the camera can rest up to 3
        // pixels short.
        if (smooth && !levelFinished)
        {
            cameraVelX += x - cameraX;
            cameraVelY += y - cameraY;
            cameraVelX /= 4;
            cameraVelY /= 4;

            // Only horizontal speed is capped, at 10 pixels per frame.
            if (cameraVelX < -10)
            {
                cameraVelX = -10;
            }
            if (cameraVelX > 10)
            {
                cameraVelX = 10;
            }
            cameraX += cameraVelX;
            cameraY += cameraVelY;
        }
        else
        {
            cameraX = x;
            cameraY = y;
            cameraVelX = 0;
            cameraVelY = 0;
        }

        // The bound is tested on the view centre, the camera x plus 64, and is released after one
        // push.
        if (cameraX + 64 < leftBound)
        {
            cameraX = leftBound - 64;
            leftBound = 0;
        }
        if (cameraX + 64 > rightBound)
        {
            cameraX = rightBound - 64;
            rightBound = Integer.MAX_VALUE;
        }

        if (shakeActive)
        {
            // The timer counts down 3, 2, 1, 0, -1; the jolt still applies on the frame the timer
            // reaches -1.
            shakeActive = (--shakeTimer >= 0);

            shakeStep = -shakeStep;
            cameraY += shakeStep;

            if (cameraY < 0)
            {
                cameraY = 0;
            }
            // The jolt may not push the view past the level's top or bottom.
            if (cameraY >= layerPixelHeight[0] - 111)
            {
                cameraY = layerPixelHeight[0] - 111 - 1;
            }
        }

        viewRect[0] = (short)cameraX;
        viewRect[1] = (short)cameraY;
        viewRect[2] = (short)(cameraX + 128);
        viewRect[3] = (short)(cameraY + 111);

        // Targets last one frame, so a caller must request them again every frame.
        scrollMinX = 0;
        scrollMinY = 0;
        scrollTargetX = -1;
        scrollTargetY = -1;
    }

    /**
     * Makes the present state the checkpoint: every active actor handles event 2 and stores the
     * flag bits 0x300000ff as stat 2, then levelData and the counters are copied.
     */
    static void saveActorState()
    {
        for (int i = firstActive; i >= 0; i = nextLinks[i])
        {
            actors[i].handleEvent(2);
            // These are the same bits that hasActorFlag reads from a stored record.
            actors[i].setStat(2, actors[i].flags & 0x300000ff);
        }

        System.arraycopy(levelData, 0, levelBackup, 0, levelData.length);
        checkpointItemCount = Actor.itemCount;
        checkpointItemsTaken = Actor.levelItemsTaken;
        checkpointEnemiesBeaten = Actor.levelEnemiesBeaten;
    }

    /**
     * Returns the level to its load-time state. With no lives left it becomes a new game at the
     * difficulty's lives and 0 items; otherwise the lives and items from level entry come back.
     */
    private static void restoreStartState()
    {
        resetActorList();
        System.arraycopy(levelBackupCopy, 0, levelData, 0, levelData.length);

        if (Actor.lives <= 0)
        {
            Actor.lives = initialStats[difficulty];
            Actor.itemCount = 0;
        }
        else
        {
            Actor.itemCount = startItemCount;
            Actor.lives = startLives;
        }

        Actor.levelItemsTaken = 0;
        Actor.levelEnemiesBeaten = 0;
        // With the pool just emptied no actor is saved, so this only copies levelData into
        // levelBackup and the counters, making the level start the checkpoint.
        saveActorState();
    }

    /**
     * Restarts play from the checkpoint: records, counters and the player are reset, every
     * record's tile mask is rebuilt, and one updateFrame runs to spawn what the view shows and
     * place the camera.
     */
    private static void resetLevelState()
    {
        resetActorList();
        System.arraycopy(levelBackup, 0, levelData, 0, levelData.length);
        Actor.itemCount = checkpointItemCount;
        Actor.levelItemsTaken = checkpointItemsTaken;
        Actor.levelEnemiesBeaten = checkpointEnemiesBeaten;
        Actor.resetStatics();
        Actor.player = null;
        frameCounter = 0;
        levelFinished = false;
        pendingName = null;
        currentGroup = -1;
        groupStep = -1;
        selectedActorIndex = -1;
        focusActor = null;
        focusActive = false;
        slideDir = 0;

        // No level actor is in the pool after resetActorList, so every binding is cleared and
        // every tile mask recomputed from the restored records.
        for (int i = 0; i < actorCount; i++)
        {
            actorSlots[i] = -1;
            readActorRect(i, Actor.tempRect);
            actorMasks[i] = computeTileMask(Actor.tempRect);
        }

        redrawPending = true;
        needsFullRedraw = true;
        redrawFlags = 0x1111;
        scrollOffsetY = 16;
        shakeActive = false;
        shakeTimer = 0;
        shakeStep = 4;
        clearMessage();
        resetScroll();
        Actor.initPlayer();
        updateFrame();
        System.gc();
    }

    /**
     * One game tick: clear input when a focused group runs, tick every active actor, advance the
     * group, spawn and release level actors by the view, then move the camera and update the tile
     * cache.
     */
    private static void updateFrame()
    {
        final boolean groupActive;
        if ((groupActive = (groupStep >= 0 && currentGroup >= 0)) && focusActive)
        {
            clearInputQueue();
        }

        // iterIndex is read before tick because tick may release the actor, which relinks its slot
        // into the free list.
        for (int i = firstActive; i >= 0; i = iterIndex)
        {
            iterIndex = nextLinks[i];
            final Actor actor;
            (actor = actors[i]).tick();

            if (groupActive && actor.groupIndex >= 0)
            {
                actor.runGroupStep();
            }
            else
            {
                actor.runIdle();
            }
        }

        // Example: with groupSizes 10, steps 1 to 9 run one per frame, and the frame that raises
        // groupStep to 10 calls endGroup.
        if (currentGroup >= 0)
        {
            if (groupStep < 0)
            {
                startGroup();
            }
            else
            {
                groupTimer += 3;
                groupStep++;

                if (groupStep >= groupSizes[currentGroup])
                {
                    endGroup();
                }
            }
        }

        // Cells covered by the view; an actor sharing none of them can skip the exact test.
        final long tileMask = computeTileMask(viewRect);

        // spawn level actors entering the view and release the ones that left it
        for (int i = 0; i < actorCount; i++)
        {
            // Record layout: bytes 0-1 kind, 2-3 flags, 10-17 the bounding rect as four big-endian
            // shorts. Flag 4 keeps the actor alive regardless of the view, and flag 2 stops view
            // spawning.
            final int dataOffset = actorOffsets[i] + 2;
            // The high byte is sign-extended, but only low bits are tested below.
            final int flags = (levelData[dataOffset] << 8) | (levelData[dataOffset + 1] & 0xff);
            final short slot;
            if ((slot = actorSlots[i]) < 0)
            {
                // Spawn when flag 4 is set, or when flag 2 is clear and the record's rectangle
                // overlaps the view.
                if ((flags & 4) != 0 || (flags & 2) == 0 && (actorMasks[i] & tileMask) != 0L && rectsOverlap(viewRect, readActorRect(i, Actor.tempRect)))
                {
                    allocateActor(i, false);
                }
            }
            else
            {
                Actor dead;
                // Release when flag 4 is clear and the live bounds leave the view. A refused
                // release leaves the actor running, and a released one is reset right away.
                if ((flags & 4) == 0 && ((actorMasks[i] & tileMask) == 0L || !rectsOverlap(viewRect, actors[slot].bounds)) && (dead = releaseActor(slot)) != null)
                {
                    dead.reset();
                }
            }
        }

        if (focusActor != null && focusActive)
        {
            trackScrollX(focusActor.posX >> 8, -5);
            trackScrollY(focusActor.posY >> 8, -5);
        }
        updateCamera(true);
        updateViewport(cameraX, cameraY);

        frameCounter++;
    }

    /**
     * Past the last level, play wraps to level 0 and the whole set counts as reached.
     * maxLevelReached counts levels, one more than the index.
     */
    private static void advanceLevel()
    {
        // Example: with 12 levels, finishing index 11 makes 12, so play wraps to 0 and
        // maxLevelReached becomes 12.
        currentLevel++;

        if (currentLevel == recordCount)
        {
            if (maxLevelReached < recordCount)
            {
                maxLevelReached = recordCount;
            }

            savedLevelIndex = 0;
            currentLevel = 0;
        }
        else
        {
            if (maxLevelReached < currentLevel + 1)
            {
                maxLevelReached = currentLevel + 1;
            }

            savedLevelIndex = currentLevel;
        }
        saveProgress();
    }

    static void startShake()
    {
        // Five frames of jolts; see updateCamera.
        shakeActive = true;
        shakeTimer = 4;
    }

    static short[] readActorRect(final int actorIndex, final short[] rect)
    {
        // Bytes 10 to 17 of a record are left, top, right and bottom as big-endian shorts, written
        // into rect, which is returned for chaining.
        final int dataOffset = actorOffsets[actorIndex] + 10;

        rect[0] = (short)(levelData[dataOffset + 0] << 8 | (levelData[dataOffset + 1] & 0xFF));
        rect[1] = (short)(levelData[dataOffset + 2] << 8 | (levelData[dataOffset + 3] & 0xFF));
        rect[2] = (short)(levelData[dataOffset + 4] << 8 | (levelData[dataOffset + 5] & 0xFF));
        rect[3] = (short)(levelData[dataOffset + 6] << 8 | (levelData[dataOffset + 7] & 0xFF));

        return rect;
    }

    /**
     * True when every bit of flagMask is set. A live actor is tested on its flags; one not in the
     * pool is tested on the 16-bit flags word of its record, limited to bits 0x300000ff.
     */
    static boolean hasActorFlag(final int actorSlot, final int flagMask)
    {
        final int aliveIndex;
        if ((aliveIndex = findActorSlot(actorSlot)) < 0)
        {
            final int dataOffset = actorOffsets[actorSlot] + 2;
            final int flags;
            if (((flags = (levelData[dataOffset] << 8 | (levelData[dataOffset + 1] & 0xFF))) & (flagMask & 0x300000ff)) 
                    == (flagMask & 0x300000ff))
            {
                return true;
            }

            return false;
        }
        else if ((actors[aliveIndex].flags & 0x3fffffff & flagMask) == (flagMask & 0x3fffffff))
        {
            return true;
        }

        return false;
    }

    /**
     * Builds one bit per cell of 256 by 256 level pixels, row-major, each row maxTileX + 1 cells
     * wide; a long can hold 64 cells. Example: a level 1024 wide has rows of 4, and a rectangle
     * from x 300 to 600 and y 10 to 20 covers cells 1 and 2, giving 0x6.
     */
    static long computeTileMask(final short[] rect)
    {
        long mask = 0L;

        final int maxTileX = layerPixelWidth[0] - 1 >> 8;
        final int maxTileY = layerPixelHeight[0] - 1 >> 8;

        // Clamp the far edges to the last cell and the near edges to 0.
        int dx2;
        if ((dx2 = rect[2] >> 8) > maxTileX)
        {
            dx2 = maxTileX;
        }
        int dy2;
        if ((dy2 = rect[3] >> 8) > maxTileY)
        {
            dy2 = maxTileY;
        }
        int dy;
        if ((dy = rect[1] >> 8) < 0)
        {
            dy = 0;
        }
        int dx;
        if ((dx = rect[0] >> 8) < 0)
        {
            dx = 0;
        }

        final int rowWidth = maxTileX + 1;

        // With level flag 0x40, everything is counted in row 0.
        if ((levelFlags & 0x40) != 0)
        {
            dy = (dy2 = 0);
        }

        // bit starts at the first cell of row dy and moves one row per pass.
        long bit = 1L << dy * rowWidth;

        for (; dy <= dy2; dy++)
        {
            for (int x = dx; x <= dx2; x++)
            {
                mask |= bit << x;
            }

            bit <<= rowWidth;
        }

        return mask;
    }

    /**
     * Registers the canvas as its own command listener, so soft key commands reach commandAction.
     */
    public GameCanvas()
    {
        final String midletProperty;
        if ((midletProperty = ((MIDlet) GloftOPSS.midlet).getAppProperty("MIDlet-Vendor")) != null)
        {
            midletProperty.indexOf("Gameloft");
        }

        this.setCommandListener(this);
    }
    
    /**
     * Builds the actor pool and back buffer before the thread starts, because the thread's first
     * paint loads strings in screen state 1.
     */
    final void startThread()
    {
        initActorPool();
        initBackBuffer();
        loadProgress = 0;
        screenState = 1;
        new Thread(this).start();
    }

    /**
     * The first call only sets exitRequested; the run loop then stops and calls this again, which
     * destroys the MIDlet.
     */
    private static void exitGame()
    {
        if (!exitRequested)
        {
            exitRequested = true;
        }
        else
        {
            GloftOPSS.midlet.notifyDestroyed();
        }
    }

    /**
     * Loop of repaint plus serviceRepaints, so all game work runs inside paint on the event
     * thread. While paused it only yields.
     */
    public final void run()
    {
        long lastTime = System.currentTimeMillis();

        while (!exitRequested)
        {
            if (paused)
            {
                Thread.yield();
                continue;
            }

            repaint();
            serviceRepaints();

            long deltaTime = System.currentTimeMillis() - lastTime;
            // The loading screen always counts as a full frame.
            if (screenState == 9)
            {
                deltaTime = 80L;
            }
            // A late frame moves lastTime back so the wait below ends at once. Example: a frame
            // that took 100 ms moves lastTime back 25 ms, leaving nothing to wait; a frame that
            // took 50 ms waits about 30 ms more.
            if (deltaTime > 75L)
            {
                lastTime -= deltaTime - 80L + 5L;
            }

            Thread.yield();

            // wait for the rest of the 80 ms frame
            for (long now = System.currentTimeMillis(); deltaTime >= 0L && now - lastTime < 80L && now >= lastTime; now = System.currentTimeMillis())
            {
                Thread.yield();
            }

            // The next frame is timed from the end of the wait.
            lastTime = System.currentTimeMillis();
        }

        exitGame();
    }

    /**
     * Record store "r" holds one 4-byte record: lives, difficulty, maxLevelReached,
     * savedLevelIndex. Each is a signed byte, so only -128..127 round-trips. Reading sets defaults
     * first, so a missing record or any failure leaves level 0, max 1, index 0 with lives
     * unchanged. All errors are ignored.
     */
    private static void loadSaveData(final boolean write)
    {
        RecordStore store = null;

        // Defaults are set before the read, so a missing or unreadable record leaves them.
        if (!write)
        {            
            difficulty = 0;
            maxLevelReached = 1;
            savedLevelIndex = 0;
        }

        try
        {
            store = RecordStore.openRecordStore("r", true);
            final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

            if (write)
            {
                final byte[] data;
                (data = new byte[4])[0] = (byte)Actor.lives;
                data[1] = (byte)difficulty;
                data[2] = (byte)maxLevelReached;
                data[3] = (byte)savedLevelIndex;

                // The first record is overwritten when one exists, so the store keeps a single
                // record.
                if (enumeration.hasNextElement())
                {
                    store.setRecord(enumeration.nextRecordId(), data, 0, 4);
                }
                else
                {
                    store.addRecord(data, 0, 4);
                }
            }
            else if (enumeration.hasNextElement())
            {
                final byte[] savedData;
                Actor.lives = (savedData = store.getRecord(enumeration.nextRecordId()))[0];
                difficulty = savedData[1];
                maxLevelReached = savedData[2];
                savedLevelIndex = savedData[3];
            }

            // Errors from any step above skip the rest, but the store is still closed below.
            enumeration.destroy();
        }
        catch (Exception ex)
        {
        }

        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Writes the current lives, difficulty, maxLevelReached and savedLevelIndex.
     */
    private static void saveProgress()
    {
        loadSaveData(true);
    }

    /**
     * Reads the saved values, or defaults when there is no record.
     */
    private static void loadProgress()
    {
        loadSaveData(false);
    }

    /**
     * Closes the previous stream, and drops resourceOffsets with it, so callers must keep their
     * own reference to offsets they still need.
     */
    private static void setInputStream(final DataInputStream stream) throws Exception
    {
        if (dataStream != null)
        {
            resourceOffsets = null;
            dataStream.close();
        }

        dataStream = stream;
    }

    /**
     * Reads a short count and that many int end offsets. Entry i is where resource i starts,
     * relative to the table end. Example: count 3 with offsets 0, 100, 250, 400 puts resource 1 at
     * 100 with 150 bytes. loadIndex and loadOffset restart at 0 for the new file.
     */
    private static void readResourceTable() throws Exception
    {
        loadOffset = 0;
        loadIndex = 0;
        resourceOffsets = new int[1 + (resourceCount = readShort())];
        resourceOffsets[0] = 0;

        for (int i = 1; i < resourceCount + 1; ++i)
        {
            resourceOffsets[i] = readInt();
        }
    }

    private static void skipBytes(final long n) throws Exception
    {
        dataStream.skip(n);
    }

    static byte readByte() throws Exception
    {
        return dataStream.readByte();
    }

    static void readFully(final byte[] buffer) throws Exception
    {
        dataStream.readFully(buffer);
    }

    static short readShort() throws Exception
    {
        return dataStream.readShort();
    }

    /**
     * Joins two bytes big-endian, with the low byte taken unsigned.
     */
    static short makeShort(final byte high, final byte low)
    {
        return (short)(high << 8 | (low & 0xFF));
    }

    private static int readInt() throws Exception
    {
        return dataStream.readInt();
    }

    private static long readLong() throws Exception
    {
        return dataStream.readLong();
    }

    /**
     * Clears the live key state too, so a key still held down only counts again after it is
     * pressed anew.
     */
    private static void clearInputQueue()
    {
        pressedKeys = (heldKeys = (doubleTapKeys = (lastPressed = (tapTimer = (keyState = 0)))));

        for (int i = 0; i < 6; i++)
        {
            keyQueue[i] = 0;
        }

        queueHead = (queueTail = 0);
    }

    /**
     * Full when one more entry would make tail equal head, so five states fit. Example: head 0 and
     * tail 5 refuse a new state.
     */
    private static boolean enqueueKey(final int k)
    {
        if ((queueTail + 1) % 6 == queueHead)
        {
            return false;
        }

        keyQueue[queueTail] = k;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    /**
     * An empty queue repeats the live state, so held keys stay held.
     */
    private static int dequeueKey()
    {
        if (queueTail == queueHead)
        {
            return keyState;
        }
        else
        {
            int k = keyQueue[queueHead];
            queueHead = (queueHead + 1) % 6;
            return k;
        }
    }
    
    /**
     * Runs once per paint: takes one queued state and sets pressedKeys to the bits newly on. The
     * same bits pressed again within 3 paints count as a double tap. Example: press at paint 0,
     * release at 1, press at 2 gives tapTimer 2, which is below 4.
     */
    private static void updateKeyEdges()
    {
        final int current = dequeueKey();
        pressedKeys = current & ~heldKeys;
        heldKeys = current;
        tapTimer++;

        if (pressedKeys != 0)
        {
            if (lastPressed != 0 && tapTimer < 4 && lastPressed == pressedKeys)
            {
                doubleTapKeys = pressedKeys;
                // A double tap clears lastPressed, so a third press starts a new count.
                lastPressed = 0;
            }
            else
            {
                tapTimer = 0;
                doubleTapKeys = 0;
                lastPressed = pressedKeys;
            }
        }
        else if (doubleTapKeys != 0)
        {
            doubleTapKeys = 0;
        }
    }

    static boolean isKeyHeld(final int key)
    {
        return (heldKeys & key) != 0;
    }

    private static boolean anyKeyPressed()
    {
        return pressedKeys != 0;
    }

    static boolean isKeyPressed(final int key)
    {
        return (pressedKeys & key) != 0;
    }

    /**
     * Lets game code clear a key as if it were released; a held key then needs a new press.
     */
    static void releaseKey(final int key)
    {
        keyState &= ~key;
        enqueueKey(keyState);
    }

    /**
     * Called by the platform on the event thread and by commandAction with -6 and -7.
     */
    protected final void keyPressed(final int keyCode)
    {
        final int keyMask = keyCodeToMask(keyCode);
        keyState |= keyMask;
        enqueueKey(keyState);
    }

    protected final void keyReleased(final int keyCode)
    {
        keyState &= ~keyCodeToMask(keyCode);
        enqueueKey(keyState);
    }

    /**
     * Folds device codes and numeric keys into bits. Menus test combinations: 5 is 1 | 4, 10 is 2
     * | 8, 24576 is 8192 | 16384, and 20480 is 4096 | 16384.
     */
    private static int keyCodeToMask(final int keyCode)
    {
        switch (keyCode)
        {
            case -4:
            case 5:
            case KEY_NUM6:
            {
                return 8;
            }
            case KEY_NUM0:
            {
                return 16;
            }
            case -3:
            case 2:
            case KEY_NUM4:
            {
                return 4;
            }
            case KEY_NUM1:
            {
                return 32;
            }
            case -2:
            case 6:
            case KEY_NUM8:
            {
                return 2;
            }
            case -1:
            case 1:
            case KEY_NUM2:
            {
                return 1;
            }
            // commandAction's right command sends -7 and its left command sends -6, so soft key
            // commands land here.
            case -7:
            case 22:
            {
                return 8192;
            }
            case -6:
            case 21:
            {
                return 4096;
            }
            case -5:
            case 20:
            case KEY_NUM5:
            {
                return 16384;
            }
            case KEY_NUM3:
            {
                return 64;
            }
            case KEY_NUM7:
            {
                return 256;
            }
            case KEY_NUM9:
            {
                return 512;
            }
            default:
            {
                return 0;
            }
        }
    }

    /**
     * Rectangles as left, top, right, bottom. Shared edges do not count, and a rectangle with zero
     * width never overlaps anything.
     */
    static boolean rectsOverlap(final short[] a, final short[] b)
    {
        return a[0] != a[2] && b[0] != b[2] && a[0] < b[2] 
                && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    /**
     * Grows rect in place to cover other as well.
     */
    static void unionRect(final short[] rect, final short[] other)
    {
        rect[0] = (rect[0] < other[0]) 
                ? rect[0] 
                : other[0];
        rect[1] = (rect[1] < other[1]) 
                ? rect[1] 
                : other[1];
        rect[2] = (rect[2] > other[2]) 
                ? rect[2] : 
                other[2];
        rect[3] = (rect[3] > other[3]) 
                ? rect[3] : 
                other[3];
    }

    static void offsetRect(final short[] rect, final int dx, final int dy)
    {
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    /**
     * Edges count as inside.
     */
    static boolean rectContainsPoint(final short[] rect, final int x, final int y)
    {
        return rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y;
    }

    /**
     * Angle is in 256 steps per turn, from 0 to 256; it folds into a quarter turn for the table
     * and then takes the sign. Example: angle 96 folds to 32, and since 96 lies between 64 and 192
     * the result is negative.
     */
    static int cosScaled(final int magnitude, final int angle)
    {
        int folded = angle;
        if (angle >= 128)
        {
            folded = 256 - folded;
        }

        if (folded > 64)
        {
            folded = 128 - folded;
        }

        // The table value times magnitude, shifted right by 12, gives the scaled result.
        final int result = magnitude * cosTable[folded] >> 12;
        if (angle > 64 && angle < 192)
        {
            return -result;
        }

        return result;
    }

    /**
     * Same folding as cosScaled, but angles above 128 give a negative result. Example: angle 160
     * folds to 32 and comes out negative.
     */
    static int sinScaled(final int magnitude, final int angle)
    {
        int folded = angle;
        if (angle >= 128)
        {
            folded = 256 - folded;
        }

        if (folded > 64)
        {
            folded = 128 - folded;
        }

        final int result = magnitude * sinTable[folded] >> 12;
        if (angle <= 128)
        {
            return result;
        }

        return -result;
    }

    /**
     * Returns null if the PNG cannot be built or decoded; the buffer is dropped either way on
     * success.
     */
    private static Image decodeImage(final byte[] buf, final int offset)
    {
        try
        {
            pngBuffer = null;
            buildPng(buf, offset);
            final Image result = Image.createImage(pngBuffer, 0, pngBuffer.length);
            pngBuffer = null;
            return result;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Unlike decodeImage, errors propagate to the caller.
     */
    private static Image decodeImageMirrored(final byte[] buf, final int offset) throws Exception
    {
        pngBuffer = null;
        buildPngMirrored(buf, offset, -1);
        final Image result = Image.createImage(pngBuffer, 0, pngBuffer.length);
        pngBuffer = null;
        return result;
    }

    /**
     * Alternate palettes follow the pixel data and 16 bytes, which hold the two word pairs that
     * close the normal and mirrored builds. Palette k starts at offset + 4 + pixel bytes + 16 + k
     * * paletteSize. Example: 16 by 8 at 4 bits gives 9 bytes per row, 72 bytes in all.
     */
    private static Image decodeImageWithPalette(final byte[] buf, final int offset, final int index) throws Exception
    {
        if (index <= 0)
        {
            return decodeImage(buf, offset);
        }

        readPngHeader(buf, offset);
        final int totalBytes = ((frameWidth * bitsPerPixel + 7) / 8 + 1) * frameHeight;
        final byte[] savedPalette = new byte[paletteSize];
        System.arraycopy(buf, offset + 4, savedPalette, 0, paletteSize);
        final int frameOffset = offset + 4 + totalBytes + 16 + paletteSize * index;
        // Copy the chosen palette over the main one in the caller's buffer for this one decode.
        System.arraycopy(buf, frameOffset, buf, offset + 4, paletteSize);
        final Image result = decodeImage(buf, offset);
        // Restore the main palette, so later decodes of the same buffer see palette 0.
        System.arraycopy(savedPalette, 0, buf, offset + 4, paletteSize);
        return result;
    }

    /**
     * Same swap as decodeImageWithPalette, around a mirrored decode.
     */
    private static Image decodeMirroredWithPalette(final byte[] buf, final int offset, final int index) throws Exception
    {
        if (index <= 0)
        {
            return decodeImageMirrored(buf, offset);
        }

        readPngHeader(buf, offset);
        final int totalBytes = ((frameWidth * bitsPerPixel + 7) / 8 + 1) * frameHeight;
        final byte[] savedPalette = new byte[paletteSize];
        System.arraycopy(buf, offset + 4, savedPalette, 0, paletteSize);
        final int frameOffset = offset + 4 + totalBytes + 16 + paletteSize * index;
        System.arraycopy(buf, frameOffset, buf, offset + 4, paletteSize);
        final Image result = decodeImageMirrored(buf, offset);
        System.arraycopy(savedPalette, 0, buf, offset + 4, paletteSize);
        return result;
    }

    // rebuilds a PNG file in pngBuffer from the packed header, palette and pixel data
    private static void buildPng(final byte[] src, final int start)
    {
        int offset = start;
        // The 4-byte header sets size, bit depth, palette size and transparency.
        readPngHeader(src, offset);
        final int width = frameWidth;
        final int height = frameHeight;
        // Sizes must be set before writePngChunks allocates pngBuffer.
        computePngSizes(width, height, bitsPerPixel, paletteSize, hasTransparency);
        offset += 4;
        writePngChunks(src, width, height, bitsPerPixel, paletteSize, offset, hasTransparency, imageBytes);
        offset += paletteSize;
        // The stored pixel rows already start with their filter byte, since imageBytes is (row
        // bytes + 1) * height, so they are copied unchanged.
        System.arraycopy(src, offset, pngBuffer, writePos, imageBytes);
        offset += imageBytes;
        // The two closing words follow the pixels in the packed data.
        writeDataChunk(imageBytes, src, offset);
    }

    // same as buildPng, but mirrors every pixel row horizontally
    private static void buildPngMirrored(final byte[] src, final int start, int height)
    {
        int offset = start;
        readPngHeader(src, offset);
        final int width = frameWidth;
        if (height < 0)
        {
            height = frameHeight;
        }

        computePngSizes(width, height, bitsPerPixel, paletteSize, hasTransparency);
        offset += 4;
        writePngChunks(src, width, height, bitsPerPixel, paletteSize, offset, hasTransparency, imageBytes);
        offset += paletteSize;
        // Example: 4 bits per pixel gives bypp 2, so pixel j starts at bit 4j of its row.
        final int rowBytes = (width * bitsPerPixel + 7) / 8;
        int bypp = 0;
        while ((1 << bypp) < bitsPerPixel)
        {
            ++bypp;
        }

        // For 4 bits, shiftR is 4 and shiftL selects the top nibble; pixelMask keeps the low
        // bitsPerPixel bits after the sign-extending shifts.
        final byte shiftR = (byte)(8 - bitsPerPixel);
        final byte shiftL = (byte)(255 << shiftR);
        final byte pixelMask = (byte)(~(255 << bitsPerPixel));
        int rowOffset = 0;
        for (int i = 0; i < height; ++i)
        {
            // Each row's filter byte is copied as it is.
            pngBuffer[writePos + rowOffset] = src[offset + rowOffset];
            ++rowOffset;
            for (int j = 0; j < width; ++j)
            {
                // Read pixel j, then write it at position width - 1 - j in the same row, clearing
                // its bits in the destination byte first. Example: at 4 bits and width 8, pixel 0
                // goes to bit 28, the low nibble of byte 3.
                final int srcBit = j << bypp;
                final byte srcByte = src[offset + (rowOffset + (srcBit >> 3))];
                final int srcShift = srcBit & 0x7;
                final byte pixel = (byte)((srcByte & (shiftL >> srcShift)) >> shiftR - srcShift);
                final int dstBit = width - j - 1 << bypp;
                final int dstIndex = writePos + rowOffset + (dstBit >> 3);
                final byte cleared = (byte)(pngBuffer[dstIndex] & (255 << 8 - (dstBit & 0x7) | 255 >> (dstBit & 0x7) + bitsPerPixel));
                pngBuffer[dstIndex] = (byte)(cleared | (pixel & pixelMask) << shiftR - (dstBit & 0x7));
            }
            rowOffset += rowBytes;
        }

        // The mirrored build reads its closing pair 8 bytes further on than buildPng, so the
        // packed data holds a separate pair for the mirrored pixels.
        writeDataChunk(imageBytes, src, offset + imageBytes + 8);
    }

    /**
     * Allocates pngBuffer at totalBytes and writes everything before the pixels: signature, IHDR,
     * PLTE, optional tRNS, then the IDAT length and type, the zlib header and a stored-block
     * header.
     */
    private static void writePngChunks(final byte[] data, final int width, final int height, final int bitDepth, final int paletteSize, final int dataOffset, final int transparent, final int imageSize)
    {
        pngBuffer = new byte[totalBytes];
        writePos = 0;
        writeBytes(0x89504E47, 4);
        writeBytes(0x0D0A1A0A, 4);
        // IHDR data is 13 bytes: width, height, bit depth, then colour type 3 for an indexed
        // image, with default compression, filter and interlace.
        writeBytes(13, 4);
        writeBytes(0x49484452, 4);
        writeBytes(width, 4);
        writeBytes(height, 4);
        writeBytes(bitDepth, 1);
        writeBytes(0x03000000, 4);
        // The CRC covers the chunk type and its 13 data bytes, 17 bytes from offset 12.
        writeBytes(crc32Update(-1, pngBuffer, 12, 17), 4);
        writeBytes(paletteSize, 4);
        writeBytes(0x504C5445, 4);
        System.arraycopy(data, dataOffset, pngBuffer, writePos, paletteSize);
        writePos += paletteSize;
        // The palette CRC starts at 37 (33 bytes of signature and header chunk plus the 4-byte
        // length) and covers the type and the palette. It is computed from the bytes just copied,
        // so a palette swapped in by decodeImageWithPalette still yields a valid file.
        writeBytes(crc32Update(-1, pngBuffer, 37, paletteSize + 4), 4);

        // The tRNS chunk has a single entry, which makes palette index 0 transparent.
        if (transparent != 0)
        {
            writeTransparencyChunk(1);
        }

        // 11 extra bytes: the 2-byte zlib header, the 1-byte block header, LEN and NLEN (4 bytes)
        // and the 4-byte Adler-32 written by writeDataChunk.
        writeBytes(11 + imageSize, 4);
        writeBytes(0x49444154, 4);
        // zlib header 78 9C followed by 01, a final stored block; the pixels go in uncompressed,
        // so imageSize must fit 16 bits.
        writeBytes(0x789C01, 3);
        // The length is written low byte first. Example: imageSize 0x1234 gives swappedSize =
        // 0x3412, written as 0x34, 0x12. The next two bytes are its complement, 0xCB, 0xED.
        final int swappedSize = ((imageSize << 8) | (imageSize >> 8 & 0xFF)) & 0xFFFF;
        writeBytes(swappedSize, 2);
        writeBytes(~swappedSize, 2);
    }

    /**
     * Closes the data chunk. It moves writePos past the pixelBytes already copied, copies two
     * stored big-endian words from src at offset (the last data word and the chunk CRC), then
     * appends the fixed end chunk. These words are not recomputed, so the packed resource must
     * hold values that match the pixels written.
     */
    private static void writeDataChunk(final int pixelBytes, final byte[] src, final int offset)
    {
        writePos += pixelBytes;
        writeBytes(readBigEndian(src, offset, 4), 4);
        writeBytes(readBigEndian(src, offset + 4, 4), 4);
        // The IEND chunk, with its fixed CRC.
        writeBytes(0, 4);
        writeBytes(0x49454E44, 4);
        writeBytes(0xAE426082, 4);
    }

    /**
     * Header bits: 30 transparency, 26 to 29 bit depth, 17 to 25 width, 8 to 16 height, and 0 to 7
     * palette entries minus one. Example: low byte 15 means 16 entries, 48 palette bytes.
     */
    private static void readPngHeader(final byte[] data, final int offset)
    {
        final int header;
        hasTransparency = ((header = readBigEndian(data, offset, 4)) >> 30 & 0x1);
        bitsPerPixel = ((header >> 26) & 0xF);
        paletteSize = ((header & 0xFF) + 1) * 3;
        frameHeight = ((header >> 8) & 0x1FF);
        frameWidth = ((header >> 17) & 0x1FF);
    }

    /**
     * totalBytes adds the 33 bytes of signature and IHDR, PLTE with 12 bytes of chunk overhead, 13
     * bytes for tRNS when present, IDAT with 11 zlib bytes and 12 overhead, and the 12-byte IEND.
     */
    private static int computePngSizes(final int width, final int height, final int bitDepth, final int paletteSize, final int transparent)
    {
        final int rowBytes = (width * bitDepth + 7) / 8;
        extraBytes = ((transparent != 0) ? 13 : 0);
        imageBytes = (rowBytes + 1) * height;
        totalBytes = 33 + (paletteSize + 12) + extraBytes + (imageBytes + 11 + 12) + 12;
        headerSize = 33 + paletteSize + 12 + extraBytes + 4;
        return rowBytes;
    }

    /**
     * Writes the low byteCount bytes of value, most significant first.
     */
    private static void writeBytes(int value, int byteCount)
    {
        while (byteCount > 0)
        {
            pngBuffer[writePos++] = (byte)(value >> (byteCount - 1) * 8);
            --byteCount;
        }
    }

    /**
     * CRC-32 over data, returned already complemented, so each checksum comes from one call that
     * starts with -1.
     */
    private static int crc32Update(int crc, final byte[] data, int offset, int length)
    {
        initCrcTable();
        int i = 0;

        while (i < length)
        {
            // These branches give the same result as crc >>> 8.
            int shifted;
            if (crc >= 0)
            {
                shifted = crc >> 8;
            }
            else
            {
                shifted = ((crc ^ Integer.MIN_VALUE) >> 8) | 0x800000;
            }

            final int index = (crc ^ data[offset + i]) & 255;
            crc = crcTable[index] ^ shifted;
            ++i;
        }

        return ~crc;
    }

    /**
     * Writes size alpha entries, all 255 except the last, which is 0.
     */
    private static void writeTransparencyChunk(final int size)
    {
        writeBytes(size, 4);
        final int start = writePos;
        writeBytes(0x74524E53, 4);
        int i = 0;

        while (i < size - 1)
        {
            writeBytes(255, 1);
            ++i;
        }

        writeBytes(0, 1);
        writeBytes(crc32Update(-1, pngBuffer, start, size + 4), 4);
    }

    /**
     * Joins length bytes big-endian, each taken unsigned.
     */
    private static int readBigEndian(final byte[] data, final int offset, final int length)
    {
        int result = 0;

        for (int i = 0; i < length; ++i)
        {
            result = result << 8 | (data[offset + i] & 0xFF);
        }

        return result;
    }

    /**
     * Table for the reflected CRC-32 polynomial that PNG uses, built once on first use. The
     * branches emulate c >>> 1 in the same way as crc32Update.
     */
    private static void initCrcTable()
    {
        if (crcTable != null)
        {
            return;
        }

        crcTable = new int[256];

        for (int n = 0; n < 256; ++n)
        {
            int c = n;

            for (int j = 0; j < 8; ++j)
            {
                if ((c & 0x1) != 0x0)
                {
                    int shifted;
                    if (c >> 1 >= 0)
                    {
                        shifted = c >> 1;
                    }
                    else
                    {
                        shifted = (c >> 1 ^ Integer.MIN_VALUE);
                    }

                    c = (0xEDB88320 ^ shifted);
                }
                else
                {
                    int shifted;
                    if (c >> 1 >= 0)
                    {
                        shifted = c >> 1;
                    }
                    else
                    {
                        shifted = (c >> 1 ^ Integer.MIN_VALUE);
                    }

                    c = shifted;
                }
            }

            crcTable[n] = c;
        }
    }

    /**
     * Reads /sou whole and turns each non-empty resource into a realized MIDI player. Errors are
     * ignored, leaving players partly filled.
     */
    private static void loadSounds()
    {
        try
        {
            setInputStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
            readResourceTable();
            players = new Player[resourceCount];
            final byte[] midiBuffer = new byte[resourceOffsets[resourceCount]];
            // Kept in a local because setInputStream(null) below clears resourceOffsets.
            final int[] tempOffsets = resourceOffsets;
            readFully(midiBuffer);
            setInputStream(null);
            System.gc();

            for (int i = 0; i < resourceCount; ++i)
            {
                final int midiSize;
                if ((midiSize = tempOffsets[i + 1] - tempOffsets[i]) > 0)
                {
                    final InputStream stream;
                    (stream = new ByteArrayInputStream(midiBuffer, tempOffsets[i], midiSize)).read();
                    players[i] = Manager.createPlayer(stream, "audio/midi");
                    players[i].realize();
                    stream.close();
                }
            }

            System.gc();
            currentPlayer = -1;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Plays one sound at a time: the previous one is stopped, a sound already playing is not
     * restarted, and negative indexes or sound off do nothing.
     */
    static void playSound(int index)
    {
        if (index < 0 || !soundOn)
        {
            return;
        }
        if (players[index] == null)
        {
            return;
        }
        if (players[index].getState() == Player.STARTED)
        {
            return;
        }
        if (currentPlayer >= 0)
        {
            stopSound(currentPlayer);
        }

        currentPlayer = index;

        try
        {
            players[index].start();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * A negative index stops the current sound; nothing happens when no sound was started.
     * currentPlayer keeps its value.
     */
    private static void stopSound(int index)
    {
        if (index < 0)
        {
            index = currentPlayer;
        }

        if (currentPlayer == -1)
        {
            return;
        }
        try
        {
            if (players[index] == null)
            {
                return;
            }
            if (players[index].getState() == Player.STARTED)
            {
                players[index].stop();
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * With show set, creates or restarts the popup with animation 25, stores the start angle, and
     * puts it on layer 99 so it sorts above lower layers. Otherwise it plays animation 26 and
     * returns the angle, or (384 - angle) % 255 without keepValue. Example: 100 gives 284 % 255 =
     * 29.
     */
    public static int updatePopup(boolean show, boolean keepValue, int value) {
        if (show) {
            if (popup == null) {
                popup = Actor.create(19, 25, 0, 0, true);
            } else {
                popup.setAnimation(25);
            }

            popupValue = value;
            popup.layer = 99;
            return 0;
        } else if (popup == null) {
            return 0;
        } else {
            popup.setAnimation(26);
            if (keepValue) {
                return popupValue;
            } else {
                return (384 - popupValue) % 255;
            }
        }
    }

    /**
     * Moves the popup angle 5 steps per call, turning back at minAngle and maxAngle. It places the
     * popup at radius 8960 in 8.8 fixed point, 35 pixels, from the centre, with mirrored flipping
     * the x side.
     */
    public static void movePopup(int centerX, int centerY, boolean mirrored, int minAngle, int maxAngle) {
        if (popupValue <= minAngle) {
            popupStep = 5;
        } else if (popupValue >= maxAngle) {
            popupStep = -5;
        }

        popupValue += popupStep;
        if (mirrored) {
            popup.posX = centerX + cosScaled(8960, popupValue);
        } else {
            popup.posX = centerX - cosScaled(8960, popupValue);
        }

        popup.posY = centerY + sinScaled(8960, popupValue);
    }
    
    /**
     * Draws up to lineCount lines from start, split at '|' or wrapped at spaces within lineLength
     * characters. It sets textScrollEnd to where the next unshown line begins, or 0 when the text
     * ended. Example: "AB|CD" with one line draws AB and leaves 3; a call from 3 draws CD and
     * leaves 0.
     */
    private static void drawTextWrapped(String text, int start, int x, int y, int alignment, int lineCount, int lineLength, boolean splitOnBar, int colorIndex) {
        // Text is clipped to the 128 by 127 screen, and lines below 127 stop the drawing.
        currentGraphics.setClip(0, 0, 128, 127);
        int end = start;

        for (int length = text.length(); lineCount > 0; --lineCount) {
            if (splitOnBar) {
                while (end < length && text.charAt(end) != '|') {
                    ++end;
                }
            } else {
                // Example: "HELLO WORLD AGAIN" with lineLength 8 reaches the 'R' at 8, backs up to
                // the space at 5 and keeps it, drawing "HELLO ".
                end += lineLength;
                if (end < length) {
                    while (end > start && text.charAt(end) != ' ') {
                        --end;
                    }

                    if (end > start) {
                        ++end;
                    }
                } else {
                    end = length;
                }
            }

            if (y > 127) {
                return;
            }

            if (y >= 0) {
                drawTextLine(text, start, end, x, y, alignment, colorIndex);
            }

            if (end == length) {
                textScrollEnd = 0;
                return;
            }

            textScrollEnd = end;
            y += lineSpacing;
            // Step past the '|' so the next line does not start with it.
            if (splitOnBar) {
                ++end;
                ++textScrollEnd;
            }

            start = end;
        }

        textScrollEnd = start;
    }

    /**
     * Upper-cases the text, measures it and draws it. Alignment 8 ends at x, 1 centres on x, and
     * any other value starts at x. Spaces take 3 pixels, characters missing from the font 4, and
     * each glyph its width plus 1.
     */
    private static void drawTextLine(String text, int start, int end, int x, int y, int alignment, int colorIndex) {
        text = text.substring(start, end).toUpperCase();
        end = text.length();
        int pixelWidth = 0;

        for (int index = 0; index < end; ++index) {
            char charAt = text.charAt(index);
            if (charAt == ' ') {
                pixelWidth += 3;
            } else {
                int charIndex;
                if ((charIndex = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00a9\u0152\u00a1\u00bf\u00c4\u00d6\u00dc\u00c7\u00c0\u00c1\u00c2\u00c3\u00d2\u00d3\u00d4\u00d5\u00d9\u00da\u00d1\u00c8\u00c9\u00ca\u00cc\u00cd\u2190\u2192".indexOf(charAt)) >= 0) {
                    pixelWidth += fontMetrics[(charIndex << 2) + 2] + 1;
                } else {
                    pixelWidth += 4;
                }
            }
        }

        if (alignment == 8) {
            x -= pixelWidth;
        } else if (alignment == 1) {
            x -= pixelWidth / 2;
        }

        for (int index = 0; index < end; ++index) {
            char charAt = text.charAt(index);
            if (charAt == ' ') {
                x += 3;
            } else {
                int charIndex;
                if ((charIndex = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~\u00a9\u0152\u00a1\u00bf\u00c4\u00d6\u00dc\u00c7\u00c0\u00c1\u00c2\u00c3\u00d2\u00d3\u00d4\u00d5\u00d9\u00da\u00d1\u00c8\u00c9\u00ca\u00cc\u00cd\u2190\u2192".indexOf(charAt)) >= 0) {
                    // Each glyph is clipped to its box with the bottom at y + 7, so glyphs of
                    // different heights share a baseline. Example: a glyph 5 high covers y + 2 to
                    // y + 7.
                    currentGraphics.setClip(x, y + 7 - (fontMetrics[(charIndex << 2) + 3] & 255), fontMetrics[(charIndex << 2) + 2] & 255, fontMetrics[(charIndex << 2) + 3] & 255);
                    currentGraphics.drawImage(fontImages[colorIndex], x - (fontMetrics[charIndex << 2] & 255), y - (fontMetrics[(charIndex << 2) + 1] & 255) + 7 - (fontMetrics[(charIndex << 2) + 3] & 255), Graphics.TOP | Graphics.LEFT);
                    x += fontMetrics[(charIndex << 2) + 2] + 1;
                } else {
                    x += 4;
                }
            }
        }
    }

    /**
     * With drawAll true, every item is drawn; with false, only the selected one, with colours
     * swapped. Each item is drawn at the eight cursorOffsets in colour 0 for an outline, then
     * plain in colour 1. Item i sits at y (127 - n * 13) / 2 + (i + 1) * 13 - 20, e.g. 17 for the
     * first of six. Except in extraMenuItems, rows nearer the top sit further right, 8 pixels
     * per row.
     */
    private static void drawMenu(int[] menuText, boolean drawAll) {
        // The two longer menus start further left, at 35 instead of 60.
        final int baseX = menuText == levelMenuItems || menuText == subMenuItems ? 35 : 60;
        int menuLength = menuText.length;

        int y;
        String label;
        if (drawAll) {
            for (int i = 0; i < menuLength; ++i) {
                y = (127 - menuLength * 13) / 2 + (i + 1) * 13 - 20;
                label = stringTable[menuText[i]];
                // The sound entry shows its state from stringTable 20 or 22.
                if (menuText[i] == 6) {
                    label = label + " : " + stringTable[soundOn ? 20 : 22];
                }

                for (int j = 0; j < 8; ++j) {
                    drawTextWrapped(label, 0, baseX + (menuText == extraMenuItems ? 0 : (menuLength - i) * 8) + cursorOffsets[j * 2], y + cursorOffsets[j * 2 + 1], 1, 1, 21, false, 0);
                }

                drawTextWrapped(label, 0, baseX + (menuText == extraMenuItems ? 0 : (menuLength - i) * 8), y, 1, 1, 21, false, 1);
            }
        } else {
            y = (127 - menuLength * 13) / 2 + (menuIndex + 1) * 13 - 20;
            label = stringTable[menuText[menuIndex]];
            if (menuText[menuIndex] == 6) {
                label = label + " : " + stringTable[soundOn ? 20 : 22];
            }

            for (int j = 0; j < 8; ++j) {
                drawTextWrapped(label, 0, baseX + (menuText == extraMenuItems ? 0 : (menuLength - menuIndex) * 8) + cursorOffsets[j * 2], y + cursorOffsets[j * 2 + 1], 1, 1, 21, false, 1);
            }

            drawTextWrapped(label, 0, baseX + (menuText == extraMenuItems ? 0 : (menuLength - menuIndex) * 8), y, 1, 1, 21, false, 0);
        }
    }

    /**
     * Clears the key queue and sends the command as a press of code -6 or -7. No release follows,
     * so pressedKeys reports it for one paint only.
     */
    public final void commandAction(Command command, Displayable displayable) {
        clearInputQueue();

        if (command == cmdLeft)
        {
            keyPressed(-6);
        }
        else if (command == cmdRight)
        {
            keyPressed(-7);
        }
    }

    private static void setCommandLabels(String left, String right)
    {
        updateCommands(left, right);
    }

    /**
     * Soft key changes wait: the first change sets commandState to 3 and returns, and the change
     * is applied on the third call after that. Since paint calls this every frame, new labels
     * appear a few frames late. Both labels being the same stringTable[15] object makes the change
     * apply at once. Identical labels return early.
     */
    private static void updateCommands(String left, String right)
    {
        try
        {
            // == compares references, so only that very String object counts.
            if (left == right && left == stringTable[15])
            {
                commandState = 1;
            }
            final Displayable displayable = GloftOPSS.canvas;

            if (left.compareTo(cmdLeftText) == 0 && right.compareTo(cmdRightText) == 0)
            {
                return;
            }
            if (commandState == 0)
            {
                commandState = 3;
                return;
            }
            // 3 and 2 only count down; the change is applied when the state reaches 1.
            if (commandState-- > 1)
            {
                return;
            }

            if (cmdRight != null)
            {
                displayable.removeCommand(cmdRight);
                cmdRight = null;
            }
            if (cmdLeft != null)
            {
                displayable.removeCommand(cmdLeft);
                cmdLeft = null;
            }

            cmdLeftText = left;
            cmdRightText = right;
            cmdLeft = new Command(cmdLeftText, Command.OK, 2);
            cmdRight = new Command(cmdRightText, Command.OK, 1);

            displayable.addCommand(cmdLeft);
            displayable.addCommand(cmdRight);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Draws the bars and the selected entry as "< label >" at the bottom of the screen; blinkPhase
     * switches between 0 and 2.
     */
    private static void drawMenuHeader(int[] menuText)
    {
        drawTransition();
        blinkPhase = 2 - blinkPhase;
        String label = stringTable[menuText[menuIndex]];

        if (menuText[menuIndex] == 6)
        {
            label = (label + " : " + stringTable[soundOn ? 20 : 22]);
        }
        drawTextWrapped("< " + label + " >", 0, 64, 117, 1, 1, 21, false, 1);
    }

    /**
     * Moves the selection with bits 5 (1 | 4) up and 10 (2 | 8) down, wrapping at both ends, and
     * returns true when it moved.
     */
    private static boolean moveMenuSelection(final int itemCount)
    {
        if (isKeyPressed(5))
        {
            --menuIndex;

            if (menuIndex < 0)
            {
                menuIndex = itemCount - 1;
            }
            return true;
        }
        else
        {
            if (isKeyPressed(10))
            {
                ++menuIndex;

                if (menuIndex >= itemCount)
                {
                    menuIndex = 0;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * On bit 8192 or 16384, runs the entry's action: 0 new game via difficulty select, 1 level
     * select, 3 and 4 text screens, 5 exit prompt, 6 sound toggle, 7 resume, 8 quit prompt, 9
     * restart prompt.
     */
    private static void handleMenuInput(final int action)
    {
        if (isKeyPressed(24576))
        {
            if (screenState == 7)
            {
                // Remember the title menu position so it comes back on return.
                savedMenuIndex = menuIndex;
            }
            stateTimer = -1;
            switch (action)
            {
                case 0:
                {
                    currentLevel = 0;
                    // New games start at level 0; changeScreen(21) then sets the selection to 1.
                    menuIndex = difficulty;
                    changeScreen(21);
                    returnState = 7;
                    playSound(0);
                    break;
                }
                case 1:
                {
                    menuIndex = savedLevelIndex;
                    changeScreen(8);
                    break;
                }
                case 3:
                {
                    changeScreen(6);
                    break;
                }
                case 4:
                {
                    changeScreen(22);
                    break;
                }
                case 5:
                {
                    System.gc();
                    changeScreen(3);
                    break;
                }
                case 6:
                {
                    soundOn = !soundOn;
                    if (!soundOn)
                    {
                        // Turning sound off also stops the playing sound.
                        stopSound(-1);
                    }
                    break;
                }
                case 7:
                {
                    redrawFlags = 0x1111;
                    changeScreen(10);
                    break;
                }
                case 8:
                {
                    changeScreen(28);
                    break;
                }
                case 9:
                {
                    askingRestart = true;
                    changeScreen(12);
                    break;
                }
                default:
                    break;
            }
            playSound(0);
        }
    }

    /**
     * Shows levelTexts[index] in the HUD strip; drawHud draws it on the next full redraw.
     */
    static void setMessage(int index)
    {
        messageIndex = index;
        redrawFlags = 0x1111;
    }

    static void clearMessage()
    {
        messageIndex = -1;
        redrawFlags = 0x1111;
    }

    private static void resetRedrawFlags()
    {
        redrawFlags = 0x1111;
    }

    /**
     * Bits 0x10, 0x100 and 0x1000 redraw the lives, health and item parts of the HUD.
     */
    static void addRedrawFlags(int flags)
    {
        redrawFlags |= flags;
    }

    /**
     * Draws the 16-pixel HUD strip. A message replaces it with white and two lines of text.
     * Otherwise 0x1111 draws everything, and single bits redraw their part under a SpriteAnim
     * clip. Digits are frame 5 plus the digit.
     */
    private static void drawHud(Graphics g)
    {
        if (messageIndex != -1)
        {
            if (redrawFlags == 0x1111)
            {
                g.setClip(0, 0, 128, 16);
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, 128, 16);
                // The message is drawn with 8-pixel lines so two lines fit in 16 pixels.
                lineSpacing = 8;
                drawTextWrapped(levelTexts[messageIndex], 0, 2, 0, 4, 2, 28, false, 0);
                lineSpacing = 10;
                redrawFlags = 0;
            }
            // The divider under the strip is drawn on every call while a message shows.
            g.setClip(0, 16, 128, 1);
            g.setColor(0x00000000);
            g.drawLine(0, 16, 128, 16);
            return;
        }
        final SpriteAnim hudSprite = sprites[hudSpriteIndex];

        if (redrawFlags == 0x1111)
        {
            hudSprite.drawFrame(0, 2, 64, 0, false);
            hudSprite.drawFrame(0, Actor.player.kind == 0 ? 0 : 1, 0, 0, false);
            // With difficulty 0, frame 15 replaces the lives digit.
            if (difficulty == 0)
            {
                hudSprite.drawFrame(0, 15, 30, 4, false);
            }
            else
            {
                hudSprite.drawFrame(0, 5 + Actor.lives, 30, 4, false);
            }
            // One heart frame per health point, 12 pixels apart from x 47.
            for (int i = 0; i < Actor.player.health; i++)
            {
                hudSprite.drawFrame(0, 3, 47 + i * 12, 4, false);
            }
            // Items as two digits: tens at x 108, units at x 114.
            hudSprite.drawFrame(0, 5 + Actor.itemCount / 10, 108, 4, false);
            hudSprite.drawFrame(0, 5 + Actor.itemCount % 10, 114, 4, false);
            redrawFlags = 0;
            return;
        }
        if ((redrawFlags & 0x10) != 0x0)
        {
            SpriteAnim.clipEnabled = true;
            SpriteAnim.clipX = 30;
            SpriteAnim.clipY = 0;
            SpriteAnim.clipW = 42;
            SpriteAnim.clipH = 16;
            hudSprite.drawFrame(0, 2, 64, 0, false);
            if (difficulty == 0)
            {
                hudSprite.drawFrame(0, 15, 30, 4, false);
            }
            else
            {
                hudSprite.drawFrame(0, 5 + Actor.lives, 30, 4, false);
            }
        }
        if ((redrawFlags & 0x100) != 0x0)
        {
            SpriteAnim.clipEnabled = true;
            SpriteAnim.clipX = 47;
            SpriteAnim.clipY = 4;
            SpriteAnim.clipW = 83;
            SpriteAnim.clipH = 16;
            hudSprite.drawFrame(0, 2, 64, 0, false);
            for (int i = 0; i < Actor.player.health; i++)
            {
                hudSprite.drawFrame(0, 3, 47 + i * 12, 4, false);
            }
        }
        if ((redrawFlags & 0x1000) != 0x0)
        {
            SpriteAnim.clipEnabled = true;
            SpriteAnim.clipX = 108;
            SpriteAnim.clipY = 4;
            SpriteAnim.clipW = 176;
            SpriteAnim.clipH = 16;
            hudSprite.drawFrame(0, 2, 64, 0, false);
            hudSprite.drawFrame(0, 5 + Actor.itemCount / 10, 108, 4, false);
            hudSprite.drawFrame(0, 5 + Actor.itemCount % 10, 114, 4, false);
        }
        redrawFlags = 0;
    }

    /**
     * Pauses the run loop. During play, pause or the quit prompt, the next paint rebuilds the
     * buffers and redraws every tile.
     */
    protected final void hideNotify()
    {
        paused = true;
        if (exitStep <= 0 && (screenState == 10 || screenState == 11 || screenState == 28))
        {
            pendingReload = true;
            needsFullRedraw = true;
        }
        stopSound(-1);
    }

    /**
     * Resumes. Play goes to the pause menu, the pause menu selects its first entry, and title
     * screens restart their music on the next paint.
     */
    protected final void showNotify()
    {
        paused = false;
        needsRepaint = true;
        redrawFlags = 0x1111;

        if (exitStep <= 0)
        {
            if (screenState == 10)
            {
                changeScreen(11);
            }
            else if (screenState == 11)
            {
                menuIndex = 0;
            }
            else if (screenState == 7)
            {
                pendingSplash = true;
            }
            else if (screenState == 19)
            {
                pendingSplash = true;
            }
        }

        // Keys changed while hidden are dropped.
        clearInputQueue();
        System.gc();
    }

    /**
     * Switches screens: text paging and soft keys reset, title music stops when leaving screen 7,
     * and the selection resets except around the exit prompt, screen 3.
     */
    static void changeScreen(int state)
    {
        textScrollEnd = 0;
        textScrollPos = 0;
        updateCommands(stringTable[15], stringTable[15]);
        needsRepaint = true;

        if (screenState == 7)
        {
            stopSound(6);
        }

        if (state == 21)
        {
            menuIndex = 1;
        }
        else if (state != 3 && screenState != 3)
        {
            menuIndex = 0;
        }

        // A pause request from screen 24 is dropped after the resets above.
        if (screenState == 24 && state == 11)
        {
            return;
        }
        // Entering the level loader saves the level as the continue point.
        if (state == 9)
        {
            savedLevelIndex = currentLevel;
            saveProgress();
        }

        screenState = state;
        stateTimer = 0;
    }

    /**
     * Runs one frame of the current screen on the event thread. Keys advance once per paint;
     * exceptions are dropped so painting is always cleared.
     */
    protected final void paint(Graphics graphics)
    {
        if (painting)
        {
            return;
        }

        painting = true;
        currentGraphics = graphics;
        stateTimer++;

        if (pendingSplash)
        {
            pendingSplash = false;
            if (screenState == 7)
            {
                playSound(6);
            }
            else if (screenState == 19)
            {
                playSound(2);
            }
        }

        // Consumes one queued key state per paint, so quick taps between paints are not lost while
        // the queue has room.
        updateKeyEdges();

        if (pendingReload)
        {
            pendingReload = false;
            rebuildBuffers();
        }

        try
        {
            switch (screenState)
            {
                case 0:
                {
                    if (needsRepaint)
                    {
                        fillBand(graphics, 0, 0, 127);
                    }

                    // The whole global load runs inside this first paint, so the splash appears
                    // only when it finishes.
                    while (loadProgress < 100)
                    {
                        loadProgress = loadGlobalStep();
                    }

                    // Paints 1 to 19 show one logo, 20 to 39 a second image with text, 40 to 99
                    // credit pages changing every 20 paints, and 100 on the sound prompt.
                    if (stateTimer < 20)
                    {
                        if (stateTimer == 1)
                        {
                            Image img = Image.createImage("/logo.png");
                            fillBand(backGraphics, 0, 0, 127);
                            backGraphics.drawImage(img, 64, 63, Graphics.VCENTER | Graphics.HCENTER);
                        }

                        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        setCommandLabels(stringTable[15], stringTable[15]);
                        break;
                    }
                    else if (stateTimer < 40)
                    {
                        if (stateTimer == 20)
                        {
                            Image img = Image.createImage("/ubi.png");
                            fillBand(backGraphics, 0, 0, 127);
                            backGraphics.drawImage(img, 64, 60, Graphics.TOP | Graphics.HCENTER);
                        }

                        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        lineSpacing = 9;
                        drawTextWrapped(stringTable[27], 0, 64, 0, 1, 8, 21, true, 1);
                        lineSpacing = 10;

                        textScrollEnd = 0;
                        break;
                    }
                    else if (stateTimer < 100)
                    {
                        if ((stateTimer - 40) % 20 == 0)
                        {
                            textScrollPos = textScrollEnd;
                            needsRepaint = true;
                            fillBand(graphics, 0, 0, 127);
                        }

                        if (needsRepaint)
                        {
                            needsRepaint = false;
                            drawTextWrapped(stringTable[26], textScrollPos, 64, 2, 1, 12, 21, true, 1);
                        }

                        break;
                    }
                    else if (stateTimer >= 100)
                    {
                        if (stateTimer == 100)
                        {
                            needsRepaint = true;
                        }

                        if (needsRepaint)
                        {
                            needsRepaint = false;
                            fillBand(graphics, 0, 0, 127);
                            drawTextWrapped(stringTable[28], 0, 64, 63, 1, 20, 21, false, 1);
                        }

                        setCommandLabels(stringTable[22], stringTable[20]);
                        // 8192 or 16384 starts with sound on, 4096 with sound off; both go to the
                        // title menu.
                        if (isKeyPressed(24576))
                        {
                            soundOn = true;
                            loadProgress = 0;
                            changeScreen(7);
                            break;
                        }
                        if (isKeyPressed(4096))
                        {
                            soundOn = false;
                            loadProgress = 0;
                            changeScreen(7);
                        }
                    }
                    break;
                }
                case 1:
                {
                    // Runs once: strings and sounds load before the splash screen.
                    loadStrings();
                    loadSounds();
                    changeScreen(0);
                    stateTimer = 0;
                    break;
                }
                case 3:
                {
                    if (needsRepaint)
                    {
                        needsRepaint = false;
                        // From the title menu the exit prompt stands alone; otherwise it is drawn
                        // over the paused world.
                        if (returnState == 7)
                        {
                            fillBand(graphics, 0, 0, 127);
                            drawTextWrapped(stringTable[30], 0, 64, 63, 1, 1, 21, false, 1);
                        }
                        else
                        {
                            graphics.translate(0, scrollOffsetY);
                            drawWorld(graphics);
                            graphics.translate(0, -scrollOffsetY);
                            drawHud(graphics);
                            drawTransition();
                            drawTextWrapped(stringTable[30], 0, 64, 117, 1, 1, 21, false, 1);
                        }
                    }

                    setCommandLabels(stringTable[22], stringTable[20]);

                    // 8192 starts shutdown; 4096 goes back to the screen that opened the prompt.
                    if (isKeyPressed(8192))
                    {
                        exitGame();
                        break;
                    }
                    else if (isKeyPressed(4096))
                    {
                        menuIndex = 0;
                        changeScreen(returnState);
                        break;
                    }
                    break;
                }
                case 6:
                {
                    // A new page every 20 paints; after the last page textScrollEnd is 0, so
                    // paging starts over.
                    if (stateTimer % 20 == 1)
                    {
                        textScrollPos = textScrollEnd;
                        needsRepaint = true;
                    }

                    if (needsRepaint)
                    {
                        needsRepaint = false;
                        fillBand(graphics, 0, 0, 127);
                        drawTextWrapped(stringTable[43], textScrollPos, 64, 11, 1, 10, 21, true, 1);
                    }

                    setCommandLabels(stringTable[19], stringTable[15]);
                    if (isKeyPressed(20480))
                    {
                        changeScreen(7);
                    }
                    break;
                }
                case 7:
                {
                    // The continue entry appears once more than one level is unlocked, or when
                    // useAltMenu is on.
                    int[] menu = maxLevelReached > 1 ? levelMenuItems : subMenuItems;
                    if (useAltMenu)
                    {
                        menu = levelMenuItems;
                    }

                    // The first paint builds the splash and every entry in the back buffer; later
                    // paints copy it and draw only the selected entry over it.
                    if (stateTimer == 1)
                    {
                        loadSplash();
                        currentGraphics = backGraphics;
                        drawSplashFrame(0, 0);
                        drawMenu(menu, true);
                        currentGraphics = graphics;
                        playSound(6);
                    }
                    if (menuDirty)
                    {
                        menuDirty = false;
                        needsRepaint = true;
                        currentGraphics = backGraphics;
                        drawSplashFrame(0, 0);
                        drawMenu(menu, true);
                        currentGraphics = graphics;
                    }
                    if (savedMenuIndex != -1)
                    {
                        menuIndex = savedMenuIndex;
                        savedMenuIndex = -1;
                    }
                    focusActive = false;
                    // entering the key sequence toggles the menu with all entries
                    if (isKeyPressed(keyMasks[cycleIndex]))
                    {
                        // The fourth match in a row toggles useAltMenu. Example: 256, 512, 256,
                        // 512 in order.
                        if (cycleIndex++ >= 3)
                        {
                            useAltMenu = !useAltMenu;
                            cycleIndex = 0;
                            needsRepaint = true;
                            menuDirty = true;
                        }
                    }
                    else if (anyKeyPressed())
                    {
                        cycleIndex = 0;
                    }
                    if (moveMenuSelection(menu.length) || needsRepaint)
                    {
                        needsRepaint = false;
                        graphics.setClip(0, 0, 128, 127);
                        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawMenu(menu, false);
                    }
                    boolean soundBefore = soundOn;
                    setCommandLabels(stringTable[15], stringTable[17]);
                    handleMenuInput(menu[menuIndex]);
                    // A sound toggle changes the label, so the menu is rebuilt.
                    if (soundBefore != soundOn)
                    {
                        needsRepaint = true;
                        menuDirty = true;
                    }

                    // Screens opened from here come back to the title menu.
                    returnState = 7;
                    break;
                }
                case 8:
                {
                    int count = maxLevelReached;
                    if (useAltMenu)
                    {
                        count = recordCount;
                    }

                    if (stateTimer == 1)
                    {
                        currentGraphics = backGraphics;
                        drawSplashFrame(1, 0);
                        for (int item = 0; item < count; item++)
                        {
                            // Example: 3 levels with 10-pixel spacing start at y 48.
                            final int itemY = (127 - count * lineSpacing) / 2 + item * lineSpacing;
                            for (int l = 0; l < 8; l++)
                            {
                                drawTextWrapped(stringTable[35] + " " + (item + 1), 0, 64 + cursorOffsets[l * 2], itemY + cursorOffsets[l * 2 + 1], 1, 1, 21, false, 0);
                            }

                            drawTextWrapped(stringTable[35] + " " + (item + 1), 0, 64, itemY, 1, 1, 21, true, 1);
                        }

                        currentGraphics = graphics;
                    }

                    if (moveMenuSelection(count) || needsRepaint)
                    {
                        needsRepaint = false;
                        graphics.setClip(0, 0, 128, 127);
                        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

                        final int selectedY = (127 - count * lineSpacing) / 2 + menuIndex * lineSpacing;
                        for (int l = 0; l < 8; l++)
                        {
                            drawTextWrapped(stringTable[35] + " " + (menuIndex + 1), 0, 64 + cursorOffsets[l * 2], selectedY + cursorOffsets[l * 2 + 1], 1, 1, 21, false, 1);
                        }

                        drawTextWrapped(stringTable[35] + " " + (menuIndex + 1), 0, 64, selectedY, 1, 1, 21, true, 0);
                    }

                    setCommandLabels(stringTable[19], stringTable[17]);
                    // The chosen level is played after the difficulty choice, and backing out
                    // returns here.
                    if (isKeyPressed(24576))
                    {
                        currentLevel = menuIndex;
                        menuIndex = difficulty;
                        changeScreen(21);
                        returnState = 8;
                        playSound(0);
                        break;
                    }
                    else if (isKeyPressed(4096))
                    {
                        menuIndex = 0;
                        changeScreen(7);
                        break;
                    }
                    break;
                }
                case 9:
                {
                    if (needsRepaint)
                    {
                        drawSplashFrame(2, 0);
                    }

                    // One load step per paint; the bar is loadProgress pixels wide from x 15.
                    final int progress = loadLevelStep(currentLevel);
                    graphics.setClip(0, 0, 128, 127);
                    graphics.setColor(0x555555);
                    graphics.fillRect(15, 107, loadProgress, 2);

                    if (needsRepaint)
                    {
                        needsRepaint = false;
                        drawTextWrapped(stringTable[29], 0, 64, 94, 1, 1, 21, false, 0);
                        int tipIndex = currentLevel;

                        // Tip text cycles through three strings; levels above 5 first drop 6.
                        // Example: level 7 gives 1, stringTable[39].
                        if (currentLevel > 5)
                        {
                            tipIndex -= 6;
                        }

                        drawTextWrapped(stringTable[38 + tipIndex % 3], 0, 64, 48, 1, 10, 26, false, 0);
                    }

                    if (progress >= 100)
                    {
                        loadProgress = 0;
                        startItemCount = Actor.itemCount;
                        startLives = Actor.lives;
                        // The splash animation is freed before play; loadSplash reads it again
                        // when needed.
                        sprites[currentSpriteIndex] = null;
                        spriteImages[currentSpriteIndex] = null;
                        restoreStartState();
                        resetLevelState();
                        resetRedrawFlags();
                        clearInputQueue();
                        playSound(-1);
                        changeScreen(10);
                    }

                    setCommandLabels(stringTable[15], stringTable[15]);
                    break;
                }
                case 10:
                {
                    // After the level ends, unloadStep runs one step per paint with a progress
                    // bar, then the level intro.
                    if (exitStep > 0)
                    {
                        drawUnloadProgress(graphics, exitStep);
                        if (unloadStep())
                        {
                            changeScreen(19);
                        }
                        break;
                    }

                    // Keys are read before updateFrame, because a focused group clears the queue
                    // during it.
                    final boolean leftPressed = isKeyPressed(8192);
                    final boolean rightPressed = isKeyPressed(16384);
                    final int inCutscene = (currentGroup >= 0) ? 1 : 0;
                    updateFrame();

                    graphics.translate(0, scrollOffsetY);
                    drawWorld(graphics);
                    graphics.translate(0, -scrollOffsetY);

                    // A pending name shown over the HUD is gone, so the HUD is redrawn in full.
                    if (cleanupPending && pendingName == null)
                    {
                        cleanupPending = false;
                        redrawFlags = 0x1111;
                    }

                    if (messageIndex != -1 || redrawFlags != 0)
                    {
                        drawHud(graphics);
                    }

                    if (focusActive)
                    {
                        drawTransition();
                    }
                    if (focusActor != null && focusActor.getStat(18) == 0 && inCutscene != 0)
                    {
                        // a skippable cutscene is running
                        setCommandLabels(stringTable[15], stringTable[25]);
                        skipOffered = true;
                        if (leftPressed || rightPressed)
                        {
                            runGroupFrames();
                            skipOffered = false;
                        }
                    }

                    if (skipOffered)
                    {
                        if (groupStep <= 0)
                        {
                            setCommandLabels(stringTable[15], stringTable[16]);
                            skipOffered = false;
                        }
                    }
                    else
                    {
                        setCommandLabels(stringTable[15], stringTable[16]);
                    }

                    // 8192 outside a group opens the pause menu.
                    if (leftPressed && inCutscene == 0)
                    {
                        changeScreen(11);
                        break;
                    }
                    // Level finished. One unloadStep call sets exitStep to 1, so later frames run
                    // the fade-out branch until screen 19. advanceLevel moves to the next level and
                    // saves.
                    if (levelFinished)
                    {
                        levelFinished = false;
                        updateCommands(stringTable[15], stringTable[15]);
                        loadSplash();
                        unloadStep();
                        advanceLevel();
                    }

                    break;
                }
                case 11:
                {
                    // Pause menu entries are drawn as one header line over the paused world.
                    boolean soundBefore = soundOn;

                    if (moveMenuSelection(pauseMenuItems.length) || needsRepaint)
                    {
                        needsRepaint = false;

                        graphics.translate(0, scrollOffsetY);
                        drawWorld(graphics);
                        graphics.translate(0, -scrollOffsetY);
                        drawHud(graphics);

                        if (focusActive)
                        {
                            drawTransition();
                        }

                        drawMenuHeader(pauseMenuItems);
                    }
                    setCommandLabels(stringTable[15], stringTable[17]);
                    handleMenuInput(pauseMenuItems[menuIndex]);

                    if (soundBefore != soundOn)
                    {
                        needsRepaint = true;
                    }

                    returnState = 11;
                    break;
                }
                case 12:
                {
                    // Confirming with 8192 clears askingRestart, and the next paint falls through
                    // to the restart below; 4096 returns to the pause menu.
                    if (askingRestart)
                    {
                        if (needsRepaint)
                        {
                            needsRepaint = false;

                            graphics.translate(0, scrollOffsetY);
                            drawWorld(graphics);
                            graphics.translate(0, -scrollOffsetY);
                            drawHud(graphics);
                            drawTransition();
                            drawTextWrapped(stringTable[10], 0, 64, 117, 1, 1, 21, false, 1);
                        }

                        setCommandLabels(stringTable[22], stringTable[20]);
                        if (isKeyPressed(8192))
                        {
                            askingRestart = false;
                            break;
                        }
                        if (isKeyPressed(4096))
                        {
                            askingRestart = false;
                            changeScreen(11);
                        }
                        break;
                    }

                    // Restart from the load-time state, not the checkpoint.
                    restoreStartState();
                    resetLevelState();
                    resetRedrawFlags();
                    clearInputQueue();
                    playSound(-1);
                    changeScreen(10);
                    break;
                }
                case 19:
                {
                    // Level 0 shows the tutorial pages on confirm, and no back key is offered.
                    final boolean firstPlay = (currentLevel == 0);
                    if (stateTimer == 1)
                    {
                        loadSplash();
                        playSound(2);

                        currentGraphics = backGraphics;
                        drawSplashFrame(1, 0);
                        currentGraphics = graphics;
                    }
                    // Paints 1 to 19 animate the intro, and paint 20 bakes its first frame into
                    // the back buffer for later paints.
                    if (stateTimer <= 19)
                    {
                        graphics.setClip(0, 0, 128, 127);
                        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawSplashFrame(3, stateTimer - 1);
                    }
                    else if (stateTimer == 20)
                    {
                        currentGraphics = backGraphics;
                        drawSplashFrame(3, 0);
                        currentGraphics = graphics;
                        graphics.setClip(0, 0, 128, 127);
                        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        graphics.setClip(0, 0, 128, 127);
                        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    setCommandLabels(firstPlay ? stringTable[15] : stringTable[19], stringTable[23]);

                    if (isKeyPressed(24576))
                    {
                        if (firstPlay)
                        {
                            changeScreen(29);
                            break;
                        }

                        changeScreen(9);
                        break;
                    }
                    else if (!firstPlay && isKeyPressed(4096))
                    {
                        changeScreen(7);
                        break;
                    }
                    break;
                }
                case 21:
                {
                    if (stateTimer == 1)
                    {
                        currentGraphics = backGraphics;
                        drawSplashFrame(0, 0);
                        drawMenu(extraMenuItems, true);
                        currentGraphics = graphics;
                    }
                    if (moveMenuSelection(extraMenuItems.length) || needsRepaint)
                    {
                        needsRepaint = false;
                        graphics.setClip(0, 0, 128, 127);
                        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawMenu(extraMenuItems, false);
                    }

                    setCommandLabels(stringTable[19], stringTable[17]);
                    // The chosen row sets difficulty and starting lives, then the level loads.
                    if (isKeyPressed(24576))
                    {
                        difficulty = menuIndex;
                        menuIndex = 0;
                        Actor.itemCount = 0;
                        Actor.lives = initialStats[difficulty];

                        changeScreen(9);
                        playSound(0);
                        break;
                    }
                    else if (isKeyPressed(4096))
                    {
                        changeScreen(returnState);
                        // Going back restores the level-select position when the screen was opened
                        // from there.
                        menuIndex = returnState == 7 ? 0 : currentLevel;
                        break;
                    }
                    break;
                }
                case 22:
                {
                    if (stateTimer == 1)
                    {
                        textScrollPos = textScrollEnd;
                        needsRepaint = true;
                    }

                    if (needsRepaint)
                    {
                        needsRepaint = false;
                        fillBand(graphics, 0, 0, 127);
                        drawTextWrapped(stringTable[36], textScrollPos, 64, 22, 1, 10, 21, true, 1);
                    }

                    setCommandLabels(stringTable[19], stringTable[23]);
                    // 4096 returns, and 8192 sets stateTimer to 0 so the next paint shows the next
                    // page.
                    if (isKeyPressed(4096))
                    {
                        changeScreen(returnState);
                        break;
                    }
                    else if (isKeyPressed(8192))
                    {
                        stateTimer = 0;
                        break;
                    }
                    break;
                }
                case 24:
                {
                    fillBand(graphics, 0, 0, 127);

                    // Shown after a life is lost: with lives left, 8192 retries from the
                    // checkpoint; with none, from the level start.
                    final boolean isGameOver = Actor.lives <= 0;
                    drawTextWrapped(stringTable[isGameOver ? 33 : 32], 0, 64, 63, 1, 20, 20, false, 1);

                    setCommandLabels(stringTable[22], stringTable[20]);
                    if (isKeyPressed(8192))
                    {
                        if (isGameOver)
                        {
                            restoreStartState();
                        }
                        resetLevelState();
                        clearInputQueue();
                        resetRedrawFlags();
                        changeScreen(10);
                        break;
                    }
                    else if (isKeyPressed(4096))
                    {
                        // Leaving for the title menu frees the level at once.
                        unloadLevel();
                        changeScreen(7);
                        break;
                    }
                    break;
                }
                case 28:
                {
                    if (exitStep > 0)
                    {
                        drawUnloadProgress(graphics, exitStep);
                        if (unloadStep())
                        {
                            changeScreen(7);
                        }
                        break;
                    }

                    // Confirming starts the step-wise unload; later paints run the branch above
                    // until the title menu.
                    if (isKeyPressed(8192))
                    {
                        needsRepaint = true;
                        updateCommands(stringTable[15], stringTable[15]);
                        loadSplash();
                        unloadStep();
                        break;
                    }
                    else if (isKeyPressed(4096))
                    {
                        changeScreen(11);
                        break;
                    }
                    if (needsRepaint)
                    {
                        needsRepaint = false;
                        graphics.translate(0, scrollOffsetY);
                        drawWorld(graphics);
                        graphics.translate(0, -scrollOffsetY);
                        drawHud(graphics);
                        drawTransition();
                        drawTextWrapped(stringTable[31], 0, 64, 117, 1, 1, 27, false, 1);
                    }
                    setCommandLabels(stringTable[22], stringTable[20]);
                    break;
                }
                case 29:
                {
                    drawSplashFrame(4, 0);
                    if (stateTimer < 100)
                    {
                        drawTextWrapped(stringTable[41], 0, 46, 20, 4, 6, 13, false, 0);
                    }
                    else if (stateTimer < 200)
                    {
                        drawTextWrapped(stringTable[42], 0, 10, 70, 4, 4, 17, false, 0);
                    }
                    else
                    {
                        drawTextWrapped(stringTable[34], 0, 64, 80, 1, 4, 21, false, 0);
                    }
                    // Undoing paint's increment keeps the page until a confirm adds 100; the third
                    // page leads on to screen 6.
                    stateTimer--;
                    setCommandLabels(stringTable[15], stringTable[23]);
                    if (isKeyPressed(24576))
                    {
                        stateTimer += 100;
                        if (stateTimer >= 300)
                        {
                            changeScreen(6);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception ex)
        {
        }

        painting = false;
    }

    /**
     * Draws frame frameIndex of animation animIndex of the splash sprite, centred on the screen.
     * Past the second-to-last frame it draws frame 0 and returns true. Bits 6 to 15 of frameData
     * give the sprite frame.
     */
    private static boolean drawSplashFrame(int animIndex, int frame) throws Exception
    {
        final boolean doneLooping = (frame >= sprites[currentSpriteIndex].frameCounts[animIndex] - 1);
        final int frameIndex = doneLooping ? 0 : frame;
        final int spriteFrame = (sprites[currentSpriteIndex].frameData[animIndex][frameIndex] >> 6) & 1023;

        sprites[currentSpriteIndex].drawFrame(0, spriteFrame, 64, 63, false);
        return doneLooping;
    }

    /**
     * Draws the loading background once, then the bar, progress pixels wide.
     */
    private static void drawUnloadProgress(Graphics g, int progress) throws Exception
    {
        if (needsRepaint)
        {
            needsRepaint = false;
            drawSplashFrame(2, 0);
            drawTextWrapped(stringTable[29], 0, 64, 94, 1, 1, 21, false, 0);
        }
        g.setClip(0, 0, 128, 127);
        g.setColor(0x555555);
        g.fillRect(15, 107, progress, 2);
    }

    /**
     * Recreates both image buffers. needsFullRedraw was set by hideNotify, so updateViewport
     * refills every visible tile.
     */
    private static void rebuildBuffers()
    {
        backBuffer = null;
        shadowBuffer = null;
        System.gc();
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        backGraphics = backBuffer.getGraphics();
        createShadowBuffer();
        updateViewport(cameraX, cameraY);
        // Making cachedTileX differ from viewTileX forces drawWorld to rebuild the shadow buffer on
        // its next call.
        cachedTileX = viewTileX + 1;
    }

    /**
     * Priority 0 means drawn every frame; 256 means baked into the cached background; 768 means
     * drawn in neither pass of drawWorld. It depends on kind and current animation.
     */
    private static int getActorDrawPriority(Actor actor)
    {
        int priority = 0;
        final int type = actor.animation;

        switch (actor.kind)
        {
            case 3:
            {
                priority = type == 1 ? 768 : priority;
                break;
            }
            case 4:
            {
                priority = type == 2 ? 256 : priority;
                break;
            }
            case 6:
            {
                priority = 256;
                break;
            }
            case 10:
            {
                priority = type == 2 ? 256 : priority;
                break;
            }
            case 11:
            {
                priority = type == 17 ? 256 : priority;
                break;
            }
            case 12:
            {
                priority = 768;
                break;
            }
            case 17:
            {
                priority = (type == 3 || type == 4) ? 768 : (type == 5 ? priority : 256);
                break;
            }
            case 18:
            {
                priority = 256;
                break;
            }
            case 19:
            {
                priority = (type == 7 || type == 9) ? 256 : priority;
                break;
            }
            case 22:
            {
                priority = (type == 7 || type == 6) ? 256 : priority;
                break;
            }
            case 23:
            {
                priority = type == 7 ? 256 : priority;
                break;
            }
            case 24:
            {
                priority = type == 6 ? 256 : priority;
                break;
            }
            case 29:
            {
                priority = 256;
                break;
            }
            default:
                break;
        }

        return priority;
    }

    private static void createShadowBuffer()
    {
        // 119 is the view height 111 plus 8, so an offset of up to 7 pixels inside a tile still
        // covers the view.
        shadowBuffer = Image.createImage(bufferWidth, 119);
        shadowGraphics = shadowBuffer.getGraphics();
    }

    /**
     * Draws the view: the cached background and baked actors, then the remaining actors in layer
     * order. The background cache is rebuilt only when the visible tile range changed, and the
     * sort only when a list head changed.
     */
    private static void drawWorld(Graphics g)
    {
        Graphics savedGraphics = null;
        final boolean refreshBackground = 
                cachedTileX != viewTileX || cachedTileXEnd != viewTileXEnd || cachedTileY != viewTileY 
                || cachedTileYEnd != viewTileYEnd;

        cachedTileX = viewTileX;
        cachedTileXEnd = viewTileXEnd;
        cachedTileY = viewTileY;
        cachedTileYEnd = viewTileYEnd;

        // The cache is aligned to the 8-pixel grid and drawn shifted. Example: camera x 45 builds
        // from 40 and draws at -5.
        final int cameraOffsetX = cameraX % 8;
        final int cameraOffsetY = cameraY % 8;

        if (refreshBackground)
        {
            drawBackground(shadowGraphics, cameraX - cameraOffsetX, cameraY - cameraOffsetY);
        }

        int head = -1;

        if (firstActive == cachedFirstActive && freeHead == cachedFreeHead && cachedDrawHead != -1)
        {
            head = cachedDrawHead;
        }
        else
        {
            // insertion sort of the visible actors by layer
            for (int i = firstActive; i >= 0; i = nextLinks[i])
            {
                // Only actors with layer 0 or more and flag 8 are drawn. Equal layers insert
                // before each other, so the newest actor of a layer is drawn last.
                final int actorLayer = actors[i].layer;
                if (actorLayer >= 0 && actors[i].hasFlag(8))
                {
                    int tail = -1;
                    int current;
                    for (current = head; current >= 0 && actors[current].layer < actorLayer; current = sortLinks[current])
                    {
                        tail = current;
                    }
                    if (tail < 0)
                    {
                        head = i;
                    }
                    else
                    {
                        sortLinks[tail] = (short)i;
                    }
                    sortLinks[i] = (short)current;
                }
            }

            cachedFirstActive = firstActive;
            cachedFreeHead = freeHead;
            cachedDrawHead = head;
        }

        if (refreshBackground)
        {
            savedGraphics = currentGraphics;
            currentGraphics = shadowGraphics;
            // Baked actors draw through currentGraphics, redirected here and shifted to match the
            // grid-aligned cache.
            shadowGraphics.translate(cameraOffsetX, cameraOffsetY);
        }

        for (iterIndex = head; iterIndex >= 0; iterIndex = sortLinks[iterIndex])
        {
            drawOrder[iterIndex] = getActorDrawPriority(actors[iterIndex]);

            if (refreshBackground && drawOrder[iterIndex] == 256)
            {
                // static actors are baked into the cached background
                actors[iterIndex].prepareFrame();
            }
        }

        if (refreshBackground)
        {
            shadowGraphics.translate(-cameraOffsetX, -cameraOffsetY);
            currentGraphics = savedGraphics;
        }

        // The world area is 128 by 111; the HUD and bars are drawn separately.
        g.setClip(0, 0, 128, 111);
        g.drawImage(shadowBuffer, -cameraOffsetX, -cameraOffsetY, Graphics.TOP | Graphics.LEFT);

        for (iterIndex = head; iterIndex >= 0; iterIndex = sortLinks[iterIndex])
        {
            switch (drawOrder[iterIndex] & 0xFF00)
            {
                case 256:
                case 512:
                case 768:
                {
                    break;
                }
                default:
                {
                    actors[iterIndex].draw(g);
                    break;
                }
            }
        }

        // The popup is removed once its closing animation finishes.
        if (popup != null && popup.animation == 26 && popup.done)
        {
            popup.detach(false);
            popup = null;
        }
    }

    /**
     * Copies the view area from the wrapping back buffer, in up to four parts, or paints black
     * before redrawPending is set. Example: x 120 gives endX 120 again, so columns 120 to 135 are
     * drawn first, then 0 to 119 at x 16.
     */
    private static void drawBackground(final Graphics g, int x, int y)
    {
        if (!redrawPending)
        {
            g.setColor(0x00);
            g.setClip(0, 0, 128, 111);
            g.fillRect(0, 0, 128, 111);
        }
        else
        {
            final int endX = (x + 136) % bufferWidth;
            final int endY = (y + 119) % bufferHeight;
            x %= bufferWidth;
            y %= bufferHeight;

            // the back buffer wraps around, so the view may need up to four parts
            if (endX > x)
            {
                if (endY > y)
                {
                    drawBufferPart(g, x, y, 136, 119, 0, 0);
                }
                else
                {
                    drawBufferPart(g, x, y, 136, 119 - endY, 0, 0);
                    drawBufferPart(g, x, 0, 136, endY, 0, 119 - endY);
                }
            }
            else if (endY > y)
            {
                drawBufferPart(g, x, y, 136 - endX, 119, 0, 0);
                drawBufferPart(g, 0, y, endX, 119, 136 - endX, 0);
            }
            else
            {
                drawBufferPart(g, x, y, 136 - endX, 119 - endY, 0, 0);
                drawBufferPart(g, x, 0, 136 - endX, endY, 0, 119 - endY);
                drawBufferPart(g, 0, y, endX, 119 - endY, 136 - endX, 0);
                drawBufferPart(g, 0, 0, endX, endY, 136 - endX, 119 - endY);
            }
        }
    }

    /**
     * Reads table tableIndex of /t: a short count and that many UTF strings. Stream use ends here,
     * so callers must not be mid-read on another resource.
     */
    private static String[] readStringTable(int tableIndex) throws Exception
    {
        setInputStream(new DataInputStream(
                "".getClass().getResourceAsStream("/t")));
        readResourceTable();
        skipBytes(resourceOffsets[tableIndex]);
        short numStrings;
        final String[] strings = new String[numStrings = readShort()];

        for (int i = 0; i < numStrings; i++)
        {
            strings[i] = dataStream.readUTF();
        }
        setInputStream(null);
        return strings;
    }

    /**
     * Loads interface strings and puts the MIDlet version from the manifest into the text at
     * stringTable[43]. The version line must lie in the first 512 bytes of the manifest.
     */
    private static void loadStrings() throws Exception
    {
        System.gc();
        stringTable = readStringTable(0);
        System.gc();

        final byte manifestData[] = new byte[512];
        final InputStream manifestStream;
        
        (manifestStream = "a".getClass().getResourceAsStream("/META-INF/MANIFEST.MF")).read(manifestData);
        manifestStream.close();

        final String manifest;
        final int versionStart;
        versionStart = (manifest = new String(manifestData)).indexOf("MIDlet-Version:");
        // The version starts 16 characters after the key, past "MIDlet-Version:" and a space, and
        // stops one character before the newline, as for a line ending in CR LF.
        final String version = manifest.substring(versionStart + 16, manifest.indexOf("\n", versionStart) - 1);

        // the '~' placeholder in the about text is replaced by the version
        final int placeholder = stringTable[43].indexOf('\u007e');
        // The '~' becomes '|' plus the version, so the version shows on its own line.
        stringTable[43] = new StringBuffer().append(stringTable[43].substring(0, placeholder)).append("|").append(version).append(stringTable[43].substring(placeholder + 1)).toString();

        System.gc();
        createShadowBuffer();
    }

    /**
     * Advances global loading one stage per call and returns the new progress; exceptions are
     * dropped, leaving progress where it stopped.
     */
    private static int loadGlobalStep()
    {
        try
        {
            // The first five calls only count.
            if (loadProgress < 5)
            {
                loadProgress++;
            }
            else if (loadProgress < 7)
            {
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
                // Number of kinds: the length of every kindRows row and kindIntRow.
                final byte tileRowLength = readByte();
                for (int i = 0; i < 5; i++)
                {
                    kindRows[i] = new byte[tileRowLength];
                    readFully(kindRows[i]);
                }

                kindIntRow = new int[tileRowLength];

                for (int i = 0; i < tileRowLength; i++)
                {
                    kindIntRow[i] = readInt();
                }

                spriteCount = readByte();
                firstSpriteIndex = readByte();
                firstImageIndex = readByte();
                imageCount = readByte();

                recordCount = readByte();
                levelMaps = new byte[recordCount];
                levelFlagBytes = new byte[recordCount];
                levelSpriteMasks = new long[recordCount];
                levelImageMasks = new long[recordCount];
                levelConstraintMasks = new long[recordCount];
                readFully(levelMaps);
                readFully(levelFlagBytes);

                for (int i = 0; i < recordCount; i++)
                {
                    levelSpriteMasks[i] = readLong();
                }
                for (int i = 0; i < recordCount; i++)
                {
                    levelImageMasks[i] = readLong();
                }
                for (int i = 0; i < recordCount; i++)
                {
                    levelConstraintMasks[i] = readLong();
                }
                for (int i = 0; i < 33; i++)
                {
                    sinCoarse[i] = readShort();
                }
                for (int i = 0; i < 65; i++)
                {
                    sinTable[i] = readShort();
                }
                for (int i = 0; i < 65; i++)
                {
                    cosTable[i] = readShort();
                }

                setInputStream(null);
                loadProgress = 7;
            }
            else if (loadProgress < 8)
            {
                loadProgress();
                loadProgress = 8;
            }
            else if (loadProgress < 9)
            {
                fontImages = new Image[3];
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/font.bin")));
                byte[] data;
                skipBytes(4L);
                readFully(data = new byte[readInt()]);

                for (int i = 0; i < 3; i++)
                {
                    fontImages[i] = decodeImageWithPalette(data, 0, i);
                }

                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/font.anim")));
                skipBytes(2L);
                fontMetrics = new byte[readShort() * 4];
                readFully(fontMetrics);

                // The splash gets the extra slot after the last sprite.
                currentSpriteIndex = spriteCount;
                hudSpriteIndex = lookupKind(6, 1);
                sprites = new SpriteAnim[spriteCount + 1];
                spriteImages = new Image[spriteCount + 1][];
                levelImages = new Image[imageCount][];
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
                readResourceTable();
                loadProgress = 9;
            }
            else if (loadProgress < 60)
            {
                // All /ia images are global. Progress shares the gap to 60 among the remaining
                // resources, so the last one lands on 60. Example: at 9 with 17 left, it grows by
                // 3.
                loadSpriteImages(loadIndex, loadIndex);
                loadProgress += (60 - loadProgress) / (resourceCount - loadIndex++);
            }
            else if (loadProgress < 61)
            {
                setInputStream(null);
                loadProgress = 61;
            }
            else if (loadProgress < 62)
            {
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
                readResourceTable();
                loadProgress = 62;
            }
            else if (loadProgress < 98)
            {
                // Sprite animations read from the open /aa stream; progress reaches 98 on the last
                // one.
                sprites[loadIndex] = new SpriteAnim();
                sprites[loadIndex].load();
                loadProgress += (98 - loadProgress) / (resourceCount - loadIndex++);
            }
            else if (loadProgress < 100)
            {
                setInputStream(null);
                // loadIndex starts at 0 for later loads.
                loadIndex = 0;
                loadProgress = 100;
            }
            System.gc();
        }
        catch (Exception ex)
        {
        }
        return loadProgress;
    }

    /**
     * Loads a level one stage per call, in order: unload the previous level, per-level images from
     * /ib, per-level sprites from /ab, the map, tile sheets, constraints, the /s record, groups,
     * texts and record offsets. Exceptions are dropped.
     */
    private static int loadLevelStep(final int levelIndex)
    {
        try
        {
            if (loadProgress < 1)
            {
                loadProgress = 1;
            }
            else if (loadProgress < 2)
            {
                // The previous level is freed before anything new is read.
                unloadLevel();
                if (firstSpriteIndex == spriteCount)
                {
                    loadProgress = 33;
                }

                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
                readResourceTable();
                loadProgress = 2;
            }
            else if (loadProgress < 20)
            {
                final int imageIndex = loadIndex + firstImageIndex;
                // Bit k of levelImageMasks for the level selects image k. levelSpriteMasks does the
                // same for sprites, and levelConstraintMasks for constraint sets.
                if ((levelImageMasks[currentLevel] & 1L << imageIndex) != 0L)
                {
                    // Skip from where the last loaded resource ended to this one. Each loaded
                    // resource must be read to its end for loadOffset to stay right. Example: a
                    // resource at 400 after one ending at 250 skips 150.
                    skipBytes(resourceOffsets[loadIndex] - loadOffset);
                    loadSpriteImages(imageIndex, loadIndex);
                    loadOffset = resourceOffsets[loadIndex + 1];
                }
                loadProgress += (20 - loadProgress) / (resourceCount - loadIndex++);
            }
            else if (loadProgress < 21)
            {
                setInputStream(null);
                loadProgress = 21;
            }
            else if (loadProgress < 22)
            {
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
                readResourceTable();
                loadProgress = 22;
            }
            else if (loadProgress < 32)
            {
                final int spriteIndex = loadIndex + firstSpriteIndex;
                if ((levelSpriteMasks[currentLevel] & 1L << spriteIndex) != 0L)
                {
                    skipBytes(resourceOffsets[loadIndex] - loadOffset);
                    sprites[spriteIndex] = new SpriteAnim();
                    sprites[spriteIndex].load();
                    loadOffset = resourceOffsets[loadIndex + 1];
                }
                loadProgress += (32 - loadProgress) / (resourceCount - loadIndex++);
            }
            else if (loadProgress < 33)
            {
                setInputStream(null);
                loadProgress = 33;
            }
            else if (loadProgress < 34)
            {
                // The map resource number comes from levelMaps of the level.
                setInputStream(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/m").append(levelMaps[levelIndex]).toString())));
                loadProgress = 34;
            }
            else if (loadProgress < 35)
            {
                // Map format: a byte count of layers, then per layer a byte sheet index, short
                // width and height in tiles, and width * height tile bytes.
                layerCount = readByte();
                layerImageIndex = new int[layerCount];
                layerWidths = new int[layerCount];
                layerHeights = new int[layerCount];
                layerData = new byte[layerCount][];
                layerPixelWidth = new int[layerCount];
                layerPixelHeight = new int[layerCount];
                layerTileWidth = new int[layerCount];
                loadProgress = 35;
                loadIndex = 0;
            }
            else if (loadProgress < 40)
            {
                final int j = loadIndex;
                cachedTileYEnd = 0;
                cachedTileY = 0;
                cachedTileXEnd = 0;
                cachedTileX = 0;
                layerImageIndex[j] = readByte();
                layerWidths[j] = readShort();
                layerHeights[j] = readShort();
                // Tiles are 8 pixels square.
                layerPixelWidth[j] = layerWidths[j] * 8;
                layerPixelHeight[j] = layerHeights[j] * 8;
                final int tileCount = layerWidths[j] * layerHeights[j];
                layerData[j] = new byte[tileCount];
                readFully(layerData[j]);
                loadProgress += (40 - loadProgress) / (layerCount - loadIndex++);
            }
            else if (loadProgress < 41)
            {
                setInputStream(null);
                loadProgress = 41;
            }
            else if (loadProgress < 42)
            {
                loadIndex = 0;
                loadProgress = 42;
            }
            else if (loadProgress < 61)
            {
                int j;
                // Layer 2 has no tile sheet.
                if ((j = loadIndex) != 2)
                {
                    int imageIndex = layerImageIndex[j];
                    // A sheet already loaded for another layer is shared.
                    if (levelImages[imageIndex] == null)
                    {
                        setInputStream(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/l").append(imageIndex).toString())));
                        readByte();
                        final byte[] imageData;
                        skipBytes(4L);
                        readFully(imageData = new byte[readInt()]);
                        setInputStream(null);
                        levelImages[imageIndex] = new Image[2];
                        // Levels 2 and 3 decode tile sheets with palette 1.
                        if (currentLevel != 2 && currentLevel != 3)
                        {
                            levelImages[imageIndex][0] = decodeImage(imageData, 0);
                            levelImages[imageIndex][1] = decodeImageMirrored(imageData, 0);
                        }
                        else
                        {
                            levelImages[imageIndex][0] = decodeImageWithPalette(imageData, 0, 1);
                            levelImages[imageIndex][1] = decodeMirroredWithPalette(imageData, 0, 1);
                        }
                    }
                    layerTileWidth[j] = levelImages[imageIndex][0].getWidth() / 8;
                }
                loadProgress += (61 - loadProgress) / (layerCount - loadIndex++);
            }
            else if (loadProgress < 65)
            {
                loadIndex = 0;
                loadProgress = 65;
            }
            else if (loadProgress < 66)
            {
                readConstraints();
                loadProgress = 66;
            }
            else if (loadProgress < 67)
            {
                setInputStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
                readResourceTable();
                // Skip to this level's record in /s.
                skipBytes(resourceOffsets[levelIndex]);
                loadProgress = 67;
            }
            else if (loadProgress < 73)
            {
                levelFlags = levelFlagBytes[currentLevel];
                // Two shorts in the record are not used here.
                readShort();
                readShort();
                // Table number in /t of the level's texts; a negative value means none.
                levelTextTable = readByte();
                actorCount = readShort();
                levelData = new byte[readInt()];
                readFully(levelData);
                loadProgress = 73;
            }
            else if (loadProgress < 80)
            {
                spriteGroupCount = readByte();
                groupSizes = new short[spriteGroupCount];
                groupCounts = new byte[spriteGroupCount];
                groupItems = new short[spriteGroupCount][];
                groupData = new byte[spriteGroupCount][][];
                for (int group = 0; group < spriteGroupCount; ++group)
                {
                    groupSizes[group] = readShort();
                    final byte length = readByte();
                    groupCounts[group] = length;
                    groupItems[group] = new short[length];
                    groupData[group] = new byte[length][];
                    for (int item = 0; item < length; ++item)
                    {
                        groupItems[group][item] = readShort();
                        final byte stepCount = readByte();
                        // Each step of a group item is 8 bytes.
                        groupData[group][item] = new byte[stepCount * 8];
                        readFully(groupData[group][item]);
                    }
                }
                loadProgress = 80;
            }
            else if (loadProgress < 81)
            {
                setInputStream(null);
                loadProgress = 81;
            }
            else if (loadProgress < 85)
            {
                if (levelTextTable >= 0)
                {
                    levelTexts = readStringTable(levelTextTable);
                }
                loadProgress = 85;
            }
            else if (loadProgress < 88)
            {
                final int dataLength;
                // levelBackupCopy keeps the load-time records for restoreStartState, and
                // levelBackup is filled by saveActorState.
                levelBackup = new byte[dataLength = levelData.length];
                levelBackupCopy = new byte[dataLength];
                System.arraycopy(levelData, 0, levelBackupCopy, 0, dataLength);
                actorOffsets = new short[actorCount];
                actorSlots = new short[actorCount];
                actorMasks = new long[actorCount];
                short dataOffset = 0;
                // Records vary in length: 18 bytes each plus two per extra word from
                // lookupKind(kind, 0). Example: 3 extra words make a 24-byte record. Offsets are
                // shorts, so level data must stay under 32768 bytes.
                for (int slotIndex = 0; slotIndex < actorCount; slotIndex++)
                {
                    actorOffsets[slotIndex] = dataOffset;
                    final int actorType = levelData[dataOffset] << 8 | (levelData[dataOffset + 1] & 0xFF);
                    final int extraWords = lookupKind(actorType, 0);
                    dataOffset += 18 + extraWords + extraWords;
                }

                loadProgress = 88;
            }
            else if (loadProgress < 100)
            {
                loadProgress = 100;
            }
            System.gc();
        }
        catch (Exception ex)
        {
        }
        return loadProgress;
    }

    /**
     * Frees the level at once: records, groups, texts, pool bindings, constraint sets, per-level
     * sprites and images, layers and tile sheets. Global sprites and the splash slot stay.
     */
    private static void unloadLevel()
    {
        levelData = null;
        actorOffsets = null;
        actorSlots = null;
        actorMasks = null;
        levelBackup = null;
        levelBackupCopy = null;
        groupSizes = null;
        groupCounts = null;
        groupItems = null;
        groupData = null;
        currentGroup = -1;
        groupStep = -1;
        selectedActorIndex = -1;
        focusActive = false;
        levelTexts = null;
        pendingName = null;

        resetActorList();

        for (int i = 0; i < 37; i++)
        {
            constraintShorts[i] = null;
            constraintNumbers[i] = null;
            constraintGrids[i] = null;
            constraintInts[i] = null;
        }

        for (int i = spriteCount - 1; i >= firstSpriteIndex; i--)
        {
            sprites[i] = null;
        }
        for (int i = spriteCount - 1; i >= firstImageIndex; i--)
        {
            spriteImages[i] = null;
        }

        clearLayerData();

        for (int i = imageCount - 1; i >= 0; i--)
        {
            levelImages[i] = null;
        }
        System.gc();
    }

    // frees the level data piece by piece, driving the progress bar; true when done
    private static boolean unloadStep()
    {
        // Each call frees one part, and the jumps make exitStep serve as the bar width. From the
        // first call, done takes 15 calls: 1, 2, 14, 15, 19, 20, 29, 30, 35, 69, 70, 79, 80, 99
        // and 100.
        ++exitStep;
        if (exitStep == 2)
        {
            levelData = null;
            actorOffsets = null;
            actorSlots = null;
            actorMasks = null;
            levelBackup = null;
            levelBackupCopy = null;
            exitStep = 13;
        }
        else if (exitStep == 15)
        {
            groupSizes = null;
            groupCounts = null;
            groupItems = null;
            groupData = null;
            currentGroup = -1;
            groupStep = -1;
            selectedActorIndex = -1;
            focusActive = false;
            levelTexts = null;
            pendingName = null;
            exitStep = 18;
        }
        else if (exitStep == 20)
        {
            resetActorList();

            for (int i = 0; i < 37; i++)
            {
                constraintShorts[i] = null;
                constraintNumbers[i] = null;
                constraintGrids[i] = null;
                constraintInts[i] = null;
            }
            exitStep = 28;
        }
        else if (exitStep == 30)
        {
            for (int i = spriteCount - 1; i >= firstSpriteIndex; i--)
            {
                sprites[i] = null;
            }
            exitStep = 34;
        }
        else if (exitStep == 35)
        {
            for (int i = spriteCount - 1; i >= firstImageIndex; i--)
            {
                spriteImages[i] = null;
            }
            exitStep = 68;
        }
        else if (exitStep == 70)
        {
            clearLayerData();
            exitStep = 78;
        }
        else if (exitStep == 80)
        {
            for (int i = imageCount - 1; i >= 0; i--)
            {
                levelImages[i] = null;
            }
            exitStep = 98;
        }
        else if (exitStep == 100)
        {
            exitStep = 0;
            return true;
        }
        System.gc();
        return false;
    }

    /**
     * Marker byte 0 means the packed format, giving normal and mirrored images. For the sprites
     * named by lookupKind(1, 1) and (0, 1), the palette-1 versions go in slots 2 and 3. Any other
     * marker means a plain image file filling the rest of the resource, its size minus the marker
     * byte.
     */
    private static void loadSpriteImages(final int index, final int resourceIndex) throws Exception
    {
        if (readByte() == 0)
        {
            final byte[] buffer;
            // After the marker byte come 4 skipped bytes and an int length, then the packed data.
            skipBytes(4L);
            readFully(buffer = new byte[readInt()]);
            if (index != lookupKind(1, 1) && index != lookupKind(0, 1))
            {
                spriteImages[index] = new Image[2];
            }
            else
            {
                spriteImages[index] = new Image[4];
            }

            // On levels 2 and 3, the sprites from lookupKind(17, 1) and (4, 1) use palette 1.
            if (currentLevel != 2 && currentLevel != 3 || index != lookupKind(17, 1) && index != lookupKind(4, 1))
            {
                spriteImages[index][0] = decodeImage(buffer, 0);
                spriteImages[index][1] = decodeImageMirrored(buffer, 0);
            }
            else
            {
                spriteImages[index][0] = decodeImageWithPalette(buffer, 0, 1);
                spriteImages[index][1] = decodeMirroredWithPalette(buffer, 0, 1);
            }

            if (index == lookupKind(1, 1) || index == lookupKind(0, 1))
            {
                spriteImages[index][2] = decodeImageWithPalette(buffer, 0, 1);
                spriteImages[index][3] = decodeMirroredWithPalette(buffer, 0, 1);
            }
        }
        else
        {
            final byte[] bytes;
            readFully(bytes = new byte[resourceOffsets[resourceIndex + 1] - resourceOffsets[resourceIndex] - 1]);
            spriteImages[index] = new Image[1];
            spriteImages[index][0] = Image.createImage(bytes, 0, bytes.length);
        }
    }

    /**
     * Loads the splash animation and image only when their slots are empty; play frees the
     * animation before each level.
     */
    private static void loadSplash() throws Exception
    {
        if (sprites[currentSpriteIndex] == null)
        {
            setInputStream(new DataInputStream("".getClass().getResourceAsStream("/splash.anim")));
            sprites[currentSpriteIndex] = new SpriteAnim();
            sprites[currentSpriteIndex].load();
            sprites[currentSpriteIndex].index = currentSpriteIndex;
            setInputStream(null);
            System.gc();
        }
        if (spriteImages[currentSpriteIndex] == null)
        {
            spriteImages[currentSpriteIndex] = new Image[2];
            spriteImages[currentSpriteIndex][0] = Image.createImage("/splash.png");
        }
    }

    /**
     * Draws black bars at the top and bottom. Closing adds 2 per call up to a cap of 8, and
     * opening takes 1 per call down to 0. Example: 0 gives bars of 25 and 12 pixels, and 8 gives
     * 64 and 64, covering the 127-pixel screen.
     */
    private static void drawTransition()
    {
        int closed = 0;
        int textDue = 0;
        if (slideDir == 1)
        {
            --slideStep;
            if (slideStep < 0)
            {
                slideStep = 0;
                slideDir = 0;
            }
            slideDone = false;
        }
        else if (slideDir == -1)
        {
            slideStep += 2;
            if (slideStep > 8)
            {
                closed = 1;
            }
            if (slideStep > 32)
            {
                textDue = 1;
            }
        }
        else
        {
            slideStep = 0;
            slideDone = false;
        }
        final int value = (slideStep > 8)
                ? 8
                : slideStep;

        final int topHeight = 25 + value * 39 / 8;
        final int bottomHeight = 12 + value * 52 / 8;

        currentGraphics.setClip(0, 0, 128, 127);
        currentGraphics.setColor(0x00);
        currentGraphics.fillRect(0, 0, 128, topHeight);
        currentGraphics.fillRect(0, 127 - bottomHeight, 128, bottomHeight);

        // The two grey edge lines are drawn only while the bars are not fully closed.
        if (value != 8)
        {
            currentGraphics.setColor(0x414141);
            currentGraphics.drawLine(0, topHeight, 128, topHeight);
            currentGraphics.drawLine(0, 127 - bottomHeight - 1, 128, 127 - bottomHeight - 1);
            currentGraphics.setColor(0x6a6a6a);
            currentGraphics.drawLine(0, topHeight + 1, 128, topHeight + 1);
            currentGraphics.drawLine(0, 127 - bottomHeight - 2, 128, 127 - bottomHeight - 2);
        }

        // The text shows only while slideDone is true and the bars have been closing past step 32.
        if (slideDone && closed != 0 && textDue != 0)
        {
            drawTextWrapped(stringTable[34], 0, 64, 63, 1, 1, 21, false, 0);
        }
    }

    /**
     * Fills a full-width band and leaves the clip on it.
     */
    private static void fillBand(final Graphics g, final int color, final int y, final int height)
    {
        g.setClip(0, y, 128, height);
        g.setColor(color);
        g.fillRect(0, y, 128, height);
    }

    /**
     * File layout: 37 short offsets, then for each set: a short count and shorts; a short count
     * and ints; a short count, a short width and count * width ints (absent when count is 0,
     * leaving constraintGrids null); a short count and ints. Sets not flagged in
     * levelConstraintMasks are skipped by offset difference. Errors are ignored.
     */
    private static void readConstraints()
    {
        try
        {
            setInputStream(new DataInputStream("".getClass().getResourceAsStream("/cons.bin")));
            final short[] offsets = new short[37];
            int count;

            for (int i = 0; i < 37; ++i)
            {
                offsets[i] = readShort();
            }
            for (int j = 0; j < 37; ++j)
            {
                if ((levelConstraintMasks[currentLevel] & (1L << j)) == 0L)
                {
                    // The last set has nothing after it, so there is nothing to skip.
                    if (37 > j + 1)
                    {
                        // A set's size is the difference between its offset and the next one.
                        skipBytes(offsets[j + 1] - offsets[j]);
                    }
                }
                else
                {
                    constraintShorts[j] = new short[count = readShort()];
                    for (int k = 0; k < count; ++k)
                    {
                        constraintShorts[j][k] = readShort();
                    }
                    constraintNumbers[j] = new int[count = readShort()];
                    for (int k = 0; k < count; ++k)
                    {
                        constraintNumbers[j][k] = readInt();
                    }
                    if ((count = readShort()) != 0)
                    {
                        final int width = readShort();
                        constraintGrids[j] = new int[count][];
                        for (int k = 0; k < count; ++k)
                        {
                            constraintGrids[j][k] = new int[width];
                            for (int l = 0; l < width; ++l)
                            {
                                constraintGrids[j][k][l] = readInt();
                            }
                        }
                    }
                    constraintInts[j] = new int[count = readShort()];
                    for (int k = 0; k < count; ++k)
                    {
                        constraintInts[j][k] = readInt();
                    }
                }
            }

            setInputStream(null);
        }
        catch (Exception ex)
        {
        }
    }
}
