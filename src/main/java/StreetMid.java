/*
 * Entry MIDlet: the first start creates a StreetCanvas bound to this MIDlet, starts its thread and
 * shows it; pause does nothing and destroy only reports the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 游戏入口MIDlet
 **/
public final class StreetMid extends MIDlet
{
	Display display;
	private StreetCanvas canvas;

	protected void startApp()
	{
		// A resume keeps whatever screen was current.
		if (canvas == null)
		{
			display = Display.getDisplay(this);
			canvas = new StreetCanvas(this);
			canvas.startThread();
			display.setCurrent(canvas);
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		notifyDestroyed();
	}
}
