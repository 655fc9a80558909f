/*
 * Holds one app that downloads can be handed to: its package name, the activities that open its
 * download list, the activities that accept shared text, and a display label. The shorter
 * constructors all pass through to the four-argument one, wrapping single class names into arrays.
 */
package app.download;

public class AppTarget {
    public String packageName;
    public String[] activities;
    public String[] shareActivities;
    public String label;

    public AppTarget(String packageName) {
        this(packageName, (String[]) null, (String[]) null, null);
    }

    /**
     * A null activity or share activity stays null rather than becoming a one-element array that
     * holds null.
     */
    public AppTarget(String packageName, String activity, String shareActivity, String label) {
        this(packageName, activity == null ? null : new String[]{activity}, shareActivity == null ? null : new String[]{shareActivity}, label);
    }

    public AppTarget(String packageName, String activity, String[] shareActivities, String label) {
        this(packageName, activity == null ? null : new String[]{activity}, shareActivities, label);
    }

    public AppTarget(String packageName, String[] activities, String[] shareActivities, String label) {
        this.packageName = packageName;
        this.activities = activities;
        this.shareActivities = shareActivities;
        this.label = label;
    }

    public String[] getShareActivities() {
        return this.shareActivities;
    }

    public String[] getActivities() {
        return this.activities;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getLabel() {
        return this.label;
    }
}
