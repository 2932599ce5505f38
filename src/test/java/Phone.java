import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GloftOPSS in MicroEmulator headless, the way the phone starts it, and drives it: keys go
 * through GameCanvas's own key path, and frames are painted one at a time on an off-screen image
 * while the game thread is paused. The game's classes live in the MIDlet class loader, so its
 * state is read and set by reflection.
 */
final class Phone
{
    static MIDlet midlet;
    static Object canvas;
    static Image screen;
    // the host paints while holding this lock, so it never paints during one of our frames
    static Object paintLock;

    /**
     * Ends the game started before, if it still runs, and starts a fresh one; returns once the
     * global load is done, with the game thread paused and the host's own paints held off.
     */
    static void boot() throws Exception
    {
        final MIDlet old = midlet;
        if (old != null && MIDletBridge.getCurrentMIDlet() == old)
        {
            set("exitRequested", true);
            set("paused", false);
            while (MIDletBridge.getCurrentMIDlet() == old)
            {
                Thread.sleep(10);
            }
        }

        Headless.main(new String[] {"--rms", "memory", "--appclasspath", "target/classes", "GloftOPSS"});
        for (int i = 0; i < 3000 && (midlet == old || !"GloftOPSS".equals(midlet.getClass().getName())); i++)
        {
            Thread.sleep(10);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        canvas = field(midlet.getClass(), "canvas").get(null);
        screen = Image.createImage(128, 128);
        final Object dispatcher = field(Display.class, "eventDispatcher").get(Display.getDisplay(midlet));
        paintLock = field(dispatcher.getClass(), "serviceRepaintsLock").get(dispatcher);
        for (int i = 0; i < 3000 && i("loadProgress") != 100; i++)
        {
            Thread.sleep(10);
        }
        assertEquals(100, i("loadProgress"));
        set("paused", true);
        Thread.sleep(100);
        synchronized (paintLock)
        {
            while (yes(get("painting")))
            {
                Thread.sleep(1);
            }
            set("painting", true);
        }
    }

    /** Boots and answers the sound question, which leads to the main menu. */
    static void menu() throws Exception
    {
        boot();
        while (i("stateTimer") < 100)
        {
            frame();
        }
        press(-7);
        assertEquals(7, i("screenState"));
    }

    /** From the main menu: New game, the difficulty at the given menu index, then play. */
    static void play(final int difficulty) throws Exception
    {
        press(-5);
        start(difficulty);
    }

    /** On the difficulty screen: the difficulty at the given menu index, then play. */
    static void start(final int difficulty) throws Exception
    {
        assertEquals(21, i("screenState"));
        while (i("menuIndex") != difficulty)
        {
            press(-2);
        }
        press(-5);
        until("screenState", 10);
        frame();
    }

    static Class<?> type(final String name) throws Exception
    {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(final Class<?> owner, final String name) throws Exception
    {
        final Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A static field: "name" of GameCanvas, or "Class.name". */
    static Field field(final String name) throws Exception
    {
        final int dot = name.indexOf('.');
        return dot < 0 ? field(type("GameCanvas"), name) : field(type(name.substring(0, dot)), name.substring(dot + 1));
    }

    static Object get(final String name) throws Exception
    {
        return field(name).get(null);
    }

    static int i(final String name) throws Exception
    {
        return ((Number)get(name)).intValue();
    }

    /** A boolean the game returned or holds. */
    static boolean yes(final Object value)
    {
        return ((Boolean)value).booleanValue();
    }

    static void set(final String name, final Object value) throws Exception
    {
        field(name).set(null, value);
    }

    /** A field of an actor (or any object of the game). */
    static Object get(final Object target, final String name) throws Exception
    {
        return field(target.getClass(), name).get(target);
    }

    static int i(final Object target, final String name) throws Exception
    {
        return ((Number)get(target, name)).intValue();
    }

    static void set(final Object target, final String name, final Object value) throws Exception
    {
        field(target.getClass(), name).set(target, value);
    }

    static Object player() throws Exception
    {
        return get("Actor.player");
    }

    /** Calls a static method of GameCanvas, or "Class.name", by its name and argument count. */
    static Object call(final String name, final Object... args) throws Exception
    {
        final int dot = name.indexOf('.');
        final Class<?> owner = dot < 0 ? type("GameCanvas") : type(name.substring(0, dot));
        for (final Method method : owner.getDeclaredMethods())
        {
            if (method.getName().equals(name.substring(dot + 1)) && method.getParameterTypes().length == args.length)
            {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a method of the canvas itself, such as keyPressed or paint. */
    static void canvas(final String name, final Object... args) throws Exception
    {
        invoke(canvas, name, args);
    }

    /** Calls a method of an object of the game by its name and argument count. */
    static Object invoke(final Object target, final String name, final Object... args) throws Exception
    {
        for (final Method method : target.getClass().getDeclaredMethods())
        {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
            {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * One game frame: one paint, as the game thread would run it. Outside our frames painting
     * stays set, so the host's own paints (after a command change) do nothing.
     */
    static void frame() throws Exception
    {
        synchronized (paintLock)
        {
            set("painting", false);
            canvas("paint", screen.getGraphics());
            set("painting", true);
        }
    }

    static void frames(final int count) throws Exception
    {
        for (int n = 0; n < count; n++)
        {
            frame();
        }
    }

    /** Runs frames until the field holds the value; fails after 400 frames. */
    static void until(final String name, final int value) throws Exception
    {
        for (int n = 0; n < 400 && i(name) != value; n++)
        {
            frame();
        }
        assertEquals(name, value, i(name));
    }

    static void hold(final int keyCode) throws Exception
    {
        canvas("keyPressed", keyCode);
    }

    static void release(final int keyCode) throws Exception
    {
        canvas("keyReleased", keyCode);
    }

    /** A key pressed for one frame, then let go for one. */
    static void press(final int keyCode) throws Exception
    {
        hold(keyCode);
        frame();
        release(keyCode);
        frame();
    }

    /** Moves the player's anchor to world x, its body box with it, and lets the camera follow. */
    static void place(final int x) throws Exception
    {
        place(x, 30);
    }

    static void place(final int x, final int frames) throws Exception
    {
        final Object player = player();
        final int dx = x - (i(player, "posX") >> 8);
        set(player, "posX", x << 8);
        final short[] bounds = (short[])get(player, "bounds");
        bounds[0] += dx;
        bounds[2] += dx;
        frames(frames);
    }

    /** The colour on the last frame at (x, y), as 0xRRGGBB. */
    static int pixel(final int x, final int y)
    {
        final int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    static Graphics graphics()
    {
        return screen.getGraphics();
    }
}
