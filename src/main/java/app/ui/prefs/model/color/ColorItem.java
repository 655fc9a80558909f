package app.ui.prefs.model.color;

/**
 * One swatch of the background colour picker.
 */
public abstract class ColorItem {
}
