/*
 * Describes how to build one row view: inflate a layout resource when one is set, otherwise build
 * it in code through ItemViews.createByType from a negative type code; the static methods return
 * preset types.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewFactory {

    public static final int TITLE_ID = ItemViews.TITLE_ID;
    public static final int SUBTITLE_ID = ItemViews.SUBTITLE_ID;
    public static final int ICON_ID = ItemViews.ICON_ID;
    public static final int ACTION_ID = ItemViews.ACTION_ID;
    public static final int CHECKBOX_ID = ItemViews.CHECKBOX_ID;

    public final int type;
    public final int layoutRes;

    public ViewFactory(int type, int layoutRes) {
        this.type = type;
        this.layoutRes = layoutRes;
    }

    /**
     * Per createByType: -2 gives the check row, -4 the section with icon, -5 the icon tile, -7 the
     * weight row, -6 the icon-text row and -1 the simple text row.
     */
    public static ViewFactory headerType() {
        return new ViewFactory(-2, 0);
    }

    public static ViewFactory checkboxType() {
        return new ViewFactory(-4, 0);
    }

    public static ViewFactory iconType() {
        return new ViewFactory(-5, 0);
    }

    /**
     * Passing 0 leaves nothing to inflate, so the row falls back to type 0, which createByType
     * builds as simple text.
     */
    public static ViewFactory layoutResType(int layoutRes) {
        return new ViewFactory(0, layoutRes);
    }

    public static ViewFactory textType() {
        return new ViewFactory(-7, 0);
    }

    public static ViewFactory listItemType() {
        return new ViewFactory(-6, 0);
    }

    public static ViewFactory emptyType() {
        return new ViewFactory(-1, 0);
    }

    // A layout resource is inflated when given; otherwise the view is built in code by type.
    public View createView(ViewGroup parent) {
        Context context = parent.getContext();
        // attachToRoot is false, so the parent only supplies layout params and the RecyclerView
        // attaches the view itself.
        if (layoutRes != 0)
            return LayoutInflater.from(context).inflate(layoutRes, parent, false);
        return ItemViews.createByType(context, type);
    }
}
