import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen menu page and the drawing helpers the screens share, all in flat lcdui shapes.
 * Every page has the light background, a dark title bar (when the title is not empty) and the
 * soft-key labels at the bottom corners. By type the content under the title is:
 * -1 nothing; paint leaves the soft labels to paintExtras, which the screen calls;
 * 0 the items, if any, in a list from the top; the screen draws the rest;
 * 1 a text page, 4 a text question (centred when it fits); both scroll with up/down;
 * 2 blocks of labels and images, each block a panel; they scroll with up/down;
 * 3 the items in a list centred below getContentTop(3);
 * 5 choice rows: a label over the chosen option, left/right change it;
 * 6 the text in a panel with the items under it.
 * Items and choices move with up/down, skipping disabled items; the screens act on confirm.
 */
public class Menu
{
	public static final int margin = 4;

	private static final int BACKGROUND = 0xd8e0ea;
	private static final int DARK = 0x550000;
	private static final int HIGHLIGHT = 0xffc040;
	private static final int GREY = 0x909090;
	private static final int WHITE = 0xffffff;

	/** Content ends here, above the soft labels. */
	private static final int BOTTOM = 298;

	private static int animation;

	private String title;
	private int type;
	private String leftLabel;
	private String rightLabel;

	/** Wrapped text lines of types 1, 4 and 6. */
	private Vector lines = new Vector();

	/** Items, or the choice rows of type 5. */
	private Vector items = new Vector();

	/** Block starts, labels and images of type 2, at their y in the page. */
	private Vector parts = new Vector();

	/** Height of the blocks so far. */
	private int height;

	/** Index of the selected item. */
	private int cursor;

	/** What setSelected was given, returned by getSelected when there are no items. */
	private int selected;

	/** Page scroll in pixels, up to maxScroll (worked out by paint). */
	private int scroll;
	private int maxScroll;

	/**
	 * An item (text, id), a choice row (text is the label, id the chosen option) or a part of a
	 * block (text with font, or image, at x, y; neither for the start of a block).
	 */
	private static class Entry
	{
		String text;
		int id;
		boolean disabled;
		String[] options;
		Image image;
		TextFont font;
		int x;
		int y;
	}

	public Menu(String title, int type)
	{
		this.title = title;
		this.type = type;
	}

	// -------------------------------------------------------------------------
	// Building
	// -------------------------------------------------------------------------

	public void addItem(String text, int id)
	{
		Entry item = new Entry();
		item.text = text;
		item.id = id;
		items.addElement(item);
	}

	/**
	 * The main menu's extra entry (text 250), which the main menu handles as item 6.
	 */
	public void addPlainItem(String text)
	{
		addItem(text, 6);
	}

	public void setItemEnabled(int id, boolean enabled)
	{
		// Callers may name an item that was not added (2 and 4 after a race).
		Entry item = find(id);
		if (item != null)
		{
			item.disabled = !enabled;
			if (!enabled && items.elementAt(cursor) == item)
			{
				move(1);
			}
		}
	}

	public void setItemText(int id, String text)
	{
		find(id).text = text;
	}

	public void setSelected(int id)
	{
		selected = id;
		Entry item = find(id);
		if (item != null)
		{
			cursor = items.indexOf(item);
		}
	}

	public int getSelected()
	{
		return items.size() > 0 ? ((Entry) items.elementAt(cursor)).id : selected;
	}

	/**
	 * '|' breaks a line; each call starts a new line.
	 */
	public void addText(String text)
	{
		wrapText(text, lines, 212, TextFont.small);
	}

	public void addChoice(String label, String[] options, int choice)
	{
		addItem(label, choice);
		((Entry) items.lastElement()).options = options;
	}

	public int getChoice(int row)
	{
		return ((Entry) items.elementAt(row)).id;
	}

	public void beginBlock()
	{
		if (height > 0)
		{
			height += margin;
		}
		addPart(null, null, null, 0);
	}

	public void addSpacing(int pixels)
	{
		height += pixels;
	}

	/**
	 * A label at x within the block, at the block's current height.
	 */
	public void addLabel(String text, int x, TextFont font)
	{
		addPart(text, font, null, x);
	}

