package unnamed;

/**
 * Holds the secondary preset until Presets copies it.
 */
public final class SecondaryPresetHolder {
    public static final Preset PRESET = new Preset();
}
