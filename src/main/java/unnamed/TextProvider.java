/*
 * Interface with one method that supplies a CharSequence of text when asked.
 */
package unnamed;

public interface TextProvider
{
    CharSequence getText();
}
