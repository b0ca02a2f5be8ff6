import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Fixed-point maths and pixel helpers. Angles run 0..8191 for a full turn and the trigonometric
 * values are scaled by 8192.
 */
public final class ImageTransform
{
	/**
	 * angleTable[(depth << 10) / distance] is the angle between straight ahead and a point at that
	 * depth and distance: 0 straight ahead, 2048 (a quarter turn) straight across.
	 */
	public static int[] angleTable = new int[1025];

	// cos of 0..2048 (a quarter turn), times 8192
	private static int[] quarter = new int[2049];

	private static Random random = new Random();

	private static int[] crcTable;

	/**
	 * Reads entry 6: the 2049 values of quarter, then the 1025 of angleTable (big-endian ints).
	 */
	public static void setup(InputStream in) throws IOException
	{
		DataInputStream is = new DataInputStream(in);
		for (int i = 0; i < quarter.length; i++)
			quarter[i] = is.readInt();
		for (int i = 0; i < angleTable.length; i++)
			angleTable[i] = is.readInt();
		is.close();
	}

	/**
	 * The cosine of angle a, times 8192: cosine(0) = 8192, cosine(4096) = -8192. The sine of a is
	 * cosine(a - 2048).
	 */
	public static int cosine(int a)
	{
		a &= 8191;
		if (a > 4096)
			a = 8192 - a;
		return a > 2048 ? -quarter[4096 - a] : quarter[a];
	}

	/** A random int from 0 to Integer.MAX_VALUE. */
	public static int nextRandom()
	{
		return random.nextInt() >>> 1;
	}

	public static int sqrt(int n)
	{
		return (int) Math.sqrt(n);
	}

	/** The average of two ARGB pixels, alpha included. */
	public static int blend(int p, int q)
	{
		return (p >>> 1 & 0x7f7f7f7f) + (q >>> 1 & 0x7f7f7f7f);
	}

	public static void getRgb(Image image, int[] rgb, int w, int h)
	{
		image.getRGB(rgb, 0, w, 0, 0, w, h);
	}

	/**
	 * Repaints a red-based colour as (a, b, c): the red in excess of the green is the paint, and
	 * the green is the grey under it, so 0xff0000 gives exactly (a, b, c), darker reds darker
	 * shades, and colours that are not red stay as they are.
	 */
	public static int tint(int rgb, int a, int b, int c)
	{
		int grey = rgb >> 8 & 0xff;
		int paint = (rgb >> 16 & 0xff) - grey;
		if (paint <= 0)
			return rgb & 0xffffff;
		return grey + paint * a / 255 << 16 | grey + paint * b / 255 << 8 | grey + paint * c / 255;
	}

	/**
	 * Recolours a palette PNG in place: every PLTE entry goes through tint, and the chunk's CRC is
	 * written again so the image still decodes.
	 */
	public static void apply(byte[] png, int a, int b, int c)
	{
		// Chunks follow the 8-byte signature: length, type, data, CRC of type and data.
		int pos = 8;
		while (pos < png.length)
		{
			int length = readInt(png, pos);
			if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E')
			{
				for (int i = pos + 8; i < pos + 8 + length; i += 3)
				{
					int rgb = tint((png[i] & 0xff) << 16 | (png[i + 1] & 0xff) << 8 | png[i + 2] & 0xff, a, b, c);
					png[i] = (byte) (rgb >> 16);
					png[i + 1] = (byte) (rgb >> 8);
					png[i + 2] = (byte) rgb;
				}
				int crc = crc32(png, pos + 4, length + 4);
				for (int i = 4; i-- > 0; crc >>>= 8)
					png[pos + 8 + length + i] = (byte) crc;
				return;
			}
			pos += length + 12;
		}
	}

	private static int readInt(byte[] data, int pos)
	{
		return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
	}

	// The CRC-32 of PNG (and zip), polynomial 0xedb88320; CLDC has no java.util.zip.
	private static int crc32(byte[] data, int offset, int length)
	{
		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (int k = 0; k < 8; k++)
					c = (c & 1) != 0 ? 0xedb88320 ^ c >>> 1 : c >>> 1;
				crcTable[n] = c;
			}
		}
		int crc = -1;
		while (length-- > 0)
			crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
		return ~crc;
	}
}
