/*
 * Adds custom entries to a TextView's text-selection toolbar and reports the selected text when
 * one of them is chosen. onCreateActionMode inserts the entries at the order of the system copy
 * entry. onPrepareActionMode removes select all, cut and share whenever entries exist.
 * onActionItemClicked matches the clicked id, cuts the selection out of the view's text and hands
 * it to the listener. setItems must be called before the toolbar opens, or no custom entry
 * appears.
 */
package app.ui.cell;

import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelectionActionCallback implements ActionMode.Callback {

    /**
     * Weak, so the callback does not keep its text view alive. If the reference has been cleared,
     * a matching click is consumed without notifying the listener.
     */
    public final WeakReference<TextView> textViewRef;
    public List<SelectionMenuItem> items;
    public SelectionListener selectionListener;


    public SelectionActionCallback(TextView textView) {
        this.textViewRef = new WeakReference<>(textView);
    }

    public void setItems(List<SelectionMenuItem> items) {
        this.items = items;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (items != null && !items.isEmpty()) {
            int id = item.getItemId();
            if (selectionListener != null) {
                for (SelectionMenuItem menuItem : items) {
                    if (id == menuItem.getId()) {
                        TextView textView = textViewRef == null ? null : textViewRef.get();
                        if (textView == null) {
                            return true;
                        }
                        // Selection bounds can be -1 when nothing is selected, and the end can
                        // come before the start when selecting backwards. Clamping and ordering
                        // turn start 7, end 3 into subSequence(3, 7), and -1, -1 into an empty
                        // string.
                        int start = Math.max(0, textView.getSelectionStart());
                        int end = Math.max(0, textView.getSelectionEnd());
                        int min = Math.min(start, end);
                        int max = Math.max(start, end);
                        CharSequence selectedText = textView.getText().subSequence(min, max);
                        selectionListener.onActionSelected(menuItem, selectedText);
                        mode.finish();
                        return true;
                    }
                }
            }
        }
        // Returning false lets the system handle entries that are not custom, such as copy.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (items != null && !items.isEmpty()) {
            // Custom entries are ordered at the position of the system copy entry.
            int copyIndex = 0;
            int size = menu.size();
            for (int i = 0; i < size; i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == android.R.id.copy) {
                    // The last copy entry found wins; with no copy entry the order stays 0.
                    copyIndex = i;
                }
            }
            for (SelectionMenuItem menuItem : items) {
                menu.add(Menu.NONE, menuItem.getId(), copyIndex, menuItem.getTitle());
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (items != null && !items.isEmpty()) {
            menu.removeItem(android.R.id.selectAll);
            menu.removeItem(android.R.id.cut);
            if (Build.VERSION.SDK_INT >= 23) {
                menu.removeItem(android.R.id.shareText);
            }
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    public static class SelectionMenuItem {
        public final int id;
        public final String title;

        public SelectionMenuItem(int id, String title) {
            this.id = id;
            this.title = title;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }

    public interface SelectionListener {
        void onActionSelected(SelectionMenuItem actionItem, CharSequence selectedText);
    }

}
