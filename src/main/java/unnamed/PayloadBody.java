package unnamed;

/**
 * The body message of a Payload (field 3).
 */
public class PayloadBody {
}
