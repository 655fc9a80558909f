package app.download;

public class AppTarget {
    public String packageName;
    public String[] activities;
    public String[] shareActivities;
    public String label;

    public AppTarget(String str) {
        this(str, (String[]) null, (String[]) null, (String) null);
    }

    /**
     * A single activity string is wrapped in a one-element array, and null stays null.
     */
    public AppTarget(String str, String str2, String str3, String str4) {
        this(str, str2 == null ? null : new String[]{str2}, str3 == null ? null : new String[]{str3}, str4);
    }

    public AppTarget(String str, String str2, String[] strArr, String str3) {
        this(str, str2 == null ? null : new String[]{str2}, strArr, str3);
    }

    /**
     * The arrays are stored as given, not copied, so a caller that changes them also changes this
     * target.
     */
    public AppTarget(String str, String[] strArr, String[] strArr2, String str2) {
        this.packageName = str;
        this.activities = strArr;
        this.shareActivities = strArr2;
        this.label = str2;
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
