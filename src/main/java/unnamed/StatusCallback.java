/*
 * Callback that takes a string id, an integer status and a boolean cached flag.
 */
package unnamed;

public interface StatusCallback {
	void onResult(String id, int status, boolean cached);
}
