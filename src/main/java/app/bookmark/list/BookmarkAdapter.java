/*
 * Binds BookmarkEntry rows, each a folder or a bookmark, into list item views for a RecyclerView
 * through the ItemBinder base. The public flags for display mode, selection mode and reordering
 * are read during each bind, so changing them affects only rows bound afterwards. bind sets the
 * title, icon, count line, checkbox and drag handle. bindWithPayloads updates only the checkbox or
 * the count line for partial refreshes. Touches on the icon and on the drag handle both go to the
 * one shared ClickListener.
 */
package app.bookmark.list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.browser.url.UrlHelper;
import app.browser.url.UrlUtils;
import app.ui.list.ItemViewHolder;
import app.ui.itemlist.ItemBinder;
import app.ui.theme.TextStyles;
import app.ui.util.DrawableUtils;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.theme.ThemeDrawables;
import app.util2.FaviconStore;

import java.util.List;

import mark.viz.gp.R;

public class BookmarkAdapter extends ItemBinder<BookmarkEntry> {
    /**
     * Receives the holder of a row whose icon or drag handle got a touch-down, not a position or
     * an entry.
     */
    public interface ClickListener {
        void onItemClick(RecyclerView.ViewHolder holder);
    }

    /**
     * Asked during bind with the holder's adapter position; when it is unset, every row is shown
     * unchecked.
     */
    public interface SelectionPredicate {
        boolean isSelected(int position);
    }

    public boolean reorderable;
    public boolean selectionMode;

    /**
     * Only the value 1 makes bindCount show the secondary line; any other value hides it.
     */
    public int displayMode = 0;

    public ClickListener clickListener;
    public SelectionPredicate selectionPredicate;

    /**
     * Both icons are built lazily on the first bind that needs them and reused for every later
     * row, so their tint comes from the theme of the first context that binds.
     */
    public Drawable folderIcon = null;
    public Drawable bookmarkIcon = null;

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        // TextStyles.refreshTypeface is applied to both text views once, when the holder is
        // created; bind does not call it again for recycled holders.
        View v = LayoutInflater.from(context).inflate(R.layout.layout0018, parent, false);
        TextStyles.refreshTypeface((TextView) v.findViewById(R.id.id00d5));
        TextStyles.refreshTypeface((TextView) v.findViewById(R.id.id00d6));
        return new ItemViewHolder(v);
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Only stores the mode. Rows already on screen change only when rebound, for example by an
     * Integer payload in bindWithPayloads.
     */
    public void setDisplayMode(int displayMode) {
        if (displayMode == this.displayMode) {
            return;
        }

        this.displayMode = displayMode;
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void setSelectionPredicate(SelectionPredicate predicate) {
        selectionPredicate = predicate;
    }

    public void setSelectionMode(boolean enabled) {
        if (selectionMode == enabled) {
            return;
        }

        selectionMode = enabled;
    }

    public void setReorderable(boolean enabled) {
        if (reorderable == enabled) {
            return;
        }

        reorderable = enabled;
    }

    /**
     * Fires the click on ACTION_DOWN rather than on release, and returns true for every event, so
     * the icon consumes the whole gesture and its own click or long-press handling never runs.
     */
    private boolean onIconTouch(ItemViewHolder viewHolder, View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (clickListener != null) {
                clickListener.onItemClick(viewHolder);
            }
        }
        return true;
    }

