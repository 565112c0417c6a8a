package unnamed;

/**
 * Holds the primary preset until Presets copies it.
 */
public final class PrimaryPresetHolder {
    public static final Preset PRESET = new Preset();
}