	public void addImage(Image image)
	{
		addPart(null, null, image, 0);
	}

	private void addPart(String text, TextFont font, Image image, int x)
	{
		Entry part = new Entry();
		part.text = text;
		part.font = font;
		part.image = image;
		part.x = x;
		part.y = height;
		parts.addElement(part);
	}

	public void setLeftLabel(String text)
	{
		leftLabel = text;
	}

	public void setRightLabel(String text)
	{
		rightLabel = text;
	}

	public void setTitle(String text)
	{
		title = text;
	}

	private Entry find(int id)
	{
		for (int i = items.size(); --i >= 0;)
		{
			if (((Entry) items.elementAt(i)).id == id)
			{
				return (Entry) items.elementAt(i);
			}
		}
		return null;
	}

	// -------------------------------------------------------------------------
	// Keys
	// -------------------------------------------------------------------------

	/**
	 * Up and down (pressed 386/387 or held 1154/1155) move the selection or scroll the page;
	 * left and right (384/385, held 1152/1153) change the option of a choice row.
	 */
	public void handleKey(int key)
	{
		int step = key == 386 || key == 1154 ? -1 : key == 387 || key == 1155 ? 1 : 0;
		if (items.size() == 0)
		{
			scroll = Math.max(0, Math.min(maxScroll, scroll + step * (TextFont.small.height + 4)));
			return;
		}
		if (step != 0)
		{
			move(step);
		}
		Entry row = (Entry) items.elementAt(cursor);
		if (row.options != null && (key == 384 || key == 1152 || key == 385 || key == 1153))
		{
			row.id = (row.id + (key == 384 || key == 1152 ? row.options.length - 1 : 1)) % row.options.length;
		}
	}

	/**
	 * To the next enabled item in that direction, wrapping round.
	 */
	private void move(int step)
	{
		int count = items.size();
		int next = cursor;
		do
		{
			next = (next + step + count) % count;
		}
		while (((Entry) items.elementAt(next)).disabled && next != cursor);
		cursor = next;
	}

	// -------------------------------------------------------------------------
	// Drawing
	// -------------------------------------------------------------------------

