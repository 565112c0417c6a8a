package unnamed;

/**
 * The thumb a ThumbRenderer draws and animates.
 */
public interface ThumbTarget {
}
