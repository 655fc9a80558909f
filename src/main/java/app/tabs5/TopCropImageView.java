/*
 * Scales its image uniformly so it covers the whole padded area, anchored at the top-left, so any
 * overflow is cut off at the bottom or right. The scale is recomputed on every setFrame, and
 * refreshMatrix forces it from the current size.
 */
package app.tabs5;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import timber.log.Timber;

public class TopCropImageView extends ImageView {

  public int lastViewWidth;
  public float scale;

  public TopCropImageView(Context context) {
    super(context);
    configureScaleType();
  }

  public void refreshMatrix() {
    recomputeMatrix(false, getWidth(), getHeight());
  }

  public final void configureScaleType() {
    setScaleType(ScaleType.MATRIX);
  }

  public final void recomputeMatrix(boolean limitWidth, int w, int h) {
    Drawable d = getDrawable();
    if (d == null) {
      return;
    }
    Matrix m = getImageMatrix();
    int viewWidth = w - getPaddingLeft() - getPaddingRight();
    int viewHeight = h - getPaddingTop() - getPaddingBottom();
    int drawableWidth = d.getIntrinsicWidth();
    int drawableHeight = d.getIntrinsicHeight();
    float s;
    // Zero sizes, or a drawable without intrinsic dimensions, leave the matrix unchanged.
    if (viewHeight > 0 && viewWidth > 0 && drawableWidth > 0 && drawableHeight > 0) {
      // Picks the larger of the two ratios so the image fills both dimensions; a 100x200 area with
      // a 100x100 drawable gives 200/100 = 2.0.
      if (viewHeight * drawableWidth > viewWidth * drawableHeight) {
        s = (float) viewHeight / (float) drawableHeight;
      } else {
        s = (float) viewWidth / (float) drawableWidth;
      }
      if (s != scale) {
        // During layout, keep a larger scale while the width is unchanged
        if (limitWidth) {
          if (lastViewWidth == w) {
            if (scale > s) {
              return;
            }
          }
        }
        lastViewWidth = viewWidth;
        scale = s;
        m.setScale(scale, scale);
        setImageMatrix(m);
        Timber.d(
            "TopCropImageView recomputeImgMatrix: %s, view=%dx%d, drawable=%dx%d",
            s, viewWidth, viewHeight, drawableWidth, drawableHeight);
      }
    }
  }

  @Override
  public boolean setFrame(int l, int t, int r, int b) {
    // Uses the incoming frame size before it is applied, with limitWidth set so a smaller scale
    // can be skipped during layout.
    recomputeMatrix(true, r - l, b - t);
    return super.setFrame(l, t, r, b);
  }
}
