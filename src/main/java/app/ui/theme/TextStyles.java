package app.ui.theme;

import android.graphics.Typeface;
import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.progress.FilterGroup;
import app.progress.TabBar;
import app.progress.TopBar;
import app.ui.util.ThemeUtils;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import inject.AppComponent2;

import mark.viz.gp.R;

/**
 * 文本样式工具类
 * 提供文本外观、字体样式和文本显示行为的封装方法
 * 包括字体应用、单行显示设置、文本颜色、文本大小和异步文本设置
 */
public class TextStyles {

	/**
	 * 线程池实例，用于异步处理文本渲染
	 * <p>
	 * 当处理大文本数据时，使用线程池执行任务可以避免阻塞主线程
	 * 使用volatile关键字确保多线程环境下的可见性和有序性
	 */
	public static volatile Executor executor;

	/**
	 * 刷新TextView的字体样式
	 * <p>
	 * 处理流程：
	 * 1. 检查TextView是否存在，若不存在则直接返回
	 * 2. 获取当前TextView的字体样式
	 * 3. 调用setTypefaceStyle方法应用字体样式
	 *
	 * @param textView 要刷新字体样式的TextView
	 */
	public static void refreshTypeface(TextView textView) {
		// Only the family is swapped; the view's current style (bold, italic) is kept, and a view
		// with no typeface is treated as NORMAL.
		if (textView == null) return;
		Typeface typeface = textView.getTypeface();
		setTypefaceStyle(textView, typeface == null ? Typeface.NORMAL : typeface.getStyle());
	}

	/**
	 * 设置TextView的字体样式
	 * <p>
	 * 处理流程：
	 * 1. 检查TextView是否存在，若不存在则直接返回
	 * 2. 获取应用默认字体
	 * 3. 应用指定字体样式到TextView
	 *
	 * @param textView       要设置字体样式的TextView
	 * @param typefaceStyle 字体样式（如Typeface.BOLD、Typeface.ITALIC等）
	 */
	public static void setTypefaceStyle(TextView textView, int typefaceStyle) {

		if (textView == null) return;

		// Falls back to Typeface.DEFAULT when the app component has no typeface, so this never
		// passes a null family.
		Typeface typeface = TextStyles.getAppTypeface();
		textView.setTypeface(typeface, typefaceStyle);

	}

	/**
	 * 递归应用字体到视图及其子视图
	 * <p>
	 * 处理流程：
	 * 1. 检查视图是否为特殊类型（RecyclerView、ListView等），是则跳过
	 * 2. 若为ViewGroup，遍历其子视图
	 * 3. 对TextView子视图应用字体刷新
	 * 4. 对ViewGroup子视图递归应用字体
	 * 5. 若为TextView，应用字体刷新
	 *
	 * @param view 要应用字体的视图
	 */
	public static void applyTypefaceRecursive(View view) {

		// These containers are skipped along with their whole subtree; their children are not
		// reached by this walk.
		if (view instanceof RecyclerView ||
				view instanceof ListView ||
				view instanceof TopBar ||
				view instanceof TabBar ||
				view instanceof FilterGroup) {
			// 跳过特殊视图
			return;
		}

		if (view instanceof ViewGroup) {

			ViewGroup viewGroup = (ViewGroup) view;

			for (int i = 0; i < viewGroup.getChildCount(); i++) {

				View child = viewGroup.getChildAt(i);

				// A child that is both a TextView and a ViewGroup gets both the refresh and the
				// recursive walk.
				if (child instanceof TextView) {
					// 对TextView应用字体
					refreshTypeface((TextView) child);
				}

				if (child instanceof ViewGroup) {
					// 递归处理子视图组
					applyTypefaceRecursive(child);
				}
			}

		} else if (view instanceof TextView) {
			// 对TextView应用字体
			refreshTypeface((TextView) view);
		}
	}

