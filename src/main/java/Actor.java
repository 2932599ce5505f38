import javax.microedition.lcdui.Graphics;

/**
 * Every thing in a level: players, items, enemies, thrown objects, checkpoints, the exit, signs,
 * cutscene triggers and the aim marker. GameCanvas keeps MAX_ACTORS of them in its pool.
 */
final class Actor
{
    static Actor player;
    static short[] tempRect = new short[4];
    static int lives;
    static int itemCount;
    // items taken in this level
    static int levelItemsTaken;
    // enemies beaten in this level
    static int levelEnemiesBeaten;
    static int lookOffsetX;
    static int lookOffsetY;
    // the collision layer, layerData[2]; a cell that isn't 0 is solid, outside the map too
    static byte[] layerCache;

    int ownerSlot = -1;
    // the level record index, or the negative dynamic id
    int actorSlot;
    int kind;
    // the current animation, and whether it has played through once
    int animation;
    boolean done;
    int animFrame;
    int animTime;
    // flag bits: 1 faces left, 2 gone, 4 always live, 8 visible
    int flags;
    // the anchor (bottom centre) in 1/256 pixels
    int posX;
    int posY;
    int velX;
    int velY;
    boolean onGround;
    // frames the player still blinks after a hit
    int blinkTimer;
    // the body box now, in world pixels
    short[] bounds = new short[4];
    int layer;
    int health;
    int groupIndex = -1;
    // the cutscene step this member is on
    int groupFrame;

    boolean tryAcquire(final int slot, final int actorSlot)
    {
        if (ownerSlot >= 0)
        {
            return false;
        }

        ownerSlot = slot;
        this.actorSlot = actorSlot;
        return true;
    }

    boolean canRelease()
    {
        if (this == player)
        {
            return false;
        }

        ownerSlot = -1;
        return true;
    }

    void reset()
    {
        kind = 0;
        clearAnim();
        flags = 0;
        posX = 0;
        posY = 0;
        velX = 0;
        velY = 0;
        onGround = false;
        blinkTimer = 0;
        layer = 0;
        health = 0;
        groupIndex = -1;
        groupFrame = 0;
    }

    /**
     * Releases the pool slot and resets the actor. With gone, the record is first marked gone so
     * the view never spawns it again.
     */
    void detach(final boolean gone)
    {
        if (gone)
        {
            setStat(2, flags |= 2);
        }

        if (GameCanvas.releaseActor(ownerSlot) != null)
        {
            reset();
        }
    }

    void loadFromLevel()
    {
        kind = getStat(0);
        flags = getStat(2) & 0x300000ff;
        posX = getStat(4) << 8;
        posY = getStat(6) << 8;
        layer = getStat(8);
        GameCanvas.readActorRect(actorSlot, bounds);
        setAnimation(0);
    }

    /**
     * Event 2 writes the actor back into its record: its place and its body box.
     */
    void handleEvent(final int event)
    {
        if (event == 2 && actorSlot >= 0)
        {
            setStat(4, posX >> 8);
            setStat(6, posY >> 8);
            for (int i = 0; i < 4; i++)
            {
                setStat(10 + i * 2, bounds[i]);
            }
        }
    }

    /**
     * Stores a word at byte offset of the actor's record; actors made at run time have none.
     */
    void setStat(final int offset, final int value)
    {
        if (actorSlot >= 0)
        {
            final int at = GameCanvas.actorOffsets[actorSlot] + offset;
            GameCanvas.levelData[at] = (byte)(value >> 8);
            GameCanvas.levelData[at + 1] = (byte)value;
        }
    }

    int getStat(final int offset)
    {
        if (actorSlot < 0)
        {
            return 0;
        }

        final int at = GameCanvas.actorOffsets[actorSlot] + offset;
        return GameCanvas.makeShort(GameCanvas.levelData[at], GameCanvas.levelData[at + 1]);
    }

    boolean hasFlag(final int mask)
    {
        return (flags & mask) != 0;
    }

