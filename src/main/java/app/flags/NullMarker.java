package app.flags;

/** Stored in place of a null string value so it can be told apart from a missing key. */
public class NullMarker {
    /**
     * Compared by identity through instanceof. Only this instance is stored.
     */
    public static final NullMarker SENTINEL = new NullMarker();
}
