/*
 * Interface for a source that reports how many items it holds and can be reset.
 */
package unnamed;

public interface ItemSource {

	int size();

	void reset();
}
