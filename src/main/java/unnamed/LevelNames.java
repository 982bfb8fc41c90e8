package unnamed;

/**
 * Texts of the end message and of the help pages.
 */
public class LevelNames {
	/** Count words, indexed by the number of levels completed. */
	public static String[] names = { "no", "one", "two", "three", "four", "five", "six", "seven", "eight" };

	/** Help > Objects: one line per icon of items.png, in its order. */
	public static String[] objectNames = { "Coin", "Gem", "Extra life", "More time", "Less time" };

	/** Help > Special Platforms: one line per icon of tilesHelp.jpg, in its order. */
	public static String[] platformNames = { "Spring", "Speed up", "Bump", "Checkpoint", "Hurt" };
}
