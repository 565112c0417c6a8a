package unnamed;

/**
 * Holds the default options that Presets.getDefaultOptions returns.
 */
public final class DefaultPresetHolder {
    public static final DefaultPreset PRESET = new DefaultPreset();
}
