/*
 * Holds the mutable settings for a homepage: direction and night flags, accent color, background,
 * favorite tile sizing, logo image and text styling, search bar look and an extra style sheet.
 * Every field is public, and most also have a getter and a setter. The masked constructor fills in
 * a default for each parameter whose bit is set and then delegates to the full constructor, which
 * checks only logoPath for null. equals, hashCode and toString cover all 26 fields in declaration
 * order, so two configs compare by value.
 */
package app.browser.url;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class HomepageConfig {

    public static final Companion Companion = new Companion(null);

    /**
     * The defaults noted on these fields are the ones the masked constructor supplies when a
     * field's bit is set; the full constructor applies none. isRtl defaults to false.
     */
    public boolean isRtl;
    /**
     * Defaults to false.
     */
    public boolean isNight;
    /**
     * Defaults to -16776961, and is compared and hashed as a plain int.
     */
    public int accentColor;
    /**
     * Defaults to the empty string; an explicit null is allowed, and equals and hashCode handle
     * it.
     */
    public String backgroundPath;
    /**
     * Defaults to 1.0.
     */
    public float backgroundOpacity;
    /**
     * Defaults to false.
     */
    public boolean usingBlur;
    /**
     * Width and height both default to 54.
     */
    public int favoriteItemWidth;
    public int favoriteItemHeight;
    /**
     * Defaults to half the resolved item width, which is 27 when the width also defaults.
     */
    public int favoriteItemRadius;
    /**
     * Both favorite disable flags default to false.
     */
    public boolean favoriteColorDisabled;
    public boolean favoriteIconDisabled;
    /**
     * Checked non-null at construction; the default is an inline base64 SVG data URI.
     */
    public String logoPath;
    /**
     * Defaults to 0, while logoHeight defaults to 54.
     */
    public int logoWidth;
    public int logoHeight;
    /**
     * Defaults to half the resolved logoHeight, which is 27 when the height also defaults.
     */
    public int logoRadius;
    /**
     * Defaults to 28; bold defaults to true and italic to false.
     */
    public int logoFontSize;
    public boolean isLogoBold;
    public boolean isLogoItalic;
    /**
     * Defaults to false, as does the line flag.
     */
    public boolean searchBarEnabled;
    /**
     * Defaults to 100.
     */
    public int searchBarRadius;
    /**
     * Fill alpha defaults to 0.0, stroke width to 1 and stroke alpha to 0.5.
     */
    public float searchBarAlpha;
    public int searchBarStrokeWidth;
    public float searchBarStrokeAlpha;
    public boolean searchBarLineEnabled;
    /**
     * Defaults to false, and it is stored apart from isNight and accentColor.
     */
    public boolean isLight;
    /**
     * Defaults to null.
     */
    public String additionalStyleSheet;

    /**
     * Passes null for logoPath but sets mask 67108863, which is bits 0 through 25, one for each
     * parameter. Every default therefore applies, and the null never reaches the logoPath check.
     */
    public HomepageConfig() {
        this(false, false, 0, null, 0.0f, false, 0, 0, 0, false, false, null, 0, 0, 0, 0, false, false, false, 0, 0.0f,
                0, 0.0f, false, false, null, 67108863, null);
    }

    /**
     * Stores every argument as given; no defaults are applied here and only logoPath is validated.
     */
    public HomepageConfig(boolean isRtl, boolean isNight, int accentColor, String backgroundPath, float backgroundOpacity, boolean usingBlur, int favoriteItemWidth, int favoriteItemHeight, int favoriteItemRadius, boolean favoriteColorDisabled, boolean favoriteIconDisabled, String logoPath, int logoWidth, int logoHeight, int logoRadius, int logoFontSize, boolean isLogoBold, boolean isLogoItalic, boolean searchBarEnabled, int searchBarRadius, float searchBarAlpha, int searchBarStrokeWidth, float searchBarStrokeAlpha, boolean searchBarLineEnabled, boolean isLight, String additionalStyleSheet) {
        // Throws when logoPath is null, which is why the masked constructor swaps in its default
        // before delegating.
        Intrinsics.checkNotNullParameter(logoPath, "logoPath");
        this.isRtl = isRtl;
        this.isNight = isNight;
        this.accentColor = accentColor;
        this.backgroundPath = backgroundPath;
        this.backgroundOpacity = backgroundOpacity;
        this.usingBlur = usingBlur;
        this.favoriteItemWidth = favoriteItemWidth;
        this.favoriteItemHeight = favoriteItemHeight;
        this.favoriteItemRadius = favoriteItemRadius;
        this.favoriteColorDisabled = favoriteColorDisabled;
        this.favoriteIconDisabled = favoriteIconDisabled;

        this.logoPath = logoPath;
        this.logoWidth = logoWidth;
        this.logoHeight = logoHeight;
        this.logoRadius = logoRadius;
        this.logoFontSize = logoFontSize;
        this.isLogoBold = isLogoBold;
        this.isLogoItalic = isLogoItalic;
        this.searchBarEnabled = searchBarEnabled;
        this.searchBarRadius = searchBarRadius;
        this.searchBarAlpha = searchBarAlpha;
        this.searchBarStrokeWidth = searchBarStrokeWidth;
        this.searchBarStrokeAlpha = searchBarStrokeAlpha;
        this.searchBarLineEnabled = searchBarLineEnabled;
        this.isLight = isLight;
        this.additionalStyleSheet = additionalStyleSheet;
    }

    /**
     * Bit 1<<n of mask selects the default for the parameter at zero-based position n, e.g. 4 for
     * accentColor and 2048 for logoPath, and the value passed in that position is then ignored.
     * marker only tells this signature apart.
     */
    public /* synthetic */ HomepageConfig(boolean isRtl, boolean isNight, int accentColor, String backgroundPath, float backgroundOpacity, boolean usingBlur, int favoriteItemWidth, int favoriteItemHeight, int favoriteItemRadius, boolean favoriteColorDisabled, boolean favoriteIconDisabled, String logoPath, int logoWidth, int logoHeight, int logoRadius, int logoFontSize, boolean isLogoBold, boolean isLogoItalic, boolean searchBarEnabled, int searchBarRadius, float searchBarAlpha, int searchBarStrokeWidth, float searchBarStrokeAlpha, boolean searchBarLineEnabled, boolean isLight, String additionalStyleSheet, int mask, DefaultConstructorMarker marker) {
        // Each radius default is derived from the already resolved size: mask 256 alone with width
        // 60 gives radius 30, while 64|256 gives 54/2 = 27.
        this(
                (mask & 1) != 0 ? false : isRtl,
                (mask & 2) != 0 ? false : isNight,
                (mask & 4) != 0 ? -16776961 : accentColor,
                (mask & 8) != 0 ? "" : backgroundPath,
                (mask & 16) != 0 ? 1.0f : backgroundOpacity,
                (mask & 32) != 0 ? false : usingBlur,
                (mask & 64) != 0 ? 54 : favoriteItemWidth,
                (mask & 128) != 0 ? 54 : favoriteItemHeight,
                (mask & 256) != 0 ? ((mask & 64) != 0 ? 54 : favoriteItemWidth) / 2 : favoriteItemRadius,
                (mask & 512) != 0 ? false : favoriteColorDisabled,
                (mask & 1024) != 0 ? false : favoriteIconDisabled,
                (mask & 2048) != 0
                        ? "data:image/svg+xml;base64,PHN2ZyBmaWxsPSJub25lIiBoZWlnaHQ9IjkwIiB2aWV3Qm94PSIwIDAgMTI0IDkwIiB3aWR0aD0iMTI0IiB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciPjxwYXRoIGQ9Im0yMS43Mzg0IDI2LjY3MzljLjE5MzktMS42MTY1IDEuMzQ4My0yLjk1NDEgMi45MTktMy4zODI1bDExLjM3NTYtMy4xMDI0YzEuMjcyMy0uMzQ3IDIuNTI2Mi42MTA4IDIuNTI2MiAxLjkyOTV2MTcuODgxNWwtMjEuMDU5MiAyMnoiIGZpbGw9IiMwMGE1ZjYiLz48cGF0aCBkPSJtNjcgNy41IDMuNSAyMy0zMS43MTE0IDM3Ljg2NDRjLTEuMDc0OSAxLjI4MzQtMi44MzU0IDEuNzYxOC00LjQxMiAxLjE5ODdsLTE1LjUzNDktNS41NDgyYy0xLjM0ODQtLjQ4MTYtMS43Njg4LTIuMTgyNS0uOC0zLjIzNjd6IiBmaWxsPSIjZmYzZTAwIi8+PHBhdGggZD0ibTY2LjcyMTQgOC4yOTQzYy0uMTExNC0uNjUxMDkuNDI3OS0xLjIyOTM3IDEuMDg1Mi0xLjE2MzY0bDE3LjM5MjEgMS43MzkyMWMuNzkwNS4wNzkwNSAxLjQ1OTMuNjE4NTMgMS43MDM5IDEuMzc0NDNsMjAuOTEwNCA2NC42MzM1Yy4zNjcgMS4xMzI4LS4zMzEgMi4zMzI5LTEuNDk3IDIuNTc0MWwtMjIuNzYxIDQuNzA5MWMtMi4yMTY1LjQ1ODYtNC4zNzE2LTEuMDExNi00Ljc1MzItMy4yNDI2eiIgZmlsbD0iI2ZmYjcwMCIvPjwvc3ZnPg=="
                        : logoPath,
                (mask & 4096) != 0 ? 0 : logoWidth,
                (mask & 8192) != 0 ? 54 : logoHeight,
                (mask & 16384) != 0 ? ((mask & 8192) != 0 ? 54 : logoHeight) / 2 : logoRadius,
                (32768 & mask) != 0 ? 28 : logoFontSize,
                (65536 & mask) != 0 ? true : isLogoBold,
                (131072 & mask) != 0 ? false : isLogoItalic,
                (262144 & mask) != 0 ? false : searchBarEnabled,
                (524288 & mask) != 0 ? 100 : searchBarRadius,
                (1048576 & mask) != 0 ? 0.0f : searchBarAlpha,
                (2097152 & mask) != 0 ? 1 : searchBarStrokeWidth,
                (4194304 & mask) != 0 ? 0.5f : searchBarStrokeAlpha,
                (8388608 & mask) != 0 ? false : searchBarLineEnabled,
                (16777216 & mask) != 0 ? false : isLight,
                (33554432 & mask) != 0 ? null : additionalStyleSheet);
    }

    /**
     * The accessors read and write the public fields directly, so a change made either way is seen
     * by the other.
     */
    public final boolean isRtl() {
        return this.isRtl;
    }

    public final void setRtl(boolean isRtl) {
        this.isRtl = isRtl;
    }

    public final boolean isNight() {
        return this.isNight;
    }

    public final void setNight(boolean isNight) {
        this.isNight = isNight;
    }

    public final int getAccentColor() {
        return this.accentColor;
    }

    public final void setAccentColor(int accentColor) {
        this.accentColor = accentColor;
    }

    public final String getBackgroundPath() {
        return this.backgroundPath;
    }

    public final void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    /**
     * backgroundOpacity is written through this setter and read only through its public field.
     */
    public final void setBackgroundOpacity(float backgroundOpacity) {
        this.backgroundOpacity = backgroundOpacity;
    }

    public final boolean getUsingBlur() {
        return this.usingBlur;
    }

    public final void setUsingBlur(boolean usingBlur) {
        this.usingBlur = usingBlur;
    }

    public final int getFavoriteItemWidth() {
        return this.favoriteItemWidth;
    }

    /**
     * Changing the width later does not update favoriteItemRadius, because the half-width rule
     * applies only at construction.
     */
    public final void setFavoriteItemWidth(int favoriteItemWidth) {
        this.favoriteItemWidth = favoriteItemWidth;
    }

    public final int getFavoriteItemHeight() {
        return this.favoriteItemHeight;
    }

    public final void setFavoriteItemHeight(int favoriteItemHeight) {
        this.favoriteItemHeight = favoriteItemHeight;
    }

    public final int getFavoriteItemRadius() {
        return this.favoriteItemRadius;
    }

    public final void setFavoriteItemRadius(int favoriteItemRadius) {
        this.favoriteItemRadius = favoriteItemRadius;
    }

    public final boolean getFavoriteColorDisabled() {
        return this.favoriteColorDisabled;
    }

    public final void setFavoriteColorDisabled(boolean favoriteColorDisabled) {
        this.favoriteColorDisabled = favoriteColorDisabled;
    }

    public final boolean getFavoriteIconDisabled() {
        return this.favoriteIconDisabled;
    }

    public final void setFavoriteIconDisabled(boolean favoriteIconDisabled) {
        this.favoriteIconDisabled = favoriteIconDisabled;
    }

    /**
     * logoPath is read here and changed only through its public field.
     */
    public final String getLogoPath() {
        return this.logoPath;
    }

    public final int getLogoWidth() {
        return this.logoWidth;
    }

    public final void setLogoWidth(int logoWidth) {
        this.logoWidth = logoWidth;
    }

    public final int getLogoHeight() {
        return this.logoHeight;
    }

    /**
     * As with the favorite width, logoRadius is not recomputed when the height changes.
     */
    public final void setLogoHeight(int logoHeight) {
        this.logoHeight = logoHeight;
    }

    public final int getLogoRadius() {
        return this.logoRadius;
    }

    public final void setLogoRadius(int logoRadius) {
        this.logoRadius = logoRadius;
    }

    public final int getLogoFontSize() {
        return this.logoFontSize;
    }

    public final void setLogoFontSize(int logoFontSize) {
        this.logoFontSize = logoFontSize;
    }

    public final boolean isLogoBold() {
        return this.isLogoBold;
    }

    public final void setLogoBold(boolean isLogoBold) {
        this.isLogoBold = isLogoBold;
    }

    public final boolean isLogoItalic() {
        return this.isLogoItalic;
    }

    public final void setLogoItalic(boolean isLogoItalic) {
        this.isLogoItalic = isLogoItalic;
    }

    public final boolean getSearchBarEnabled() {
        return this.searchBarEnabled;
    }

    public final void setSearchBarEnabled(boolean searchBarEnabled) {
        this.searchBarEnabled = searchBarEnabled;
    }

    public final int getSearchBarRadius() {
        return this.searchBarRadius;
    }

    public final void setSearchBarRadius(int searchBarRadius) {
        this.searchBarRadius = searchBarRadius;
    }

    public final float getSearchBarAlpha() {
        return this.searchBarAlpha;
    }

    public final void setSearchBarAlpha(float searchBarAlpha) {
        this.searchBarAlpha = searchBarAlpha;
    }

    public final int getSearchBarStrokeWidth() {
        return this.searchBarStrokeWidth;
    }

    public final void setSearchBarStrokeWidth(int searchBarStrokeWidth) {
        this.searchBarStrokeWidth = searchBarStrokeWidth;
    }

    public final float getSearchBarStrokeAlpha() {
        return this.searchBarStrokeAlpha;
    }

    public final void setSearchBarStrokeAlpha(float searchBarStrokeAlpha) {
        this.searchBarStrokeAlpha = searchBarStrokeAlpha;
    }

    public final boolean getSearchBarLineEnabled() {
        return this.searchBarLineEnabled;
    }

    public final void setSearchBarLineEnabled(boolean searchBarLineEnabled) {
        this.searchBarLineEnabled = searchBarLineEnabled;
    }

    public final boolean isLight() {
        return this.isLight;
    }

    public final void setLight(boolean isLight) {
        this.isLight = isLight;
    }

    /**
     * May return null, since the default is null.
     */
    public final String getAdditionalStyleSheet() {
        return this.additionalStyleSheet;
    }

    public final void setAdditionalStyleSheet(String additionalStyleSheet) {
        this.additionalStyleSheet = additionalStyleSheet;
    }

    /**
     * Empty holder with no members beyond its constructors.
     */
    public static final class Companion {
        public Companion() {
        }

        /**
         * The static initializer uses this overload by passing null; the marker is unused.
         */
        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Checks the fields in declaration order and stops at the first difference.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // The class is final, so this instanceof check accepts only HomepageConfig itself.
        if (!(other instanceof HomepageConfig)) {
            return false;
        }
        HomepageConfig homepageConfig = (HomepageConfig) other;
        if (this.isRtl != homepageConfig.isRtl) {
            return false;
        }
        if (this.isNight != homepageConfig.isNight) {
            return false;
        }
        if (this.accentColor != homepageConfig.accentColor) {
            return false;
        }
        // Intrinsics.areEqual counts two nulls as equal and otherwise calls equals.
        if (!Intrinsics.areEqual(this.backgroundPath, homepageConfig.backgroundPath)) {
            return false;
        }
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // floatToIntBits in hashCode.
        if (Float.compare(this.backgroundOpacity, homepageConfig.backgroundOpacity) != 0) {
            return false;
        }
        if (this.usingBlur != homepageConfig.usingBlur) {
            return false;
        }
        if (this.favoriteItemWidth != homepageConfig.favoriteItemWidth) {
            return false;
        }
        if (this.favoriteItemHeight != homepageConfig.favoriteItemHeight) {
            return false;
        }
        if (this.favoriteItemRadius != homepageConfig.favoriteItemRadius) {
            return false;
        }
        if (this.favoriteColorDisabled != homepageConfig.favoriteColorDisabled) {
            return false;
        }
        if (this.favoriteIconDisabled != homepageConfig.favoriteIconDisabled) {
            return false;
        }
        // Compared null-safely here, although construction requires logoPath to be non-null.
        if (!Intrinsics.areEqual(this.logoPath, homepageConfig.logoPath)) {
            return false;
        }
        if (this.logoWidth != homepageConfig.logoWidth) {
            return false;
        }
        if (this.logoHeight != homepageConfig.logoHeight) {
            return false;
        }
        if (this.logoRadius != homepageConfig.logoRadius) {
            return false;
        }
        if (this.logoFontSize != homepageConfig.logoFontSize) {
            return false;
        }
        if (this.isLogoBold != homepageConfig.isLogoBold) {
            return false;
        }
        if (this.isLogoItalic != homepageConfig.isLogoItalic) {
            return false;
        }
        if (this.searchBarEnabled != homepageConfig.searchBarEnabled) {
            return false;
        }
        if (this.searchBarRadius != homepageConfig.searchBarRadius) {
            return false;
        }
        if (Float.compare(this.searchBarAlpha, homepageConfig.searchBarAlpha) != 0) {
            return false;
        }
        if (this.searchBarStrokeWidth != homepageConfig.searchBarStrokeWidth) {
            return false;
        }
        if (Float.compare(this.searchBarStrokeAlpha, homepageConfig.searchBarStrokeAlpha) != 0) {
            return false;
        }
        if (this.searchBarLineEnabled != homepageConfig.searchBarLineEnabled) {
            return false;
        }
        if (this.isLight != homepageConfig.isLight) {
            return false;
        }
        if (!Intrinsics.areEqual(this.additionalStyleSheet, homepageConfig.additionalStyleSheet)) {
            return false;
        }
        return true;
    }

    /**
     * Folds each field into a running total times 31, in the same order as equals, so equal
     * configs hash alike.
     */
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        int hash = ((Boolean.hashCode(this.isRtl) * 31 + Boolean.hashCode(this.isNight)) * 31 + this.accentColor) * 31;
        String backgroundPath = this.backgroundPath;
        // Float fields are hashed by their bit patterns. logoPath is hashed directly, relying on
        // its non-null construction.
        int result = ((((((((((((((((((((((hash + (backgroundPath != null ? backgroundPath.hashCode() : 0)) * 31 + Float.floatToIntBits(this.backgroundOpacity)) * 31
                + Boolean.hashCode(this.usingBlur)) * 31 + this.favoriteItemWidth) * 31 + this.favoriteItemHeight) * 31 + this.favoriteItemRadius) * 31
                + Boolean.hashCode(this.favoriteColorDisabled)) * 31 + Boolean.hashCode(this.favoriteIconDisabled)) * 31 + this.logoPath.hashCode()) * 31
                + this.logoWidth) * 31 + this.logoHeight) * 31 + this.logoRadius) * 31 + this.logoFontSize) * 31
                + Boolean.hashCode(this.isLogoBold)) * 31 + Boolean.hashCode(this.isLogoItalic)) * 31 + Boolean.hashCode(this.searchBarEnabled)) * 31
                + this.searchBarRadius) * 31 + Float.floatToIntBits(this.searchBarAlpha)) * 31 + this.searchBarStrokeWidth) * 31
                + Float.floatToIntBits(this.searchBarStrokeAlpha)) * 31 + Boolean.hashCode(this.searchBarLineEnabled)) * 31
                + Boolean.hashCode(this.isLight)) * 31;
        String additionalStyleSheet = this.additionalStyleSheet;
        // A null style sheet adds 0.
        return result + (additionalStyleSheet != null ? additionalStyleSheet.hashCode() : 0);
    }

    /**
     * Prints every field as name=value, the full logo data URI included, with null strings printed
     * as null.
     */
    public String toString() {
        return "HomepageConfig(isRtl=" + this.isRtl + ", isNight=" + this.isNight + ", accentColor=" + this.accentColor + ", backgroundPath=" + this.backgroundPath + ", backgroundOpacity=" + this.backgroundOpacity + ", usingBlur=" + this.usingBlur + ", favoriteItemWidth=" + this.favoriteItemWidth + ", favoriteItemHeight=" + this.favoriteItemHeight + ", favoriteItemRadius=" + this.favoriteItemRadius + ", favoriteColorDisabled=" + this.favoriteColorDisabled + ", favoriteIconDisabled=" + this.favoriteIconDisabled + ", logoPath=" + this.logoPath + ", logoWidth=" + this.logoWidth + ", logoHeight=" + this.logoHeight + ", logoRadius=" + this.logoRadius + ", logoFontSize=" + this.logoFontSize + ", isLogoBold=" + this.isLogoBold + ", isLogoItalic=" + this.isLogoItalic + ", searchBarEnabled=" + this.searchBarEnabled + ", searchBarRadius=" + this.searchBarRadius + ", searchBarAlpha=" + this.searchBarAlpha + ", searchBarStrokeWidth=" + this.searchBarStrokeWidth + ", searchBarStrokeAlpha=" + this.searchBarStrokeAlpha + ", searchBarLineEnabled=" + this.searchBarLineEnabled + ", isLight=" + this.isLight + ", additionalStyleSheet=" + this.additionalStyleSheet + ")";
    }
}
