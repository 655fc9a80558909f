/*
 * A fluent builder for the "gravity", "width", "height" and "homepage" argument keys that
 * GravityFragment reads in onAttach; each setter returns the builder for chaining.
 */
package app.findbar;

import app.cache.BundleBuilder;

public class GravityFragmentBuilder extends BundleBuilder {
    public static GravityFragmentBuilder newInstance() {
        return new GravityFragmentBuilder();
    }

    public GravityFragmentBuilder setGravity(int gravity) {
        putInt("gravity", gravity);
        return this;
    }

    public GravityFragmentBuilder setHeight(int height) {
        putInt("height", height);
        return this;
    }

    public GravityFragmentBuilder setHomepage(boolean isHomepage) {
        putBoolean("homepage", isHomepage);
        return this;
    }

    public GravityFragmentBuilder setWidth(int width) {
        putInt("width", width);
        return this;
    }
}
