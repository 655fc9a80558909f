/*
 * Holds a font's path and a key taken from it by FileUtils2.getFileName; setKey stores an empty
 * string in place of null.
 */
package app.font;

import app.util2.FileUtils2;

public class FontFile {

    public String key;
    public String path;

    public FontFile(String path) {
        this.path = path;
        setKey(FileUtils2.getFileName(path));
    }

    public String getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public void setKey(String key) {
        this.key = key == null ? "" : key;
    }
}
