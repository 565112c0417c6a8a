package unnamed;

/**
 * One of the shared presets that Presets exposes.
 */
public class Preset {
}
