/*
 * Adapter whose rows all come from one ViewFactory whatever the viewType; onViewCreated runs once
 * for each newly created view, not on each bind.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class SingleLayoutAdapter<T> extends BaseAdapter2<T> {
    
    public final ViewFactory viewFactory;

    public SingleLayoutAdapter(ViewFactory viewFactory, List<T> items) {
        super(items);
        this.viewFactory = viewFactory;
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        // onCreateViewHolder repeats these steps directly, so a change here must be mirrored
        // there.
        View view = viewFactory.createView(parent);
        onViewCreated(view);
        return view;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = viewFactory.createView(parent);
        onViewCreated(view);
        return new ItemViewHolder(view);
    }

    public void onViewCreated(View view) {}
}
