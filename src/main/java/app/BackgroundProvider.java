package app;

import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

/**
 * Holds the browser's current background drawable, registered by the view that draws it, so
 * other screens (blurred copies, swipe-back backdrops) can read it. The drawable is held weakly;
 * null when none is registered or its owner is gone.
 */
public final class BackgroundProvider {

    /**
     * One shared instance, so the view that registers the background and the screens that read it
     * see the same reference.
     */
    private static final BackgroundProvider INSTANCE = new BackgroundProvider();

    private WeakReference<Drawable> background;

    private BackgroundProvider() {
    }

    public static BackgroundProvider getInstance() {
        return INSTANCE;
    }

    public void register(Drawable drawable) {
        // Null clears the registration. Otherwise only a weak reference is kept, so registering
        // never keeps a drawable or its view alive.
        background = drawable != null ? new WeakReference<>(drawable) : null;
    }

    public Drawable getBackground() {
        return background != null ? background.get() : null;
    }
}
