/*
 * Read-only contract for shareable entries: a title and a subtitle.
 */
package app.ui.cell;

public interface Shareable {

    String getTitle();

    String getSubtitle();

}
