/*
 * Holds a value through soft references, so the garbage collector may drop it under memory
 * pressure. set wraps the same element in three separate references, get reads only primary, and
 * clearAll clears and drops all three. get returns null before set, after clearAll, or once
 * primary has been cleared.
 */
package unnamed;

import java.lang.ref.SoftReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SoftReferenceHolder<T>
{

    public SoftReference<T> primary = null;

    public SoftReference<T> secondary = null;

    public SoftReference<T> tertiary = null;

    public void clearAll()
    {
        if (this.primary != null)
        {
            this.primary.clear();
            this.primary = null;
        }
        if (this.secondary != null)
        {
            this.secondary.clear();
            this.secondary = null;
        }
        if (this.tertiary != null)
        {
            this.tertiary.clear();
            this.tertiary = null;
        }
    }

    @Nullable
    public T get()
    {
        if (this.primary == null)
        {
            return null;
        }

        return this.primary.get();
    }

    /**
     * Each call replaces all three references without clearing the previous ones.
     */
    public void set(@Nonnull
                    T element)
    {
        this.primary = new SoftReference<T>(element);
        this.secondary = new SoftReference<T>(element);
        this.tertiary = new SoftReference<T>(element);
    }
}
