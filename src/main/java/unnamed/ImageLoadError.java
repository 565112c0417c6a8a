package unnamed;

/** An image file that could not be decoded. */
public class ImageLoadError extends Exception {

    public ImageLoadError(String message) {
        super(message);
    }
}
