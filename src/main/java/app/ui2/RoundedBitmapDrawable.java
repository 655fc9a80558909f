/*
 * A drawable that paints a bitmap with rounded corners by filling a rounded rectangle with a
 * clamped BitmapShader, so only pixels inside the shape show. It draws at the bitmap's own size
 * from the canvas origin and reports that size as intrinsic; alpha and colour filter go to the
 * shared paint.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class RoundedBitmapDrawable extends Drawable {
	public Paint paint;
	public Bitmap bitmap;
	public int bitmapWidth, bitmapHeight;
	public int cornerRadius;

	public RoundedBitmapDrawable(Bitmap bitmap, int cornerRadius) {
		this.bitmap = bitmap;
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		bitmapWidth = bitmap.getWidth();
		bitmapHeight = bitmap.getHeight();
		this.cornerRadius = cornerRadius;
	}

	@Override
	public void draw(Canvas canvas) {
		// This uses the bitmap size, not getBounds(), so bounds changes neither scale nor move the
		// image; cornerRadius is in pixels on both axes.
		canvas.drawRoundRect(new RectF(0, 0, bitmapWidth, bitmapHeight), cornerRadius, cornerRadius, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Translucent, because the cut corners are transparent even for an opaque bitmap.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmapWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmapHeight;
	}
}