    void setAnimation(final int anim)
    {
        animation = anim;
        done = false;
        animFrame = 0;
        animTime = 0;
    }

    void clearAnim()
    {
        setAnimation(0);
    }

    private SpriteAnim sprite()
    {
        final int spriteIndex = GameCanvas.lookupKind(kind, 1);
        return spriteIndex < 0 ? null : GameCanvas.sprites[spriteIndex];
    }

    /**
     * Advances the animation by the frame times in frameData; it loops, and done is set once it
     * has played through.
     */
    void tick()
    {
        final SpriteAnim sprite = sprite();
        if (sprite == null)
        {
            return;
        }

        if (++animTime >= (sprite.frameData[animation][animFrame] & 0x3F))
        {
            animTime = 0;
            if (++animFrame >= sprite.frameCounts[animation])
            {
                animFrame = 0;
                done = true;
            }
        }
    }

    void draw(final Graphics g)
    {
        GameCanvas.currentGraphics = g;
        prepareFrame();
    }

    /**
     * Draws the current frame on currentGraphics at its place less the camera, kept to the 128x111
     * view. A blinking player shows palette 1 every other pair of frames.
     */
    void prepareFrame()
    {
        final SpriteAnim sprite = sprite();
        SpriteAnim.clipEnabled = true;
        SpriteAnim.clipX = 0;
        SpriteAnim.clipY = 0;
        SpriteAnim.clipW = 128;
        SpriteAnim.clipH = 111;
        sprite.drawFrame((blinkTimer & 2) >> 1, sprite.frameData[animation][animFrame] >> 6 & 1023, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, hasFlag(1));
    }

    static void resetStatics()
    {
        lookOffsetX = 0;
        lookOffsetY = 0;
        GameCanvas.popup = null;
    }

    /**
     * Spawns the level's first player record, gives it its health from /cons.bin and puts the
     * camera on it.
     */
    static void initPlayer()
    {
        for (int i = 0; i < GameCanvas.actorCount; i++)
        {
            final int offset = GameCanvas.actorOffsets[i];
            final int kind = GameCanvas.makeShort(GameCanvas.levelData[offset], GameCanvas.levelData[offset + 1]);
            if (kind == 0 || kind == 1)
            {
                player = GameCanvas.getOrCreateActor(i);
                player.health = GameCanvas.constraintNumbers[kind][4];
                GameCanvas.updateCamera(false);
                return;
            }
        }
    }

    /**
     * A dynamic actor at (x, y) in posX units, with an 8x8 body box round its anchor.
     */
    static Actor create(final int kind, final int anim, final int x, final int y, final boolean visible)
    {
        final Actor actor = GameCanvas.allocateActor(-1, false);
        if (actor != null)
        {
            actor.kind = kind;
            actor.setAnimation(anim);
            actor.posX = x;
            actor.posY = y;
            actor.flags = visible ? 8 : 0;
            actor.bounds[0] = (short)((x >> 8) - 4);
            actor.bounds[1] = (short)((y >> 8) - 4);
            actor.bounds[2] = (short)((x >> 8) + 4);
            actor.bounds[3] = (short)((y >> 8) + 4);
        }
        return actor;
    }

    void prepareGroup()
    {
        velX = 0;
        velY = 0;
    }

    void deactivate()
    {
        groupIndex = -1;
        velY = 0;
    }

    /**
     * Plays this member's cutscene steps, 8 bytes each: short time (groupTimer units), short x,
     * short y, byte animation, byte flags (1 faces left). Between two steps the actor moves in a
     * straight line; after the last it stays.
     */
    void runGroupStep()
    {
        final byte[] steps = GameCanvas.groupData[GameCanvas.currentGroup][groupIndex];
        final int time = GameCanvas.groupTimer;
        while (groupFrame * 8 + 8 < steps.length && time >= stepWord(steps, groupFrame * 8 + 8))
        {
            groupFrame++;
        }

        final int at = groupFrame * 8;
        int x = stepWord(steps, at + 2);
        int y = stepWord(steps, at + 4);
        if (at + 8 < steps.length)
        {
            final int start = stepWord(steps, at);
            final int span = stepWord(steps, at + 8) - start;
            x += (stepWord(steps, at + 10) - x) * (time - start) / span;
            y += (stepWord(steps, at + 12) - y) * (time - start) / span;
        }

        GameCanvas.offsetRect(bounds, x - (posX >> 8), y - (posY >> 8));
        posX = x << 8;
        posY = y << 8;
        if (animation != steps[at + 6])
        {
            setAnimation(steps[at + 6]);
        }
        flags = (flags & ~1) | (steps[at + 7] & 1);
    }

