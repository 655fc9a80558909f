package app.browser.url;

/**
 * Both save and load report their outcome as a WriteResult, not as an exception.
 */
public interface TextSink {
    WriteResult save(String text);

    WriteResult load(String str);

    void close();
}
