/**
 * Shared marker type of the game's classes; it declares no members.
 */
public interface GameConstants
{
}
