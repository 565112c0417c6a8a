package unnamed;

/**
 * A page that a PageProvider returns by index.
 */
public class PageInfo {
}
