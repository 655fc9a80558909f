package app.result;

/**
 * A value that may be absent, for carrying nullable results through Rx streams, which take no
 * null items.
 */
public final class Result<T> {
    /**
     * Every absent result shares this instance.
     */
    public static final Result<?> EMPTY = new Result<>(null);

    public final T value;

    private Result(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Result<T> ofNullable(T value) {
        // Null maps to EMPTY; of and success go the same way, so none of them throws on null.
        return value == null ? (Result<T>) EMPTY : new Result<>(value);
    }

    public static <T> Result<T> of(T value) {
        return ofNullable(value);
    }

    public static <T> Result<T> success(T value) {
        return ofNullable(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public boolean isSuccess() {
        // Same check as isPresent: a null success can't be told from a failure.
        return value != null;
    }

    /** The value, or null when absent. */
    public T get() {
        return value;
    }

    public T getValue() {
        return value;
    }
}
