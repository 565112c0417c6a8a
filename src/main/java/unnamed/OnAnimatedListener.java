package unnamed;

/** The pages moved or zoomed: their top left corner in view pixels and one page's zoomed size. */
public interface OnAnimatedListener {
    void onMoved(float x, float y, float pageWidth, float pageHeight);
}
