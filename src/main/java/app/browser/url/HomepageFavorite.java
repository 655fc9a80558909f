/*
 * Immutable value for one favorite entry: its url, title and icon text, image path and color, all
 * strings that may be null. The fields are public and final, each with a matching getter. equals,
 * hashCode and toString cover all five in the order url, title, iconText, iconPath, iconColor. The
 * constructor takes url first, while iconColor is declared first.
 */
package app.browser.url;

import kotlin.jvm.internal.Intrinsics;

public final class HomepageFavorite  {
    public final String iconColor;
    public final String iconPath;
    public final String iconText;
    public final String title;
    public final String url;

    /**
     * No argument is checked, so any field can be null.
     */
    public HomepageFavorite(String url, String title, String iconText, String iconPath, String iconColor) {
        this.url = url;
        this.title = title;
        this.iconText = iconText;
        this.iconPath = iconPath;
        this.iconColor = iconColor;
    }

    public final String getIconColor() {
        return this.iconColor;
    }

    public final String getIconPath() {
        return this.iconPath;
    }

    public final String getIconText() {
        return this.iconText;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUrl() {
        return this.url;
    }

	@Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HomepageFavorite)) {
            return false;
        }
        // Each field is compared with Intrinsics.areEqual, so two nulls count as equal.
        HomepageFavorite homepageFavorite = (HomepageFavorite) other;
        if (!Intrinsics.areEqual(this.url, homepageFavorite.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.title, homepageFavorite.title)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.iconText, homepageFavorite.iconText)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.iconPath, homepageFavorite.iconPath)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.iconColor, homepageFavorite.iconColor)) {
            return false;
        }
        return true;
    }

	@Override
	 public int hashCode() {
		// Starts from url and multiplies by 31 before each next field is added; a null field adds
		// 0, which matches the null-safe equals.
		String url = this.url;
		int result = (url != null ? url.hashCode() : 0) * 31;
		String title = this.title;
		int result2 = (result + (title != null ? title.hashCode() : 0)) * 31;
		String iconText = this.iconText;
		int result3 = (result2 + (iconText != null ? iconText.hashCode() : 0)) * 31;
		String iconPath = this.iconPath;
		int result4 = (result3 + (iconPath != null ? iconPath.hashCode() : 0)) * 31;
		String iconColor = this.iconColor;
		return result4 + (iconColor != null ? iconColor.hashCode() : 0);
	}

	@Override
	public String toString() {
		// Null fields print as null.
		return "HomepageFavorite(url=" + this.url + ", title=" + this.title + ", iconText=" + this.iconText + ", iconPath=" + this.iconPath + ", iconColor=" + this.iconColor + ")";
	}
}
