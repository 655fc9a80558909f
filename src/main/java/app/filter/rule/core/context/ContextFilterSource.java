package app.filter.rule.core.context;

import android.content.Context;

import java.util.Locale;

import app.ui.util.LocaleUtils;

/**
 * What the filters take from the app: the locale that picks the suggested lists.
 */
public class ContextFilterSource {
    public final Context context;

    public ContextFilterSource(Context context) {
        // The application context is kept, so no activity is held by this object.
        this.context = context.getApplicationContext();
    }

    public Locale getLocale() {
        return LocaleUtils.getLocale(context);
    }
}
