/*
 * Shows a TextItem as a single SizedDrawableTextView row: the key is the text, and the icon sits
 * at the start as a compound drawable tinted with the same theme attribute as the text.
 * createViewHolder styles the view once and bind sets only what varies per item, so both depend on
 * the holder's itemView being that text view. Disabled items are dimmed and disabled. Taps go to
 * the inherited clickListener, and no long-click listener is set.
 */
package app.ui.itemlist;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import app.anchor.ViewAnchor;
import app.cache.PerViewClickListener;
import app.progress.SizedDrawableTextView;
import app.ui.list.ItemViewHolder;
import app.ui.theme.TextStyles;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class TextItemBinder extends ItemBinder<TextItem>
{
    @Override
    public long getItemId(TextItem item)
    {
        return item.getId();
    }

    @Override
    public void bind(final ItemViewHolder holder, final TextItem item)
    {
        // The cast relies on createViewHolder having made the row view itself a
        // SizedDrawableTextView; a holder built by another binder would fail here.
        TextView textView = (TextView) holder.itemView;
        textView.setText(item.getKey());
        textView.setAlpha(item.isDisabled() ? 0.5f:1f);
        textView.setEnabled(!item.isDisabled());

        // A null icon clears any drawable left over from the item this recycled row showed before.
        // The other three sides stay empty.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, item.getIcon(), null, null, null);

        textView.setOnClickListener(new PerViewClickListener()
        {
            @Override
            public void onThrottledClick(View v)
            {
                if (clickListener != null)
                    clickListener.onItemClick(v, holder.getAdapterPosition(), item);
            }
        });

    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent)
    {
        // Padding and background are set on the text view itself because it is the whole row.
        SizedDrawableTextView textView = (SizedDrawableTextView) new ViewAnchor<SizedDrawableTextView>(
                new SizedDrawableTextView(context),
                new FrameLayout.LayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setPaddingVertical(ViewUtils.dpToPx(context, 20)).setPaddingHorizontal(ViewUtils.dpToPx(context, 16))
                .setBackgroundDrawable(ResourceUtils.getDrawable(context, R.drawable.draw000f))
                .apply(new ViewAnchor.ViewAction<SizedDrawableTextView>()
                {
                    @Override
                    public void apply(SizedDrawableTextView textView)
                    {
                        textView.setDrawableSize(ViewUtils.dpToPx(context, 18), ViewUtils.dpToPx(context, 18));
                        // Keeps 18dp between the start icon and the text.
                        textView.setCompoundDrawablePadding(ViewUtils.dpToPx(context, 18));
                        textView.setDrawableTint(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                        textView.setTextColor(ThemeUtils.resolveThemeData(context, R.attr.attr0027));
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ResourceUtils.getDimen(context, R.dimen.dimen0024));
                        // A long key is cut to one line ending in an ellipsis.
                        textView.setMaxLines(1);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        ViewStyles.setTextDirectionRtl(textView);
                        TextStyles.refreshTypeface(textView);
                    }
                }).getView();
        return new ItemViewHolder(textView);
    }
}
