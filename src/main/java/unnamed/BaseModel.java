package unnamed;

/**
 * Base of the store's JSON models.
 */
public abstract class BaseModel {
}
