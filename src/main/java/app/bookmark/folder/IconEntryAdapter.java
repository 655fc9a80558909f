/*
 * Binds IconEntry rows as single-line text views with a start icon, using a background variant
 * fixed when the adapter is constructed. createViewHolder sets the icon size, tint, text colour
 * and text size once per view. bind then supplies each entry's text, padding, background and icon.
 */
package app.bookmark.folder;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import app.ui.theme.ThemeDrawables;
import app.ui.itemlist.ItemBinder;
import app.anchor.ViewAnchor;
import app.ui.list.ItemViewHolder;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.progress.SizedDrawableTextView;

import mark.viz.gp.R;

public class IconEntryAdapter extends ItemBinder<IconEntry> {

    /**
     * Fixed for the adapter's lifetime, so switching the background variant needs a new adapter.
     */
    public final boolean highlighted;

    public IconEntryAdapter(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public ItemViewHolder createViewHolder(Context context,
                                     ViewGroup parent) {
        TextView view = new ViewAnchor<>(new SizedDrawableTextView(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingVertical(ViewUtils.dpToPx(context, 20.F))
                .setPaddingHorizontal(ViewUtils.dpToPx(context, 16.F))
                .apply((textView) -> {
                    textView.setDrawableSize(ResourceUtils.getDimen(context,
                            R.dimen.dimen0008), ResourceUtils.getDimen(context, R.dimen.dimen0008));
                    textView.setCompoundDrawablePadding(ViewUtils.dpToPx(context, 18.F));
                    textView.setDrawableTint(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                    textView.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            ThemeDrawables.getSmallSize(context));
                    // Long labels stay on one line and end with an ellipsis.
                    textView.setMaxLines(1);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                })
                .getView();

        return new ItemViewHolder(view);
    }

    @Override
    public void bind(ItemViewHolder holder,
                     IconEntry entry) {
        super.bindBase(holder, entry);

        var context = holder.getContext();
        var textView = (SizedDrawableTextView) holder.itemView;

        textView.setText(entry.getText());

        // This 16dp by 14dp padding replaces the 20dp vertical padding from createViewHolder on
        // every bind.
        ViewCompat.setPaddingRelative(textView, ViewUtils.dpToPx(context, 16.F), ViewUtils.dpToPx(context, 14.F),
                ViewUtils.dpToPx(context, 16.F), ViewUtils.dpToPx(context, 14.F));

        // The background is reset on every bind, so recycled rows always match this adapter's
        // variant.
        ViewUtils.setBackground(textView, ResourceUtils.getDrawable(context, highlighted ?
                R.drawable.draw000e :
                R.drawable.draw000f));

        // A null icon clears any icon left on a recycled row.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, entry.getIcon(), null, null, null);
    }

}
