/*
 * Translates page numbers and looks up PageInfo objects by index.
 */
package unnamed;

public interface PageProvider
{
    int mapPageNumber(int page);

    PageInfo getPage(int index);
}
