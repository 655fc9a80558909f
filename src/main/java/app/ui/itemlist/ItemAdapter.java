package app.ui.itemlist;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.list.ItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a mixed list: each item is shown by the binder registered for its
 * class. The list is kept as given (not copied), so callers that change it notify the adapter
 * themselves.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    public List<?> items;
    public final List<Class<?>> types = new ArrayList<>();
    /**
     * types and binders are parallel lists; the shared index is the view type.
     */
    public final List<BaseBinder<?, ItemViewHolder>> binders = new ArrayList<>();

    public ItemAdapter(List<?> items) {
        this.items = items;
    }

    /**
     * A second binder for the same class replaces the first.
     */
    public void register(Class<?> type, BaseBinder<?, ItemViewHolder> binder) {
        // Exact class match via equals; subclasses are resolved in getItemViewType.
        int index = types.indexOf(type);
        if (index >= 0) {
            binders.set(index, binder);
        } else {
            types.add(type);
            binders.add(binder);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getItems() {
        // Unchecked: a wrong T fails only when an element is read.
        return (List<T>) items;
    }

    /**
     * Only replaces the list; callers dispatch a diff or notifyDataSetChanged afterwards.
     */
    public void setItems(List<?> items) {
        this.items = items;
    }

    /**
     * The item's own class is looked up first, then its superclasses, so a binder registered for a
     * base class also shows its subclasses; last, a binder registered for an interface it implements.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        // Superclasses are checked nearest first, so the most specific registered class wins.
        for (Class<?> c = item.getClass(); c != null; c = c.getSuperclass()) {
            int index = types.indexOf(c);
            if (index >= 0) {
                return index;
            }
        }
        // Among interfaces, the first registered one the item implements wins.
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).isInstance(item)) {
                return i;
            }
        }
        // An item of an unregistered class fails here, when the list is laid out.
        throw new IllegalStateException("No binder registered for " + item.getClass().getName());
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return binders.get(viewType).createViewHolder(parent.getContext(), parent);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // An empty payload list makes the default bindWithPayloads do a full bind.
        onBindViewHolder(holder, position, new ArrayList<>());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(ItemViewHolder holder, int position, List<Object> payloads) {
        BaseBinder<Object, ItemViewHolder> binder =
                (BaseBinder<Object, ItemViewHolder>) binders.get(holder.getItemViewType());
        binder.bindWithPayloads(holder, items.get(position), payloads);
    }

    @Override
    @SuppressWarnings("unchecked")
    public long getItemId(int position) {
        BaseBinder<Object, ItemViewHolder> binder =
                (BaseBinder<Object, ItemViewHolder>) binders.get(getItemViewType(position));
        return binder.getItemId(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return items == null ? 0 : items.size();
    }
}
