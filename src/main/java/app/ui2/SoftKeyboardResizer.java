/*
 * Tracks the activity's visible window frame and sets the height of its content view, the first
 * child of android.R.id.content, to follow the soft keyboard. registerLayoutListener attaches
 * adjustLayoutHeight as a global layout listener. On each layout it compares the visible height
 * with the last one, treats a jump above keyboardThreshold with little width change as the
 * keyboard opening or closing, tells listener and sets the height. release drops the view
 * references, after which adjustLayoutHeight returns early.
 */
package app.ui2;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ui.util.ViewUtils;
import app.util2.SystemBarUtils;

/**
 * Resizes the content view of an activity to the visible window frame
 * when the soft keyboard is shown or hidden.
 */
public class SoftKeyboardResizer {
	public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::adjustLayoutHeight;
	public final FrameLayout.LayoutParams contentParams;
	public final Rect visibleFrame = new Rect();

	public ViewTreeObserver treeObserver;
	public ViewGroup contentRoot;
	public View contentView;
	public int keyboardThreshold;

	public int lastVisibleHeight = 0;
	public int lastVisibleWidth = 0;
	public boolean resizeEnabled = true;
	public int originalHeight = 0;

	public boolean keyboardOpen = false;
	public KeyboardVisibilityListener listener;

	public SoftKeyboardResizer(Activity a) {
		contentRoot = a.findViewById(android.R.id.content);
		contentView = contentRoot.getChildAt(0);
		// The content child must carry FrameLayout.LayoutParams or this cast throws; the same
		// params object is edited in place later.
		contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
		// This is the declared layout height, which can be a constant such as MATCH_PARENT; it is
		// restored whenever the keyboard takes no space.
		originalHeight = contentParams.height;

		// Threshold for minimal keyboard height.
		keyboardThreshold = ViewUtils.dpToPx(a, 120);
	}

	public void release() {
		contentView = null;
		contentRoot = null;
		treeObserver = null;
	}
	
	public void unregisterLayoutListener() {
		if (treeObserver != null && treeObserver.isAlive()) {
			// removeOnGlobalLayoutListener exists from API 16; older releases only have the older
			// name.
			if (Build.VERSION.SDK_INT >= 16) {
				treeObserver.removeOnGlobalLayoutListener(layoutListener);
			} else {
				treeObserver.removeGlobalOnLayoutListener(layoutListener);
			}
		}
	}
	
	public void registerLayoutListener() {
		// The observer is fetched again if none is held or the old one is dead, and removing
		// before adding leaves one registration after repeated calls.
		if (treeObserver == null || !treeObserver.isAlive()) {
			treeObserver = contentView.getViewTreeObserver();
		}
		if (Build.VERSION.SDK_INT >= 16) {
			treeObserver.removeOnGlobalLayoutListener(layoutListener);
		} else {
			treeObserver.removeGlobalOnLayoutListener(layoutListener);
		}
		treeObserver.addOnGlobalLayoutListener(layoutListener);
	}
	
	public final void adjustLayoutHeight() {
		// After release both views are null, so this returns with no change.
		if (contentRoot == null) {
			if (contentView != null) {
				if (contentParams.height != originalHeight) {
					contentParams.height = originalHeight;
					contentView.setLayoutParams(contentParams);
				}
			}
			return;
		}
		
		// Determine how much of the app view is displayed (because of keyboard).
		contentRoot.getWindowVisibleDisplayFrame(visibleFrame);
		int visibleHeight = visibleFrame.height();
		int visibleWidth = visibleFrame.width();
		
		WindowInsetsCompat win = ViewCompat.getRootWindowInsets(contentView);
		// On Q and later, while the status bars are visible, the top and bottom system-bar insets
		// are added to the visible height.
		if (win != null && SystemBarUtils.isAtLeastQ) {
			if (win.isVisible(WindowInsetsCompat.Type.statusBars())) {
				Insets insets = win.getInsets(WindowInsetsCompat.Type.systemBars());
				visibleHeight += (insets.bottom + insets.top);
			}
		}

		// An unchanged height needs no work, and the last width is not updated either.
		if (visibleHeight == this.lastVisibleHeight) {
			return;
		}

		int targetHeight;
		// Example: at 3 px per dp the threshold is 360 px, so a drop from 2000 to 1200 (800 px)
		// counts as a keyboard change if the width moved less than 180 px.
		boolean keyboardOpening = Math.abs(this.lastVisibleHeight - visibleHeight) > keyboardThreshold;
		// On the first call both last values are 0, so the width differs by the full width and the
		// else branch keeps originalHeight while recording the sizes.
		if (keyboardOpening && Math.abs(this.lastVisibleWidth - visibleWidth) < keyboardThreshold / 2) {
			// A large change in width (e.g. orientation change) is not treated
			// as a keyboard change.
			boolean imeVisible = this.lastVisibleHeight > visibleHeight
					&& (win == null || win.isVisible(WindowInsetsCompat.Type.ime()));
			if (this.listener != null && imeVisible != this.keyboardOpen) {
				// The listener receives keyboardHidden, the inverse of imeVisible, and only when
				// the state changes.
				this.listener.onVisibilityChanged(!imeVisible);
				this.keyboardOpen = imeVisible;
			}
			if (this.resizeEnabled && imeVisible) {
				targetHeight = visibleHeight;
			} else {
				targetHeight = originalHeight;
			}
		} else {
			// Small changes while resized follow the visible height; otherwise the original height
			// stays.
			if (contentParams.height != originalHeight) {
				targetHeight = visibleHeight;
			} else {
				targetHeight = originalHeight;
			}
		}
		
		if (targetHeight != contentParams.height) {
			contentParams.height = targetHeight;
			// requestLayout is enough because contentParams is the view's own params object,
			// already changed above.
			contentView.requestLayout();
		}
		
		this.lastVisibleHeight = visibleHeight;
		this.lastVisibleWidth = visibleWidth;
	}
	
	public void setListener(KeyboardVisibilityListener listener) {
		this.listener = listener;
	}
	
	public void setResizeEnabled(boolean resizeEnabled) {
		this.resizeEnabled = resizeEnabled;
	}
	
	public interface KeyboardVisibilityListener {
		public void onVisibilityChanged(boolean keyboardHidden);
	}
}
