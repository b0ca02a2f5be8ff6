import java.io.DataInputStream;
import java.io.IOException;

/**
 * One stretch of the loaded track. The cars read the segment 2 * ImageTable.scale ahead of their
 * posX and the road is drawn from the same segments.
 * <p>
 * Track data entry (big-endian ints): the segment count, then per segment its length, lateral
 * bend, hill and a 0/1 flag for a dark surface.
 * </p>
 */
public final class TrackSegment
{
	/** Length along the track. */
	public int length;

	/** Lateral bend: positive turns right and pushes the cars left; the cars compare it with ±5120. */
	public int bend;

	/** Hill: the height the road climbs over the segment (the cars add it << 10). */
	public int hill;

	/** Darker surface: the road and its tyre marks are drawn darker. */
	public boolean dark;

	private static TrackSegment[] segments;

	private static int lapLength;

	public static TrackSegment get(int i)
	{
		return segments[i];
	}

	public static int count()
	{
		return segments.length;
	}

	/** The length of one lap; it stays readable after the race is released. */
	public static int trackLength()
	{
		return lapLength;
	}

	/**
	 * Reads the segments of the track data entry.
	 */
	public static void load(int entry) throws IOException
	{
		DataInputStream is = new DataInputStream(Resources.openEntry(entry, 0));
		segments = new TrackSegment[is.readInt()];
		lapLength = 0;
		for (int i = 0; i < segments.length; i++)
		{
			TrackSegment segment = segments[i] = new TrackSegment();
			segment.length = is.readInt();
			segment.bend = is.readInt();
			segment.hill = is.readInt();
			segment.dark = is.readInt() != 0;
			lapLength += segment.length;
		}
		is.close();
	}
}
