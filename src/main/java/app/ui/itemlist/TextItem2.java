/*
 * Carries only a key, which TextItemBinder2 shows as bold row text.
 */
package app.ui.itemlist;

public class TextItem2 extends KeyedItem {
    public TextItem2(String key) {
        super(key);
    }
}
