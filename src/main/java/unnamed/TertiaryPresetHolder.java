package unnamed;

/**
 * Holds the tertiary preset until Presets copies it.
 */
public final class TertiaryPresetHolder {
    public static final Preset PRESET = new Preset();
}
