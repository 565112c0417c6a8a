package unnamed;

/**
 * An event passed to a ReaderEventListener.
 */
public class ReaderEvent {
}