	/**
	 * 异步设置TextView的文本内容
	 * <p>
	 * 处理流程：
	 * 1. 检查TextView是否存在，若不存在则直接返回
	 * 2. 判断当前设备版本是否支持PrecomputedText（Android 9.0+）
	 * 3. 若文本长度达到16384，先显示前16384个字符，再使用PrecomputedText进行异步渲染
	 * 4. 否则，直接设置文本内容
	 * 5. 执行可选的回调任务
	 *
	 * @param textView TextView实例
	 * @param text     要显示的文本内容
	 * @param runnable 文本设置完成后的回调任务
	 */
	public static void setTextAsync(TextView textView, String text, Runnable runnable) {

		if (textView == null) return;

		// The async path only runs on API 28+ for texts of 16384 chars or more; null, short text,
		// or older devices take the synchronous branch below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
				text != null && text.length() >= 16384) {

			// The first 16384 chars are shown at once so the view is not empty while the full text
			// is measured off the UI thread.
			textView.setText(text.substring(0, 16384));

			// Any later setText on the view replaces this object, so a finished render can tell
			// whether its prefix is still the one shown.
			CharSequence shown = textView.getText();

			// Params are read here on the calling thread, before the hop, so the worker measures
			// with the view's metrics as they are now.
			PrecomputedText.Params params = textView.getTextMetricsParams();

			// Each hop re-reads this weak reference, so a queued render does not keep a detached
			// view alive, and the callback is dropped if the view is gone.
			Reference<TextView> textViewRef = new WeakReference<>(textView);

			// 10 ms per full 16384-char chunk, capped at 500 ms. For 163840 chars, 163840 / 16384
			// = 10 and 10 * 10 = 100 ms.
			long delay = Math.min(50, text.length() / 16384) * 10;

			// 直接递交到线程池
			getExecutor().execute(() -> {

				// 文本渲染线程

				TextView tView = textViewRef.get();

				if (tView == null) return;

				// Measuring the whole text happens on the executor thread, which is the costly
				// step kept off the UI thread.
				PrecomputedText charSequence = PrecomputedText.create(text, params);

				tView.post(() -> {

					// UI 线程加载文本

					TextView cView = textViewRef.get();

					if (cView == null || cView.getText() != shown) return;

					// setText must run on the UI thread, so the measured text is posted back to
					// the view. If the view's metrics changed meanwhile, the plain text is set.
					if (cView.getTextMetricsParams().equals(charSequence.getParams())) {
						cView.setText(charSequence);
					} else {
						cView.setText(text);
					}

					// The callback runs on the UI thread after the delay, never on the executor.
					// If the view was collected first, it does not run.
					cView.postDelayed(() -> {

						// 文本设置完成

						TextView fView = textViewRef.get();

						if (fView == null) return;

						if (runnable != null) {
							runnable.run();
						}

					}, delay);
				});
			});

		} else {

			// On this branch the callback runs synchronously on the caller's thread, right after
			// setText.
			textView.setText(text);

			if (runnable != null) {
				runnable.run();
			}
		}
	}

	/**
	 * 禁用EditText的本地首选行高用于最小使用
	 * <p>
	 * 处理流程：
	 * 1. 检查EditText是否存在，若不存在则直接返回
	 * 2. 判断当前设备版本是否支持该特性（API 35+）
	 * 3. 若支持，设置setLocalePreferredLineHeightForMinimumUsed为false
	 *
	 * @param editText 要设置的EditText实例
	 */
	public static void disableLocalePreferredLineHeight(EditText editText) {
		// The setter only exists from API 35, so the call is guarded by the SDK level.
		if (editText != null && Build.VERSION.SDK_INT >= 35) {
			editText.setLocalePreferredLineHeightForMinimumUsed(false);
		}
	}

	/**
	 * 获取应用默认字体
	 * <p>
	 * 处理流程：
	 * 1. 从应用组件实例获取应用默认字体
	 * 2. 若默认字体为null，返回系统默认字体
	 * 3. 否则，返回应用默认字体
	 *
	 * @return 应用默认字体或系统默认字体
	 */
	public static Typeface getAppTypeface() {
		Typeface typeface = AppComponent2.getReaderSettings().getTypeface();
		if (typeface == null) return Typeface.DEFAULT;
		else return typeface;
	}

	/**
	 * 获取线程池实例（双重检查锁定）
	 * <p>
	 * 处理流程：
	 * 1. 检查线程池是否为null，若不为null则直接返回
	 * 2. synchronized块确保线程安全
	 * 3. 再次检查是否为null，确保线程池创建的线程安全
	 * 4. 创建固定数量的线程池（1个线程）
	 * 5. 返回线程池实例
	 *
	 * @return 线程池实例
	 */
	public static Executor getExecutor() {
		// 双重检查锁定创建线程池
		if (TextStyles.executor == null) {
			// The executor is volatile, so the unlocked read is valid. The lock makes only one
			// pool get created.
			synchronized (TextStyles.class) {
				if (TextStyles.executor == null) {
					// 创建固定数量的线程池
					TextStyles.executor = Executors.newFixedThreadPool(1);
				}
			}
		}
		// A single worker thread, so large-text renders run one at a time in the order they were
		// submitted.
		return TextStyles.executor;
	}

	/**
	 * 设置TextView为单行显示（不换行）
	 * <p>
	 * 处理流程：
	 * 1. 检查TextView是否存在，若不存在则直接返回
	 * 2. 设置setSingleLine为true，使文本不换行
	 * 3. 设置setMaxLines为1，限制文本最大行数为1
	 * 4. 设置setLines为1，进一步确保文本为单行
	 * 5. 设置setEllipsize为END，使超出部分显示省略号
	 *
	 * @param textView 要设置的TextView
	 */
	public static void setSingleLineEllipsis(TextView textView) {

		if (textView == null) return;

		// Max lines, lines and END ellipsis are set after setSingleLine, so they are the values in
		// effect.
		textView.setSingleLine();
	 	textView.setMaxLines(1);
		textView.setLines(1);
		textView.setEllipsize(TextUtils.TruncateAt.END);
	}

	/**
	 * 设置TextView的主题文本颜色
	 * <p>
	 * 处理流程：
	 * 1. 检查TextView是否存在，若不存在则直接返回
	 * 2. 从主题资源获取文本颜色
	 * 3. 设置到TextView上
	 *
	 * @param textView 要设置的TextView
	 */
	public static void setThemeTextColor(TextView textView) {
		if (textView == null) return;
		// Uses the same theme attribute as ThemeDrawables.getTextColor, but here the context is
		// never null since it comes from the view.
		textView.setTextColor(ThemeUtils.resolveThemeData(textView.getContext(), R.attr.attr0027));
	}

	/**
	 * 设置TextView的文本大小（单位：像素）
	 * <p>
	 * 处理流程：
	 * 1. 将像素值设置为文本大小的单位（TypedValue.COMPLEX_UNIT_PX）
	 * 2. 应用文本大小
	 *
	 * @param textView TextView实例
	 * @param pxSize   文本大小（像素）
	 */
	public static void setTextSizePx(TextView textView, int pxSize) {
		// 设置文本大小为像素单位
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxSize);
	}
}
