/*
 * Horizontal-style adapter that shows a fixed palette of round colour swatches and marks at most
 * one of them as selected. The constructor fills the list with a transparent entry, a
 * DefaultColorItem and 22 named colours. bindItem picks a drawable by item type: an outline ring
 * for transparent, a filled shape for other colours, and a ringed check-style icon for the default
 * entry. It then draws a highlight background when the row's position equals selectedIndex.
 * selectItem and setSelectedIndex change the selection and refresh both the old row and the new
 * row.
 */
package app.ui.prefs.swatch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.list.SingleLayoutAdapter;
import app.ui.list.ViewFactory;
import app.ui.list.ItemViewHolder;
import app.ui.prefs.model.color.ColorItem;
import app.ui.prefs.model.color.DefaultColorItem;
import app.ui.prefs.model.color.NamedColorItem;
import app.ui.util.ResourceUtils;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import mark.viz.gp.R;

public class ColorSwatchAdapter extends SingleLayoutAdapter<ColorItem> {

    /**
     * -1 means nothing is selected. Assigning this field directly does not refresh any rows;
     * setSelectedIndex does.
     */
    public int selectedIndex = -1;

    public ColorSwatchAdapter(Context context) {
        // The superclass starts with an empty list; setItems at the end replaces it with the
        // palette.
        super(ViewFactory.iconType(), new ArrayList<>());

        // Positions in this list are the indexes stored in selectedIndex: 0 is the transparent
        // entry, 1 the default entry, and 2 onward the named colours. Each colour is a packed ARGB
        // int written in signed decimal.
        List<ColorItem> array = new ArrayList<>();
        array.add(new NamedColorItem(Color.TRANSPARENT, context.getString(R.string.str00dc)));
        array.add(new DefaultColorItem());
        array.add(new NamedColorItem(-13928247, "Classic blue"));
        array.add(new NamedColorItem(-13287859, "Indigo"));
        array.add(new NamedColorItem(-7707309, "Leather"));
        array.add(new NamedColorItem(-4162752, "Walnut"));
        array.add(new NamedColorItem(-1919870, "Birch"));
        array.add(new NamedColorItem(-11776948, "Limestone"));
        array.add(new NamedColorItem(-3848376, "Red"));
        array.add(new NamedColorItem(-482746, "Orange"));
        array.add(new NamedColorItem(-79799, "Yellow"));
        array.add(new NamedColorItem(-4931980, "Green"));
        array.add(new NamedColorItem(-9780028, "Cyan"));
        array.add(new NamedColorItem(-10391622, "Blue"));
        array.add(new NamedColorItem(-6592854, "Purple"));
        array.add(new NamedColorItem(-3432857, "Brown"));
        array.add(new NamedColorItem(-6578261, "Light grey"));
        array.add(new NamedColorItem(-9876171, "Maroon"));
        array.add(new NamedColorItem(-6801101, "Light Pink"));
        array.add(new NamedColorItem(-2519416, "Carnation"));
        array.add(new NamedColorItem(-2121393, "Hay"));
        array.add(new NamedColorItem(-10790341, "Tawny"));
        array.add(new NamedColorItem(-4480632, "Light brown"));
        array.add(new NamedColorItem(-10727322, "Deep purple"));
        setItems(array);
    }

