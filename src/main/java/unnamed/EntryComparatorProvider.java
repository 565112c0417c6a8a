/*
 * Supplies the disk cache with an eviction comparator that orders entries by timestamp, oldest
 * first.
 */
package unnamed;

import com.facebook.cache.disk.DiskStorage;
import com.facebook.cache.disk.EntryEvictionComparator;
import com.facebook.cache.disk.EntryEvictionComparatorSupplier;

public class EntryComparatorProvider implements EntryEvictionComparatorSupplier {

    @Override
    public EntryEvictionComparator get() {
        return new EntryEvictionComparator() {
            @Override
            public int compare(DiskStorage.Entry entry1, DiskStorage.Entry entry2) {
                long time1 = entry1.getTimestamp();
                long time2 = entry2.getTimestamp();
                // Comparing instead of subtracting keeps results in -1..1 with no long-to-int
                // overflow; e.g. timestamps 100 and 200 give -1.
                return time1 < time2 ? -1 : time2 == time1 ? 0 : 1;
            }
        };
    }
}
