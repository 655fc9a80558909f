/*
 * Supplies a data path: the tabs directory from FileUtils2.getTabsDir, resolved on each getPath
 * call with the held context.
 */
package app.data;

import android.content.Context;

import app.util2.FileUtils2;

public class DataPathProvider {
    public final Context context;

    public DataPathProvider(Context context) {
        this.context = context;
    }

    public String getPath() {
        String tabsDir = FileUtils2.getTabsDir(context);
        return tabsDir;
    }
}
