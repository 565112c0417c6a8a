package unnamed;

/**
 * The lifecycle a ContextProvider is created with.
 */
public class LifecycleSource {
}
