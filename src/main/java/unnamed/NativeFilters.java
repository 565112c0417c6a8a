/*
 * Loads the native library named native-filters through SoLoader when called.
 */
package unnamed;

public class NativeFilters {
    public static void loadLibrary() {
        com.facebook.soloader.SoLoader.loadLibrary("native-filters");
    }
}
