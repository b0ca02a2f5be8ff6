import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper: starts the game once per test JVM in MicroEmulator's headless host (RMS in memory,
 * app properties from target/racing.jad with the score server on a free port of this machine,
 * and the extra JAD lines a test class asks for), stops its repaint task and drives the canvas by
 * hand: one paint per frame onto a 240x320 image, keys through the canvas's own key handlers.
 */
final class Phone
{
	/** Where the tests start the score server stand-in. */
	static int scorePort;

	static GameCanvasScreen canvas;
	static Image screen;
	static Graphics g;

	/** What the host was asked to show: the headless host reports a platformRequest's URL here. */
	static Vector messages = new Vector();

	static synchronized void start(String... jadLines) throws Exception
	{
		if (canvas != null)
		{
			return;
		}
		ServerSocket free = new ServerSocket(0);
		scorePort = free.getLocalPort();
		free.close();
		String jad = new String(Files.readAllBytes(Paths.get("target/racing.jad")), "UTF-8");
		FileWriter out = new FileWriter("target/test.jad");
		out.write(jad.replaceAll("localhost:[0-9]+", "localhost:" + scorePort));
		for (String line : jadLines)
		{
			out.write(line + "\n");
		}
		out.close();
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable thrown)
			{
				messages.addElement(text);
			}
		});
		Headless.main(new String[] {"--propertiesjad", "target/test.jad", "--appclassloader", "system", "App"});
		while (App.midlet == null || Display.getDisplay(App.midlet).getCurrent() == null)
		{
			Thread.sleep(10);
		}
		RepaintTask.g_RepaintTask.cancel();
		Thread.sleep(100);
		canvas = (GameCanvasScreen) Display.getDisplay(App.midlet).getCurrent();
		screen = Image.createImage(240, 320);
		g = screen.getGraphics();
	}

	/** Paints one frame, with a short pause so that the game's loading threads can run. */
	static void frame() throws Exception
	{
		g.setClip(0, 0, 240, 320);
		canvas.paint(g);
		Thread.sleep(5);
	}

	/** Paints frames until the screen state is the one asked for; fails after 20 s. */
	static void until(int wanted) throws Exception
	{
		long end = System.currentTimeMillis() + 20000L;
		while (state() != wanted)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("screen state " + state() + ", waited for " + wanted);
			}
			frame();
		}
	}

	/** Presses a key every tenth of a second until the screen state is the one asked for. */
	static void pressUntil(int keyCode, int wanted) throws Exception
	{
		long end = System.currentTimeMillis() + 20000L;
		while (state() != wanted)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("screen state " + state() + ", waited for " + wanted);
			}
			press(keyCode);
			for (int i = 0; i < 20 && state() != wanted; i++)
			{
				frame();
			}
		}
	}

	/** The first start: English, no sound, and on to the main menu. */
	static void toMainMenu() throws Exception
	{
		until(40);
		press(GameTest.SOFT_LEFT);
		until(41);
		press(GameTest.SOFT_RIGHT);
		pressUntil(GameTest.SELECT, 5);
	}

	/** Presses Down until the menu in the canvas's field of that name has the item selected. */
	static void select(String menu, int item) throws Exception
	{
		for (int n = 0; ((Menu) get(menu)).getSelected() != item; n++)
		{
			if (n == 10)
			{
				throw new AssertionError(menu + " has no item " + item);
			}
			press(GameTest.DOWN);
		}
	}

	/** True once the MIDlet has ended: App.destroyApp cancels the timer of the repaint task. */
	static boolean ended()
	{
		try
		{
			RepaintTask.g_Timer.schedule(new TimerTask()
			{
				public void run()
				{
				}
			}, 0L);
			return false;
		}
		catch (IllegalStateException e)
		{
			return true;
		}
	}

	/** The URL the game handed to the phone (platformRequest), waiting for it up to 5 s; or null. */
	static String requestedUrl() throws Exception
	{
		for (int n = 0; n < 500; n++)
		{
			for (int i = 0; i < messages.size(); i++)
			{
				String text = (String) messages.elementAt(i);
				if (text.indexOf("URL: ") >= 0)
				{
					return text.substring(text.indexOf("URL: ") + 5);
				}
			}
			Thread.sleep(10);
		}
		return null;
	}

	static void press(int keyCode) throws Exception
	{
		canvas.KEYPRESSED(keyCode);
		frame();
		canvas.KEYRELEASED(keyCode);
		frame();
	}

	static int state() throws Exception
	{
		return ((Integer) get("state")).intValue();
	}

	/** Reads a private field of GameCanvasScreen (of the running canvas when it is not static). */
	static Object get(String name) throws Exception
	{
		return get(canvas, name);
	}

	/** Reads a private field of one of the game's objects. */
	static Object get(Object of, String name) throws Exception
	{
		Field f = of.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}
}
