package unnamed;

public class EntryComparatorProvider implements ComparatorProvider {

    @Override
    public EntryComparator get() {
        // Orders entries by ascending timestamp. The explicit comparison avoids the overflow that
        // subtracting two longs could cause.
        return new EntryComparator() {
            @Override
            public int compare(Entries.Entry entry1, Entries.Entry entry2) {
                long time1 = entry1.getTimestamp();
                long time2 = entry2.getTimestamp();
                return time1 < time2 ? -1 : time2 == time1 ? 0 : 1;
            }
        };
    }
}
