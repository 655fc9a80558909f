/*
 * Binds a Shareable to a compact horizontal chip made of an icon, a one-line title and an action
 * button. createViewHolder builds the three views once and tags them with IMAGE_ID, TITLE_ID and
 * ACTION_ID. For TextItem entries, bind fills the icon from a stored favicon or a tinted fallback.
 * It then writes the title and gives the action button a fresh click handler. That handler reports
 * to whatever ShareClickListener is set when the tap happens, with the holder's position at that
 * moment.
 */
package app.ui.cell;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.anchor.ViewAnchor;
import app.cache.PerViewClickListener;
import app.ui.list.ItemViewHolder;
import app.ui.itemlist.ItemBinder;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.ui.util.DrawableUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;
import app.util2.FaviconStore;
import app.util2.ViewStyles;

import mark.viz.gp.R;

public class ShareItemCell extends ItemBinder<Shareable> {

    /**
     * Ids are drawn once per class load, and bind relies on createViewHolder having tagged the
     * views with the same values.
     */
    public static final int IMAGE_ID = ViewUtils.loadContainerId();
    public static final int TITLE_ID = ViewUtils.loadContainerId();
    public static final int ACTION_ID = ViewUtils.loadContainerId();

    public ShareClickListener listener;

    @Override
    public void bind(ItemViewHolder holder, Shareable item) {
        super.bindBase(holder, item);
        // Only TextItem entries set the icon. For any other Shareable the image view keeps
        // whatever it showed before.
        if (item instanceof TextItem) {
            ImageView imageView = holder.findView(IMAGE_ID);

            // Falls back to a tinted placeholder when no favicon can be shown.
            boolean fallbackApplied = true;
            // The favicon lookup is keyed by the entry's URL, and a null result goes straight to
            // the fallback.
            Uri favicon = FaviconStore.getFaviconUri(holder.getContext(), ((TextItem) item).getUrl());
            if (favicon != null) {
                try {
                    // Any Throwable from loading the URI is swallowed and leaves fallbackApplied
                    // true, so the placeholder is drawn instead.
                    imageView.setImageURI(favicon);
                    fallbackApplied = false;
                } catch (Throwable ignored) {
                }
            }

            if (fallbackApplied) {
                Drawable icon = app.theme.ThemeDrawables.getIcon(holder.getContext(),
                        R.drawable.draw00a9, R.string.str037e);
                // The placeholder is tinted with a theme color before it is shown.
                DrawableUtils.setTint(icon, ThemeUtils.resolveThemeData(holder.getContext(), R.attr.attr0023));
                imageView.setImageDrawable(icon);
            }
        }
        holder.setText2(TITLE_ID, item.getTitle());
        // A new handler replaces the previous one on each bind, so a recycled chip reports the
        // entry it shows now.
        holder.findView(ACTION_ID).setOnClickListener(new PerViewClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (listener != null) {
                    // The position is read at tap time and can be NO_POSITION (-1) when the holder
                    // has no current adapter position.
                    listener.onItemAction(view, item, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {

        // The chip wraps its width and fills the parent's height, on a rounded translucent
        // background.
        LinearLayout container = new ViewAnchor<>(
                new LinearLayout(context),
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.MATCH_PARENT))
                .setBackgroundDrawable(new ShapeBuilder()
                        .setColor(0x20808080)
                        .setRadius(ThemeDrawables.getDefaultCornerRadius(context))
                        .build())
                .apply(v -> v.setOrientation(LinearLayout.HORIZONTAL))
                .getView();

        ImageView iconView = new ViewAnchor<>(
                new ImageView(context),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                .setId(IMAGE_ID)
                .setWidthUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 36)
                .setHeightUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 36)
                .setGravity(Gravity.CENTER_VERTICAL)
                .setPaddingUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 9)
                .getView();

        // The title is one line, at least 56dp and at most 120dp wide, with an ellipsis at the end
        // when the text is longer.
        TextView titleView = new ViewAnchor<>(
                new TextView(context),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                .setGravity(Gravity.CENTER_VERTICAL)
                .setId(TITLE_ID)
                .apply(tv -> {
                    TextStyles.setThemeTextColor(tv);
                    TextStyles.setTextSizePx(tv, ThemeDrawables.getIconSize(context));
                    tv.setSingleLine();
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setMinWidth(ViewUtils.dpToPx(context, 56));
                    tv.setMaxWidth(ViewUtils.dpToPx(context, 120));
                    TextStyles.refreshTypeface(tv);
                })
                .getView();

        // The action button is a 36dp square with 9dp padding, like the icon, and shows the
        // accent-tinted drawable.
        ImageView actionIcon = new ViewAnchor<>(
                new ImageView(context),
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT))
                .setId(ACTION_ID)
                .setWidthUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 36)
                .setHeightUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 36)
                .setGravity(Gravity.CENTER_VERTICAL)
                .setPaddingUnit(
                        TypedValue.COMPLEX_UNIT_DIP, 9)
                .setBackgroundRes(R.drawable.draw0010)
                .apply(iv -> {
                    ViewStyles.tintImageAccent(iv);
                    iv.setImageDrawable(app.theme.ThemeDrawables.getIcon(context, R.drawable.draw002a, R.string.str032b));
                })
                .getView();

        // Children are added in the order icon, title, action, which is also their order from the
        // start edge of the horizontal chip.
        container.addView(iconView);
        container.addView(titleView);
        container.addView(actionIcon);

        return new ItemViewHolder(container);
    }

    public void setListener(ShareClickListener listener) {
        this.listener = listener;
    }

    public static ShareClickListener getListener(ShareItemCell instance) {
        return instance.listener;
    }

    public interface ShareClickListener{

        void onItemAction(View v, Shareable item, int position);

    }
}
