package unnamed;

/**
 * A single tap on a page. x and y are fractions of the page, index 0 is the first page and 1 the
 * second. Returns whether the tap was handled.
 */
public interface OnSingleClickListener {
    boolean onSingleClick(float x, float y, int index);
}
