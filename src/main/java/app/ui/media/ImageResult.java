package app.ui.media;

/**
 * Carries a value that may be missing through streams that do not accept null, such as the path
 * of a picked image that could not be copied.
 */
public class ImageResult<T> {
    public final T value;

    public ImageResult(T value) {
        this.value = value;
    }

    public static <T> ImageResult<T> of(T value) {
        return new ImageResult<>(value);
    }

    public boolean isSuccess() {
        // Success only means a value is present; null marks the missing case.
        return value != null;
    }

    public T getValue() {
        return value;
    }
}
