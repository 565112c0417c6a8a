package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The tiles a PageView draws. A new set starts at every re-render; the tiles of the set before
 * stay drawn beneath until the next set starts, so the page never goes blank while new tiles are
 * rendered. Used on the main thread only.
 */
public class TileCache {

    public List<Tile> previous = new ArrayList<>();
    public List<Tile> current = new ArrayList<>();

    public void startNewSet() {
        recycle(previous);
        previous = current;
        current = new ArrayList<>();
    }

    public void add(Tile tile) {
        current.add(tile);
    }

    /** Older tiles first, so newer ones are drawn on top. */
    public List<Tile> getTiles() {
        final List<Tile> tiles = new ArrayList<>(previous);
        tiles.addAll(current);
        return tiles;
    }

    public void recycle() {
        recycle(previous);
        recycle(current);
    }

    private static void recycle(List<Tile> tiles) {
        for (final Tile tile : tiles) CacheCleaner.recycle(tile.getBitmap());
        tiles.clear();
    }
}
