/*
 * Plays GloftOPSS through Phone, one JUnit test for each feature, and each test begins with
 * Phone.boot or Phone.menu, so it starts from a freshly started game. A test steps frames, presses
 * or holds keys, and reads or sets the game's static and actor fields by reflection. It then
 * checks screenState numbers, counters and colours on Phone's 128 by 128 off-screen image. The
 * helpers here read level records straight from the game's levelData bytes, step frames up to a
 * stateTimer value, and wrap common moves such as finishing a level or losing a life.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each screen and part of play, played through GloftOPSS in MicroEmulator as a
 * player would.
 * Level 0 (src/data/level0.txt): the player starts at x 28, the sign at 44, items at 60, 76 and
 * 92, walls at 112 and 192 with the enemy between them, the checkpoint at 228, the cutscene
 * trigger at 276 and the exit at 492.
 */
public class PlayTest
{
    /**
     * Colours in the 0xRRGGBB form Phone.pixel returns. The tests expect BAR where the HUD shows
     * only its background and MARK where it shows a marker, such as a life or the item count.
     */
    static final int BAR = 0x303060;
    static final int MARK = 0xF0E040;

    /**
     * Asks GameCanvas.hasActorFlag about a level record. The tests check flag 2 on items, enemies,
     * checkpoints and triggers once these are taken, beaten or used.
     */
    static boolean recordFlag(final int record, final int flag) throws Exception
    {
        return Phone.yes(Phone.call("hasActorFlag", record, flag));
    }

    /**
     * Reads a big-endian 16-bit word at actorOffsets[record] + offset. The high byte keeps its
     * sign and the low byte is masked: bytes 0x01, 0xE4 give 484, and 0xFF, 0xFF give -1.
     */
    static int word(final int record, final int offset) throws Exception
    {
        final byte[] data = (byte[])Phone.get("levelData");
        final int at = ((short[])Phone.get("actorOffsets"))[record] + offset;
        return data[at] << 8 | data[at + 1] & 0xFF;
    }

    /** Index of the level record of the kind, the first one at world x when x isn't -1. */
    static int record(final int kind, final int x) throws Exception
    {
        // Scans every record in order, with word 0 as the kind and the word at offset 4 as the
        // world x. It returns the first match, so of two items of one kind the one at the given x
        // must be named.
        for (int i = 0; i < Phone.i("actorCount"); i++)
        {
            if (word(i, 0) == kind && (x < 0 || word(i, 4) == x))
            {
                return i;
            }
        }
        // A failed lookup ends the test here rather than letting a wrong index reach findActorSlot
        // or hasActorFlag.
        throw new AssertionError("no record of kind " + kind);
    }

    /**
     * Returns at once if stateTimer is already at or past the value; otherwise it paints one frame
     * at a time until stateTimer reaches it.
     */
    static void runTo(final int stateTimer) throws Exception
    {
        while (Phone.i("stateTimer") < stateTimer)
        {
            Phone.frame();
        }
    }

    static int playerX() throws Exception
    {
        // posX holds 8 fraction bits, so the start value 7168 gives 28.
        return Phone.i(Phone.player(), "posX") >> 8;
    }

    /** Walks onto the exit and waits for the level-done screen. */
    static void finishLevel() throws Exception
    {
        // Each place call runs 30 frames after the move; until then allows up to 400 more for
        // screenState 19.
        Phone.place(492);
        Phone.place(492);
        Phone.until("screenState", 19);
    }

    /** Moves the menu cursor down to the index. */
    static void choose(final int index) throws Exception
    {
        while (Phone.i("menuIndex") != index)
        {
            Phone.press(-2);
        }
    }

    /** Stands by the enemy until the last health is gone. */
    static void loseLife() throws Exception
    {
        // World x 180 lies between the walls at 112 and 192, beside the enemy, so the player stays
        // there until health runs out and screenState turns 24.
        Phone.place(180);
        Phone.until("screenState", 24);
    }

