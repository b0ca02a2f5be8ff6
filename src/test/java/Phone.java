import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Test helper: starts the game once per test JVM in MicroEmulator's headless host (RMS in memory,
 * app properties from target/racing.jad with the score server on a free port of this machine),
 * stops its repaint timer and drives the canvas by hand: one paint per frame onto a 240x320
 * image, keys through the canvas's own key handlers.
 */
final class Phone
{
	/** Where the tests start the score server stand-in. */
	static int scorePort;

	static GameCanvasScreen canvas;
	static Image screen;
	static Graphics g;

	static synchronized void start() throws Exception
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
		out.close();
		Headless.main(new String[] {"--propertiesjad", "target/test.jad", "--appclassloader", "system", "App"});
		while (App.midlet == null || Display.getDisplay(App.midlet).getCurrent() == null)
		{
			Thread.sleep(10);
		}
		RepaintTask.g_Timer.cancel();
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
		Field f = GameCanvasScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}
}
