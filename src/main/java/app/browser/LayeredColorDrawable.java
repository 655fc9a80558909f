/*
 * Stacks three layers, all starting as transparent ColorDrawables. The bottom layer (index 0, also
 * given layer id 1) can be swapped for any drawable and carries the insets. Index 1 holds a
 * content color and index 2 an accent color; no method here replaces those two, which keeps the
 * ColorDrawable casts on them valid.
 */
package app.browser;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;

public class LayeredColorDrawable extends LayerDrawable {
   public LayeredColorDrawable() {
      super(new Drawable[]{new ColorDrawable(0), new ColorDrawable(0), new ColorDrawable(0)});
      this.setId(0, 1);
   }

   /**
    * When the bottom layer has no constant state, the copy gets only the given color as its
    * content color. Otherwise the copy gets a fresh instance of the bottom drawable, its insets,
    * and this drawable's accent and content colors.
    */
   public LayeredColorDrawable copyWithColor(int color) {
      LayeredColorDrawable wrap = new LayeredColorDrawable();
      Drawable.ConstantState origConstantState = getDrawable(0).getConstantState();
      if (origConstantState == null) {
         wrap.setContentColor(color);
      } else {
         Drawable inner = origConstantState.newDrawable();
         wrap.setContentDrawable(inner);
         int[] insets = getLayerInsets();
         wrap.setInsets(insets[0], insets[1], insets[2], insets[3]);
         wrap.setAccentColor(getAccentColor());
         wrap.setContentColor(((ColorDrawable) getDrawable(1)).getColor());
      }

      return wrap;
   }

   /**
    * Returns left, top, right, bottom; below API 23 the inset getters do not exist, so all four
    * stay 0.
    */
   public int[] getLayerInsets() {
      int[] insets = new int[4];
      if (Build.VERSION.SDK_INT >= 23) {
         insets[0] = this.getLayerInsetLeft(0);
         insets[1] = this.getLayerInsetTop(0);
         insets[2] = this.getLayerInsetRight(0);
         insets[3] = this.getLayerInsetBottom(0);
      }

      return insets;
   }

   public int getAccentColor() {
      return ((ColorDrawable) this.getDrawable(2)).getColor();
   }

   /**
    * True once the bottom layer has been replaced by something other than a ColorDrawable.
    */
   public boolean hasImageBackground() {
      return !(this.getDrawable(0) instanceof ColorDrawable);
   }

   /**
    * A color bottom layer is just made transparent; a replaced one gets its insets zeroed and is
    * swapped back to a transparent ColorDrawable.
    */
   public final void resetBackground() {
      Drawable bgLayer = this.getDrawable(0);
      if (bgLayer instanceof ColorDrawable) {
         ((ColorDrawable) bgLayer).setColor(0);
      } else {
         this.setLayerInset(0, 0, 0, 0, 0);
         this.setDrawableByLayerId(1, new ColorDrawable(0));
      }

   }

   /**
    * Layer id 1 is the bottom layer, so this replaces index 0; null resets it instead.
    */
   public void setContentDrawable(Drawable contentDrawable) {
      if (contentDrawable == null) {
         this.resetBackground();
      } else {
         this.setDrawableByLayerId(1, contentDrawable);
      }

      // Invalidating asks the host view to redraw with the new bottom layer.
      this.invalidateDrawable(this.getDrawable(0));
   }

   public void setInsets(int left, int top, int right, int bottom) {
      this.setLayerInset(0, left, top, right, bottom);
      this.invalidateDrawable(this.getDrawable(0));
   }

   public void setAccentColor(int color) {
      ((ColorDrawable) this.getDrawable(2)).setColor(color);
   }

   public void setContentColor(int color) {
      ((ColorDrawable) this.getDrawable(1)).setColor(color);
      this.invalidateDrawable(this.getDrawable(1));
   }
}
