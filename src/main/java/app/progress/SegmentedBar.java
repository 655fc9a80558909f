/*
 * A horizontal row of equal-width items, each a TextView with a label over a fixed-size icon, of
 * which one can be highlighted. Sizes, colors, padding and margins come from layout attributes or
 * setters; the setItems methods resolve resource ids into drawables and rebuild every child from
 * the current values. updateItemStyle gives each child its colors, and setHighlighted moves the
 * style between children using the highlighted field as a child index. A click on a child
 * highlights it first and then notifies the listener.
 */
package app.progress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.util.ResourceUtils;
import mark.viz.gp.R;

import java.util.Arrays;

public class SegmentedBar extends LinearLayout {

	public Drawable itemBackground;
	public int itemTextSize;
	public int itemTextColor;
	public int itemHighlightColor;
	public int itemDrawableTint;
	public int itemDrawablePadding;
	public int itemDrawableWidth;
	public int itemDrawableHeight;
	public final int[] itemPadding = new int[4];// left,top,right,bottom
	public final int[] itemMargins = new int[4];// left,top,right,bottom
	/**
	 * Child index of the highlighted item; -1 means none. setHighlighted relies on this matching
	 * the real children.
	 */
	public int highlighted = -1;
	/**
	 * Called after every click, even when the clicked item was already highlighted.
	 */
	public OnHighlightChangedListener highlightChangedListener;
	
	public interface OnHighlightChangedListener{
		void onItemSelected(int index);
	}
	
	
	public SegmentedBar(Context context) {
		this(context,null);
	}

