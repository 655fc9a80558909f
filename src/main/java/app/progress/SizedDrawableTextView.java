/*
 * A TextView that scales and tints its compound drawables. Every path through setCompoundDrawables
 * or setCompoundDrawablesRelative first gives each drawable bounds from the configured width and
 * height, keeping the drawable's aspect ratio when only one of them is set. applyDrawables and the
 * setters re-submit the current drawables so that new sizes or tints take effect.
 */
package app.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import app.ui.util.DrawableUtils;
import mark.viz.gp.R;

public class SizedDrawableTextView extends TextView {
	
	/**
	 * Sizes in pixels; 0 or less means unset.
	 */
	public float drawableWidth;
	public float drawableHeight;
	public int drawableTint;
	
	public SizedDrawableTextView(Context context) {
		this(context, null);
	}
	
	public SizedDrawableTextView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public SizedDrawableTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SizedDrawableTextView);
		drawableWidth = typedArray.getDimension(2, 0);
		drawableHeight = typedArray.getDimension(0, 0);
		drawableTint = typedArray.getColor(1, 0);
		typedArray.recycle();
		
		// Drawables applied while the super constructor ran saw zero sizes and no tint, so they
		// are re-applied now that the attributes are read.
		applyDrawables();
	}
	
	/**
	 * An explicit height wins. Otherwise, with a width of 24 and an intrinsic size of 48x32, the
	 * height is 32 * (24 / 48) = 16. With neither set, the intrinsic height is returned unchanged.
	 */
	public final int computeDrawableHeight(Drawable drawable){
		if(drawable==null) return 0;
		
		if(drawableHeight>0){
			return (int)drawableHeight;
		}
		
		if(drawableWidth>0){
			// Drawables with no intrinsic width cannot be scaled, so they become square.
			if(drawable.getIntrinsicWidth()<=0){
				return (int) drawableWidth;
			}
			return (int)(drawable.getIntrinsicHeight() * (drawableWidth / drawable.getIntrinsicWidth()));
		}
		
		return drawable.getIntrinsicHeight();
	}
	
	/**
	 * Mirror of computeDrawableHeight with the roles of width and height swapped.
	 */
	public final int computeDrawableWidth(Drawable drawable){
		if(drawable==null){
			return 0;
		}
			
		if(drawableWidth>0){
			return (int)drawableWidth;
		}
		
		if(drawableHeight>0){
			if(drawable.getIntrinsicHeight()<=0){
				return (int)drawableHeight;		
			}
			return (int)(drawable.getIntrinsicWidth() * (drawableHeight / drawable.getIntrinsicHeight()));
		}
		
		return drawable.getIntrinsicWidth();
	}
	
	/**
	 * A tint of 0 means tinting is skipped.
	 */
	public final void applyDrawableBounds(Drawable drawable, int tint, int width, int height){
		if(drawable==null) return;
		
		if(tint!=0){
			DrawableUtils.setTint(drawable, tint);
		}
		drawable.setBounds(0, 0, width, height);
	}
	
	public void setDrawableSize(float width, float height){
		drawableHeight = height;
		drawableWidth = width;
		
		applyDrawables();
	}
	
	public final void applyDrawables(){
		// With no size configured there is nothing to re-apply, so a tint change waits for the
		// next setCompoundDrawables call.
		if(drawableWidth>0||drawableHeight>0){
			Drawable[] drawables = getCompoundDrawables();
			// setting the drawables again lets setCompoundDrawables apply size and tint
			setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
		}
	}
	
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right,
			Drawable bottom) {
		// Bounds must be set before the superclass call, which reads them to lay out the
		// drawables.
		applyDrawableBounds(left, drawableTint, computeDrawableWidth(left), computeDrawableHeight(left));
		applyDrawableBounds(right, drawableTint, computeDrawableWidth(right), computeDrawableHeight(right));
		applyDrawableBounds(top, drawableTint, computeDrawableWidth(top), computeDrawableHeight(top));
		applyDrawableBounds(bottom, drawableTint, computeDrawableWidth(bottom), computeDrawableHeight(bottom));
		super.setCompoundDrawables(left, top, right, bottom);
	}
	
	@Override
	public void setCompoundDrawablesRelative(Drawable start, Drawable top,
			Drawable end, Drawable bottom) {
		applyDrawableBounds(start, drawableTint, computeDrawableWidth(start), computeDrawableHeight(start));
		applyDrawableBounds(end, drawableTint, computeDrawableWidth(end), computeDrawableHeight(end));
		applyDrawableBounds(top, drawableTint, computeDrawableWidth(top), computeDrawableHeight(top));
		applyDrawableBounds(bottom, drawableTint, computeDrawableWidth(bottom), computeDrawableHeight(bottom));
		super.setCompoundDrawablesRelative(start, top, end, bottom);
	}
	
	public void setDrawableTint(int tint){
		if(drawableTint==tint) return;
		
		drawableTint = tint;
		
		applyDrawables();
	}
}
