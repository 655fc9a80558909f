/*
 * Keeps converted script patterns in a list guarded by a read-write lock. Lookups and snapshots
 * take the read lock, while removal, insert-or-replace and full reload take the write lock.
 * Callers hand in ScriptContent, each entry is built by ScriptPattern.fromContent, and callers get
 * back ScriptPattern. Both lookups are linear scans in which the first matching entry wins.
 */
package app.script.cache;

import app.script.model.ScriptContent;
import app.script.model.ScriptPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class InMemoryScriptRepository implements ScriptRepository {
    /**
     * Entries stay in insertion order, and put updates an existing id in place, so an updated
     * entry keeps its position.
     */
    public final List<ScriptPattern> cache = new ArrayList<>();
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Takes no lock of its own and relies on the calling repository method already holding the
     * read or write lock; returns -1 when no entry has the id.
     */
    public final int indexOfId(int id) {
        for (int i = 0, size = cache.size(); i < size; i++) {
            ScriptPattern sp = cache.get(i);
            if (sp != null && sp.getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null or empty script id returns -1 at once without scanning the list.
     */
    public final int indexOfScriptId(String scriptId) {
        if (scriptId == null || scriptId.isEmpty()) {
            return -1;
        }

        for (int i = 0, size = cache.size(); i < size; i++) {
            ScriptPattern sp = cache.get(i);
            if (scriptId.equals(sp.getScriptId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ScriptPattern removeById(int id) {
        lock.writeLock().lock();
        try {
            int index = indexOfId(id);
            if (index < 0) {
                return null;
            }
            return cache.remove(index);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public List<ScriptPattern> getAll() {
        lock.readLock().lock();
        try {
            // read-only snapshot copy of the cache
            return Collections.unmodifiableList(new ArrayList<>(cache));
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ScriptPattern getById(int id) {
        lock.readLock().lock();
        try {
            int index = indexOfId(id);
            return index < 0 ? null : cache.get(index);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public ScriptPattern put(ScriptContent sc) {
        // The conversion runs before the write lock is taken, so JSON parsing does not hold up
        // readers.
        ScriptPattern sp = ScriptPattern.fromContent(sc);
        if (sp == null) {
            // When no pattern results, any entry already stored under the same id is dropped
            // rather than left in place.
            removeById(sc.getId());
            return null;
        }

        lock.writeLock().lock();
        try {
            // Overwriting the found slot instead of appending means a second put for the same id
            // does not add another entry.
            int index = indexOfId(sc.getId());
            if (index >= 0) {
                cache.set(index, sp);
            } else {
                cache.add(sp);
            }
        } finally {
            lock.writeLock().unlock();
        }
        return sp;
    }

    @Override
    public ScriptPattern getByScriptId(String scriptId) {
        lock.readLock().lock();
        try {
            int index = indexOfScriptId(scriptId);
            return index < 0 ? null : cache.get(index);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void replaceAll(List<ScriptContent> contents) {
        lock.writeLock().lock();
        try {
            // Clearing and refilling happen under one write lock, so a reader sees either the old
            // list or the full new one, never a half-built list; contents that convert to null are
            // skipped.
            cache.clear();
            // populate internal cache directly
            for (ScriptContent sc : contents) {
                ScriptPattern sp = ScriptPattern.fromContent(sc);
                if (sp != null) {
                    cache.add(sp);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
}
