/*
 * View holder that caches child lookups by id and offers chained setters that each find a child
 * and apply one property to it. Every setter goes through findView, so a child is searched for
 * once per holder and reused on later binds.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Created on the first findView call; stays null for a holder that never looks up a child.
     */
    public SparseArray<View> views = null;

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public Context getContext() {
        return this.itemView.getContext();
    }

    // Looked-up views are cached by id.
    public <T extends View> T findView(int viewId) {
        if (views == null)
            views = new SparseArray<>();
        // A missing id stores null, which reads back as absent, so that id is searched for again
        // on every call.
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked: asking for the wrong type throws ClassCastException where the
        // result is used, and a missing id returns null to the setters below.
        return (T) view;
    }

    public ItemViewHolder setAlpha2(int viewId, float alpha) {
        findView(viewId).setAlpha(alpha);
        return this;
    }

    public ItemViewHolder setBackgroundColor2(int viewId, int color) {
        findView(viewId).setBackgroundColor(color);
        return this;
    }

    public ItemViewHolder setBackgroundResource2(int viewId, int resId) {
        findView(viewId).setBackgroundResource(resId);
        return this;
    }

    /**
     * The view with this id must implement Checkable.
     */
    public ItemViewHolder setChecked2(int viewId, boolean checked) {
        ((Checkable) findView(viewId)).setChecked(checked);
        return this;
    }

    public ItemViewHolder setContentDescription2(int viewId, CharSequence contentDescription) {
        findView(viewId).setContentDescription(contentDescription);
        return this;
    }

    public ItemViewHolder setImageDrawable2(int viewId, Drawable drawable) {
        ((ImageView) findView(viewId)).setImageDrawable(drawable);
        return this;
    }

    public ItemViewHolder setImageResource2(int viewId, int resId) {
        ((ImageView) findView(viewId)).setImageResource(resId);
        return this;
    }

    public ItemViewHolder setText2(int viewId, CharSequence text) {
        ((TextView) findView(viewId)).setText(text);
        return this;
    }

    public ItemViewHolder setVisible(int viewId, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view gives up its space in the layout.
        findView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }
}
