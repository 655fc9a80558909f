/*
 * Holds a language's code together with a display name and a fallback name. Equality and hashing
 * use only the code. Two instances with code "fr" but different names are therefore equal, and a
 * HashSet keeps just one of them.
 */
package translate;

/**
 * A language offered by a translator.
 */
public class TranslateLanguage {
    /**
     * Sole basis of equals and hashCode; two null codes count as equal and hash to 0.
     */
    public String code;

    // Display name; getDisplayName falls back to defaultName when this is null or empty
    public String name;

    public String defaultName;

    public TranslateLanguage(String code, String name, String defaultName) {
        this.code = code;
        this.name = name;
        this.defaultName = defaultName;
    }

    public String getCode() {
        return code;
    }

    /**
     * Example: name "" and defaultName "French" return "French"; name "Français" returns
     * "Français" whatever defaultName is. If both are null, the result is null.
     */
    public String getDisplayName() {
        return (name == null || name.isEmpty()) ? defaultName : name;
    }

    /**
     * Does not affect equals or hashCode, so an instance already held in a HashSet or used as a
     * map key can be renamed without being lost.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals a plain TranslateLanguage, even with the same code.
        if (o == null || TranslateLanguage.class != o.getClass()) return false;

        TranslateLanguage that = (TranslateLanguage) o;

        return code != null ? code.equals(that.code) : that.code == null;
    }

    @Override
    public int hashCode() {
        return code != null ? code.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "TranslateLanguage{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", defaultName='" + defaultName + '\'' +
                '}';
    }
}
