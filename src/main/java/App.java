import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the game canvas and the timer whose RepaintTask repaints it; every
 * screen is driven from that canvas's paint.
 */
public final class App extends MIDlet
{
	/** The running MIDlet; set before the canvas is built, since its constructor reads app properties. */
	static App midlet;

	private GameCanvasScreen canvas;

	protected void startApp()
	{
		if (canvas == null)
		{
			midlet = this;
			canvas = new GameCanvasScreen();
			RepaintTask.g_FullCn = canvas;
			RepaintTask.g_Timer = new Timer();
			RepaintTask.g_RepaintTask = new RepaintTask();
			RepaintTask.g_Timer.schedule(RepaintTask.g_RepaintTask, 0L, 40L);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
		canvas.pause();
	}

	protected void destroyApp(boolean unconditional)
	{
		if (RepaintTask.g_Timer != null)
		{
			RepaintTask.g_Timer.cancel();
		}
		SoundManager.release();
	}

	/**
	 * Ends the MIDlet; a URL (the trial's or GameCanvasScreen.openUrl's) is handed to the phone first.
	 */
	static void finish(String url)
	{
		if (url != null)
		{
			try
			{
				midlet.platformRequest(url);
			}
			catch (Exception e)
			{
			}
		}
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
