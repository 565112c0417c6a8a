package unnamed;

import com.valnomex.whitelabel.managers.store.model.Category;

/**
 * One page of a category, the answer of its first_url or next_url.
 */
public class CategoryResult extends FetchResult<Category> {
    public CategoryResult(int status) {
        super(status);
    }

    public Category getCategory() {
        return getData();
    }
}
