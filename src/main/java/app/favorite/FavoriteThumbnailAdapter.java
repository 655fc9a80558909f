/*
 * Binds favorite items to a grid of fixed-size tiles. The constructor turns the renderer options
 * into pixel sizes and a corner radius once, onViewCreated applies those sizes and fonts to each
 * newly created tile, and bindItem fills a tile with either the cached icon for the item's URL or,
 * when none is found or thumbnails are hidden, the title's first code point on a rounded
 * background colored from the URL. Taps on a tile go to itemClickListener with the holder's
 * position.
 */
package app.favorite;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.list.ItemViewHolder;
import app.ui.list.SingleLayoutAdapter;
import app.ui.list.ViewFactory;
import app.ui.theme.TextStyles;
import app.ui.util.StringUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import app.data.model.HistoryItem;
import app.homepage.style.ButtonLayout;
import app.homepage2.HomepageGenerator;
import app.util2.IconCache;

import mark.viz.gp.R;

import java.util.List;

public class FavoriteThumbnailAdapter
        extends SingleLayoutAdapter<HistoryItem> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public final String cacheDir;
    public final int thumbWidth;
    public final int thumbHeight;
    public final int cornerRadius;
    public final boolean tintTitle;
    public final boolean hideThumbnails;

    @SuppressLint("WrongConstant")
    public FavoriteThumbnailAdapter(List<HistoryItem> items, String cacheDir,
            ButtonLayout settings, Resources res) {
        super(ViewFactory.layoutResType(R.layout.layout001b), items);

        this.cacheDir = cacheDir;

        // Each missing dimension copies the other. Example: width 0 and height 60 give 60 by 60,
        // which at density 2.625 is 60 * 2.625 + 0.5 = 158 px each.
        int heightDp = settings.getHeight();
        int widthDp = settings.getWidth();
        if (heightDp == 0) heightDp = widthDp;
        if (widthDp == 0) widthDp = heightDp;
        // fall back to a square of 54dp when neither size is set
        if (heightDp == 0) {
            heightDp = 54;
            widthDp = 54;
        }
        float density = res.getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
        thumbWidth = (int) (widthDp * density + 0.5f);
        thumbHeight = (int) (heightDp * density + 0.5f);
        int radiusPercent = settings.getPercent();
        int minSize = Math.min(thumbHeight, thumbWidth);
        // The radius is a percentage of half the shorter side. Example: 158 px at 20 percent gives
        // 158 * 0.2 / 2 = 15.8, truncated to 15.
        cornerRadius = (int) (minSize * (radiusPercent / 100.0f) / 2);
        tintTitle = settings.isLabelVisible();
        hideThumbnails = settings.isHidden();
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);

        TextView label = view.findViewById(R.id.id00cf);
        // With tintTitle set, the label takes a theme color here, and bindItem gives placeholder
        // tiles no background.
        if (tintTitle) {
            int color = ThemeUtils.resolveThemeData(view.getContext(), R.attr.attr0027);
            label.setTextColor(color);
        }
        TextStyles.refreshTypeface(label);
        TextStyles.refreshTypeface(view.findViewById(R.id.id00d0));

        // The label that carries the icon or letter is sized to the full thumbnail, while the
        // title below only gets its width.
        ViewGroup.LayoutParams lp = label.getLayoutParams();
        lp.height = thumbHeight;
        lp.width = thumbWidth;
        label.setLayoutParams(lp);

        TextView title = view.findViewById(R.id.id00d0);
        ViewGroup.LayoutParams tlp = title.getLayoutParams();
        tlp.width = thumbWidth;
        title.setLayoutParams(tlp);
    }

    @Override
    public void bindItem(ItemViewHolder holder, HistoryItem item, int position) {
        holder.setText2(R.id.id00d0, item.getTitle());
        Drawable previewIcon = hideThumbnails
                ? null
                : IconCache.loadIconDrawable(cacheDir, item.getUrl(), thumbWidth, thumbHeight,
                        cornerRadius);
        // No icon: the title's first code point stands in, on a rounded background colored from
        // the URL unless tintTitle is set.
        if (previewIcon == null) {
            String title = item.getTitle();
            if (title.length() > 0)
                holder.setText2(R.id.id00cf, StringUtils.firstCodePoint(title));
            if (!tintTitle) {
                View iconView = holder.findView(R.id.id00cf);
                Drawable placeholder = IconCache.createRoundedDrawable(cornerRadius, HomepageGenerator.opaqueColor(item.getUrl()));
                ViewUtils.setBackground(iconView, placeholder);
            } else {
                ViewUtils.setBackground(holder.findView(R.id.id00cf), null);
            }
        } else {
            // A real icon clears any letter left from an earlier binding of this view.
            holder.setText2(R.id.id00cf, "");
            ViewUtils.setBackground(holder.findView(R.id.id00cf), previewIcon);
        }
        // The listener is attached on every bind and reads the position only when clicked.
        holder.findView(R.id.id0063).setOnClickListener(view -> dispatchItemClick(holder, view));
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    /**
     * The field is read at click time, so a listener set after binding still receives clicks; with
     * none set, taps are ignored.
     */
    private void dispatchItemClick(ItemViewHolder holder, View view) {
        OnItemClickListener listener = itemClickListener;
        if (listener != null)
            listener.onItemClick(view, holder.getPosition());
    }

    public OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }
}