	public SegmentedBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SegmentedBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle, 0);
	}
	
	/**
	 * Fills the fields from the SegmentedBar styleable. Defaults given in dp are scaled by display
	 * density, while the text size default of 14 is already in pixels.
	 */
	public final void readAttributes(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes){
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.SegmentedBar);
		itemDrawableTint = typedArray.getColor(3, 0);
		itemTextSize = typedArray.getDimensionPixelSize(9, 14);
		itemTextColor = typedArray.getColor(8, Color.BLACK);
		itemHighlightColor = typedArray.getColor(5, Color.BLUE);
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		itemDrawablePadding = typedArray.getDimensionPixelSize(7,
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,metrics));
		// For example, at density 2.0 the 48dp default becomes 96px, and the drawable height falls
		// back to the width when its own attribute is missing.
		int defaultSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,metrics);
		int size = typedArray.getDimensionPixelSize(4, defaultSize);
		itemDrawableWidth = size;
		itemDrawableHeight =  typedArray.getDimensionPixelSize(1, size);
		int padding = typedArray.getDimensionPixelSize(7,
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,metrics));
		Arrays.fill(itemPadding, padding);
		padding = typedArray.getDimensionPixelSize(6,
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,metrics));
		Arrays.fill(itemMargins, padding);
		// May be null when the attribute is absent, and setItemsWithDrawables then gives items no
		// background.
		itemBackground = typedArray.getDrawable(0);
		typedArray.recycle();
	}
	
	public void setItemsFromResources(int stringArrayId, int[] drawablesId, int highlightedIndex){
		String[] labels = getContext().getResources().getStringArray(stringArrayId);
		setItemsWithDrawableIds(labels, drawablesId, highlightedIndex);
	}

	public void setItemsWithDrawableIds(String[] labels, int[] drawables, int highlightedIndex){
		Drawable[] drawableArray = new Drawable[drawables.length];
		for(int i=0;i<drawableArray.length;i++){
			drawableArray[i] = ResourceUtils.getDrawable(getContext(), drawables[i]);
		}
		setItemsWithDrawables(labels, drawableArray, highlightedIndex);
	}
	
	/**
	 * Drops the old children and builds one TextView per label. The drawables array must hold at
	 * least as many entries as labels, none of them null, because each one is given bounds.
	 */
	public void setItemsWithDrawables(String[] labels, Drawable[] drawables, int highlightedIndex){
		removeAllViews();
		highlighted = highlightedIndex;
		int count = labels.length;
		// A width of 0 with weight 1 makes every item take an equal share of the bar's width.
		LayoutParams itemParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);

		itemParams.leftMargin = itemMargins[0];
		itemParams.topMargin = itemMargins[1];
		itemParams.rightMargin = itemMargins[2];
		itemParams.bottomMargin = itemMargins[3];
		itemParams.weight = 1.0f;
		
		// If only one dimension is set, the icon becomes square: width 0 with height 32 gives a
		// 32x32 icon.
		if(itemDrawableWidth==0){
			itemDrawableWidth = itemDrawableHeight;
		}
		if(itemDrawableHeight==0){
			itemDrawableHeight = itemDrawableWidth;
		}
		
		for(int i=0;i<count;i++){
			Drawable drawable = drawables[i];
			// Explicit bounds are required because setCompoundDrawables uses the drawable's bounds
			// as they are.
			drawable.setBounds(0, 0, itemDrawableWidth, itemDrawableHeight);
			final TextView textView = new TextView(getContext());
			textView.setText(labels[i]);
			textView.setCompoundDrawables(null, drawable, null, null);
			textView.setGravity(Gravity.CENTER);
			// The stored size is applied in pixels.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemTextSize);
			textView.setPadding(itemPadding[0], itemPadding[1], itemPadding[2], itemPadding[3]);
			textView.setCompoundDrawablePadding(itemDrawablePadding);
			textView.setLayoutParams(itemParams);
			textView.setMaxLines(1);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			// Each item gets its own drawable built from the background's constant state, so
			// pressed or focused states on one item do not show on the others.
			Drawable background = itemBackground==null ? null : itemBackground.mutate().getConstantState().newDrawable();
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
				textView.setBackgroundDrawable(background);
			}else{
				textView.setBackground(background);
			}
			textView.setClickable(true);
			textView.setFocusable(true);
			
			final int index = i;
			// Highlights before notifying, so a listener calling getHighlighted already sees the
			// new index.
			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setHighlighted(index);
					if(highlightChangedListener!=null){
						highlightChangedListener.onItemSelected(index);
					}
				}
			});
			
			// Styles come from the index passed in, which becomes the highlighted field for later
			// setHighlighted calls.
			updateItemStyle(textView, i==highlightedIndex);
			addView(textView);
		}
	}
	
	/**
	 * Ignores a null view, which lets setHighlighted pass getChildAt results for -1 or
	 * out-of-range indices.
	 */
	public final void updateItemStyle(TextView textView, boolean highlighted){
		if(textView==null){
			return;
		}
			
		textView.setTextColor(highlighted?itemHighlightColor:itemTextColor);
		textView.setTypeface(Typeface.defaultFromStyle(highlighted?Typeface.BOLD:Typeface.NORMAL));
		
		// Index 1 is the top compound drawable, where setItemsWithDrawables places the icon.
		Drawable drawable = textView.getCompoundDrawables()[1];
		if(drawable!=null){
			// With a tint set, the highlighted icon takes the highlight color and the others the
			// tint. With tint 0 the filter is cleared, so icons keep their own colors even when
			// highlighted.
			if(itemDrawableTint!=0){
				drawable.setColorFilter(highlighted?itemHighlightColor:itemDrawableTint, PorterDuff.Mode.SRC_ATOP);
			}else{
				drawable.setColorFilter(null);
			}	
		}
	}
	
	public int getHighlighted(){
		return highlighted;
	}
	
	public void setHighlightChangedListener(OnHighlightChangedListener listener){
		highlightChangedListener = listener;
	}
	
	/**
	 * Restyles only the old and new children and does not call the listener.
	 */
	public void setHighlighted(int index){
		if(index==highlighted) return;
		updateItemStyle(((TextView)getChildAt(highlighted)), false);
		updateItemStyle(((TextView)getChildAt(index)), true);
		highlighted = index;
	}	
	
	/**
	 * Like the other setters below, this changes only a field. The new value affects items built
	 * by the next setItems call; the colors and tint also reach existing items the next time
	 * updateItemStyle runs.
	 */
	public void setItemBackground(Drawable background){
		itemBackground = background;
	}
	
	public void setItemBackgroundResource(int resId){
		if(resId==0){
			return;
		}
		itemBackground = ResourceUtils.getDrawable(getContext(), resId);
	}
	
	public void setItemDrawablePadding(int padding){
		itemDrawablePadding = padding;
	}
	
	public void setItemDrawableTint(int tint){
		itemDrawableTint = tint;
	}
	
	public void setItemDrawableWidth(int width){
		itemDrawableWidth = width;
	}
	
	public void setItemDrawaleHeight(int height){
		itemDrawableHeight = height;
	}
	
	public void setItemHighlightColor(int color){
		itemHighlightColor = color;
	}
	
	public void setItemTextColor(int color){
		itemTextColor = color;
	}
	
	/**
	 * Stored as given and later applied as a pixel size.
	 */
	public void setItemTextSize(int sp){
		itemTextSize = sp;
	}
}
