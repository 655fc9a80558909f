package app.ui.list;

import java.util.List;

import c.m.e.f_2;

/**
 * Diff callback over two string lists, where every old and new pair counts as the same item.
 */
public class ItemDiffCallback extends f_2.b_2 {

    public final List<String> oldItems;
    public final List<String> newItems;

    public ItemDiffCallback(List<String> oldItems, List<String> newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public boolean a(int oldPos, int newPos) {
        // Every pair matches as the same item, so the diff never reports moves.
        return true;
    }

    @Override
    public boolean b(int oldPos, int newPos) {
        return oldItems.get(oldPos).equals(newItems.get(newPos));
    }

    @Override
    public Object c(int oldPos, int newPos) {
        // A fresh object every time means a changed row always gets a non-null payload.
        return new Object();
    }

    @Override
    public int d() {
        return newItems.size();
    }

    @Override
    public int e() {
        return oldItems.size();
    }
}
