/*
 * Binds BookmarkFolderWrapper rows as single text views with a folder icon, indented by nesting
 * level and styled by selection. createViewHolder builds and styles each view once, and bind then
 * sets the title, padding and background per row. verticalPadding and highlighted are read at bind
 * time, so rows already shown keep their old look until they are rebound.
 */
package app.bookmark.folder;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import app.ui.theme.TextStyles;
import app.util2.ViewStyles;
import app.theme.ThemeDrawables;
import app.ui.itemlist.ItemBinder;
import app.anchor.ViewAnchor;
import app.ui.list.ItemViewHolder;
import app.ui.util.ResourceUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.progress.SizedDrawableTextView;

import mark.viz.gp.R;

public class FolderTreeAdapter extends ItemBinder<BookmarkFolderWrapper> {

    /**
     * Measured in dp and converted on every bind. It replaces the 20dp vertical padding set when
     * the view is created.
     */
    public int verticalPadding = 14;
    /**
     * Selects the rounded or flat background for the selected row, and one of two backgrounds for
     * unselected rows.
     */
    public boolean highlighted;

    @Override
    public ItemViewHolder createViewHolder(Context context,
                                     ViewGroup parent) {
        var view = new ViewAnchor<>(new SizedDrawableTextView(context),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingVertical(ViewUtils.dpToPx(context, 20.F))
                .setPaddingHorizontal(ViewUtils.dpToPx(context, 16.F))
                .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000f))
                .apply((textView) -> {
                    textView.setDrawableSize(ResourceUtils.getDimen(context,
                            R.dimen.dimen0008), ResourceUtils.getDimen(context, R.dimen.dimen0008));
                    textView.setCompoundDrawablePadding(ViewUtils.dpToPx(context, 16.F));
                    textView.setDrawableTint(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                    textView.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                            app.ui.theme.ThemeDrawables.getSmallSize(textView.getContext()));
                    // Every row gets the same folder icon, set once here. bind changes only the
                    // text, padding and background.
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView,
                            ThemeDrawables.getIcon(context, R.drawable.draw0049, R.string.str0334),
                            null, null, null);

                    ViewStyles.setFadingEdge(textView);

                    ViewStyles.setTextDirectionRtl(textView);

                    TextStyles.refreshTypeface(textView);
                })
                .getView();

        return new ItemViewHolder(view);
    }

    @Override
    public void bind(ItemViewHolder holder,
                     BookmarkFolderWrapper wrapper) {
        super.bindBase(holder, wrapper);

        var context = holder.getContext();
        var textView = (SizedDrawableTextView) holder.itemView;

        // A folder with an empty id is shown with a fixed string instead of its own title.
        var title = StringUtils.isEmpty(wrapper.getFolder().getId()) ?
                context.getString(R.string.str02a9) :
                wrapper.getFolder().getTitle();
        textView.setText(title);

        // Indent by nesting level, at most ten steps
        var paddingLeft = ViewUtils.dpToPx(context, 16.F) * Math.min(10, wrapper.getLevel() + 1);
        // Level 0 gets 16dp of start padding, level 2 gets 48dp, and level 9 or deeper stops at
        // 160dp. Relative padding puts this indent on the right in RTL layouts.
        ViewCompat.setPaddingRelative(textView, paddingLeft, ViewUtils.dpToPx(context, verticalPadding),
                ViewUtils.dpToPx(context, 16.F), ViewUtils.dpToPx(context, verticalPadding));

        // Selected folder gets a solid background
        Drawable backgroundDrawable;
        if (wrapper.isSelected()) {
            // When highlighted, the selected colour is drawn as a rounded shape with radius
            // dimen002b; otherwise it is a flat ColorDrawable. A new drawable is built on every
            // bind.
            backgroundDrawable = highlighted ?
                    new ShapeBuilder()
                            .setColor(ResourceUtils.getColor(context, R.color.color000f))
                            .setRadius(ResourceUtils.getDimen(context, R.dimen.dimen002b))
                            .build() :
                    new ColorDrawable(ResourceUtils.getColor(context, R.color.color000f));
        } else {
            // Unselected rows also get a background on every bind, so a recycled row that was
            // selected loses its colour.
            backgroundDrawable = ResourceUtils.getDrawable(context, highlighted ?
                    R.drawable.draw000e :
                    R.drawable.draw000f);
        }

        ViewUtils.setBackground(textView, backgroundDrawable);
    }

    public void setVerticalPadding(int verticalPadding) {
        this.verticalPadding = verticalPadding;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

}
