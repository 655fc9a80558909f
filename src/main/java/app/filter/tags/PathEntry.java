/*
 * Holds one resource row for the tag filter screen: a display name, its resolved path, and whether
 * that path counts as an existing file. Equality and hash codes cover all three fields, so two
 * entries with the same name and path but different file flags are unequal.
 */
package app.filter.tags;

import app.util.ObjectUtils;

public class PathEntry {

    public String path;
    public String name;
    public boolean file;

    public PathEntry(String name, String path, boolean exists) {
        this.name = name;
        this.path = path;
        this.file = exists;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    @Override
    public boolean equals(Object value) {
        if (this == value) {
            return true;
        }

        if (value != null && PathEntry.class == value.getClass()) {
            PathEntry entry = (PathEntry) value;
            return file == entry.file && ObjectUtils.areEqual(name, entry.name) &&
                   ObjectUtils.areEqual(path, entry.path);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(name, path, file);
    }

}
