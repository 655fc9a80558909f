/*
 * Immutable row model holding one section title, drawn by TitleBinder as a grid section divider.
 */
package app.browser.menu;

public class TitleItem {

    public final String title;

    public TitleItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

}
