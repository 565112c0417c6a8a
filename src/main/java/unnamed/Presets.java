/*
 * Exposes preset objects held in static holder classes: primary, secondary and tertiary are copied
 * once when Presets initializes, while the default preset is read from its holder on each call.
 */
package unnamed;

public final class Presets
{
    public static final Presets instance = new Presets();
    public static final Preset primary;
    public static final Preset secondary;
    public static final Preset tertiary;

    public static final Preset getTertiary()
    {
        return tertiary;
    }

    public static final DefaultPreset getDefaultOptions()
    {
        return DefaultPresetHolder.PRESET;
    }

    static
    {
        primary = PrimaryPresetHolder.PRESET;
        secondary = SecondaryPresetHolder.PRESET;
        tertiary = TertiaryPresetHolder.PRESET;
    }
}
