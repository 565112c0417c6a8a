package unnamed;

/**
 * The source message of a Payload (field 1).
 */
public class PayloadSource {
}
