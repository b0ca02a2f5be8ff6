import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the screens rest on: the entry store's groups and cache, the recoloured car images,
 * and the menus' keys and line breaks. They need the host's images and fonts and the loaded
 * colour table, so the game is started (and left idle on the main menu) first.
 */
public class RulesTest
{
	@BeforeClass
	public static void host() throws Exception
	{
		Phone.start();
		Phone.toMainMenu();
	}

	@Test
	public void groupIdsLoadTheirEntriesAndUnloadEmptiesTheCache()
	{
		Resources.load(131233, 1);
		Resources.process();
		assertNotNull(Resources.getBytes(161));
		assertNotNull(Resources.getBytes(162));
		assertNull(Resources.getBytes(163));
		Resources.unload(131233, 1);
		assertNull(Resources.getBytes(161));
		// An entry of a group (group + index) asked as an image is that one entry alone.
		Resources.requestImage(1376420 + 11, 1);
		Resources.process();
		assertNotNull(Resources.getBytes(175));
		assertNull(Resources.getBytes(176));
		Resources.releaseImage(1376420 + 11, 1);
		assertNull(Resources.getBytes(175));
	}

	@Test
	public void carPreviewIsRecolouredToTheSwatchColour()
	{
		Resources.load(201, 1);
		Resources.process();
		Image preview = Sprite.loadImage(201, 1);
		int[] pixel = new int[1];
		preview.getRGB(pixel, 0, 1, preview.getWidth() / 2, preview.getHeight() / 2, 1, 1);
		int[] c = ImageTable.colors[1];
		assertEquals(ImageTransform.tint(0xff0000, c[0], c[1], c[2]) & 0xffffff, pixel[0] & 0xffffff);
	}

	@Test
	public void menuCursorSkipsDisabledItemsAndWraps()
	{
		Menu menu = new Menu("", 3);
		menu.addItem("a", 0);
		menu.addItem("b", 1);
		menu.addItem("c", 5);
		menu.setItemEnabled(1, false);
		menu.handleKey(387);
		assertEquals(5, menu.getSelected());
		menu.handleKey(387);
		assertEquals(0, menu.getSelected());
		menu.handleKey(386);
		assertEquals(5, menu.getSelected());
	}

	@Test
	public void choiceRowsChangeWithLeftAndRight()
	{
		Menu menu = new Menu("", 5);
		menu.addChoice("x", new String[] {"a", "b", "c"}, 2);
		menu.addChoice("y", new String[] {"a", "b"}, 0);
		menu.handleKey(385);
		assertEquals(0, menu.getChoice(0));
		menu.handleKey(387);
		menu.handleKey(384);
		assertEquals(1, menu.getChoice(1));
	}

	@Test
	public void wrappedTextBreaksAtBarsAndFitsTheWidth()
	{
		Vector lines = new Vector();
		Menu.wrapText("one two three four five six|seven||eight", lines, 60, TextFont.small);
		for (int i = 0; i < lines.size(); i++)
		{
			assertEquals(true, TextFont.small.stringWidth((String) lines.elementAt(i)) <= 60);
		}
		assertEquals("eight", lines.lastElement());
		assertEquals("", lines.elementAt(lines.size() - 2));
		assertEquals("seven", lines.elementAt(lines.size() - 3));
	}
}
