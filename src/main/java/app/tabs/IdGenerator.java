package app.tabs;

/**
 * Process-wide id source reached through a lazily created singleton; ids start at 1 and grow by
 * one on each call.
 */
public class IdGenerator {

    public int counter = 1;

    // Static instance that is initialized lazily
    public static volatile IdGenerator instance;

    // Public method to access the singleton instance
    public static IdGenerator getInstance() {
        if (instance == null) {
            synchronized (IdGenerator.class) {
                if (instance == null) {
                    instance = new IdGenerator();
                }
            }
        }
        return instance;
    }

    // Method to generate a unique ID
    public int nextId() {
        return counter++;
    }
}
