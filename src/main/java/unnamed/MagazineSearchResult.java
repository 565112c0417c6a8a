package unnamed;

import com.valnomex.whitelabel.main.fragments.pages.models.SearchMagazine;

import java.util.List;

/**
 * The answer of magazine/search: one SearchMagazine per hit, with the page it was found on.
 */
public class MagazineSearchResult extends FetchResult<List<SearchMagazine>> {
    public MagazineSearchResult(int status) {
        super(status);
    }
}