    private static int stepWord(final byte[] steps, final int at)
    {
        return GameCanvas.makeShort(steps[at], steps[at + 1]);
    }

    private boolean touches(final Actor other)
    {
        return GameCanvas.rectsOverlap(bounds, other.bounds);
    }

    private static boolean solidAt(final int x, final int y)
    {
        if (layerCache == null)
        {
            layerCache = GameCanvas.layerData[2];
        }

        final int width = GameCanvas.layerWidths[2];
        return x < 0 || y < 0 || x >= width || y >= GameCanvas.layerHeights[2] || layerCache[y * width + x] != 0;
    }

    /**
     * Whether the body box, moved by (dx, dy), overlaps a solid cell.
     */
    private boolean blocked(final int dx, final int dy)
    {
        final int x2 = bounds[2] + dx - 1 >> 3;
        final int y2 = bounds[3] + dy - 1 >> 3;
        for (int y = bounds[1] + dy >> 3; y <= y2; y++)
        {
            for (int x = bounds[0] + dx >> 3; x <= x2; x++)
            {
                if (solidAt(x, y))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves by velocity along one axis a pixel at a time; a solid cell stops it at the last free
     * pixel, and then true is returned.
     */
    private boolean move(final int velocity, final boolean vertical)
    {
        final int from = (vertical ? posY : posX) >> 8;
        final int to = (vertical ? posY : posX) + velocity >> 8;
        final int step = to > from ? 1 : -1;
        for (int p = from; p != to; p += step)
        {
            if (blocked(vertical ? 0 : step, vertical ? step : 0))
            {
                if (vertical)
                {
                    posY = p << 8;
                }
                else
                {
                    posX = p << 8;
                }
                return true;
            }
            GameCanvas.offsetRect(bounds, vertical ? 0 : step, vertical ? step : 0);
        }

        if (vertical)
        {
            posY += velocity;
        }
        else
        {
            posX += velocity;
        }
        return false;
    }

    /**
     * Gravity and the vertical move; standing on a solid cell stops the fall.
     */
    private void fall(final int gravity, final int maxFall)
    {
        velY += gravity;
        if (velY > maxFall)
        {
            velY = maxFall;
        }
        if (move(velY, true))
        {
            velY = 0;
        }
        onGround = velY >= 0 && blocked(0, 1);
        if (onGround)
        {
            velY = 0;
        }
    }

    /**
     * One frame of the actor's own behaviour, by kind.
     */
    void runIdle()
    {
        final int[] numbers = GameCanvas.constraintNumbers[kind];
        switch (kind)
        {
            case 0:
            case 1:
            {
                runPlayer(numbers);
                break;
            }
            case 2:
            {
                if (touches(player))
                {
                    if (itemCount < 99)
                    {
                        itemCount++;
                    }
                    levelItemsTaken++;
                    GameCanvas.addRedrawFlags(0x1000);
                    GameCanvas.playSound(1);
                    detach(true);
                }
                break;
            }
            case 3:
            {
                runEnemy(numbers);
                break;
            }
            case 8:
            {
                if (touches(player))
                {
                    GameCanvas.levelFinished = true;
                }
                break;
            }
            case 10:
            {
                velY += numbers[1];
                if (move(velX, false) || move(velY, true) || !GameCanvas.rectsOverlap(GameCanvas.viewRect, bounds))
                {
                    detach(false);
                }
                break;
            }
            case 12:
            {
                if (GameCanvas.currentGroup < 0 && touches(player))
                {
                    setStat(2, flags |= 2);
                    GameCanvas.selectedActorIndex = actorSlot;
                    GameCanvas.focusActor = this;
                    GameCanvas.currentGroup = GameCanvas.findGroupOf(actorSlot);
                }
                break;
            }
            case 18:
            {
                if (!hasFlag(2) && touches(player))
                {
                    setStat(2, flags |= 2);
                    GameCanvas.saveActorState();
                }
                break;
            }
            case 29:
            {
                final int text = getStat(18);
                if (touches(player))
                {
                    if (GameCanvas.messageIndex != text)
                    {
                        GameCanvas.setMessage(text);
                    }
                }
                else if (GameCanvas.messageIndex == text)
                {
                    GameCanvas.clearMessage();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * numbers: walk, jump, gravity, max fall, health.
     */
    private void runPlayer(final int[] numbers)
    {
        velX = 0;
        if (GameCanvas.isKeyHeld(4))
        {
            velX = -numbers[0];
            flags |= 1;
        }
        else if (GameCanvas.isKeyHeld(8))
        {
            velX = numbers[0];
            flags &= ~1;
        }
        if (onGround && GameCanvas.isKeyPressed(1))
        {
            velY = -numbers[1];
            GameCanvas.releaseKey(1);
        }

        move(velX, false);
        fall(numbers[2], numbers[3]);

        lookOffsetX = hasFlag(1) ? -16 : 16;
        lookOffsetY = onGround && velX == 0 && GameCanvas.isKeyHeld(2) ? 32 : 0;
        if (blinkTimer > 0)
        {
            blinkTimer--;
        }

        // Fire shows the aim marker, holding it swings the marker, letting go throws.
        final int centreX = posX;
        final int centreY = posY - (bounds[3] - bounds[1] << 7);
        if (GameCanvas.isKeyPressed(16384))
        {
            GameCanvas.updatePopup(true, false, 128);
        }
        else if (GameCanvas.popup != null && GameCanvas.popup.animation == 25)
        {
            if (GameCanvas.isKeyHeld(16384))
            {
                GameCanvas.movePopup(centreX, centreY, hasFlag(1), 128, 192);
            }
            else
            {
                final int angle = GameCanvas.updatePopup(false, hasFlag(1), 0);
                final int speed = GameCanvas.constraintNumbers[10][0];
                final Actor thrown = create(10, 0, centreX, centreY, true);
                if (thrown != null)
                {
                    thrown.velX = GameCanvas.cosScaled(speed, angle);
                    thrown.velY = GameCanvas.sinScaled(speed, angle);
                }
            }
        }
    }

    /**
     * numbers: walk, gravity, max fall.
     */
    private void runEnemy(final int[] numbers)
    {
        if (move(hasFlag(1) ? -numbers[0] : numbers[0], false))
        {
            flags ^= 1;
        }
        fall(numbers[1], numbers[2]);

        boolean beaten = touches(player) && player.velY > 0 && !player.onGround;
        for (int i = GameCanvas.firstActive; i >= 0 && !beaten; i = GameCanvas.nextLinks[i])
        {
            beaten = GameCanvas.actors[i].kind == 10 && touches(GameCanvas.actors[i]);
        }

        if (beaten)
        {
            if (touches(player))
            {
                player.velY = -GameCanvas.constraintNumbers[player.kind][1] / 2;
            }
            levelEnemiesBeaten++;
            detach(true);
        }
        else if (touches(player) && player.blinkTimer == 0)
        {
            player.health--;
            GameCanvas.addRedrawFlags(0x100);
            GameCanvas.startShake();
            GameCanvas.playSound(3);
            player.blinkTimer = 16;
            if (player.health <= 0)
            {
                lives--;
                GameCanvas.addRedrawFlags(0x10);
                GameCanvas.changeScreen(24);
            }
        }
    }
}
