package unnamed;

/**
 * One entry message of a Payload (field 2, repeated).
 */
public class PayloadEntry {
}
