/*
 * Maps long ids to non-empty strings and creates the map only on the first put that stores a
 * value; before that, get returns null and remove does nothing.
 */
package app.download.task;

import java.util.HashMap;

public class LongStringCache {
    public HashMap<Long, String> values;

    public void put(long id, String value) {
        if (value != null && !value.isEmpty()) {
            if (values == null) {
                values = new HashMap<>();
            }
            values.put(id, value);
        }
    }

    public String get(long id) {
        if (values == null) {
            return null;
        }
        return values.get(id);
    }

    public void remove(long id) {
        if (values == null) {
            return;
        }
        values.remove(id);
    }
}
