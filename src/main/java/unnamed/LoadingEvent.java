package unnamed;

/**
 * What AccountManager tells its observers after loading the settings: type 1 with the new
 * settings, type 2 when loading failed (no settings).
 */
public class LoadingEvent {
    private final int type;
    private final ConfigSnapshot config;

    public LoadingEvent(int type, ConfigSnapshot config) {
        this.type = type;
        this.config = config;
    }

    public int getType() {
        return type;
    }

    public ConfigSnapshot getConfig() {
        return config;
    }
}