	public void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		drawBackground(g);
		if (title.length() > 0)
		{
			g.setColor(DARK);
			g.fillRect(0, 0, 240, TextFont.large.height + 8);
			TextFont.large.draw(title, 120, 4, g, Graphics.TOP | Graphics.HCENTER, WHITE);
		}
		int top = getContentTop(type);
		if (type == 1 || type == 2 || type == 4)
		{
			int pageHeight = type == 2 ? height : lines.size() * (TextFont.small.height + 4) + 8;
			maxScroll = Math.max(0, pageHeight - (BOTTOM - top));
			int y = top - scroll;
			if (type != 2)
			{
				drawPanel(g, margin, top, 240 - 2 * margin, BOTTOM - top, true);
			}
			if (type == 4 && maxScroll == 0)
			{
				y += (BOTTOM - top - pageHeight) / 2;
			}
			g.setClip(0, top + 1, 240, BOTTOM - top - 2);
			if (type == 2)
			{
				drawBlocks(g, y);
			}
			else
			{
				drawLines(g, y + 4);
			}
		}
		else
		{
			if (type == 6)
			{
				int textHeight = lines.size() * (TextFont.small.height + 4) + 8;
				drawPanel(g, margin, top, 240 - 2 * margin, textHeight, true);
				drawLines(g, top + 4);
				top += textHeight + margin;
			}
			drawRows(g, top);
		}
		g.setClip(0, 0, 240, 320);
		if (type != -1)
		{
			paintExtras(g);
		}
	}

	/**
	 * The soft labels and, on a page that does not fit, the scroll marks.
	 */
	public void paintExtras(Graphics g)
	{
		int y = 320 - margin - TextFont.medium.height;
		if (leftLabel != null)
		{
			TextFont.medium.draw(leftLabel, margin, y, g);
		}
		if (rightLabel != null)
		{
			TextFont.medium.draw(rightLabel, 240 - margin - TextFont.medium.stringWidth(rightLabel), y, g);
		}
		int top = getContentTop(type);
		g.setColor(DARK);
		if (scroll > 0)
		{
			g.fillTriangle(231, top + 3, 227, top + 9, 235, top + 9);
		}
		if (scroll < maxScroll)
		{
			g.fillTriangle(231, BOTTOM - 3, 227, BOTTOM - 9, 235, BOTTOM - 9);
		}
	}

	/**
	 * The text lines from y, centred for a question (type 4).
	 */
	private void drawLines(Graphics g, int y)
	{
		for (int i = 0; i < lines.size(); i++)
		{
			TextFont.small.drawAnchored((String) lines.elementAt(i), type == 4 ? 120 : margin + 6, y, g,
					type == 4 ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
			y += TextFont.small.height + 4;
		}
	}

	/**
	 * Item rows, or choice rows (label over "< option >"), from y down to BOTTOM. Type 3 centres
	 * them in that space; a list too long for it moves up to keep the selected row in view.
	 */
	private void drawRows(Graphics g, int y)
	{
		int rowHeight = TextFont.medium.height + 6 + (type == 5 ? TextFont.small.height + 4 : 0);
		int pitch = rowHeight + 3;
		if (type == 3)
		{
			y += Math.max(0, (BOTTOM - y - items.size() * pitch) / 2);
		}
		g.setClip(0, y, 240, BOTTOM - y);
		y -= Math.max(0, (cursor + 1) * pitch - (BOTTOM - y));
		for (int i = 0; i < items.size(); i++)
		{
			Entry row = (Entry) items.elementAt(i);
			g.setColor(i == cursor ? HIGHLIGHT : WHITE);
			g.fillRect(20, y, 200, rowHeight);
			g.setColor(DARK);
			g.drawRect(20, y, 199, rowHeight - 1);
			String text = row.text;
			int textY = y + 3;
			if (row.options != null)
			{
				TextFont.small.drawAnchored(text, 120, textY, g, Graphics.TOP | Graphics.HCENTER);
				textY += TextFont.small.height + 4;
				int middle = textY + TextFont.medium.height / 2;
				g.setColor(DARK);
				g.fillTriangle(26, middle, 32, middle - 5, 32, middle + 5);
				g.fillTriangle(213, middle, 207, middle - 5, 207, middle + 5);
				text = row.options[row.id];
			}
			TextFont.medium.draw(text, 120, textY, g, Graphics.TOP | Graphics.HCENTER, row.disabled ? GREY : 0);
			y += pitch;
		}
	}

	/**
	 * Each block is a panel reaching to the next block (or the end), with its labels and
	 * images at their x (from 15) and y (from the given y).
	 */
	private void drawBlocks(Graphics g, int y)
	{
		for (int i = 0; i < parts.size(); i++)
		{
			Entry part = (Entry) parts.elementAt(i);
			if (part.text != null)
			{
				part.font.draw(part.text, 15 + part.x, y + part.y, g);
			}
			else if (part.image != null)
			{
				g.drawImage(part.image, 15 + part.x, y + part.y, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				int end = height;
				for (int j = i + 1; j < parts.size() && end == height; j++)
				{
					Entry next = (Entry) parts.elementAt(j);
					if (next.text == null && next.image == null)
					{
						end = next.y - margin;
					}
				}
				drawPanel(g, 11, y + part.y, 218, end - part.y, true);
			}
		}
	}

	// -------------------------------------------------------------------------
	// Shared statics
	// -------------------------------------------------------------------------

	/**
	 * The plain menus draw with shapes and device fonts: nothing to set up, load or free.
	 */
	public static void init()
	{
	}

	public static void loadImages()
	{
	}

	public static void freeImages()
	{
	}

	public static void release()
	{
	}

	/**
	 * The animation counter only blinks drawOverlay.
	 */
	public static void reset()
	{
		resetAnimation();
	}

	public static void resetAnimation()
	{
		animation = 0;
	}

	public static void updateAnimation()
	{
		animation++;
	}

	/**
	 * Appends the lines of text to out: '|' ends a line ("||" gives an empty one) and a line
	 * wider than width breaks at its last space, or anywhere within a word with none.
	 */
	public static void wrapText(String text, Vector out, int width, TextFont font)
	{
		int start = 0;
		int space = -1;
		for (int i = 0; i <= text.length(); i++)
		{
			char c = i < text.length() ? text.charAt(i) : '|';
			if (c == '|')
			{
				out.addElement(text.substring(start, i));
				start = i + 1;
				space = -1;
				continue;
			}
			if (c == ' ')
			{
				space = i;
			}
			if (i > start && font.stringWidth(text.substring(start, i + 1)) > width)
			{
				int end = space > start ? space : i;
				out.addElement(text.substring(start, end));
				start = space > start ? space + 1 : i;
				space = -1;
			}
		}
	}

	/**
	 * Where content starts under the title. Type 3 lists start three item rows lower, which
	 * leaves room for the items of a type 0 menu above a screen's own panel (the setup screen).
	 */
	public static int getContentTop(int type)
	{
		return TextFont.large.height + 8 + margin + (type == 3 ? 3 * (TextFont.medium.height + 9) : 0);
	}

	/**
	 * Height of the header bar of a frame.
	 */
	public static int getTitleHeight()
	{
		return TextFont.medium.height + 8;
	}

	/**
	 * A panel with a header bar holding the title; every caller passes a null icon.
	 */
	public static void drawFrame(Graphics g, String title, Image icon, int x, int y, int w, int h)
	{
		drawPanel(g, x, y, w, h, true);
		drawHeader(g, x, y, w);
		drawHeaderText(g, title, x, y, w);
	}

	/**
	 * A white panel, with a dark border when border is set.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean border)
	{
		g.setColor(WHITE);
		g.fillRect(x, y, w, h);
		if (border)
		{
			g.setColor(DARK);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	public static void drawHeader(Graphics g, int x, int y, int w)
	{
		g.setColor(DARK);
		g.fillRect(x, y, w, getTitleHeight());
	}

	/**
	 * White text centred in a header of width w, or from its left edge when wider; clipped to
	 * the header, and the clip is the full screen again afterwards.
	 */
	public static void drawHeaderText(Graphics g, String text, int x, int y, int w)
	{
		g.setClip(x, y, w, getTitleHeight());
		int offset = Math.max(0, (w - TextFont.medium.stringWidth(text)) / 2);
		TextFont.medium.draw(text, x + offset, y + 4, g, Graphics.TOP | Graphics.LEFT, WHITE);
		g.setClip(0, 0, 240, 320);
	}

	public static void drawBackground(Graphics g)
	{
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Black screen with the loading picture (7) in the middle, the logo (44) at the top when
	 * asked, and the status text on a panel just above the progress bar, so it reads on any
	 * picture.
	 */
	public static void drawLoadingBackground(Graphics g, boolean withLogo)
	{
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.drawImage(Resources.getImage(7), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		if (withLogo)
		{
			g.drawImage(Resources.getImage(44), 120, 40, Graphics.TOP | Graphics.HCENTER);
		}
		int panelHeight = TextFont.medium.height + 8;
		int panelY = 290 - Resources.getImage(24).getHeight() - margin - panelHeight;
		drawPanel(g, 20, panelY, 200, panelHeight, true);
		TextFont.medium.drawAnchored(GameCanvasScreen.statusText, 120, panelY + 4, g, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * A bar from x to 240 - x, as high as the bar piece 24, filled value / max. With frame set
	 * its empty part and border are drawn too; the first start (over the logo) shows the fill alone.
	 */
	public static void drawProgressBar(Graphics g, int x, int y, int value, int max, boolean frame)
	{
		int w = 240 - 2 * x;
		int h = Resources.getImage(24).getHeight();
		if (frame)
		{
			g.setColor(WHITE);
			g.fillRect(x, y, w, h);
		}
		g.setColor(HIGHLIGHT);
		g.fillRect(x, y, w * value / max, h);
		if (frame)
		{
			g.setColor(DARK);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	/**
	 * After a won race: a gold border round the screen, blinking while the screen ticks the
	 * animation.
	 */
	public static void drawOverlay(Graphics g)
	{
		if ((animation & 8) == 0)
		{
			g.setColor(HIGHLIGHT);
			for (int i = 0; i < 3; i++)
			{
				g.drawRect(i, i, 239 - 2 * i, 319 - 2 * i);
			}
		}
	}
}
