/*
 * Builds and binds a horizontal row of color swatches, one per COLORS entry, and keeps one of them
 * highlighted with a border. createViewHolder adds the swatches in array order, so child i always
 * shows COLORS[i]. bind reattaches click handlers, redraws every swatch plain, then highlights the
 * swatch whose color equals the item's value. A tap reads the color back from the swatch's tag,
 * tells the listener, and moves the highlight through updateSelection. selectedIndex and darkMode
 * belong to the binder instance, not to a row, and darkMode is read only when a drawable is built.
 */
package app.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.ui.list.ItemViewHolder;
import app.anchor.ViewAnchor;
import app.ui.util.ArrayUtils;
import app.ui.util.ResourceUtils;
import app.ui.util.ViewUtils;
import app.ui.theme.ThemeDrawables;

import app.ui.itemlist.BaseBinder;

import mark.viz.gp.R;

public class ColorPickerDelegate extends BaseBinder<ColorIndexItem, ItemViewHolder> {
    public boolean darkMode;
    /**
     * Array position doubles as child position in the row, so ArrayUtils.indexOf on this array
     * gives the swatch to redraw; reordering or resizing it changes which child each index
     * reaches.
     */
    public static final int[] COLORS = {
            Color.TRANSPARENT,
            0xFFF8F1E3,
            0xFFC0EDC7,
            0xFF4A4A4D,
            0xFF121212
    };
    
    public interface ColorSelectListener {
        void onColorSelected(int color);
    }
    
    public ColorSelectListener listener = null;
    /**
     * Minus one means no swatch is highlighted; updateSelection ignores any index outside 0 to
     * COLORS.length - 1.
     */
    public int selectedIndex = -1;
    
    /**
     * In dark mode every color except transparent is blended with opaque black at a 0.3 ratio
     * before drawing. All four corners share the theme's default radius, and the 2dp stroke uses
     * the theme border color when selected and a resource color otherwise, so selection changes
     * only the outline.
     */
    public final Drawable createSwatchDrawable(Context context, int color, boolean selected) {
        int displayColor = color;
        if (color != Color.TRANSPARENT && darkMode) {
            displayColor = ViewUtils.blendColors(color, 0xFF000000, 0.3f);
        }
        
        GradientDrawable gradient = new GradientDrawable();
        gradient.setShape(GradientDrawable.RECTANGLE);
        float radius = ThemeDrawables.getDefaultCornerRadius(context);
        // GradientDrawable expects eight values here, an x and a y radius for each of the four
        // corners.
        gradient.setCornerRadii(new float[] { 
                radius,
                radius,
                radius,
                radius,
                radius,
                radius,
                radius,
                radius
        });
        gradient.setColor(displayColor);
        int strokeColor = selected 
                ? ThemeDrawables.getBorderColor(context)
                : ResourceUtils.getColor(context, R.color.color0012);
        gradient.setStroke(ViewUtils.dpToPx(context, 2), strokeColor);
        
        return gradient;
    }
    
    /**
     * Zero width with weight 1 splits the row evenly among the swatches; each is 42dp high with
     * 8dp side margins.
     */
    public final View createSwatch(Context context, int color) {
        View swatch = new ViewAnchor<>(new View(context), new LinearLayout.LayoutParams(0, ViewUtils.dpToPx(context, 42)))
                .setWeight(1.0f)
                .setHorizontalMarginUnit(TypedValue.COMPLEX_UNIT_DIP, 8)
                .apply(v -> applySwatch(color, context, v))
                .getView();
        
        return swatch;
    }

    private void applySwatch(int color, Context context, View swatch) {
        // The raw color int travels in the tag: onSwatchClicked and updateSelection read it back,
        // and updateSelection unboxes it with no check, so every swatch needs this tag before it
        // can be redrawn.
        swatch.setTag(color);
        ViewUtils.setBackground(swatch, createSwatchDrawable(context, color, false));
    }
    
    /**
     * Taps on views without an Integer tag do nothing. The listener hears the color before the
     * highlight moves, and the cast of getParent assumes the swatch sits directly inside the row's
     * LinearLayout.
     */
    private void onSwatchClicked(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            int color = (Integer) tag;
            
            if (listener != null) {
                listener.onColorSelected(color);
            }
            
            int index = ArrayUtils.indexOf(COLORS, color);
            LinearLayout container = (LinearLayout) v.getParent();
            updateSelection(container, index);
        }
    }
    
    /**
     * Only two children are redrawn: the old index plain and the new one with the selected border.
     * Example: selectedIndex 1 and newIndex 3 redraw child 1 plain and child 3 outlined, leaving
     * selectedIndex at 3; newIndex -1 only clears the old swatch.
     */
    public final void updateSelection(LinearLayout container, int newIndex) {
        // The early return assumes the views still show selectedIndex; bind clears the row and
        // resets selectedIndex first, so a new row is always redrawn.
        if (this.selectedIndex == newIndex) {
            return;
        }
        Context context = container.getContext();
        int oldIndex = this.selectedIndex;
        this.selectedIndex = newIndex;
        
        if (oldIndex >= 0 && oldIndex < COLORS.length) {
            View oldSwatch = container.getChildAt(oldIndex);
            if (oldSwatch != null) {
                int oldColor = (Integer) oldSwatch.getTag();
                ViewUtils.setBackground(oldSwatch, createSwatchDrawable(context, oldColor, false));
            }
        }
        
        if (this.selectedIndex >= 0 && this.selectedIndex < COLORS.length) {
            View newSwatch = container.getChildAt(this.selectedIndex);
            if (newSwatch != null) {
                int newColor = (Integer) newSwatch.getTag();
                ViewUtils.setBackground(newSwatch, createSwatchDrawable(context, newColor, true));
            }
        }
        
    }

    @Override
    public void bind(ItemViewHolder holder, ColorIndexItem item) {
        // The row may be recycled from another item, so every swatch gets its handler and a plain
        // background again; the loop indexes COLORS by child position and relies on
        // createViewHolder having added exactly one child per color.
        LinearLayout container = (LinearLayout)holder.itemView;

        {
            View.OnClickListener listenerAgain = this::onSwatchClicked;

            int count = container.getChildCount();
            for (int i = 0; i < count; i++) {
                container.getChildAt(i).setOnClickListener(listenerAgain);
                applySwatch(COLORS[i], container.getContext(), container.getChildAt(i));
            }
        }

        this.selectedIndex = -1;
        updateSelection(container, ArrayUtils.indexOf(COLORS, item.getValue()));
    }

    @Override
    public ItemViewHolder createViewHolder(Context context, ViewGroup parent) {
        // Children are added in COLORS order, which keeps child index equal to array index for
        // bind and updateSelection.
        LinearLayout container = (LinearLayout) new ViewAnchor<>(new LinearLayout(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .setGravity(Gravity.CENTER_VERTICAL)
                .setPaddingHorizontalUnit(TypedValue.COMPLEX_UNIT_DIP, 8)
                .setPaddingVerticalUnit(TypedValue.COMPLEX_UNIT_DIP, 12)
                .getView();
        
        for (int color : COLORS) {
            container.addView(createSwatch(context, color));
        }
        
        return new ItemViewHolder(container);
    }
    
    public void setListener(ColorSelectListener l) {
        this.listener = l;
    }
    
    /**
     * Affects only drawables built afterwards; swatches already on screen keep their colors until
     * the next bind or selection change redraws them.
     */
    public void setDarkMode(boolean dark) {
        this.darkMode = dark;
    }
}
