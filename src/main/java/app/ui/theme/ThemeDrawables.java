package app.ui.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

import app.ui.util.ResourceUtils;
import app.ui.util.ShapeBuilder;
import app.ui.util.ThemeUtils;
import app.ui.util.ViewUtils;

import app.util2.BlurEffects;

import mark.viz.gp.R;

/**
 * 主题绘制工具类
 * 提供应用程序主题相关的颜色、尺寸和绘制工具方法
 */
public class ThemeDrawables {

    /**
     * 获取当前主题的颜色
     * 根据BlurEffects的判断结果选择不同的主题属性
     *
     * @param context 上下文对象，用于获取主题资源
     * @return 颜色值
     */
    public static int getThemeAccentColor(Context context) {
        // 根据BlurEffects的判断结果选择颜色属性
        return ThemeUtils.resolveThemeData(context, BlurEffects.isBlurUnsupported() ? R.attr.attr001c : R.attr.attr001d);
    }

    /**
     * 获取默认的背景Drawable
     * 从资源ID获取Drawable资源
     *
     * @param context 上下文对象，用于获取资源
     * @return 默认的背景Drawable
     */
    public static Drawable getBackgroundDrawable(Context context) {
        // 从资源ID获取Drawable
        return ResourceUtils.getDrawable(context, ThemeUtils.resolveThemeResourceId(context, R.attr.attr001e));
    }

    /**
     * The themed check box button, the same drawable the list rows give their check boxes.
     */
    public static Drawable getCheckBoxDrawable(Context context) {
        return getBackgroundDrawable(context);
    }

    /**
     * The accent colour at about 25% alpha (0x40).
     */
    public static int getAccentRippleColor(Context context) {
        return (getThemeAccentColor(context) & 0x00FFFFFF) | 0x40000000;
    }

    /**
     * 获取默认的圆角半径
     * 从资源中获取圆角半径尺寸
     *
     * @param context 上下文对象，用于获取资源
     * @return 圆角半径
     */
    public static int getDefaultCornerRadius(Context context) {
        // Same dimension as the outline corner radius, but rounded to whole pixels here.
        return ResourceUtils.getDimen(context, R.dimen.dimen002b);
    }

    /**
     * 创建一个空心的Drawable，具有边框和选中状态效果
     *
     * @param context 上下文对象，用于获取资源和转换单位
     * @return 配置好的StateListDrawable，支持正常、选中、按下和焦点状态
     */
    public static Drawable createOutlineDrawable(Context context) {
        // 获取边框颜色
        int colorBorder = getBorderColor(context);

        // 获取预定义的圆角半径
        float cornerRadius = context.getResources().getDimension(R.dimen.dimen002b);

        // 将边框宽度从dp转换为像素
        int strokeWidth = ViewUtils.dpToPx(context, 1.0f);

        // 创建普通状态的GradientDrawable
        GradientDrawable normalDrawable = new GradientDrawable();
        // Every state shape uses the same corner radius so the outline does not change shape
        // between states.
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setCornerRadius(cornerRadius);
        // The normal state is a faint stroke only, with no fill.
        normalDrawable.setStroke(strokeWidth, 0x30808080); // 半透明灰色边框

        // 创建选中状态的GradientDrawable
        GradientDrawable checkedDrawable = new GradientDrawable();
        checkedDrawable.setShape(GradientDrawable.RECTANGLE);
        checkedDrawable.setCornerRadius(cornerRadius);
        // Checked and selected share this drawable, so the two states look the same.
        checkedDrawable.setStroke(strokeWidth, colorBorder); // 使用主题颜色

        // 创建按下状态的GradientDrawable
        GradientDrawable pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);
        pressedDrawable.setCornerRadius(cornerRadius);
        // Pressed is a fill with no stroke, so the border disappears while the view is held down.
        pressedDrawable.setColor(0x30808080); // 半透明灰色背景

        // 创建获得焦点状态的GradientDrawable
        GradientDrawable focusedDrawable = new GradientDrawable();
        focusedDrawable.setShape(GradientDrawable.RECTANGLE);
        focusedDrawable.setCornerRadius(cornerRadius);
        // Focus uses three times the normal stroke width, e.g. 1 dp becomes 3 dp, at double the
        // alpha.
        focusedDrawable.setStroke(strokeWidth * 3, 0x60808080); // 更粗的半透明灰色边框