    @Override
    public void bindItem(@NonNull ItemViewHolder holder, ColorItem item, int position) {
        Context context = holder.itemView.getContext();

        // override item
        holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewUtils.dpToPx(context, 48.0F), ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView icon = (ImageView) holder.findView(ViewFactory.ICON_ID);

        if (item instanceof NamedColorItem) {
            NamedColorItem ni = (NamedColorItem) item;

            int strokeColor = ni.getColor();
            Drawable d;
            // A transparent fill would be invisible, so that entry is drawn as a 1dp ring in the
            // themed colour; every other colour gets a solid shape with no stroke.
            if (strokeColor == Color.TRANSPARENT) {
                // overwrite stroke
                strokeColor = ThemeUtils.resolveThemeData(context, R.attr.attr0023);
                d = createSwatchDrawable(context, Color.TRANSPARENT,
                        strokeColor, 1);
            } else {
                d = createSolidDrawable(context, strokeColor);
            }
            icon.setImageDrawable(d);
            icon.setContentDescription(ni.getName());
        } else if (item instanceof DefaultColorItem) {
            // 直接显示选中后的形态
            icon.setImageDrawable(createSelectedDrawable(context));
            icon.setContentDescription(context.getString(R.string.str0274));
        }

        // Selection only changes the background behind the icon: a solid color0026 fill when
        // selected, otherwise the draw0010 drawable.
        boolean selected = (selectedIndex == position);
        ViewUtils.setBackground(icon, selected
                ? createSolidDrawable(context, ResourceUtils.getColor(context, R.color.color0026))
                : ResourceUtils.getDrawable(context, R.drawable.draw0010));
    }

    /**
     * Passing a transparent stroke makes createSwatchDrawable skip setStroke, so the width of 0 is
     * never used.
     */
    public final Drawable createSolidDrawable(Context context, @ColorInt int color) {
        return createSwatchDrawable(context,
                color, Color.TRANSPARENT, 0);
    }

    /**
     * The corner radius of 32dp is more than half the 48dp cell width, so the shape renders fully
     * rounded. strokeWidth is given in dp and converted to px here.
     */
    public final Drawable createSwatchDrawable(Context context,
                                               @ColorInt int fillColor,
                                               @ColorInt int strokeColor,
                                               int strokeWidth) {
        GradientDrawable dr = new GradientDrawable();
        dr.setColor(fillColor);
        dr.setCornerRadius(ViewUtils.dpToPx(context, 32.0F));

        // A transparent stroke colour means "no stroke", so a transparent outline can never be
        // requested.
        if (strokeColor != Color.TRANSPARENT) {
            dr.setStroke(ViewUtils.dpToPx(context, strokeWidth), strokeColor);
        }
        return dr;
    }

    /**
     * Stacks a 2dp themed ring under the draw0057 icon. The icon is tinted with the same themed
     * colour using SRC_IN, which keeps the icon's shape and replaces its colour, and it is inset
     * 16dp on every side.
     */
    public final Drawable createSelectedDrawable(Context context) {
        @ColorInt int strokeColor = ThemeUtils.resolveThemeData(context, R.attr.attr0023);
        Drawable underground = createSwatchDrawable(context,
                Color.TRANSPARENT, strokeColor, 2);
        Drawable foreground = ResourceUtils.getDrawable(context, R.drawable.draw0057);

        if (foreground != null) {
            foreground.setColorFilter(strokeColor, PorterDuff.Mode.SRC_IN);
        }

        LayerDrawable dr = new LayerDrawable(new Drawable[]{underground, foreground});
        // 前景的padding
        int inset = ViewUtils.dpToPx(context, 16.0F);
        dr.setLayerInset(1, inset, inset, inset, inset);
        return dr;
    }

    @Nullable
    public ColorItem getSelectedItem() {
        // Returns null for -1 and for any index outside the current item count.
        return (selectedIndex >= 0 && selectedIndex < getItemCount())
                ? getItem(selectedIndex)
                : null;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Null clears the selection. Otherwise it does a linear equals search and selects the first
     * match; an item that is not found leaves the current selection unchanged.
     */
    public void selectItem(@Nullable ColorItem item) {
        if (item == null) {
            setSelectedIndex(-1);
        } else {
            for (int i = 0, c = getItemCount(); i < c; i++) {
                if (item.equals(getItem(i))) {
                    setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    /**
     * Returns early when nothing changes. Otherwise it notifies both the previous and the new
     * position, so the old highlight is redrawn as well as the new one.
     */
    public void setSelectedIndex(int index) {
        int prev = selectedIndex;
        if (prev == index) {
            return;
        }

        selectedIndex = index;
        notifyItemChanged(prev);
        notifyItemChanged(index);
    }
}
