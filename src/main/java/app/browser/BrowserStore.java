package app.browser;

/**
 * The browser engine of a host screen, as the graph hands it to the host (FieldSetters.setStore).
 */
public interface BrowserStore {
}
