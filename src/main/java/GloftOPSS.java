import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. The first startApp builds the GameCanvas and starts its thread; a
 * later one, after pauseApp, only shows the canvas again.
 */
public final class GloftOPSS extends MIDlet
{
    static GloftOPSS midlet;
    static GameCanvas canvas;

    protected final void startApp()
    {
        if (midlet == null)
        {
            midlet = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        }
        else
        {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(final boolean unconditional)
    {
    }
}