    @Test
    public void startShowsLogoPublisherLegalPagesAndSoundQuestion() throws Exception
    {
        // Only boot, not menu, so the logo, publisher, legal and sound pages are still ahead; the
        // strings are already loaded by then.
        Phone.boot();
        assertEquals(0, Phone.i("screenState"));
        assertNotNull(Phone.get("stringTable"));
        runTo(5);
        // Each page is checked by one pixel of its own colour at a stateTimer value inside that
        // page.
        assertEquals(0xE08020, Phone.pixel(64, 63));
        runTo(25);
        assertEquals(0x8040C0, Phone.pixel(64, 68));
        runTo(45);
        // The legal text starts unscrolled at stateTimer 45 and has scrolled by 65.
        assertEquals(0, Phone.i("textScrollPos"));
        runTo(65);
        assertTrue(Phone.i("textScrollPos") > 0);
        runTo(101);
        // Past stateTimer 100 the sound question is up: -6 answers no, while Phone.menu answers
        // with -7 and gets soundOn true.
        Phone.press(-6);
        assertEquals(7, Phone.i("screenState"));
        assertFalse(Phone.yes(Phone.get("soundOn")));

        Phone.menu();
        assertTrue(Phone.yes(Phone.get("soundOn")));
    }

    @Test
    public void mainMenuMovesWrapsTogglesSoundAndOpensTheLongMenu() throws Exception
    {
        Phone.menu();
        // Up from entry 0 wraps to 4, so this menu has five entries; two downs from 4 pass 0 and
        // stop at 1.
        Phone.press(-1);
        assertEquals(4, Phone.i("menuIndex"));
        Phone.press(-2);
        Phone.press(-2);
        assertEquals(1, Phone.i("menuIndex"));
        // Entry 1 toggles sound, and each select flips soundOn.
        Phone.press(-5);
        assertFalse(Phone.yes(Phone.get("soundOn")));
        Phone.press(-5);
        assertTrue(Phone.yes(Phone.get("soundOn")));

        // The MIDP codes for the digit keys 7 and 9. Typed 7, 9, 7, 9 they turn useAltMenu on, and
        // two ups from entry 1 then land on 5, so that menu has six entries.
        for (final int key : new int[] {55, 57, 55, 57})
        {
            Phone.press(key);
        }
        assertTrue(Phone.yes(Phone.get("useAltMenu")));
        Phone.press(-1);
        Phone.press(-1);
        assertEquals(5, Phone.i("menuIndex"));
    }

    @Test
    public void newGameDifficultySetsLivesAndTheHud() throws Exception
    {
        Phone.menu();
        // Difficulty index 0 gives 999 lives, and the HUD shows a mark at (38, 9) that three lives
        // leave as background.
        Phone.play(0);
        assertEquals(999, Phone.i("Actor.lives"));
        assertEquals(MARK, Phone.pixel(38, 9));

        // -7 opens the in-game menu, where entry 1 leads to the quit question, screenState 28; -7
        // answers it and the main menu follows.
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-5);
        assertEquals(28, Phone.i("screenState"));
        Phone.press(-7);
        Phone.until("screenState", 7);

