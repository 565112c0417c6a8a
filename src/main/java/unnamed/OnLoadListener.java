package unnamed;

/** The page documents are open and the pages are shown. */
public interface OnLoadListener {
    void onLoaded();
}
