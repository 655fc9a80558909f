/*
 * Builds and binds a link row with two action icons and two text views. bind puts the item's url,
 * or a fallback string, in the title view, and a formatted form of the item's title in the url
 * view, where a green scheme span and a host span are added. The url view and both actions appear
 * only when the title is non-empty and not an internal url. One click handler toggles the url view
 * between two lines and an expanded height and passes action taps to LinkActionListener; long
 * presses copy text with a message.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.list.ItemViewHolder;
import app.anchor.ViewAnchor;
import app.browser.url.UrlHelper;
import app.cache.PerViewClickListener;
import app.util2.InternalUrls;
import app.ui.util.ResourceUtils;
import app.ui.util.UiMessages;
import app.ui.util.ViewUtils;
import app.ui.theme.TextStyles;
import app.ui.theme.ThemeDrawables;
import app.util2.SizeFormatter;
import app.util2.ViewStyles;

import app.ui.itemlist.BaseBinder;

import mark.viz.gp.R;

public class LinkDelegate extends BaseBinder<LinkItem, ItemViewHolder> {

    public static final int firstActionId = ViewUtils.loadContainerId();
    public static final int secondActionId = ViewUtils.loadContainerId();
    public static final int titleViewId = ViewUtils.loadContainerId();
    public static final int urlViewId = ViewUtils.loadContainerId();

    public interface LinkActionListener {
        void onFirstAction();
        void onSecondAction();
    }

    /**
     * While null, action taps do nothing, but the url view still expands and collapses because
     * that toggle runs before the null check.
     */
    public LinkActionListener listener = null;

    @Override
    public void bind(ItemViewHolder holder, LinkItem item) {
        final Context context = holder.getContext();
        final String title = item.getTitle();
        final String url = item.getUrl();

        // Despite its id, the title view shows the item's url, or the R.string.str03d0 text when
        // the url is null or empty.
        holder.setText2(titleViewId, url != null && !url.isEmpty() ? url :
                context.getString(R.string.str03d0));
        
        // Decides three things at once: whether the url view shows text and whether both action
        // icons are visible.
        final boolean hasExtra = title != null && !title.isEmpty() && !InternalUrls.isInternalUrl(title);
        if (hasExtra) {
            // Span offsets below are computed on the formatted text, not on the raw title.
            String formatted = SizeFormatter.formatUrl(title);
            final SpannableString spannable = new SpannableString(formatted);

            // Colors the first five characters green only when the item is secure and UrlHelper
            // accepts the formatted text as an https uri.
            if (item.isSecure() && UrlHelper.instance.isHttpsUri(formatted)) {
                spannable.setSpan(new ForegroundColorSpan(
                        Color.parseColor("#238e45")), 0, 5, android.text.Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            final int hostStart = formatted.indexOf("://") + 3;
            final int hostEnd = formatted.indexOf('/', hostStart);
            if (hostStart < hostEnd) {
                // The host takes the title view's default text color, set in createViewHolder, so
                // it stands out from the icon-colored rest of the url view.
                spannable.setSpan(new ForegroundColorSpan(
                                ((TextView)holder.findView(titleViewId)).getTextColors().getDefaultColor()),
                        hostStart, hostEnd, android.text.Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            ((TextView)holder.findView(urlViewId)).setText(spannable);
            holder.setVisible(urlViewId, true);
            holder.setVisible(secondActionId, true);
        } else {
            holder.setVisible(urlViewId, false);
            // The second action is hidden here; the other branch sets it visible again.
            holder.setVisible(secondActionId, false);
        }
        // The first action follows the same condition as the second, so both icons show or hide
        // together.
        holder.setVisible(firstActionId, hasExtra);

        // Shared by all four views; taps on the title view reach this code but call neither
        // listener method.
        View.OnClickListener clickListener = new PerViewClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Tapping the URL toggles between collapsed and expanded display
                if (urlViewId == v.getId() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    final TextView textView = (TextView) v;
                    // A max of two lines or fewer marks the collapsed state, which
                    // createViewHolder sets at first.
                    final boolean shouldExpand = textView.getMaxLines() <= 2;
                    final float textSize;
                    if (shouldExpand) {
                        final int length = textView.getText().length();
                        final int maxCharsPerLine = 40;
                        // Lines are the length divided by 40, rounded up, then held between 3 and
                        // 12, with smaller text for taller blocks. Example: 130 characters give 4
                        // lines at 14sp, 300 give 8 lines at 12sp, and 1000 give 25, capped at 12
                        // lines, at 12sp.
                        final int minLines = Math.min(12, Math.max(3, (int) Math.ceil((double) length / maxCharsPerLine)));
                        textSize = minLines >= 8 ? 12 : minLines >= 5 ? 13 : 14;
                        textView.setMaxLines(minLines);
                    } else {
                        // Collapsing restores 14sp and two lines, the same values createViewHolder
                        // gives the url view; a change to one must be matched in the other.
                        textSize = 14;
                        textView.setMaxLines(2);
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                }
                if (listener == null) return;

                if (getFirstActionId() == v.getId()) {
                    listener.onFirstAction();
                } else if (getSecondActionId() == v.getId()) {
                    listener.onSecondAction();
                }
            }
        };
        holder.findView(firstActionId).setOnClickListener(clickListener);
        holder.findView(secondActionId).setOnClickListener(clickListener);
        holder.findView(titleViewId).setOnClickListener(clickListener);
        holder.findView(urlViewId).setOnClickListener(clickListener);
        
        // Copies this bind's url, if any, and consumes the long press by returning true, so no
        // click follows it.
        holder.findView(titleViewId).setOnLongClickListener(v -> {
            if (url != null && !url.isEmpty()) {
                UiMessages.copyWithMessageRes(context, url, R.string.str03a9);
            }
            return true;
        });
        
        // Copies the item's title, the text shown in the url view, without checking it for null or
        // empty first.
        holder.findView(urlViewId).setOnLongClickListener(v -> {
            UiMessages.copyWithMessageRes(context, title, R.string.str03aa);
            return true;
        });
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        final RelativeLayout container = (RelativeLayout) new ViewAnchor<>(new RelativeLayout(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)).getView();

        // Both action icons are square at this dimension, with the second dimension as side
        // padding.
        final int actionSize = ResourceUtils.getDimen(context, R.dimen.dimen0054);
        final int actionPadding = ResourceUtils.getDimen(context, R.dimen.dimen0053);
        ImageView first = (ImageView) new ViewAnchor<>(new ImageView(context), new RelativeLayout.LayoutParams(actionSize, actionSize))
                .setId(firstActionId)
                .setContentDescription(context.getString(R.string.str027d))
                .setPaddingHorizontal(actionPadding)
                .setBackgroundRes(R.drawable.draw0010)
                .setCenter(152)
                .apply((v) -> {
                    ViewStyles.tintImageAccent(v);
                    v.setImageDrawable(app.theme.ThemeDrawables.getIcon(context, R.drawable.draw0074, R.string.str036e));
                })
                .getView();
        
        // The second action is laid out relative to the first through setRules, so the first must
        // have its id set before this line.
        ImageView second = (ImageView) new ViewAnchor<>(new ImageView(context), new RelativeLayout.LayoutParams(actionSize, actionSize))
                .setId(secondActionId)
                .setContentDescription(context.getString(R.string.str001c))
                .setPaddingHorizontal(actionPadding)
                .setBackgroundRes(R.drawable.draw0010)
                .setCenter(144)
                .setRules(4, first.getId())
                .setAlignWithParent(true)
                .apply((v) -> {
                            ViewStyles.tintImageAccent(v);
                            v.setImageDrawable(app.theme.ThemeDrawables.getIcon(context, R.drawable.draw0052, R.string.str0338));
                })
                .getView();
        
        // Title and url views are positioned relative to the action icons and to each other by id,
        // so each referenced view gets its id before the rule that names it.
        TextView titleView = (TextView) new ViewAnchor<>(new TextView(context), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(titleViewId)
                .setPaddingTopUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
                .setPaddingBottomUnit(TypedValue.COMPLEX_UNIT_DIP, 2)
                .setPaddingStartUnit(TypedValue.COMPLEX_UNIT_DIP, 16)
                .setPaddingEndUnit(TypedValue.COMPLEX_UNIT_DIP, 4)
                .setRules(4, second.getId())
                .apply((v) -> {
                    v.setTextSize(TypedValue.COMPLEX_UNIT_PX, ThemeDrawables.getLargeSize(context));
                    v.setLineSpacing(ViewUtils.dpToPx(context, 2.0F), 1.0F);
                    v.setTextColor(ThemeDrawables.getTextColor(context));
                    v.setMaxLines(2);
                    v.setEllipsize(TextUtils.TruncateAt.END);

                    ViewStyles.setTextDirectionRtl(v);
                    TextStyles.refreshTypeface(v);
                })
                .getView();
        
        TextView urlView = (TextView) new ViewAnchor<>(new TextView(context), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setId(urlViewId)
                .setPaddingTopUnit(TypedValue.COMPLEX_UNIT_DIP, 2)
                .setPaddingBottomUnit(TypedValue.COMPLEX_UNIT_DIP, 2)
                .setPaddingStartUnit(TypedValue.COMPLEX_UNIT_DIP, 4)
                .setPaddingEndUnit(TypedValue.COMPLEX_UNIT_DIP, 4)
                .setStartMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
                .setBottomMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 8)
                .setRules(4, second.getId())
                .setRules(32, titleView.getId())
                .setBackgroundRes(R.drawable.draw0001)
                .apply((v) -> {
                    v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    v.setLineSpacing(ViewUtils.dpToPx(context, 2.0F), 1.0F);
                    v.setTextColor(ThemeDrawables.getIconColor(context));
                    v.setMaxLines(2);
                    v.setEllipsize(TextUtils.TruncateAt.END);

                    ViewStyles.setTextDirectionRtl(v);
                    TextStyles.refreshTypeface(v);
                })
                .getView();

        // RelativeLayout places children by their rules, not by add order; the order only decides
        // which child is drawn on top.
        container.addView(first);
        container.addView(second);
        container.addView(urlView);
        container.addView(titleView);
        
        return new ItemViewHolder(container);
    }

    public void setListener(LinkActionListener listener) {
        this.listener = listener;
    }

    /**
     * Read by the shared click handler to tell the two action icons apart.
     */
    public static int getFirstActionId() {
        return firstActionId;
    }

    public static int getSecondActionId() {
        return secondActionId;
    }

    public static int getUrlViewId() {
        return urlViewId;
    }
}
