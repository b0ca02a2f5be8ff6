import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One text size of the game, drawn with the device's font. small is plain, medium and large
 * are bold (items, soft labels, titles).
 */
public class TextFont
{
	public static TextFont small;
	public static TextFont medium;
	public static TextFont large;

	/**
	 * What load() builds. The race drops it together with small to free memory and load() makes
	 * both again.
	 */
	public static Object cache;

	public int height;

	/**
	 * Width of a digit; the score list sizes its rank column as three of them.
	 */
	public int charWidth;

	private Font font;

	static
	{
		// The first loading screen draws its status text before the loading thread calls load().
		load();
	}

	private TextFont(int style, int size)
	{
		font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
		height = font.getHeight();
		charWidth = font.charWidth('0');
	}

	public static void load()
	{
		small = new TextFont(Font.STYLE_PLAIN, Font.SIZE_SMALL);
		medium = new TextFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		large = new TextFont(Font.STYLE_BOLD, Font.SIZE_LARGE);
		cache = new TextFont[] {small, medium, large};
	}

	/**
	 * Device fonts have no glyph images to load.
	 */
	public static void loadImages()
	{
	}

	public int stringWidth(String text)
	{
		return font.stringWidth(text);
	}

	public void draw(String text, int x, int y, Graphics g)
	{
		drawAnchored(text, x, y, g, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Black with a white outline, which keeps it legible on dark pictures too (the splash, the
	 * race).
	 */
	public void drawAnchored(String text, int x, int y, Graphics g, int anchor)
	{
		for (int i = -1; i <= 1; i += 2)
		{
			draw(text, x + i, y, g, anchor, 0xffffff);
			draw(text, x, y + i, g, anchor, 0xffffff);
		}
		draw(text, x, y, g, anchor, 0);
	}

	/**
	 * In another colour: Menu's white titles and grey disabled items.
	 */
	void draw(String text, int x, int y, Graphics g, int anchor, int color)
	{
		g.setFont(font);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
}