        // 创建StateListDrawable并添加不同状态的Drawable
        StateListDrawable stateListDrawable = new StateListDrawable();
        // 正常状态Drawable
        stateListDrawable.addState(new int[]{
                -android.R.attr.state_pressed,
                -android.R.attr.state_selected,
                -android.R.attr.state_checked,
                -android.R.attr.state_focused
        }, normalDrawable);
        // 勾选但未按下、未获得焦点状态Drawable
        stateListDrawable.addState(new int[]{
                -android.R.attr.state_pressed,
                android.R.attr.state_checked,
                -android.R.attr.state_focused
        }, checkedDrawable);
        // 选中但未按下、未获得焦点状态Drawable
        stateListDrawable.addState(new int[]{
                -android.R.attr.state_pressed,
                android.R.attr.state_selected,
                -android.R.attr.state_focused
        }, checkedDrawable);
        // 按下状态Drawable
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        // 获得焦点状态Drawable
        stateListDrawable.addState(new int[]{android.R.attr.state_focused}, focusedDrawable);

        // StateListDrawable takes the first entry whose state set matches, so order matters.
        // Checked or selected entries require not pressed and not focused. A pressed checked view
        // therefore shows the pressed fill, and a focused one shows the focus stroke. Pressed is
        // listed before focused, so pressed wins when both are set. A state none of the entries
        // match, such as focused-free checked plus pressed, falls through to pressed.
        return stateListDrawable;
    }

    /**
     * 创建颜色状态列表
     * 用于定义不同状态下的颜色变化：启用且选中、启用且勾选和默认状态
     *
     * @param context 上下文对象，用于获取主题颜色
     * @param colorBorder 默认颜色（当没有特殊状态时使用）
     * @return 颜色状态列表对象
     */
    public static ColorStateList createColorStateList(Context context, int colorBorder) {
        // 定义不同状态的状态数组
        int[][] states = new int[][]{
                // 已选中且已启用的状态
                new int[]{android.R.attr.state_enabled, android.R.attr.state_selected},
                // 已勾选且已启用的状态
                new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
                // 默认状态（空数组表示默认）
                new int[]{}
        };

        // 对应每个状态的颜色值
        int[] colors = new int[]{
                getBorderColor(context),
                getBorderColor(context),
                colorBorder
        };

        // 返回配置好的ColorStateList
        return new ColorStateList(states, colors);
    }

    /**
     * 获取颜色值，如果上下文为null则返回默认值
     *
     * @param context      上下文，用于获取颜色资源
     * @param colorAttrRes 颜色属性资源ID
     * @param defaultColor 默认颜色值
     * @return 解析后的颜色值或默认颜色值
     */
    public static int getColorOrDefault(Context context, int colorAttrRes, int defaultColor) {
        // A null context gives the default without touching ThemeUtils. A non-null context always
        // resolves the theme attribute, with no fallback.
        return context != null ? ThemeUtils.resolveThemeData(context, colorAttrRes) : defaultColor;
    }

    /**
     * 获取尺寸值，如果上下文为null则返回默认值
     *
     * @param context       上下文，用于获取尺寸资源
     * @param dimenAttrRes  尺寸属性资源ID
     * @param defaultDimen  默认尺寸值
     * @return 解析后的尺寸值或默认尺寸值
     */
    public static int getDimenOrDefault(Context context, int dimenAttrRes, int defaultDimen) {
        // The resource is read in whole pixels. The defaults below are plain pixel counts, not dp,
        // and only apply to a null context.
        return context != null ? ResourceUtils.getDimen(context, dimenAttrRes) : defaultDimen;
    }

    /**
     * 获取当前主题的边框颜色
     *
     * @param context 当前活动上下文
     * @return 边框颜色
     */
    public static int getBorderColor(Context context) {
        // 从主题属性获取边框颜色
        return ThemeUtils.resolveThemeData(context, R.attr.attr0021);
    }

    /**
     * 获取当前主题的辅助颜色
     *
     * @param context 当前活动上下文
     * @return 辅助颜色
     */
    public static int getSecondaryColor(Context context) {
        // 从主题属性获取辅助颜色
        return ThemeUtils.resolveThemeData(context, R.attr.attr0022);
    }

    /**
     * 获取提示文本颜色
     * 从主题属性获取提示文本颜色，如果上下文为null则返回默认深灰色
     *
     * @param context 上下文对象，用于获取主题资源
     * @return 提示文本颜色值，默认为深灰色 (#444444)
     */
    public static int getHintColor(Context context) {
        // 从主题属性获取提示文本颜色
        return getColorOrDefault(context, R.attr.attr0023, 0xFF444444);
    }

    /**
     * 获取禁用状态颜色
     * 从主题资源获取禁用状态颜色
     *
     * @param context 上下文对象，用于获取主题资源
     * @return 禁用状态颜色值
     */
    public static int getDisabledColor(Context context) {
        // 从主题获取禁用状态颜色
        return ThemeUtils.resolveThemeData(context, R.attr.attr0024);
    }

    /**
     * 创建进度条Drawable
     * 绘制进度条背景和进度部分
     *
     * @param context 上下文对象，用于获取资源和转换单位
     * @return 进度条Drawable
     */
    public static Drawable createProgressDrawable(Context context) {
        // 进度条背景颜色
        int colorBackground = ResourceUtils.getColor(context, R.color.color0026);
        // 进度条填充颜色
        int colorProgress = getBorderColor(context);

        // 进度条圆角半径
        int cornerRadius = ViewUtils.dpToPx(context, 5.0f);

        // 进度条高度
        int height = ViewUtils.dpToPx(context, 2.0f);

        // 进度条背景
        GradientDrawable backgroundBar = new GradientDrawable();
        // Both layers use the same radius and height so the fill lines up with the track.
        backgroundBar.setCornerRadius(cornerRadius);
        backgroundBar.setColor(colorBackground);
        // A width of 0 leaves the width to the view. The height gives the bar its intrinsic
        // height.
        backgroundBar.setSize(0, height);

        // 进度条填充部分
        GradientDrawable progressRect = new GradientDrawable();
        progressRect.setCornerRadius(cornerRadius);
        progressRect.setColor(colorProgress);
        progressRect.setSize(0, height);

        // 组合进度条背景和进度部分
        Drawable[] layers = new Drawable[] {
                backgroundBar,
                new ClipDrawable(progressRect,
                        Gravity.LEFT,
                        ClipDrawable.HORIZONTAL)
        };

        // 创建LayerDrawable组合进度条背景和进度部分
        LayerDrawable finalProgressDrawable = new LayerDrawable(layers);
        // ProgressBar looks layers up by these ids. Without them the level would not reach the
        // clip layer and the fill would not move.
        finalProgressDrawable.setId(0, android.R.id.background);
        // The ClipDrawable shows a left-anchored share of the fill in proportion to its level, 0
        // to 10000.
        finalProgressDrawable.setId(1, android.R.id.progress);

        return finalProgressDrawable;
    }

    /**
     * 获取色调颜色
     * 从主题资源获取色调颜色，如果上下文为null则返回默认灰色
     *
     * @param context 上下文对象，用于获取主题资源
     * @return 色调颜色值，默认为灰色 (#888888)
     */
    public static int getTintColor(Context context) {
        // 从主题获取色调颜色
        return getColorOrDefault(context, R.attr.attr0026, 0xFF888888);
    }

    /**
     * 获取文本颜色
     * 从主题资源获取文本颜色，如果上下文为null则返回默认黑色
     *
     * @param context 上下文对象，用于获取主题资源
     * @return 文本颜色值，默认为黑色 (#000000)
     */
    public static int getTextColor(Context context) {
        // 从主题获取文本颜色
        return getColorOrDefault(context, R.attr.attr0027, 0xFF000000);
    }

    /**
     * 获取图标颜色
     * 从主题资源获取图标颜色，如果上下文为null则返回默认深灰色
     *
     * @param context 上下文对象，用于获取主题资源
     * @return 图标颜色值，默认为深灰色 (#444444)
     */
    public static int getIconColor(Context context) {
        // 从主题获取图标颜色
        return getColorOrDefault(context, R.attr.attr0028, 0xFF444444);
    }

    /**
     * 获取小尺寸
     * 从资源中获取小尺寸
     *
     * @param context 上下文对象，用于获取资源
     * @return 小尺寸值
     */
    public static int getSmallSize(Context context) {
        // The fallback values of 32, 48, 64, 24 and 16 are used only when the context is null.
        return getDimenOrDefault(context, R.dimen.dimen0024, 32);
    }

    /**
     * 获取大尺寸
     * 从资源中获取大尺寸
     *
     * @param context 上下文对象，用于获取资源
     * @return 大尺寸值
     */
    public static int getLargeSize(Context context) {
        return getDimenOrDefault(context, R.dimen.dimen0022, 48);
    }

    /**
     * Halfway between getSmallSize and getLargeSize.
     */
    public static int getMediumSize(Context context) {
        return (getSmallSize(context) + getLargeSize(context)) / 2;
    }

    /**
     * 获取超大尺寸
     * 从资源中获取超大尺寸
     *
     * @param context 上下文对象，用于获取资源
     * @return 超大尺寸值
     */
    public static int getExtraLargeSize(Context context) {
        return getDimenOrDefault(context, R.dimen.dimen0023, 64);
    }

    /**
     * 获取图标尺寸
     * 从资源中获取图标尺寸
     *
     * @param context 上下文对象，用于获取资源
     * @return 图标尺寸值
     */
    public static int getIconSize(Context context) {
        return getDimenOrDefault(context, R.dimen.dimen0025, 24);
    }

    /**
     * 获取间距尺寸
     * 从资源中获取间距尺寸
     *
     * @param context 上下文对象，用于获取资源
     * @return 间距尺寸值
     */
    public static int getSpacing(Context context) {
        return getDimenOrDefault(context, R.dimen.dimen0026, 16);
    }

    /**
     * 创建一个圆形可绘制对象
     * 使用ShapeBuilder构建圆形形状，设置颜色、半径和尺寸
     *
     * @param context 当前活动上下文
     * @return 构建好的圆形可绘制对象
     */
    public static Drawable createRoundDrawable(Context context) {
        // 使用ShapeBuilder构建圆形形状
        return new ShapeBuilder()
                .setColor(getBorderColor(context)) // 设置颜色
                .setRadius(ViewUtils.dpToPx(context, 6.0f)) // 设置半径
                .setSize(ViewUtils.dpToPx(context, 12.0f), ViewUtils.dpToPx(context, 12.0f)) // 设置尺寸
                .build();
    }

    /**
     * 创建滑块轨道的Drawable资源
     * 该方法创建一个分层的Drawable，其中背景是透明的，进度部分是一个水平渐变色的圆角矩形
     *
     * @param context 上下文对象，用于获取资源
     * @return 配置好的LayerDrawable实例，包含背景和进度部分
     */
    public static Drawable createTrackDrawable(Context context) {

        // 计算圆角半径（由2dp转换为像素）
        int cornerRadius = ViewUtils.dpToPx(context, 2.0f);

        // 背景
        GradientDrawable backgroundRect = new GradientDrawable();
        // The track background is fully transparent, so only the clipped gradient is visible.
        backgroundRect.setColor(0x00000000);

        // 创建水平渐变色的圆角矩形作为进度部分
        GradientDrawable progressRect = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {
                        -0xa63d1b,
                        -0x597820
                }
        );
        // Only the gradient layer is rounded; the transparent background needs no radius.
        progressRect.setCornerRadius(cornerRadius);

        // 组合进度条背景和进度部分
        Drawable[] layers = new Drawable[] {
                backgroundRect,
                new ClipDrawable(
                        progressRect,
                        Gravity.LEFT,
                        ClipDrawable.HORIZONTAL
                )
        };

        // 创建LayerDrawable组合背景和进度部分
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // Same id contract as createProgressDrawable: ProgressBar and SeekBar drive layer 1
        // through android.R.id.progress.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);

        return layerDrawable;
    }

    /**
     * 获取插值器动画效果
     * 创建一个基于贝塞尔曲线的插值器，用于动画过渡
     *
     * @return 配置了特定曲线参数的插值器
     */
    public static Interpolator getInterpolator() {
        // 创建基于贝塞尔曲线的插值器，设置控制点坐标
        return PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f);
    }

    /**
     * 获取主颜色
     * 从主题资源获取主调颜色
     *
     * @param context 上下文对象，用于获取主题资源
     * @return 主颜色值
     */
    public static int getPrimaryColor(Context context) {
        // 从主题获取主调颜色
        return ThemeUtils.resolveThemeData(context, R.attr.attr001c);
    }

}
