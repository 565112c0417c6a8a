package unnamed;

/**
 * The default options that Presets.getDefaultOptions returns.
 */
public class DefaultPreset {
}
