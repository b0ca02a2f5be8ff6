import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The entry store. Entry i is the jar file /r/i (PNG, big-endian int data or sound), except the
 * texts 232..434, which come from one UTF-8 file per language, /r/text0, /r/text1 and so on,
 * holding one "id=text" line per text. An id is (count << 16) | first: a group of count entries
 * from first, and a plain id is one entry. A mask says which parts of an entry are meant: 1 the
 * raw bytes, 2 the decoded object (Image, or String for a text).
 */
public class Resources
{
	private static final int COUNT = 435;

	private static final int FIRST_TEXT = 232;

	private static byte[][] bytes;

	private static Object[] objects;

	/** Parts asked for by load and not yet carried out by process, per entry. */
	private static int[] wanted;

	private static int language;

	public static void init()
	{
		bytes = new byte[COUNT][];
		objects = new Object[COUNT];
		wanted = new int[COUNT];
	}

	public static void setLanguage(int n)
	{
		language = n;
	}

	/**
	 * Asks for the parts in mask of the entries of id; process carries it out.
	 */
	public static void load(int id, int mask)
	{
		int end = (id & 0xffff) + Math.max(id >>> 16, 1);
		// The loop stops at the table end, so an id of -1 (SoundManager's wav rows) asks for
		// nothing.
		for (int i = id & 0xffff; i < end && i < COUNT; i++)
		{
			wanted[i] |= mask;
		}
	}

	public static void loadGroup(int id, int mask)
	{
		load(id, mask);
	}

	public static void requestFile(int id, int mask)
	{
		load(id, mask);
	}

	/**
	 * Asks for one entry, named by the low 16 bits of id: an entry of a group id (group + index).
	 */
	public static void requestImage(int id, int mask)
	{
		load(id & 0xffff, mask);
	}

	/**
	 * Drops the parts in mask of the entries of id, and cancels any load of them still asked for.
	 */
	public static void unload(int id, int mask)
	{
		int end = (id & 0xffff) + Math.max(id >>> 16, 1);
		for (int i = id & 0xffff; i < end && i < COUNT; i++)
		{
			wanted[i] &= ~mask;
			if ((mask & 1) != 0)
			{
				bytes[i] = null;
			}
			if ((mask & 2) != 0)
			{
				objects[i] = null;
			}
		}
	}

	public static void releaseImage(int id, int mask)
	{
		unload(id & 0xffff, mask);
	}

	public static void unloadGroup(int id, int mask)
	{
		unload(id, mask);
	}

	public static void free(int id, int mask)
	{
		unload(id, mask);
	}

	/**
	 * Loads every part asked for that is not cached yet, and every text asked. The text file is
	 * read once for all of them; texts have no bytes of their own, so either mask bit loads one.
	 */
	public static void process()
	{
		String[] texts = null;
		for (int i = 0; i < COUNT; i++)
		{
			int mask = wanted[i];
			wanted[i] = 0;
			if (mask == 0)
			{
				continue;
			}
			if (i >= FIRST_TEXT)
			{
				// Read again even when cached: a text read by the paint thread while the language
				// changes would otherwise stay in the old language.
				if (texts == null)
				{
					texts = readTexts();
				}
				objects[i] = texts[i - FIRST_TEXT];
				continue;
			}
			if ((mask & 1) != 0 && bytes[i] == null)
			{
				bytes[i] = read(String.valueOf(i));
			}
			if ((mask & 2) != 0 && objects[i] == null)
			{
				objects[i] = decode(i);
			}
		}
	}

	public static void flush()
	{
		process();
	}

	public static void loadRequested()
	{
		process();
	}

	/**
	 * The cached bytes of an entry, or null when they are not loaded.
	 */
	public static byte[] getBytes(int id)
	{
		return bytes[id & 0xffff];
	}

	public static byte[] getData(int id)
	{
		int i = id & 0xffff;
		if (bytes[i] == null)
		{
			bytes[i] = read(String.valueOf(i));
		}
		return bytes[i];
	}

	public static Image getImage(int id)
	{
		int i = id & 0xffff;
		if (objects[i] == null)
		{
			objects[i] = decode(i);
		}
		return (Image) objects[i];
	}

	public static String getText(int id)
	{
		if (objects[id] == null)
		{
			objects[id] = readTexts()[id - FIRST_TEXT];
		}
		return (String) objects[id];
	}

	/**
	 * A freshly decoded image of the entry, not kept in the store.
	 */
	public static Object loadObject(int id, int mask)
	{
		return decode(id & 0xffff);
	}

	public static InputStream openEntry(int id, int mask)
	{
		return Resources.class.getResourceAsStream("/r/" + (id & 0xffff));
	}

	/**
	 * The number of entries in a group id.
	 */
	public static int getLength(int id)
	{
		return id >>> 16;
	}

	/**
	 * The whole jar file /r/name, or null when it is missing.
	 */
	private static byte[] read(String name)
	{
		try
		{
			InputStream in = Resources.class.getResourceAsStream("/r/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The entry's image, from its cached bytes when there are any. Null for an entry that is not
	 * an image: a group asked with mask 2 may take in data entries (RivalCar's 21 frames from 175
	 * reach 189 and 190).
	 */
	private static Image decode(int i)
	{
		try
		{
			byte[] b = bytes[i] != null ? bytes[i] : read(String.valueOf(i));
			return Image.createImage(b, 0, b.length);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * All texts of the current language, indexed by id - 232; ids missing from the file stay null.
	 */
	private static String[] readTexts()
	{
		String[] texts = new String[COUNT - FIRST_TEXT];
		try
		{
			String all = new String(read("text" + language), "UTF-8");
			int start = 0;
			while (start < all.length())
			{
				int end = all.indexOf('\n', start);
				if (end < 0)
				{
					end = all.length();
				}
				int equals = all.indexOf('=', start);
				if (equals > start && equals < end)
				{
					texts[Integer.parseInt(all.substring(start, equals)) - FIRST_TEXT] = all.substring(equals + 1, end);
				}
				start = end + 1;
			}
		}
		catch (Exception e)
		{
		}
		return texts;
	}
}
