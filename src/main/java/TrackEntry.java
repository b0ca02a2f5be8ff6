/**
 * One row of a ranking reply: the place, the player's name and the time in milliseconds.
 */
public class TrackEntry
{
	public int rank;
	public String name;
	public int time;
}