        Phone.play(1);
        assertEquals(3, Phone.i("Actor.lives"));
        assertEquals(BAR, Phone.pixel(38, 9));
        assertEquals(MARK, Phone.pixel(32, 12));
        assertEquals(BAR, Phone.pixel(100, 2));
        assertEquals(3, Phone.i(Phone.player(), "health"));
    }

    @Test
    public void playerWalksJumpsStopsAtWallsAndTheCameraFollows() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        for (int n = 0; n < 10; n++)
        {
            assertEquals(0, Phone.i("cameraX"));
            Phone.frame();
        }
        assertEquals(28, playerX());
        // Holding right moves the player 2 pixels a frame: 10 frames take it from 28 to 48.
        Phone.hold(-4);
        Phone.frames(10);
        assertEquals(48, playerX());

        // posY uses the same 8 fraction bits as posX, and a smaller value is higher up. Three
        // frames after the jump it must be above the ground at 112, and after landing its
        // whole-pixel part must be back at 112.
        Phone.press(-1);
        final int groundY = 112 << 8;
        Phone.frames(3);
        assertTrue(Phone.i(Phone.player(), "posY") < groundY);
        Phone.frames(40);
        // The wall at 112 stops the held walk at 108.
        assertEquals(108, playerX());
        assertEquals(groundY, Phone.i(Phone.player(), "posY") & ~0xFF);
        Phone.release(-4);

        Phone.frames(20);
        // The camera leads the player by 16 pixels on the 128-pixel view: facing right it aims at
        // 108 + 16 - 64 = 60. Facing left (bit 0 of flags set) it aims at x - 16 - 64, held at 0,
        // within 3 pixels.
        assertTrue(Math.abs(Phone.i("cameraX") - (108 + 16 - 64)) <= 3);
        Phone.hold(-3);
        Phone.frames(20);
        assertTrue(Phone.i(Phone.player(), "flags") % 2 == 1);
        assertTrue(Math.abs(Phone.i("cameraX") - Math.max(0, playerX() - 16 - 64)) <= 3);
    }

    @Test
    public void actorsSpawnWhenTheViewReachesThemAndGoWhenItLeaves() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        final int item = record(2, 60);
        final int checkpoint = record(18, -1);
        // findActorSlot gives -1 when no live actor holds the record. The item at 60 is in view at
        // the start and the checkpoint at 228 is not, and moving to 250 and back swaps that and
        // spawns the item again.
        assertTrue((Integer)Phone.call("findActorSlot", item) >= 0);
        assertEquals(-1, Phone.call("findActorSlot", checkpoint));
        Phone.place(250);
        assertEquals(-1, Phone.call("findActorSlot", item));
        assertTrue((Integer)Phone.call("findActorSlot", checkpoint) >= 0);
        Phone.place(28);
        assertTrue((Integer)Phone.call("findActorSlot", item) >= 0);
    }

    @Test
    public void itemsRaiseTheCountAndAreGoneForGood() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        final int item = record(2, 60);
        assertEquals(BAR, Phone.pixel(116, 12));
        // 35 frames at 2 pixels take the player from 28 to 98, past the items at 60, 76 and 92 and
        // short of the wall.
        Phone.hold(-4);
        Phone.frames(35);
        assertEquals(3, Phone.i("Actor.itemCount"));
        assertEquals(3, Phone.i("Actor.levelItemsTaken"));
        assertTrue(recordFlag(item, 2));
        assertEquals(MARK, Phone.pixel(116, 12));
        // The taken item has flag 2 and no slot, so it does not spawn again.
        assertEquals(-1, Phone.call("findActorSlot", item));
        // the count's redraw kept to its own area, and later draws were not clipped to it
        assertEquals(MARK, Phone.pixel(32, 12));
        assertEquals(MARK, Phone.pixel(6, 8));
        // The view starts 16 pixels below the top of the screen, and 8 pixels above the anchor
        // falls on the player's blue body.
        final int screenY = 16 + (Phone.i(Phone.player(), "posY") >> 8) - Phone.i("cameraY") - 8;
        assertEquals(0x2060E0, Phone.pixel(playerX() - Phone.i("cameraX"), screenY));
    }

    @Test
    public void enemyHurtsThenIsBeatenByAStomp() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        final int enemy = record(3, -1);
        // One touch costs one health, from 3 to 2, starts blinkTimer and clears the third health
        // mark in the HUD.
        Phone.place(180);
        assertEquals(2, Phone.i(Phone.player(), "health"));
        assertTrue(Phone.i(Phone.player(), "blinkTimer") > 0);
        assertEquals(BAR, Phone.pixel(72, 8));
        assertEquals(MARK, Phone.pixel(48, 8));

        final Object actor = ((Object[])Phone.get("actors"))[(Integer)Phone.call("findActorSlot", enemy)];
        // Puts the player 24 pixels above the enemy. The box (left, top, right, bottom, in whole
        // world pixels) is 8 wide on the enemy's x and spans 40 to 24 pixels above its anchor, so
        // the player drops onto it.
        Phone.set(Phone.player(), "posY", (Phone.i(actor, "posY") - (24 << 8)));
        final short[] bounds = (short[])Phone.get(Phone.player(), "bounds");
        final int x = Phone.i(actor, "posX") >> 8;
        bounds[0] = (short)(x - 4);
        bounds[2] = (short)(x + 4);
        bounds[1] = (short)(Phone.i(actor, "posY") / 256 - 40);
        bounds[3] = (short)(Phone.i(actor, "posY") / 256 - 24);
        Phone.set(Phone.player(), "posX", x << 8);
        Phone.set(Phone.player(), "blinkTimer", 40);
        Phone.frames(10);
        assertEquals(1, Phone.i("Actor.levelEnemiesBeaten"));
        assertTrue(recordFlag(enemy, 2));
        // Health is still 2 after the stomp, so landing on the enemy cost nothing.
        assertEquals(2, Phone.i(Phone.player(), "health"));
    }

    @Test
    public void fireAimsSwingsAndThrowsAndAThrowBeatsTheEnemy() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        // From 128, past the first wall, the enemy is ahead to the right.
        Phone.place(128);
        // Holding fire shows popup kind 19 with animation 25, whose posX moves while popupValue
        // climbs above 128; releasing switches it to animation 26, the throw, which is gone within
        // 30 frames after beating the enemy.
        Phone.hold(-5);
        Phone.frame();
        final Object popup = Phone.get("popup");
        assertEquals(19, Phone.i(popup, "kind"));
        assertEquals(25, Phone.i(popup, "animation"));
        final int before = Phone.i(popup, "posX");
        Phone.frames(4);
        assertTrue(Phone.i("popupValue") > 128);
        assertTrue(Phone.i(popup, "posX") != before);
        Phone.release(-5);
        Phone.frame();
        assertEquals(26, Phone.i(popup, "animation"));
        Phone.frames(30);
        assertNull(Phone.get("popup"));
        assertEquals(1, Phone.i("Actor.levelEnemiesBeaten"));
    }

    @Test
    public void checkpointIsWhereTheNextLifeStarts() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        final int checkpoint = record(18, -1);
        Phone.place(228);
        // Touching the checkpoint sets its flag, and checkpointItemCount records the items held
        // then, none here.
        assertTrue(recordFlag(checkpoint, 2));
        assertEquals(0, Phone.i("checkpointItemCount"));
        loseLife();
        assertEquals(2, Phone.i("Actor.lives"));
        // -7 continues: play resumes at the checkpoint's x with full health and one life fewer.
        Phone.press(-7);
        assertEquals(10, Phone.i("screenState"));
        assertEquals(228, playerX());
        assertEquals(3, Phone.i(Phone.player(), "health"));
    }

    @Test
    public void lastLifeLostIsGameOverAndTheLevelRestartsWithFreshLives() throws Exception
    {
        Phone.menu();
        // Difficulty index 2 gives a single life.
        Phone.play(2);
        assertEquals(1, Phone.i("Actor.lives"));
        Phone.place(228);
        loseLife();
        assertEquals(0, Phone.i("Actor.lives"));
        // With no lives left, -7 restarts the level from the start x 28 with the lives reset to 1.
        Phone.press(-7);
        assertEquals(10, Phone.i("screenState"));
        assertEquals(1, Phone.i("Actor.lives"));
        assertEquals(28, playerX());

        loseLife();
        // After the second loss, -6 goes back to the main menu instead.
        Phone.press(-6);
        assertEquals(7, Phone.i("screenState"));
    }

    @Test
    public void exitFinishesTheLevelSavesProgressAndLoadsTheNext() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        finishLevel();
        assertEquals(1, Phone.i("currentLevel"));
        assertEquals(2, Phone.i("maxLevelReached"));
        // Reads the first record of the store "r", the one the game wrote when the level ended, in
        // the emulator's memory store; byte 2 equals maxLevelReached.
        final RecordStore store = RecordStore.openRecordStore("r", false);
        final byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        assertEquals(3, saved[0]);
        assertEquals(2, saved[2]);
        assertEquals(1, saved[3]);

        // -7 goes through screenState 9 to play on the next level, whose player has kind 1 and
        // starts at 28.
        Phone.press(-7);
        assertEquals(9, Phone.i("screenState"));
        Phone.until("screenState", 10);
        assertEquals(1, Phone.i(Phone.player(), "kind"));
        assertEquals(28, playerX());
    }

    @Test
    public void lastLevelDoneShowsTheEndingThenAboutThenTheMenu() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        finishLevel();
        Phone.press(-7);
        Phone.until("screenState", 10);
        finishLevel();
        // Finishing the second level sets currentLevel back to 0, and -5 opens the ending,
        // screenState 29.
        assertEquals(0, Phone.i("currentLevel"));
        Phone.press(-5);
        assertEquals(29, Phone.i("screenState"));
        // The ending stays up over two more presses; a third brings up the about screen, 6.
        Phone.press(-5);
        Phone.press(-5);
        assertEquals(29, Phone.i("screenState"));
        Phone.press(-5);
        assertEquals(6, Phone.i("screenState"));
        Phone.press(-6);
        assertEquals(7, Phone.i("screenState"));
    }

    @Test
    public void selectLevelOpensOnceTheSecondLevelIsReached() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        finishLevel();
        Phone.press(-6);
        assertEquals(7, Phone.i("screenState"));
        Phone.frame();
        // Entry 1 of the main menu opens level select, screenState 8, once maxLevelReached is 2;
        // its entry 1 picks the second level and leads to the difficulty screen.
        choose(1);
        Phone.press(-5);
        assertEquals(8, Phone.i("screenState"));
        choose(1);
        Phone.press(-5);
        Phone.start(1);
        assertEquals(1, Phone.i("currentLevel"));
        assertEquals(1, Phone.i(Phone.player(), "kind"));
    }

    @Test
    public void triggerStartsTheCutsceneWhichCanBeSkipped() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        // The trigger at 276 is kind 12. Only 2 frames at 270 catch the cutscene running: group 0
        // is active, the camera is in focus mode and the player belongs to the group.
        final int trigger = record(12, -1);
        Phone.place(250);
        Phone.place(270, 2);
        assertEquals(0, Phone.i("currentGroup"));
        assertTrue(Phone.yes(Phone.get("focusActive")));
        assertTrue(Phone.i(Phone.player(), "groupIndex") >= 0);
        Phone.frames(4);
        assertTrue(playerX() > 276);
        assertEquals(0, Phone.pixel(64, 20));
        assertEquals("Skip", Phone.get("cmdRightText"));

        // Skipping ends the group, leaves the player at 308, marks the trigger used and gives
        // control back, so 5 frames right reach 318.
        Phone.press(-7);
        assertEquals(10, Phone.i("screenState"));
        assertEquals(-1, Phone.i("currentGroup"));
        assertEquals(308, playerX());
        assertEquals(-1, Phone.i(Phone.player(), "groupIndex"));
        assertTrue(recordFlag(trigger, 2));
        Phone.hold(-4);
        Phone.frames(5);
        assertEquals(318, playerX());
    }

    @Test
    public void signShowsItsTextInTheHudWhileTouched() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        // Six frames right take the player to 40, touching the sign at 44, so message 0 shows at
        // the HUD's right edge; by 56 it is gone.
        Phone.hold(-4);
        Phone.frames(6);
        assertEquals(0, Phone.i("messageIndex"));
        assertEquals(0xFFFFFF, Phone.pixel(127, 15));
        Phone.frames(8);
        assertEquals(-1, Phone.i("messageIndex"));
        assertEquals(BAR, Phone.pixel(127, 2));
    }

    @Test
    public void inGameMenuResumesTogglesSoundHelpsExitsRestartsAndQuits() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        // The walk puts play under way before -7 opens the in-game menu, screenState 11.
        Phone.hold(-4);
        Phone.frames(10);
        Phone.release(-4);
        Phone.press(-7);
        assertEquals(11, Phone.i("screenState"));
        Phone.press(-5);
        assertEquals(10, Phone.i("screenState"));

        // Entries 3 to 5 are sound, help (22) and the exit question (3); -6 returns from help and
        // from the question to the in-game menu.
        Phone.press(-7);
        choose(3);
        Phone.press(-5);
        assertFalse(Phone.yes(Phone.get("soundOn")));
        choose(4);
        Phone.press(-5);
        assertEquals(22, Phone.i("screenState"));
        Phone.press(-6);
        assertEquals(11, Phone.i("screenState"));
        choose(5);
        Phone.press(-5);
        assertEquals(3, Phone.i("screenState"));
        Phone.press(-6);
        assertEquals(11, Phone.i("screenState"));

        // Entry 2 asks about a restart, screenState 12; -7 confirms and the player is back at 28.
        choose(2);
        Phone.press(-5);
        assertEquals(12, Phone.i("screenState"));
        Phone.press(-7);
        Phone.until("screenState", 10);
        assertEquals(28, playerX());

        // Entry 1 asks the quit question, 28; -7 confirms, leading back to the main menu.
        Phone.press(-7);
        choose(1);
        Phone.press(-5);
        assertEquals(28, Phone.i("screenState"));
        Phone.press(-7);
        Phone.until("screenState", 7);
    }

    @Test
    public void helpTurnsPagesAndAboutShowsTheManifestVersion() throws Exception
    {
        Phone.menu();
        // Entry 3 opens help, where -7 turns to the next page and -6 goes back.
        choose(3);
        Phone.press(-5);
        assertEquals(22, Phone.i("screenState"));
        assertEquals(0, Phone.i("textScrollPos"));
        Phone.press(-7);
        assertTrue(Phone.i("textScrollPos") > 0);
        Phone.press(-6);
        assertEquals(7, Phone.i("screenState"));

        Phone.press(-1);
        Phone.press(-5);
        assertEquals(6, Phone.i("screenState"));
        final String manifest = new String(Files.readAllBytes(Paths.get("src/main/resources/META-INF/MANIFEST.MF")), "UTF-8");
        // The version runs from the end of "MIDlet-Version: " up to the next carriage return, and
        // string 43 must hold it after a '|'.
        final int at = manifest.indexOf("MIDlet-Version: ") + 16;
        final String version = manifest.substring(at, manifest.indexOf('\r', at));
        assertTrue(((String[])Phone.get("stringTable"))[43].contains("|" + version));
        Phone.press(-6);
        assertEquals(7, Phone.i("screenState"));
    }

    @Test
    public void exitQuestionEndsTheMidlet() throws Exception
    {
        Phone.menu();
        // Entry 4 opens the exit question: -6 returns to the menu, -5 opens the question again,
        // and -7 ends the MIDlet, seen by the emulator's current MIDlet changing within about 10
        // seconds.
        choose(4);
        Phone.press(-5);
        assertEquals(3, Phone.i("screenState"));
        Phone.press(-6);
        assertEquals(7, Phone.i("screenState"));
        Phone.press(-5);
        Phone.press(-7);
        for (int i = 0; i < 1000 && MIDletBridge.getCurrentMIDlet() == Phone.midlet; i++)
        {
            Thread.sleep(10);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }

    @Test
    public void hiddenDuringPlayPausesAndShownAgainOpensTheInGameMenu() throws Exception
    {
        Phone.menu();
        Phone.play(1);
        // Showing a Form hides the canvas; the game then pauses itself and sets pendingReload.
        Display.getDisplay(Phone.midlet).setCurrent(new Form(""));
        for (int i = 0; i < 1000 && !Phone.yes(Phone.get("pendingReload")); i++)
        {
            Thread.sleep(10);
        }
        assertTrue(Phone.yes(Phone.get("paused")));
        assertTrue(Phone.yes(Phone.get("pendingReload")));

        // startApp shows the canvas again, which unpauses the game thread. The test pauses it
        // again at once so that only its own frames run; the game is then on the in-game menu, and
        // the first frame clears pendingReload.
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        for (int i = 0; i < 1000 && Phone.yes(Phone.get("paused")); i++)
        {
            Thread.sleep(10);
        }
        Phone.set("paused", true);
        assertEquals(11, Phone.i("screenState"));
        Phone.frame();
        assertFalse(Phone.yes(Phone.get("pendingReload")));
        Phone.press(-5);
        assertEquals(10, Phone.i("screenState"));
    }

    /**
     * The memory record store lasts as long as the game, so the start is run again on the same
     * game: screen 1 loads the strings, screen 0 the global data and the saved progress.
     */
    @Test
    public void savedProgressIsReadAtStart() throws Exception
    {
        Phone.menu();
        Phone.play(2);
        finishLevel();
        // Each field is set away from what the save holds, so the values read back can only come
        // from the record store; loadProgress at 0 makes the load run again.
        Phone.set("maxLevelReached", 1);
        Phone.set("savedLevelIndex", 0);
        Phone.set("difficulty", 0);
        Phone.set("loadProgress", 0);
        Phone.call("changeScreen", 1);
        Phone.frames(2);
        assertEquals(0, Phone.i("screenState"));
        assertEquals(100, Phone.i("loadProgress"));
        assertEquals(2, Phone.i("maxLevelReached"));
        assertEquals(1, Phone.i("savedLevelIndex"));
        assertEquals(2, Phone.i("difficulty"));
    }
}
