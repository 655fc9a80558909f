package app.browser.url;

/**
 * Both write and overwrite report their outcome as a WriteResult, not as an exception.
 */
public interface TextSink {
    WriteResult write(String text);

    WriteResult overwrite(String str);

    default WriteResult writeLine(String line) {
        return write(line + "\n");
    }

    void close();
}