    /**
     * Same handling as onIconTouch, applied to the drag handle; because the handle consumes the
     * touch, the row does not receive it.
     */
    private boolean onBadgeTouch(ItemViewHolder viewHolder, View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            if (clickListener != null) {
                clickListener.onItemClick(viewHolder);
            }
        }
        return true;
    }

    @Override
    public void bind(ItemViewHolder viewHolder, BookmarkEntry entry) {
        super.bindBase(viewHolder, entry);

        Context context = viewHolder.getContext();
        // The name passes through StringUtils.truncate with a limit of 256 before it is shown and
        // before it is formatted into the folder content description.
        String title = StringUtils.truncate(entry.getName(), 256);
        viewHolder.setText2(R.id.id00d5, title);
        viewHolder.setVisible(R.id.id006a, selectionMode && !entry.isImmutable());

        ImageView favicon = viewHolder.findView(R.id.id0069);
        // Folders always use the shared folder icon. Bookmarks first try a stored favicon for the
        // hostname of their URL, and fall back to the shared bookmark icon when FaviconStore
        // returns null.
        if (entry.getFolder() != null) {
            if (folderIcon == null) {
                folderIcon = ThemeDrawables.getIcon(context, R.drawable.draw0049, R.string.str0334);
                DrawableUtils.setTint(folderIcon, ThemeUtils.resolveThemeData(context, R.attr.attr0023));
            }

            favicon.setImageDrawable(folderIcon);
            // Folder rows get a spoken description built from str00e8 and the title. Bookmark rows
            // clear it to null, so a recycled folder holder does not keep the folder text.
            viewHolder.setContentDescription2(R.id.id00d5, context.getString(R.string.str00e8, title));
        } else if (entry.getItem() != null) {
            Uri iconUri = FaviconStore.getFaviconUri(context, UrlHelper.instance.getHostname(entry.getItem().getUrl()));
            if (iconUri != null) {
                favicon.setImageURI(iconUri);
            } else {
                if (bookmarkIcon == null) {
                    bookmarkIcon = ThemeDrawables.getIcon(context, R.drawable.draw0027, R.string.str032a);
                    DrawableUtils.setTint(bookmarkIcon, ThemeUtils.resolveThemeData(context, R.attr.attr0023));
                }
                favicon.setImageDrawable(bookmarkIcon);
            }

            viewHolder.setContentDescription2(R.id.id00d5, null);
        }

        bindCount(viewHolder, entry, displayMode);

        // The position is read at bind time, so the predicate decides by position, not by the
        // entry itself.
        boolean selected = selectionPredicate != null && selectionPredicate.isSelected(viewHolder.getAdapterPosition());
        CheckBox checkBox = viewHolder.findView(R.id.id0034);
        // The checkbox is neither clickable nor focusable, so it only mirrors state and taps go to
        // the row. It is shown only in selection mode and only for mutable entries.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        checkBox.setVisibility(selectionMode && !entry.isImmutable() ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selected);

        // Listeners are reassigned on every bind so that each lambda captures the holder currently
        // being bound.
        favicon.setOnTouchListener((v, e) -> onIconTouch(viewHolder, v, e));

        View dragIcon = viewHolder.findView(R.id.id006a);
        // The drag handle shows only when reordering is on and the entry is mutable.
        dragIcon.setVisibility(entry.isImmutable() || !reorderable ? View.GONE : View.VISIBLE);
        dragIcon.setOnTouchListener((v, e) -> onBadgeTouch(viewHolder, v, e));
    }

    @Override
    public void bindWithPayloads(ItemViewHolder viewHolder, BookmarkEntry entry, List<Object> payloads) {
        // An empty payload list means a full rebind. Otherwise each payload is applied in order: a
        // Boolean sets only the checkbox, an Integer reruns bindCount with that value as the
        // display mode instead of the field, and any other type is ignored.
        if (payloads.isEmpty()) {
            bind(viewHolder, entry);
        } else {
            for (Object payload : payloads) {
                if (payload instanceof Boolean) {
                    boolean selected = (Boolean) payload;
                    CheckBox checkBox = viewHolder.findView(R.id.id0034);
                    checkBox.setChecked(selected);
                } else if (payload instanceof Integer) {
                    bindCount(viewHolder, entry, (Integer) payload);
                }
            }
        }
    }

    public final void bindCount(ItemViewHolder viewHolder, BookmarkEntry entry, int displayMode) {
        // The line is hidden for immutable entries and for any display mode other than 1. Folders
        // show a plural string chosen and formatted by their item count; for example, a count of 3
        // picks the quantity form for 3 and inserts 3. Bookmarks show the display form of their
        // URL from UrlUtils.
        boolean visible = !entry.isImmutable() && displayMode == 1;
        viewHolder.setVisible(R.id.id00d6, visible);
        if (!visible) {
            return;
        }

        String count;
        if (entry.getFolder() != null) {
            Resources resources = viewHolder.getContext().getResources();
            count = resources.getQuantityString(R.plurals.plurals0002, entry.getItemCount(), entry.getItemCount());
        } else if (entry.getItem() != null) {
            count = UrlUtils.INSTANCE.getDisplayUrl(entry.getItem().getUrl());
        } else {
            return;
        }

        viewHolder.setText2(R.id.id00d6, count);
    }
}
