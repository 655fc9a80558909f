/*
 * Orders SearchEngine entries by the position of their id in a comma-separated priority list.
 * Listed ids come first and follow list order. Unlisted ids sort after them and compare equal to
 * each other.
 */
package app.ui.rows;

import app.storage.sync.SearchEngine;
import app.ui.util.ArrayUtils;
import app.ui.util.StringUtils;

import java.util.Comparator;

public class PrioritySorter implements Comparator<SearchEngine> {

    public int[] priorities = null;

    public PrioritySorter() {
        this(null);
    }

    public PrioritySorter(String priorities) {
        setPriorities(priorities);
    }

    @Override
    public int compare(SearchEngine left, SearchEngine right) {
        // With no list every pair compares equal, so a stable sort keeps the input order.
        if (priorities == null || priorities.length == 0)
            return 0;

        final int leftId = left.getId();
        final int rightId = right.getId();

        final int position1 = ArrayUtils.indexOf(priorities, leftId);
        final int position2 = ArrayUtils.indexOf(priorities, rightId);

        if (position2 >= 0 && position1 >= 0) {
            return position1 < position2 ? -1 : (position1 == position2 ? 0 : 1);
        }

        // Only one side is listed here. With priorities {7,3}, id 3 against id 9 gives -1, so 3
        // sorts first.
        return position1 >= 0 ? -1 : (position2 >= 0 ? 1 : 0);
    }

    public void setPriorities(String list) {
        this.priorities = StringUtils.splitToInts(list, ',');
    }
}
